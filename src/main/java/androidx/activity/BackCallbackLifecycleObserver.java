package androidx.activity;

import androidx.lifecycle.ActivityLifecycle;
import androidx.lifecycle.Lifecycle;

import base.BackCallbackOwner;
import base.OnBackCallback;

/**
 * Lifecycle observer of a back callback: the handler takes the back key only while the activity is
 * at least started and the callback is enabled.
 */
public final class BackCallbackLifecycleObserver implements Runnable {

    public final OnBackCallback handler;

    public final ActivityLifecycle lifecycle;

    public BackCallbackLifecycleObserver(OnBackCallback handler, BackCallbackOwner owner, ActivityLifecycle lifecycle) {
        this.handler = handler;
        this.lifecycle = lifecycle;
    }

    @Override
    public void run() {
        // Runs when added and on every state change, so the handler goes inactive as soon as the
        // activity drops below STARTED or the callback is disabled.
        handler.setActive(lifecycle.currentState.compareTo(Lifecycle.State.STARTED) >= 0 && handler.callback.enabled);
    }
}

package androidx.activity;

import androidx.lifecycle.h_2;
import androidx.lifecycle.l_2;

import base.BackCallbackOwner;
import base.OnBackCallback;

/**
 * Lifecycle observer of a back callback: the handler takes the back key only while the activity is
 * at least started and the callback is enabled.
 */
public final class OnBackPressedDispatcher$addCallback$lifecycleObserver$1 implements Runnable {

    public final OnBackCallback handler;

    public final l_2 lifecycle;

    public OnBackPressedDispatcher$addCallback$lifecycleObserver$1(OnBackCallback handler, BackCallbackOwner owner, l_2 lifecycle) {
        this.handler = handler;
        this.lifecycle = lifecycle;
    }

    @Override
    public void run() {
        handler.setActive(lifecycle.c.compareTo(h_2.STARTED) >= 0 && handler.callback.enabled);
    }
}

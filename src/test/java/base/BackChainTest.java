package base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.activity.OnBackPressedDispatcher$addCallback$lifecycleObserver$1;
import androidx.lifecycle.h_2;
import androidx.lifecycle.l_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.autocharge.AppContext;
import app.navigation.DispatchState;
import dispatch.CallbackRegistry;
import dispatch.OnBackStack;

@RunWith(RobolectricTestRunner.class)
public class BackChainTest {

    /** Registers its back callback with the steps of App.onCreate. */
    public static class ChainActivity extends BaseActivity {
        OnBackCallback callback;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AppContext Appcontext = new AppContext(null);
            BackCallbackOwner owner = (BackCallbackOwner) dispatcherHolder.get();
            l_2 lifecycle = lifecycleRegistry;
            if (lifecycle.c != h_2.DESTROYED) {
                callback = new OnBackCallback(Appcontext, new BackInterceptor(Appcontext, this));
                Appcontext.pending.add(callback);
                callback.setActive(false);
                CallbackRegistry callbacks = owner.registry;
                if (callbacks.entries.add(callback)) {
                    OnBackStack stack = callbacks.stack;
                    stack.handlers.addFirst(callback);
                    callback.registry = callbacks;
                    stack.update();
                }
                OnBackPressedDispatcher$addCallback$lifecycleObserver$1 observer1 =
                        new OnBackPressedDispatcher$addCallback$lifecycleObserver$1(callback, owner, lifecycle);
                lifecycle.a(observer1);
                Appcontext.callbacks.add(observer1);
            }
        }
    }

    @Test
    public void registeredCallbackTakesBackKeyOnceStarted() {
        ActivityController<ChainActivity> controller = Robolectric.buildActivity(ChainActivity.class).create();
        ChainActivity activity = controller.get();
        DispatchState state = ((BackCallbackOwner) activity.dispatcherHolder.get()).dispatcher.state;
        assertNull(state.findCallback(-1));

        controller.start();
        assertSame(activity.callback, state.findCallback(-1));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithoutEnabledCallbackFinishes() {
        ChainActivity activity = Robolectric.buildActivity(ChainActivity.class).create().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

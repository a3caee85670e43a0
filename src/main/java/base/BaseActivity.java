package base;

import android.app.Activity;

import androidx.lifecycle.h_2;
import androidx.lifecycle.l_2;

import app.kotlin.SynchronizedLazy;

/**
 * Activity base holding the lifecycle state and the back-key owner; the back key goes through the
 * owner's input, and Activity.onBackPressed runs only when no callback is enabled.
 */
public class BaseActivity extends Activity {

    public final l_2 lifecycleRegistry = new l_2();

    public final SynchronizedLazy dispatcherHolder =
            new SynchronizedLazy(() -> new BackCallbackOwner(() -> super.onBackPressed()));

    @Override
    public void onBackPressed() {
        ((BackCallbackOwner) dispatcherHolder.get()).input.handleBack();
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.b(h_2.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.b(h_2.RESUMED);
    }

    @Override
    protected void onPause() {
        lifecycleRegistry.b(h_2.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleRegistry.b(h_2.CREATED);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleRegistry.b(h_2.DESTROYED);
        super.onDestroy();
    }
}

package base;

import android.app.Activity;

import androidx.lifecycle.ActivityLifecycle;
import androidx.lifecycle.Lifecycle;

import app.kotlin.SynchronizedLazy;

/**
 * Activity base holding the lifecycle state and the back-key owner; the back key goes through the
 * owner's input, and Activity.onBackPressed runs only when no callback is enabled.
 */
public class BaseActivity extends Activity {

    public final ActivityLifecycle lifecycleRegistry = new ActivityLifecycle();

    /**
     * Built on the first back press. Its fallback calls Activity.onBackPressed directly, skipping
     * the override below, so a press with no enabled callback cannot loop back into the owner.
     */
    public final SynchronizedLazy dispatcherHolder =
            new SynchronizedLazy(() -> new BackCallbackOwner(() -> super.onBackPressed()));

    /**
     * Every back press goes to the owner's input; the platform default is reached only through the
     * fallback above.
     */
    @Override
    public void onBackPressed() {
        ((BackCallbackOwner) dispatcherHolder.get()).input.handleBack();
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
    }

    @Override
    protected void onPause() {
        // The state drops before super.onPause, the reverse of onStart and onResume, so observers
        // see the state leave RESUMED before the platform pause runs.
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
        super.onDestroy();
    }
}

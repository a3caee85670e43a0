/*
 * Back input tied to the platform OnBackInvokedDispatcher. Enabling registers its
 * OnBackInvokedCallback at its priority, and disabling unregisters it; the registered flag keeps
 * these calls paired. On Android 13 (TIRAMISU) the callback is a method reference to handleBack,
 * and on every other version it is an AnimatedBackCallback wrapping this input.
 */
package app.navigation;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class PredictiveBackInput extends BackInputHandler {
    public final OnBackInvokedDispatcher backInvokedDispatcher;
    public boolean registered;
    public final int priority;
    public final OnBackInvokedCallback callback;

    public PredictiveBackInput(OnBackInvokedDispatcher backInvokedDispatcher, int priority) {
        this.backInvokedDispatcher = backInvokedDispatcher;
        this.priority = priority;

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            this.callback = this::handleBack;
        } else {
            this.callback = new AnimatedBackCallback(this);
        }
    }

    @Override
    public final void onEnabledChanged(boolean enabled) {
        // Enabled and not registered: register. Enabled and already registered, or disabled and
        // not registered: do nothing. Disabled and registered: unregister.
        if (enabled && !this.registered) {
            backInvokedDispatcher.registerOnBackInvokedCallback(priority, this.callback);
            this.registered = true;
            return;
        } else if (enabled || !this.registered) {
            return;
        }

        backInvokedDispatcher.unregisterOnBackInvokedCallback(this.callback);
        this.registered = false;
    }
}

/*
 * Back callback that wraps a BackPressCallback and passes its BackInterceptor owner to the
 * BackCallback base; setActive sets the active flag that DispatchState.findCallback checks when
 * picking a handler.
 */
package base;

import app.activity.BackCallback;
import app.autocharge.BackPressCallback;

import dispatch.CallbackRegistry;

public final class OnBackCallback extends BackCallback {

    public final BackPressCallback callback;

    /**
     * Null until the callback is added to a registry.
     */
    public CallbackRegistry registry;

    public OnBackCallback(BackPressCallback callback, BackInterceptor owner) {
        super(owner);
        this.callback = callback;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }
}

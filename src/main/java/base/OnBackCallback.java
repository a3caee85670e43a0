package base;

import app.activity.BackCallback;
import app.autocharge.AppContext;

import dispatch.CallbackRegistry;

public final class OnBackCallback extends BackCallback {

    public final AppContext callback;

    /**
     * Null until the callback is added to a registry.
     */
    public CallbackRegistry registry;

    public OnBackCallback(AppContext callback, BackInterceptor owner) {
        super(owner);
        this.callback = callback;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }
}

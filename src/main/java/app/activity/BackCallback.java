package app.activity;

import base.BackInterceptor;

/**
 * A handler for the back key; only active handlers are found by DispatchState.
 */
public abstract class BackCallback {

    public final BackInterceptor owner;

    /**
     * Only handlers with this flag set are found when the back key is dispatched.
     */
    public boolean active;

    protected BackCallback(BackInterceptor owner) {
        this.owner = owner;
    }
}

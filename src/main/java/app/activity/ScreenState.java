package app.activity;

import base.BackCallbackOwner;

/**
 * Gives a BackDispatcher the owner whose fallback runs when no callback takes the back key.
 */
public final class ScreenState {

    public final BackCallbackOwner dispatcher;

    public ScreenState(BackCallbackOwner dispatcher) {
        this.dispatcher = dispatcher;
    }
}

package app.activity;

import base.BackCallbackOwner;

/**
 * Gives a BackDispatcher the owner whose fallback runs when no callback takes the back key.
 */
public final class BackDispatcherHost {

    public final BackCallbackOwner dispatcher;

    /**
     * Stored as given; a null dispatcher is not rejected here.
     */
    public BackDispatcherHost(BackCallbackOwner dispatcher) {
        this.dispatcher = dispatcher;
    }
}

package base;

import app.activity.BackDispatcherHost;
import app.navigation.BackDispatcher;
import app.navigation.SimpleBackInput;

import dispatch.CallbackRegistry;

/**
 * Back-key owner of one activity. The registry works on the dispatcher's own DispatchState, so
 * callbacks registered here are the ones the input finds.
 */
public final class BackCallbackOwner {

    public final Runnable fallback;

    public final BackDispatcher dispatcher;

    public final CallbackRegistry registry;

    public final SimpleBackInput input;

    public BackCallbackOwner(Runnable fallback) {
        this.fallback = fallback;
        this.dispatcher = new BackDispatcher(new BackDispatcherHost(this));
        // The registry is built on the dispatcher's own state, so it shares the handler deque the
        // dispatcher reads.
        this.registry = new CallbackRegistry(dispatcher.state);
        this.input = new SimpleBackInput();
        // The input points at the same dispatcher, so its back events reach the callbacks
        // registered here.
        this.input.dispatcher = dispatcher;
    }
}

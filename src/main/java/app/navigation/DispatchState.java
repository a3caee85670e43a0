package app.navigation;

import app.activity.BackCallback;
import app.state.BackState;

import dispatch.OnBackStack;

/**
 * Gesture state of one BackDispatcher over the shared handler deque it inherits from OnBackStack.
 */
public final class DispatchState extends OnBackStack {

    /**
     * 0 while idle, -1 while a back gesture is active.
     */
    public int direction;

    public BackCallback activeCallback;

    public BackInputHandler activeInput;

    public final Value state = new Value();

    public static final class Value {
        /**
         * volatile, so a state set on one thread is seen by readers on others without locking.
         */
        public volatile BackState value = IdleState.IDLE;

        public void setValue(BackState value) {
            this.value = value;
        }
    }

    /**
     * The newest active handler, or null when none is active.
     */
    public final BackCallback findCallback(int direction) {
        // Returns the first active handler in the deque's iteration order. Inactive ones are
        // skipped.
        for (BackCallback callback : handlers) {
            if (callback.active) {
                return callback;
            }
        }
        return null;
    }

    public final void register(BackDispatcher dispatcher, BackInputHandler input, int priority) {
        dispatcher.addedInputs.add(input);
        input.dispatcher = dispatcher;
        // The input learns at registration whether any handler is active yet.
        input.onEnabledChanged(findCallback(-1) != null);
    }
}

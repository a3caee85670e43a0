package app.navigation;

import app.activity.BackCallback;
import app.activity.ScreenState;

import java.util.LinkedHashSet;

/**
 * Tracks back inputs for one screen host and hands gestures to the shared DispatchState.
 */
public final class BackDispatcher {

    public final ScreenState host;

    public final DispatchState state;

    public final LinkedHashSet addedInputs =
            new LinkedHashSet();

    public final LinkedHashSet registeredInputs =
            new LinkedHashSet();

    public BackDispatcher(ScreenState screenState) {
        this.host = screenState;
        this.state = new DispatchState();
        new LinkedHashSet();
    }

    public final void registerInput(PredictiveBackInput handler, int priority) {
        // Only priorities 0 and 1 are accepted; any other value throws before the handler is
        // recorded.
        if (priority != 1 && priority != 0) {
            String message = "Unsupported priority value: " + priority;
            throw new IllegalArgumentException(message.toString());
        }

        // A handler already in the set is skipped, so registering it twice registers it with the
        // state once.
        if (this.registeredInputs.add(handler)) {
            this.state.register(this, handler, priority);
        }
    }

    public final void startBackGesture(BackInputHandler handler, NavigationEvent firstEvent) {
        DispatchState callbacks = this.state;

        int direction = -1;
        int index = -1;

        // Only start when no gesture is active
        if (callbacks.direction != 0) return;

        BackCallback current = callbacks.findCallback(index);
        callbacks.activeCallback = current;

        callbacks.direction = direction;
        callbacks.activeInput = handler;

        // With no first event the state value is left unchanged.
        if (firstEvent != null) {
            callbacks.state.setValue(new InProgressState(firstEvent));
        }

        return;
    }
}

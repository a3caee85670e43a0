/*
 * Tracks back inputs for a host and starts back gestures. registerInput accepts priority 0 or 1
 * and registers each handler with the shared DispatchState once. startBackGesture records the
 * active input, direction -1 and the callback found for that direction, but only when no gesture
 * is running. BackInputHandler.handleBack later reads and clears those same fields.
 */
package app.navigation;

import app.activity.BackCallback;
import app.activity.BackDispatcherHost;

import java.util.LinkedHashSet;

public final class BackDispatcher {

    public final BackDispatcherHost host;

    public final DispatchState state;

    public final LinkedHashSet addedInputs =
            new LinkedHashSet();

    public final LinkedHashSet registeredInputs =
            new LinkedHashSet();

    public BackDispatcher(BackDispatcherHost host) {
        this.host = host;
        this.state = new DispatchState();
        new LinkedHashSet();
    }

    public final void registerInput(PredictiveBackInput handler, int priority) {
        // Only 0 and 1 pass; a value of 2, for example, throws before anything is stored.
        if (priority != 1 && priority != 0) {
            throw new IllegalArgumentException("Unsupported priority value: " + priority);

        }

        // LinkedHashSet.add returns false for a handler already present, so a repeat call does not
        // register it with state again.
        if (this.registeredInputs.add(handler)) {
            this.state.register(this, handler, priority);
        }
    }

    public final void startBackGesture(BackInputHandler handler, NavigationEvent firstEvent) {
        DispatchState callbacks = this.state;

        int direction = -1;

        // Only start when no gesture is active
        if (callbacks.direction != 0) return;

        BackCallback current = callbacks.findCallback(direction);

        callbacks.activeCallback = current;

        callbacks.direction = direction;
        callbacks.activeInput = handler;

        // handleBack passes null, so a gesture it starts itself publishes no in-progress state.
        if (firstEvent != null) {
            callbacks.state.setValue(new InProgressState(firstEvent));
        }

        return;
    }
}

package androidx.lifecycle;

import java.util.ArrayList;

/**
 * Lifecycle state of an activity; observers run when added and on every state change.
 */
public final class ActivityLifecycle {

    public volatile Lifecycle.State currentState = Lifecycle.State.INITIALIZED;

    public final ArrayList<Runnable> observers = new ArrayList<>();

    public void addObserver(Runnable observer) {
        observers.add(observer);
        // Runs at once, so a new observer sees the current state without waiting for a change.
        observer.run();
    }

    public void setCurrentState(Lifecycle.State state) {
        // Set before the observers run, so each one reads the new state.
        currentState = state;
        for (Runnable observer : observers) {
            observer.run();
        }
    }
}

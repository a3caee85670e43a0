package androidx.lifecycle;

import java.util.ArrayList;

/**
 * Lifecycle state of an activity; observers run when added and on every state change.
 */
public final class l_2 {

    public volatile h_2 c = h_2.INITIALIZED;

    public final ArrayList<Runnable> observers = new ArrayList<>();

    public void a(Runnable observer) {
        observers.add(observer);
        observer.run();
    }

    public void b(h_2 state) {
        c = state;
        for (Runnable observer : observers) {
            observer.run();
        }
    }
}

package dispatch;

import java.util.ArrayDeque;

import app.activity.BackCallback;

/**
 * Registered back handlers, the newest first.
 */
public class OnBackStack {

    /**
     * ArrayDeque rejects null elements, so a null handler cannot be stored.
     */
    public final ArrayDeque<BackCallback> handlers = new ArrayDeque<>();

    /**
     * Called after a handler is added. Nothing to refresh: the handlers are searched at each back
     * press.
     */
    public void update() {
    }
}

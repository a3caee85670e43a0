package app.navigation;

import app.state.BackState;

/**
 * The callback is currently idle and not handling any back navigation events.
 */

public final class IdleState extends BackState {

    /**
     * The callback is currently idle and not handling any back navigation events.
     */

    public static final IdleState IDLE = new IdleState();

    public String toString() {
        // Prints "Idle()", since this state has no fields.
        return "Idle(" + ')';
    }
}

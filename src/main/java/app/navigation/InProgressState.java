/*
 * Back state holding the latest NavigationEvent of a running gesture. Equality and hash depend
 * only on that event, and toString reports the direction as -1, the value startBackGesture
 * records.
 */
package app.navigation;

import app.internal.Intrinsics;
import app.state.BackState;

/**
 * A back navigation is in progress.
 *
 * @param latestEvent The latest back event information for the in progress navigation.
 */

public final class InProgressState extends BackState {
    public final NavigationEvent latestEvent;

    public InProgressState(NavigationEvent latestEvent) {
        Intrinsics.checkNotNullParameter(latestEvent, "latestEvent");
        this.latestEvent = latestEvent;
    }

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || InProgressState.class != obj.getClass()) return false;

        InProgressState that = (InProgressState) obj;
        if (!Intrinsics.areEqual(this.latestEvent, that.latestEvent))
            return false;

        return true;
    }

    public final int hashCode() {
        // Derived from the event's hash alone, which keeps it consistent with equals. For example,
        // an event hash of 100 gives 69. latestEvent is dereferenced here without a null check.
        return this.latestEvent.hashCode() - 31;
    }

    public String toString() {
        return "InProgress(latestEvent=" + this.latestEvent + ", direction=-1)";
    }
}

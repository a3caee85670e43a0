/*
 * Snapshot of a merged navigation history plus the index of the current entry. The constructor
 * requires the index to lie inside the list, or to be -1 exactly when the list is empty. equals,
 * hashCode and toString use both fields, and the no-argument constructor gives the empty history.
 */
package app.navigation;

import app.collections.EmptyLists;
import app.internal.Intrinsics;
import app.ranges.IndexRange;

import java.util.List;

/**
 * The current navigation event history.
 *
 * @param mergedHistory           The event-history merged into one history.
 * @param currentIndex            Index into the merged history, or -1 if it is empty.
 */

public final class NavigationEventHistory {
    public final List mergedHistory;
    public final int currentIndex;

    public NavigationEventHistory(List mergedHistory, int currentIndex) {
        this.mergedHistory = mergedHistory;
        this.currentIndex = currentIndex;
        // Two states are valid: an empty list with -1, or a non-empty list with 0 <= index < size.
        // For a list of size 3, indexes 0 to 2 pass, while 3 or -1 throw.
        if (mergedHistory.isEmpty() && currentIndex == -1) return;

        if (!mergedHistory.isEmpty()) {
            int size = mergedHistory.size();
            if (currentIndex >= 0 && currentIndex < size) return;
        }

        // Bounds print as an IndexRange from 0 to size-1 with step 1; for an empty list that is 0
        // to -1.
        String message = "Invalid 'NavigationEventHistory' state: " +
                " 'currentIndex' must be within the bounds of 'mergedHistory' (or -1 if empty)." +
                " Received: currentIndex = '" + currentIndex + "', bounds = '" + new IndexRange(0, mergedHistory.size() - 1, 1) + "'.";
        throw new IllegalArgumentException(message);
    }

    public NavigationEventHistory() {
        // An empty list with index -1 satisfies the first valid state.
        this(EmptyLists.EMPTY, -1);
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || NavigationEventHistory.class != obj.getClass()) return false;

        NavigationEventHistory that = (NavigationEventHistory) obj;
        if (this.currentIndex != that.currentIndex) return false;
        if (!Intrinsics.areEqual(this.mergedHistory, that.mergedHistory)) return false;

        return true;
    }

    public int hashCode() {
        // 31*index plus the list's hash; for example, index 2 and a list hash of 10 give 72.
        return currentIndex * 31 + this.mergedHistory.hashCode();

    }

    public String toString() {
        return "NavigationEventHistory(currentIndex=" + currentIndex + ", mergedHistory=" + this.mergedHistory + ')';
    }
}

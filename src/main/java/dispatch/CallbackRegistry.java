/*
 * Keeps back callbacks in a LinkedHashSet, so they stay in insertion order without duplicates,
 * next to the OnBackStack given at construction.
 */
package dispatch;

import java.util.LinkedHashSet;

import app.activity.BackCallback;

public final class CallbackRegistry {

    public final LinkedHashSet<BackCallback> entries = new LinkedHashSet<>();

    public final OnBackStack stack;

    public CallbackRegistry(OnBackStack stack) {
        this.stack = stack;
    }
}

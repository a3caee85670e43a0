package androidx.lifecycle;

/**
 * Lifecycle states, in order.
 */
public enum h_2 {
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED
}

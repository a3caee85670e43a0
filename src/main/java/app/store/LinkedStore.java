package app.store;

/**
 * MapStore subclass adding nothing; each instance gets its own entries map.
 */
public final class LinkedStore extends MapStore {
}

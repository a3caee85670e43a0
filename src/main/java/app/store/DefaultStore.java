package app.store;

/**
 * MapStore subclass that exposes one shared instance, INSTANCE, with its own entries map.
 */
public final class DefaultStore extends MapStore {
    public static final DefaultStore INSTANCE = new DefaultStore();
}

package app.store;

import java.util.LinkedHashMap;

/**
 * Base for stores that hold an insertion-ordered entries map, created fresh for each instance.
 */
public abstract class MapStore {
    public final LinkedHashMap entries = new LinkedHashMap();
}

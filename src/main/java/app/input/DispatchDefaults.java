/*
 * Holds DEFAULT_MODE, a constant 0 set in the static initializer.
 */
package app.input;

import java.util.WeakHashMap;

public abstract class DispatchDefaults {

    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
        new WeakHashMap<>();
    }
}

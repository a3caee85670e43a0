/*
 * Static null helpers: a parameter check that throws NullPointerException naming the parameter,
 * and equality where two nulls count as equal.
 */
package app.internal;

public final class Intrinsics {

    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}

/*
 * Static helpers: one throws NullPointerException on a null value, the other hands equality to
 * Intrinsics.areEqual.
 */
package checks;

import app.internal.Intrinsics;

public final class Checks {

	public static void checkNotNull(Object value) {
		if (value == null) {
			throw new NullPointerException();
		}
	}

	public static boolean areEqual(Object first, Object second) {
		return Intrinsics.areEqual(first, second);
	}
}

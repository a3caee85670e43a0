/*
 * Passes a value and its parameter name on to Intrinsics.checkNotNullParameter.
 */
package util;

import app.internal.Intrinsics;

public final class NullChecks {

    public static void checkParameter(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }
}

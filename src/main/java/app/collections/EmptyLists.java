/*
 * Shares one immutable empty list; Collections.emptyList rejects any add with
 * UnsupportedOperationException.
 */
package app.collections;

import java.util.Collections;
import java.util.List;

public final class EmptyLists {

    public static final List EMPTY = Collections.emptyList();
}

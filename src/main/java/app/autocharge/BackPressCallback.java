/*
 * Holds an App reference plus a pending list, an enabled flag and a callback list, all set only in
 * the constructor.
 */
package app.autocharge;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.annotation.NonNull;

import waon.app.App;

public final class BackPressCallback {

    @NonNull
    public final App app;

    @NonNull
    public final ArrayList<Object> pending;

    public final boolean enabled;

    /**
     * Copy-on-write list, so iteration sees a snapshot even while entries are added or removed.
     */
    public final CopyOnWriteArrayList callbacks;

    public BackPressCallback(@NonNull final App app) {
        this.app = app;
        pending = new ArrayList<>();
        enabled = true;
        callbacks = new CopyOnWriteArrayList<>();
    }
}

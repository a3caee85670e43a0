/*
 * Mutable per-screen state: string values kept in a Hashtable, plus flags. setLocked and its two
 * aliases always set hasLock to true as well as storing the given locked value, so hasLock records
 * that a lock value was set at least once.
 */
package app.felica;

import java.util.Hashtable;

import app.autocharge.WaonScreen;

public final class ScreenState {
    public Hashtable values = null;
    public int count = 0;
    public boolean enabled = true;
    public WaonScreen listener = null;
    public boolean hasLock = false;
    public boolean locked = false;
    public boolean active = true;

    public ScreenState() {
        this.values = new Hashtable();
    }

    public final void put(final String key, final String value) {
        this.values.put(key, value);
    }

    public final void setLocked(final boolean locked) {
        this.hasLock = true;
        this.locked = locked;
    }

    public final void setKeepResponse(final boolean locked) {
        setLocked(locked);
    }

    public final void setFlag(final boolean locked) {
        setLocked(locked);
    }
}

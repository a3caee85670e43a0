package app.felica;

/**
 * Outcome of one FSC redirect session, filled in by the completing RedirectWaiter: done once it
 * has finished, success as it reported, and its result code.
 */
public final class IcCardResult {
    /**
     * complete sets this last, after code and success, under the caller's wait lock.
     */
    public boolean done;
    public boolean success;
    public int code;
}

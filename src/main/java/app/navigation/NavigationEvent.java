/*
 * Value describing one back-gesture frame: touch position, progress, swipe edge and frame time.
 * All five fields are final, and equals, hashCode and toString cover every one of them.
 */
package app.navigation;

/**
 * Information about a back event.
 */

public final class NavigationEvent {

    public final float touchX;

    public final float touchY;

    public final float progress;

    public final int swipeEdge;

    public final long frameTimeMillis;

    /**
     * The parameter order differs from the field order: swipeEdge, progress, touchX, touchY, then
     * frameTimeMillis. Callers must pass values in this order.
     */
    public NavigationEvent(int swipeEdge, float progress, float touchX, float touchY, long frameTimeMillis) {
        this.touchX = touchX;
        this.touchY = touchY;
        this.progress = progress;
        this.swipeEdge = swipeEdge;
        this.frameTimeMillis = frameTimeMillis;
    }

    public String toString() {
        return "NavigationEvent(touchX=" + this.touchX + ", touchY=" + this.touchY + ", progress=" + this.progress + ", swipeEdge=" + this.swipeEdge + ", frameTimeMillis=" + this.frameTimeMillis + ')';
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || NavigationEvent.class != other.getClass()) return false;
        NavigationEvent that = (NavigationEvent) other;
        return this.touchX == that.touchX && touchY == that.touchY && progress == that.progress && swipeEdge == that.swipeEdge && frameTimeMillis == that.frameTimeMillis;
    }

    public int hashCode() {
        // Fields are combined with the multiplier 31. Floats enter as their bit patterns, and the
        // long is folded by XORing its high 32 bits into its low ones. For example, 2^32+5 XOR 1
        // gives 2^32+4, which casts to 4.
        int result = Float.floatToIntBits(touchX);
        result = 31 * result + Float.floatToIntBits(touchY);
        result = 31 * result + Float.floatToIntBits(progress);
        result = 31 * result + swipeEdge;
        result = 31 * result + (int) (frameTimeMillis ^ (frameTimeMillis >>> 32));
        return result;
    }
}

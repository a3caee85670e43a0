/*
 * Sentinel values compared by identity: UNINITIALIZED marks a lazy slot not yet filled, and UNIT
 * prints as kotlin.Unit.
 */
package app.kotlin;

public final class Marker {
	public final int kind;

	public Marker(int kind) {
		this.kind = kind;
	}

	public static final Marker UNINITIALIZED = new Marker(0);
	public static final Marker UNIT = new Marker(1);

	@Override
	public String toString() {
		switch(kind) {
		case 1:
			return "kotlin.Unit";
		default:
			return super.toString();
		}
	}
}

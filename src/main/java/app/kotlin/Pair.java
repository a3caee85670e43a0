/*
 * Immutable two-value holder with value equality, where equals and hashCode combine both
 * components and toString prints them as (first, second).
 */
package app.kotlin;

import checks.Checks;

import java.io.Serializable;

public final class Pair implements Serializable {
	public final Object first;
	public final Serializable second;

	public Pair(Serializable first, Serializable second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public final boolean equals(Object other) {
		if (this != other) {
			if (other instanceof Pair) {
				Pair otherPair = (Pair)other;
				if (Checks.areEqual(this.first, otherPair.first) && this.second.equals(otherPair.second)) {
					return true;
				}
			}

			return false;
		} else {
			return true;
		}
	}

	@Override
	public final int hashCode() {
		int firstHash;
		// first may be null and then hashes to 0; for example first hash 2 and second hash 5 give
		// 2 * 31 + 5 = 67.
		firstHash = (this.first == null ? 0 : this.first.hashCode()) * 31;
		return firstHash + this.second.hashCode();
	}

	@Override
	public final String toString() {
		return "(" + this.first + ", " + this.second + ")";

	}
}

/*
 * Pair of int bounds printed as first..last, so first 2 and last 5 give "2..5".
 */
package app.ranges;

public final class IndexRange {

    public final int first;

    public final int last;

    public IndexRange(int first, int last, int step) {
        this.first = first;
        this.last = last;
    }

    @Override
    public String toString() {
        return first + ".." + last;
    }
}

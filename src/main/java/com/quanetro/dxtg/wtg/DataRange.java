package com.quanetro.dxtg.wtg;

/** DataRange

    Specifies a range of character offsets. normalize() puts the start before
    the end. If range is a single point, start will equal end.
 */
public class DataRange {

    static final int DONT_USE_START = 1 << 0;
    static final int DONT_USE_END = 1 << 1;


    /** startOffset
        The beginning offset of the range.
     */
    public int startOffset;

    /** endOffset
        The ending offset of the range.
     */
    public int endOffset;

    // DONT_USE_START / DONT_USE_END flags
    int flags;


    void reset() {

        startOffset = 0;
        endOffset = 0;
        flags = 0;
    }

    void normalize() {

        if(this.endOffset < this.startOffset) {
            invert();
        }
    }

    /**
     * If assumeAdjacent is true, the end is inclusive: range 5..8 includes 8. If false, it does
     * not.
     */
    boolean includes(int position, boolean assumeAdjacent) {

        if(assumeAdjacent) {
            if((position >= startOffset) && (position <= endOffset)) {
                return true;
            }
        } else if((position >= startOffset) && (position < endOffset)) {
            return true;
        }

        return false;
    }

    boolean intersects(DataRange other) {
        return intersects(other.startOffset, other.endOffset);
    }

    /**
     * A point range 5..5 is tested as 5..6. It intersects 4..6 but not 6..9. Ranges that only
     * touch, such as 2..5 and 5..9, do not intersect.
     */
    boolean intersects(int start, int end) {
        // empty ranges are treated as one character wide
        int start1 = start;
        int end1 = end;
        int start2 = startOffset;
        int end2 = endOffset;

        if(start1 == end1) {
            end1 = start1 + 1;
        }

        if(start2 == end2) {
            end2 = start2 + 1;
        }

        return ((start1 < end2) && (start2 < end1));
    }


    /**
     * The flags are copied along with both offsets.
     */
    void copy(DataRange other) {
        startOffset = other.startOffset;
        endOffset = other.endOffset;
        flags = other.flags;
    }

    void invert() {
        int temp = startOffset;
        this.startOffset = this.endOffset;
        this.endOffset = temp;
    }

}

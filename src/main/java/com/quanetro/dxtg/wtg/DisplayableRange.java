/*
 * Holds an offset range plus combinable FIELD_, HIDDEN_ and TOC_ bit flags, as filled by
 * DataProvider.getDisplayableRange; reset() zeroes all three.
 */
package com.quanetro.dxtg.wtg;

final class DisplayableRange {

    static final int FIELD_DEFINITION = 1 << 0;
    static final int FIELD_VALUE = 1 << 1;
    static final int HIDDEN_TEXT = 1 << 2;
    static final int TOC_TEXT = 1 << 3;

    int startOffset;
    int endOffset;
    int flags;

    void reset() {

        this.startOffset = 0;
        this.endOffset = 0;
        this.flags = 0;
    }
}

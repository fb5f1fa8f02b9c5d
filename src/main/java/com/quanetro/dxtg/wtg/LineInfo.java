/*
 * Holds one line's start and end offsets and its height; reset zeroes all three and copy takes all
 * three from another instance.
 */
package com.quanetro.dxtg.wtg;

final class LineInfo
{
    int startOffset;
    int endOffset;
    int height;
    
    void reset() {
        this.startOffset = 0;
        this.endOffset = 0;
        this.height = 0;
    }
    
    void copy(final LineInfo info) {
        this.startOffset = info.startOffset;
        this.endOffset = info.endOffset;
        this.height = info.height;
    }
}

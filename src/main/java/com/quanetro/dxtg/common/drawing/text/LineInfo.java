/*
 * Records one line's start and end offsets with its height and width; reset zeroes all four, and
 * copy takes all four from another LineInfo.
 */
package com.quanetro.dxtg.common.drawing.text;

public class LineInfo
{
    public int startOffset;
    public int endOffset;

    public int height;
    public int width;

    public void reset()
    {
        startOffset = 0;
        endOffset = 0;
        height = 0;
        width = 0;
    }

    public void copy(LineInfo value)
    {
        this.startOffset = value.startOffset;
        this.endOffset = value.endOffset;
        this.height = value.height;
        this.width = value.width;
    }
}

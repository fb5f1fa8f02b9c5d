/*
 * Offset pair plus flag bits, with tests for whether a point or another range falls inside it.
 * Each test takes useEndOffset to decide whether the end offset counts as inside. The tests assume
 * startOffset <= endOffset, and normalize swaps reversed ends to restore that.
 */
package com.quanetro.dxtg.common.drawing.text;

//================================================================================
/**
 * Stores an offset range.
 */
public class DataRange
{
    public static final int         DONT_USE_START          = 0x0001;
    public static final int         DONT_USE_END            = 0x0002;
    
    public int startOffset;
    public int endOffset;
    public int flags;

    public DataRange()
    {
        reset();
    }
    
    /**
     * flags is not set here, so it keeps its default of zero.
     */
    public DataRange(int startOffset, int endOffset)
    {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }
    
    public void reset()
    {
        startOffset = 0;
        endOffset = 0;
        flags = 0;
    }

    public void normalize()
    {
        if (endOffset < startOffset)
            invert();
    }

    /**
     * With useEndOffset false the range is half-open: for 2..5, offset 5 is outside, and with true
     * it is inside.
     */
    public boolean includes(int offset, boolean useEndOffset)
    {
        if (useEndOffset)
        {
            if (offset >= startOffset &&
                offset <= endOffset)
            {
                return (true);
            }
        }
        else
        {
            if (offset >= startOffset &&
                offset < endOffset)
            {
                return (true);
            }
        }

        return (false);
    }

    /**
     * True when B's start or end lies within this range or B covers it entirely. For this range
     * 2..5, B 0..2 only touches at 2: it does not intersect in the half-open form, but it does
     * when useEndOffset is true.
     */
    public boolean intersects(int startOffsetB, int endOffsetB, 
        boolean useEndOffset)
    {
        if (useEndOffset)
        {
            if ((startOffsetB >= startOffset &&
                 startOffsetB <= endOffset) ||
                (endOffsetB   >= startOffset &&
                 endOffsetB   <= endOffset) ||
                (startOffsetB <= startOffset &&
                 endOffsetB   >= endOffset)) {
                return (true);
            }
        }
        else
        {
            if ((startOffsetB >= startOffset &&
                 startOffsetB <  endOffset) ||
                (endOffsetB   >  startOffset &&
                 endOffsetB   <  endOffset) ||
                (startOffsetB <= startOffset &&
                 endOffsetB   >= endOffset)) {
                return (true);
            }
        }
        
        return (false);
    }
    
    public void copy(DataRange copyme)
    {
        this.startOffset = copyme.startOffset;
        this.endOffset = copyme.endOffset;
        this.flags = copyme.flags;
    }
    
    public void invert()
    {
        int temp = startOffset;
        startOffset = endOffset;
        endOffset = temp;
    }
}

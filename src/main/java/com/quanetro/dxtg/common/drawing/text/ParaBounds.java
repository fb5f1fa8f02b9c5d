package com.quanetro.dxtg.common.drawing.text;

/**
 * Stores the data begin offset, data end offset, and the associated 
 * paragraph heights of a paragraph.
 */
public final class ParaBounds extends DataRange
{
    public int height;

    public ParaBounds()
    {
        super();
    }

    /**
     * The DataRange constructor also runs this, so height must not get an initializer of its own.
     */
    public void reset()
    {
        super.reset();
        height = 0;
    }
}

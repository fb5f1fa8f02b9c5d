/*
 * Bundles the inputs for one text render call: the data provider, an offset range, the line width,
 * the wrap and ellipsis options, the shape and the slide number. reset() puts back the -1
 * sentinels and turns wrap on. It clears the same shapeRange object in place and leaves shape and
 * source unchanged.
 */
package com.quanetro.dxtg.common.drawing.text;

import com.quanetro.dxtg.common.drawing.ShapeRenderData;

/**
 *  RenderParams
 */
public class RenderParams
{
    public TextRendererDataProvider dataProvider;

    public int startOffset;
    public int endOffset;
    public boolean focus;
    public int lineWidth;

    public ShapeRenderData shape;

    public int source;
    public boolean wrap;
    public boolean truncateWithEllipsis;

    public int currSlideNumber;
    public DataRange shapeRange = new DataRange();

    /**
     * Constructor
     */
    public RenderParams()
    {
        reset();
    }

    public void reset()
    {
        dataProvider = null;
        startOffset = -1;
        endOffset = -1;
        focus = false;
        lineWidth = -1;
        wrap = true;
        truncateWithEllipsis = false;
        currSlideNumber = -1;
        shapeRange.reset();
    }
}

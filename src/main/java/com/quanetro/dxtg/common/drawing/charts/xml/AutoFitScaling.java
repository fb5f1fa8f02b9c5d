/*
 * Holds font and line-spacing reduction scale values, both set to 100000 by reset, which the
 * constructor calls.
 */
package com.quanetro.dxtg.common.drawing.charts.xml;

class AutoFitScaling
{
    public int fontScale;
    public int lineSpaceScaleRed;

    public AutoFitScaling()
    {
        reset();
    }

    public void reset()
    {
        fontScale = 100000;
        lineSpaceScaleRed = 100000;
    }
}

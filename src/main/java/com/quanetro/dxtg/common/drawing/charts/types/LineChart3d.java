/*
 * Line chart variant that adds a gap depth, which starts at zero.
 */
package com.quanetro.dxtg.common.drawing.charts.types;

//===========================================================================
public class LineChart3d
    extends LineChart2d
{
    public int gapDepth;
}

/*
 * Series subtype for pie charts that adds an explosion percentage, which the constructor sets to
 * zero.
 */
package com.quanetro.dxtg.common.drawing.charts.types;

import com.quanetro.dxtg.common.drawing.charts.Series;

//===========================================================================
public class PieSeries
    extends Series
{
    public int                      explosion; // percentage

    public PieSeries()
    {
        explosion = 0;
    }
}

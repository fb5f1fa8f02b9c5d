package com.quanetro.dxtg.common.drawing.charts.types;

import com.quanetro.dxtg.common.drawing.charts.Series;

//===========================================================================
public class LineSeries
    extends Series
{

    /**
     * NOT_SET defers to the chart-level smooth setting, which LineChart2d also starts at this
     * value.
     */
    public static final byte        SMOOTH_NOT_SET  = -1; // global smooth only
    public static final byte        SMOOTH_FALSE    = 0;
    public static final byte        SMOOTH_TRUE     = 1;

    public byte                     smooth;

    // this will be true if this series is only here to put markers on the
    // data points of another series and if they don't actually want a line
    // drawn through the points, it should be the default line style + no
    // fill.  
    public boolean                  autoCreated;

    public LineSeries()
    {
        smooth = SMOOTH_NOT_SET;
        autoCreated = false;
    }
}

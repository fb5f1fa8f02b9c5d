/*
 * Series subtype for bar charts that carries the bar shape code, a flag for inverting on negative
 * values and optional picture options.
 */
package com.quanetro.dxtg.common.drawing.charts.types;

import com.quanetro.dxtg.common.drawing.charts.PictureOptions;
import com.quanetro.dxtg.common.drawing.charts.Series;

//===========================================================================
public class BarSeries
    extends Series
{
    public static final byte        BOX             = 0;
    public static final byte        CONE            = 1;
    public static final byte        CONE_MAX        = 2;
    public static final byte        CYLINDER        = 3;
    public static final byte        PYRAMID         = 4;
    public static final byte        PYRAMID_MAX     = 5;

    public boolean                  invertIfNeg;
    
    public PictureOptions           pictureOptions;

    /**
     * Holds one of the BOX to PYRAMID_MAX codes above, and the constructor starts it at BOX.
     */
    public byte                     shape;

    /**
     * Defaults to a plain box with no inversion and no picture options.
     */
    public BarSeries()
    {
        invertIfNeg = false;
        pictureOptions = null;
        shape = BOX;
    }

}

/*
 * Series subtype for area charts that only adds optional picture options to the inherited Series
 * data.
 */
package com.quanetro.dxtg.common.drawing.charts.types;

import com.quanetro.dxtg.common.drawing.charts.PictureOptions;
import com.quanetro.dxtg.common.drawing.charts.Series;

//===========================================================================
public class AreaSeries
    extends Series
{
    public PictureOptions pictureOptions;
}

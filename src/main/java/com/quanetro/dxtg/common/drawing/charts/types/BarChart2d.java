/*
 * Bar chart settings, vertical unless horizontal is set, with gap width, overlap and optional
 * series-line render data; it reports the 2D fill chart type.
 */
package com.quanetro.dxtg.common.drawing.charts.types;

import com.quanetro.dxtg.common.drawing.ShapeRenderData;

//===========================================================================
public class BarChart2d
    extends BaseChart
{
    public boolean horizontal = false;

    public int gapWidth = 100;
    public int overlap = -1;

    public ShapeRenderData seriesLines = null;

    public int getChartType() { return (BaseChart.CHART_2D_FILL); }
}

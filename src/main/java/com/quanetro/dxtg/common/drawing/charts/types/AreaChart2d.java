/*
 * Area chart settings for two-dimensional fill rendering, adding optional drop-line render data to
 * the BaseChart fields.
 */
package com.quanetro.dxtg.common.drawing.charts.types;

import com.quanetro.dxtg.common.drawing.ShapeRenderData;

public class AreaChart2d
    extends BaseChart
{
    public ShapeRenderData dropLines = null;

    public int getChartType() { return (BaseChart.CHART_2D_FILL); }
}

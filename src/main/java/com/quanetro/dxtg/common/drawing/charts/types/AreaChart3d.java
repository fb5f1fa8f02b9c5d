/*
 * Three-dimensional area chart that adds a gap depth and reports the 3D fill chart type.
 */
package com.quanetro.dxtg.common.drawing.charts.types;

public class AreaChart3d
    extends AreaChart2d
{
    public int gapDepth = 100;

    public int getChartType() { return (BaseChart.CHART_3D_FILL); }
}

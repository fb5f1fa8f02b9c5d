/*
 * Three-dimensional bar chart that inherits all bar settings, adds a gap depth and reports the 3D
 * fill type.
 */
package com.quanetro.dxtg.common.drawing.charts.types;

//===========================================================================
public class BarChart3d
    extends BarChart2d
{
    public int gapDepth = 100;

    public int getChartType() { return (BaseChart.CHART_3D_FILL); }
}

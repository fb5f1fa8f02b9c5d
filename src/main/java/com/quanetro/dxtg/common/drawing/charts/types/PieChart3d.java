/*
 * Three-dimensional pie chart that only changes the reported chart type to 3D fill.
 */
package com.quanetro.dxtg.common.drawing.charts.types;

//===========================================================================
public class PieChart3d
    extends PieChart2d
{
    public int getChartType() { return (BaseChart.CHART_3D_FILL); }
}

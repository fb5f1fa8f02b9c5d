/*
 * Pie chart settings with the first slice angle in degrees; it reports the 2D fill type.
 */
package com.quanetro.dxtg.common.drawing.charts.types;

//===========================================================================
public class PieChart2d
    extends BaseChart
{
    public int firstSliceAngle = 0; // in degrees

    public int getChartType() { return (BaseChart.CHART_2D_FILL); }
}

/*
 * Pie chart variant that adds a central hole size, which starts at 50 percent.
 */
package com.quanetro.dxtg.common.drawing.charts.types;

//===========================================================================
public class DoughnutChart
    extends PieChart2d
{
    public int holeSize = 50; // percentage
}

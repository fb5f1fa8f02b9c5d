package com.quanetro.dxtg.common.drawing.charts;

/**
 * A manual layout (c:manualLayout) of a chart element. x, y, w and h are fractions of the chart;
 * each edge flag is true for the "edge" mode and false for "factor". layoutTarget is 0 for the
 * outer plot area and 1 for the inner one.
 */
public class Layout {
	public double x;
	public double y;
	public double w;
	public double h;
	public boolean xEdge;
	public boolean yEdge;
	public boolean wEdge;
	public boolean hEdge;
	public int layoutTarget;
}

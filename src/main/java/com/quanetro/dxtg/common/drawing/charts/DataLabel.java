package com.quanetro.dxtg.common.drawing.charts;

/**
 * Data label for a single data point.
 */

public class DataLabel extends DataLabelProperties
{
	/** Specifies data point index. */   
	public int index;
}

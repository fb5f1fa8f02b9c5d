package com.quanetro.dxtg.common.drawing.charts;

/**
 * Receives percentage progress reports while a chart is rendered.
 */
public interface ChartProgressCallback 
{
	
	/** 
	 * Called to report progress.
	 * @param percentComplete int percent complete
	 */
	
	public boolean update (int percentComplete);
}

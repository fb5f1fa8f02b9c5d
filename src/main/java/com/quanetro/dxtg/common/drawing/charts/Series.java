package com.quanetro.dxtg.common.drawing.charts;

import com.quanetro.dxtg.common.drawing.ShapeRenderData;

import java.util.Vector;

/**
 * index and order are -1 until set. dataPoints, trendlines and dLbls stay null until present.
 */
public abstract class Series extends ShapeRenderData
{
	/** Specifies the index number for this series. */
	public int index = -1;
	
	/** Specifies the order number for this series. */
	public int order = -1;
		
	/**
	* List of DataPoint objects overriding the series-level formatting.
	*/
	public Vector dataPoints = null;
	
	/** Series level marker. */
	public Marker marker = null;

	/** 
	 * Vector of trendlines. Each Series may have one or several trendlines.
	 */
	public Vector trendlines = null;
	
	/**
	 * Data labels for individual data point or data for entire data series. Is/may be null.
	 */
	public DataLabels dLbls = null;
	
	/**
	 * The category data of this series.
	 */
	public Object catData = null;
	
	/**
	 * The values of the data points for this series.
	 */
	public Object values = null;
	
	public ErrorBars errorBars = null;
	
	/** Specifies the text of this series. */
	public Object seriesText = null;

	/** The reference that is associated with values. */
	public NumberRef valuesFormula = null;
	
	/** The reference that is associated with the series name. */
	public NumberRef titleFormula = null;
	
	/** The reference that is associated with the categories. */
	public NumberRef catFormula = null;
	
	/** Palette index for this series. */	
	public int paletteIndex = -1;

	
	/**
	 * Returns the DataPoint formatting for a given index, or null if none found.
	 */

	public DataPoint getDataPointFormatting (int dataPoint)
	{
		// A null list means no per-point overrides exist.
		if (null != dataPoints) {
			for (int i = 0; i < dataPoints.size (); i++) {
				// Every element must be a DataPoint. If several share an idx, the first one in the
				// list wins.
				DataPoint curDataPoint = (DataPoint)dataPoints.elementAt (i);
				if (curDataPoint.idx == dataPoint) {
					return curDataPoint;
				}
			}
		}
		
		// Null means no override exists for that point.
		return null;
	}
}

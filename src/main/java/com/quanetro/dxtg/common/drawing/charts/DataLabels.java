package com.quanetro.dxtg.common.drawing.charts;

import com.quanetro.dxtg.common.drawing.ShapeRenderData;

import java.util.Vector;

/**
 * Data label properties with optional per-point overrides.
 */

public class DataLabels extends DataLabelProperties
{
	/** Individual data labels. */
	public Vector dLbls = new Vector ();
	
	/** Specifies the leader lines of the data labels. */
	public ShapeRenderData leaderLines;

	/**
	 * Constructor.
	 */
	
	public DataLabels ()
	{
	}
	
	/**
	 * Returns an instance of DataLabelProperties for a given index
	 * 
	 * @param index 0-based index of data point in series
	 * 
	 * @return returns DataLabelProperties or the current object if none found
	 */
	
	public DataLabelProperties getDataLabelPropsForIndex (int index)
	{
		// Linear search. If several DataLabels share an index, the first one in the list wins.
		DataLabelProperties pointDataLabel = null;
		
		int dLblCount = dLbls.size ();
		for (int i = 0; i < dLblCount; i++) {
			// Every element of dLbls must be a DataLabel or this cast fails.
			DataLabel dLbl = (DataLabel)dLbls.elementAt (i);
			if (dLbl.index == index) {
				pointDataLabel = dLbl;
				break;
			}
		}
		
		// Falls back to this series-wide set, so the result is never null.
		if (pointDataLabel == null) {
			pointDataLabel = this;
		}
		
		return pointDataLabel;
	}
}

package com.quanetro.dxtg.common.drawing.charts;

import com.quanetro.dxtg.common.drawing.ShapeRenderData;

/**
 * Per-point formatting override, found by idx through Series.getDataPointFormatting. explosion and
 * idx stay -1 until given.
 */
public class DataPoint extends ShapeRenderData
{
	/** 
	 * Specifies whether the point is just a placeholder for point formatting. 
	 */
	public boolean fakeForStyle = false;
	
	public boolean bubble3d = false;
	
	/**
	 * Specifies how far this data point is detached from the center of the pie.
	 */
	public int explosion = -1;
	
	/** 0-base index specification. */
	public int idx = -1;
	
	/** Specifies invert if negative. */
	public boolean invertIfNegative = false;
	
	/** Specifies marker for data point. */
	public Marker marker = null;
	
	/** Specifies data point picture options. */
	public PictureOptions pictureOptions = null;
	
	/**
	 * Constructor.
	 */
	
	public DataPoint ()
	{
	}
}

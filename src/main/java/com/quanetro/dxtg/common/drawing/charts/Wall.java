package com.quanetro.dxtg.common.drawing.charts;

import com.quanetro.dxtg.common.drawing.ShapeRenderData;

/**
 * thickness is -1 until set, and pictureOptions may be null.
 */
public class Wall extends ShapeRenderData
{
	/** Specifies wall picture options. Is/may be null. */
	public PictureOptions pictureOptions = null;
	
	/**
	 * Specifies the thickness of the wall.
	 */
	public int thickness = -1;
	
	/**
	 * Constructor.
	 */
	
	public Wall ()
	{
	}
}

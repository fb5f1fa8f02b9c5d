package com.quanetro.dxtg.common.drawing.charts;

import com.quanetro.dxtg.common.Canvas;
import com.quanetro.dxtg.common.drawing.GraphicProvider;
import com.quanetro.dxtg.common.drawing.ImageHelper;
import com.quanetro.dxtg.common.drawing.Rect;
import com.quanetro.dxtg.common.drawing.text.RenderEngine;

/**
 * Inputs for one chart render. Apart from destRect, fields start null, zero or false and are for
 * the caller to fill.
 */
public class ChartRenderParams
{	
	/** Destination rect. */
	public Rect destRect;
	
	/** The canvas we should render to. */
	public Canvas canvas;
	
	/**
	 * Set to true if we are rendering from 2007 file.
	 */
	public boolean is2007File;
	
	/** Image helper we will use for getting images. */
	public ImageHelper imageHelper;
	
	/** Interface to the graphic provider. */
	public GraphicProvider graphicProvider;
	
	/** Render engine to re-use. */
	public RenderEngine textRenderEngine;
	
	/** Value we should use to scale our layout. */
	public int scaleFactor;
	
	/** Callback to be notified of progress. */
	public ChartProgressCallback callback;

	
	/**
	 * Constructor
	 */
	
	public ChartRenderParams ()
	{
		// destRect is allocated so it can be set in place. The other references stay null.
		destRect = new Rect ();
	}
}

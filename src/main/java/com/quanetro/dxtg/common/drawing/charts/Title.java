package com.quanetro.dxtg.common.drawing.charts;

import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.text.SparseCharFormat;
import com.quanetro.dxtg.common.drawing.text.SparseParaFormat;

/**
 * text is untyped, and formulaIndex is -1 until set. The default formats are always allocated.
 */
public class Title extends ShapeRenderData
{
	/** Specifies the size/location of the title. Is/may be null. */
	public Layout layout = null;
	
	/** 
	 * Set to true if the title is shown overlaying the chart. 
	 * Set to false, if the title is positioned without overlaying the chart.
	 */
	public boolean overlay = false;

	/** 
	 * Text of the title.
	 */
	public Object text = null;
	
	/** Specifies the default char format for the title. */
	public SparseCharFormat defCharFormat = new SparseCharFormat ();
	
	/** Specifies the default para format for the title. */
	public SparseParaFormat defParaFormat = new SparseParaFormat ();
	
	/** Formula index for the title. */
	public int formulaIndex = -1;
	
	/**
	 * Constructor.
	 */
	
	public Title ()
	{
	}
}

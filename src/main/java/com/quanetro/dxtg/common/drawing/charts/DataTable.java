package com.quanetro.dxtg.common.drawing.charts;

import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.text.SparseCharFormat;
import com.quanetro.dxtg.common.drawing.text.SparseParaFormat;

/**
 * All show* flags default to off, and the default text formats are always allocated.
 */
public class DataTable extends ShapeRenderData
{
	/** Specifies if this data table shows the horizontal border. */
	public boolean showHorzBorder = false;
	
	/** Specifies if this data table shows legend keys. */
	public boolean showKeys = false;

	/** Specifies if this data table shows the border outline. */
	public boolean showOutline = false;
	
	/** Specifies if this data table shows the vertical border. */
	public boolean showVertBorder = false;
	
	/** Specifies the default char format for this data table. */
	public SparseCharFormat defCharFormat = new SparseCharFormat ();
	
	/** Specifies the default para format for this data table. */
	public SparseParaFormat defParaFormat = new SparseParaFormat ();
	
	/**
	 * Constructor.
	 */

	public DataTable ()
	{
	}
}

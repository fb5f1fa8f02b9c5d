package com.quanetro.dxtg.common.drawing.charts;

import com.quanetro.dxtg.common.drawing.text.SparseCharFormat;
import com.quanetro.dxtg.common.drawing.text.SparseParaFormat;

/**
 * Per-entry override held in Legend.legendEntries and looked up by index, which stays -1 until
 * set.
 */
public class LegendEntry
{
	/** Specifies that the legend entry has been deleted. */
	public boolean delete = false;
	
	/** Specifies index of the legend entry. */
	public int index = -1;
	
	/** Specifies the default char format for this legend entry. */
	public SparseCharFormat defCharFormat = new SparseCharFormat ();
	
	/** Specifies the default para format for this legend entry. */
	public SparseParaFormat defParaFormat = new SparseParaFormat ();
	
	/**
	 * Constructor.
	 */
	
	public LegendEntry ()
	{
	}
}

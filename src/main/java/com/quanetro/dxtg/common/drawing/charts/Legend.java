package com.quanetro.dxtg.common.drawing.charts;

import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.text.SparseCharFormat;
import com.quanetro.dxtg.common.drawing.text.SparseParaFormat;

import java.util.Vector;

/**
 * legendPos is -1 when not given. legendEntries stays null until per-entry overrides exist.
 */
public class Legend extends ShapeRenderData 
{
	/** Specifies legend position. */
	public static final byte LEGEND_POS_B  = 0;
	public static final byte LEGEND_POS_L  = 1;
	public static final byte LEGEND_POS_R  = 2;
	public static final byte LEGEND_POS_T  = 3;
	public static final byte LEGEND_POS_TR = 4;
	
	/** Specifies the size/location of legend. Is/may be null. */
	public Layout layout = null;
	
	/** Specifies the position of the legend. */
	public byte legendPos = -1;
	
	/** 
	 * Set to true if the legend overlays the chart. 
	 * Set to false, if the legend is positioned without overlaying the chart.
	 */
	public boolean overlay = false;
	
	/** Specifies the char formatting for legend. Is/may be null. */
	public SparseCharFormat charFormat = null;

	/** Array of legend entries. If it does not exist the value is null. */
	public Vector legendEntries = null;
	
	/** Specifies the default char format for this legend. */
	public SparseCharFormat defCharFormat = new SparseCharFormat ();
	
	/** Specifies the default para format for this legend. */
	public SparseParaFormat defParaFormat = new SparseParaFormat ();
	
	/**
	 * Constructor.
	 */
	
	public Legend ()
	{
	}
	
	/**
	 * Returns a LegendEntry for a given index. If none are found null is returned.
	 * 
	 * @param index 0-based index for legend entry to look for.
	 * 
	 * @return LegendEntry for a given index or null if none found.
	 */
	
	public LegendEntry getEntry (int index)
	{
		// A null list means no per-entry overrides, so null is returned.
		if (legendEntries != null) {
			int numEntries = legendEntries.size ();
			for (int i = 0; i < numEntries; i++) {
				// Every element must be a LegendEntry. If entries share an index, the first match
				// wins.
				LegendEntry curEntry = (LegendEntry)legendEntries.elementAt (i);
				if (curEntry.index == index) {
					return curEntry;
				}
			}
		}
		
		// Null means no override exists for this index, so callers must handle it.
		return null;
	}
}

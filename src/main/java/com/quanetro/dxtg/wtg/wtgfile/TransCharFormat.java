/*
 * Extends the sparse character format with per-run details: whether the run is special, graphic
 * and object offsets, a symbol character, a same-as delta and tracked insert and delete state.
 */
package com.quanetro.dxtg.wtg.wtgfile;

public class TransCharFormat extends SparseCharFormat {
	public static final int USE_IS_SPECIAL			= 0x80000000;
	/**
	 * USE_IS_SPECIAL is the sign bit 0x80000000, so an unsigned shift gives 0x40000000; an
	 * arithmetic shift would have given 0xC0000000. The later shifts act on positive values and
	 * give 0x20000000 and 0x10000000.
	 */
	public static final int USE_GRAPHIC_OFFSET		= USE_IS_SPECIAL >>> 1;

	public static final int USE_OBJECT_OFFSET		= USE_GRAPHIC_OFFSET >> 1;
	public static final int USE_SYMBOL_CHAR			= USE_OBJECT_OFFSET >> 1;
	
	public boolean isSpecial;
	public int graphicOffset;
	public int objectOffset;
	public char symbolChar;				
	public int sameAsDelta;
	public boolean isTrackDeleted;
	public int trackDeleteAuthor;
	public int trackDeleteDateTime;
	public boolean isTrackInserted;
	public int trackInsertAuthor;
	public int trackInsertDateTime;
	
	@Override
	public void zero() {
		super.zero();
		isSpecial = false;
		graphicOffset = 0;
		symbolChar = 0;
		sameAsDelta = 0;
		isTrackDeleted = false;
		isTrackInserted = false;
	}
	
	@Override
	public void clearForStyle() {
		super.clearForStyle();
	}
	
	/**
	 * Copies the base format first, then every field this class adds.
	 */
	public void copy(TransCharFormat in) {
		super.copy(in);
		
		isSpecial = in.isSpecial;
		graphicOffset = in.graphicOffset;
		objectOffset = in.objectOffset;
		symbolChar = in.symbolChar;
		sameAsDelta = in.sameAsDelta;
		isTrackDeleted = in.isTrackDeleted;
		trackDeleteAuthor = in.trackDeleteAuthor;
		trackDeleteDateTime = in.trackDeleteDateTime;
		isTrackInserted = in.isTrackInserted;
		trackInsertAuthor = in.trackInsertAuthor;
		trackInsertDateTime = in.trackInsertDateTime;
	}
}

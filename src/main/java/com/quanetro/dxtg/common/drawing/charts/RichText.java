package com.quanetro.dxtg.common.drawing.charts;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;

import java.util.Vector;

/**
 * Chart rich text class.  Text pieces are stored in a list of string buffers.
 */

public class RichText
{
	public static final int CHAR_DATA_SIZE = 2;
	public static final int PARA_DATA_SIZE = 2;

	public int mTextCount = 0;
	
	/** 
	 * Text storage. StringBuffers are used because they serve as variable length strings.
	 */
	public Vector mStringBuffers = new Vector ();
	
	/**
	 * Offsets and data buffers come in pairs: one pair each for paragraphs, character formats and
	 * meta characters.
	 */
	public IntVector mParagraphOffsets = new IntVector ();
	public DDataBuffer mParagraphData = new DDataBuffer ();
	
	public IntVector mCharFormatOffsets = new IntVector ();
	public DDataBuffer mCharFormatData = new DDataBuffer ();
	
	public IntVector mMetaCharOffsets = new IntVector ();
	public DDataBuffer mMetaCharData = new DDataBuffer ();

	public Vector charFormats = new Vector ();
	public Vector paraFormats = new Vector ();

	/**
	 * Constructor
	 */	
	
	public RichText ()
	{
		// Starts with one empty StringBuffer sized for 65536 chars, so mStringBuffers is never
		// empty on a new object.
		mStringBuffers.addElement (new StringBuffer (65536));
	}
}

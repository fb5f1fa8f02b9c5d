package com.quanetro.dxtg.stg.excel.xlsx;

import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.Rect;

/**
 * Container class for keeping track of the locations and info for each interesting item of an xlsx file.
 *
 */
class XLSXFileMap {

	/*
	 * Constants
	 */
	
	static final int STRING_ID_FLAG_FORMULA_RESULT = 0x80000000;
	/**
	 * The string flags are distinct high bits, so the index part of a flagged string id must stay
	 * below 0x20000000.
	 */
	static final int STRING_ID_FLAG_CELL_COMMENT = 0x40000000;
	static final int STRING_ID_FLAG_NEW_CELL_COMMENT = 0x20000000;
	
	
	/*
	 * Members
	 */

	// WorkbookId
	boolean hasValueMetadata = false;
	
	// General info
	int bookViewCount = 0;
	
	// String
	IntVector sstStringOffsets;
	int sstStringCount = 0;
	/**
	 * -1 until an insertion point is known.
	 */
	int sstSIInsertPos = -1;						// the location in the document after which user added strings will be inserted
	int userAddedStringCount = 0;
	/**
	 * Each count is kept with its array and tracks the number of entries in use.
	 */
	String[] userAddedStrings = new String[0];	
	int commentStringCount = 0;
	String[] commentStrings = new String[0];		// the text of each comment
	String[] commentUserNames = new String[0];		// the user name of each comment
	int formulaResultStringCount = 0;
	String[] formulaResultStrings = new String[0];

	// XF
	int xfRecCount = 0;
	int fillRecCount = 0;
	int[] fillShades = new int[0];
	int fontRecCount = 0;
	int formatRecCount = 0;
	IntVector assignedIFmtList = new IntVector();			// list of ifmts for valid Xf record ifmt fields
	IntVector fileBasedFormatList = new IntVector();
	int[] themeColors = null;

	// Defined names
	IntVector definedNameMap = new IntVector();
	
	// Comments
	SheetLocation[] commentMap = new SheetLocation[0];
	/**
	 * VML shapes for all sheets, grouped by sheet. vmlShapeSheetStartIndexes gives where each
	 * sheet's group begins.
	 */
	VmlShapeInfo[] vmlShapeMap = new VmlShapeInfo[0];

	// Shapes for each sheet
	IntVector vmlShapeSheetStartIndexes = new IntVector();
	Rect[] shapeMap = new Rect[0];
	/**
	 * Start index in shapeMap of each sheet's shapes.
	 */
	IntVector shapeSheetStartIndexes = new IntVector();

	/**
	 * Creates an empty map
	 */
	XLSXFileMap() {
		this.sstStringOffsets = new IntVector();
	}
	
	/**
	 * Compares two XLSXFileMap objects; currently performs no checks.
	 */
	static void compareMaps(XLSXFileMap map1, XLSXFileMap map2) {
	}
}

package com.quanetro.dxtg.stg.excel.xls;

import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.glue.IntVector;

/***************************************************************
	Where things sit in the workbook stream of the file that was read, and
	the strings added since, so that a save can rewrite the stream in place.
***************************************************************/
class XLSFileMap {
	//----------------------------------------
	// Workbook globals
	//----------------------------------------
	int fontRecCount;			// FONT records in the file
	int formatRecCount;			// FORMAT records in the file
	int xfRecCount;				// XF records in the file
	int bookRecFlags;			// records seen or written: 1 SST, 2 FORMAT, 0x40 MSODRAWINGGROUP ...
	int maxAssignedSheetId;		// highest id in sheetIds

	IntVector definedNameIdMap = new IntVector();	// engine id of each NAME record, in file order
	IntVector sheetOffsets = new IntVector();		// stream offset of each sheet's BOF
	IntVector assignedIFmtList = new IntVector();
	IntVector fileBasedFormatList = new IntVector();

	//----------------------------------------
	// Shared strings
	//----------------------------------------
	int sstStringCount;
	IntVector sstRecordLimits = new IntVector();	// start of each SST/CONTINUE record, then the end of the last
	IntVector sstStringOffsets = new IntVector();	// stream offset of each SST string

	int userAddedStringCount;
	String[] userAddedStrings = new String[0];
	int commentStringCount;
	String[] commentStrings = new String[0];
	String[] commentUserNames = new String[0];
	int formulaResultStringCount;
	String[] formulaResultStrings = new String[0];

	//----------------------------------------
	// Per sheet (indexed like the sheets)
	//----------------------------------------
	int[] sheetIds = new int[0];
	int[] sheetRecFlags = new int[0];			// records seen or written: 1 COLINFO, 2 PANE, 4 row blocks, 8 INDEX, 0x10 DEFAULTROWHEIGHT, 0x20 NOTE
	int[] rowBlockStartOffsets = new int[0];
	int[] rowBlockEndOffsets = new int[0];
	int[] sheetDrawEditOffsets = new int[0];
	int[] sheetNoteRecCounts = new int[0];

	//----------------------------------------
	// Drawings
	//----------------------------------------
	XLSDrawingGroup drawingGroup;
	XLSDrawing[] drawings = new XLSDrawing[0];

	//----------------------------------------
	// Test support
	//----------------------------------------
	static void compareMaps( XLSFileMap mapOne, XLSFileMap mapTwo ) {
		if (mapOne.fontRecCount != mapTwo.fontRecCount ||
				mapOne.formatRecCount != mapTwo.formatRecCount ||
				mapOne.xfRecCount != mapTwo.xfRecCount ||
				mapOne.bookRecFlags != mapTwo.bookRecFlags ||
				mapOne.maxAssignedSheetId != mapTwo.maxAssignedSheetId)
			Debug.debug_assert(false, "workbook record mismatch in compareMaps()");

		if (mapOne.sstStringCount != mapTwo.sstStringCount ||
				mapOne.userAddedStringCount != mapTwo.userAddedStringCount ||
				mapOne.commentStringCount != mapTwo.commentStringCount ||
				mapOne.formulaResultStringCount != mapTwo.formulaResultStringCount)
			Debug.debug_assert(false, "string count mismatch in compareMaps()");

		compareVectors( mapOne.definedNameIdMap, mapTwo.definedNameIdMap, "definedNameIdMap" );
		compareVectors( mapOne.sheetOffsets, mapTwo.sheetOffsets, "sheetOffsets" );
		compareVectors( mapOne.sstRecordLimits, mapTwo.sstRecordLimits, "sstRecordLimits" );
		compareVectors( mapOne.sstStringOffsets, mapTwo.sstStringOffsets, "sstStringOffsets" );

		compareArrays( mapOne.sheetIds, mapTwo.sheetIds, "sheetIds" );
		compareArrays( mapOne.sheetRecFlags, mapTwo.sheetRecFlags, "sheetRecFlags" );
		compareArrays( mapOne.rowBlockStartOffsets, mapTwo.rowBlockStartOffsets, "rowBlockStartOffsets" );
		compareArrays( mapOne.rowBlockEndOffsets, mapTwo.rowBlockEndOffsets, "rowBlockEndOffsets" );
		compareArrays( mapOne.sheetDrawEditOffsets, mapTwo.sheetDrawEditOffsets, "sheetDrawEditOffsets" );
		compareArrays( mapOne.sheetNoteRecCounts, mapTwo.sheetNoteRecCounts, "sheetNoteRecCounts" );

		XLSDrawingGroup.compareDrawingGroups( mapOne.drawingGroup, mapTwo.drawingGroup );
		if (mapOne.drawings.length != mapTwo.drawings.length) {
			Debug.debug_assert(false, "drawing count mismatch in compareMaps()");
			return;
		}
		for (int d=0; d<mapOne.drawings.length; ++d)
			XLSDrawing.compareDrawings( mapOne.drawings[d], mapTwo.drawings[d] );
	}

	private static void compareVectors( IntVector one, IntVector two, String name ) {
		boolean same = one.size() == two.size();
		for (int i=0; same && i<one.size(); ++i)
			same = one.elementAt(i) == two.elementAt(i);
		if (!same)
			Debug.debug_assert(false, name + " mismatch in compareMaps()");
	}

	private static void compareArrays( int[] one, int[] two, String name ) {
		boolean same = one.length == two.length;
		for (int i=0; same && i<one.length; ++i)
			same = one[i] == two[i];
		if (!same)
			Debug.debug_assert(false, name + " mismatch in compareMaps()");
	}
}

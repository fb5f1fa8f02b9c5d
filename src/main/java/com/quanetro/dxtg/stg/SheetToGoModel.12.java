package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.drawing.charts.xml.ChartPart;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.DefinedName;
import com.quanetro.dxtg.stg.stgfile.ExternSheet;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import java.io.IOException;

/**
 * This model owns the file being edited and its change log. All undo and redo work goes through
 * the inner ChangeHandler.
 */
public class SheetToGoModel implements DataProvider {

	/* The spreadsheet file being edited */
	private SheetToGoFile mFile;

	/* Set when the calc chain has to be regenerated */
	private boolean mRegenerateCalcChain;

	/* Keeps track of the changes that the user made to the file */
	private ChangeLog mChangeLog = new ChangeLog();

	/* Handles bundling messages sent by functions currently in progress */
	private ListenerManager mListenerManager;
	
	/**
	 * This class implements all change handling. It processes all of the change
	 * types that can occur in a spreadsheet, and is used both to track user
	 * changes for the purpose of undo/redo, and to actually apply changes to
	 * the spreadsheet at undo/redo time.
	 */
	private final class ChangeHandler implements UndoRedoHandler {

		/* Set to true, to suppress all change tracking calls during undo/redo */
		private boolean mApplyingUndoRedo;
		
		/**
		 * These scratch objects are shared by every change method and overwritten on each call. A
		 * method must finish with one before calling anything else that refills it, and no value
		 * in them is kept between calls.
		 */
		private Cell mLocalChangeCell = new Cell ();
		private DataBuffer mLocalChangeBuffer = new DataBuffer ();
		private StringBuffer mLocalChangeFieldContents = new StringBuffer ();
		private CellRange mLocalCellRange = new CellRange ();
		
		/**
		 * Redoes an operation that committed the entry field contents to a cell.
		 * 
		 * @param data
		 *            Contains the cell coordinates and the entry field contents
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoEntryFieldChange (DataBuffer data) throws IOException {
			deserializeCellCoordinates (mLocalChangeCell, data);
			// The entry field contents fill the rest of the record, so the character count is the
			// remaining byte count divided by two, at two bytes per character. For example, 20
			// bytes left after the coordinates give 10 characters. Nothing may be written after
			// the contents in a type 0 record, or it would be read as text.
			deserializeEntryFieldContents (mLocalChangeFieldContents, data, (data.getLength () - data.getPosition ()) / 2);
			
			// Decode the retrieved contents, and place them in the specified cell
			SheetToGoModel.this.getCell (mLocalChangeCell.sheet, mLocalChangeCell.row,
					mLocalChangeCell.column, true, mLocalChangeCell);
			// The cell is loaded before the commit so the contents are applied to its current
			// state. The cell selection then moves to it.
			SheetToGoModel.this.prvCommitCellEntryField (mLocalChangeCell, mLocalChangeFieldContents);
			
			setCellSelection (mLocalChangeCell);
		}
	
		/**
		 * Redoes a paste operation.
		 * 
		 * @param data
		 *            Contains information about the paste operation to be
		 *            redone
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoPasteChange (DataBuffer data) throws IOException {
			// Fresh ranges are used because two ranges are live at the same time, and the single
			// shared range could hold only one of them.
			CellRange sourceCells = new CellRange ();
			CellRange destCells = new CellRange ();
			// The field order is source sheet, source range, destination sheet, destination range,
			// cut flag. This must match the order trackPasteChange writes. Only a byte of exactly
			// 1 counts as a cut.
			int sourceSheet = data.readUnsignedShort ();
			int destSheet;
			boolean cut;
			
			deserializeCellRange (sourceCells, data);
			destSheet = data.readUnsignedShort ();
			deserializeCellRange (destCells, data);
			cut = (data.readByte () == 1);
			
			SheetToGoModel.this.prvPaste (sourceSheet, sourceCells, destSheet, destCells, cut);
			// After the paste, the selection becomes the destination range.
			setCellRangeSelection (destSheet, destCells);
		}
	
		/**
		 * Redoes an operation that cleared cells.
		 * 
		 * @param data
		 *            Contains information about the clear operation to redo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoClearChange (DataBuffer data) throws IOException {
			int sheetIndex = data.readUnsignedShort ();
			deserializeCellRange (mLocalCellRange, data);
			
			SheetToGoModel.this.prvClear (sheetIndex, mLocalCellRange);
			// After the clear, the selection becomes the cleared range.
			setCellRangeSelection (sheetIndex, mLocalCellRange);
		}
	
		/**
		 * Redoes an operation that applied the current function.
		 * 
		 * @param data
		 *            Contains information about the auto function operation to
		 *            redo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoAutoFunctionChange (DataBuffer data) throws IOException {
			// The record order is sheet, master cell, row bounds, column bounds, function index,
			// range. Rows are ints while columns and the sheet are unsigned shorts.
			int sheet = data.readUnsignedShort ();
			int masterRow = data.readInt ();
			int masterCol = data.readUnsignedShort (); 
			int topRow = data.readInt ();
			int bottomRow = data.readInt ();
			int leftCol = data.readUnsignedShort ();
			int rightCol = data.readUnsignedShort ();
			int functionIndex = data.readUnsignedShort ();
			deserializeCellRange (mLocalCellRange, data);
			
			SheetToGoModel.this.applyAutoFunctionFormulas (sheet, masterRow, masterCol, topRow, bottomRow,
					leftCol, rightCol, functionIndex, mLocalCellRange);
			
			// The selection collapses to the single master cell, with both extensions at zero.
			SheetToGoModel.this.mFile.setActiveSheet (sheet);
			SheetToGoModel.this.mFile.mSheets[sheet].selection.rowAnchor = masterRow;
			SheetToGoModel.this.mFile.mSheets[sheet].selection.columnAnchor = masterCol;
			SheetToGoModel.this.mFile.mSheets[sheet].selection.rowExtension = 0;
			SheetToGoModel.this.mFile.mSheets[sheet].selection.columnExtension = 0;
		}
	
		/**
		 * Redoes an operation that applied a numeric format to a cell range.
		 * 
		 * @param data
		 *            Contains information about the set number format operation
		 *            to redo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoNumberFormatChange (DataBuffer data) throws IOException {
			CellRange selection = new CellRange ();
			UINumberFormat format = new UINumberFormat ();
			
			int sheetIndex = data.readUnsignedShort ();
			deserializeCellRange (selection, data);
			// The format reads its own fields after the range, in the order it wrote them.
			format.serializeIn (data);
			
			SheetToGoModel.this.prvSetNumberFormat (sheetIndex, selection, format);
			setCellRangeSelection (sheetIndex, selection);
		}
	
		/**
		 * Redoes an operation that applied cell formatting to a cell range.
		 * 
		 * @param data
		 *            Contains information about the set cell format operation to
		 *            redo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoCellFormatChange (DataBuffer data) throws IOException {
			CellRange selection = new CellRange ();
			UICellFormat format = new UICellFormat ();
			
			int sheetIndex = data.readUnsignedShort ();
			deserializeCellRange (selection, data);
			format.serializeIn (data);
			
			SheetToGoModel.this.prvSetCellFormat (sheetIndex, selection, format);
			setCellRangeSelection (sheetIndex, selection);
		}
	
		/**
		 * Undoes or redoes an operation that changed the sheet-level formatting
		 * for a given sheet.
		 * 
		 * @param data
		 *            Contains information about the change operation to apply
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void undoRedoSheetFormatChange (DataBuffer data) throws IOException {
			UISheetFormat format = new UISheetFormat ();
			int sheetIndex = data.readUnsignedShort ();
			
			format.serializeIn (data);
			SheetToGoModel.this.setSheetFormat (sheetIndex, format);
			// The sheet whose formatting changed is made active so the change is visible.
			SheetToGoModel.this.mFile.setActiveSheet (sheetIndex);
		}
	
		/**
		 * Re-does an operation that sorts a portion of the specified sheet.
		 * 
		 * @param data
		 *            Contains information about the sort to redo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoSort (DataBuffer data) throws IOException {
			CellRange sortRange = new CellRange ();
			int sheetIndex = data.readUnsignedShort ();
			deserializeCellRange (sortRange, data);
			int lenOfArray = data.readInt ();
			int[] rowSwapArray;
			
			// The selection moves to the sort range even when the swap array is empty and no rows
			// move.
			setCellRangeSelection (sheetIndex, sortRange);
			
			// A length of zero or less leaves the sheet unchanged and broadcasts no progress
			// messages.
			if (lenOfArray > 0) {
				rowSwapArray = new int[lenOfArray];
				
				// Retreive the row swap array
				if(lenOfArray <= 65536) {
					for (int i = 0; i < lenOfArray; i++) {
						rowSwapArray[i] = data.readUnsignedShort ();
					}
				} else {
					for (int i = 0; i < lenOfArray; i++) {
						rowSwapArray[i] = data.readInt ();
					}
				}
				
				// Change the view of the cells, according to the row swap array
				mListenerManager.broadcastMessage (4, new ProgressStartMessage
						(2, 250));
				SheetToGoModel.this.applySwapArray (rowSwapArray, sortRange, 0.40f);
				// Progress is set to 1.0 after the swap so the indicator always ends complete.
				mListenerManager.broadcastMessage (4, new
						ProgressChangeMessage (1.0f));
			}
		}
	
		/**
		 * Undoes an operation that inserted a sheet into the workbook.
		 * 
		 * @param data
		 *            Contains information about the operation to undo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void undoSheetInsertionChange (DataBuffer data) throws IOException {
			int oldSelectedSheetIndex = data.readShort ();
			int insertedSheetIndex = data.readShort ();
	
			SheetToGoModel.this.mFile.mSheets = SheetToGoModel.this.removeSheetFromArray
				(SheetToGoModel.this.mFile.mSheets, insertedSheetIndex);
			// The self-referential sheet count must follow every change to the sheet array length,
			// so it is reset right after the array is replaced.
			SheetToGoModel.this.setSelfReferentialSheetCount (SheetToGoModel.this.mFile.mSheets.length);

			// The extern sheet entries sit at the end of the record, after the two indices. They
			// are restored only after the sheet array has its new length.
			undoExternSheetChanges (data);
			SheetToGoModel.this.mFile.setActiveSheet (oldSelectedSheetIndex);
			// Removing or restoring a sheet shifts sheet indices that formulas may depend on, so
			// the calc chain is rebuilt later instead of being patched here.
			SheetToGoModel.this.mRegenerateCalcChain = true;
		}
	
		/**
		 * Re-does an operation that inserts a sheet into the workbook.
		 * 
		 * @param data
		 *            Contains information about the operation to re-do
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoSheetInsertionChange (DataBuffer data) throws IOException {
			// The name length is stored in a single byte, followed by that many characters.
			int insertedSheetIndex = data.readShort (), nameLen = data.readByte ();
			StringBuffer name = new StringBuffer ();
			
			for (int i = 0; i < nameLen; i++) {
				name.append (data.readChar ());
			}
	
			SheetToGoModel.this.prvInsertSheet (name.toString (), insertedSheetIndex);
		}
	
		/**
		 * Undoes an operation that deleted a sheet from the workbook.
		 * 
		 * @param data
		 *            Contains information about the operation to undo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void undoSheetDeletionChange (DataBuffer data) throws IOException {
			// Deleted sheets are popped last-in first-out, so deletions must be undone in the
			// reverse order they were made. The pop happens before any data is read, and it needs
			// a sheet pushed by the matching deletion.
			Sheet deletedSheet = SheetToGoModel.this.popSheetFromDeletedArray ();
			int deletedIndex = data.readShort ();
			SheetToGoModel.this.mFile.mSheets = SheetToGoModel.this.insertSheetIntoArray
				(SheetToGoModel.this.mFile.mSheets, deletedSheet, deletedIndex);
			SheetToGoModel.this.setSelfReferentialSheetCount (SheetToGoModel.this.mFile.mSheets.length);

			undoExternSheetChanges (data);
			// The restored sheet becomes the active sheet.
			SheetToGoModel.this.mFile.setActiveSheet (deletedIndex);
			SheetToGoModel.this.mRegenerateCalcChain = true;
		}
	
		/**
		 * Re-does an operation that deleted a sheet from the workbook.
		 * 
		 * @param data
		 *            Contains information about the operation to re-do
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoSheetDeletionChange (DataBuffer data) throws IOException {
			int deletedIndex = data.readShort ();
			int resultIndex = data.readShort ();
			
			SheetToGoModel.this.prvDeleteSheet (deletedIndex, resultIndex);
		}
	
		/**
		 * Undoes an operation that deleted a defined name.
		 * 
		 * @param data
		 *            Contains information about the operation to undo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void undoNameDeletionChange (DataBuffer data) throws IOException {
			StringBuffer name = new StringBuffer ();
			DefinedName definedName = new DefinedName ();
			int insertIndex = data.readInt ();
			
			definedName.supported = data.readBoolean ();
			definedName.externSheetIndex = data.readInt ();
			definedName.engineId = data.readInt ();
			int nameLength = data.readInt ();
			name.setLength (0);

			int j = 0;
			while (j < nameLength) {				
				name.append (data.readChar ());
				j++;
			}
			definedName.name = name.toString ();

			// A nonzero flag byte means a formula byte array follows. A zero flag reads nothing
			// more and leaves the formula as the new DefinedName has it.
			if (data.readByte () != 0) {
				definedName.formula = data.readByteArray ();
			}
			
			// The name goes back at its original index so later entries keep their earlier
			// positions. The count is raised by one to keep it in step with the array.
			SheetToGoModel.this.mFile.mDefinedNames = (DefinedName[])Arrays.insertAt (
					SheetToGoModel.this.mFile.mDefinedNames, definedName, insertIndex, true);
			SheetToGoModel.this.mFile.mDefinedNameCount += 1;
		}
	
		
		/**
		 * Undoes an operation that modified a defined name.
		 * 
		 * @param data
		 *            Contains information about the operation to undo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void undoNameModificationChange (DataBuffer data) throws IOException {
			int index = data.readInt ();
			int externSheetIndex = data.readInt ();
			
			// The index must be valid in the current defined name array. No bounds check is made.
			SheetToGoModel.this.mFile.mDefinedNames[index].externSheetIndex = externSheetIndex;
			
			// The formula is replaced only when the flag byte is nonzero; otherwise the existing
			// formula is kept.
			if (data.readByte () != 0) {
				SheetToGoModel.this.mFile.mDefinedNames[index].formula = data.readByteArray ();
			}

			SheetToGoModel.this.mRegenerateCalcChain = true;
		}
		
		/**
		 * Undoes an operation that modified a formula of a chart.
		 * 
		 * @param data
		 *            Contains information about the operation to undo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void undoChartModificationChange (DataBuffer data) throws IOException {
			int sheetIndex = data.readInt ();
			int chartIndex = data.readInt ();
			int formulaIndex = data.readInt ();
			byte[][] chartFormulas;
			byte[] formula = null;
			if (data.readByte () != 0) {
				formula = data.readByteArray ();
			}
			
			// The chart formula is restored only when one was logged, but the calc chain is
			// flagged in either case.
			if (formula != null) {
				chartFormulas = ((ChartPart)SheetToGoModel.this.mFile.mSheets[sheetIndex].charts
						.elementAt (chartIndex)).getChart ().chartFormulas;
				chartFormulas[formulaIndex] = formula;
			}
			
			SheetToGoModel.this.mRegenerateCalcChain = true;
		}
		
		/**
		 * Re-does an operation that inserted a new comment object and/or a comment
		 * record.
		 * 
		 * @param data
		 *            Contains information about the operation to re-do
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoCommentInsertion (DataBuffer data) throws IOException {
			// In comment records the sheet is a short and the row and column are ints, unlike the
			// cell range records.
			int sheet = data.readShort ();
			int row = data.readInt ();
			int col = data.readInt ();
			int commentLength = data.readInt ();
			StringBuffer comment = new StringBuffer ();
			StringBuffer userName = new StringBuffer ();
			
			int i = 0;
			for (i = 0; i < commentLength; i++) {
				comment.append (data.readChar ());
			}
			
			int userNameLength = data.readInt ();
			for (i = 0; i < userNameLength; i++) {
				userName.append (data.readChar ());
			}
			
			prvInsertComment (sheet, row, col, comment.toString (), userName.toString ());

			// The comment is inserted first, then the cell's hasComment flag is set and written
			// back, so the cell shows the new comment.
			SheetToGoModel.this.getCell (sheet, row, col, true, mLocalChangeCell);
			mLocalChangeCell.hasComment = true;
			SheetToGoModel.this.setCell (mLocalChangeCell);
			setCellSelection (sheet, row, col);
		}
		
		/**
		 * Undoes or redoes an operation that edited an existing comment object
		 * and/or comment record.
		 * 
		 * @param data
		 *            Contains information about the operation to apply
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void undoRedoCommentChange (DataBuffer data) throws IOException {
			int sheet = data.readShort ();
			int row = data.readInt ();
			int col = data.readInt ();
			int stringId = data.readInt ();
			int objectId = data.readInt ();
			
			prvChangeComment (sheet, row, col, stringId, objectId);

			// The flag is set to true after both undo and redo, since both leave a comment on the
			// cell.
			SheetToGoModel.this.getCell (sheet, row, col, true, mLocalChangeCell);
			mLocalChangeCell.hasComment = true;
			SheetToGoModel.this.setCell (mLocalChangeCell);
			setCellSelection (sheet, row, col);
		}

		/**
		 * Removes a comment object and/or comment record when undoing or redoing
		 * an operation.
		 * 
		 * @param data
		 *            Contains information about the operation to apply
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void undoRedoCommentDeletion (DataBuffer data) throws IOException {
			int sheet = data.readShort ();
			int row = data.readInt ();
			int col = data.readInt ();
			
			prvDeleteComment (sheet, row, col);

			SheetToGoModel.this.getCell (sheet, row, col, true, mLocalChangeCell);
			// Once the comment is removed, the cell's flag is cleared so it no longer shows a
			// comment.
			mLocalChangeCell.hasComment = false;
			SheetToGoModel.this.setCell (mLocalChangeCell);
			setCellSelection (sheet, row, col);
		}

		/**
		 * Redoes an operation that searched a range of cells for a given
		 * substring, and replaced it with the specified replacement.
		 * 
		 * @param data
		 *            Contains the cell range by which the search was bounded,
		 *            the sheet being searched, and the substring that was
		 *            replaced
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoReplace (DataBuffer data) throws IOException {
			CellRange selection = new CellRange ();
			int sheetIndex = data.readUnsignedShort ();
			// The record order is sheet, flags, range, find string, replace string.
			int flags = data.readInt ();
			deserializeCellRange (selection, data);
			String findString = data.readUTF ();
			String replaceString = data.readUTF ();
			
			// The selection is set before the replace, because the search range itself is not
			// passed to internalReplace.
			setCellRangeSelection (sheetIndex, selection);
			SheetToGoModel.this.internalReplace (findString, replaceString, flags, null);
		}

		/**
		 * Redoes an operation that inserts or removes rows or columns.
		 * 
		 * @param data
		 *            Contains information about the operation to redo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoInsertDeleteRowColumn (DataBuffer data) throws IOException {
			final boolean isColumn = data.readBoolean ();
			final int sheetIndex = data.readInt ();
			final int startPos = data.readInt ();
			final int delta = data.readInt ();
			final int oldLastRow = data.readInt ();
			
			// The whole affected row or column is selected before the structure changes.
			if (isColumn) setColumnSelection (sheetIndex, startPos);
			else          setRowSelection (sheetIndex, startPos);
			SheetToGoModel.this.prvInsertDeleteRowColumn (isColumn, sheetIndex,
					startPos, delta, oldLastRow);
		}
	
		/**
		 * Undoes any changes that were made to the external sheet reference
		 * records, including insertion or deletion.
		 * 
		 * @param data
		 *            Contains information about the operation to undo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void undoExternSheetChanges (DataBuffer data) throws IOException {
			int logCount, restoreCount;
			
			// Retrieve the number of extern sheets
			logCount = data.readShort ();
			restoreCount = logCount;
			
			// If the number of sheets has changed, compensate
			if (logCount != SheetToGoModel.this.mFile.mExternSheetCount) {
				ExternSheet[] newExternSheets;

				// Keep only as many entries as both counts have in common
				restoreCount = Math.min (logCount, SheetToGoModel.this.mFile.mExternSheetCount);
				// The array is only ever shrunk here, never grown. With 5 logged entries and 3
				// current ones, 3 are restored and 8 bytes are skipped. With 2 logged and 4
				// current, the array is cut to 2 and nothing is skipped.
				newExternSheets = new ExternSheet[restoreCount];
				
				System.arraycopy (SheetToGoModel.this.mFile.mExternSheets, 0, newExternSheets,
						0, restoreCount);
				SheetToGoModel.this.mFile.mExternSheetCount = restoreCount;
				SheetToGoModel.this.mFile.mExternSheets = newExternSheets;
			}
			
			// Read as many as fit in the array
			for (int x = 0; x < restoreCount; x++) {
				// Each logged entry is two shorts, 4 bytes in all, so the skip after the loop
				// moves past (logCount - restoreCount) * 4 bytes. The record must be consumed in
				// full, with exactly logCount * 4 bytes, whatever the current count is.
				SheetToGoModel.this.mFile.mExternSheets[x].firstTabIndex = data.readShort ();
				SheetToGoModel.this.mFile.mExternSheets[x].lastTabIndex = data.readShort ();
			}
			
			// Skip over the logged entries that did not fit
			data.skipBytes ((logCount - restoreCount) * 4);
		}
	
		/* Common private utility functions used by the different change types */
		private void setCellSelection (Cell selectedCell) {
			setCellSelection (selectedCell.sheet, selectedCell.row, selectedCell.column);
		}
		private void setCellSelection (int sheetIndex, int rowIndex, int columnIndex) {
			SheetToGoModel.this.mFile.setActiveSheet (sheetIndex);
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.rowAnchor = rowIndex;
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.columnAnchor = columnIndex;
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.rowExtension = 0;
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.columnExtension = 0;
		}
		private void setRowSelection (int sheetIndex, int rowIndex) {
			SheetToGoModel.this.mFile.setActiveSheet (sheetIndex);
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.rowAnchor = rowIndex;
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.columnAnchor = 0;
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.rowExtension = 0;
			// With the anchor at column 0, an extension of MAX_COLUMN_COUNT - 1 spans every
			// column. If the maximum were 256, the extension would be 255, covering columns 0 to
			// 255.
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.columnExtension = SheetToGoFile.MAX_COLUMN_COUNT - 1;
		}
		private void setColumnSelection (int sheetIndex, int columnIndex) {
			SheetToGoModel.this.mFile.setActiveSheet (sheetIndex);
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.rowAnchor = 0;
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.columnAnchor = columnIndex;
			// With the anchor at row 0, an extension of MAX_ROW_COUNT - 1 spans every row.
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.rowExtension = SheetToGoFile.MAX_ROW_COUNT - 1;
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.columnExtension = 0;
		}
		private void setCellRangeSelection (int sheetIndex, CellRange range) {
			SheetToGoModel.this.mFile.setActiveSheet (sheetIndex);
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.copy (range);
		}
		
		/******* Change tracking methods ********/
		
		/**
		 * Stores the current selection as a separate item in the change log. For
		 * example, if the user selected a cell, then typed in a value, then
		 * selected another cell, then pressed ctrl-Z, he would expect to see the
		 * cell selection change to the first of the two originally selected cells
		 * before actually undoing the operation.
		 * 			
		 * @param sheetIndex
		 *            The index of the sheet on which the current selection
		 *            resides
		 * @param rowAnchor
		 *            The row index of the first (anchor) cell in the current
		 *            selection
		 * @param rowExtension
		 *            The number of cells by which the selection extends beyond
		 *            the anchor cell
		 * @param columnAnchor
		 *            The column index of the acnchor cell in the current
		 *            selection
		 * @param columnExtension
		 *            The number of cells by which the selection extends beyond
		 *            the anchor cell
		 */
		void trackSelection (int sheetIndex, int rowAnchor, int rowExtension,
				int columnAnchor, int columnExtension) {
			// Do nothing if mApplyingUndoRedo is set
			if (!mApplyingUndoRedo)
				mChangeLog.setSelection (sheetIndex, rowAnchor, rowExtension,
						columnAnchor, columnExtension);
		}
		
		/**
		 * Sets an undo checkpoint to separate discrete client-recognizable
		 * changes.
		 */
		void setUndoCheckpoint () {
			// Do nothing if mApplyingUndoRedo is set
			if (!mApplyingUndoRedo)
				mChangeLog.setUndoCheckpoint ();
		}
		
		/**
		 * Sets an undo wall to prevent changes from being merged together
		 * later.
		 */
		void setUndoWall () {
			// Do nothing if mApplyingUndoRedo is set
			if (!mApplyingUndoRedo)
				mChangeLog.setUndoWall ();
		}
				
		/**
		 * Indicates that an undo or redo operation must RE-generate the calc
		 * chain after all other operations have completed.
		 */
		void delayCalcChainOnUndo () {
			// Do nothing if mApplyingUndoRedo is set
			if (!mApplyingUndoRedo)
				mChangeLog.delayCalcChainOnUndo ();
		}
				
		/**
		 * Tracks a change that commits the entry field contents to a cell.
		 * 
		 * @param activeCell
		 *            The cell whose coordinates are recorded
		 * @param entryFieldContents
		 *            The contents of the active entry field
		 */
		private void trackEntryFieldChange (Cell activeCell, String entryFieldContents) {
			// Do nothing if mApplyingUndoRedo is set
			if (!mApplyingUndoRedo) {
				// Preserve the cell reference
				mLocalChangeBuffer.setLength (0);
				// A type 0 record holds the coordinates and then the contents.
				// redoEntryFieldChange reads the contents as the whole remainder, so nothing may
				// follow them.
				serializeCellCoordinates (activeCell, mLocalChangeBuffer);
				serializeEntryFieldContents (entryFieldContents, mLocalChangeBuffer);
				
				// The change type codes used here (0 entry field, 1 cell, 2 and 3 row, 4 and 5
				// column, 6 clear, 7 paste, 9 row format, 20 and 21 row hiding) must match the
				// codes the undo/redo dispatch expects.
				mChangeLog.writeChange (0, mLocalChangeBuffer);
			}
		}
		
		/**
		 * Tracks a paste operation.
		 * 
		 * @param sourceSheet
		 *            The index of the sheet containing the cell range to copy
		 * @param sourceCells
		 *            The range of cells to copy
		 * @param destSheet
		 *            The index of the sheet into which the cell range should be
		 *            pasted
		 * @param destCells
		 *            The range of cells that should be modified by the paste
		 *            operation
		 * @param cut
		 *            Set if the paste follows a cut
		 */
		private void trackPasteChange (int sourceSheet, CellRange sourceCells,
				int destSheet, CellRange destCells, boolean cut) {
			// Do nothing if mApplyingUndoRedo is set
			if (!mApplyingUndoRedo) {
				// The shared buffer is emptied first, or bytes from the previous record would be
				// logged again.
				mLocalChangeBuffer.setLength (0);
				mLocalChangeBuffer.writeShort (sourceSheet);
				serializeCellRange (sourceCells, mLocalChangeBuffer);
				mLocalChangeBuffer.writeShort (destSheet);
				serializeCellRange (destCells, mLocalChangeBuffer);
				mLocalChangeBuffer.writeByte (cut ? 1 : 0);
				
				mChangeLog.writeChange (7, mLocalChangeBuffer);
			}
		}
		
		/**
		 * Tracks a clear operation on a range of cells.
		 * 
		 * @param sheetIndex
		 *            The index of the sheet on which the cells were deleted
		 * @param selection
		 *            The range of cells that was deleted by the clear operation
		 */
		private void trackClearChange (int sheetIndex, CellRange selection) {
			// Do nothing if mApplyingUndoRedo is set
			if (!mApplyingUndoRedo) {
				mLocalChangeBuffer.setLength (0);
				mLocalChangeBuffer.writeShort (sheetIndex);
				serializeCellRange (selection, mLocalChangeBuffer);
				
				mChangeLog.writeChange (6, mLocalChangeBuffer);
			}
		}
		
		/**
		 * Tracks a change that affects the cells affected by a set operation.
		 * The specified cell should represent the state of the cell BEFORE
		 * modification.
		 * 
		 * @param undoCell
		 *            A reference to the cell, BEFORE modification
		 */
		private void trackUndoCellChange (Cell undoCell) {
			// Do nothing if mApplyingUndoRedo is set
			if (!mApplyingUndoRedo) {
				// The cell must still hold its values from before the modification, since these
				// contents are what undo restores.
				mLocalChangeBuffer.setLength (0);
				serializeCellCoordinates (undoCell, mLocalChangeBuffer);
				SheetToGoModel.this.serializeCellContents (undoCell, mLocalChangeBuffer);
				
				mChangeLog.writeChange (1, mLocalChangeBuffer);
			}
		}
		
		/**
		 * Tracks a change that affects the height of a row.
		 * 
		 * @param sheetIndex
		 *            The index of the sheet on which the row resides
		 * @param rowIndex
		 *            The index of the row whose height changed
		 * @param height
		 *            If the row height has changed, this parameter contains the
		 *            row's height prior to change
		 * @param flags
		 *            If the row has changed custom formatting, this parameter
		 *            contains the row's previously set formatting, prior to
		 *            change, and as stored in the spreadsheet file's cell style
		 *            sheet
		 * @param isNewHeight
		 *            Set if the height has been changed from its default, or
		 *            cleared if the formatting has changed
		 */
		private void trackRowHeightChange (int sheetIndex, int rowIndex, int height, int flags,
				boolean isNewHeight) {
			if (!mApplyingUndoRedo) {
				// Type 2 logs a height change and type 3 logs a formatting change. Both use the
				// same 14-byte layout: sheet short, then row, height and flags as ints.
				final int changeType = isNewHeight ? 2 : 3;
				final DataBuffer buffer = mLocalChangeBuffer;
				buffer.setLength (0);
				buffer.writeShort (sheetIndex);
				buffer.writeInt (rowIndex);
				buffer.writeInt (height);
				buffer.writeInt (flags);
				mChangeLog.writeChange (changeType, buffer);
			}
		}

		private void trackGroupHideRowsStateChange (int sheetIndex, int startRowIndex, 
				int numRows, boolean isFirstEntryHidden,  
				int[] consecHideStates, int numStates, boolean hide, 
				boolean isNewHeight) {
			// Do nothing if mApplyingUndoRedo is set
			if (!mApplyingUndoRedo) {
				// Type 20 logs a height change and type 21 a formatting change.
				final int changeType = isNewHeight ? 20 : 21; 
				mLocalChangeBuffer.setLength (0);

				// The record layout is sheet short, start row int, hide boolean, row count int.
				// When states are given, the first-entry flag and numStates ints follow.
				mLocalChangeBuffer.writeShort (sheetIndex);
				mLocalChangeBuffer.writeInt (startRowIndex);
				mLocalChangeBuffer.writeBoolean (hide);
				mLocalChangeBuffer.writeInt (numRows);

				// Write the consecutive hide states only when they are given
				if ((consecHideStates != null) && (numStates > 0)) {
					int written = 0;

					mLocalChangeBuffer.writeBoolean (isFirstEntryHidden);
					for (int i = 0; i < numStates; i++) {
						mLocalChangeBuffer.writeInt (consecHideStates[i]);
					} // write out all of the consecutive hide count entries.
					Debug.debug_assert (written == numRows, "Number of rows written to the change tracker does not equal the number expected to be written! (" + String.valueOf (written) + " != " + String.valueOf (numRows) + ")");
				}

				mChangeLog.writeChange (changeType, mLocalChangeBuffer);
			}
		}

		/**
		 * Tracks the setting of a row-level format for the specified row.
		 * 
		 * @param sheetIndex
		 *            The index of the sheet on which the row at the specified
		 *            index resides
		 * @param rowIndex
		 *            The index of the row to format
		 * @param index
		 *            The previously-set formatting for the row, as stored in the
		 *            spreadsheet file's cell style sheet
		 */
		private void trackRowFormatChange (int sheetIndex, int rowIndex, int index) {
			if (!mApplyingUndoRedo) {
				mLocalChangeBuffer.setLength (0);
				mLocalChangeBuffer.writeShort (sheetIndex);
				mLocalChangeBuffer.writeInt (rowIndex);
				// The format index is written as a short, so only its low 16 bits are logged. The
				// record is 8 bytes: sheet, row, index.
				mLocalChangeBuffer.writeShort (index);
				mChangeLog.writeChange (9, mLocalChangeBuffer);
			}
		}
		
		/**
		 * Tracks a change that affects the width of a column.
		 * 
		 * @param sheetIndex
		 *            The index of the sheet on which the column resides
		 * @param columnIndex
		 *            The index of the column whose width changed
		 * @param width
		 *            If the column width has changed, this parameter contains the
		 *            column's width prior to change
		 * @param flags
		 *            If the column has changed custom formatting, this parameter
		 *            contains the column's previously set formatting, prior to
		 *            change, and as stored in the spreadsheet file's cell style
		 *            sheet
		 * @param isNewWidth
		 *            Set if the width has been changed from its default, or
		 *            cleared if the formatting has changed
		 */
		private void trackColumnWidthChange (int sheetIndex, int columnIndex, int width, int flags,
				boolean isNewWidth) {
			if (!mApplyingUndoRedo) {
				// Type 4 logs a width change and type 5 a formatting change. The column is a short
				// here while rows elsewhere are ints, giving 12 bytes per record.
				final int changeType = isNewWidth ? 4 : 5;
				final DataBuffer buffer = mLocalChangeBuffer;
				buffer.setLength (0);
				buffer.writeShort (sheetIndex);
				buffer.writeShort (columnIndex);
				buffer.writeInt (width);
				buffer.writeInt (flags);
				mChangeLog.writeChange (changeType, buffer);
			}
		}
	}
}

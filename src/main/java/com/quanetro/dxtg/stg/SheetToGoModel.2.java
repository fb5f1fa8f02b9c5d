package com.quanetro.dxtg.stg;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellFormat;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.FontFamily;
import com.quanetro.dxtg.stg.stgfile.FontFormat;
import com.quanetro.dxtg.stg.stgfile.NoteCellRef;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

/**
 * Encapsulates a Sheet To Go file.
 */
public class SheetToGoModel implements DataProvider
{
	/** Class encapsulating model data relevant to undo/redo */
	private ChangeHandler mChangeHandler = new ChangeHandler();

	/** Class encapsulating model data relevant to clipboard support for selections. */
	private Clipboard mClipboard = new Clipboard();

	/** Line ending used when dealing with strings in the Sheet to Go data model. */
	private int mPlatformLineEnding = 1;

	/** The row of the cell change affected by the change being tracked. */
	private int mCurrChangeAffectedRow = -1;

	/** State showing whether cell reference value editing mode is on or off, and other related info. */
	private CellRefState mCellRefState = new CellRefState();
	
	/** State related to searching */
	private FindState mFindState = new FindState();
	
	/** True while a replace all operation is running. */
	private boolean mInReplaceAll = false;

	/** String buffer for working with the active cell's coordinates. */
	private StringBuffer mLocalActiveCellCoordinates = new StringBuffer();

	/** String buffer for working with the active cell's display value. */
	private StringBuffer mLocalActiveCellDisplay = new StringBuffer();

	/** Cell object used in handleActiveCellChange() */ 
	private Cell mLocalActiveCell = new Cell();
	/** Cell used in isLockedCell() */
	private Cell mLocalLockedCell = new Cell();
	/** Cell format used in isLockedCell() */
	private CellFormat mLocalLockedCellFormat = new CellFormat();
	/** Cell range used in convertToMergeAnchor() */
	private CellRange mLocalMergedRange = new CellRange();

	/** Source of messages about model changes. */
	private ListenerManager mListenerManager;

	/** Interface for updating the active cell display. */
	private ActiveCellCallback mActiveCellCallback;

	/** Used for displaying messages resulting from various model operations. */
	private ResourceManager mResourceManager;

	/** Engine thread for Excel. */
	private ExcelEngineThread mExcelEngineThread;

	/** The Sheet To Go data model. */
	private SheetToGoFile mFile;


	/**
	 * Returns the index of the format for the specified row.
	 * @param sheet the sheet
	 * @param row the row
	 * @return the index (or -1 if the row has no format)
	 */
	synchronized int getRowFormatIndex(int sheet, int row)
	{
		Sheet s = mFile.mSheets[sheet];
		return RowFormatPlex.getRowFormatIndex(s.rowFormatRanges, s.rowFormatData, row);
	}

	/**
	 * Retrieves the row format from the data model supporting the STG file.
	 * @param sheet the sheet
	 * @param row the row
	 * @param format where the row format should be placed
	 * @return the row format index
	 */
	private int getRowFormat(int sheet, int row, CellFormat format)
	{
		int formatIndex = getRowFormatIndex(sheet, row);
		// A row with no format explicitly maps to DEFAULT_COLUMN_FORMAT rather than relying on the
		// fallback to format 0 in getCellFormat.
		if (formatIndex == -1)
			formatIndex = SheetToGoFile.DEFAULT_COLUMN_FORMAT;
		getCellFormat(formatIndex, format);
		return formatIndex;
	}

	/**
	 * Gets the number of columns present.
	 * @param sheet the sheet for which columns are counted
	 */
	@Override
	public synchronized int getColumnCount(int sheet)
	{
		// lastColumn is a zero-based index, so a lastColumn of 4 means 5 columns.
		return mFile.mSheets[sheet].lastColumn + 1;
	}

	/**
	 * Gets the width of the specified column.
	 * @param sheet the sheet 
	 * @param column index of the column for which a width is needed
	 * @return the width, or 0 if the column is hidden
	 */
	@Override
	public synchronized int getColumnWidth(int sheet, int column)
	{
		Sheet s = mFile.mSheets[sheet];
		int width = 0;
		// Bit value 1 of the column flags marks the column as hidden, and a hidden column reports
		// width 0.
		if ((ColumnFormatPlex.getColumnFlags(s.columnFormatRanges, s.columnFormatData, column) & 1) == 0)
			width = ColumnFormatPlex.getColumnWidth(s.columnFormatRanges, s.columnFormatData, column);
		return width;
	}

	@Override
	public synchronized int getNextVisibleColumn(int sheet, int column)
	{
		Sheet s = mFile.mSheets[sheet];
		return ColumnFormatPlex.getNextVisibleColumn(s.columnFormatRanges, s.columnFormatData, column);
	}

	@Override
	public synchronized int getPreviousVisibleColumn(int sheet, int column)
	{
		Sheet s = mFile.mSheets[sheet];
		return ColumnFormatPlex.getPreviousVisibleColumn(s.columnFormatRanges, s.columnFormatData, column);
	}

	/**
	 * Retrieves the number of visible columns in a specified column range. Starts with the specified first column and moves to the right.
	 * @param first index of the first column in the range
	 * @param columnCount number of columns to count
	 * @return the number of visible columns in that range (including the <code>first</code> column)
	 */
	@Override
	public synchronized int getColumnSpan(int sheet, int first, int columnCount)
	{
		Sheet s = mFile.mSheets[sheet];
		return ColumnFormatPlex.getVisibleColumnSpan(s.columnFormatRanges, s.columnFormatData, first, columnCount);
	}

	/**
	 * Retrieves the index of the format for the specified column.
	 * @param sheet the sheet
	 * @param column the column
	 * @return the index (or -1 if the column has no format)
	 */
	synchronized int getColumnFormatIndex(int sheet, int column)
	{
		Sheet s = mFile.mSheets[sheet];
		return ColumnFormatPlex.getColumnFormatIndex(s.columnFormatRanges, s.columnFormatData, column);
	}

	/**
	 * Retrieves the column format from the data model supporting the STG file.
	 * @param sheet the sheet
	 * @param column the column
	 * @param format where the column format should be placed
	 * @return the column format index
	 */
	private int getColumnFormat(int sheet, int column, CellFormat format)
	{
		int formatIndex = getColumnFormatIndex(sheet, column);
		// Unlike getRowFormat, a -1 index is passed through as-is. getCellFormat then substitutes
		// format 0, but -1 is still returned.
		getCellFormat(formatIndex, format);
		return formatIndex;
	}

	/**
	 * Retrieves the contents of the specified cell.
	 * @param sheet the sheet
	 * @param row the cell's row
	 * @param column the cell's column
	 * @param lookupNonExistentCellFormat if true, the row or column cell format is looked up when the cell does not exist
	 * @param cell where the result should be stored
	 * @return true if the cell exists in the file
	 */
	@Override
	public synchronized boolean getCell(int sheet, int row, int column, boolean lookupNonExistentCellFormat, Cell cell)
	{
		boolean exists = mFile.getCell(sheet, row, column, cell);
		if (!exists && lookupNonExistentCellFormat)
		{
			// A cell that is not in the file takes its row's format first and falls back to its
			// column's format only when the row has none. The column result may still be -1.
			cell.formatIndex = getRowFormatIndex(sheet, row); 
			if (cell.formatIndex == -1)
			{
				cell.formatIndex = getColumnFormatIndex(sheet, column);
			}
		}
		return exists;
	}

	/**
	 * Retrieves the string with the specified ID.
	 * @param stringID the string's ID
	 * @return the string
	 */
	@Override
	public synchronized String getString(int stringID)
	{
		return mExcelEngineThread.getString(stringID, mPlatformLineEnding);
	}

	/**
	 * Retrieves the cell format represented by the specified index.
	 * @param index the index
	 * @param format where the format should be placed
	 */
	@Override
	public synchronized void getCellFormat(int index, CellFormat format)
	{
		// Any out-of-range index, including -1 for "no format", yields format 0 instead of
		// failing.
		if (index < 0 || index >= mFile.mCellFormatCount) index = 0;
		format.copy(mFile.mCellFormats[index]);
	}

	/**
	 * Reports whether the cell's cell format indicates the cell is locked or not.
	 * @param sheet the cell's sheet index
	 * @param row the cell's row
	 * @param column the column
	 * @return true if the cell is locked
	 */
	@Override
	public synchronized boolean isLockedCell(int sheet, int row, int column)
	{
		// Note that the format of the merge anchor is used if the specified cell is part of a merged range.
		getCell(sheet, row, column, true /* lookupNonExistentCellFormat */, mLocalLockedCell);
		// For a non-anchor cell of a merged range, the lock state comes from the anchor's format.
		convertToMergeAnchor(mLocalLockedCell);
		getCellFormat(mLocalLockedCell.formatIndex, mLocalLockedCellFormat);
		// Bit value 1 of the cell format flags marks the cell as locked.
		return ((mLocalLockedCellFormat.flags & 1) != 0);
	}

	/**
	 * Reports whether the specified range contains at least one locked cell.
	 * @param sheet the searched sheet
	 * @param rowAnchor row of the cell anchor
	 * @param rowExtension rows the range extends away from the anchor
	 * @param columnAnchor column of the cell anchor
	 * @param columnExtension columns the range extends away from the anchor
	 * @return true if the specified range contains at least one locked cell
	 */
	@Override
	public synchronized boolean doesRangeContainLockedCell(int sheet, int rowAnchor, int rowExtension,
			int columnAnchor, int columnExtension)
	{
		// normalize the range so the anchor row/column is less than the extended row/column
		int startRow = (rowExtension > 0) ? rowAnchor : rowAnchor + rowExtension;
		int endRow = (rowExtension < 0) ? rowAnchor : rowAnchor + rowExtension;
		int startColumn = (columnExtension > 0) ? columnAnchor : columnAnchor + columnExtension;
		int endColumn = (columnExtension < 0) ? columnAnchor : columnAnchor + columnExtension;
		
		// clamp values to zero
		startRow = (startRow < 0) ? 0 : startRow;
		startColumn = (startColumn < 0) ? 0 : startColumn;
		
		// clamp values to the actual size of the spreadsheet
		endRow = (endRow > getRowCount(sheet)) ? getRowCount(sheet) : endRow;
		endColumn = (endColumn > getColumnCount(sheet)) ? getColumnCount(sheet) : endColumn;
		
		// Both ends are inclusive. Every cell is checked one by one, each through a merge lookup,
		// so the cost grows with rows times columns.
		for (int row = startRow; row <= endRow; row++)
		{
			for (int column = startColumn; column <= endColumn; column++)
			{
				if (isLockedCell(sheet, row, column))
					return true;
			}
		}
		return false;
	}

	/**
	 * Reports whether the specified cell or range is part of a merged range,
	 * and sets the cell range to be the merged range if appropriate.
	 */
	@Override
	public synchronized boolean getMergedCellRange(int sheet, int row, int column, CellRange range)
	{
		boolean isMergedCell = false;
		CellRange[] ranges = mFile.mSheets[sheet].mergedRanges;
		int rangeCount = mFile.mSheets[sheet].mergedRangeCount;

		for (int ii = 0; ii < rangeCount; ii++)
		{
			CellRange r = ranges[ii];
			// Bounds are inclusive. The first merged range containing the cell wins.
			if ((row >= r.rowAnchor)
					&& (column >= r.columnAnchor)
					&& (row <= r.rowAnchor + r.rowExtension)
					&& (column <= r.columnAnchor + r.columnExtension))
			{
				isMergedCell = true;
				range.copy(r);
				break;
			}
		}
		// A cell outside every merged range is reported as a single-cell range with zero
		// extensions.
		if (!isMergedCell)
		{
			range.rowAnchor = row;
			range.columnAnchor = column;
			range.rowExtension = 0;
			range.columnExtension = 0;
		}
		return isMergedCell;
	}

	/**
	 * Reports whether the specified arbitrary range should be expanded to include
	 * one or more entire merged ranges, and sets the cell range to be the merged range.
	 */
	@Override
	public synchronized boolean getMergedCellUnion(int sheet,
			int rowAnchor, int numRows, int columnAnchor, int numCols,
			CellRange union)
	{
		int startRow, endRow, startCol, endCol, 
			initStartRow, initEndRow, initStartCol, initEndCol;
		boolean isExpanded = false;

		// normalize the range so the anchor row/column is less than the extended row/column
		initStartRow = (numRows > 0) ? rowAnchor : rowAnchor + numRows;
		initEndRow = (numRows < 0) ? rowAnchor : rowAnchor + numRows;
		initStartCol = (numCols > 0) ? columnAnchor : columnAnchor + numCols;
		initEndCol = (numCols < 0) ? columnAnchor : columnAnchor + numCols;
		startRow = initStartRow;
		endRow = initEndRow;
		startCol = initStartCol;
		endCol = initEndCol;

		CellRange[] mergedRanges = mFile.mSheets[sheet].mergedRanges;
		int mergedRangeCount = mFile.mSheets[sheet].mergedRangeCount;
		
		boolean done= false;
		// Loop until a whole pass leaves the bounds unchanged. Growing the range to take in one
		// merged range can make it overlap another that an earlier pass had missed. The bounds
		// only ever grow, and they are limited by the merged ranges, so the loop ends. For
		// example, starting from B2 with merged ranges B2:C3 and C3:D5, the bounds grow to B2:C3
		// and then to B2:D5.
		while (!done)
		{
			done = true;
			for (int ii = 0; ii < mergedRangeCount; ii++)
			{
				CellRange mergedRange = mergedRanges[ii];
				int mergedStartRow = mergedRange.rowAnchor;
				int mergedEndRow = mergedStartRow + mergedRange.rowExtension;
				int mergedStartColumn = mergedRange.columnAnchor;
				int mergedEndColumn = mergedStartColumn + mergedRange.columnExtension;
				// Inclusive overlap test: a merged range that only touches the current bounds on
				// an edge row or column still counts as overlapping.
				if ((mergedStartRow <= endRow)
						&& (mergedEndRow >= startRow)
						&& (mergedStartColumn <= endCol)
						&& (mergedEndColumn >= startCol))
				{
					if (mergedStartRow < startRow)
						startRow = mergedStartRow;
					if (mergedEndRow > endRow)
						endRow = mergedEndRow;
					if (mergedStartColumn < startCol)
						startCol = mergedStartColumn;
					if (mergedEndColumn > endCol)
						endCol = mergedEndColumn;
				}
			}
			// Any change in this pass marks the result as expanded and starts another pass from
			// the new bounds. A pass with no change ends the loop and keeps isExpanded as it was.
			if (startRow != initStartRow || endRow != initEndRow || startCol != initStartCol || endCol != initEndCol)
			{
				done = false;
				isExpanded = true;
				initStartRow = startRow;
				initEndRow = endRow;
				initStartCol = startCol;
				initEndCol = endCol;
			}

		}

		// The union is returned with its anchor at the top-left corner, so both extensions are
		// zero or positive.
		union.rowAnchor = startRow;
		union.rowExtension = endRow - startRow;
		union.columnAnchor = startCol;
		union.columnExtension = endCol - startCol;
		return isExpanded;
	}

	/**
	 * If the specified cell is part of a merged range, replace it with the merged cell anchor.
	 * 
	 * @param cell   The cell to convert
	 * @return true if the cell was part of a merged range and not its anchor
	 */
	private boolean convertToMergeAnchor(Cell cell)
	{
		boolean mergedCell = false;
		// A cell that is itself the anchor is left untouched, and false is returned.
		// mLocalMergedRange is shared scratch state, so this relies on the synchronized callers.
		if (getMergedCellRange(cell.sheet, cell.row, cell.column, mLocalMergedRange)
				&& (mLocalMergedRange.rowAnchor != cell.row || mLocalMergedRange.columnAnchor != cell.column))
		{
			// The cell's contents are replaced by the anchor's, with row or column format lookup
			// when the anchor does not exist.
			getCell(cell.sheet, mLocalMergedRange.rowAnchor, mLocalMergedRange.columnAnchor, true, cell);
			mergedCell = true;
		}
		return mergedCell;
	}

	/**
	 * Retrieves the formula represented by the specified index.
	 * @param index the index
	 * @return the formula
	 */
	@Override
	public synchronized byte[] getFormula(int index)
	{
		// An index past the formula count throws SheetToGoException -2013.
		if (index >= mFile.mFormulaCount) throw new SheetToGoException(-2013);
		return mFile.mFormulas[index];
	}

	/**
	 * Adds a formula to the data model supporting the STG file and returns
	 * its index.
	 * @param formula the formula
	 * @return the formula index
	 */
	public synchronized int getFormulaIndex(byte[] formula)
	{
		return mFile.addFormula(formula);
	}

	/**
	 * Retrieves the font format represented by the specified index.
	 * @param index the index
	 * @param format where the format should be placed
	 */
	@Override
	public synchronized void getFontFormat(int index, FontFormat format)
	{
		// An index past the count falls back to font format 0.
		if (index >= mFile.mFontFormatCount) index = 0;
		format.copy(mFile.mFontFormats[index]);
	}

	/**
	 * Retrieves the number of font families present.
	 * @return the font family count
	 */
	@Override
	public synchronized int getFontFamilyCount()
	{
		return mFile.mFontFamilyCount;
	}

	/**
	 * Retrieves the font family represented by the specified index.
	 * @param index the index
	 * @param family where the family should be placed
	 */
	@Override
	public synchronized void getFontFamily(int index, FontFamily family)
	{
		// An index past the count falls back to font family 0.
		if (index >= mFile.mFontFamilyCount) index = 0;
		family.copy(mFile.mFontFamilies[index]);
	}

	/**
	 * Gets a number format from the data model supporting the STG file.
	 * @param index the format's index
	 * @return the number format string
	 */
	@Override
	public synchronized char[] getNumberFormat(int index)
	{
		// An index past the count falls back to number format 0.
		if (index >= mFile.mNumberFormatCount) index = 0;
		return mFile.mNumberFormats[index];
	}

	/**
	 * Maps a color index found in STG file to a color.
	 * @param colorIndex an index
	 * @return the mapped color, or 0 if the index is out of range
	 */
	@Override
	public synchronized int mapColorIndex(int colorIndex)
	{
		return (colorIndex >= 0 && colorIndex < mFile.mPaletteSize) ? mFile.mPalette[colorIndex] : 0;
	}

	/**
	 * Indicates whether the file uses 1900 or 1904 dates.
	 * @return <code>true</code> if 1904 dates are used
	 */
	@Override
	public synchronized boolean use1904Dates()
	{
		return mFile.mUse1904;
	}

	/**
	 * Reports whether the active cell has a comment.
	 */
	synchronized boolean doesActiveCellHaveComment()
	{
		Cell cell = new Cell();
		getActiveCell(cell);
		return cell.hasComment;
	}

	/**
	 * Reports whether any cell in the active sheet's selection has an associated comment.
	 * This method assumes that the note references are ordered by row, then column.
	 */
	synchronized boolean doesSelectionContainComment()
	{
		int sheetIndex = mFile.getActiveSheet();
		Sheet s = mFile.mSheets[sheetIndex];
		CellRange selection = s.selection;
		
		// With no note references there is nothing to search, so the result is false.
		if (s.noteCellRefs.length != 0)
		{
			int top = selection.top();
			int bottom = selection.bottom();
			int left = selection.left();
			int right = selection.right();

			int startIndex;
			int endIndex;
			
			NoteCellRef ref = new NoteCellRef();
			
			// Retrieve the index of the first cell reference for the upper-left-most cell in the selection.
			ref.row = top;
			ref.col = left;
			startIndex = Arrays.binarySearch(s.noteCellRefs, ref, ref, 0, s.noteCellRefs.length);
			// A negative search result encodes the insertion point as -(point) - 1, so -4 becomes
			// 3. This makes startIndex the first reference at or after (top, left).
			if (startIndex < 0) startIndex = (startIndex * -1) - 1;
			
			// Retrieve the index of the first cell reference for the lower-right-most cell in the selection.
			ref.row = bottom;
			ref.col = right;
			endIndex = Arrays.binarySearch(s.noteCellRefs, ref, ref, 0, s.noteCellRefs.length);
			if (endIndex < 0) endIndex = (endIndex * -1) - 1;
			
			// The index range runs from (top, left) to (bottom, right) in row-then-column order,
			// so it also holds references on the rows in between whose columns lie outside the
			// selection. The column test below skips those. The end index can equal the array
			// length, hence the bounds check.
			for (int ii = startIndex; (ii <= endIndex) && (ii < s.noteCellRefs.length); ii++)
			{
				if ((s.noteCellRefs[ii].col <= right) && (s.noteCellRefs[ii].col >= left))
				{
					return true;
				}
			}
			return false;
		}

		return false;
	}
	
	/**
	 * Retrieves the comment for the active cell.
	 */
	synchronized String getActiveCellComment()
	{
		Cell cell = new Cell();
		getActiveCell(cell);
		return getCellComment(cell);
	}

	/**
	 * Retrieves the comment for the specified cell.
	 * @return the comment, or an empty string if the cell has none
	 */
	private String getCellComment(Cell cell)
	{
		String result;
		NoteCellRef noteRef = new NoteCellRef();
		if (getExistingCellComment(cell.sheet, cell.row, cell.column, noteRef) != -1)
		{
			result = mExcelEngineThread.getString(noteRef.stringId, mPlatformLineEnding);
		}
		else
		{
			// A cell with no comment yields an empty string, never null.
			result = "";
		}
		return result;
	}

	/**
	 * Retrieves the selection for the specified sheet.
	 * @param sheet the sheet
	 * @param selection where the selection should be placed
	 */
	@Override
	public synchronized void getSelection(int sheet, CellRange selection)
	{
		selection.copy(mFile.mSheets[sheet].selection);
	}

	/**
	 * Sets the selection for the specified sheet.
	 * @param sheetIndex the sheet
	 * @param selection the selection
	 */
	@Override
	public synchronized void setSelection(int sheetIndex, CellRange selection, int changeSource)
	{
		CellRange currSelection = mFile.mSheets[sheetIndex].selection;
		if (sheetIndex == mFile.getActiveSheet())
		{
			// Created from the current selection before it is overwritten below.
			SelectionChangeMessage message = new SelectionChangeMessage(changeSource, currSelection);
			boolean isActiveCellChange = false;
			
			// Only a move of the anchor counts as an active cell change. Extending the selection
			// alone does not refresh the entry field.
			if (!currSelection.isAnchor(selection.rowAnchor, selection.columnAnchor))
			{
				isActiveCellChange = true;
			}

			currSelection.copy(selection);

			// No selection message is broadcast while replace all is running.
			if (!mInReplaceAll)
			{
				mListenerManager.broadcastMessage(
						2,
						message);
			}

			// In cell reference mode 1, every selection change refreshes, so the inserted
			// reference follows the selection.
			if (isActiveCellChange || mCellRefState.mode == 1)
			{
				handleActiveCellChange();
			}
		}
		else
		{
			// save off the value of the current selection to restore it if the sheet can't be activated.
			CellRange originalSelection = new CellRange();
			originalSelection.copy(currSelection);
			
			currSelection.copy(selection);
			// The selection is stored before activation is tried. If the sheet cannot be
			// activated, the sheet's previous selection is put back.
			if (!setActiveSheetIndex(sheetIndex))
			{
				currSelection.copy(originalSelection);
			}
		}
		// Find state is told about the requested selection in every branch, even when activation
		// failed.
		mFindState.selectionChanged(sheetIndex, selection);
	}

	/**
	 * Handles an update to the active cell.
	 */
	private void handleActiveCellChange()
	{
		int sheet = mFile.getActiveSheet();
		int row = mFile.mSheets[sheet].selection.rowAnchor;
		int column = mFile.mSheets[sheet].selection.columnAnchor;

		// Mode 1 inserts a reference into the entry field, and mode 0 shows the active cell. Any
		// other mode leaves the display alone.
		if (mCellRefState.mode == 1)
		{
			insertCellReferenceIntoEntryField();
		}
		else if (mCellRefState.mode == 0)
		{
			getCell(sheet, row, column, false, mLocalActiveCell);
			convertToMergeAnchor(mLocalActiveCell);

			// The shared buffer is cleared and then filled with the column label followed by the
			// row label.
			mLocalActiveCellCoordinates.setLength(0);
			FormulaDisplay.appendColumnLabel(mLocalActiveCell.column, mLocalActiveCellCoordinates);
			FormulaDisplay.appendRowLabel(mLocalActiveCell.row, mLocalActiveCellCoordinates);

			CellDisplay.getEntryFieldString(this, mLocalActiveCell, mLocalActiveCellDisplay);

			mActiveCellCallback.setCoordinateString(mLocalActiveCellCoordinates);
			mActiveCellCallback.setEntryFieldDisplayString(mLocalActiveCellDisplay);
		}
	}

	/**
	 * Commits the contents of the cell entry field to the active cell.
	 * @return <code>true</code> if the commit operation succeeded
	 */
	boolean commitCellEntryField()
	{
		boolean succeeded = true;
		startLinkedChange(2);
		StringBuffer entryFieldContents = new StringBuffer();
		Cell cell = new Cell();
		StringBuffer cellDisplay = new StringBuffer();
		CellRange selection = mFile.mSheets[mFile.getActiveSheet()].selection;
		mActiveCellCallback.getEntryFieldString(entryFieldContents);
		getActiveCell(cell);
		CellDisplay.getEntryFieldString(this, cell, cellDisplay);
		String contents = entryFieldContents.toString();
		// An entry field that matches the cell's current display is not committed or tracked. The
		// linked change is still ended normally.
		if (!contents.equals(cellDisplay.toString()))
		{
			// The affected row is recorded only for a single-cell selection.
			if (selection.rowExtension == 0 && selection.columnExtension == 0)
			{
				mCurrChangeAffectedRow = selection.rowAnchor;
			}
			// track the change
			mChangeHandler.trackEntryFieldChange(cell, contents);
			succeeded = prvCommitCellEntryField(cell, entryFieldContents);
		}
		if (succeeded)
		{
			succeeded = endLinkedChange();
		}
		else
		{
			// A failed commit cancels the whole linked change.
			cancelLinkedChange();
		}
		return succeeded;
	}

	/**
	 * Cancels editing of the cell entry field.
	 */
	synchronized void cancelCellEntryField()
	{
		handleActiveCellChange();
	}

	/**
	 * Returns <code>true</code> if the clipboard is empty.
	 */
	synchronized boolean isClipboardEmpty()
	{
		return mClipboard.source == -1;
	}

	/**
	 * Cuts the active sheet's current selection.
	 * <P>
	 * Only the source sheet and range are stored on the clipboard; the data is moved when it is pasted.
	 */
	synchronized void cut()
	{
		int sheet = mFile.getActiveSheet();
		CellRange currentSelection = mFile.mSheets[sheet].selection;
		mClipboard.sheet = sheet;
		mClipboard.range.rowAnchor = currentSelection.rowAnchor;
		mClipboard.range.rowExtension = currentSelection.rowExtension;
		mClipboard.range.columnAnchor = currentSelection.columnAnchor;
		mClipboard.range.columnExtension = currentSelection.columnExtension;
		// Source 2 marks a cut and 1 marks a copy, while -1 means empty. The range is copied field
		// by field, so later selection changes do not alter the clipboard.
		mClipboard.source = 2;
	}

	/**
	 * Copies the active sheet's current selection.
	 * <P>
	 * Only the source sheet and range are stored on the clipboard; the data is copied when it is pasted.
	 * @see cut()
	 */
	synchronized void copy()
	{
		int sheet = mFile.getActiveSheet();
		CellRange currentSelection = mFile.mSheets[sheet].selection;
		mClipboard.sheet = sheet;
		mClipboard.range.rowAnchor = currentSelection.rowAnchor;
		mClipboard.range.rowExtension = currentSelection.rowExtension;
		mClipboard.range.columnAnchor = currentSelection.columnAnchor;
		mClipboard.range.columnExtension = currentSelection.columnExtension;
		mClipboard.source = 1;
	}

	/**
	 * Pastes the data stored in the clipboard.
	 * @see cut()
	 */
	void paste()
	{
		startLinkedChange(4);
		boolean canceled = false;
		int sourceSheet = mClipboard.sheet;
		int pasteSheet = mFile.getActiveSheet();
		CellRange pasteRect = new CellRange();
		CellRange sourceRect = mClipboard.range;
		boolean isCut = mClipboard.source == 2;
		// cancel if the clipboard is empty or the paste rectangle can't be calculated.
		canceled = (mClipboard.source == -1)
				|| !calculatePasteRect(mClipboard, pasteRect);
		// determine whether the paste operation will affect merged cells. Don't allow the paste if so.
		if(!canceled)
		{
			int mergedRangeCount = mFile.mSheets[pasteSheet].mergedRangeCount;
			CellRange[] mergedRanges = mFile.mSheets[pasteSheet].mergedRanges;
			for (int ii = 0; ii < mergedRangeCount; ii++)
			{
				// Pasting is refused if the paste rectangle overlaps any merged range on the
				// target sheet, counting shared edges as overlap.
				if (pasteRect.left() <= mergedRanges[ii].right()
						&& mergedRanges[ii].left() <= pasteRect.right()
						&& pasteRect.top() <= mergedRanges[ii].bottom()
						&& mergedRanges[ii].top() <= pasteRect.bottom())
				{
					mResourceManager.displayMessageLater(8);
					canceled = true;
					break;
				}
			}
		}
		// support undo/redo
		if (!canceled)
		{
			// Selection and paste are both tracked before prvPaste runs. A true result from
			// prvPaste means the paste was canceled.
			mChangeHandler.trackSelection(pasteSheet, pasteRect.rowAnchor, pasteRect.rowExtension,
					pasteRect.columnAnchor, pasteRect.columnExtension);
			mChangeHandler.trackPasteChange(sourceSheet, sourceRect, pasteSheet, pasteRect, isCut);
			canceled = prvPaste(sourceSheet, sourceRect, pasteSheet, pasteRect, isCut);
			mFile.mSheets[pasteSheet].selection.copy(pasteRect);
		}
		// for cut-and-paste, clear the clipboard data after pasting. Do not update the clipboard if the paste
		// operation was canceled!
		if (isCut && !canceled)
		{
			mClipboard.source = -1;
		}
		if (canceled)
		{
			cancelLinkedChange();
		}
		else
		{
			endLinkedChange();
		}
	}
	
	/**
	 * Attempts to clear the contents of the active sheet's selection.
	 */
	void clear()
	{
		startLinkedChange(2);
		int activeSheet = mFile.getActiveSheet();
		CellRange selection = mFile.mSheets[activeSheet].selection;
		// Tracking happens before prvClear, so undo can restore the cleared cells and the
		// selection.
		mChangeHandler.trackSelection(activeSheet, selection.rowAnchor, selection.rowExtension,
				selection.columnAnchor, selection.columnExtension);
		mChangeHandler.trackClearChange(activeSheet, selection);
		prvClear(activeSheet, selection);
		endLinkedChange();
	}

	/**
	 * Sets the width of the columns starting at the selection's left column. If the specified width for a column
	 * is zero, no change is made to the specified column's width.
	 * @param newColumnWidths the new column widths.
	 */
	void fitColumns(int[] newColumnWidths)
	{
		startLinkedChange(1);
		int activeSheet = mFile.getActiveSheet();
		Sheet sheet = mFile.mSheets[activeSheet];
		CellRange selection = sheet.selection;
		// newColumnWidths[0] applies to the selection's left column, and each following entry to
		// the next column to the right.
		int firstCol = selection.left();

		mChangeHandler.trackSelection(activeSheet, selection.rowAnchor, selection.rowExtension,
				selection.columnAnchor, selection.columnExtension);

		for (int ii = 0; ii < newColumnWidths.length; ii++)
		{
			// Do nothing, i.e., leave the column width and flags as-is, if the specified width for the column is zero.
			if (newColumnWidths[ii] != 0)
			{
				// OR-ing with 6 keeps the existing flags and sets the bits of value 2 and 4. Bit
				// value 1, which getColumnWidth reads as hidden, is left as it was.
				int flags = ColumnFormatPlex.getColumnFlags(sheet.columnFormatRanges, sheet.columnFormatData, firstCol + ii)
					| 6;
				// track the change
				mChangeHandler.trackColumnWidthChange(activeSheet, firstCol + ii, newColumnWidths[ii], flags, true);
				// set the column's width and flags
				setColumnWidth(activeSheet, firstCol + ii, newColumnWidths[ii], flags);
			}
		}
		endLinkedChange();
	}
}

package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

/**
 * View over one sheet that keeps local copies of the selection and the grid layout, scrolls the
 * unfrozen pane to follow the selection, and picks between a blit-and-patch redraw and a full
 * redraw.
 */
public class SheetToGoView implements Listener {

	/** This view's data provider */
	private DataProvider mDataProvider;

	/** Which sheet is currently being displayed? */
	private int mActiveSheetIndex = -1;

	private int mZoomLevel;

	/** The physical dimensions of the grid display. */
	private Grid mGrid = new Grid();

	/** Local copy of the current cell selection */
	private CellRange mCellSelectionCopy = new CellRange();

	/**
	 * The anchor cell of the workbook selection, after it has been expanded to
	 * include any cells merged with the current selection.
	 */
	private CellRange mCellSelectionMergedAnchor = new CellRange();

	/**
	 * Set if grid snapping should be the default. If true, items are pinned to the
	 * "grid" when scrolling through data (e.g. the left or top leading pixel of a
	 * column/row is displayed)
	 * <p>
	 * If false, a selection change of source 0 is handled like source 2, which
	 * allows partially shown rows and columns.
	 */
	private boolean mDefaultToGridSnap = true;

	private float mPixelsPerPoint = 1.0f;

	/**
	 * Only setZoom recomputes this, from the zoom level and mPixelsPerPoint.
	 */
	private float mTwipScaleFactor = 0.05f;

	/** Temporary return value for storing a single cell's string value */
	private StringBuffer mLocalText = new StringBuffer();

	/** Temporary variable for storing info retrieved about a cell */
	private Cell mLocalCell = new Cell();

	/** Scrolls the unfrozen pane so the selection is visible, then redraws. */
	private void redrawAtSelection(CellRange selectionDelta, int selectionChangeSource) {
		/** The adjusted location of the active cell, in terms of its row */
		int activeRow;
		// The active row is the far end of the extension: the bottom when the extension is zero or
		// positive, the top when it is negative.
		if (mCellSelectionCopy.rowExtension >= 0)
			activeRow = mCellSelectionCopy.bottom(); // "normal" selection
		else
			activeRow = mCellSelectionCopy.top();

		/** The adjusted location of the active cell, in terms of its column */
		int activeColumn;
		if (mCellSelectionCopy.columnExtension >= 0)
			activeColumn = mCellSelectionCopy.right(); // "normal" selection
		else
			activeColumn = mCellSelectionCopy.left();

		boolean needScrollUp = false, needScrollDown = false;
		boolean needScrollLeft = false, needScrollRight = false;
		int numPixelsNeeded = 0, height = 0, width = 0;
		int numRowsNeeded = 0, numColsNeeded = 0;
		int windowRowAnchor = 0, windowColAnchor = 0; // leading corner coordinates
		int scrollAmtRow = 0, scrollAmtCol = 0; // pixel offsets into the leading row and column
		int vertScrollAmount = 0, horizScrollAmount = 0;
		// Records that source 0 was turned into source 2 above.
		boolean didJinxPriorityScrolling = false;

		// For source 6 or an empty grid, the onscreen cells are rebuilt.
		if (selectionChangeSource == 6 || mGrid.unfrozen.rows.isEmpty()
				|| mGrid.unfrozen.columns.isEmpty()) {
			resetOnscreenCells();
			selectionDelta = null; // this disables the optimized scrolling.
		}

		// With snapping off, source 0 is handled as source 2. The flag keeps the full-height and
		// full-width exemptions below that apply to source 0.
		if (!mDefaultToGridSnap && (selectionChangeSource == 0)) {
			selectionChangeSource = 2;
			didJinxPriorityScrolling = true;
		}

		/** The adjusted location of the active cell */
		int startRow = 0, endRow = 0, startColumn = 0, endColumn = 0;
		// Only a single-cell selection outside source 2 tracks the whole merged extent. Any other
		// selection tracks just the active cell.
		if (mCellSelectionCopy.rowExtension != 0 || mCellSelectionCopy.columnExtension != 0
				|| selectionChangeSource == 2) {
			startRow = endRow = activeRow;
			startColumn = endColumn = activeColumn;
		} else {
			// For a single-cell selection, use the full (possibly merged) cell.
			startRow = mCellSelectionMergedAnchor.top();
			endRow = mCellSelectionMergedAnchor.bottom();
			startColumn = mCellSelectionMergedAnchor.left();
			endColumn = mCellSelectionMergedAnchor.right();
		}

		/** The top visible unfrozen row */
		int minRowToShow = mGrid.unfrozen.rows.isEmpty() ? SheetToGoFile.MAX_ROW_COUNT : mGrid.unfrozen.rows
				.firstElement();

		/** The bottom visible unfrozen row */
		int maxRowToShow = mGrid.unfrozen.rows.isEmpty() ? SheetToGoFile.MAX_ROW_COUNT : mGrid.unfrozen.rows
				.lastElement();

		/** The leftmost visible unfrozen column */
		int minColumnToShow = mGrid.unfrozen.columns.isEmpty() ? SheetToGoFile.MAX_COLUMN_COUNT : mGrid.unfrozen.columns
				.firstElement();

		/** The rightmost visible unfrozen column */
		int maxColumnToShow = mGrid.unfrozen.columns.isEmpty() ? SheetToGoFile.MAX_COLUMN_COUNT : mGrid.unfrozen.columns
				.lastElement();

		windowRowAnchor = minRowToShow;
		windowColAnchor = minColumnToShow;

		// Decide whether the rows need to scroll.
		if (selectionChangeSource == 5) {
			// no vertical scrolling for this source
		} else if (didJinxPriorityScrolling && mCellSelectionCopy.height() == SheetToGoFile.MAX_ROW_COUNT) {
			// a selection of full height needs no adjustment
		} else if (selectionChangeSource == 0 && mCellSelectionCopy.height() == SheetToGoFile.MAX_ROW_COUNT) {
			// a selection of full height needs no adjustment
		} else {
			// An active row outside the visible range decides the direction first. Only after that
			// can a merged extent that touches an edge cause a scroll. The last listed row may be
			// only partly shown, so reaching it scrolls down.
			if (activeRow >= maxRowToShow)
				needScrollDown = true;
			else if (activeRow < minRowToShow)
				needScrollUp = true;
			else if (startRow <= minRowToShow)
				needScrollUp = true;
			else if (endRow >= maxRowToShow)
				needScrollDown = true;
		}

		if (selectionChangeSource == 4) {
			// no horizontal scrolling for this source
		} else if (didJinxPriorityScrolling && mCellSelectionCopy.width() == SheetToGoFile.MAX_COLUMN_COUNT) {
			// a selection of full width needs no adjustment
		} else if (selectionChangeSource == 0 && mCellSelectionCopy.width() == SheetToGoFile.MAX_COLUMN_COUNT) {
			// a selection of full width needs no adjustment
		} else {
			// Column scrolling...
			if (activeColumn >= maxColumnToShow)
				needScrollRight = true;
			else if (activeColumn < minColumnToShow)
				needScrollLeft = true;
			else if (startColumn <= minColumnToShow)
				needScrollLeft = true;
			else if (endColumn >= maxColumnToShow)
				needScrollRight = true;
		}

		// Row scrolling.
		int heightAvailable = mGrid.unfrozen.height;
		// Walk up from the active row through visible rows only, taking rows while they fit.
		// numRowsNeeded also counts hidden rows that were skipped, so the anchor at the end comes
		// out as a row index. For example, if active row 10 fits and 8 and 9 are hidden before row
		// 7 fits, the count is 1 + 3 = 4, and the anchor is 10 - 4 + 1 = 7.
		if (needScrollDown) {
			int prevRow = activeRow + 1;
			for (int row = activeRow; row >= startRow; row = mDataProvider.getPreviousVisibleRow(
					mActiveSheetIndex, row - 1)) {
				height = getRowPixelHeight(row);
				// Then this is the first portion of a cell we'll see.
				if (numPixelsNeeded + height > heightAvailable)
					break;
				numPixelsNeeded += height; // add a new row in
				numRowsNeeded += prevRow - row; // and count any skipped rows.
				prevRow = row;
			}
			// Try to put the whole selection on the screen if it fits.
			if (numRowsNeeded == activeRow - startRow + 1) {
				// Take out the "hot zone" for active cell.
				for (int row = activeRow + 1; row <= endRow; row = mDataProvider.getNextVisibleRow(
						mActiveSheetIndex, row + 1)) {
					// Rows below the active row that are still inside the merged range are
					// reserved from the space. The search for context rows above stops once that
					// space is used up.
					heightAvailable -= getRowPixelHeight(row);
					if (heightAvailable < numPixelsNeeded)
						break;
				}
				// If we can fit different stuff outside that zone, add it.
				if (heightAvailable > numPixelsNeeded) {
					prevRow = startRow;
					for (int row = startRow - 1; row >= minRowToShow; row = mDataProvider.getPreviousVisibleRow(
							mActiveSheetIndex, row - 1)) {
						height = getRowPixelHeight(row);
						if (numPixelsNeeded + height > heightAvailable)
							break;
						numPixelsNeeded += height; // add a new row in
						numRowsNeeded += prevRow - row; // and count any
														// skipped rows.
						prevRow = row;
					}
				}

			}

			// For source 2, allow one more, partially shown row at the top.
			if (selectionChangeSource == 2) {
				// The extra row is only partly visible. height still holds the last row measured,
				// usually the one that broke the loop. For example, with 100 px available, 80 px
				// used and a 30 px row, the offset is 10, so 20 px of that row show at the top.
				if (numPixelsNeeded < heightAvailable) {
					numRowsNeeded++;
					// This makes sure that we see partials at the top, not the bottom.
					scrollAmtRow = height - (heightAvailable - numPixelsNeeded);
				}
			} else {
				if (numRowsNeeded == 0)
					numRowsNeeded = 1; // always leave room to see start of 1st
				// cell (which is the active one).
				// If the active row stays the top row, keep its current pixel offset.
				if (minRowToShow == activeRow && selectionChangeSource == 1
						&& mCellSelectionCopy.rowExtension == 0)
					scrollAmtRow = mGrid.unfrozen.topRowPixel;
			}

			// The anchor never moves above the first row after the frozen rows.
			windowRowAnchor = Math.max(activeRow - numRowsNeeded + 1, mGrid.paneInfo.topVisibleFrozenRow
					+ mGrid.paneInfo.visibleFrozenRowCount);
		} else if (needScrollUp) {
			// Unlike scrolling down, this steps one row index at a time toward the start row,
			// keeping the highest anchor whose rows still fit.
			windowRowAnchor = activeRow;
			for (int row = activeRow; row >= startRow; row--) {
				height = getRowPixelHeight(row);
				if (numPixelsNeeded + height > heightAvailable)
					break;
				windowRowAnchor = row;
				numPixelsNeeded += height;
			}

			// Keep the anchor below the frozen rows.
			windowRowAnchor = Math.max(windowRowAnchor,
					mGrid.paneInfo.topVisibleFrozenRow + mGrid.paneInfo.visibleFrozenRowCount);

			if ((selectionChangeSource == 1)
					&& (mCellSelectionCopy.columnExtension == 0)) {
				// Offset into the first row if it's taller than the pane.
				height = getRowPixelHeight(windowRowAnchor);
				if (height > heightAvailable) {
					// Shows the bottom of a row taller than the pane. A 150 px row in a 100 px
					// pane gives an offset of 50.
					scrollAmtRow = height - heightAvailable;
				}
			}
		}

		// Column scrolling.
		numPixelsNeeded = 0;
		// numPixelsNeeded was reset just above. width is left from this pass for the source 2
		// offset.
		int widthAvailable = mGrid.unfrozen.width;
		if (needScrollRight) {
			int prevCol = activeColumn + 1;
			for (int col = activeColumn; col >= startColumn; col = mDataProvider.getPreviousVisibleColumn(
					mActiveSheetIndex, col - 1)) {
				width = getColumnPixelWidth(col);

				// Then this is the first portion of a col we'll see.
				if (numPixelsNeeded + width > widthAvailable)
					break;
				numPixelsNeeded += width; // add a new col in
				numColsNeeded += prevCol - col; // and count any skipped cols
				prevCol = col;
			}
			// Try to put the whole selection on the screen if it fits.
			if (numColsNeeded == activeColumn - startColumn + 1) {
				// Take out the "hot zone" for active cell.
				for (int col = activeColumn + 1; col <= endColumn; col = mDataProvider.getNextVisibleColumn(
						mActiveSheetIndex, col + 1)) {
					widthAvailable -= getColumnPixelWidth(col);
					if (widthAvailable < numPixelsNeeded)
						break;
				}
				// If we can fit different stuff outside that zone, add it.
				if (widthAvailable > numPixelsNeeded) {
					prevCol = startColumn;
					for (int col = startColumn - 1; col >= minColumnToShow; col = mDataProvider
							.getPreviousVisibleColumn(mActiveSheetIndex, col - 1)) {
						width = getColumnPixelWidth(col);
						if (numPixelsNeeded + width > widthAvailable)
							break;
						numPixelsNeeded += width; // add a new col in
						numColsNeeded += prevCol - col; // and count any
														// skipped cols.
						prevCol = col;
					}
				}
			}

			// For source 2, allow one more, partially shown column at the left.
			if (selectionChangeSource == 2) {
				if (numPixelsNeeded < widthAvailable) {
					numColsNeeded++;
					scrollAmtCol = width - (widthAvailable - numPixelsNeeded);
				}
			} else {
				if (numColsNeeded == 0)
					numColsNeeded = 1;
				// If the active column stays the left column, keep its current pixel offset.
				if (minColumnToShow == activeColumn
						&& selectionChangeSource == 1
						&& mCellSelectionCopy.columnExtension == 0)
					scrollAmtCol = mGrid.unfrozen.leftColumnPixel;
			}

			windowColAnchor = Math.max(activeColumn - numColsNeeded + 1, mGrid.paneInfo.leftVisibleFrozenCol
					+ mGrid.paneInfo.visibleFrozenColCount);
		} else if (needScrollLeft) {
			windowColAnchor = activeColumn;
			for (int col = activeColumn; col >= startColumn; col--) {
				width = getColumnPixelWidth(col);
				if (numPixelsNeeded + width > widthAvailable)
					break;
				windowColAnchor = col;
				numPixelsNeeded += width;
			}

			// Keep the anchor right of the frozen columns.
			windowColAnchor = Math.max(windowColAnchor, mGrid.paneInfo.leftVisibleFrozenCol
					+ mGrid.paneInfo.visibleFrozenColCount);

			if ((selectionChangeSource == 1)
					&& (mCellSelectionCopy.columnExtension == 0)) {
				// Offset into the first column if it's wider than the pane.
				width = getColumnPixelWidth(windowColAnchor);
				if (width > widthAvailable) {
					scrollAmtCol = width - widthAvailable;
				}
			}
		}

		if (selectionChangeSource == 2) {
			// without vertical scrolling, keep the current row pixel offset
			if (!needScrollUp && !needScrollDown)
				scrollAmtRow = mGrid.unfrozen.topRowPixel;
		}

		if (selectionChangeSource == 2) {
			// without horizontal scrolling, keep the current column pixel offset
			if (!needScrollRight && !needScrollLeft)
				scrollAmtCol = mGrid.unfrozen.leftColumnPixel;
		}

		// This must run before the pane state below is overwritten, because both helpers measure
		// from the current first unfrozen row and pixel offsets. It only runs when the grid was
		// not empty, so firstElement() in the helpers has an element to return.
		if (selectionDelta != null) {
			vertScrollAmount = calcVertScrollAmount(windowRowAnchor, scrollAmtRow, mGrid.unfrozen.height);
			horizScrollAmount = calcHorizScrollAmount(windowColAnchor, scrollAmtCol, mGrid.unfrozen.width);
		}

		// Setup to draw the actual data.
		mGrid.paneInfo.topVisibleUnfrozenRow = windowRowAnchor;
		mGrid.unfrozen.topRowPixel = scrollAmtRow;
		mGrid.paneInfo.leftVisibleUnfrozenCol = windowColAnchor;
		mGrid.unfrozen.leftColumnPixel = scrollAmtCol;

		// Integer.MAX_VALUE from either helper means the move is at least a whole pane, so the
		// full redraw is used instead.
		if ((selectionDelta != null) && (vertScrollAmount != Integer.MAX_VALUE)
				&& (horizScrollAmount != Integer.MAX_VALUE)) {
			redrawWithBlit(horizScrollAmount, vertScrollAmount, selectionDelta);
		} else {
			redraw();
		}
	}

	/**
	 * Returns the signed pixel distance the content moves, positive when the anchor moves down.
	 * For example, with top row 5 at offset 10, rows 5 and 6 each 20 px high, and a new anchor of
	 * 7 at offset 0, it returns -10 + 20 + 20 = 30.
	 */
	private int calcVertScrollAmount(int windowRowAnchor, int yOffset, int scrollRegionHeight) {
		int scrollAmt;
		// Get the scroll pixel distance
		int topRow = mGrid.unfrozen.rows.firstElement();
		if (windowRowAnchor > topRow) {
			// Moving down.
			scrollAmt = -mGrid.unfrozen.topRowPixel;
			for (int row = topRow; row < windowRowAnchor; row = mDataProvider.getNextVisibleRow(mActiveSheetIndex,
					row + 1)) {
				scrollAmt += getRowPixelHeight(row);
				// Stops early because any total this large is replaced by Integer.MAX_VALUE below.
				if (scrollAmt >= scrollRegionHeight) {
					break;
				}
			}
			scrollAmt += yOffset;
		} else if (windowRowAnchor < topRow) {
			// Moving up.
			scrollAmt = -mGrid.unfrozen.topRowPixel;
			for (int row = topRow - 1; row >= windowRowAnchor; row = mDataProvider.getPreviousVisibleRow(
					mActiveSheetIndex, row - 1)) {
				scrollAmt -= getRowPixelHeight(row);
				if (scrollAmt <= -scrollRegionHeight) {
					break;
				}
			}
			scrollAmt += yOffset;
		} else {
			// Same anchor row: only the pixel offset changes.
			scrollAmt = yOffset - mGrid.unfrozen.topRowPixel;
		}
		if (Math.abs(scrollAmt) >= scrollRegionHeight) {
			// No point in mucking about with unreasonable scroll values.
			scrollAmt = Integer.MAX_VALUE;
		}
		return scrollAmt;
	}

	/**
	 * Mirror of calcVertScrollAmount for columns. The result is positive when the anchor moves
	 * right.
	 */
	private int calcHorizScrollAmount(int windowColAnchor, int xOffset, int scrollRegionWidth) {
		int scrollAmt;
		// Get the scroll pixel distance
		int leftColumn = mGrid.unfrozen.columns.firstElement();
		if (windowColAnchor > leftColumn) {
			// Moving right.
			scrollAmt = -mGrid.unfrozen.leftColumnPixel;
			for (int col = leftColumn; col < windowColAnchor; col = mDataProvider.getNextVisibleColumn(
					mActiveSheetIndex, col + 1)) {
				scrollAmt += getColumnPixelWidth(col);
				if (scrollAmt >= scrollRegionWidth) {
					break;
				}
			}
			scrollAmt += xOffset;
		} else if (windowColAnchor < leftColumn) {
			// Moving left.
			scrollAmt = -mGrid.unfrozen.leftColumnPixel;
			for (int col = leftColumn - 1; col >= windowColAnchor; col = mDataProvider.getPreviousVisibleColumn(
					mActiveSheetIndex, col - 1)) {
				scrollAmt -= getColumnPixelWidth(col);
				if (scrollAmt <= -scrollRegionWidth) {
					break;
				}
			}
			scrollAmt += xOffset;
		} else {
			// Same anchor column: only the pixel offset changes.
			scrollAmt = xOffset - mGrid.unfrozen.leftColumnPixel;
		}
		if (Math.abs(scrollAmt) >= scrollRegionWidth) {
			// No point in mucking about with unreasonable scroll values.
			scrollAmt = Integer.MAX_VALUE;
		}
		return scrollAmt;
	}

	/**
	 * Reads the anchor cell rather than the active far-end cell. The shared buffer is reused, so
	 * the result is a new String copy of it.
	 */
	String getActiveCellContents() {
		mDataProvider.getCell(mActiveSheetIndex, mCellSelectionCopy.rowAnchor, mCellSelectionCopy.columnAnchor, false,
				mLocalCell);
		CellDisplay.getGridString(mDataProvider, mLocalCell, mLocalText, -1, null, false, null);
		return mLocalText.toString();
	}

	String getActiveCellFormula() {
		mDataProvider.getCell(mActiveSheetIndex, mCellSelectionCopy.rowAnchor, mCellSelectionCopy.columnAnchor, false,
				mLocalCell);
		// Cells with formulaIndex -1 have no formula and yield an empty string.
		if (mLocalCell.formulaIndex == -1) {
			mLocalText.setLength(0);
		} else {
			CellRef baseCoord = new CellRef();
			baseCoord.sheet = mLocalCell.sheet;
			baseCoord.row = mLocalCell.row;
			baseCoord.col = mLocalCell.column;
			FormulaDisplay.getFormulaString(mDataProvider, mDataProvider.getFormula(mLocalCell.formulaIndex), baseCoord,
					mLocalText);
		}
		return mLocalText.toString();
	}

	/**
	 * Does the active sheet have frozen panes?
	 */
	boolean doesActiveSheetHaveFrozenPanes() {
		return mGrid.paneInfo.isFrozen;
	}

	/**
	 * Freeze the panes at the active cell.
	 */
	void freezePanes() {
		// With nothing on screen there is no corner to freeze at. The firstElement() calls below
		// also need non-empty lists.
		if (mGrid.unfrozen.rows.isEmpty() || mGrid.unfrozen.columns.isEmpty())
			return;

		// Any existing freeze is cleared before the visible corner is read, so the new pane is
		// measured from unfrozen layout.
		if (doesActiveSheetHaveFrozenPanes())
			unfreezePanesWithoutRedraw();

		/** The frozen area starts at the top-left visible unfrozen cell */
		int topVisFrozenRow = mGrid.paneInfo.topVisibleUnfrozenRow;
		int leftVisFrozenCol = mGrid.paneInfo.leftVisibleUnfrozenCol;
		int numRowsToFreeze, numColsToFreeze;

		// Set the pane to be the "midpoint" by default, but pick the active cell if it's a good
		// choice.
		if (mCellSelectionCopy.rowAnchor < mGrid.unfrozen.rows.firstElement()
				|| mCellSelectionCopy.columnAnchor < mGrid.unfrozen.columns.firstElement()
				|| mCellSelectionCopy.rowAnchor > mGrid.unfrozen.rows.lastElement()
				|| mCellSelectionCopy.columnAnchor > mGrid.unfrozen.columns.lastElement()
				// Hack away the case where it seems the selection moves with the "top left" unfrozen cell
				|| (mCellSelectionCopy.rowAnchor == mGrid.unfrozen.rows.firstElement() && mCellSelectionCopy.columnAnchor == mGrid.unfrozen.columns
						.firstElement())) {
			// Falls back to half of the listed rows and columns, for example 10 of 20. This
			// happens when the anchor is off screen, or when it sits on the top-left cell, where
			// it would freeze nothing.
			numRowsToFreeze = mGrid.unfrozen.rows.size() / 2;
			numColsToFreeze = mGrid.unfrozen.columns.size() / 2;
		} else {
			// Freezes everything from the visible corner up to the anchor. A top row of 3 and an
			// anchor row of 8 freeze 5 rows.
			numRowsToFreeze = mCellSelectionCopy.rowAnchor - topVisFrozenRow;
			numColsToFreeze = mCellSelectionCopy.columnAnchor - leftVisFrozenCol;
		}

		mDataProvider.setFrozenPane(mActiveSheetIndex, topVisFrozenRow, numRowsToFreeze, leftVisFrozenCol,
				numColsToFreeze);
		resetOnscreenCells();
		redrawAtSelection();
	}

	/**
	 * Unfreeze the panes on the active sheet.
	 */
	void unfreezePanes() {
		if (doesActiveSheetHaveFrozenPanes()) {
			unfreezePanesWithoutRedraw();
			redrawAtSelection();
		}
	}

	/*
	 * Unfreeze the panes on the active sheet without redrawing.
	 */
	private void unfreezePanesWithoutRedraw() {
		// Passing -1 as the start and 0 as the count clears the frozen pane.
		mDataProvider.setFrozenPane(mActiveSheetIndex, -1, 0, -1, 0);
		resetOnscreenCells();
	}

	/**
	 * Set the zoom level for this sheet.
	 */
	void setZoom(int level) {
		mZoomLevel = level;
		// Zoom 100 at 1.0 pixels per point gives 100 / 20000 * 1.0 = 0.005. Until setZoom is
		// called the field keeps its initial value.
		mTwipScaleFactor = ((float) mZoomLevel / (float) 20000) * mPixelsPerPoint;
		resetOnscreenCells();
		redrawAtSelection();
	}

	/**
	 * Get the zoom level for this sheet.
	 */
	int getZoom() {
		return mZoomLevel;
	}

	/**
	 * Select all the rows in the current selection.
	 */
	void selectRows() {
		// Source 4 is the source for which redrawAtSelection skips horizontal scrolling, so a
		// full-width row selection does not jump sideways.
		selectRows(4);
	}

	/*
	 * Select all the rows in the current selection.
	 */
	private void selectRows(int selectionSource) {
		CellRange selection = new CellRange();

		selection.rowAnchor = mCellSelectionCopy.top();
		// The extension is height - 1, so the rows run from top to top + height - 1. It is never
		// negative.
		selection.rowExtension = mCellSelectionCopy.height() - 1;
		selection.columnAnchor = 0;
		selection.columnExtension = SheetToGoFile.MAX_COLUMN_COUNT - 1;

		// The selection is set only if worksheet action 2 is allowed or the range holds no locked
		// cell. Otherwise the request is dropped without notice.
		if (mDataProvider.isWorksheetActionAllowed(2)
				|| !mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex, selection.rowAnchor,
						selection.rowExtension, selection.columnAnchor, selection.columnExtension)) {
			mDataProvider.setSelection(mActiveSheetIndex, selection, selectionSource);
		}
	}

	/*
	 * Select all the rows in the given range.
	 */
	private void selectRows(int row1, int row2, int selectionSource) {
		CellRange selection = new CellRange();

		selection.rowAnchor = row1;
		// If row2 is less than row1, the extension is negative and the selection runs upward from
		// row1.
		selection.rowExtension = row2 - row1;
		selection.columnAnchor = 0;
		selection.columnExtension = SheetToGoFile.MAX_COLUMN_COUNT - 1;

		if (mDataProvider.isWorksheetActionAllowed(2)
				|| !mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex, selection.rowAnchor,
						selection.rowExtension, selection.columnAnchor, selection.columnExtension)) {
			mDataProvider.setSelection(mActiveSheetIndex, selection, selectionSource);
		}
	}

	/**
	 * Select all the columns in the current selection.
	 */
	void selectColumns() {
		// Source 5 is the source for which redrawAtSelection skips vertical scrolling.
		selectColumns(5);
	}

	/*
	 * Select all the columns in the current selection.
	 */
	private void selectColumns(int selectionSource) {
		CellRange selection = new CellRange();

		selection.rowAnchor = 0;
		selection.rowExtension = SheetToGoFile.MAX_ROW_COUNT - 1;
		selection.columnAnchor = mCellSelectionCopy.left();
		selection.columnExtension = mCellSelectionCopy.width() - 1;

		if (mDataProvider.isWorksheetActionAllowed(2)
				|| !mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex, selection.rowAnchor,
						selection.rowExtension, selection.columnAnchor, selection.columnExtension)) {
			mDataProvider.setSelection(mActiveSheetIndex, selection, selectionSource);
		}
	}

	/*
	 * Select all the columns in the given range.
	 */
	private void selectColumns(int column1, int column2, int selectionSource) {
		CellRange selection = new CellRange();

		selection.rowAnchor = 0;
		selection.rowExtension = SheetToGoFile.MAX_ROW_COUNT - 1;
		selection.columnAnchor = column1;
		// If column2 is less than column1, the extension is negative and the selection runs left
		// from column1.
		selection.columnExtension = column2 - column1;

		if (mDataProvider.isWorksheetActionAllowed(2)
				|| !mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex, selection.rowAnchor,
						selection.rowExtension, selection.columnAnchor, selection.columnExtension)) {
			mDataProvider.setSelection(mActiveSheetIndex, selection, selectionSource);
		}
	}

}

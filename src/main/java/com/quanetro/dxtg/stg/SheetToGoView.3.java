package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

public class SheetToGoView implements Listener
{
	/**
	 * The selection is taken as already moved by amount in direction (0 up, 1 down, 2 left, 3
	 * right, as in the drag code). It is adjusted so merged blocks are never cut: shrinking toward
	 * the anchor skips whole blocks, and growing away from it widens to their union.
	 */
	private void adjustSelectionMoveForMergedCells(int direction, int amount)
	{
		// This is mCellSelectionCopy itself, not a copy, so changes here and in
		// expandSelectionForMergedCells hit the same object.
		CellRange selection = mCellSelectionCopy;
		CellRange union = mLocalMergedRange;
		// Locked cells stop the selection unless the sheet allows acting on them.
		boolean enforceLockedCellsRule = !(mDataProvider.isWorksheetActionAllowed(2));

		// An amount of 0 or less leaves the selection as it is.
		if (amount > 0)
		{
			// Check if target cell is merged & expand if needed
			switch (direction)
			{
				case 0:
					if (selection.rowExtension >= 0)
					{
						int adjustedRow = selection.rowAnchor + selection.rowExtension;
						if (mDataProvider.getMergedCellUnion(mActiveSheetIndex, adjustedRow, 0, selection.columnAnchor, selection.columnExtension, union))
						{
							if (union.bottom() > adjustedRow)
							{
								// The leading edge landed inside a merged block that reaches below
								// it, so the edge jumps past the block's top. Example: anchor 2
								// and extension 5 put the edge on row 7; with rows 6 to 9 merged,
								// the extension drops by 2 to 3, leaving the edge on row 5.
								selection.rowExtension -= (adjustedRow - union.top() + 1);
								// A negative extension means the edge crossed the anchor. The
								// selection is re-anchored on the block's bottom so it covers the
								// whole block, then stepped one more row up.
								if (selection.rowExtension < 0)
								{
									selection.rowAnchor = union.bottom();
									selection.rowExtension = union.top() - selection.rowAnchor;
									moveSelection(direction, 1, 1);
								}
							}
						}
						break;
					}
					// The edge is growing here, so the selection widens to the union of every
					// merged block it touches, unless that union holds a locked cell.
					if (mDataProvider.getMergedCellUnion(mActiveSheetIndex, selection.rowAnchor, selection.rowExtension, selection.columnAnchor, selection.columnExtension, union))
					{
						if (enforceLockedCellsRule && mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex, union.rowAnchor, union.rowExtension, union.columnAnchor, union.columnExtension))
						{
							// If any cell within new merged cell range is locked we need to
							// restore range passed to us otherwise select entire cell range
							selection.rowExtension += amount;
						}
						else
						{
							expandSelectionForMergedCells(union);
						}
					}
					break;

				case 1:
					if (selection.rowExtension <= 0)
					{
						int adjustedRow = selection.rowAnchor + selection.rowExtension;
						if (mDataProvider.getMergedCellUnion(mActiveSheetIndex, adjustedRow, 0, selection.columnAnchor, selection.columnExtension, union))
						{
							if (union.top() < adjustedRow)
							{
								// Mirror of the upward case: the edge skips past the bottom of a
								// merged block that starts above it, and a positive extension
								// means the anchor was crossed.
								selection.rowExtension += (union.bottom() - adjustedRow + 1);
								if (selection.rowExtension > 0)
								{
									selection.rowAnchor = union.top();
									selection.rowExtension = union.bottom() - selection.rowAnchor;
									moveSelection(direction, 1, 1);
								}
							}
						}
						break;
					}
					if (mDataProvider.getMergedCellUnion(mActiveSheetIndex, selection.rowAnchor, selection.rowExtension, selection.columnAnchor, selection.columnExtension, union))
					{
						if (enforceLockedCellsRule && mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex, union.rowAnchor, union.rowExtension, union.columnAnchor, union.columnExtension))
						{
							// If any cell within new merged cell range is locked we need to
							// restore range passed to us otherwise select entire cell range
							selection.rowExtension -= amount;
						}
						else
						{
							expandSelectionForMergedCells(union);
						}
					}
					break;

				case 2:
					if (selection.columnExtension >= 0)
					{
						int adjustedCol = selection.columnAnchor + selection.columnExtension;
						if (mDataProvider.getMergedCellUnion(mActiveSheetIndex, selection.rowAnchor, selection.rowExtension, adjustedCol, 0, union))
						{
							if (union.right() > adjustedCol)
							{
								// Same as the row case, for columns: with the edge on column 7 and
								// columns 6 to 9 merged, the extension shrinks by 2.
								selection.columnExtension -= ( adjustedCol - union.left() + 1);
								if (selection.columnExtension < 0)
								{
									selection.columnAnchor = union.right();
									selection.columnExtension = union.left() - selection.columnAnchor;
									moveSelection(direction, 1, 1);
								}
							}
						}
						break;
					}
					if (mDataProvider.getMergedCellUnion(mActiveSheetIndex, selection.rowAnchor, selection.rowExtension, selection.columnAnchor, selection.columnExtension, union))
					{
						if (enforceLockedCellsRule && mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex, union.rowAnchor, union.rowExtension, union.columnAnchor, union.columnExtension))
						{
							// If any cell within new merged cell range is locked we need to
							// restore range passed to us otherwise select entire cell range
							selection.columnExtension += amount;
						}
						else
						{
							expandSelectionForMergedCells(union);
						}
					}
					break;

				case 3:
					if (selection.columnExtension <= 0)
					{
						int adjustedCol = selection.columnAnchor + selection.columnExtension;
						if (mDataProvider.getMergedCellUnion(mActiveSheetIndex, selection.rowAnchor, selection.rowExtension, adjustedCol, 0, union))
						{
							if (union.left() < adjustedCol)
							{
								selection.columnExtension += (union.right() - adjustedCol + 1);
								if (selection.columnExtension > 0)
								{
									selection.columnAnchor = union.left();
									selection.columnExtension = union.right() - selection.columnAnchor;
									moveSelection(direction, 1, 1);
								}
							}
						}
						break;
					}
					if (mDataProvider.getMergedCellUnion(mActiveSheetIndex, selection.rowAnchor, selection.rowExtension, selection.columnAnchor, selection.columnExtension, union))
					{
						if (enforceLockedCellsRule && mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex, union.rowAnchor, union.rowExtension, union.columnAnchor, union.columnExtension))
						{
							// If any cell within new merged cell range is locked we need to
							// restore range passed to us otherwise select entire cell range
							selection.columnExtension -= amount;
						}
						else
						{
							expandSelectionForMergedCells(union);
						}
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Replaces the selection with newRange, keeping the anchor on the side opposite the leading
	 * edge so the edge keeps its direction. Example: a row extension of -2 and newRange rows 3 to
	 * 8 give anchor 8, extension -5.
	 */
	private void expandSelectionForMergedCells(CellRange newRange)
	{
		// Calc new row anchor & extension
		if (mCellSelectionCopy.rowExtension < 0)
		{
			// Row extent is in a "top" state, thus set anchor as new bottom
			mCellSelectionCopy.rowAnchor = newRange.bottom();
			mCellSelectionCopy.rowExtension = newRange.top() - mCellSelectionCopy.rowAnchor;
		}
		else if (mCellSelectionCopy.rowExtension > 0)
		{
			// Row extent is in a "bottom" state, thus set anchor as new top
			mCellSelectionCopy.rowAnchor = newRange.top();
			mCellSelectionCopy.rowExtension = newRange.bottom() - mCellSelectionCopy.rowAnchor;
		}
		else // => single row selected
		{
			// With one row selected, the column direction picks the row anchor, so both anchors
			// sit at the same corner, opposite the edge.
			if (mCellSelectionCopy.columnExtension < 0)
			{
				// Column extent is in a "left" state, thus use bottom row as anchor
				mCellSelectionCopy.rowAnchor = newRange.bottom();
				mCellSelectionCopy.rowExtension = newRange.top() - mCellSelectionCopy.rowAnchor;
			}
			else
			{
				// Otherwise use top row as anchor
				mCellSelectionCopy.rowAnchor = newRange.top();
				mCellSelectionCopy.rowExtension = newRange.bottom() - mCellSelectionCopy.rowAnchor;
			}
		}

		// Calc new column anchor & extension
		if (mCellSelectionCopy.columnExtension < 0)
		{
			// Column extent is in a "left" state, thus set anchor as new right
			mCellSelectionCopy.columnAnchor = newRange.right();
			mCellSelectionCopy.columnExtension = newRange.left() - mCellSelectionCopy.columnAnchor;
		}
		else if (mCellSelectionCopy.columnExtension > 0)
		{
			// Column extent is in a "right" state, thus set anchor as new left
			mCellSelectionCopy.columnAnchor = newRange.left();
			mCellSelectionCopy.columnExtension = newRange.right() - mCellSelectionCopy.columnAnchor;
		}
		else // => single column selected
		{
			// This reads rowExtension after it was rewritten above, so a multi-row newRange
			// decides the column anchor side here.
			if (mCellSelectionCopy.rowExtension < 0)
			{
				// Row extent is in a "top" state, thus use right column as anchor
				mCellSelectionCopy.columnAnchor = newRange.right();
				mCellSelectionCopy.columnExtension = newRange.left() - mCellSelectionCopy.columnAnchor;
			}
			else
			{
				// Otherwise use left column as anchor
				mCellSelectionCopy.columnAnchor = newRange.left();
				mCellSelectionCopy.columnExtension = newRange.right() - mCellSelectionCopy.columnAnchor;
			}
		}
	}

	/**
	 * Begins a sequence of touch events.
	 */
	boolean touchDown(int x, int y, int flags)
	{
		// Touches up to 4 pixels past the grid's right and bottom edges still count, matching the
		// margins getTouchedRegion reports as 4 and 5.
		boolean invalidTouch = (x < 0) ||
				(y < 0) ||
				(x >= (mGrid.width + 5)) ||
				(y >= (mGrid.height + 5));

		// Besides out-of-range points, the corner beyond both grid edges and the label corner are
		// rejected, except when flag 2 starts a drag selection.
		if (invalidTouch
				|| ((((x >= mGrid.width)
						&& (y >= mGrid.height))
						|| ((x <= mGrid.rowLabelWidth)
								&& (y <= mGrid.columnLabelHeight)))
						&& ((flags & 2) == 0)))
		{
			// Invalidate the sequence so move / up events are ignored.
			invalidateTouchSequence();
			return false;
		}

		// Start a new sequence.
		mTouchSequenceMoveX = x;
		mTouchSequenceDownX = x;
		mTouchSequenceMoveY = y;
		mTouchSequenceDownY = y;

		// Flag 1 only records the start point. Flag 2 extends the current selection to the touch
		// point. Otherwise a tap on a row label, column label or cell starts a new selection.
		if ((flags & 1) != 0)
		{
			// Only start the sequence, leave the selection untouched.
		}
		else if ((flags & 2) != 0)
		{
			// Skipped while the column extension equals MAX_COLUMN_COUNT - 1, as when every column
			// from 0 is selected. The row check below mirrors this.
			if (mCellSelectionCopy.columnExtension
					!= (SheetToGoFile.MAX_COLUMN_COUNT - 1))
			{
				dragSelectHorizontally(x, 0);
			}

			if (mCellSelectionCopy.rowExtension != (SheetToGoFile.MAX_ROW_COUNT - 1))
			{
				dragSelectVertically(y, 0);
			}
		}
		else
		{
			if (x <= mGrid.rowLabelWidth)
			{
				int r = getTouchedRow(y);

				// Don't allow selecting locked rows if sheet is protected.
				if (mDataProvider.isWorksheetActionAllowed(2)
						|| !mDataProvider.doesRangeContainLockedCell(
								mActiveSheetIndex, r, 0, 0, SheetToGoFile.MAX_COLUMN_COUNT - 1))
				{
					mCellSelectionCopy.rowAnchor = r;
					mCellSelectionCopy.rowExtension = 0;
					selectRows(7);
				}
			}
			else if (y <= mGrid.columnLabelHeight)
			{
				int c = getTouchedColumn(x);

				// Don't allow selecting locked columns if sheet is protected.
				if (mDataProvider.isWorksheetActionAllowed(2)
						|| !mDataProvider.doesRangeContainLockedCell(
								mActiveSheetIndex, 0, c, SheetToGoFile.MAX_ROW_COUNT - 1, 0))
				{
					mCellSelectionCopy.columnAnchor = c;
					mCellSelectionCopy.columnExtension = 0;
					selectColumns(7);
				}
			}
			else
			{
				int c = getTouchedColumn(x);
				int r = getTouchedRow(y);

				// Don't allow selecting locked cells if sheet is protected.
				if (mDataProvider.isWorksheetActionAllowed(2)
						|| !mDataProvider.isLockedCell(mActiveSheetIndex, r, c))
				{
					mCellSelectionCopy.rowAnchor = r;
					mCellSelectionCopy.columnAnchor = c;
					mCellSelectionCopy.columnExtension = mCellSelectionCopy.rowExtension = 0;
					mDataProvider.setSelection(
							mActiveSheetIndex,
							mCellSelectionCopy,
							7);
				}
			}
		}

		return true;
	}

	/**
	 * Ends a sequence of touch events.
	 */
	boolean touchUp(int x, int y, int flags)
	{
		boolean touchHandled = false;

		if (isTouchSequenceValid())
		{
			// Selection changes were already applied on each move event,
			// so only the sequence has to end here.
			invalidateTouchSequence();

			touchHandled = true;
		}

		return touchHandled;
	}

	/**
	 * Called when a move event occurs during a gesture. It either pans the
	 * view across the document or extends the selection by dragging.
	 */
	boolean touchMove(int x, int y, int flags)
	{
		boolean touchHandled = false;

		if (!isTouchSequenceValid())
		{
			// We were invalidated, we ignore the event completely.
			touchHandled = false;
		}
		else
		{
			if ((flags & 2) == 0)
			{
				// Sequences started inside the frozen region don't pan in that direction.
				boolean noPanHoriz = mTouchSequenceDownX < (mGrid.frozen.width + mGrid.rowLabelWidth); 
				// Both flags test the down point, not the current one, so a sequence that began in
				// the frozen area never pans that way.
				boolean noPanVert = mTouchSequenceDownY < (mGrid.frozen.height + mGrid.columnLabelHeight);
				if (!noPanHoriz)
				{
					// Deltas are measured from the previous move point, not the down point,
					// because the move coordinates are updated after every event.
					panHorizontally(mTouchSequenceMoveX, x);
				}
				if (!noPanVert)
				{
					panVertically(mTouchSequenceMoveY, y);
				}
			}
			else
			{
				// Repeated moves to the same point raise the hover count, which speeds up drag
				// scrolling; any real movement resets it to 0.
				if (x == mTouchSequenceMoveX && y == mTouchSequenceMoveY)
				{
					mDragSelectHoverCount++;
				}
				else
				{
					mDragSelectHoverCount = 0;
				}

				if (mCellSelectionCopy.columnExtension
						!= (SheetToGoFile.MAX_COLUMN_COUNT - 1))
				{
					dragSelectHorizontally(x, mDragSelectHoverCount);
				}
				if (mCellSelectionCopy.rowExtension != (SheetToGoFile.MAX_ROW_COUNT - 1))
				{
					dragSelectVertically(y, mDragSelectHoverCount);
				}
			}

			// Remember the current touch coordinates for use next time.
			mTouchSequenceMoveX = x;
			mTouchSequenceMoveY = y;

			touchHandled = true;
		}

		return touchHandled;
	}

	/**
	 * Processes a touch down event for resizing a column.
	 */
	boolean touchDownColumnAdjustment(int x, int y)
	{
		// The hit test is inclusive, so a touch exactly on the rectangle's border counts.
		boolean touchHandled = true;

		// Get the phantom line's location in the display.
		Rect phantomRect = getPhantomLineLocation();

		// Check if the user is touching the phantom line.
		if ((x < phantomRect.topLeftX)
				|| (x > (phantomRect.topLeftX + phantomRect.width))
				|| (y < phantomRect.topLeftY)
				|| (y > (phantomRect.topLeftY + phantomRect.height)))
		{
			touchHandled = false;
		}

		return touchHandled;
	}

	/**
	 * Processes a move event for resizing a column.
	 */
	void touchMoveColumnAdjustment(int x, int y)
	{
		// The first call always runs. The second runs only if x still differs from
		// mPhantomLineActivePos afterwards, and uses the delta recomputed from that value.
		adjustActiveColumnWidth(x - mPhantomLineActivePos, true);

		if (mPhantomLineActivePos != x)
		{
			adjustActiveColumnWidth(x - mPhantomLineActivePos, false);
		}
	}

	/**
	 * Processes a touch down event for resizing a row.
	 */
	boolean touchDownRowAdjustment(int x, int y)
	{
		boolean touchHandled = true;

		// Get the phantom line's location in the display.
		Rect phantomRect = getPhantomLineLocation();

		// Check if the user is touching the phantom line.
		if ((x < phantomRect.topLeftX)
				|| (x > (phantomRect.topLeftX + phantomRect.width))
				|| (y < phantomRect.topLeftY)
				|| (y > (phantomRect.topLeftY + phantomRect.height)))
		{
			touchHandled = false;
		}

		return touchHandled;
	}

	/**
	 * Processes a move event for resizing a row.
	 */
	void touchMoveRowAdjustment(int x, int y)
	{
		adjustActiveRowHeight(y - mPhantomLineActivePos, true);

		if (mPhantomLineActivePos != y)
		{
			adjustActiveRowHeight(y - mPhantomLineActivePos, false);
		}
	}

	/**
	 * Gets the region of the SheetToGo grid on which the touch occurs.
	 */
	int getTouchedRegion(int x, int y)
	{
		// Codes: 0 outside the grid plus its 5-pixel margin, 6 either corner, 4 right margin, 5
		// bottom margin, 2 row labels, 3 column labels, 1 cells. Margins are tested before labels.
		int active;

		if ((x < 0) ||
				(y < 0) ||
				(x >= (mGrid.width + 5)) ||
				(y >= (mGrid.height + 5)))
		{
			active = 0;
		}
		else if (
				((x >= mGrid.width)
						&& (y >= mGrid.height)) ||
						((x <= mGrid.rowLabelWidth)
								&& (y <= mGrid.columnLabelHeight)))
		{
			active = 6;
		}
		else if (x >= mGrid.width)
		{
			active = 4;
		}
		else if (y >= mGrid.height)
		{
			active = 5;
		}
		else if (x <= mGrid.rowLabelWidth)
		{
			active = 2;
		}
		else if (y <= mGrid.columnLabelHeight)
		{
			active = 3;
		}
		else
		{
			active = 1;
		}

		return active;
	}

	/**
	 * @return <code>true</code> while a touch sequence started by
	 * <code>touchDown</code> is in progress.
	 */
	private boolean isTouchSequenceValid()
	{
		// Only the down coordinates mark a live sequence. touchDown rejects negative coordinates,
		// so -1 never collides with a real point.
		return ((-1 != mTouchSequenceDownX) && (-1 != mTouchSequenceDownY));
	}

	/**
	 * Stops the processing of any touch events by causing the down and move
	 * states to have no valid state.
	 */
	private void invalidateTouchSequence()
	{
		// After this, touchMove and touchUp ignore events until the next accepted touchDown.
		mTouchSequenceDownY = -1;
		mTouchSequenceDownX = -1;
		mTouchSequenceMoveY = -1;
		mTouchSequenceMoveX = -1;
	}

	/**
	 * @param x The x coordinate to use as the selection extent
	 * @param hoverCount Number of consecutive move events that stayed at the
	 * same point; controls how fast the sheet scrolls.
	 */
	private void dragSelectHorizontally(int x, int hoverCount)
	{
		// Store the current selection extent's horizontal leading edge.
		int horizontalLeadingEdge = mCellSelectionCopy.columnAnchor + mCellSelectionCopy.columnExtension;

		// Store the border of frozen and unfrozen panes.
		int horizontalFreezeBorder = (mGrid.paneInfo.leftVisibleFrozenCol + mGrid.paneInfo.visibleFrozenColCount - 1);

		// Past the right edge the sheet scrolls right and x is clamped to the grid width, so the
		// edge lands on the last shown column.
		if (x > mGrid.width)
		{
			// Scroll to show the selection extent offscreen to the right.
			scroll(3, getDragScrollAmount(hoverCount));
			x = mGrid.width;
		} else if ((x < (mGrid.rowLabelWidth + mGrid.frozen.width))
				&& (horizontalLeadingEdge > horizontalFreezeBorder))
		{
			// Drag select towards the frozen pane while the leading edge is in the unfrozen pane.
			if (scroll(2, getDragScrollAmount(hoverCount)) > 0)
			{
				// Only after a real scroll is x put one pixel into the unfrozen pane, so the edge
				// stays there instead of jumping to a frozen column.
				x = (mGrid.rowLabelWidth + mGrid.frozen.width + 1);
			}
		} else if ((x >= (mGrid.rowLabelWidth + mGrid.frozen.width))
				&& (horizontalLeadingEdge <= horizontalFreezeBorder))
		{
			// Drag select into unfrozen pane: show it from its first column.
			if (((mGrid.unfrozen.leftColumnPixel > 0) || (mDataProvider.getNextVisibleColumn(
					mActiveSheetIndex, horizontalFreezeBorder) != mGrid.paneInfo.leftVisibleUnfrozenCol)))
			{
				// Reached only when the unfrozen pane is scrolled: it is reset to start right
				// after the freeze border, with no pixel offset.
				mGrid.paneInfo.leftVisibleUnfrozenCol = (horizontalFreezeBorder + 1);
				mGrid.unfrozen.leftColumnPixel = 0;

				redraw();
			}
		}

		// Get the global column index corresponding to the x coordinate.
		int newLeadingEdge = getTouchedColumn(x);

		// With a full-height row extension, the drag reselects whole columns from the anchor
		// instead of moving the edge.
		if (mCellSelectionCopy.rowExtension != (SheetToGoFile.MAX_ROW_COUNT - 1))
		{
			if (horizontalLeadingEdge < newLeadingEdge)
			{
				// Selection extent has grown.
				int delta = 0;
				// Only columns with width above 0 are counted, so hidden columns are stepped over.
				// Example: edge on column 3, new edge 6, column 5 hidden gives delta 2.
				int c = horizontalLeadingEdge + 1;

				while (c <= newLeadingEdge)
				{
					// Check if the column to be scrolled is visible.
					if (mDataProvider.getColumnWidth(mActiveSheetIndex, c) > 0)
					{
						delta++;
					}
					c++;
				}

				if (delta > 0)
				{
					moveSelection(3, delta, 2);
				}
			}
			else
			{
				// Selection extent has shrunk.
				int delta = 0;
				// Also reached when the edge didn't move; the loop then runs zero times and
				// nothing moves.
				int c = horizontalLeadingEdge - 1;

				while (c >= newLeadingEdge)
				{
					// Check if the column to be scrolled is visible.
					if (mDataProvider.getColumnWidth(mActiveSheetIndex, c) > 0)
					{
						delta++;
					}
					c--;
				}

				if (delta > 0)
				{
					moveSelection(2, delta, 2);
				}
			}
		}
		else
		{
			selectColumns(mCellSelectionCopy.columnAnchor, newLeadingEdge,
					7);
		}
	}

	/**
	 * @param y The y coordinate to use as the selection extent
	 * @param hoverCount Number of consecutive move events that stayed at the
	 * same point; controls how fast the sheet scrolls.
	 */
	private void dragSelectVertically(int y, int hoverCount)
	{
		// Store the current selection extent's vertical leading edge.
		int verticalLeadingEdge = mCellSelectionCopy.rowAnchor + mCellSelectionCopy.rowExtension;

		// Store the border of frozen and unfrozen panes.
		int verticalFreezeBorder = (mGrid.paneInfo.topVisibleFrozenRow + mGrid.paneInfo.visibleFrozenRowCount - 1);

		if (y > mGrid.height)
		{
			// Scroll to show the selection extent offscreen below.
			scroll(1, getDragScrollAmount(hoverCount));
			y = mGrid.height;
		} else if ((y < (mGrid.columnLabelHeight + mGrid.frozen.height))
				&& (verticalLeadingEdge > verticalFreezeBorder))
		{
			// Drag select towards the frozen pane while the leading edge is in the unfrozen pane.
			if (scroll(0, getDragScrollAmount(hoverCount)) > 0)
			{
				y = (mGrid.columnLabelHeight + mGrid.frozen.height + 1);
			}
		} else if ((y >= (mGrid.columnLabelHeight + mGrid.frozen.height))
				&& (verticalLeadingEdge <= verticalFreezeBorder))
		{
			// Drag select into unfrozen pane: show it from its first row.
			if (((mGrid.unfrozen.topRowPixel > 0) || (mDataProvider.getNextVisibleRow(mActiveSheetIndex,
					verticalFreezeBorder) != mGrid.paneInfo.topVisibleUnfrozenRow)))
			{
				mGrid.paneInfo.topVisibleUnfrozenRow = (verticalFreezeBorder + 1);
				mGrid.unfrozen.topRowPixel = 0;
				redraw();
			}
		}

		// Get the global row index corresponding to the y coordinate.
		int newLeadingEdge = getTouchedRow(y);

		// Mirrors dragSelectHorizontally for rows, with directions 1 (down) and 0 (up).
		if (mCellSelectionCopy.columnExtension != (SheetToGoFile.MAX_COLUMN_COUNT - 1))
		{
			if (verticalLeadingEdge < newLeadingEdge)
			{
				// Selection extent has grown.
				int delta = 0;
				int r = verticalLeadingEdge + 1;

				while (r <= newLeadingEdge)
				{
					// Check if the row to be scrolled is visible.
					if (mDataProvider.getRowHeight(mActiveSheetIndex, r) > 0)
					{
						delta++;
					}
					r++;
				}

				if (delta > 0)
				{
					moveSelection(1, delta, 2);
				}
			}
			else
			{
				// Selection extent has shrunk.
				int delta = 0;
				int r = verticalLeadingEdge - 1;

				while (r >= newLeadingEdge)
				{
					// Check if the row to be scrolled is visible.
					if (mDataProvider.getRowHeight(mActiveSheetIndex, r) > 0)
					{
						delta++;
					}
					r--;
				}

				if (delta > 0)
				{
					moveSelection(0, delta, 2);
				}
			}
		}
		else
		{
			selectRows(mCellSelectionCopy.rowAnchor, newLeadingEdge,
					7);
		}
	}

	/**
	 * Direction codes match the drag code: 3 scrolls right and 2 scrolls left.
	 */
	private void panHorizontally(int start, int end)
	{
		int dx = end - start;

		// The sheet scrolls opposite to the movement of the touch point.
		if (dx < 0)
		{
			scroll(3, Math.abs(dx));
		} else if (dx > 0)
		{
			scroll(2, dx);
		}
	}

	private void panVertically(int start, int end)
	{
		int dy = end - start;

		// The sheet scrolls opposite to the movement of the touch point.
		if (dy < 0)
		{
			scroll(1, Math.abs(dy));
		} else if (dy > 0)
		{
			scroll(0, dy);
		}
	}

	/**
	 * Returns the global index of the column under the given x coordinate
	 * of the grid, as fed to <code>touchDown</code>.
	 */
	private int getTouchedColumn(int touchX)
	{
		// Walks frozen then unfrozen widths from the label edge and takes the first column whose
		// right edge is at or past touchX. The first column of each pane loses its scrolled-off
		// pixels. Example: label 40, frozen 50, unfrozen 60 and 60 with 20 scrolled give edges 90,
		// 130, 190, so touchX 100 maps to the first unfrozen column. Anything unmatched within the
		// grid width returns 0.
		int foundColumn = 0;

		int cf = 0; // Frozen columns
		// Stays MAX_VALUE when the touch falls in the frozen pane, so the unfrozen lookup below
		// cannot match.
		int cu = Integer.MAX_VALUE; // Unfrozen columns

		int traversedAmount = mGrid.rowLabelWidth;

		while (cf < mGrid.frozen.columnWidths.size())
		{
			traversedAmount += mGrid.frozen.columnWidths.elementAt(cf);

			if (0 == cf)
			{
				// Display of frozen pane takes into account scroll pixel.
				traversedAmount -= mGrid.frozen.leftColumnPixel;
			}

			if (traversedAmount >= touchX)
			{
				break;
			}

			cf++;
		}

		if (cf == mGrid.frozen.columnWidths.size())
		{
			cu = 0;
			while (cu < mGrid.unfrozen.columnWidths.size())
			{
				traversedAmount += mGrid.unfrozen.columnWidths.elementAt(cu);

				if (0 == cu)
				{
					// Display of unfrozen pane takes into account scroll pixel.
					traversedAmount -= mGrid.unfrozen.leftColumnPixel;
				}

				if (traversedAmount >= touchX)
				{
					break;
				}

				++cu;
			}
		}

		if (cf < mGrid.frozen.columns.size())
		{
			// Selected column is in the frozen pane.
			foundColumn = mGrid.frozen.columns.elementAt(cf);
		} else if (cu < mGrid.unfrozen.columns.size())
		{
			// Selected column is in the unfrozen pane.
			foundColumn = mGrid.unfrozen.columns.elementAt(cu);
		} else if (touchX > mGrid.width)
		{
			// Return the index of the rightmost column when x is beyond
			// the grid width (i.e. beyond the last cell).
			foundColumn = mGrid.unfrozen.columns.elementAt(mGrid.unfrozen.columns
					.size() - 1);
		}

		return foundColumn;
	}

	/**
	 * Returns the global index of the row under the given y coordinate
	 * of the grid, as fed to <code>touchDown</code>.
	 */
	private int getTouchedRow(int touchY)
	{
		int foundRow = 0;

		int rf = 0; // Frozen rows
		int ru = Integer.MAX_VALUE; // Unfrozen rows

		// Same walk as getTouchedColumn, over row heights and top scroll pixels.
		int traversedAmount = mGrid.columnLabelHeight;

		while (rf < mGrid.frozen.rowHeights.size())
		{
			traversedAmount += mGrid.frozen.rowHeights.elementAt(rf);

			if (0 == rf)
			{
				// Display of frozen pane takes into account scroll pixel.
				traversedAmount -= mGrid.frozen.topRowPixel;
			}

			if (traversedAmount >= touchY)
			{
				break;
			}

			rf++;
		}

		if (rf == mGrid.frozen.rowHeights.size())
		{
			ru = 0;

			while (ru < mGrid.unfrozen.rowHeights.size())
			{
				traversedAmount += mGrid.unfrozen.rowHeights.elementAt(ru);

				if (0 == ru)
				{
					// Display of unfrozen pane takes into account scroll pixel.
					traversedAmount -= mGrid.unfrozen.topRowPixel;
				}

				if (traversedAmount >= touchY)
				{
					break;
				}

				++ru;
			}
		}

		if (rf < mGrid.frozen.rows.size())
		{
			// Selected row is in the frozen pane.
			foundRow = mGrid.frozen.rows.elementAt(rf);
		} else if (ru < mGrid.unfrozen.rows.size())
		{
			// Selected row is in the unfrozen pane.
			foundRow = mGrid.unfrozen.rows.elementAt(ru);
		} else if (touchY > mGrid.height)
		{
			// Return the index of the bottommost row when y is beyond the
			// grid height (i.e. beyond the last cell).
			foundRow = mGrid.unfrozen.rows.elementAt(mGrid.unfrozen.rows
					.size() - 1);
		}

		return foundRow;
	}

	/**
	 * Returns how much the sheet should scroll during a drag selection,
	 * given how many consecutive move events stayed at the same point.
	 */
	private int getDragScrollAmount(int hoverCount)
	{
		// A hover count of -1 or 0 gives 10, 1 to 2 give 20, 3 to 4 give 40, and 5 or more give
		// 60.
		if (hoverCount < 1)
		{
			return 10;
		}
		else if (hoverCount < 3)
		{
			return 20;
		}
		else if (hoverCount < 5)
		{
			return 40;
		}

		return 60;
	}

	private void redrawAtSelection()
	{
		redrawAtSelection(null, 0);
	}

	private int mPhantomLineActivePos;
	private int mActiveSheetIndex = -1;
	private Grid mGrid = new Grid();
	private CellRange mCellSelectionCopy = new CellRange();

	private int mTouchSequenceDownX = -1;
	private int mTouchSequenceDownY = -1;
	private int mTouchSequenceMoveX = -1;
	private int mTouchSequenceMoveY = -1;
	/**
	 * Starts at -1, which getDragScrollAmount treats like 0.
	 */
	private int mDragSelectHoverCount = -1;

	/**
	 * Output buffer for getMergedCellUnion, shared by every call; it is only meaningful right
	 * after a call that returns true.
	 */
	private CellRange mLocalMergedRange = new CellRange();

	private DataProvider mDataProvider;
}

package com.quanetro.dxtg.wtg;
import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.wtg.wtgfile.RowFormat;

/**
 * This class contains the logic and data necessary to implement the view of a
 * document on a device, including both a portion of the rendered representation
 * of the document and any indications of the current selected range of text
 * (if any).
 * <p>
 * More specifically, a view consists of a range of one or more paragraphs (from
 * the displayed part of the document) and the selection or insertion point (if
 * any) within those paragraphs.
 * <p>
 * There can only be one view at a time. All operations are performed on the
 * <b>current view</b>.
 * 
 */

public final class WordToGoView implements Listener {
	/** The current selection. */
	private DataRange mCurrentSelection = new DataRange();
	/** The nested table level of the currently selected range */
	private int mSelectionTableLevel = -1;
	/** A flag indicating if the selection is in cell mode. */
	private boolean mInCellMode = false;

	/** The data provider. */
	private DataProvider mDataProvider;
	/** The RenderEngine object. */
	private RenderEngine mRenderEngine;

	/** The width of the drawing surface. */
	private int mOffscreenWidth;

	/** A pool of objects that we want to reuse to avoid GC overhead */
	private WordToGoObjectPool mObjectPool = null;

	/** Active draw window info */
	private ViewWindow mActiveWindow = null;

	/** The horizontal scroll position of logical pixels from left of document. */
	private int mScrollXPos = 0;

	/**
	 * Moves the text insertion point or modifies the current selection so that
	 * the insertion point or selection end moves one character to the right. If
	 * the range is limited to a specific cell, then the selection range is not
	 * allowed to extend beyond the end of the cell; otherwise, the text
	 * insertion point or selection is allowed to move to characters in the next
	 * cell or row.
	 * <p>
	 * This method accounts for hidden text and fonts within the document, which
	 * may be ignored.
	 * 
	 * @param flags is a bitfield. If bit 1 (shift) is set, then the selection
	 *            end moves; otherwise, the text is unselected/unhighlighted and
	 *            the insertion point is moved. If bit 2 (control) is set, the
	 *            offset is not stepped. If bit 4 is set, the move starts from
	 *            the current selection end and hidden ranges are not skipped.
	 * @param cellRange The optional range of text for the table cell
	 *            containing the selection to advance, or null if the cell is
	 *            not known or this is not a character update within a table cell
	 * @param textBlockRange The range of text for the current text block
	 * @return true to indicate that the operation modified the selection;
	 *         false, otherwise (e.g. already at the end of the current window's
	 *         text)
	 */
	private boolean moveTextInsertionPointRight(int flags, DataRange cellRange, DataRange textBlockRange) {
		// Bit 1 extends the selection, bit 2 keeps the offset from stepping, bit 4 re-checks the
		// current end first and skips no hidden ranges.
		boolean shiftPressed = (flags & 1) != 0;
		boolean ctrlPressed = (flags & 2) != 0;
		boolean dontSkipHidden = (flags & 4) != 0;
		boolean strikeAvoided = false;
		boolean escapeAttempt = false;

		// This aliases the live selection, so every assignment below is visible to callers and to
		// the recursive calls.
		DataRange currSel = mCurrentSelection;
		// The original end stays fixed for the hidden-range check, even after several loop passes.
		int currInsPt = currSel.endOffset;
		int prevSelStartPt = currSel.startOffset;
		int prevSelEndPt = currSel.endOffset;
		int newOffset = 0;
		boolean movePossible;
		do {
			// Determine what new offset the user wants to move to
			if (dontSkipHidden) {
				// Only the first pass re-checks the current end; later passes step normally so the
				// loop can still get past hidden text.
				dontSkipHidden = false; // only work the first time
				newOffset = currSel.endOffset;
			} else if (ctrlPressed) {
				// The CTRL key does not step the offset.
			} else if (shiftPressed) {
				// SHIFT means "extend the selection, not reduce it"
				// so always go right and extend the selection
				newOffset = currSel.endOffset + 1;
			} else {
				if (currSel.startOffset < currSel.endOffset) {
					// having start < end means there was a character selection
					// with the insertion point on the right, so move to the
					// right of the selection
					newOffset = currSel.endOffset;
				} else if (currSel.endOffset < currSel.startOffset) {
					// else if selection with insertion point on the left then
					// move right to remove the selection
					newOffset = currSel.startOffset;
				} else {
					// else no selection, just an insertion point
					newOffset = currSel.endOffset + 1;
				}
			}

			// With shift the end may reach the exclusive block end. In a block [10,20), shift
			// moves the end from 19 to 20, while a plain move stops at 19.
			if (shiftPressed) {
				// allow the end of the text block
				movePossible = (newOffset <= textBlockRange.endOffset);
			} else {
				movePossible = (newOffset < textBlockRange.endOffset);
			}

			// Sliding is done only strictly inside the block, so a shift end at the block end is
			// kept as is.
			if (movePossible && newOffset < textBlockRange.endOffset) {
				// Construct the offset location that takes into account
				// non-editable characters.
				newOffset = slideToEditableOffset(newOffset, mSelectionTableLevel, false);

				// The 'new' offset may have gone past the end of the text.
				movePossible = (newOffset < textBlockRange.endOffset);
			}

			// Perform the insertion point or selection move if which ever is
			// appropriate.
			if (movePossible) {
				// Move the insertion point or adjust the selection.
				if (shiftPressed) {
					currSel.endOffset = newOffset; // move end of selection
				} else {
					currSel.startOffset = currSel.endOffset = newOffset;
				}
			}

			// Keep moving while the insertion point lands in trailing hidden
			// text or the move crossed a hidden range.
			if (movePossible) {
				// Trailing hidden text forces another pass, so the insertion point never rests
				// inside it.
				strikeAvoided = isInsertionPointInTrailingHiddenText(currSel, textBlockRange);
			}

			// The check covers the whole span from the starting end to the new offset, so a hidden
			// run anywhere in between causes another step. Bit 4 turns it off.
			if (movePossible && !strikeAvoided && newOffset < textBlockRange.endOffset && (flags & 4) == 0) {
				strikeAvoided = isRangeHidden(currInsPt, newOffset);
			}
		} while (strikeAvoided && movePossible); // repeat the move over hidden text

		// Only a plain move (flags == 0) from a bare insertion point can turn into a tap-character
		// selection.
		if (movePossible && prevSelStartPt == prevSelEndPt && flags == 0) {
			if (getSelectedTapChar(prevSelStartPt, currSel.startOffset, null) != 0) {
				// Moving over a tap character selects it instead of stepping
				// past it.
				currSel.startOffset = prevSelStartPt;
			}
		}

		// If the move is not possible, meaning we're at the edge of the current
		// text block, continue in the neighbouring cell, table or window edge.
		else if (!movePossible) {
			// Both pooled ranges are released after the branches; every path below must reach
			// those releases.
			DataRange table = (DataRange) mObjectPool.getInstance(0);
			DataRange row = (DataRange) mObjectPool.getInstance(0);

			// At the end of the cell, keep the insertion point inside the cell
			// on the last displayable position, or restore the old selection
			// when extending it.
			if (cellRange != null && newOffset >= cellRange.endOffset) {
				if (!shiftPressed) {
					// Clamps to the last position in the cell. For example, a selection 12..15 in
					// cell [5,14) gives 13.
					int prevPos = Math.min(Math.max(prevSelStartPt, prevSelEndPt), cellRange.endOffset - 1);
					currSel.startOffset = currSel.endOffset = prevPos;
					// Step back to a displayable position within the cell
					while (currSel.startOffset > cellRange.startOffset && !mDataProvider.getDisplayableRange(currSel.startOffset, null)) {
						currSel.startOffset = currSel.endOffset = currSel.startOffset - 1;
					}
				} else {
					currSel.startOffset = prevSelStartPt;
					currSel.endOffset = prevSelEndPt;
				}
			}

			// A table follows the text block within the active window.
			else if (textBlockRange.endOffset < mActiveWindow.endOffset) {
				// A one-character backward selection collapses to an insertion point so that it
				// takes the forward branch.
				if (currSel.endOffset == currSel.startOffset - 1) {
					currSel.startOffset = currSel.endOffset;
				}
				if (currSel.endOffset < currSel.startOffset) {
					// With a backward selection, the end jumps to the table start and the table
					// move decides the result.
					getFullDataRange(textBlockRange.endOffset, mSelectionTableLevel, cellRange, table);
					currSel.endOffset = table.startOffset;
					escapeAttempt = true;
					movePossible = moveTableInsertionPointRight(flags, cellRange, table);
				} else {
					getFullDataRange(textBlockRange.endOffset, mSelectionTableLevel, cellRange, table);
					// Table rows sit one nesting level deeper than the surrounding text, hence
					// level + 1.
					mDataProvider.getRowInfo(textBlockRange.endOffset, mSelectionTableLevel + 1, row, null);
					boolean setCellSel = true;
					// Without an editable row to step into, move past the table
					if ((!mDataProvider.getEditableRange(row.endOffset - 1, null))
							&& (!getNextRow(row.startOffset, mSelectionTableLevel, row, null))) {
						currSel.endOffset = table.endOffset;
						if (!shiftPressed) {
							currSel.startOffset = currSel.endOffset;
						}
						setCellSel = false;
						// This overwrites the caller's textBlockRange with the block after the
						// table. Bit 4 makes the recursion re-check that spot before stepping.
						getFullDataRange(currSel.endOffset, mSelectionTableLevel, cellRange, textBlockRange);
						escapeAttempt = true;
						movePossible = moveTextInsertionPointRight(flags | 4, cellRange, textBlockRange);
					}

					if (setCellSel) {
						if (shiftPressed) {
							currSel.endOffset = row.endOffset;
						} else {
							// Moving into a table without shift selects a whole cell, so cell mode
							// is set.
							mInCellMode = true;
							mDataProvider.getCellRange(row.startOffset, mSelectionTableLevel + 1, currSel);
						}
					}
				}
			} else {
				// At the end of the window: move there if it is editable,
				// otherwise report no move.
				if (mDataProvider.getEditableRange(mActiveWindow.endOffset - 1, null)) {
					// The window end is exclusive: shift may select up to it, while a plain move
					// stops on its last character.
					if (shiftPressed) {
						currSel.endOffset = mActiveWindow.endOffset;
					} else {
						currSel.endOffset = mActiveWindow.endOffset - 1;
						currSel.startOffset = currSel.endOffset;
					}
				} else {
					// The window end is not editable, so the move fails and the selection keeps
					// whatever the loop set.
					escapeAttempt = true;
					movePossible = false;
				}
			}
			mObjectPool.releaseInstance(table);
			mObjectPool.releaseInstance(row);
		}

		// A recursive move decides the result; otherwise report whether the
		// selection changed, or a requested move without stepping.
		return escapeAttempt ? movePossible : ((prevSelStartPt != currSel.startOffset) || (prevSelEndPt != currSel.endOffset))
				|| (((prevSelStartPt == currSel.startOffset) && (prevSelEndPt == currSel.endOffset)) && ((flags & 4) != 0));
	}

	/**
	 * Moves a table insertion point to the right. Affects the current selection
	 * as specified.
	 * 
	 * @param flags is a bitfield. If bit 1 (shift) is set, then the selection
	 *            end moves; otherwise, the text is unselected/unhighlighted and
	 *            the insertion point is moved.
	 * @param cellRange The optional range of text for the table cell
	 *            containing the selection to advance, or null if the cell is
	 *            not known or this is not a character update within a table
	 *            cell
	 * @param tableBlockRange The range of text for the current table
	 * @return true to indicate that the operation modified the selection;
	 *         false, otherwise (e.g. already at the end of the current window's
	 *         text)
	 */
	private boolean moveTableInsertionPointRight(int flags, DataRange cellRange, DataRange tableBlockRange) {
		boolean shiftPressed = (flags & 1) != 0;
		int newCellIndex;
		RowFormat rowFmt;
		DataRange row, edit;
		DataRange currSel = mCurrentSelection;

		row = (DataRange) mObjectPool.getInstance(0);
		rowFmt = (RowFormat) mObjectPool.getInstance(8);

		int prevSelStartPt = currSel.startOffset;
		int prevSelEndPt = currSel.endOffset;
		// The current row and its format are fetched from one level below the selection's own
		// level.
		mDataProvider.getRowInfo(getCharToCheck(currSel), mSelectionTableLevel + 1, row, rowFmt);
		int currCellIndx;
		// An end lying on the row end has no cell of its own, so it counts as the last cell.
		if (currSel.endOffset == row.endOffset) {
			currCellIndx = rowFmt.cellCount - 1;
		} else {
			currCellIndx = mDataProvider.getCellIndex(getCharToCheck(currSel), mSelectionTableLevel + 1);
		}
		// Move to the right of the selected cell
		if (currSel.startOffset < currSel.endOffset) {
			// The selection ends one before the row end; without shift, the cell holding endOffset
			// - 1 becomes the selection.
			if (currSel.endOffset == row.endOffset - 1) {
				// Select next cell mark
				if (!shiftPressed) {
					mInCellMode = true;
					mDataProvider.getCellRange(currSel.endOffset - 1, mSelectionTableLevel + 1, currSel);
				}
			} else if (currSel.endOffset == row.endOffset) {
				if (!shiftPressed) {
					// move past row mark to next row
					boolean setCellSel = true;
					// Same rule as for text: the table is left only if the row's last character is
					// not editable and no next row exists.
					if ((!mDataProvider.getEditableRange(row.endOffset - 1, null))
							&& (!getNextRow(row.startOffset, mSelectionTableLevel, row, rowFmt))) {
						// No editable row follows, so move over the table
						setCellSel = false;
					}

					if (setCellSel) {
						int nextCellIndx = slideToNonMergedCell(rowFmt, currCellIndx, true, true);
						mInCellMode = true;
						mDataProvider.getCellRangeFromCellIndex(row.startOffset, mSelectionTableLevel + 1, nextCellIndx, currSel);
					} else {
						// move to the text after the table
						edit = (DataRange) mObjectPool.getInstance(0);
						currSel.startOffset = currSel.endOffset = tableBlockRange.endOffset;
						getFullDataRange(currSel.startOffset, mSelectionTableLevel, cellRange, edit);
						// The selection is first placed at the table end, and bit 4 makes the text
						// move start from that spot.
						moveTextInsertionPointRight(flags | 4, cellRange, edit);
						mObjectPool.releaseInstance(edit);
					}
				}
			} else {
				edit = (DataRange) mObjectPool.getInstance(0);
				// Find the next cell, select it, move to the beginning
				// If we attempted to go beyond the end, then we are already
				// at the end so do nothing.
				newCellIndex = slideToNonMergedCell(rowFmt, currCellIndx, false, false);
				// A negative index means no further non-merged cell was found.
				if (newCellIndex >= 0) {
					mDataProvider.getCellRangeFromCellIndex(row.startOffset, mSelectionTableLevel + 1, newCellIndex, edit);
					currSel.endOffset = edit.endOffset;
					if (!shiftPressed) {
						mInCellMode = true;
						currSel.startOffset = edit.startOffset;
						// If this is outermost table, ensure we don't scroll
						// the table right out of view.
						if (mSelectionTableLevel == 0) {
							// Only the outermost table is checked against the horizontal scroll.
							adjustRowFormat(mRenderEngine, -1, 1, rowFmt);
							int cellStartX = mRenderEngine.tableTwipsToPixels(rowFmt.cellPositions[newCellIndex]);
							// This reads the position after the new cell, so cellPositions must
							// hold one more entry than the index.
							int cellEndX = mRenderEngine.tableTwipsToPixels(rowFmt.cellPositions[newCellIndex + 1]);
							// The amount of cell X location off the right edge
							// of the screen we allow before moving back and
							// keeping the original start.
							int min = 30;
							// The allowed overhang is 30 px or half the cell width, whichever is
							// smaller. A 40 px cell allows 20 px.
							int padX = Math.min(min, (cellEndX - cellStartX) >> 1);

							// With scroll 0, width 320 and padding 30, a cell starting beyond x =
							// 290 undoes the move.
							if (cellStartX > (mScrollXPos + mOffscreenWidth) - padX) {
								// The new cell is off the right side of the
								// screen. Reset the selection points to their
								// previous state.
								currSel.startOffset = prevSelStartPt;
								currSel.endOffset = prevSelEndPt;
							}
						}
					}
				} else {
					// An invalid cell index was returned so select the cell
					// before the selection end.
					if (!shiftPressed) {
						mInCellMode = true;
						mDataProvider.getCellRange(currSel.endOffset - 1, mSelectionTableLevel + 1, currSel);
					}
				}
				mObjectPool.releaseInstance(edit);
			}
		} else // No selection range or selection range with start > end
		{
			if (shiftPressed) {
				// With shift, the end is extended to the end of the cell holding the current end.
				if (currSel.startOffset < row.endOffset) {
					edit = (DataRange) mObjectPool.getInstance(0);
					mDataProvider.getCellRange(currSel.endOffset, mSelectionTableLevel + 1, edit);
					currSel.endOffset = edit.endOffset;
					// The end did not move because it was already at the cell end, so a whole cell
					// is selected instead.
					if (currSel.startOffset == currSel.endOffset) {
						if (currSel.startOffset == row.endOffset - 1) {
							// Select the last cell mark
							mInCellMode = true;
							// This selects the cell holding row.endOffset - 2.
							mDataProvider.getCellRange(row.endOffset - 2, mSelectionTableLevel + 1, currSel);
						} else {
							newCellIndex = slideToNonMergedCell(rowFmt, currCellIndx, false, false);
							mInCellMode = true;
							if (newCellIndex >= 0) {
								mDataProvider.getCellRangeFromCellIndex(row.startOffset, mSelectionTableLevel + 1, newCellIndex, currSel);
							} else {
								// An invalid cell index was returned so use the
								// found cell index.
								mDataProvider.getCellRangeFromCellIndex(row.startOffset, mSelectionTableLevel + 1, currCellIndx, currSel);
							}
						}
					}
					mObjectPool.releaseInstance(edit);
				} else {
					// Move to first character in first cell.
					if (!shiftPressed) {
						newCellIndex = slideToNonMergedCell(rowFmt, 0, true, false);
						mInCellMode = true;
						mDataProvider.getCellRangeFromCellIndex(row.startOffset, mSelectionTableLevel + 1, newCellIndex, currSel);
					}
				}
			}
		}

		mObjectPool.releaseInstance(row);
		mObjectPool.releaseInstance(rowFmt);

		// Success means only that the start or end changed.
		return ((prevSelStartPt != currSel.startOffset) || (prevSelEndPt != currSel.endOffset));
	}

	/**
	 * Moves the text insertion point or modifies the current selection so that
	 * the insertion point or selection end moves one character to the right. If
	 * the range is limited to a specific cell, then the selection range is not
	 * allowed to extend beyond the end of the cell; otherwise, the text
	 * insertion point or selection is allowed to move to characters in the next
	 * cell or row.
	 * 
	 * @param flags is a bitfield. If bit 1 (shift) is set, then the selection
	 *            end moves; otherwise, the text is unselected/unhighlighted and
	 *            the insertion point is moved. If bit 2 (control) is set, the
	 *            offset is not stepped. If bit 4 is set, the move starts from
	 *            the current selection end and hidden ranges are not skipped.
	 * @return true to indicate that the operation modified the selection;
	 *         false, otherwise (e.g. already at the end of the current window's
	 *         text)
	 */
	private boolean moveInsertionPointRight(int flags) {
		boolean success;
		boolean isTable;
		DataRange restrict = (DataRange) mObjectPool.getInstance(0);
		DataRange entire = (DataRange) mObjectPool.getInstance(0);
		DataRange currSel = mCurrentSelection;

		restrict.startOffset = mActiveWindow.startOffset;
		restrict.endOffset = mActiveWindow.endOffset;

		// If the selection runs backward, invert it for right navigation.
		if ((mInCellMode && (currSel.startOffset > currSel.endOffset)) || (((flags & 1) == 0) && (currSel.startOffset > currSel.endOffset))) {
			currSel.invert();
		}

		// Perform the moves based on the current selection and insertion point
		if (mSelectionTableLevel > 0) {
			// Inside a nested table, the move is limited to the enclosing cell rather than the
			// window.
			mDataProvider.getCellRange(getCharToCheck(currSel), mSelectionTableLevel, restrict);
		}
		// A nonzero result means the position lies in a table, and entire receives that table's or
		// text block's range.
		isTable = (getFullDataRange(getCharToCheck(currSel), mSelectionTableLevel, restrict, entire) != 0);

		// Always turn off cell mode
		mInCellMode = false;

		if (!isTable) {
			success = moveTextInsertionPointRight(flags, (mSelectionTableLevel > 0) ? restrict : null, entire);
		} else {
			success = moveTableInsertionPointRight(flags, (mSelectionTableLevel > 0) ? restrict : null, entire);
		}

		// Reset the view x and y position of the insertion point if the
		// selection changed.
		if (success) {
			// Remembered cursor positions are reset only when the selection changed.
			resetCursorXPos();
			resetCursorYPos();
		}

		mObjectPool.releaseInstance(entire);
		mObjectPool.releaseInstance(restrict);

		return success;
	}

	/**
	 * Moves the text insertion point or modifies the current selection so that
	 * the insertion point or selection end moves one character to the left. If
	 * the range is limited to a specific cell, then the selection range is not
	 * allowed to extend beyond the beginning of the cell; otherwise, the text
	 * insertion point or selection is allowed to move to characters in the
	 * previous cell or row.
	 * <p>
	 * This method factors in the use of hidden fonts and hidden text within the
	 * document, which can be ignored.
	 * 
	 * @param flags is a bitfield. If bit 1 (shift) is set, then the selection
	 *            end moves; otherwise, the text is unselected/unhighlighted and
	 *            the insertion point is moved. If bit 2 (control) is set, the
	 *            offset is not stepped. If bit 4 is set, the move starts from
	 *            the current selection end and hidden ranges are not skipped.
	 * @param cellRange The optional range of text for the table cell
	 *            containing the selection to advance, or null if the cell is
	 *            not known or this is not a character update within a table cell
	 * @param textBlockRange The range of text for the current text block
	 * @return true to indicate that the operation modified the selection;
	 *         false, otherwise (e.g. already at the beginning of the current
	 *         window's text)
	 */
	private boolean moveTextInsertionPointLeft(int flags, DataRange cellRange, DataRange textBlockRange) {
		boolean shiftPressed = (flags & 1) != 0;
		boolean ctrlPressed = (flags & 2) != 0;
		boolean dontSkipHidden = (flags & 4) != 0;
		boolean strikeAvoided = false;
		boolean escapeAttempt = false;

		DataRange currSel = mCurrentSelection;
		int currInsPt = currSel.endOffset;
		int prevSelStartPt = currSel.startOffset;
		int prevSelEndPt = currSel.endOffset;
		int newOffset = 0;
		boolean movePossible;
		do {
			// Determine what new offset the user wants to move to
			if (dontSkipHidden) {
				dontSkipHidden = false; // only work once
				newOffset = currSel.endOffset;
			} else if (ctrlPressed) {
				// The CTRL key does not step the offset.
			} else if (shiftPressed) {
				// SHIFT means "extend the selection, not reduce it"
				// so always go left and extend the selection
				newOffset = currSel.endOffset - 1;
			} else {
				if (currSel.startOffset < currSel.endOffset) {
					// having start < end means there was a character selection
					// with the insertion point on the right, so move left to
					// remove the selection
					newOffset = currSel.startOffset;
				} else if (currSel.endOffset < currSel.startOffset) {
					// else if selection with insertion point on the left then
					// move to left of the selection
					newOffset = currSel.endOffset;
				} else {
					// else no selection, just an insertion point
					newOffset = currSel.endOffset - 1;
				}
			}

			// Unlike the right move, shift gets no extra position here: the block start is the
			// limit either way.
			movePossible = (newOffset >= textBlockRange.startOffset);

			if (movePossible) {
				// Construct the offset location that takes into account
				// non-editable characters.
				newOffset = slideToEditableOffset(newOffset, mSelectionTableLevel, true);

				// The 'new' offset may have gone before the start of the text.
				movePossible = (newOffset >= textBlockRange.startOffset);
			}

			// Perform the insertion point or selection move if which ever is
			// appropriate.
			if (movePossible) {
				// Move the insertion point or adjust the selection.
				if (shiftPressed) {
					currSel.endOffset = newOffset; // move end of selection
				} else {
					currSel.startOffset = currSel.endOffset = newOffset;
				}
			}

			// Unless hidden ranges are not to be skipped, keep moving while
			// the move crossed a hidden range.
			if (movePossible && ((flags & 4) == 0)) {
				// There is no trailing hidden-text check here. Only the span from the starting end
				// to the new offset is tested.
				strikeAvoided = isRangeHidden(currInsPt, newOffset);
			}
		} while (strikeAvoided && movePossible); // repeat the move over hidden text

		if (movePossible && (prevSelStartPt == prevSelEndPt) && (flags == 0)) {
			if (getSelectedTapChar(prevSelStartPt, currSel.startOffset, null) != 0) {
				// Moving over a tap character selects it instead of stepping
				// past it.
				currSel.startOffset = prevSelStartPt;
			}
		}
		// If the move is not possible, meaning we're at the edge of the current
		// text block, continue in the neighbouring table or window edge.
		else if (!movePossible) {
			DataRange table = (DataRange) mObjectPool.getInstance(0);
			DataRange row = (DataRange) mObjectPool.getInstance(0);

			// At the cell start nothing changes, and the return value comes from whether the loop
			// moved the selection.
			if (cellRange != null && newOffset < cellRange.startOffset) {
				// Before the start of the cell: nothing more to do.
			}

			// If we are not at the start of the active text, then we are at
			// the beginning of a text block after a table.
			else if (textBlockRange.startOffset > mActiveWindow.startOffset) {
				// With a forward selection, the end jumps to the table end and the table move
				// decides the result.
				if (currSel.endOffset > currSel.startOffset) {
					getFullDataRange(textBlockRange.startOffset - 1, mSelectionTableLevel, cellRange, table);
					currSel.endOffset = table.endOffset;
					escapeAttempt = true;
					movePossible = moveTableInsertionPointLeft(flags, cellRange, table);
				} else {
					getFullDataRange(textBlockRange.startOffset - 1, mSelectionTableLevel, cellRange, table);
					// The row holding the character just before the block is the table's last row.
					mDataProvider.getRowInfo(textBlockRange.startOffset - 1, mSelectionTableLevel + 1, row, null);
					if (!mDataProvider.getEditableRange(row.endOffset - 1, null)) {
						if (!getPrevRow(row.startOffset, mSelectionTableLevel, row, null)) {
							// At the top of the table, move out of the table.
							if (cellRange == null || table.startOffset != cellRange.startOffset) {
								// Outside of cell and text is before table.
								if (table.startOffset > mActiveWindow.startOffset) {
									// The end is placed on the last character before the table;
									// bit 4 makes the recursion re-check it first.
									currSel.endOffset = table.startOffset - 1;
									if (!shiftPressed) {
										currSel.startOffset = currSel.endOffset;
									}
									escapeAttempt = true;
									getFullDataRange(currSel.endOffset, mSelectionTableLevel, cellRange, textBlockRange);
									movePossible = moveTextInsertionPointLeft(flags | 4, cellRange, textBlockRange);
								} else {
									// The table starts the window: restore the
									// previous selection.
									currSel.startOffset = prevSelStartPt;
									currSel.endOffset = prevSelEndPt;
									escapeAttempt = true;
									movePossible = false;
								}
							} else {
								// The table starts the cell, so move out of the
								// cell.
								moveOutOfCell();
							}
						} else // Moving within table and not outside of
								// table.
						{
							if (shiftPressed) {
								currSel.endOffset = row.startOffset;
							} else {
								mInCellMode = true;
								// After the inversion the cell runs backward, with its end at the
								// cell start.
								mDataProvider.getCellRange(row.endOffset - 2, mSelectionTableLevel + 1, currSel);
								currSel.invert();
							}
						}
					} else {
						if (shiftPressed) {
							currSel.endOffset = row.startOffset;
						} else {
							mInCellMode = true;
							mDataProvider.getCellRange(row.endOffset - 2, mSelectionTableLevel + 1, currSel);
							currSel.invert();
						}
					}
				}
			}

			// At the start of the window: move there if it is editable,
			// otherwise report no move.
			else {
				// The window start is inclusive, so it is used directly when it is editable.
				if (mDataProvider.getEditableRange(mActiveWindow.startOffset, null)) {
					currSel.endOffset = mActiveWindow.startOffset;
					if (!shiftPressed) {
						currSel.startOffset = currSel.endOffset;
					}
				} else {
					escapeAttempt = true;
					movePossible = false;
				}
			}
			mObjectPool.releaseInstance(table);
			mObjectPool.releaseInstance(row);
		}

		// A recursive move decides the result; otherwise report whether the
		// selection changed, or a requested move without stepping.
		return escapeAttempt ? movePossible : ((prevSelStartPt != currSel.startOffset) || (prevSelEndPt != currSel.endOffset))
				|| (((prevSelStartPt == currSel.startOffset) && (prevSelEndPt == currSel.endOffset)) && ((flags & 4) != 0));
	}
}

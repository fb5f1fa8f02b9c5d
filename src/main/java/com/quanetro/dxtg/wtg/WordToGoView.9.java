package com.quanetro.dxtg.wtg;
import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.common.glue.XYRect;

/**
 * View over a document: insertion point movement, selection and drawing of up to two windows.
 * Pooled objects are taken from mObjectPool by type number and must be released on every path.
 */
public final class WordToGoView implements Listener
{
	// The LineManager instance used to build a cache of lines of text in the
	// document. The cache is built up through lazy evaluation as lines are requested.
	private LineManager mLineManager = new LineManager();

	// The current selection.
	private DataRange mCurrentSelection = new DataRange();
	/**
	 * -1 until set. Greater than 0 means the selection lies inside a table cell; 0 with a table
	 * range means the top-level table. Rows are looked up at this level plus one.
	 */
	private int mSelectionTableLevel = -1;

	private DataProvider mDataProvider;
	private CanvasManager mCanvasManager;
	private RenderEngine mRenderEngine;

	// Editable mode.
	private boolean mInCellMode = false;

	/**
	 * Must be set before any movement or drawing method runs.
	 */
	private WordToGoObjectPool mObjectPool = null;

	// Current active window.
	private int mActiveWindowIdx = -1;
	/**
	 * Movement methods read its offsets, so a window must be active first.
	 */
	private ViewWindow mActiveWindow = null;

	// Array of windows.
	private ViewWindow[] mWindows = new ViewWindow[2];

	private int mScrollYPos = 0;
	private int mScrollXPos = 0;
	/**
	 * Pixel x used to pick the character on vertical moves. Up/Down keep it and Home/End reset it,
	 * so repeated vertical moves stay in one column.
	 */
	private int mCursorXPos = -1;
	private int mScrollableWidth = 0;

	// Offscreen view dimensions.
	private int mOffscreenWidth;
	private int mOffscreenHeight;

	/**
	 * Moves the insertion point up by one line
	 * 
	 * @param flags Zero (collapse selection) or 1 (extend selection)
	 * @return Returns true if the move was successful
	 */
	private boolean moveInsertionPointUp(int flags)
	{
		// Pool type 0 yields DataRange; both are released after the move.
		DataRange blockRange = (DataRange)mObjectPool.getInstance(0);
		DataRange cellRange = (DataRange) mObjectPool.getInstance(0);
		int cellWidth = mOffscreenWidth;

		int oldStartOffset = mCurrentSelection.startOffset;
		int oldEndOffset = mCurrentSelection.endOffset;

		// Start from the whole active window; narrowed to the cell below when inside a table.
		cellRange.startOffset = mActiveWindow.startOffset;
		cellRange.endOffset = mActiveWindow.endOffset;

		// If the extend selection flag is not set and selection startOffset
		// < endOffset, invert the selection.
		if ((flags & 1) == 0
				&& mCurrentSelection.startOffset < mCurrentSelection.endOffset)
		{
			// Collapsing on Up/Down first swaps the ends when start < end. The movement below then
			// starts from the lower offset.
			mCurrentSelection.invert();
		}

		if (mSelectionTableLevel > 0)
		{
			// If selection starts in a table, take into account the current cell width
			// and range.
			cellWidth = getCellWidthAndRange(getCharToCheck(mCurrentSelection), mSelectionTableLevel,
					cellRange);
		}

		// Get the full range.
		blockRange.startOffset = cellRange.startOffset;
		blockRange.endOffset = cellRange.endOffset;
		int dataType = mDataProvider.getDataRange(getCharToCheck(mCurrentSelection),
				mSelectionTableLevel, blockRange);

		// Cleared before every vertical move; the helpers set it again when the move lands in a
		// cell.
		mInCellMode = false;

		boolean result;
		// Type 0 is a text block; anything else is handled as a table.
		if (dataType == 0)
		{
			// The cell range is passed only inside a table; null tells the helper it is not bound
			// by a cell.
			result = moveTextInsertionPointUp(flags,
					mSelectionTableLevel > 0 ? cellRange : null, cellWidth, blockRange);
		}
		else
		{
			result = moveTableInsertionPointUp(flags,
					mSelectionTableLevel > 0 ? cellRange : null, cellWidth, blockRange);
		}

		mObjectPool.releaseInstance(blockRange);
		mObjectPool.releaseInstance(cellRange);

		// Up and Down count a move only if the selection differs from where it began. A plain swap
		// of the two ends also counts as no move, so the earlier inversion alone never reports
		// success. The original orientation is put back.
		if ((oldStartOffset == mCurrentSelection.startOffset && oldEndOffset == mCurrentSelection.endOffset)
				|| (oldStartOffset == mCurrentSelection.endOffset && oldEndOffset == mCurrentSelection.startOffset))
		{
			// We didn't really move.
			mCurrentSelection.startOffset = oldStartOffset;
			mCurrentSelection.endOffset = oldEndOffset;
			result = false;
		}

		if (result)
		{
			resetCursorYPos();
		}

		return result;
	}

	/**
	 * Moves the insertion point down by one table row
	 * 
	 * @param flags
	 *            Zero (collapse selection) or 1 (extend selection)
	 * @param cellRange The range of the cell
	 * @param cellWidth The drawable cell width
	 * @param tableBlockRange The data range of the table itself
	 * @return Returns true if the move was successful
	 */
	private boolean moveTableInsertionPointDown(int flags, DataRange cellRange, int cellWidth, DataRange tableBlockRange)
	{
		boolean extendSel = (flags & 1) != 0;
		/* Find start of next row, if there is one */
		boolean moveToFollowingTextBlock = true;
		// Alias: changes to selection are changes to mCurrentSelection.
		DataRange selection = mCurrentSelection;
		DataRange rowRange = (DataRange) mObjectPool.getInstance(0);
		int oldStartOffset = selection.startOffset;
		int oldEndOffset = selection.endOffset;
		VerticalBlockLocation block = (VerticalBlockLocation) mObjectPool.getInstance(11);

		mDataProvider.getRowInfo(getCharToCheck(selection), mSelectionTableLevel + 1, rowRange, null);

		// Only a row that is not the table's last can have a next row.
		if (rowRange.endOffset < tableBlockRange.endOffset)
		{
			DataRange nextRow = (DataRange) mObjectPool.getInstance(0);

			if (getNextRow(rowRange.startOffset, mSelectionTableLevel, nextRow, null))
			{
				moveToFollowingTextBlock = false;
				
				// Not extending the selection
				if (!extendSel)
				{
					// Set the selection to the cell near the cursor x position in the next row
					while (!getCellRangeNearPixelPos(nextRow.startOffset, mCursorXPos, mSelectionTableLevel+1, selection))
					{
						// Cell not found - try another row
						if (!getNextRow(nextRow.startOffset, mSelectionTableLevel, nextRow, null))
						{
							// Move into text
							moveToFollowingTextBlock = true;
							break;
						}
					}

					if (!moveToFollowingTextBlock)
					{
						if (mSelectionTableLevel == 0)
						{
							// If the row is too far below the visible part of the active window,
							// keep the old selection.
							getVerticalBlockByCharOffset(nextRow.startOffset, block);
							int blockStart = block.startPixel;

							getVerticalBlockByCharOffset(nextRow.endOffset, block);
							int blockEnd = block.startPixel;

							// Margin is half the row's pixel height, capped at 30. Example: row
							// tops at 290 and 340 give min(30, 25) = 25. With mScrollYPos 0 and
							// mOffscreenHeight 300, 290 > 275, so the old selection is kept.
							int vertOffset = Math.min(30, (blockEnd - blockStart) >> 1);
							if (blockStart > (mScrollYPos + mOffscreenHeight - vertOffset))
							{
								selection.startOffset = oldStartOffset;
								selection.endOffset = oldEndOffset;
							}
						}

						// Put us in 'in cell' editing mode.
						mInCellMode = true;
					}
				}
				else
				{
					// If we've actually made a selection and we're still within a table and have not gone past the end
					if (selection.startOffset > selection.endOffset && selection.startOffset >= rowRange.endOffset)
					{
						// The backward selection's active end is clipped to the end of the current
						// row.
						selection.endOffset = rowRange.endOffset;

						// If we're at the end of the row then move on to the next row
						if (selection.endOffset == selection.startOffset && rowRange.endOffset != tableBlockRange.endOffset)
						{
							// We're selecting in a table.  Just carry on.
							selection.copy(nextRow);
						}
					}
					else
					{
						// If startOffset is within the range of the row then we have the start within
						// the row so leave it but we know the end offset is correct.  Otherwise there is
						// no chance the startOffset is in the row so select all of it including the start.
						selection.startOffset = Math.min(selection.startOffset, rowRange.startOffset);
						selection.endOffset = nextRow.endOffset;
					}
				}
			}

			mObjectPool.releaseInstance(nextRow);
		}

		// If not extending the selection and we're in the top table then check to see if
		// the end of the current row is off-screen.  If so then stay in the table in
		// 'in cell' editing mode.
		if (moveToFollowingTextBlock && !extendSel && mSelectionTableLevel == 0)
		{
			getVerticalBlockByCharOffset(rowRange.endOffset, block);
			int blockStart = block.startPixel;

			if (blockStart > mScrollYPos + mOffscreenHeight)
			{
				moveToFollowingTextBlock = false;
				mInCellMode = true;
			}
		}

		boolean result;
		if (moveToFollowingTextBlock)
		{
			// Extend the start of the selection to the start of this row
			if (extendSel && rowRange.includes(selection.startOffset, false))
			{
				selection.startOffset = Math.min(selection.startOffset, rowRange.startOffset);
			}

			// Move into the text block following the table
			DataRange textBlock = (DataRange) mObjectPool.getInstance(0);

			// Put the active end one past the table. With flag 4, moveTextInsertionPointDown then
			// reads this line without first advancing to the next one.
			selection.endOffset = tableBlockRange.endOffset+1;
			getFullDataRange(tableBlockRange.endOffset, mSelectionTableLevel, cellRange, textBlock);
			
			// Flag 4 marks arrival from a table. The callee then skips the first line advance and
			// reports true even when the selection is unchanged.
			result = moveTextInsertionPointDown(flags | 4,
					cellRange, cellWidth, textBlock);
			resetCursorXPos();

			// Every pooled object is released on both branches.
			mObjectPool.releaseInstance(rowRange);
			mObjectPool.releaseInstance(textBlock);
			mObjectPool.releaseInstance(block);
		}
		else
		{
			mObjectPool.releaseInstance(rowRange);
			mObjectPool.releaseInstance(block);

			// Success here just means either offset changed.
			result = oldStartOffset != selection.startOffset || oldEndOffset != selection.endOffset;
		}

		return result;
	}

	/**
	 * Moves the insertion point down by one line
	 * 
	 * @private
	 * 
	 * @param flags
	 *            Zero (collapse selection) or 1 (extend selection),
	 *            optionally combined with 4 (coming from a table)
	 * @param cellRange
	 *            The range of the cell
	 * @param cellWidth
	 *            The drawable cell width
	 * @param textBlockRange
	 *            The text block we are w/in
	 * @return Returns true iff the move was successful
	 */
	private boolean moveTextInsertionPointDown(int flags, DataRange cellRange, int cellWidth, DataRange textBlockRange)
	{
		DataRange selection = mCurrentSelection;
		boolean extendSel = (flags & 1) != 0;
		boolean useRecursiveResult = false;
		boolean recursiveResult = false;
		LineInfo lineInfo = (LineInfo) mObjectPool.getInstance(9);
		RenderParams renderParams = (RenderParams) mObjectPool.getInstance(10);

		int oldStartOffset = selection.startOffset;
		int oldEndOffset = selection.endOffset;

		mLineManager.getLineInfo(getCharToCheck(selection), lineInfo);

		// Inside a cell, on the cell's last line and not arriving from a table, nothing moves and
		// false is returned.
		if (cellRange == null || (lineInfo.endOffset != cellRange.endOffset || (flags & 4) != 0))
		{
			// If we're at the end of the active window then bring the insertion point to
			// the end of the window.
			if (lineInfo.endOffset >= mActiveWindow.endOffset)
			{
				if (extendSel)
				{
					// We'll extend the selection by making the active insertion point the endOffset of the range.
					selection.endOffset = mActiveWindow.endOffset;	
				}
				else
				{
					// Make the insertion point the end of the active window.
					int insertionPoint = mActiveWindow.endOffset - 1;
					selection.endOffset = insertionPoint;
					selection.startOffset = insertionPoint;
				}
			}
			else
			{
				if (lineInfo.endOffset < textBlockRange.endOffset
						|| (lineInfo.endOffset == textBlockRange.endOffset && (flags & 4) != 0))
				{
					// Set the selection to the character at x position in next line.
					boolean firstTime = true;
					do
					{
						// Move on to the next line unless we just came from a table and this is
						// the first pass.
						if ((flags & 4) == 0
								|| !firstTime)
						{
							mLineManager.getLineInfo(lineInfo.endOffset, lineInfo);
						}
										
						// Set up renderParams to calculate the character offset from the pixel
						renderParams.startOffset = lineInfo.startOffset;
						renderParams.endOffset = textBlockRange.endOffset;
						renderParams.lineWidth = cellWidth;
						renderParams.dataProvider = mDataProvider;
						
						int rawCharToSelect = mRenderEngine.getCharAtPos(renderParams, false, mCursorXPos);
						// The offset under mCursorXPos is moved to an editable position before
						// use.
						int charToSelect = slideToEditableOffset(rawCharToSelect, mSelectionTableLevel, false);
						
						// If the character to select (the end of the range) is within the current text block set the
						// selection.
						if (charToSelect >= textBlockRange.endOffset)
						{
							// If we've gone past the end of the cell, stay where we were.
							if (cellRange != null && charToSelect >= cellRange.endOffset)
							{
								// We didn't change anything so reset the selection (i.e. don't do anything).
								selection.startOffset = oldStartOffset;
								selection.endOffset = oldEndOffset;
							}
							else
							{
								useRecursiveResult = true;
							}
						}
						else
						{
							// If we're extending the selection...
							if (extendSel)
							{
								// If the selection runs forward, keep the active insertion point past the
								// start of the line.
								if (selection.startOffset <= selection.endOffset)
								{
									// A forward selection keeps at least one character of the new
									// line. Example: line starts at 120 and the x position maps to
									// 120, giving endOffset 121.
									selection.endOffset = Math.max(charToSelect, lineInfo.startOffset + 1);
								}
								else
								{
									// Move active insertion point.
									selection.endOffset = charToSelect;
								}
							}
							else
							{
								// Select the character that's come back ('select' is probably a bad thing to say
								// since it's more of a move of the insertion point).
								selection.endOffset = charToSelect;
								selection.startOffset = charToSelect;
							}
						}
						
						firstTime = false;
					} while (isInsertionPointInTrailingHiddenText(selection, textBlockRange) && !useRecursiveResult);
				}
				else
				{
					useRecursiveResult = true;
				}

				// If we couldn't find a character on this next line then we're at the
				// end of this text block.
				if (useRecursiveResult)
				{
					// The flag is reused below to mean "result came from a recursive move".
					useRecursiveResult = false; // Reset just-in-case we set it above.

					DataRange fullRanges = (DataRange) mObjectPool.getInstance(0);
					DataRange rowRange = (DataRange) mObjectPool.getInstance(0);

					// Get the table following this text block and its first row.
					getFullDataRange(textBlockRange.endOffset, mSelectionTableLevel, cellRange, fullRanges);
					// First row of the table that follows this text block.
					mDataProvider.getRowInfo(fullRanges.startOffset, mSelectionTableLevel + 1, rowRange, null);

					// A backward selection whose anchor lies past this block, with an editable
					// first row, is left mostly as is.
					if (selection.endOffset < selection.startOffset && selection.startOffset > textBlockRange.endOffset
							&& mDataProvider.getEditableRange(rowRange.endOffset - 1, null))
					{
						// The selection was left ready for the user to select down from insertion point
						if (extendSel)
						{
							// Expand the selection to the selection end since active end is up the document
							selection.endOffset = textBlockRange.endOffset;
						}
					}
					else
					{
						// If the row has nothing editable and there is no next row, move past the table.
						if (!mDataProvider.getEditableRange(rowRange.endOffset - 1, null)
								&& !getNextRow(rowRange.startOffset, mSelectionTableLevel, rowRange, null))
						{
							// The first row has nothing editable and there is no next row. Skip
							// past the whole table and move down in the text after it.
							selection.endOffset = fullRanges.endOffset + 1;
							getFullDataRange(fullRanges.endOffset, mSelectionTableLevel, cellRange, fullRanges);

							useRecursiveResult = true;
							recursiveResult = moveTextInsertionPointDown(flags | 4, cellRange, cellWidth, fullRanges);
						}
	
						if (!useRecursiveResult)
						{
							if (!extendSel)
							{
								getCellRangeNearPixelPos(rowRange.startOffset, mCursorXPos, mSelectionTableLevel+1, selection);
								mInCellMode = true;

								// Set the selection to the character at x position in next row
								while (!getCellRangeNearPixelPos(rowRange.startOffset, mCursorXPos, mSelectionTableLevel+1, selection))
								{
									// Cell not found; try another row
									if (!getNextRow(rowRange.startOffset, mSelectionTableLevel, rowRange, null))
									{
										// No row found; move back before the table
										selection.endOffset = fullRanges.startOffset - 1;
										getFullDataRange(fullRanges.startOffset-1, mSelectionTableLevel, cellRange, fullRanges);
			
										useRecursiveResult = true;
										recursiveResult = moveTextInsertionPointUp(flags | 4, cellRange, cellWidth, fullRanges);
										break;
									}
								}
	
								if (!useRecursiveResult)
								{
									// Put us in 'in cell' editing mode.
									mInCellMode = true;
								}
							}
							else
							{
								// Goto the end of this row
								selection.endOffset = rowRange.endOffset;
							}
						}
					}

					mObjectPool.releaseInstance(fullRanges);
					mObjectPool.releaseInstance(rowRange);
				}
			}
		}

		mObjectPool.releaseInstance(renderParams);
		mObjectPool.releaseInstance(lineInfo);

		boolean result;
		if (useRecursiveResult)
		{
			result = recursiveResult;
		}
		else
		{
			// Change in either offset means success. With no change, success only when flag 4
			// (arrived from a table) is set.
			result = oldStartOffset != selection.startOffset || oldEndOffset != selection.endOffset
					// If the selection did not change, return true only if we came from a table.
					|| (oldStartOffset == selection.startOffset && oldEndOffset == selection.endOffset && (flags & 4) != 0);
		}

		return result;
	}

	/**
	 * Moves the insertion point down by one line
	 * 
	 * @param flags
	 *            Zero (collapse selection) or 1 (extend selection)
	 * @return Returns true iff the move was successful
	 */
	private boolean moveInsertionPointDown(int flags)
	{
		DataRange blockRange = (DataRange) mObjectPool.getInstance(0);
		DataRange cellRange = (DataRange) mObjectPool.getInstance(0);
		boolean result;

		int cellWidth = mOffscreenWidth;

		int oldStartOffset = mCurrentSelection.startOffset;
		int oldEndOffset = mCurrentSelection.endOffset;

		cellRange.startOffset = mActiveWindow.startOffset;
		cellRange.endOffset = mActiveWindow.endOffset;

		// If the extend selection flag is not set and selection
		// startOffset < endOffset, invert the selection.
		if ((flags & 1) == 0
				&& mCurrentSelection.startOffset < mCurrentSelection.endOffset)
		{
			// Same collapse step as in moveInsertionPointUp. The no-move check below undoes the
			// swap if nothing else changed.
			mCurrentSelection.invert();
		}

		if (mSelectionTableLevel > 0)
		{
			// If selection starts in a table, take into account the current cell
			// width and
			// range.
			cellWidth = getCellWidthAndRange(getCharToCheck(mCurrentSelection),
					mSelectionTableLevel, cellRange);
		}

		// Get the full range.
		blockRange.startOffset = cellRange.startOffset;
		blockRange.endOffset = cellRange.endOffset;
		int dataType = mDataProvider.getDataRange(getCharToCheck(mCurrentSelection),
				mSelectionTableLevel, blockRange);

		mInCellMode = false;

		if (dataType == 0)
		{
			result = moveTextInsertionPointDown(flags,
					mSelectionTableLevel > 0 ? cellRange : null, cellWidth, blockRange);
		}
		else
		{
			result = moveTableInsertionPointDown(flags,
					mSelectionTableLevel > 0 ? cellRange : null, cellWidth, blockRange);
		}

		mObjectPool.releaseInstance(blockRange);
		mObjectPool.releaseInstance(cellRange);

		if ((oldStartOffset == mCurrentSelection.startOffset && oldEndOffset == mCurrentSelection.endOffset)
				|| (oldStartOffset == mCurrentSelection.endOffset && oldEndOffset == mCurrentSelection.startOffset))
		{
			// We didn't really move.
			mCurrentSelection.startOffset = oldStartOffset;
			mCurrentSelection.endOffset = oldEndOffset;
			result = false;
		}

		if (result)
		{
			resetCursorYPos();
		}

		return result;
	}

	/**
	 * Moves the insertion point to the home position of the line
	 * 
	 * @param flags
	 *            Zero (collapse selection) or 1 (extend selection)
	 * @return Returns true iff the move was successful
	 */
	private boolean moveInsertionPointHome(int flags)
	{
		boolean bExtendSelection = (flags & 1) != 0;
		DataRange blockRange = (DataRange) mObjectPool.getInstance(0);
		DataRange cellRange = (DataRange) mObjectPool.getInstance(0);
		int oldStartOffset = mCurrentSelection.startOffset;
		int oldEndOffset = mCurrentSelection.endOffset;

		cellRange.startOffset = mActiveWindow.startOffset;
		cellRange.endOffset = mActiveWindow.endOffset;

		if (mSelectionTableLevel > 0)
		{
			// If selection starts in a table, restrict to the current cell's range.
			mDataProvider.getCellRange(getCharToCheck(mCurrentSelection), mSelectionTableLevel,
					cellRange);
		}

		if (getFullDataRange(getCharToCheck(mCurrentSelection), mSelectionTableLevel, cellRange,
				blockRange) == 0)
		{
			LineInfo lineInfo = (LineInfo) mObjectPool.getInstance(9);
			mLineManager.getLineInfo(getCharToCheck(mCurrentSelection), lineInfo);

			int charToSelect = lineInfo.startOffset;
			charToSelect = slideToEditableOffset(charToSelect, mSelectionTableLevel, false);
			mCurrentSelection.endOffset = charToSelect;

			// If we're extending the selection then just leave the startOffset where it was.
			if (!bExtendSelection)
			{
				mCurrentSelection.startOffset = charToSelect;
			}

			mObjectPool.releaseInstance(lineInfo);
		}

		mObjectPool.releaseInstance(blockRange);
		mObjectPool.releaseInstance(cellRange);

		boolean result;
		// Home and End report success only when an offset changed.
		if (mCurrentSelection.startOffset == oldStartOffset && mCurrentSelection.endOffset == oldEndOffset)
		{
			result = false;
		}
		else
		{
			result = true;
		}

		if (result)
		{
			// Home and End reset the remembered x so the next vertical move uses the new column.
			resetCursorXPos();
		}

		return result;
	}

	/**
	 * Moves the insertion point to the end position of the line
	 * 
	 * @param flags
	 *            Zero (collapse selection) or 1 (extend selection)
	 * @return Returns true iff the move was successful
	 */
	private boolean moveInsertionPointEnd(int flags)
	{
		boolean extendSelection = (flags & 1) != 0;
		DataRange blockRange = (DataRange) mObjectPool.getInstance(0);
		DataRange cellRange = (DataRange) mObjectPool.getInstance(0);
		int oldStartOffset = mCurrentSelection.startOffset;
		int oldEndOffset = mCurrentSelection.endOffset;

		cellRange.startOffset = mActiveWindow.startOffset;
		cellRange.endOffset = mActiveWindow.endOffset;

		if (mSelectionTableLevel > 0)
		{
			// If selection starts in a table, restrict to the current cell's range.
			mDataProvider.getCellRange(getCharToCheck(mCurrentSelection), mSelectionTableLevel,
					cellRange);
		}

		if (getFullDataRange(getCharToCheck(mCurrentSelection), mSelectionTableLevel, cellRange,
				blockRange) == 0)
		{
			LineInfo lineInfo = (LineInfo) mObjectPool.getInstance(9);
			mLineManager.getLineInfo(getCharToCheck(mCurrentSelection), lineInfo);

			// Collapsed, End lands on the line's last offset, endOffset - 1. Extending reaches
			// endOffset so that offset is included.
			int charToSelect = extendSelection ? lineInfo.endOffset : lineInfo.endOffset - 1;

			// The true argument asks for the forward direction, unlike Home which passes false.
			charToSelect = slideToEditableOffset(charToSelect, mSelectionTableLevel, true);
			mCurrentSelection.endOffset = charToSelect;

			// If we're extending the selection then just leave the startOffset where it was.
			if (!extendSelection)
			{
				mCurrentSelection.startOffset = charToSelect;
			}

			mObjectPool.releaseInstance(lineInfo);
		}

		mObjectPool.releaseInstance(blockRange);
		mObjectPool.releaseInstance(cellRange);

		boolean result;
		if (mCurrentSelection.startOffset == oldStartOffset && mCurrentSelection.endOffset == oldEndOffset)
		{
			result = false;
		}
		else
		{
			result = true;
		}

		if (result)
		{
			resetCursorXPos();
		}

		return result;
	}

	/**
	 * Renders the view in its current state.
	 * 
	 * @private
	 */
	private void draw()
	{
		// Windows that are null are skipped in draw(int).
		for (int i = 0; i < mWindows.length; i++)
		{
			draw(i);
		}
	}

	/**
	 * Renders the given window in its current state.
	 * 
	 * @private
	 */
	private void draw(int windowIndex)
	{
		if (mWindows[windowIndex] != null)
		{
			XYRect fillRect = (XYRect) mObjectPool.getInstance(12);

			// Drawing a window makes it active temporarily. The previous active window is restored
			// below, even when the index is -1.
			int oldActiveIndex = mActiveWindowIdx;

			setActiveWindow(windowIndex);

			// Draw the title bar if it has a position past (0,0).
			if (mActiveWindow.titleBar.x > 0 || mActiveWindow.titleBar.y > 0)
			{
				mCanvasManager.drawTitleBar(mActiveWindow.title, mActiveWindow.titleBar.x, mActiveWindow.titleBar.y,
						mActiveWindow.titleBar.width, mActiveWindow.titleBar.height);
			}

			fillRect.set(0, 0, mOffscreenWidth, mOffscreenHeight);
			draw(fillRect, mScrollYPos);

			// Now restore previous active window.
			setActiveWindow(oldActiveIndex);
			mObjectPool.releaseInstance(fillRect);
		}
	}

	/**
	 * Shifts the given area by the given distance.
	 * 
	 * @private
	 */
	private void shiftArea(XYRect area, int xDelta, int yDelta)
	{
		// The shift runs inside pushWindow/popWindow, like all drawing in this class.
		pushWindow();

		mCanvasManager.shiftArea(area.x, area.y, area.width, area.height, xDelta, yDelta);

		popWindow();
	}

	/**
	 * Draws the content into the view in its current state.
	 * 
	 * @param fillRect The rect to fill
	 * @param paintPos The position in the document to paint at the top of the rect
	 * @private
	 */
	private void draw(XYRect fillRect, int paintPos)
	{
		pushWindow();

		drawInDocumentCoordinates(fillRect, paintPos);

		popWindow();

		drawScrollbars();
	}

	/** This is the real draw code that works in Document coordinates */
	private void drawInDocumentCoordinates(XYRect fillRect, int paintPos)
	{
		XYRect writeRect = (XYRect) mObjectPool.getInstance(12);
		RenderParams renderParams = (RenderParams) mObjectPool.getInstance(10);

		VerticalBlockLocation vertBlock = (VerticalBlockLocation) mObjectPool
				.getInstance(11);
		DataRange dataRange = (DataRange) mObjectPool.getInstance(0);

		int maxChar = mActiveWindow.endOffset;

		// Find the block at the scroll position and how far paintPos is below its top
		getVerticalBlockByPixelOffset(mScrollYPos, vertBlock);
		int vertBlockType = vertBlock.type;
		// Distance from the top of the block at the scroll position down to paintPos. Example:
		// block top 480, paintPos 500 gives 20.
		int verticalOffset = paintPos - vertBlock.startPixel;

		initRenderParams(renderParams, vertBlock.startOffset);

		// The scrollable width is the view width
		mScrollableWidth = mOffscreenWidth;
		// writeRect begins verticalOffset above fillRect and grows by the same amount, so the
		// first block is laid out from its own top. It is also shifted left by the horizontal
		// scroll and widened to match.
		writeRect.set(-mScrollXPos, fillRect.y - verticalOffset, mOffscreenWidth + mScrollXPos, fillRect.height
				+ verticalOffset);

		// Unfocused windows get a grey background. It is set back to white after drawing.
		mCanvasManager.setBackgroundColor(mActiveWindow.focus ? 0xFFFFFFFF : 0xFFDDDDDD);
		mCanvasManager.clear(fillRect.x, fillRect.y, fillRect.width, fillRect.height);
		// The clip is offset by the active window's location, while the clear above uses fillRect
		// as given.
		mCanvasManager.pushClipRect(fillRect.x + mActiveWindow.location.x, fillRect.y + mActiveWindow.location.y, fillRect.width,
				fillRect.height);

		while (renderParams.startOffset < maxChar)
		{
			dataRange.startOffset = renderParams.startOffset;
			// -1 before the level-0 lookup, which fills in the block range.
			dataRange.endOffset = -1;

			int dataType = mDataProvider.getDataRange(renderParams.startOffset, 0, dataRange);
			initRenderParams(renderParams, renderParams.startOffset);

			if (dataType == 1)
			{
				drawTable(mRenderEngine, renderParams, writeRect, fillRect, 1);
			}
			else
			{
				renderParams.endOffset = dataRange.endOffset;
				drawParagraph(mRenderEngine, renderParams, 0, writeRect, fillRect);
				// Never resume past the end of the block just drawn.
				renderParams.startOffset = Math.min(dataRange.endOffset, renderParams.startOffset);
			}

			// A writeRect height of zero or less means the fill area is used up. Stop even if
			// characters remain before maxChar.
			if (writeRect.height <= 0)
			{
				break;
			}
		}

		mCanvasManager.popClipRect();
		mCanvasManager.setBackgroundColor(0xFFFFFFFF);

		mObjectPool.releaseInstance(renderParams);
		mObjectPool.releaseInstance(dataRange);
		mObjectPool.releaseInstance(vertBlock);
		mObjectPool.releaseInstance(writeRect);
	}
}

package com.quanetro.dxtg.wtg;
import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.common.glue.XYRect;
import com.quanetro.dxtg.wtg.wtgfile.RowFormat;

public final class WordToGoView implements Listener
{
    private int   mOffscreenHeight;
    private int   mOffscreenWidth;
    private LineManager mLineManager = new LineManager();
    private DataProvider mDataProvider;
    private RenderEngine mRenderEngine;
    private SelectionChanger mSelectionChanger;
    // Description: The current selection the view knows about.  It should match the model's selection
    private DataRange 			mCurrentSelection = new DataRange();
    // Description: Normalized copy of the current selection.
    private DataRange 			mCurrentNormSelection = new DataRange();
    // Description: The table level of the current selection; negative when it has to be fetched again.
    private int                 mSelectionTableLevel = -1;
    /**
     * These are reused scratch rects. In simple changes [0] is the wrapped area and [1] the
     * shifted area. Complex changes overwrite [0].
     */
    private XYRect[]            mSelectionRects      = { new XYRect(), new XYRect(), new XYRect() };
    private boolean             mInCellMode        = false;
    // Description: The WordToGo object pool reference.
    private WordToGoObjectPool  mObjectPool        = null;
    /**
     * This holds the pixel shift left by the last wrapping update. A negative value leaves a strip
     * that size at the bottom to be redrawn. It is cleared after every simple change.
     */
    private int mWrapUpdateShift = 0;
    private int mActiveWindowIdx = -1;
    // Description: Easy access to the active window's data.
    private ViewWindow mActiveWindow = null;
    /**
     * Slot 1 holds the sub window that backOut closes.
     */
    private ViewWindow[] mWindows = new ViewWindow[2];
    // Description: The vertical scroll position
    private int mScrollYPos = 0;
    // Description: The horizontal scroll position
    private int mScrollXPos = 0;

    /**
     * This holds the layout, scroll and character range of one window. A window whose range
     * becomes empty is closed.
     */
    private static class ViewWindow
    {
        public int domain;
        public String title;
        public XYRect titleBar;
        public XYRect location;
        public int startOffset;
        public int endOffset;

        public XYRect vertScrollbar;
        public XYRect horzScrollbar;

        public int scrollableWidth;

        public int scrollYPos;
        public int scrollXPos;

        public int cursorXPos;
        public int cursorYPos;

        /**
         * A startPixel of -1 marks it for recalculation after a data change.
         */
        public int startPixel;
        public int numPixels;

        public boolean focus;

        public ViewWindow()
        {
            domain = 0;
            title = null;
            titleBar = new XYRect();
            location = new XYRect();
            startOffset = -1;
            endOffset = -1;
            vertScrollbar = new XYRect();
            horzScrollbar = new XYRect();
            scrollableWidth = 0;
            scrollYPos = scrollXPos = 0;
            cursorXPos = cursorYPos = -1;
            startPixel = numPixels = 0;
            focus = false;
        }

        /**
         * Scrollbars count as inside the window.
         */
        public boolean contains(int x, int y)
        {
            return location.contains(x, y) || vertScrollbar.contains(x, y) || horzScrollbar.contains(x, y);
        }
    }


    /*
    * Method     : backOut
    * Description: Determines what action the view should attempt when the user "backs out" of a context.
    * Parameters : None
    * Returns    : True if backOut() was able to do anything, false otherwise.
    */
    public synchronized boolean backOut()
    {
        // Only one action is taken per call. A text selection is collapsed first, otherwise the
        // table cell is left, otherwise the sub window is closed.
        boolean handled = false;

        // A negative table level means the cached selection is out of date, so it is refreshed
        // before the tests.
        if (mSelectionTableLevel < 0)
        {
            getSelection();
        }

        // if text is selected and not in cell mode, collapse the selection.
        if (!mInCellMode && (mCurrentSelection.startOffset != mCurrentSelection.endOffset))
        {
            handled = true;

            // The code chosen depends on whether the selection runs forward or backward.
            if (mCurrentSelection.startOffset < mCurrentSelection.endOffset)
            {
                moveInsertionPoint(11, 1, 0);
            }
            else
            {
                moveInsertionPoint(10, 1, 0);
            }
        }
        else if (mSelectionTableLevel > 0)
        {
            // inside a table - back out of the cell.
            handled = true;
            moveOutOfCell();
        }
        else if (mWindows[1] != null)
        {
            handled = true;
            closeSubWindow();
        }

        return handled;
    }

    /*
    * Method     : cancelSelection
    * Description: Cancels the current selection.
    * Parameters : None
    * Returns    : None
    */
    public synchronized void cancelSelection()
    {

        // This works like backOut, but it never leaves a cell or closes a window.
        if (mSelectionTableLevel < 0)
        {
            getSelection();
        }

        // if text selected and not in cell mode, cancel selection.
        if (!mInCellMode && (mCurrentSelection.startOffset != mCurrentSelection.endOffset))
        {
            if (mCurrentSelection.startOffset < mCurrentSelection.endOffset)
            {
                moveInsertionPoint(11, 1, 0);
            }
            else
            {
                moveInsertionPoint(10, 1, 0);
            }
        }
    }


    /*
    * Method     : dropCursorOnScreenInternal
    * Description: Attempts to place the cursor as close to the x, y coordinates as possible.
    * Parameters : int x             the left x coordinate at which to drop the cursor.
    *              int y             the top y coordinate at which to drop the cursor.
    * Returns    : None.
    */
    private synchronized void dropCursorOnScreenInternal(int x, int y)
    {
        // Screen coordinates become document coordinates. For example, y 40 with scroll 300 gives
        // 340.
        int desiredDocY = y + mScrollYPos;
        int desiredDocX = x + mScrollXPos;

        // Every pooled object taken here is released before the selection is set.
        VerticalBlockLocation loc = (VerticalBlockLocation)mObjectPool.getInstance(11);
        LineInfo lineInfo = (LineInfo)mObjectPool.getInstance(9);
        boolean done = false;
        boolean forceToLeft = false;
        DataRange blockRange = (DataRange)mObjectPool.getInstance(0);
        RenderParams renderParams = (RenderParams)mObjectPool.getInstance(10);

        // The search never goes past the end of the active window.
        int numChars = mActiveWindow.endOffset;

        // Find the block to start with
        getVerticalBlockByPixelOffset(desiredDocY, loc);

        int currY = loc.startPixel;
        int currOffset = loc.startOffset;
        // The level is held at 0 during the search and set to -1 afterwards, so the next reader
        // refreshes it.
        mSelectionTableLevel = 0;   // Default to non-table

        // One block is handled per pass. A block that gives no position moves currOffset to its
        // end. If the window end is reached first, mCurrentSelection keeps its previous value.
        while (!done && currOffset < numChars )
        {
            // A result of 0 takes the line path. Any other result is walked row by row.
            if (getFullDataRange(currOffset, 0, null, blockRange) == 0)
            {
                int idx = mLineManager.getLineInfo(currOffset, lineInfo);
                // Lines are skipped while the target y lies below them. The skipping stops at the
                // last line and at the block end, so a y below the block lands on its last line.
                while (lineInfo.height + currY < desiredDocY &&
                       idx + 1 < mLineManager.size() &&
                       lineInfo.endOffset < blockRange.endOffset)
                {
                    currY += lineInfo.height;
                    idx++;
                    mLineManager.getLineInfoByIdx(idx, lineInfo);
                }

                initRenderParams(renderParams, lineInfo.startOffset);
                renderParams.endOffset = lineInfo.endOffset;
                done = true;
                int offset = mRenderEngine.getCharAtPos(renderParams, false, desiredDocX);
                int slidOffset = slideToEditableOffset(offset, 0, true);
                // The slid offset is used only while it stays inside this block.
                if (slidOffset <= blockRange.endOffset)
                {
                    mCurrentSelection.startOffset = slidOffset;
                    mCurrentSelection.endOffset = slidOffset;
                }
                else
                {
                    // The slid offset went past the block; try again and, if that lands
                    // before the block, continue with the next block.
                    int slidOffset1 = slideToEditableOffset(offset, 0, true);
                    if (slidOffset1 < blockRange.startOffset)
                    {
                        // Set up the loop to try again.
                        done = false;
                        currOffset = blockRange.endOffset;
                    }
                    else
                    {
                        mCurrentSelection.startOffset = slidOffset1;
                        mCurrentSelection.endOffset = slidOffset1;
                    }
                }

                if (done)
                {
                    // Horizontal scroll is reset only when the cursor lands in text.
                    forceToLeft = true;
                }
            }
            else
            {
                ParaBounds paraBounds = (ParaBounds)mObjectPool.getInstance(3);
                DataRange rowRange = (DataRange)mObjectPool.getInstance(0);
                // These are released at the end of each pass, so each pass takes fresh ones.
                RowFormat rowFormat = (RowFormat)mObjectPool.getInstance(8);

                mDataProvider.getRowInfo(currOffset, 1, rowRange, rowFormat);
                mDataProvider.getParaInfo(rowRange.endOffset - 1, paraBounds, null);

                // Walk the rows until an editable row reaches the desired y position.
                while ((!mDataProvider.getEditableRange(rowRange.endOffset - 1, null) ||
                        paraBounds.height + currY < desiredDocY) &&
                       rowRange.endOffset < blockRange.endOffset)
                {
                    // Negative heights add nothing to the running y.
                    currY += paraBounds.height > 0 ? paraBounds.height : 0;
                    mDataProvider.getRowInfo(rowRange.endOffset, 1, rowRange, rowFormat);
                    mDataProvider.getParaInfo(rowRange.endOffset - 1, paraBounds, null);
                }

                if (mDataProvider.getEditableRange(rowRange.endOffset - 1, null) &&
                        paraBounds.height + currY >= desiredDocY)
                {
                    done = true;
                    // A hit in a row turns on cell mode, and a whole cell range becomes the
                    // selection.
                    mInCellMode = done;

                    int cellIdx = rowFormat.cellCount - 1;

                    if (!getCellRangeNearPixelPos(rowRange.startOffset, desiredDocX, 1, mCurrentSelection))
                    {
                        // No cell near the position; fall back to the last non-merged cell.
                        cellIdx = slideToNonMergedCell(rowFormat, cellIdx, true, true);
                        mDataProvider.getCellRangeFromCellIndex(rowRange.startOffset, 1, cellIdx, mCurrentSelection);
                    }
                }
                else
                {
                    currOffset = blockRange.endOffset;
                }
                mObjectPool.releaseInstance(rowRange);
                mObjectPool.releaseInstance(rowFormat);
                mObjectPool.releaseInstance(paraBounds);
            }
        }
        mSelectionTableLevel = -1;

        mObjectPool.releaseInstance(renderParams);
        mObjectPool.releaseInstance(blockRange);
        mObjectPool.releaseInstance(lineInfo);
        mObjectPool.releaseInstance(loc);

        // Now go set the selection.
        mSelectionChanger.setSelection(mCurrentSelection.startOffset, mCurrentSelection.endOffset, 1);

        // After dropping the cursor into text, scroll back to the left edge.
        if (forceToLeft && mScrollXPos > 0)
        {
            mScrollXPos = 0;
            // Only the scroll changed, so a full redraw is needed.
            draw();
        }
    }


    /**
     * This refreshes the selection, handles a deletion or else domains 0 to 4 in order,
     * recalculates window start pixels, then shows the selection or restores the active window.
     */
    private synchronized void updateAfterDataChange(DataChangeMessage dataChangeMessage)
    {
        VerticalBlockLocation loc = (VerticalBlockLocation)mObjectPool.getInstance(11);
        DataRange dataRange = (DataRange)mObjectPool.getInstance(0);
        ParaBounds paraBounds = (ParaBounds)mObjectPool.getInstance(3);

        int activeWindow = mActiveWindowIdx;
        boolean noNeedToShow = false;
        int domain = 0;

        int textBoxChangeIdx = 0;
        int runningDelta = 0;

        mSelectionTableLevel = -1;

        // Update the current selection
        mDataProvider.getSelection(mCurrentSelection);
        mCurrentNormSelection.copy(mCurrentSelection);
        mCurrentNormSelection.normalize();

        int numTextBoxChngs = dataChangeMessage.getNumTextboxChanges();

        // First, poison the already open windows
        for (int i = 0; i < mWindows.length; ++i)
        {
            // A startPixel of -1 marks the window for recalculation in the final loop. That loop
            // runs after every offset shift is done.
            if (mWindows[i] != null)
            {
                mWindows[i].startPixel = -1;
            }
        }

        DataChange change;

        // First, if something was deleted, handle that
        if (dataChangeMessage.getDataChangeByDomain(-2, 0, false) != null)
        {
            // There is only one of these so don't bother messing with loops
            // Also, it simply invalidates the looking for the heights.
            change = dataChangeMessage.getDataChangeByDomain(-2, 0, false);

            mLineManager.invalidateLines(change.preEditAffectedStart, change.characterDelta);
            invalidateViewBlocks(change.preEditAffectedStart - 1, change.characterDelta);


            // Now, go fix any windows; the other domains are skipped.
            domain = 5;
            for (int i = 0; i < mWindows.length; ++i)
            {
                if (mWindows[i] != null)
                {
                    // Only bounds at or after the deleted span's end move. For example, with end
                    // 100 and delta -20, a start of 150 becomes 130.
                    if (mWindows[i].startOffset >= change.preEditAffectedEnd)
                    {
                        mWindows[i].startOffset += change.characterDelta;
                    }
                    if (mWindows[i].endOffset >= change.preEditAffectedEnd)
                    {
                        mWindows[i].endOffset += change.characterDelta;
                    }
                }


            }

            noNeedToShow = true;
        }

        // Now, do the other changes
        while (domain <= 4)
        {
            change = null;

            // Domains 0 to 3 give at most one change each. Domain 4 walks the textbox changes.
            if (domain != 4)
            {
                change = dataChangeMessage.getDataChangeByDomain(domain, 0, false);
            }
            else if (textBoxChangeIdx < numTextBoxChngs)
            {
                change = dataChangeMessage.getTextboxChangeByIndex(textBoxChangeIdx);
            }

            if (change != null)
            {
                // Pre-edit positions are moved by the deltas of the changes already applied, so
                // they refer to the current text. For example, after a first change of +5, a start
                // of 200 becomes 205.
                change.preEditAffectedEnd += runningDelta;
                change.preEditAffectedStart += runningDelta;
                change.preEditAffectedParaStart += runningDelta;
                change.preEditAffectedParaEnd += runningDelta;

                // The lines in multiple textboxes can change, so we need a running tally for that
                runningDelta += change.characterDelta;

                int windowIdx = findWindow(domain, change.preEditAffectedStart);

                resetCursorXPos();
                resetCursorYPos();

                // If there is an open window for this, set up things.
                if (windowIdx >= 0)
                {
                    // The window is activated only if its domain still exists. The handlers below
                    // rely on mActiveWindow.
                    if (mDataProvider.doesDomainExist(domain))
                    {
                        setActiveWindow(windowIdx);
                        mDataProvider.getVerticalBlockByCharOffset(mActiveWindow.startOffset, 0, 0, loc);
                        mActiveWindow.startPixel = loc.startPixel;
                    }
                }

                if ((change.flags & 0x40) != 0)
                {
                    change.preEditAffectedParaStart--;
                }

                // Now, figure out what to do about this change
                // Can we special case this?
                if (change.domain == 4 &&
                    (change.flags & 0x20) != 0)
                {
                    // We can do some specialized invalidation.
                    mLineManager.invalidateLines(change.preEditAffectedStart, change.characterDelta);

                    invalidateViewBlocks(change.preEditAffectedParaStart, change.characterDelta);

                    mDataProvider.setParaHeight(change.postEditAffectedStart, 0);
                    mLineManager.addLineHeight(change.postEditAffectedStart, change.postEditAffectedStart + 1, 0);

                    paraBounds.startOffset = change.postEditAffectedStart;
                    paraBounds.endOffset = paraBounds.startOffset + 1;

                    addViewBlock(paraBounds, 0, 0, 0);
                }
                else
                {
                    // Flag 0x10 takes the full repagination path.
                    if ((change.flags & 0x10) != 0)
                    {
                        handleComplexDataChange(change, windowIdx);
                    }
                    else
                    {
                        handleSimpleDataChange(change, windowIdx);
                    }

                    // check the textbox size
                    if (change.domain == 4)
                    {
                        // If the textbox's height is invalid, reset it.
                        mDataProvider.getTextboxRangeByOffset(change.postEditAffectedStart, paraBounds);
                        mDataProvider.getParaInfo(paraBounds.endOffset, paraBounds, null);
                        if (paraBounds.height < 0)
                        {
                            mDataProvider.setParaHeight(paraBounds.startOffset, 0);
                            addViewBlock(paraBounds, 0, 0, 0);
                            // add line height to prevent invalidateLine caches from complaining about total height not
                            // matching the total number of chars.
                            mLineManager.addLineHeight(paraBounds.startOffset, paraBounds.endOffset, 0);
                        }               // Check for invalid paragraph height.
                    }           // if textbox is included in change.
                }

                // Fix up the windows
                for (int i = 0; i < mWindows.length; ++i)
                {
                    if (mWindows[i] != null)
                    {
                        // Unlike the deletion pass, both ends move, and only for windows that
                        // start strictly after the change.
                        if (change.preEditAffectedStart < mWindows[i].startOffset)
                        {
                            mWindows[i].startOffset += change.characterDelta;
                            mWindows[i].endOffset += change.characterDelta;
                        }
                    }
                }

                if (change.domain > 0 &&
                    mDataProvider.getDomain(change.postEditAffectedEnd) == -2 )
                {
                    // The char after the change is in the deleted domain; invalidate it.
                    dataRange.startOffset = change.postEditAffectedEnd;
                    dataRange.endOffset = dataRange.startOffset + 1;
                    addViewBlock(dataRange, 0, 0, 0);

                    mDataProvider.setParaHeight(change.postEditAffectedEnd, 0);
                    mLineManager.addLineHeight(change.postEditAffectedEnd, change.postEditAffectedEnd + 1,  0);
                }

            }

            // Domain stays at 4 until every textbox change has been handled. It then becomes 5 and
            // the loop ends.
            if (domain == 4 && (textBoxChangeIdx + 1) < numTextBoxChngs)
            {
                textBoxChangeIdx++;     // We've got more textbox changes to take care of.
            }
            else
            {
                domain++;
            }
        }

        // Now, do any work for windows we needed to update
        for (int i = 0; i < mWindows.length; ++i)
        {
            // Windows whose domain no longer exists keep -1.
            if (mWindows[i] != null && mWindows[i].startPixel < 0 && mDataProvider.doesDomainExist(mWindows[i].domain))
            {
                mDataProvider.getVerticalBlockByCharOffset(mWindows[i].startOffset, 0, 0, loc);
                mWindows[i].startPixel = loc.startPixel;
            }
        }
        mObjectPool.releaseInstance(paraBounds);
        mObjectPool.releaseInstance(dataRange);
        mObjectPool.releaseInstance(loc);

        // Bit 1 of the message flags also stops the selection from being shown.
        if (noNeedToShow || (dataChangeMessage.mFlags & 1) != 0)
        {
            noNeedToShow = true;
        }
        else
        {
            noNeedToShow = false;
        }

        if (!noNeedToShow)
        {
            int showSelectionType;

            switch (dataChangeMessage.mDataChangeType)
            {
                case 2:
                case 5:
                case 6:
                    showSelectionType = 1;
                    break;

                default:
                    showSelectionType = 2;
                    break;
            }

            sendShowSelectionMessage(showSelectionType);
        }
        else
        {
            // Make sure to reset our active window if we didn't need to
            // scroll the active selection into view.
            setActiveWindow(activeWindow);
        }
    }

    /**
     * This invalidates from the paragraph start, repaginates the visible paragraphs around the
     * change, rewraps sub-document references, then updates the window and scroll.
     */
    private void handleComplexDataChange(DataChange dataChange, int windowIdx)
    {
        DataRange dataRange = (DataRange)mObjectPool.getInstance(0);
        DataRange domainRange = (DataRange)mObjectPool.getInstance(0);
        DataRange prevRange = (DataRange)mObjectPool.getInstance(0);

        mDataProvider.getDomainRange(dataChange.domain, domainRange);

        // Invalidate the affected lines.
        mLineManager.invalidateLines(dataChange.preEditAffectedParaStart, dataChange.characterDelta);
        invalidateViewBlocks(dataChange.preEditAffectedParaStart, dataChange.characterDelta);
        clearCache();

        // Get the height information about the affected data range
        mDataProvider.getVisibleParagraphBounds(dataChange.postEditAffectedStart, dataRange);
        int paginateStart = dataRange.startOffset;

        // If the range just before the change ends exactly at the change start, its height is
        // cleared and pagination starts one character earlier so it is laid out again. The first
        // test keeps start - 1 inside the domain.
        if (dataChange.postEditAffectedStart > domainRange.startOffset &&
            getFullDataRange(dataChange.postEditAffectedStart - 1, 0, null, prevRange) == 1 &&
            prevRange.endOffset == dataChange.postEditAffectedStart)
        {
            mDataProvider.setParaHeight(dataChange.postEditAffectedStart - 1, -1);
            paginateStart--;
        }

        // For an empty post-edit range, dataRange still holds the start's paragraph, so pagination
        // ends there.
        if (dataChange.postEditAffectedStart != dataChange.postEditAffectedEnd)
        {
            if (dataChange.postEditAffectedEnd < domainRange.endOffset)
            {
                int dataType = getFullDataRange(dataChange.postEditAffectedEnd, 0,
                        null, dataRange);

                if (dataType == 0)
                {
                    mDataProvider.getVisibleParagraphBounds(dataChange.postEditAffectedEnd, dataRange);
                    mDataProvider.setParaHeight(dataRange.endOffset - 1, -1);
                }

            }
            else
            {
                // We're at then end, so use the domain truncated range
                mDataProvider.getVisibleParagraphBounds(dataChange.postEditAffectedEnd - 1, dataRange);
            }
        }
        int paginateEnd = dataRange.endOffset;

        paginate(paginateStart, paginateEnd);

        // Also, make sure we invalidate any referenced objects.
        if (dataChange.affectedSubDocReferences != null && dataChange.affectedSubDocReferences.size() > 0)
        {
            // One zero-delta, one-character change is reused for every reference, so only wrapping
            // is redone.
            DataChange fakeChange = new DataChange();
            int size = dataChange.affectedSubDocReferences.size();
            for ( int i = 0; i < size; i++ )
            {
                mRenderEngine.invalidateLineCache();

                fakeChange.characterDelta = 0;
                fakeChange.preEditAffectedStart = dataChange.affectedSubDocReferences.elementAt(i);
                fakeChange.preEditAffectedEnd = fakeChange.preEditAffectedStart + 1;
                fakeChange.postEditAffectedStart = fakeChange.preEditAffectedStart;
                fakeChange.postEditAffectedEnd = fakeChange.preEditAffectedEnd;

                updateLineWrapping(fakeChange, mSelectionRects[0]);
            }
            mSelectionRects[0].set(0, mScrollYPos, mOffscreenWidth, mOffscreenHeight);	// make sure there isn't empty space at the bottom.
            mWrapUpdateShift = 0; // don't allow that scrolling through to redraw the bottom.
        }

        // Check the window and active doc
        if (windowIdx >= 0 && mDataProvider.doesDomainExist(dataChange.domain))
        {
            mActiveWindow.endOffset += dataChange.characterDelta;

            // Textboxes are measured by their start offset, and other domains by domain.
            mActiveWindow.numPixels = mActiveWindow.domain != 4 ?
                        mDataProvider.getNumPixels(mActiveWindow.domain) :
                        getNumPixelsForTextbox(mActiveWindow.startOffset);

            // Check if there are any window things to do
            if (mActiveWindow.endOffset <= mActiveWindow.startOffset )
            {
                closeWindow(windowIdx);
                setActiveWindow(windowIdx - 1);
            }
            else
            {
                // Handle scrolls, etc here.
                if (mActiveWindow.numPixels > mOffscreenHeight &&
                        mActiveWindow.numPixels < mScrollYPos + mOffscreenHeight)
                {
                    mScrollYPos = mActiveWindow.numPixels - mOffscreenHeight;
                }
                else if (mActiveWindow.numPixels <= mOffscreenHeight)
                {
                    if (mScrollYPos > 0)
                        mScrollYPos = 0;
                }

                if (windowIdx >= 0)
                {
                    draw(windowIdx);
                }
            }
        }

        mObjectPool.releaseInstance(prevRange);
        mObjectPool.releaseInstance(dataRange);
        mObjectPool.releaseInstance(domainRange);
    }

    private void handleSimpleDataChange(DataChange dataChange, int windowIdx)
    {
        // These alias the shared scratch rects. updateLineWrapping fills affectedRect in document
        // coordinates.
        XYRect affectedRect = mSelectionRects[0];
        XYRect shiftRect = mSelectionRects[1];

        mRenderEngine.invalidateLineCache();

        // Update the wrapping on this change and get the area that was effected
        updateLineWrapping(dataChange, mSelectionRects[0]);

        // Also, make sure we invalidate any referenced objects.
        if (dataChange.affectedSubDocReferences != null && dataChange.affectedSubDocReferences.size() > 0)
        {
            DataChange fakeChange = new DataChange();
            int size = dataChange.affectedSubDocReferences.size();
            for ( int i = 0; i < size; i++ )
            {
                mRenderEngine.invalidateLineCache();

                fakeChange.characterDelta = 0;
                fakeChange.preEditAffectedStart = dataChange.affectedSubDocReferences.elementAt(i);
                fakeChange.preEditAffectedEnd = fakeChange.preEditAffectedStart + 1;
                fakeChange.postEditAffectedStart = fakeChange.preEditAffectedStart;
                fakeChange.postEditAffectedEnd = fakeChange.preEditAffectedEnd;

                // Update the wrapping on this change and get the area that was effected
                updateLineWrapping(fakeChange, affectedRect);
            }
            affectedRect.set(0, mScrollYPos, mOffscreenWidth, mOffscreenHeight);	// make sure there isn't empty space at the bottom.
            mWrapUpdateShift = 0; // don't allow that scrolling through to redraw the bottom.
        }

        // Downconvert the affectedRect to the portion on screen.
        int drawStart = affectedRect.y;
        affectedRect.y -= mScrollYPos;

        if (windowIdx >= 0 && mDataProvider.doesDomainExist(dataChange.domain))
        {
            mActiveWindow.endOffset += dataChange.characterDelta;
            mActiveWindow.numPixels = mDataProvider.getNumPixels(mActiveWindow.domain);

            // Check if there are any window things to do
            if (mActiveWindow.endOffset <= mActiveWindow.startOffset )
            {
                closeWindow(windowIdx);
                setActiveWindow(windowIdx - 1);
            }
            else if (mActiveWindow.numPixels < mScrollYPos + mOffscreenHeight &&
                     mScrollYPos > 0)
            {
                // we have to shrink the active window, which requires special handling
                mScrollYPos = Math.max(0, mActiveWindow.numPixels - mOffscreenHeight);
                draw(windowIdx);
            }
            else if ((dataChange.flags & 8) == 0 &&
                     (dataChange.flags & 2) == 0 &&
                     (dataChange.flags & 1) == 0 &&
                     (dataChange.flags & 4) == 0)
            {
                // The shifted area starts where the old bottom of the changed band was, before the
                // wrap moved it. For example, with affected y 100, height 40 and shift 20, it
                // starts at 120 and runs to the bottom of the screen.
                shiftRect.y = affectedRect.Y2() - mWrapUpdateShift;
                shiftRect.x = 0;
                shiftRect.height = mOffscreenHeight - shiftRect.y;
                shiftRect.width = mOffscreenWidth;

                if (shiftRect.height > 0 && mWrapUpdateShift != 0)
                {
                    shiftArea(shiftRect, 0, mWrapUpdateShift);
                }

                if (affectedRect.Y2() > mOffscreenHeight)
                {
                    affectedRect.height = mOffscreenHeight - affectedRect.y;
                }

                // This clips the part above the screen. drawStart moves down by the amount cut off
                // so it still matches the new top. For example, y -30, height 50 and drawStart 270
                // become y 0, height 20 and drawStart 300.
                if (affectedRect.y < 0)
                {
                    drawStart = drawStart - affectedRect.y;
                    affectedRect.height = Math.max(0, affectedRect.height + affectedRect.y);
                    affectedRect.y = 0;
                }

                draw(affectedRect, drawStart);
                // A negative shift means content moved up and left a strip of that height empty at
                // the bottom. The strip is redrawn at its document y, which is its screen y plus
                // the scroll. For example, with shift -25 and height 320, the strip is y 295,
                // height 25.
                if (mWrapUpdateShift < 0)
                {
                    XYRect drawRect = (XYRect) mObjectPool.getInstance(12);

                    mWrapUpdateShift = -mWrapUpdateShift;
                    drawRect.set(0, mOffscreenHeight - mWrapUpdateShift, mOffscreenWidth, mWrapUpdateShift);
                    draw(drawRect, drawRect.y + mScrollYPos);
                    mObjectPool.releaseInstance(drawRect);
                }
            }
            else
            {
                // Handle scrolls, etc here.
                setActiveWindow(windowIdx);

                // Only the top is clipped here. The whole window is redrawn if anything is
                // visible.
                if (affectedRect.y < 0)
                {
                    affectedRect.height = affectedRect.height + affectedRect.y;
                    affectedRect.y = 0;
                }

                if (affectedRect.height > 0)
                {
                    draw(windowIdx);
                }
            }
        }
        // The shift is used up, so the next update starts from zero.
        mWrapUpdateShift = 0;
    }
}

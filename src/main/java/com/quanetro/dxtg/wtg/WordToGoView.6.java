package com.quanetro.dxtg.wtg;
import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.glue.XYRect;
import com.quanetro.dxtg.wtg.wtgfile.RowFormat;

public final class WordToGoView implements Listener
{
    private boolean mCurrRevisionValid;
    private int mOffscreenHeight;

    private PaginationThread mPaginationThread;

    private LineManager mLineManager = new LineManager();

    private FieldInfo mFieldInfo = new FieldInfo();

    // currentSelection - the selection extents exactly as specified
    // currentNormSelection - the normalized selection extents
    // selectionTableLevel - the table level of the selection, 0 outside of tables
    // if the selection is in a table, inCellMode - whether the selection is actually representing the cell or a range within the cell
    private DataRange mCurrentSelection = new DataRange();
    private DataRange mCurrentNormSelection = new DataRange();
    private int mSelectionTableLevel = -1;
    private boolean mInCellMode = false;

    private int mZoomLevel = 1000;
    private boolean mCompressTables = false;

    private WordToGoObjectPool mObjectPool = null;

    private int mActiveWindowIdx = -1;
    private int mFocusWindowIdx = -1;
    private ViewWindow mActiveWindow = null;
    private ViewWindow[] mWindows = new ViewWindow[2];
    private XYRect mVertScrollbar = null;
    private XYRect mHorzScrollbar = null;
    
    private int mScrollYPos = 0;
    private int mScrollXPos = 0;

    private DataProvider mDataProvider;
    private SelectionChanger mSelectionChanger;
    private ListenerManager mListenerManager;
    private CanvasManager mCanvasManager;
    private CanvasManager mPaginationCanvasManager;
    private RenderEngine mRenderEngine;

    private static class ViewWindow
    {
        public int domain = 0;
        public String title = null;
        public XYRect titleBar = new XYRect();
        public XYRect location = new XYRect();
        public int startOffset = -1;
        public int endOffset = -1;
        public XYRect vertScrollbar = new XYRect();
        public XYRect horzScrollbar = new XYRect();
        public int scrollableWidth = 0;
        public int scrollYPos = 0;
        public int scrollXPos = 0;
        public int cursorXPos = -1;
        public int cursorYPos = -1;
        public int startPixel = 0;
        public int numPixels = 0;
        public boolean focus = false;

        public boolean contains(int x, int y)
        {
            return (location.contains(x, y) || vertScrollbar.contains(x, y) || horzScrollbar.contains(x, y));
        }
    }

    private int getNumPixelsForTextbox(
        int textBoxOffset)
    {
        DataRange tbRange = (DataRange) mObjectPool.getInstance(0);
        DataRange range = (DataRange) mObjectPool.getInstance(0);
        DataRange blockRange = (DataRange) mObjectPool.getInstance(0);
        ParaBounds paraBounds = (ParaBounds) mObjectPool.getInstance(3);

        int dataType;
        int height;

        height = 0;

        mDataProvider.getTextboxRangeByOffset(textBoxOffset, tbRange);

        range.startOffset = tbRange.startOffset;

        while (range.startOffset < tbRange.endOffset)
        {
            // Each pass bounds getDataRange by the textbox end again, because the previous call
            // narrowed range.endOffset to one block.
            range.endOffset = tbRange.endOffset;

            dataType = mDataProvider.getDataRange(range.startOffset, 0, range);

            blockRange.startOffset = range.startOffset;

            // Add up the heights of the paragraphs in the block
            //
            while (blockRange.startOffset < range.endOffset)
            {
                if (dataType == 0)
                {
                    mDataProvider.getVisibleParagraphBounds(blockRange.startOffset, blockRange);
                }
                else
                {
                    mDataProvider.getRowInfo(blockRange.startOffset, 1, blockRange, null);
                }

                // The height is read at the last character of the block, since endOffset is
                // exclusive.
                mDataProvider.getParaInfo(blockRange.endOffset - 1, paraBounds, null);

                height += paraBounds.height;

                // Progress depends on the provider returning an endOffset past startOffset; an
                // empty block would not advance.
                blockRange.startOffset = blockRange.endOffset;
            }

            range.startOffset = range.endOffset;
        }

        mObjectPool.releaseInstance(tbRange);
        mObjectPool.releaseInstance(range);
        mObjectPool.releaseInstance(blockRange);
        mObjectPool.releaseInstance(paraBounds);

        return (height);
    }

    private void closeWindow(
        int idx)
    {
        // The space freed is the closed window's content, title bar and horizontal scrollbar. It
        // goes to the window above it, so idx must be at least 1.
        int height = mWindows[idx].location.height + mWindows[idx].titleBar.height + mWindows[idx].horzScrollbar.height;

        mWindows[idx - 1].location.height += height;
        mWindows[idx - 1].vertScrollbar.height += height;
        // The horizontal scrollbar moves down by the same amount so it stays at the bottom of the
        // enlarged window.
        mWindows[idx - 1].horzScrollbar.y += height;
        mWindows[idx] = null;

        if (idx == mActiveWindowIdx)
        {
            setActiveWindow(idx - 1);
        }
        else
        {
            mOffscreenHeight += height;
        }

        // The else branch redraws window idx - 1 directly, because it would not otherwise be drawn
        // here after growing.
        if (idx == mFocusWindowIdx)
        {
            setFocusWindow(idx - 1);
        }
        else
        {
            draw(idx - 1);
        }
    }

    private int findWindow(
        int domain,
        int textBoxOffset)
    {
        for (int i = 0; i < mWindows.length; ++i)
        {
            if ((mWindows[i] != null) && (mWindows[i].domain == domain))
            {
                // For a textbox, we need to compare stored offsets as there may
                // be multiple textbox windows open at a time.
                //
                if (domain == 4)
                {
                    // The end offset is exclusive, so a textbox starting exactly at another
                    // window's end does not match it.
                    if ((textBoxOffset >= mWindows[i].startOffset) && (textBoxOffset < mWindows[i].endOffset))
                    {
                        return i;
                    }
                }
                else
                {
                    return i;
                }
            }
        }

        // Returns the first matching slot, or -1 when no window shows that domain.
        return -1;
    }

    private void pushWindow()
    {
        // The clip includes the scrollbar widths so scrollbars are drawn inside it. Every push
        // must be matched by popWindow while mActiveWindow is unchanged.
        mCanvasManager.pushClipRect(mActiveWindow.location.x, mActiveWindow.location.y,
            mActiveWindow.location.width + mVertScrollbar.width, mActiveWindow.location.height + mHorzScrollbar.height);

        mCanvasManager.translate(mActiveWindow.location.x, mActiveWindow.location.y);
    }

    private void popWindow()
    {
        // The translation is undone before the clip is popped, which reverses the order used in
        // pushWindow.
        mCanvasManager.translate(-mActiveWindow.location.x, -mActiveWindow.location.y);

        mCanvasManager.popClipRect();
    }

    private void getSelection()
    {
        int charToCheck;
        int dataType;

        DataRange dataRange = (DataRange) mObjectPool.getInstance(0);
        DataRange cellRange = (DataRange) mObjectPool.getInstance(0);

        // Initialize our selection range.
        //
        mDataProvider.getSelection(mCurrentSelection);
        mCurrentNormSelection.copy(mCurrentSelection);
        mCurrentNormSelection.normalize();
        mSelectionTableLevel = 0;
        mInCellMode = false;

        // Check the cell containment for each table level.  If there is a level where
        // the selection is in the row but not in a particular cell, break
        // out of the loop.
        //
        for (;;)
        {
            charToCheck = getCharToCheck(mCurrentSelection);
            dataType = getFullDataRange(charToCheck, mSelectionTableLevel, ((mSelectionTableLevel > 0) ? cellRange : null), dataRange);

            if ((dataType != 0) &&
                    (mCurrentNormSelection.startOffset >= dataRange.startOffset) &&
                    (mCurrentNormSelection.endOffset <= dataRange.endOffset))
            {
                mDataProvider.getCellRange(charToCheck, mSelectionTableLevel + 1, cellRange);

                if ((mCurrentNormSelection.startOffset == cellRange.startOffset) &&
                        (mCurrentNormSelection.endOffset == cellRange.endOffset))
                {
                    mInCellMode = true;
                    break;
                }
                else if ((mCurrentNormSelection.startOffset >= cellRange.startOffset) &&
                        (mCurrentNormSelection.endOffset <= cellRange.endOffset))
                {
                    mSelectionTableLevel++;
                }
                else
                {
                    break;
                }
            }
            else
            {
                break;
            }
        }

        mObjectPool.releaseInstance(dataRange);
        mObjectPool.releaseInstance(cellRange);
    }

    private void reset()
    {
        // Zoom and table compression are set before the caches are cleared, so the new layout uses
        // them.
        mRenderEngine.setZoom(mZoomLevel);
        mRenderEngine.setTableCompress(mCompressTables);
        clearVerticalBlockWidths();
        clearCache();

        mDataProvider.resetViewData();
        mLineManager.reset();

        resetCursorXPos();
        resetCursorYPos();

        // Reset the scrollbar offsets
        mScrollXPos = -1;
        mScrollYPos = -1;

        // The selection is re-read before the windows are rebuilt, and setActiveWindow and
        // setFocusWindow run afterwards.
        getSelection();

        for (int i = 0; i < mWindows.length; ++i)
        {
            mWindows[i] = null;
        }

        mActiveWindowIdx = -1;
        mFocusWindowIdx = -1;
        // After a reset there is one window covering the whole canvas; setMaxGraphicHeights reads
        // it.
        mWindows[0] = createWindow(0, 0, 0, 0, mCanvasManager.getWidth(), mCanvasManager.getHeight());

        setMaxGraphicHeights(mWindows[0]);

        setActiveWindow(0);

        setFocusWindow(0);

        mCurrRevisionValid = false;
    }

    private void setMaxGraphicHeights(ViewWindow fullWindow)
    {
        // Margin subtracted from both maximum graphic heights.
        final int PIXEL_BUFFER = 8;
        // With a window height of 400, the main limit is 320 - 8 = 312. With a canvas of 400, a
        // scrollbar of 10, an empty title bar and getTitleBarHeight() of 16, the sub-domain limit
        // is 400 - 200 - 10 - 0 - 10 - 20 - 8 = 152.
        int mainDomainWindowHeight = (fullWindow.location.height * 8) / 10;
        int fullSubDomainHeight = mCanvasManager.getHeight() - (fullWindow.location.height / 2) - fullWindow.horzScrollbar.height
        - fullWindow.titleBar.height;
        int subDomainWindowHeight = fullSubDomainHeight - fullWindow.horzScrollbar.height - (mCanvasManager.getTitleBarHeight() + 4);

        mCanvasManager.setMaxGraphicHeights(mainDomainWindowHeight - PIXEL_BUFFER, subDomainWindowHeight - PIXEL_BUFFER);
        mPaginationCanvasManager.setMaxGraphicHeights(mainDomainWindowHeight - PIXEL_BUFFER, subDomainWindowHeight - PIXEL_BUFFER);
    }

    private void moveIntoCell()
    {
        DataRange range = (DataRange) mObjectPool.getInstance(0);

        // A width of 0 means there is no cell to enter, and the selection is left unchanged.
        int width = getCellWidthAndRange(mCurrentNormSelection.startOffset, mSelectionTableLevel + 1, null);

        if (width > 0)
        {
            resetCursorXPos();

            mCurrentSelection.startOffset = mCurrentNormSelection.startOffset;
            // The selection collapses to a caret at the start of the old selection before the
            // level is raised.
            mCurrentSelection.endOffset = mCurrentSelection.startOffset;

            mSelectionTableLevel++;

            range.startOffset = 0;
            range.endOffset = -1;

            int dataType = mDataProvider.getDataRange(mCurrentSelection.startOffset, mSelectionTableLevel, range);
            mInCellMode = false;

            // When the new level is itself a row, the whole next-level cell becomes the selection
            // in cell mode instead of a caret.
            if (dataType == 1)
            {
                mInCellMode = true;
                mDataProvider.getCellRange(mCurrentSelection.startOffset, mSelectionTableLevel + 1, mCurrentSelection);
            }

            mSelectionChanger.setSelection(mCurrentSelection.startOffset, mCurrentSelection.endOffset, 1);

            sendShowSelectionMessage(5);
        }

        mObjectPool.releaseInstance(range);
    }

    private void moveOutOfCell()
    {
        resetCursorXPos();

        // The cell range is taken at the level before the decrement, so this line must stay ahead
        // of mSelectionTableLevel--.
        mDataProvider.getCellRange(mCurrentNormSelection.startOffset, mSelectionTableLevel, mCurrentSelection);
        mCurrentNormSelection.copy(mCurrentSelection);
        mSelectionTableLevel--;

        mSelectionChanger.setSelection(mCurrentSelection.startOffset, mCurrentSelection.endOffset, 1);
        mInCellMode = true;

        sendShowSelectionMessage(5);
    }

    private int slideToEditableOffset(
        int offset,
        int tableLevel,
        boolean slideLeft)
    {
        DataRange dataRange = (DataRange) mObjectPool.getInstance(0);

        int offsetInternal;

        // if at the end of the window, immediately subtract 1 to get the the actual character to the left of the tap
        if (offset == mActiveWindow.endOffset)
        {
            offsetInternal = offset - 1;
        }
        else
        {
            offsetInternal = offset;
        }

        if (!(mDataProvider.getEditableRange(offsetInternal, dataRange)))
        {
            // This compares the caller's offset, not offsetInternal. An offset already at the
            // start of the non-editable range stays where it is.
            if (offset != dataRange.startOffset)
            {
                offsetInternal = slideLeft ? dataRange.startOffset : dataRange.endOffset;
            }
            else
            {
                offsetInternal = offset;
            }
        }

        mObjectPool.releaseInstance(dataRange);

        return (offsetInternal);
    }

    /**
     * return true if the insertion point lies in a hidden, non-editable last line of the text block
     */
    private boolean isInsertionPointInTrailingHiddenText(
        DataRange selection,
        DataRange textBlockRange)
    {
        boolean isInTrailingHiddenText = false;

        DataRange editableRange = (DataRange) mObjectPool.getInstance(0);
        LineInfo lineInfo = (LineInfo) mObjectPool.getInstance(9);

        // Only a caret (empty selection) can be in trailing hidden text.
        if (selection.startOffset == selection.endOffset)
        {
            int insertionPoint = selection.endOffset;
            // The non-editable range must start inside the block and reach its end.
            if (!mDataProvider.getEditableRange(insertionPoint, editableRange) && (editableRange.startOffset < textBlockRange.endOffset)
                    && (editableRange.endOffset >= textBlockRange.endOffset))
            {
                mLineManager.getLineInfo(textBlockRange.endOffset - 1, lineInfo);

                if ((editableRange.startOffset <= lineInfo.startOffset) && isRangeHidden(lineInfo.startOffset, lineInfo.endOffset))
                {
                    if ((insertionPoint >= lineInfo.startOffset) && (insertionPoint < lineInfo.endOffset))
                    {
                        isInTrailingHiddenText = true;
                    }
                }
            }
        }
        mObjectPool.releaseInstance(editableRange);
        mObjectPool.releaseInstance(lineInfo);
        return isInTrailingHiddenText;
    }

    private boolean isRangeHidden(
        int startOffset,
        int endOffset)
    {
        boolean visible = false;

        DisplayableRange range = (DisplayableRange) mObjectPool.getInstance(14);

        int currOffset = startOffset;

        // Reversed bounds are swapped. An empty range counts as visible, so it is never reported
        // as hidden.
        if (startOffset > endOffset)
        {
            currOffset = endOffset;
            endOffset = startOffset;
        }

        if (currOffset == endOffset)
        {
            visible = true;
        }
        else
        {
            // The scan stops at the first displayable range.
            while (!visible && (currOffset < endOffset))
            {
                visible = mDataProvider.getDisplayableRange(currOffset, range);
                currOffset = range.endOffset;
            }
        }

        mObjectPool.releaseInstance(range);

        return !visible;
    }

    private void jumpForTapChar(
        int tapChar,
        int charOffset)
    {
        int currDomain = mDataProvider.getDomain(charOffset);

        DataRange range = (DataRange) mObjectPool.getInstance(0);

        // From the main domain the jump goes to the note, comment or textbox, with a caret at its
        // start. From any other domain it goes back to the reference in the main domain, selecting
        // one character.
        if (currDomain == 0)
        {
            getRangeInReferenceDomain(tapChar, charOffset, range);

            mSelectionChanger.setSelection(range.startOffset, range.startOffset, 1);
            sendShowSelectionMessage(4);
        }
        else
        {
            getRangeInMainDomain(tapChar, charOffset, range);
            showSelection(5, range, range);
        }

        mObjectPool.releaseInstance(range);
    }

    private void getRangeInReferenceDomain(
        int tapChar,
        int charOffset,
        DataRange range)
    {
        switch (tapChar)
        {
            case 1:
                mDataProvider.getEndnoteRange(charOffset, range);
                break;

            case 2:
                mDataProvider.getFootnoteRange(charOffset, range);
                break;

            case 3:
                mDataProvider.getCommentRange(charOffset, range);
                break;

            case 4:
                mDataProvider.getTextboxRange(charOffset, range);
                break;
        }
    }

    private void getRangeInMainDomain(
        int tapChar,
        int charOffset,
        DataRange range)
    {
        switch (tapChar)
        {
            case 1:
                range.startOffset = mDataProvider.getEndnoteReferenceOffset(charOffset);
                break;

            case 2:
                range.startOffset = mDataProvider.getFootnoteReferenceOffset(charOffset);
                break;

            case 3:
                range.startOffset = mDataProvider.getCommentReferenceOffset(charOffset);
                break;
        }

        range.endOffset = range.startOffset + 1;
    }

    private boolean handleFieldClick(
        int offset)
    {
        mDataProvider.getFieldInformation(offset, mFieldInfo);

        if (mFieldInfo.getFieldType() == 2)
        {
            // An internal link jumps only once pagination reaches 100 percent. Before that the
            // click is still reported as handled.
            if (mPaginationThread.getPercentComplete() == 100)
            {
                int bookmark = mFieldInfo.getInternalHyperlinkData();

                jumpToBookmark(bookmark);
            }
        }
        else if (mFieldInfo.getFieldType() == 1)
        {
            HyperlinkLaunchMessage msg = (HyperlinkLaunchMessage) mObjectPool
                .getInstance(16);

            msg.url = mFieldInfo.getExternalHyperlinkData();

            mListenerManager.broadcastMessage(4, msg);

            // The message goes back to the pool right after the broadcast, so listeners must not
            // keep it.
            mObjectPool.releaseInstance(msg);
        }
        else
        {
            // Returning false leaves the click to the caller for any other field type.
            return (false);
        }

        return (true);
    }

    private int getSelectedTapChar(
        int startOffset,
        int endOffset,
        DataRange tapCharRange)
    {
        DisplayableRange range = (DisplayableRange) mObjectPool.getInstance(14);
        boolean isField = false;
        int fieldOffset = 0;
        int numDisplayableChars = 0;
        int savedOffset = 0;
        int tapChar = 0;

        if (startOffset > endOffset)
        {
            int temp = endOffset;
            endOffset = startOffset;
            startOffset = temp;
        }

        for (int currOffset = startOffset; currOffset < endOffset; currOffset = range.endOffset)
        {
            if (mDataProvider.getDisplayableRange(currOffset, range))
            {
                // A field is noted only when the first displayable range has flag 2 set.
                if ((numDisplayableChars == 0) && ((range.flags & 2) != 0))
                {
                    isField = true;
                    fieldOffset = range.startOffset;
                }

                // Counts are clipped to the selection. With selection 10..12, displayable 8..11
                // and hidden 11..12, the count is min(12, 11) - max(10, 8) = 1 and savedOffset is
                // 10.
                savedOffset = Math.max(startOffset, range.startOffset);
                numDisplayableChars += Math.min(endOffset, range.endOffset) - savedOffset;
            }
        }

        if (numDisplayableChars == 1)
        {
            // The selected segment contains a single displayable character.  Check to
            // see if it is a tappable character.
            tapChar = mRenderEngine.getTapChar(mDataProvider, savedOffset);

            if (tapCharRange != null)
            {
                tapCharRange.startOffset = savedOffset;
                tapCharRange.endOffset = savedOffset + 1;
            }
        }

        if (isField && (tapChar == 0))
        {
            mDataProvider.getFieldInformation(fieldOffset, mFieldInfo);

            // The bounds compared here are the swapped ones, so a backward selection over the full
            // field also matches.
            if ((startOffset == mFieldInfo.getFieldStartOffset()) && (endOffset == mFieldInfo.getFieldEndOffset()))
            {
                // The selection is the full extents of the field.  If the field
                // has a known type, return the field tap character.
                if (mFieldInfo.getFieldType() != -1)
                {
                    if (tapCharRange != null)
                    {
                        tapCharRange.startOffset = startOffset;
                        tapCharRange.endOffset = endOffset;
                    }

                    tapChar = 6;
                }
            }
        }

        mObjectPool.releaseInstance(range);

        return (tapChar);
    }

    private int getCharToCheck(
        DataRange range)
    {
        // For a forward selection the last selected character is checked: 10..15 gives 14. A caret
        // at 12 gives 12, and a backward selection 15..10 gives 10; both of these yield endOffset.
        return ((range.startOffset < range.endOffset) ? (range.endOffset - 1) :
            ((range.startOffset > range.endOffset) ? range.endOffset : range.endOffset));
    }

    private int getFullDataRange(
        int charOffset,
        int tableLevel,
        DataRange restriction,
        DataRange range)
    {
        if (restriction != null)
        {
            range.startOffset = restriction.startOffset;
            range.endOffset = restriction.endOffset;
        }
        else
        {
            range.startOffset = 0;
            range.endOffset = -1;
        }

        return (mDataProvider.getDataRange(charOffset, tableLevel, range));
    }

    /**
     * step from currIdx in the given direction past cells whose flags mark them as merged;
     * returns -1 if the edge of the row is passed
     */
    private int slideToNonMergedCell(
        RowFormat rowFormat,
        int currIdx,
        boolean attemptCurrent,
        boolean left)
    {
        int idx = currIdx;

        // With attemptCurrent set, currIdx itself is tested first; otherwise the search starts one
        // cell over.
        if (!attemptCurrent)
        {
            if (left)
            {
                --idx;
            }
            else
            {
                ++idx;
            }
        }

        // The bounds test runs before cellFlags is indexed. A cell is skipped only when flag 1 is
        // set and flag 2 is clear. With flags [0,1,1,0], moving right from 0 gives 3.
        while (((left && (idx >= 0)) || (!left && (idx < rowFormat.cellCount))) && ((rowFormat.cellFlags[idx] & 1) != 0)
        && ((rowFormat.cellFlags[idx] & 2) == 0))
        {
            if (left)
            {
                --idx;
            }
            else
            {
                ++idx;
            }
        }

        return (((left && (idx < 0)) || (!left && (idx >= rowFormat.cellCount))) ? -1 : idx);
    }
}

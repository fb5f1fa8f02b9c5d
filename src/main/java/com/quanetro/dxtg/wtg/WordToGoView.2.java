package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.wtg.wtgfile.RowFormat;

public final class WordToGoView implements Listener {

    private LineManager mLineManager = new LineManager();

    private DataRange mCurrentSelection = new DataRange();

    private WordToGoObjectPool mObjectPool = null;
    private RenderEngine mRenderEngine;
    private DataProvider mDataProvider;
    private SelectionChanger mSelectionChanger;

    private boolean mSmoothScroll = true;
    private boolean mGotTouchDown = false;
    // 1 = character, 2 = word, otherwise paragraph
    private int mDragSelectMode = 1;
    private int mLastDownX = -1;
    private int mLastDownY = -1;
    private int mLastTouchX = -1;
    private int mLastTouchY = -1;

    private SelectionInfo mInitialTouchSelection = new SelectionInfo();
    private SelectionInfo mCurrentTouchSelection = new SelectionInfo();
    private int mFocusWindowIdx = -1;
    private ViewWindow mActiveWindow = null;
    private int mOffscreenWidth;
    private int mScrollYPos = 0;
    private int mScrollXPos = 0;

    // holds all the information about a particular offset into a document, which
    // includes the character offset and other information related to that
    // offset.
    private static final class SelectionInfo {
        public int startOffset;
        public int endOffset;
        public int tapChar;
        public int tableLevel;

        // this is a special flag used in the case where a character offset to
        // the right of a line is selected by setting this boolean to true, the
        // offset won't be sent to the beginning of the next line, because it is
        // often the case that you would like the selection to end on the last
        // character of the line. This is especially helpful when dealing with
        // tables, because if there is some text in cell 1, but no text in
        // cell 2, then by pressing the return key you essentially select the
        // character offset that represents the end offset of the text in cell
        // 1. That end offset is also the start offset of cell 2, so if you
        // tried to shift-up, you wouldn't be selecting cell 1, as expected, but
        // cell 2... setting this flag to true will get you around that problem,
        // without hurting the common case.
        public boolean isCursorAtLineEnd;

        /**
         * -1 marks "no touch". touchUp and getCurrentMouseRange test startOffset >= 0 for this.
         */
        void reset() {
            tapChar = -1;
            tableLevel = -1;
            endOffset = -1;
            startOffset = -1;
            isCursorAtLineEnd = false;
        }
    }

    /**
     * Converts the passed in cursorOffset to a range, depending on the current
     * drag-select mode
     */
    private void getCurrentMouseRange(int cursorOffset, boolean isExclusiveLineEndOffset, DataRange range) {
        boolean isBackwardsSelection = false;

        // After reset() startOffset is -1, which means there is no anchor and the selection is
        // never treated as backwards.
        if (mInitialTouchSelection.startOffset >= 0)
            if (cursorOffset < mInitialTouchSelection.startOffset)
                isBackwardsSelection = true;

        switch (mDragSelectMode) {
        case 1:
            range.startOffset = cursorOffset;
            range.endOffset = cursorOffset;
            break;
        case 2:
            mDataProvider.getVisibleWordBounds(cursorOffset, true, range);
            // At an exclusive line end the offset equals the start of the next line's first word.
            // A forward selection re-queries one offset earlier so the word ending the current
            // line is selected instead.
            if (!isBackwardsSelection && isExclusiveLineEndOffset && cursorOffset == range.startOffset) {
                mDataProvider.getVisibleWordBounds(cursorOffset - 1, true, range);
            }
            break;
        case 3:
        default:
            mDataProvider.getVisibleParagraphBounds(cursorOffset, range);
            // This is the same line-end rule as word mode, applied to paragraphs. A forward drag
            // that ends past the last character keeps the paragraph on that line rather than
            // taking the next one.
            if (!isBackwardsSelection && isExclusiveLineEndOffset && cursorOffset == range.startOffset) {
                mDataProvider.getVisibleParagraphBounds(cursorOffset - 1, range);
            }
            break;
        }

        // if we are selecting backwards, swap range.startOffset and
        // range.endOffset, because of how we select ranges
        if (isBackwardsSelection)
            range.invert();

        // Slide both ends to editable offsets: for a forward selection the
        // start slides left and the end right, for a backward one the reverse.
        range.startOffset = slideToEditableOffset(range.startOffset, -1, !isBackwardsSelection);
        range.endOffset = slideToEditableOffset(range.endOffset, -1, isBackwardsSelection);
    }

    /**
     * Pass in the screen x and y coordinates to get a char offset. There is
     * also a 'selecting' bool which will handle the case of tapping at the last
     * char in a line. If you are dragging the cursor to make a selection, it is
     * desirable to treat the tap differently then if you are just tapping with
     * the cursor.
     */
    private void getCharOffsetAtPoint(int x, int y, boolean selecting, SelectionInfo charInfo) {

        // pooled object type ids: 0 data range, 3 para bounds, 8 row format,
        // 9 line info, 10 render params, 11 vertical block location,
        // 14 displayable range
        VerticalBlockLocation blk = (VerticalBlockLocation) mObjectPool.getInstance(11);
        LineInfo line = (LineInfo) mObjectPool.getInstance(9);
        RenderParams rp = (RenderParams) mObjectPool.getInstance(10);
        DataRange blkRange = (DataRange) mObjectPool.getInstance(0);
        DataRange rowRange = (DataRange) mObjectPool.getInstance(0);
        DataRange cellRange = null;
        ParaBounds paraBds = (ParaBounds) mObjectPool.getInstance(3);
        RowFormat rowFormat = (RowFormat) mObjectPool.getInstance(8);
        DisplayableRange dispRange = (DisplayableRange) mObjectPool.getInstance(14);

        int tblLevel, blkOffset, cellIndex = 0, leftPixel = 0, rightPixel = 0, cy = 0, width = mOffscreenWidth;
        int charOffset = -1;
        int offsetStart = 0;
        boolean endOfLine = false;

        // make absolute
        x = x + mScrollXPos;
        y = y + mScrollYPos;
        // If we are past the bottom of the window then go to the last
        // pixel/char.
        if (y >= mActiveWindow.numPixels) {
            // Integer.MAX_VALUE makes getCharAtPos pick the end of the last line.
            x = Integer.MAX_VALUE;
            y = mActiveWindow.numPixels - 1;
        }

        getVerticalBlockByPixelOffset(y, blk);
        cy = blk.startPixel;
        offsetStart = blkOffset = blk.startOffset;
        tblLevel = 0;

        while (blkOffset < mActiveWindow.endOffset) {
            int blkType = getFullDataRange(blkOffset, tblLevel, cellRange, blkRange);

            // 1 = table, 0 = text
            if (blkType == 1) {
                tblLevel++;

                mDataProvider.getRowInfo(blkOffset, tblLevel, rowRange, rowFormat);

                // The row's height is taken from the paragraph at the row's last offset. The loop
                // below uses it to step from row to row.
                mDataProvider.getParaInfo(rowRange.endOffset - 1, paraBds, null);

                // This skips rows that end above y. It stops on the table's last row, so a y below
                // the table leaves the last row with a height that still ends above y.
                while ((paraBds.height + cy) < y && rowRange.endOffset < blkRange.endOffset) {
                    cy += paraBds.height;
                    mDataProvider.getRowInfo(rowRange.endOffset, tblLevel, rowRange, rowFormat);
                    mDataProvider.getParaInfo(rowRange.endOffset - 1, paraBds, null);
                }

                // if this row is greater then or equal to the yOffset then we
                // need to drill down instead of using line data.
                if ((paraBds.height + cy) >= y) {
                    adjustRowFormat(mRenderEngine, width, tblLevel, rowFormat);

                    cellIndex = -1;
                    for (int cell = 0; cell < rowFormat.cellCount; cell++) {
                        leftPixel = mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[cell]);
                        rightPixel = mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[cell + 1]);
                        if (x >= leftPixel && x < rightPixel) {
                            cellIndex = cell;
                            break;
                        }
                    }
                    // cellPositions holds cellCount + 1 boundaries, and cell i spans
                    // [cellPositions[i], cellPositions[i+1]). A point left of the first boundary
                    // clamps to cell 0, and anything else outside clamps to the last cell.
                    if (cellIndex < 0) {
                        if (x < mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[0])) {
                            cellIndex = 0;
                        } else {
                            cellIndex = rowFormat.cellCount - 1;
                        }
                        leftPixel = mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[cellIndex]);
                        rightPixel = mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[cellIndex + 1]);
                    }
                    // cellRange is taken from the pool only once a table row is hit. It is
                    // released only when it was taken.
                    if (cellRange == null)
                        cellRange = (DataRange) mObjectPool.getInstance(0);

                    mDataProvider.getCellRangeFromCellIndex(rowRange.startOffset, tblLevel, cellIndex, cellRange);

                    // Increase the points by the padding amount. This
                    // increase in points will mean that selections are better
                    // and have a slight padding and won't just be one char
                    // wide. WE MUST ALSO reduce the width so that we have
                    // padding on the right side as well.
                    x -= leftPixel + 2;
                    // With cell pixels 100..300 and x at 150, x becomes 48 and the width becomes
                    // 196.
                    width = rightPixel - leftPixel - 4;

                    offsetStart = cellRange.startOffset;

                    // This re-enters the loop at the cell's first offset with tblLevel raised and
                    // x and width now relative to the cell. A nested table inside the cell
                    // descends one more level. cy stays at the row's top pixel.
                    blkOffset = offsetStart;
                    continue;
                }
                // if we got here, then no line was found in the specified
                // range.
                else {
                    // so move down where we were
                    cy += paraBds.height;
                    blkOffset = blkRange.endOffset;

                    // move back up to the level we came from
                    tblLevel--;
                    continue;
                }
            } else if (blkType == 0) {
                int lineIdx;

                // Get the line we're on.
                lineIdx = mLineManager.getLineInfo(blkOffset, line);

                while ((line.height + cy) < y && line.startOffset < blkRange.endOffset) {
                    cy += line.height;
                    mLineManager.getLineInfoByIdx(++lineIdx, line);
                }

                // need to check in case we reached the end of range
                if (line.startOffset < blkRange.endOffset) {
                    offsetStart = line.startOffset;

                    initRenderParams(rp, offsetStart);
                    rp.lineWidth = width;
                    rp.endOffset = line.endOffset;
                    charOffset = mRenderEngine.getCharAtPos(rp, (selecting
                                    && line.endOffset != mActiveWindow.endOffset) , x);
                    // Set this boolean flag to true if 'charOffset' is
                    // the end of the current line.
                    endOfLine = (charOffset == line.endOffset ? true : false);
                    break; // out of while loop.
                } else {
                    blkOffset = blkRange.endOffset;
                    // If the cell's lines run out before reaching y and the block ends at the cell
                    // end, the last offset inside the cell is used. This keeps the cursor from
                    // landing in the next cell.
                    if (cellRange != null && cellRange.endOffset == blkOffset) {
                        // Inside the last cell.
                        charOffset = cellRange.endOffset - 1;
                        break;
                    }
                }
            }
        } // end while loop

        charInfo.endOffset = charOffset;
        charInfo.startOffset = charOffset;
        charInfo.tableLevel = tblLevel;
        charInfo.isCursorAtLineEnd = endOfLine;

        charInfo.tapChar = mRenderEngine.getTapChar(mDataProvider, charOffset);

        if (charInfo.tapChar == 0) {
            // flag 2: the range contains fields
            if ((dispRange.flags & 2) != 0) {
                FieldInfo finfo = new FieldInfo();
                mDataProvider.getFieldInformation(charOffset, finfo);
                charInfo.tapChar = getSelectedTapChar(finfo.getFieldStartOffset(), finfo.getFieldEndOffset(), null);
                charInfo.startOffset = finfo.getFieldStartOffset();
                charInfo.endOffset = finfo.getFieldEndOffset();
            }
        }

        // Every pooled instance taken above is returned here. Any new exit path from this method
        // must release them as well.
        mObjectPool.releaseInstance(blk);
        mObjectPool.releaseInstance(line);
        mObjectPool.releaseInstance(rp);
        mObjectPool.releaseInstance(blkRange);
        mObjectPool.releaseInstance(rowRange);
        mObjectPool.releaseInstance(paraBds);
        mObjectPool.releaseInstance(rowFormat);
        mObjectPool.releaseInstance(dispRange);
        if (cellRange != null)
            mObjectPool.releaseInstance(cellRange);
    }

    public boolean touchDown(int x, int y, int downCount, int touchMode) {
        int idx = findWindowByPixel(x, y);

        // The touch is not recorded, so touchMove and touchUp ignore the rest of the gesture.
        if (idx < 0)
            return false;

        if (idx != mFocusWindowIdx)
            setFocusWindow(idx);

        setActiveWindow(idx);

        // The hit test uses window-relative coordinates.
        getCharOffsetAtPoint(x - mActiveWindow.location.x, y - mActiveWindow.location.y, false, mInitialTouchSelection);

        mGotTouchDown = true;
        mLastDownX = x;
        mLastDownY = y;
        mLastTouchX = x;
        mLastTouchY = y;

        // In smooth-scroll mode a touch down only records the point, and drags scroll. A selection
        // is started only when smooth scrolling is off.
        if (!mSmoothScroll) {
            DataRange range = (DataRange) mObjectPool.getInstance(0);
            switch (downCount) {
            case 1:
                mDragSelectMode = 1;
                break;
            case 2:
                mDragSelectMode = 2;
                break;
            default:
                mDragSelectMode = 3;
                break;
            }

            getCurrentMouseRange(mInitialTouchSelection.startOffset, mInitialTouchSelection.isCursorAtLineEnd, range);
            mSelectionChanger.setSelection(range.startOffset, range.endOffset, 3);
            mObjectPool.releaseInstance(range);
        }

        invalidateCurrentRevision();
        return true;
    }

    private boolean shouldDragScroll(int x, int y) {
        // The edges X2() and Y2() count as inside the window.
        if ((x < mActiveWindow.location.x || x > mActiveWindow.location.X2()) || (y < mActiveWindow.location.y || y > mActiveWindow.location.Y2()))
            return true;
        else
            return false;
    }

    private void dragScroll(int x, int y) {
        int offset;
        int dx = 0, dy = 0, tmp;
        // Horizontal scroll:
        if (x < mActiveWindow.location.x)
            dx = x - mActiveWindow.location.x;
        else if (x > mActiveWindow.location.X2())
            dx = x - mActiveWindow.location.X2();

        // Vertical scroll:
        if (y < mActiveWindow.location.y)
            dy = y - mActiveWindow.location.y;
        else if (y > mActiveWindow.location.Y2())
            dy = y - mActiveWindow.location.Y2();

        if (dx != 0)
            scroll(false, dx);

        if (dy != 0) {
            LineInfo line = (LineInfo) mObjectPool.getInstance(9);
            VerticalBlockLocation vbloc = (VerticalBlockLocation) mObjectPool.getInstance(11);

            scroll(true, dy);

            // After scrolling we adjust by the line at the leading edge of the
            // active window, so that it is not clipped.
            if (dy < 0)
                offset = mScrollYPos;
            else
                offset = mScrollYPos + mActiveWindow.location.height;

            // The leading edge is clamped to the window's last content pixel, so the block lookup
            // never goes past the end.
            offset = Math.min(offset, mActiveWindow.numPixels - 1);
            getVerticalBlockByPixelOffset(offset, vbloc);
            // 1 = table
            if (vbloc.type != 1) {
                int lIdx, lOff;

                tmp = vbloc.startPixel;
                lOff = vbloc.startOffset;
                lIdx = mLineManager.getLineInfo(lOff, line);
                // This advances to the line whose pixel span contains the leading edge offset.
                while (tmp + line.height < offset) {
                    tmp += line.height;
                    lIdx += 1;
                    mLineManager.getLineInfoByIdx(lIdx, line);
                }

                if (tmp > offset || tmp + line.height <= offset) {
                    // this shouldn't happen! The line found doesn't contain
                    // the offset, so leave the position as it is.
                } else {
                    // Scrolling up, the leading line's top is aligned to the window top. With the
                    // line at 490 and the edge at 500, this scrolls by -10.
                    if (dy < 0)
                        scroll(true, tmp - (offset));
                    else
                        scroll(true, (offset - tmp) + line.height);
                }
            }
            mObjectPool.releaseInstance(line);
            mObjectPool.releaseInstance(vbloc);
        }
    }

    private void doDragSelect(int x, int y) {
        DataRange initRange = (DataRange) mObjectPool.getInstance(0);
        DataRange currRange = (DataRange) mObjectPool.getInstance(0);

        // Scrolling happens before the hit test, so the point is mapped against the new scroll
        // position.
        if (shouldDragScroll(x, y))
            dragScroll(x, y);

        getCharOffsetAtPoint(x - mActiveWindow.location.x, y - mActiveWindow.location.y, true, mCurrentTouchSelection);

        boolean isBackwards = mCurrentTouchSelection.startOffset < mInitialTouchSelection.startOffset ? true : false;
        if (mCurrentTouchSelection.tableLevel == mInitialTouchSelection.tableLevel) {
            if (mCurrentTouchSelection.tableLevel == 0) {
                getCurrentMouseRange(mCurrentTouchSelection.startOffset, mCurrentTouchSelection.isCursorAtLineEnd,
                                currRange);
                getCurrentMouseRange(mInitialTouchSelection.startOffset, mInitialTouchSelection.isCursorAtLineEnd,
                        initRange);
            } else {
                // get the range by one level.
                getFullDataRange(mInitialTouchSelection.startOffset, mInitialTouchSelection.tableLevel - 1, null,
                        initRange);
                getFullDataRange(mCurrentTouchSelection.startOffset, mCurrentTouchSelection.tableLevel - 1, null,
                        currRange);

                // The touches sit in different enclosing blocks one level up. This walks up from
                // the initial touch's level until the range at that level contains the current
                // offset, then selects whole rows there. It stops at level 1.
                if (initRange.startOffset != currRange.startOffset || initRange.endOffset != currRange.endOffset) {
                    // the ranges are different so we need to snap to cell
                    // boundries.
                    int tLevel = mInitialTouchSelection.tableLevel;

                    for (; tLevel > 1; tLevel--) {
                        getFullDataRange(mInitialTouchSelection.startOffset, tLevel - 1, null, initRange);
                        if (initRange.includes(mCurrentTouchSelection.startOffset, false)) {
                            // found parent row
                            break;
                        }
                    }

                    mDataProvider.getRowInfo(mInitialTouchSelection.startOffset, tLevel, initRange, null);
                    mDataProvider.getRowInfo(mCurrentTouchSelection.startOffset, tLevel, currRange, null);
                } else {
                    // if the initial cursor row contained the current cursor
                    // offset then we know that we can just select the
                    // individual cursors.
                    mDataProvider.getRowInfo(mInitialTouchSelection.startOffset, mInitialTouchSelection.tableLevel,
                                    initRange, null);
                    initRange.normalize();
                    // Both points in the same row and cell give a normal character, word or
                    // paragraph range. The same row with different cells selects whole cells.
                    // Different rows select whole rows.
                    if (initRange.includes(mCurrentTouchSelection.startOffset,mCurrentTouchSelection.isCursorAtLineEnd)) {
                        mDataProvider.getCellRange(mInitialTouchSelection.startOffset, mInitialTouchSelection.tableLevel,
                                        initRange);
                        if (initRange.includes(mCurrentTouchSelection.startOffset, mCurrentTouchSelection.isCursorAtLineEnd)) {
                            getCurrentMouseRange(mInitialTouchSelection.startOffset,
                                            mInitialTouchSelection.isCursorAtLineEnd, initRange);
                            getCurrentMouseRange(mCurrentTouchSelection.startOffset,
                                            mCurrentTouchSelection.isCursorAtLineEnd, currRange);
                        } else {
                            mDataProvider.getCellRange(mCurrentTouchSelection.startOffset, mCurrentTouchSelection.tableLevel,currRange);
                        }
                    } else {
                        mDataProvider.getRowInfo(mCurrentTouchSelection.startOffset,
                                        mCurrentTouchSelection.tableLevel, currRange, null);
                    }
                }
            }
        }
        // they are not on the same level...
        else {
            // si1 is the selection with the lowest level.
            SelectionInfo si1, si2;
            if (mCurrentTouchSelection.tableLevel < mInitialTouchSelection.tableLevel) {
                si1 = mCurrentTouchSelection;
                si2 = mInitialTouchSelection;
            } else {
                si1 = mInitialTouchSelection;
                si2 = mCurrentTouchSelection;
            }

            if (si1.tableLevel == 0) {// non-row
                getCurrentMouseRange(si1.startOffset, si1.isCursorAtLineEnd, initRange);
                mDataProvider.getRowInfo(si2.startOffset, 1, currRange, null);
            } else {
                mDataProvider.getCellRange(si1.startOffset, si1.tableLevel, initRange);
                if (initRange.includes(si2.startOffset, false)) { // within cell
                    getCurrentMouseRange(si1.startOffset, si1.isCursorAtLineEnd, initRange);
                    mDataProvider.getRowInfo(si2.startOffset, si1.tableLevel + 1, currRange, null);
                } else {// not within cell
                    mDataProvider.getRowInfo(si1.startOffset, si1.tableLevel, initRange, null);
                    mDataProvider.getRowInfo(si2.startOffset, si1.tableLevel, currRange, null);
                }
            }
        }

        currRange.normalize();
        initRange.normalize();

        // The selection is the union of both ranges, so the anchor's word, paragraph, cell or row
        // stays fully selected.
        int start = Math.min(currRange.startOffset, initRange.startOffset);
        int end = Math.max(currRange.endOffset, initRange.endOffset);

        // A backward drag passes the larger offset first, so the selection's orientation follows
        // the drag direction.
        if ((isBackwards && start < end) || (!isBackwards && start > end))
            mSelectionChanger.setSelection(end, start, 3);
        else
            mSelectionChanger.setSelection(start, end, 3);

        mLastTouchX = x;
        mLastTouchY = y;
        mObjectPool.releaseInstance(initRange);
        mObjectPool.releaseInstance(currRange);
    }

    boolean touchMove(int x, int y, int touchMode) {
        if (mGotTouchDown) {
            if (mSmoothScroll) {
                // The content follows the finger, so scrolling is by the negated delta. A finger
                // moving down 15 pixels scrolls by -15.
                int dx = x - mLastTouchX, dy = y - mLastTouchY;

                scroll(false, -dx);
                scroll(true, -dy);
                mLastTouchX = x;
                mLastTouchY = y;
            } else if ((touchMode & 1) != 0) {
                // re-tap: start over as a new touch down
                if (!touchDown(x, y, mDragSelectMode, touchMode))
                    return false;
                sendShowSelectionMessage(10);
            } else {
                doDragSelect(x, y);
            }
            return true;
        } else
            return false;
    }

    boolean touchUp(int x, int y, int touchMode) {
        boolean retVal = false, selectionMade = false;
        // This must be read before the hit test below overwrites mCurrentTouchSelection. It is
        // non-negative only when doDragSelect ran during this gesture, because it is reset at the
        // end of every touch up.
        if (mCurrentTouchSelection.startOffset >= 0) {
            selectionMade = true;
        }

        if (mGotTouchDown) {
            getCharOffsetAtPoint(x - mActiveWindow.location.x, y - mActiveWindow.location.y, false, mCurrentTouchSelection);

            // Only a tap that stayed within 10 pixels of the touch down and
            // wasn't dragged can activate a tapChar.
            if (mInitialTouchSelection.startOffset == mCurrentTouchSelection.startOffset && Math.abs(mLastDownX - x) <= 10
                            && Math.abs(mLastDownY - y) <= 10 && (touchMode & 4) == 0) {
                // Check to see if tapping on tapchar
                if (mInitialTouchSelection.tapChar != 0) {
                    retVal = activateTapChar(mInitialTouchSelection.tapChar, mInitialTouchSelection.startOffset);
                } else {
                    int tapChar;

                    /*
                     * If we get here, the initial offset is not a tapChar, but
                     * the current selection may start on one.
                     */
                    if (mCurrentSelection.startOffset != mInitialTouchSelection.startOffset) {
                        tapChar = mRenderEngine.getTapChar(mDataProvider, mCurrentSelection.startOffset);
                        if (tapChar != 0) {
                            retVal = activateTapChar(tapChar, mCurrentSelection.startOffset);
                        }
                    }
                }
            }

            // Clearing both touch states makes the next gesture start without an anchor and read
            // selectionMade as false.
            mInitialTouchSelection.reset();
            mCurrentTouchSelection.reset();
            mLastTouchX = mLastTouchY = 0;
            mGotTouchDown = false;
            // A touch that made no drag selection is always reported as handled.
            if (!selectionMade)
                retVal = true;

            if (!selectionMade && !mSmoothScroll && (touchMode & 2) == 0) {
                sendShowSelectionMessage(10);
            }
        }

        return retVal;
    }

    public synchronized int pixelScroll(boolean isVertical, int newPos) {
        int originalPos;

        if (isVertical) {
            originalPos = mScrollYPos;
            scroll(true, newPos);
            // newPos is a delta. The result is the position after scrolling minus the position
            // before, e.g. from 100 to 130 it returns 30.
            newPos = originalPos - mScrollYPos;
        } else {
            originalPos = mScrollXPos;
            scroll(false, newPos);
            newPos = originalPos - mScrollXPos;
        }

        return -newPos;
    }

}

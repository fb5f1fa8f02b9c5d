package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.glue.XYPoint;
import com.quanetro.dxtg.common.glue.XYRect;
import com.quanetro.dxtg.wtg.wtgfile.RowFormat;

public final class WordToGoView implements Listener {
    private int mOffscreenHeight;
    private int mOffscreenWidth;
    private LineManager mLineManager = new LineManager();
    private int mSelectionTableLevel = -1;
    private WordToGoObjectPool mObjectPool = null;
    private LineInfo mLineInfo = new LineInfo();
    private LineInfo mNewLineInfo = new LineInfo();
    private XYRect mDummyDrawRect = new XYRect();
    private RenderParams mRenderParams = new RenderParams();
    private int mWrapUpdateShift = 0;
    private boolean mHitChangedPart = false;
    private LineInfo mGetTextSelectionLineInfo = new LineInfo();
    private DataRange mGetTextSelectionTempSelection = new DataRange();
    private DataRange mGetTextSelectionTempSelectionNorm = new DataRange();
    private DataProvider mDataProvider;
    private ListenerManager mListenerManager;
    private RenderEngine mRenderEngine;

    /**
     * Re-wraps one table row at the given nesting level and returns its pixel height, which is
     * stored at the row's last offset. Only the cell that fully contains parasToUpdate is
     * re-wrapped; the other cells are measured with drawCell. Every pooled object taken here is
     * released on both paths before returning.
     */
    private int updateLineWrappingRow (DataRange rowRange, RowFormat rowFormat,
            int tableLevel, boolean lastRow, int lineWidth, DataRange parasToUpdate,
            int startAffected, int endAffected, XYRect affectedRect) {
        DataRange cellRange = (DataRange)mObjectPool.getInstance(0);
        ParaBounds paraBounds = (ParaBounds)mObjectPool.getInstance(3);
        DataRange block = (DataRange)mObjectPool.getInstance(0);
        DataRange paraBlock = (DataRange)mObjectPool.getInstance(0);
        DataRange nestedRowRange = (DataRange)mObjectPool.getInstance(0);
        RowFormat nestedRowFormat = (RowFormat)mObjectPool.getInstance(8);
        int height = 0;
        boolean found = false;
        
        // The row's visibility is judged by its last offset alone.
        if (!mDataProvider.getDisplayableRange(rowRange.endOffset - 1, null)) {
            //A hidden row gets no height, except the last row, which keeps a height of 1.
            height = lastRow ? 1 : 0;
            mDataProvider.setParaHeight(rowRange.endOffset - 1, height);
            // Only top-level rows become view blocks. Nested rows are covered by their outer row.
            if (tableLevel == 1)
                addViewBlock(rowRange, 0, height, 1);
            for (int i = 0; i < rowFormat.cellCount; ++i) {
                mDataProvider.getCellRangeFromCellIndex(rowRange.startOffset, tableLevel, i, cellRange);
                mLineManager.addLineHeight(cellRange.startOffset, cellRange.endOffset, 0);
            }
            mLineManager.addLineHeight(rowRange.endOffset - 1, rowRange.endOffset, 0);
            
            //Clear out the heights of the paras in the hidden row that have none yet
            paraBounds.startOffset = rowRange.startOffset;
            while (paraBounds.startOffset < rowRange.endOffset - 1) {
                mDataProvider.getParaInfo(paraBounds.startOffset, paraBounds, null);
                // Only heights still unset (-1) are cleared; heights already set are kept.
                if (paraBounds.height == -1)
                    mDataProvider.setParaHeight(paraBounds.startOffset, 0);
                paraBounds.startOffset = paraBounds.endOffset;
            }
        } else {
            // cellPositions must be adjusted before widths are derived from it. It holds cellCount
            // + 1 edges.
            adjustRowFormat(mRenderEngine, lineWidth, tableLevel, rowFormat);
            
            int cellWidth;
            int cellHeight;
            
            for (int i = 0; i < rowFormat.cellCount; ++i) {
                cellHeight = 0;
                mDataProvider.getCellRangeFromCellIndex(rowRange.startOffset, tableLevel, i, cellRange);
                // Cell width is the pixel distance between two adjacent edges, less 4. For
                // example, edges at 0 and 96 pixels give a width of 92.
                cellWidth = mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[i + 1]) -
                        mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[i]) - 
                        4;
                if ((parasToUpdate.startOffset >= cellRange.startOffset) &&
                        (parasToUpdate.endOffset <= cellRange.endOffset)) {
                    affectedRect.y += 2;
                    //Cells with flag 1 set and flag 2 clear are hidden:
                    //just reset the height and hide the paragraphs.
                    if (((rowFormat.cellFlags[i] & 1) != 0) && ((rowFormat.cellFlags[i] & 2) == 0)) {
                        paraBounds.startOffset = cellRange.startOffset;
                        mLineManager.addLineHeight(cellRange.startOffset, cellRange.endOffset, 0);
                        while (paraBounds.startOffset < cellRange.endOffset) {
                            mDataProvider.getParaInfo(paraBounds.startOffset, paraBounds, null);
                            mDataProvider.setParaHeight(paraBounds.startOffset, 0);
                            paraBounds.startOffset = paraBounds.endOffset;
                        }
                    } else {
                        block.startOffset = cellRange.startOffset;
                        // mHitChangedPart is carried across paragraphs by
                        // updateLineWrappingParagraph, so it is reset at the start of each
                        // re-wrapped cell.
                        mHitChangedPart = false;
                        while (block.startOffset < cellRange.endOffset) {
                            // Bound the search to the cell. getDataRange sets the block's real
                            // end, and returns non-zero when the block is a nested table.
                            block.endOffset = cellRange.endOffset;
                            if (mDataProvider.getDataRange(block.startOffset, tableLevel, block) == 0) {
                                mDataProvider.getVisibleParagraphBounds(block.startOffset, paraBlock);
                                //If this is the section we're actually adjusting, adjust the para
                                //text blocks just for that range; otherwise, just take the para height
                                //already determined elsewhere.
                                if ((paraBlock.startOffset >= parasToUpdate.startOffset) &&
                                        (paraBlock.endOffset <= parasToUpdate.endOffset)) {
                                    cellHeight += updateLineWrappingParagraph(paraBlock, startAffected, endAffected, cellWidth, tableLevel, affectedRect);
                                    // After the edited part is found, the heights of later blocks
                                    // no longer push affectedRect.y down.
                                    found = true;
                                } else {
                                    mDataProvider.getParaInfo(paraBlock.endOffset - 1, paraBounds, null);
                                    cellHeight += paraBounds.height;
                                    if (!found)
                                        affectedRect.y += paraBounds.height;
                                }
                                block.startOffset = paraBlock.endOffset;
                            } else {
                                nestedRowRange.startOffset = block.startOffset;
                                while (nestedRowRange.startOffset < block.endOffset) {
                                    mDataProvider.getRowInfo(nestedRowRange.startOffset, tableLevel + 1, nestedRowRange, nestedRowFormat);
                                    if ((parasToUpdate.startOffset >= nestedRowRange.startOffset) &&
                                            (parasToUpdate.endOffset <= nestedRowRange.endOffset)) {
                                        // A nested row counts as the last row when it ends exactly
                                        // at the nested table's end.
                                        cellHeight += updateLineWrappingRow(nestedRowRange, nestedRowFormat, tableLevel + 1,
                                                (block.endOffset == nestedRowRange.endOffset),
                                                cellWidth, parasToUpdate, startAffected, endAffected, affectedRect);
                                        found = true;
                                    } else {
                                        // A nested row's height is read from its last offset,
                                        // where the recursive call stores it.
                                        mDataProvider.getParaInfo(nestedRowRange.endOffset - 1, paraBounds, null);
                                        cellHeight += paraBounds.height;
                                        if (!found)
                                            affectedRect.y += paraBounds.height;
                                    }
                                    nestedRowRange.startOffset = nestedRowRange.endOffset;
                                }
                                block.startOffset = block.endOffset;
                            }
                        }
                    }
                    height = Math.max(height, cellHeight);
                } else {
                    // mDummyDrawRect is shared, so it is narrowed to the cell width only for this
                    // measurement and restored to the full offscreen size afterwards.
                    mDummyDrawRect.set(0, 0, cellWidth, mOffscreenHeight);
                    mRenderParams.startOffset = cellRange.startOffset;
                    mRenderParams.endOffset = cellRange.endOffset;
                    mRenderParams.lineWidth = cellWidth;
                    mRenderParams.dataProvider = mDataProvider;
                    height = Math.max(height, drawCell(mRenderEngine, mRenderParams, cellRange, mDummyDrawRect, null, tableLevel));
                    mDummyDrawRect.set(0, 0, mOffscreenWidth, mOffscreenHeight);
                }
            }
            // The tallest cell plus 3, plus 1 more for the last row. A tallest cell of 40 gives
            // 43, or 44 for the last row.
            height += 3;
            if (lastRow)
                ++height;
            mDataProvider.setParaHeight(rowRange.endOffset - 1, height);
            if (tableLevel == 1) {
                // The block is as wide as the right edge of the last cell in pixels, plus 10.
                int width = mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[rowFormat.cellCount]) + 10;
                addViewBlock(rowRange, width, height, 1);
            }
        }
        
        mObjectPool.releaseInstance(cellRange);
        mObjectPool.releaseInstance(paraBounds);
        mObjectPool.releaseInstance(block);
        mObjectPool.releaseInstance(paraBlock);
        mObjectPool.releaseInstance(nestedRowRange);
        mObjectPool.releaseInstance(nestedRowFormat);
        
        return height;
    }

    /**
     * Re-wraps one paragraph block against the cached lines in mLineManager. It inserts or
     * replaces lines that differ, grows affectedRect over the changed lines, adds to
     * mWrapUpdateShift and returns the block's total height.
     */
    private int updateLineWrappingParagraph (DataRange paraRange, int startAffected, int endAffected, int lineWidth, int tableLevel, XYRect affectedRect) {
        int height = 0;
        ParaBounds paraBounds = (ParaBounds)mObjectPool.getInstance(3);
        boolean stopPreRendering = false;
        int startOfReRender = paraRange.startOffset;
        // This cached size is refreshed after every insert or replace below.
        int lineMgrSize = mLineManager.size();
        
        mRenderParams.startOffset = paraRange.startOffset;
        mRenderParams.endOffset = paraRange.endOffset;
        mRenderParams.dataProvider = mDataProvider;
        mRenderParams.lineWidth = lineWidth;

        int idx = mLineManager.getLineInfo(paraRange.startOffset, mLineInfo);
        
        //If the affected area is within this paragraph, find the line
        //where the re-render has to start by walking back from the
        //line holding the affected text.
        if (paraRange.includes(startAffected, false)) {
            int idxForText = mLineManager.getLineInfo(startAffected, mLineInfo);
            
            // Editing can change how earlier lines wrap, so walk back line by line from the one
            // holding startAffected. Stop at the first line whose re-rendered end matches the
            // cached end and which is breakable. Re-rendering then starts at that line. If the
            // walk reaches the paragraph start, startOfReRender stays at the paragraph start.
            while (mLineInfo.startOffset > paraRange.startOffset) {
                --idxForText;
                mLineManager.getLineInfoByIdx(idxForText, mLineInfo);
                mRenderParams.startOffset = mLineInfo.startOffset;
                mRenderEngine.renderLine(mRenderParams, null, mNewLineInfo);
                //Stop at the first earlier line whose end is unchanged
                //and which can be broken.
                if ((mLineInfo.endOffset == mNewLineInfo.endOffset) &&
                        mRenderEngine.isLineBreakable(mRenderParams)) {
                    break;
                }
            }
            
            // True only when the walk stopped before the paragraph start.
            if (mLineInfo.startOffset > paraRange.startOffset) {
                mLineManager.getLineInfoByIdx(idxForText, mNewLineInfo);
                startOfReRender = mNewLineInfo.startOffset;
            }
            
            // Restore mLineInfo to the paragraph's first line, since the walk back overwrote it.
            mLineManager.getLineInfoByIdx(idx, mLineInfo);
        }
        
        //Iterate the paragraph, re-doing the line wrapping
        mRenderParams.startOffset = paraRange.startOffset;
        // Lines before startOfReRender, and all lines once stopPreRendering is set, are copied
        // from the cache rather than re-rendered. Past the end of the cache a placeholder with
        // start -1 and height -1 is used, so a rendered line never matches it and is always
        // inserted.
        while (mRenderParams.startOffset < paraRange.endOffset) {
            if (idx < lineMgrSize)
                mLineManager.getLineInfoByIdx(idx, mLineInfo);
            else {
                mLineInfo.startOffset = -1;
                //End offset is the end of the para because we're rendering to the end,
                //not because that's how the line (which doesn't exist yet) ends
                mLineInfo.endOffset = paraRange.endOffset;
                mLineInfo.height = -1;
            }
            if (!stopPreRendering &&
                    (mRenderParams.startOffset >= startOfReRender)) {
                mRenderEngine.renderLine(mRenderParams, null, mNewLineInfo);
            } else {
                mNewLineInfo.copy(mLineInfo);
            }
            if (mNewLineInfo.startOffset != mLineInfo.startOffset) {
                //If there is a line missing in the cached LineInfo list, add a new line
                //at this location.
                affectedRect.height += Math.max(mNewLineInfo.height, mLineInfo.height);
                mHitChangedPart = true;
                mWrapUpdateShift += mLineManager.addLineHeight(
                        mNewLineInfo.startOffset, mNewLineInfo.endOffset, mNewLineInfo.height);
                lineMgrSize = mLineManager.size();
                
                //If the new line starts after the cached one, move on to the next slot;
                //otherwise retry this slot, which now holds the new line.
                if (mNewLineInfo.startOffset > mLineInfo.startOffset)
                    ++idx;
            } else if ((mNewLineInfo.endOffset == mLineInfo.endOffset) &&
                    (mNewLineInfo.height == mLineInfo.height)) {
                //The line is unchanged.
                
                //If the affected text starts on this line,
                //then record the line as needing an update
                if ((startAffected >= mNewLineInfo.startOffset) &&
                        (startAffected < mNewLineInfo.endOffset)) {
                    mHitChangedPart = true;
                    affectedRect.height += Math.max(mNewLineInfo.height, mLineInfo.height);
                } else if (mHitChangedPart) {
                    affectedRect.height += mNewLineInfo.height;
                    // Once a change has been seen, the first unchanged line that reaches
                    // endAffected ends re-rendering. The rest of the paragraph is copied from the
                    // cache.
                    if (mNewLineInfo.endOffset >= endAffected)
                        stopPreRendering = true;
                }
            } else {
                //The new line doesn't match the end/height of the old line,
                //so replace it in the list.
                
                //This line's height will be considered changed.
                affectedRect.height += Math.max(mNewLineInfo.height, mLineInfo.height);
                mHitChangedPart = true;

                mWrapUpdateShift += mLineManager.setLineInfoByIdx(idx,
                        mNewLineInfo.startOffset, mNewLineInfo.endOffset, mNewLineInfo.height);
                lineMgrSize = mLineManager.size();
            }
            
            // Until a change is hit, affectedRect.y advances past each unchanged line above it.
            if (!mHitChangedPart)
                affectedRect.y += mNewLineInfo.height;
            
            height += mNewLineInfo.height;
            ++idx;
            // Each rendered line must end after it starts, or this loop never advances.
            mRenderParams.startOffset = mNewLineInfo.endOffset;
        }

        //Store the height of the whole paragraph at its last para and zero the ones before it
        mDataProvider.getParaInfo(paraRange.endOffset - 1, paraBounds, null);
        mDataProvider.setParaHeight(paraBounds.startOffset, height);
        if (paraBounds.startOffset != paraRange.startOffset) {
            int endPoint = paraBounds.startOffset;
            mDataProvider.getParaInfo(paraRange.startOffset, paraBounds, null);
            while (paraBounds.startOffset < endPoint) {
                mDataProvider.setParaHeight(paraBounds.startOffset, 0);
                mDataProvider.getParaInfo(paraBounds.endOffset, paraBounds, null);
            }
        }
        // Only top-level paragraphs are added as view blocks. Table text is covered by its row's
        // block.
        if (tableLevel == 0)
            addViewBlock(paraRange, lineWidth, height, 0);

        mObjectPool.releaseInstance(paraBounds);

        return height;
    }

    /**
     * The message goes back to the pool right after the broadcast, so listeners must not keep it.
     */
    private void sendShowSelectionMessage (int dirty) {
        ShowSelectionMessage msg = (ShowSelectionMessage)mObjectPool.getInstance(5);
        msg.mType = dirty;
        mListenerManager.broadcastMessage(3, msg);
        mObjectPool.releaseInstance(msg);
    }

    /**
     * Each moveOutOfCell call must lower mSelectionTableLevel, or this loop never ends.
     */
    private void backOutToZeroTableLevel () {
        while (mSelectionTableLevel > 0) {
            moveOutOfCell();
        }
    }

    /**
     * Fills result[0] with the first-line rect, result[1] with the last-line rect and result[2]
     * with the bounding rect. result needs at least 3 entries. result[2] starts at -1, -1 to mark
     * it as not yet set. For an insertion point the loops use <=, so a caret at the end offset is
     * still reached.
     */
    private void getSelectionRects (RenderParams renderParams, int tableLevel, DataRange selection, DataRange normalizedSelection, XYPoint rect, XYRect[] result) {
        DataRange subrange = (DataRange)mObjectPool.getInstance(0);
        DataRange block = (DataRange)mObjectPool.getInstance(0);
        DataRange rowRange = (DataRange)mObjectPool.getInstance(0);
        RowFormat rowFormat = (RowFormat)mObjectPool.getInstance(8);
        boolean insertionPt = (selection.startOffset == selection.endOffset);
        int startX = rect.x;
        
        result[0].set(0, 0, 0, 0);
        result[1].set(0, 0, 0, 0);
        result[2].set(-1, -1, 0, 0);
        
        while (((!insertionPt &&
                (renderParams.startOffset < normalizedSelection.endOffset)) ||
                (insertionPt &&
                (renderParams.startOffset <= normalizedSelection.endOffset)))) {
            subrange.startOffset = renderParams.startOffset;
            subrange.endOffset = -1;
            if (mDataProvider.getDataRange(subrange.startOffset, tableLevel, subrange) != 0) {
                rowRange.startOffset = subrange.startOffset;
                do {
                    mDataProvider.getRowInfo(rowRange.startOffset, tableLevel + 1, rowRange, rowFormat);
                    getRowSelectionRects(renderParams, tableLevel + 1, rowRange, rowFormat, selection, normalizedSelection, rect, result);
                    rowRange.startOffset = rowRange.endOffset;
                } while ((rowRange.startOffset < subrange.endOffset) &&
                        ((!insertionPt &&
                        (rowRange.startOffset < normalizedSelection.endOffset)) ||
                        (insertionPt && (rowRange.startOffset <= normalizedSelection.endOffset))));
            } else {
                block.startOffset = subrange.startOffset;
                while ((block.startOffset < subrange.endOffset) &&
                        ((!insertionPt &&
                        (block.startOffset < normalizedSelection.endOffset)) ||
                        (insertionPt && (block.startOffset <= normalizedSelection.endOffset)))) {
                    mDataProvider.getVisibleParagraphBounds(block.startOffset, block);
                    renderParams.endOffset = block.endOffset;
                    getTextSelectionRects (renderParams, tableLevel, block, selection, normalizedSelection, rect, result);
                    block.startOffset = block.endOffset;
                }
            }
            // Nested rows move rect.x, so it is reset for each top-level subrange.
            rect.x = startX;
            renderParams.startOffset = subrange.endOffset;
        }
        
        mObjectPool.releaseInstance(rowRange);
        mObjectPool.releaseInstance(block);
        mObjectPool.releaseInstance(subrange);
        mObjectPool.releaseInstance(rowFormat);
    }

    /**
     * Uses member scratch objects, so calls must not overlap. The caller's selection objects are
     * never modified; an adjusted caret is copied into the member temps.
     */
    private void getTextSelectionRects (RenderParams renderParams, int tableLevel, DataRange paraRange, DataRange selection, DataRange normalizedSelection, XYPoint rect, XYRect[] result) {
        LineInfo lineInfo = mGetTextSelectionLineInfo;
        boolean insertionPt = (normalizedSelection.startOffset == normalizedSelection.endOffset);
        // A forward selection has the same start before and after normalizing.
        boolean ltrSelection = (selection.startOffset == normalizedSelection.startOffset);
        int startX = 0;
        int endingX = 0;
        int selStartX = 0;
        int selEndingX = 0;
        
        
        int idx = mLineManager.getLineInfo(paraRange.startOffset, lineInfo);
        if (lineInfo.startOffset < paraRange.endOffset &&
                lineInfo.endOffset > paraRange.endOffset) {
            //Clip the line to the end of the paragraph.
            lineInfo.endOffset = paraRange.endOffset;
        }
        while ((lineInfo.endOffset <= paraRange.endOffset) &&
                ((!insertionPt && (lineInfo.startOffset < normalizedSelection.endOffset)) ||
                (insertionPt && (lineInfo.startOffset <= normalizedSelection.endOffset)))) {
            renderParams.startOffset = lineInfo.startOffset;
            //If the line contains any of this selection, determine where it starts and stops
            if (((normalizedSelection.startOffset >= lineInfo.startOffset) &&
                    (normalizedSelection.startOffset <= lineInfo.endOffset)) ||
                    ((normalizedSelection.endOffset >= lineInfo.startOffset) &&
                    (normalizedSelection.endOffset <= lineInfo.endOffset))) {
                //In insertion-point mode, let the render engine adjust
                //the selection for this line
                if (insertionPt) {
                    DataRange adjTest = mGetTextSelectionTempSelection;
                    adjTest.copy(selection);
                    // The render engine may move a caret. If it moves, the rest of this paragraph
                    // uses the moved position.
                    mRenderEngine.getInsertionPointSelection(renderParams, adjTest);
                    if (adjTest.startOffset != selection.startOffset) {
                        //If it moved, use the adjusted selection from here on
                        selection = adjTest;
                        normalizedSelection = mGetTextSelectionTempSelectionNorm;
                        normalizedSelection.copy(selection);
                        normalizedSelection.normalize();
                    }
                }
                startX = rect.x + mRenderEngine.getCharPos(renderParams, lineInfo.startOffset);
                endingX = rect.x + mRenderEngine.getCharPos(renderParams, lineInfo.endOffset);
            }
            if ((normalizedSelection.startOffset >= lineInfo.startOffset) &&
                    (normalizedSelection.startOffset < lineInfo.endOffset)) {
                selStartX = rect.x + mRenderEngine.getCharPos(renderParams, normalizedSelection.startOffset);
            }
            // endOffset - 1 is the last selected character. The rect ends after it, at endOffset.
            if ((normalizedSelection.endOffset - 1 >= lineInfo.startOffset) &&
                    (normalizedSelection.endOffset - 1 < lineInfo.endOffset)) {
                selEndingX = rect.x + mRenderEngine.getCharPos(renderParams, normalizedSelection.endOffset);
            }
            //But if this is a text insertion, skip the endOffset -1 assumption and use
            //just the startOffset for both values.
            if ((normalizedSelection.startOffset == normalizedSelection.endOffset) &&
                    (normalizedSelection.startOffset >= lineInfo.startOffset) &&
                    (normalizedSelection.startOffset < lineInfo.endOffset)) {
                selStartX = rect.x + mRenderEngine.getCharPos(renderParams, normalizedSelection.startOffset);
                // A caret gets the width of the single character after it.
                selEndingX = rect.x + mRenderEngine.getCharPos(renderParams, normalizedSelection.startOffset + 1);
            }
            if ((normalizedSelection.startOffset >= lineInfo.startOffset) &&
                    (normalizedSelection.startOffset < lineInfo.endOffset) &&
                    (normalizedSelection.endOffset >= lineInfo.startOffset) &&
                    (normalizedSelection.endOffset <= lineInfo.endOffset)) {
                //Selection fits entirely on one line, so add a rect
                result[0].x = selStartX;
                result[0].y = rect.y;
                result[0].width = selEndingX - result[0].x;
                result[0].height = lineInfo.height;
                
                result[1].set(result[0]);
                result[2].set(result[0]);
                break;
            }
            if ((normalizedSelection.startOffset >= lineInfo.startOffset) && 
                    (normalizedSelection.startOffset < lineInfo.endOffset)) {
                //First line of the selection: rect from the selection start
                //to the end of the line.
                result[0].x = selStartX;
                result[0].y = rect.y;
                result[0].width = endingX - result[0].x;
                result[0].height = lineInfo.height;

                // Fill the -1 markers from the first line reached.
                if (result[2].x < 0)
                    result[2].x = result[0].x;
                if (result[2].y < 0)
                    result[2].y = result[0].y;
                // result[1] holds the rect on the line of selection.endOffset: the first line for
                // a reversed selection, the last line for a forward one.
                if (!ltrSelection)
                    result[1].set(result[0]);
                if (result[2].X2() < result[0].X2())
                    result[2].width = result[2].X2() - result[2].x;
                result[2].height += lineInfo.height;
            } else if ((normalizedSelection.endOffset - 1 >= lineInfo.startOffset) &&
                    (normalizedSelection.endOffset - 1 < lineInfo.endOffset)) {
                //Last line of the selection: rect from the start of the line
                //to the selection end.
                if (ltrSelection) {
                    result[1].x = startX;
                    result[1].y = rect.y;
                    result[1].width = selEndingX - result[1].x;
                    result[1].height = lineInfo.height;
                }
                result[2].x = Math.min(startX, result[2].x);
                if (result[2].X2() < selEndingX)
                    result[2].width = selEndingX - result[2].x;
                result[2].height += lineInfo.height;
            } else if ((normalizedSelection.startOffset < lineInfo.startOffset) &&
                    (normalizedSelection.endOffset >= lineInfo.endOffset)) {
                //If this line is entirely covered by the selection,
                //just add it to the overall rect, growing it if necessary
                result[2].x = Math.min(result[2].x, rect.x);
                result[2].width = Math.max(result[2].width, endingX - result[2].x);
                result[2].height += lineInfo.height;
            }
            
            // Lines stack down, so rect.y leaves off below this paragraph for the next one.
            rect.y += lineInfo.height;
            ++idx;
            // Stop at the end of the cached lines.
            if (idx >= mLineManager.size())
                break;
            mLineManager.getLineInfoByIdx(idx, lineInfo);
            if (lineInfo.startOffset < paraRange.endOffset &&
                    lineInfo.endOffset > paraRange.endOffset) {
                //Clip the line to the end of the paragraph.
                lineInfo.endOffset = paraRange.endOffset;
            }
        }
        
        //Widen the overall rect to cover the first and last line rects.
        result[2].width = Math.max(result[2].width,
                Math.max(result[0].X2(), result[1].X2()) -
                        Math.min(result[2].x, 
                                Math.min(result[0].x, result[1].x)));
        
        // Leaves renderParams positioned after this paragraph.
        renderParams.startOffset = paraRange.endOffset;
    }

}

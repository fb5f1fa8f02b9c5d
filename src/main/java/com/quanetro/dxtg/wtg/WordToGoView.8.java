package com.quanetro.dxtg.wtg;
import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.wtg.wtgfile.RowFormat;

public final class WordToGoView implements Listener {

    private LineManager mLineManager = new LineManager();

    private DataRange   mCurrentSelection = new DataRange();
    /**
     * Starts at -1. Values above 0 are treated as nested in a cell, and rows of a table are
     * queried at this level plus 1.
     */
    private int         mSelectionTableLevel = -1;

    
    /**
     * This is set when a whole cell is held as a single insertion point, with start at the cell
     * end and end at the cell start.
     */
    private boolean     mInCellMode = false;
    
    private WordToGoObjectPool mObjectPool = null;

    private int mOffscreenWidth;

    private DataProvider mDataProvider;
    
    private RenderEngine mRenderEngine;

    private ViewWindow mActiveWindow = null;
    
    private int mScrollYPos = 0;

    private int mScrollXPos = 0;

    /**
     * This is the pixel column that vertical moves aim for. It is reset after a horizontal move.
     */
    private int mCursorXPos = -1;

    // Flag bit 1 extends the selection; bit 4 lets the move start on the first line of the text block.
    private boolean moveInsertionPointLeft(int flags) {

        // Both ranges come from the pool and are released at the end on every path.
        DataRange cellRange      = (DataRange)mObjectPool.getInstance(0); 
        DataRange textBlockRange = (DataRange)mObjectPool.getInstance(0); 

        DataRange currentSelection = mCurrentSelection;
     
        boolean hasMoved;

        cellRange.startOffset = mActiveWindow.startOffset;
        cellRange.endOffset = mActiveWindow.endOffset;

        // A forward selection is inverted when in cell mode, or when the move does not extend it
        // (flag bit 1 clear).
        if ((mInCellMode && currentSelection.startOffset < currentSelection.endOffset) ||
            ((flags & 1) == 0 && currentSelection.startOffset < currentSelection.endOffset)) {
        
            currentSelection.invert();
        }
        // Only a nested selection narrows cellRange to its cell. Otherwise it spans the active
        // window.
        if (mSelectionTableLevel > 0) {
            mDataProvider.getCellRange(getCharToCheck(currentSelection), mSelectionTableLevel, cellRange);
        }

        int dataType = getFullDataRange(getCharToCheck(currentSelection), mSelectionTableLevel, cellRange, textBlockRange);
        // This is cleared before dispatch. The move methods set it again when they land on a whole
        // cell.
        mInCellMode = false;
        
        // Data type 0 is a text block, anything else a table
        if (dataType == 0) {
            hasMoved = moveTextInsertionPointLeft(flags, mSelectionTableLevel > 0 ? cellRange : null, textBlockRange);
        } else {
            hasMoved = moveTableInsertionPointLeft(flags, mSelectionTableLevel > 0 ? cellRange : null, textBlockRange);
        }
        
        // The remembered cursor column is reset only after a real move, so a blocked move keeps it
        // for later vertical moves.
        if (hasMoved) {
            resetCursorXPos();
            resetCursorYPos();
        }

        mObjectPool.releaseInstance(textBlockRange);
        mObjectPool.releaseInstance(cellRange);

        return hasMoved;
    }      

    private boolean moveTableInsertionPointLeft(int flags, DataRange cellRange, DataRange tableBlockRange) {

        boolean shift = (flags & 1) != 0;
        
        DataRange currentSelection = mCurrentSelection;

        DataRange prevCell = (DataRange)mObjectPool.getInstance(0); 
        RowFormat rowFormat = (RowFormat)mObjectPool.getInstance(8);
        boolean hasMoved;

        int originalSelectionStartOffset = currentSelection.startOffset;
        int originalSelectionEndOffset = currentSelection.endOffset;

        // Still in Table Cell...
        mDataProvider.getRowInfo(getCharToCheck(currentSelection), mSelectionTableLevel + 1, prevCell, rowFormat);
        

        int slideToCellStartIdx;
        // When the selection ends at the row end, the search starts from the last cell. With
        // cellCount 4, that is index 3.
        if (currentSelection.endOffset == prevCell.endOffset) {
            slideToCellStartIdx = rowFormat.cellCount - 1;
        } else {
            slideToCellStartIdx = mDataProvider.getCellIndex(getCharToCheck(currentSelection), mSelectionTableLevel + 1);
        }

        if (currentSelection.startOffset > currentSelection.endOffset) {
            // The end is already at the row start. Without shift the first non-merged cell is
            // selected and inverted; with shift nothing changes.
            if (currentSelection.endOffset == prevCell.startOffset) {
                if (!shift) {
                    int startIdx;
                    startIdx = slideToNonMergedCell(rowFormat, 0, true, false);

                    mInCellMode = true;

                    mDataProvider.getCellRangeFromCellIndex(prevCell.startOffset, mSelectionTableLevel + 1, startIdx, currentSelection);
                    currentSelection.invert();
                }
            } else {
                DataRange currCell = (DataRange)mObjectPool.getInstance(0); 

                // A negative index means no cell was found. Then only cell mode is set, and the
                // offsets stay.
                int endIdx = slideToNonMergedCell(rowFormat, slideToCellStartIdx, false, true);
                if (endIdx >= 0) {
                    mDataProvider.getCellRangeFromCellIndex(prevCell.startOffset, mSelectionTableLevel + 1, endIdx, currCell);
                    currentSelection.endOffset = currCell.startOffset;
                    if (!shift) {
                        mInCellMode = true; // We're now at a single insertion point
                        currentSelection.startOffset = currCell.endOffset;

                        //  Ignore it if a selection is moved out of view and left wrapped. 
                        if (mSelectionTableLevel == 0) {
                            
                            adjustRowFormat(mRenderEngine, -1, 1, rowFormat);
                            
                            // Check if we should ignore as selection has been moved out of view and left wrapped
                            int cellLeft = mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[endIdx]);
                            int cellRight = mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[endIdx + 1]);
                            // Only top-level tables get this check: if the target cell's right
                            // edge sits left of the scroll position plus the smaller of 30 pixels
                            // and half the cell's width, the move is undone. For example, with the
                            // cell at 100 to 160 pixels and a scroll of 150, 160 < 150 + 30, so
                            // the original selection is restored.
                            if (cellRight < mScrollXPos + Math.min(30, (cellRight - cellLeft) >> 1)) {
                                
                                // Ignore it
                                 currentSelection.startOffset = originalSelectionStartOffset;
                                 currentSelection.endOffset = originalSelectionEndOffset;
                            }
                        }
                    }
                } else {
                    if (!shift) {
                        mInCellMode = true;
                    }
                }
                mObjectPool.releaseInstance(currCell);
            }
        } else {
            // A forward shift selection inside the row has its end pushed to the end of the found
            // cell. If that empties the selection, the whole cell is selected inverted.
            if (shift && currentSelection.startOffset >= prevCell.startOffset && currentSelection.endOffset < prevCell.endOffset) {
                DataRange currentCell = (DataRange)mObjectPool.getInstance(0); 
                int endIdx = slideToNonMergedCell(rowFormat, slideToCellStartIdx, false, true);
                if (endIdx >= 0) {
                    mDataProvider.getCellRangeFromCellIndex(prevCell.startOffset, mSelectionTableLevel + 1, endIdx, currentCell);
                    currentSelection.endOffset = currentCell.endOffset;
                    if (currentSelection.startOffset == currentSelection.endOffset) {
                        mInCellMode = true; // We're now at a single insertion point
                        currentSelection.endOffset = currentCell.startOffset;
                        currentSelection.startOffset = currentCell.endOffset;
                    }
                } 
                mObjectPool.releaseInstance(currentCell);
            }
        }
        mObjectPool.releaseInstance(prevCell);
        mObjectPool.releaseInstance(rowFormat);
        // A move counts only if either end offset changed.
        hasMoved = originalSelectionStartOffset != currentSelection.startOffset || originalSelectionEndOffset != currentSelection.endOffset;
        return hasMoved;
    }

    /**
     * Each level's row format is adjusted with the parent cell's width, so this recurses once per
     * enclosing level. A top-level table uses -1.
     */
    private int getCellWidthAndRange(int charOffset, int tableLevel, DataRange cellRange) {

        int parentCellOuterWidth = -1;
        RowFormat rowFormat  = (RowFormat)mObjectPool.getInstance(8); 
    
        if (tableLevel > 1) {
            parentCellOuterWidth = getCellWidthAndRange(charOffset, tableLevel - 1, null);
        }

        mDataProvider.getRowInfo(charOffset, tableLevel, null, rowFormat);

        adjustRowFormat(mRenderEngine, parentCellOuterWidth, tableLevel, rowFormat);
        int cellIdx = mDataProvider.getCellIndex(charOffset, tableLevel); 

        // cellRange is null when only the width is needed, as in the recursive call.
        if (cellRange != null) {
            mDataProvider.getCellRange(charOffset, tableLevel, cellRange);
        }
        
        // Return cell's usable (content) width (twips to pixel conversion done here)
        byte outerLeftBorderWidthRef = 1;
        byte outerRightBorderWidthRef = 1;
        byte cellPaddingWidth = 1;
        // Content width is the cell's pixel width minus 1 pixel per outer border and 1 pixel of
        // padding per side. For example, edges at 100 and 180 pixels give 80 - 1 - 1 - 2 = 76. A
        // cell under 4 pixels wide gives a negative width.
        int cellWidth = (mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[cellIdx + 1]) -
            mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[cellIdx]) -
            outerLeftBorderWidthRef - outerRightBorderWidthRef - 2 * cellPaddingWidth);
        
        // Release object instances
        mObjectPool.releaseInstance(rowFormat);
        
        return cellWidth;
    }

    /**
     * The search looks upward through earlier rows for a shaded cell (flag bit 2). That cell must
     * start within 10 twips of cellStartPos, so a start of 1440 matches cells from 1430 to 1450.
     * With no match the result is 0x00FFFFFF.
     */
    private int getParentCellShading(int rowOffset, int parentCellOuterWidth, int parentTableLevel, int cellStartPos, int cellEndPos) {

        int shading = 0x00FFFFFF;
        RowFormat rowFormat  = (RowFormat)mObjectPool.getInstance(8);        
        DataRange parentRowRange = (DataRange)mObjectPool.getInstance(0);        
        boolean parentRowFound = false;

        parentRowRange.startOffset = rowOffset;
        // The loop starts from the row holding rowOffset, and getPrevRow steps before it, so that
        // row itself is never examined. It stops once no earlier editable row exists.
        while ((!parentRowFound) && getPrevRow(parentRowRange.startOffset, parentTableLevel - 1, parentRowRange, rowFormat)) {
            int cellIdx;
        
            adjustRowFormat(mRenderEngine, parentCellOuterWidth, parentTableLevel, rowFormat);            
            for (cellIdx = 0; cellIdx < rowFormat.cellCount; cellIdx++) {
                
                // A shaded cell starting within 10 twips of the given position
                if (cellStartPos >= rowFormat.cellPositions[cellIdx] - 10 &&
                    cellStartPos <= rowFormat.cellPositions[cellIdx] + 10 &&
                    (rowFormat.cellFlags[cellIdx] & 2) != 0) {

                    shading = rowFormat.cellShadeRGBs[cellIdx];
                    parentRowFound = true;
                    break;
                }
            }
        }

        // Release object instances
        mObjectPool.releaseInstance(rowFormat);
        mObjectPool.releaseInstance(parentRowRange);

        // When there is no shading or no parent, return white
        return shading;
    }

    /**
     * This finds the nearest earlier row whose last character is editable, and it is false at the
     * table start. range may be null and is written only on success. rowFormat holds the last row
     * examined.
     */
    private boolean getPrevRow(int charOffset, int tableLevel, DataRange range, RowFormat rowFormat) {
        
        DataRange wholeTableRange = (DataRange)mObjectPool.getInstance(0); 
        DataRange rowRange = (DataRange)mObjectPool.getInstance(0); 
        boolean hasPrevRow;

        wholeTableRange.startOffset = 0;
        wholeTableRange.endOffset = -1;
        mDataProvider.getDataRange(charOffset, tableLevel, wholeTableRange);

        mDataProvider.getRowInfo(charOffset, tableLevel + 1, rowRange, rowFormat);

        if (rowRange.startOffset == wholeTableRange.startOffset) {  // Beginning of Table...
            hasPrevRow = false; 
        } else {
            mDataProvider.getRowInfo(rowRange.startOffset - 1, tableLevel + 1, rowRange, rowFormat);

            hasPrevRow = mDataProvider.getEditableRange(rowRange.endOffset - 1, null);
            // It steps one character before each row's start until an editable row or the table
            // start is reached.
            while (!hasPrevRow && rowRange.startOffset > wholeTableRange.startOffset) {
                rowRange.startOffset = rowRange.startOffset - 1;
                mDataProvider.getRowInfo(rowRange.startOffset, tableLevel + 1, rowRange, rowFormat);
                hasPrevRow = mDataProvider.getEditableRange(rowRange.endOffset - 1, null);
            }

            if (hasPrevRow && range != null) {
                range.copy(rowRange);
            }
        }

        // Release object instances
        mObjectPool.releaseInstance(wholeTableRange);
        mObjectPool.releaseInstance(rowRange);

        return hasPrevRow;
    }

    /**
     * This mirrors getPrevRow going forward. range is written whenever a row is found, so callers
     * must pass one.
     */
    private boolean getNextRow(int charOffset, int tableLevel, DataRange range, RowFormat rowFormat) {

        DataRange wholeTableRange = (DataRange)mObjectPool.getInstance(0); 
        DataRange rowRange = (DataRange)mObjectPool.getInstance(0); 
        boolean hasNextRow;

        wholeTableRange.startOffset = 0;
        wholeTableRange.endOffset = -1;
        mDataProvider.getDataRange(charOffset, tableLevel, wholeTableRange);

        mDataProvider.getRowInfo(charOffset, tableLevel + 1, rowRange, rowFormat);

        if (rowRange.endOffset == wholeTableRange.endOffset) {  // End of table...
            hasNextRow = false;
        } else {
            mDataProvider.getRowInfo(rowRange.endOffset, tableLevel + 1, rowRange, rowFormat);

            hasNextRow = mDataProvider.getEditableRange(rowRange.endOffset - 1, null);
            while (!hasNextRow && rowRange.endOffset < wholeTableRange.endOffset) {
                rowRange.startOffset = rowRange.endOffset;
                mDataProvider.getRowInfo(rowRange.startOffset, tableLevel + 1, rowRange, rowFormat);
                hasNextRow = mDataProvider.getEditableRange(rowRange.endOffset - 1, null);
            }

            if (hasNextRow) {
                range.copy(rowRange);
            }
        }

        // Release object instances
        mObjectPool.releaseInstance(wholeTableRange);
        mObjectPool.releaseInstance(rowRange);

        return hasNextRow;
    }

    /**
     * Nested tables take their width from the enclosing cell. Top-level tables use the offscreen
     * width.
     */
    private boolean getCellRangeNearPixelPos(int charOffset, int pixelPos, int tableLevel, DataRange cellRange) {
        
        int parentCellOuterWidth;
        if (tableLevel > 1) {
            parentCellOuterWidth = getCellWidthAndRange(charOffset, tableLevel - 1, null);
        }
        else {
            parentCellOuterWidth = mOffscreenWidth;
        }
        
        RowFormat rowFormat  = (RowFormat)mObjectPool.getInstance(8); 
        boolean foundCell;
        int cellIdx;

        foundCell =  true;
        cellIdx = -1;

        // cellRange first receives the row range, and its startOffset is then the base for the
        // cell lookup.
        mDataProvider.getRowInfo(charOffset, tableLevel, cellRange, rowFormat);

        adjustRowFormat(mRenderEngine, parentCellOuterWidth, tableLevel, rowFormat);
        // Pick the first cell whose right edge lies past the pixel position
        for (int i = 1; i <= rowFormat.cellCount; i++) {
            // This picks the first cell whose right edge lies past pixelPos. With edges at 0, 100,
            // 200 and 300 pixels and pixelPos 150, i is 2 and the cell is 1. A position past every
            // edge falls back to the last cell.
            if (mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[i]) > pixelPos) {
                cellIdx = i - 1;
                break;
            }
        }

        if (cellIdx < 0) {
            cellIdx = rowFormat.cellCount - 1;
        }
        // A cell with flag bit 1 set and bit 2 clear is not selectable. The result is false, and
        // cellRange is left holding the row range.
        if ((rowFormat.cellFlags[cellIdx] & 1) != 0 &&
            (rowFormat.cellFlags[cellIdx] & 2) == 0) {
        
            foundCell = false;
        } else {
            mDataProvider.getCellRangeFromCellIndex(cellRange.startOffset, tableLevel, cellIdx, cellRange);
        }

        // Release object instances
        mObjectPool.releaseInstance(rowFormat);

        return foundCell;
    }

    /**
     * Returns whether the selection changed; when the move continues into the
     * preceding text block, the result of moveTextInsertionPointUp() is returned.
     */
    private boolean moveTableInsertionPointUp(int flags, DataRange cellRange, int parentCellOuterWidth, DataRange tableBlockRange) {

        boolean shift = (flags & 1) != 0;

        DataRange currentSelection = mCurrentSelection;
        
        boolean handledAction = true;
        DataRange currentRow = (DataRange)mObjectPool.getInstance(0); 
        
        boolean moveTextUp = true;

        int originalSelectionStartOffset = currentSelection.startOffset;
        
        int originalSelectionEndOffset = currentSelection.endOffset;

        VerticalBlockLocation verticalBlockLocation = (VerticalBlockLocation)mObjectPool.getInstance(11);

        // Still in Table...
        mDataProvider.getRowInfo(getCharToCheck(currentSelection), mSelectionTableLevel + 1, currentRow, null);

        if (currentRow.startOffset > tableBlockRange.startOffset) {
            DataRange prevRow = (DataRange)mObjectPool.getInstance(0); 
            // Move to previous row of same cell
            if (getPrevRow(currentRow.startOffset, mSelectionTableLevel, prevRow, null)) {
                moveTextUp = false;
                if (!shift) {
                    boolean foundCell;
                    // Rows with no selectable cell near the cursor column are skipped. When rows
                    // run out, the move continues into the text above.
                    do {
                        foundCell = getCellRangeNearPixelPos(prevRow.startOffset, mCursorXPos, mSelectionTableLevel + 1, currentSelection);
                        if (!foundCell) {
                            if (!getPrevRow(prevRow.startOffset, mSelectionTableLevel, prevRow, null)) {
                                moveTextUp = true; // Ran out of rows so move up
                                break;
                            }
                        }
                    } while (!foundCell);

                    if (!moveTextUp) {
                        //  Ignore it if a selection is moved out of view within X, change row. 
                        if (mSelectionTableLevel == 0) {
                            
                            // Check if we should ignore as selection has been moved out of view and changed X table row
                            getVerticalBlockByCharOffset(prevRow.startOffset, verticalBlockLocation);
                            int rowTop = verticalBlockLocation.startPixel;
                            getVerticalBlockByCharOffset(prevRow.endOffset, verticalBlockLocation);
                            int rowBottom = verticalBlockLocation.startPixel;
                            // This is the vertical form of the out-of-view rule. If the bottom of
                            // the target row is above the scroll position plus the smaller of 30
                            // pixels and half the row height, the original selection is kept.
                            if (rowBottom < mScrollYPos + Math.min(30, (rowBottom - rowTop) >> 1)) {
                                
                                // Ignore it
                                currentSelection.startOffset = originalSelectionStartOffset;
                                currentSelection.endOffset = originalSelectionEndOffset;
                            }
                        }

                        mInCellMode = true; // We're now at a single insertion point
                    }

                } else {
                    // If the end is at the row end it moves to the row start. If that empties the
                    // selection, the previous row is selected inverted.
                    if (currentSelection.endOffset == currentRow.endOffset) {
                        // Moving up from a location at the end of the row
                        currentSelection.endOffset = currentRow.startOffset;
                        if (currentSelection.endOffset == currentSelection.startOffset) {
                            currentSelection.copy(prevRow);
                            currentSelection.invert();
                        }
                    } else {
                        // Moving up from within the row
                        currentSelection.startOffset = Math.max(currentSelection.startOffset, currentRow.endOffset);
                        currentSelection.endOffset = prevRow.startOffset;
                    }
                }
            } 
            // Release object instances
            mObjectPool.releaseInstance(prevRow);
        } else if (cellRange != null && tableBlockRange.startOffset == cellRange.startOffset) {
            // The table starts the enclosing cell, so the move leaves the cell instead.
            moveTextUp = false;
            moveOutOfCell();
        } else if (tableBlockRange.startOffset == mActiveWindow.startOffset) {
            // The table starts the window, so there is nothing above. Without shift the insertion
            // point goes to the cell in this row nearest the cursor column.
            moveTextUp = false;

            if (!shift) {
                // If we're at the start of the table, reposition the IP
                getCellRangeNearPixelPos(currentRow.startOffset, mCursorXPos, mSelectionTableLevel + 1, currentSelection);
                mInCellMode = true; // We're now at a single insertion point
            }
        } else if (shift && (currentSelection.startOffset < tableBlockRange.startOffset && mDataProvider.getEditableRange(currentRow.endOffset - 1, null))) {
            // A shift selection that began above the table extends to the start of this editable
            // row.
            moveTextUp = false;
            currentSelection.endOffset = currentRow.startOffset;
        }
        
        //  Ignore it if a selection is moved out of view within X, change row. 
        if (moveTextUp && !shift) {
            
            // The row's top is above the visible area, so the selection stays in the table as a
            // single insertion point instead of moving into the text above.
            if (mSelectionTableLevel == 0) {
                
                // Check if we should ignore as selection has been moved out of view and changed X table row
                getVerticalBlockByCharOffset(currentRow.startOffset, verticalBlockLocation);
                int rowBottom = verticalBlockLocation.startPixel;
                if (rowBottom < mScrollYPos) {
                    moveTextUp = false;
                    mInCellMode = true; // We're now at a single insertion point
                }
            }
        }


        if (moveTextUp) {

            // If changing row within empty cell, visually select entire cell by pushing
            // selection anchor point to end of prior row

            if (shift && currentRow.includes(currentSelection.startOffset, false)) {
                currentSelection.startOffset = Math.max(currentSelection.startOffset, currentRow.endOffset);
            }
            
            DataRange prevTextBlock = (DataRange)mObjectPool.getInstance(0); 
            
            // The end is placed on the last character before the table. Flag bit 4 then makes the
            // text move start from that line instead of skipping it.
            currentSelection.endOffset = tableBlockRange.startOffset - 1;
            getFullDataRange(tableBlockRange.startOffset - 1, mSelectionTableLevel, cellRange, prevTextBlock);

            handledAction = moveTextInsertionPointUp(flags | 4, cellRange, parentCellOuterWidth, prevTextBlock);
            
            resetCursorXPos();
            // Release object instances
            mObjectPool.releaseInstance(currentRow);
            mObjectPool.releaseInstance(prevTextBlock);
            // Release object instances
            mObjectPool.releaseInstance(verticalBlockLocation);
        } else {
            // Release object instances
            mObjectPool.releaseInstance(currentRow);
            // Release object instances
            mObjectPool.releaseInstance(verticalBlockLocation);
            handledAction = originalSelectionStartOffset != currentSelection.startOffset || originalSelectionEndOffset != currentSelection.endOffset;
        }

        return handledAction;
    }

    /**
     * Returns whether the selection changed (always true when flag bit 4 is set
     * and the selection stayed put); when the move continues into a preceding
     * table, the result of that move is returned instead.
     */
    private boolean moveTextInsertionPointUp(int flags, DataRange cellRange, int parentCellOuterWidth, DataRange textBlockRange) {

        DataRange currentSelection = mCurrentSelection;
        boolean handledAction = false;
        boolean shift = (flags & 1) != 0;
        
        // Set when the result is taken from handledAction instead of the selection change
        boolean moveIntoTable = false;

        LineInfo currentLine = (LineInfo)mObjectPool.getInstance(9); 
        RenderParams renderParams = (RenderParams)mObjectPool.getInstance(10); 

        int originalSelectionStartOffset = currentSelection.startOffset;
         
        int originalSelectionEndOffset = currentSelection.endOffset;

        // Still in Text...
        mLineManager.getLineInfo(getCharToCheck(currentSelection), currentLine);

        // On the first line of a cell nothing moves unless flag bit 4 is set. The result is then
        // false.
        if (cellRange == null || currentLine.startOffset != cellRange.startOffset || (flags & 4) != 0) {

            // On the window's first line the end, or both ends without shift, go to the window
            // start.
            if (currentLine.startOffset == mActiveWindow.startOffset) {

                if (shift) {
                    currentSelection.endOffset = mActiveWindow.startOffset;
                } else {
                    currentSelection.endOffset = currentSelection.startOffset = mActiveWindow.startOffset;
                }
            } else {

            if (currentLine.startOffset > textBlockRange.startOffset || (currentLine.startOffset == textBlockRange.startOffset && (flags & 4) != 0)) {

                boolean firstIteration = true;

                do {
                    // With flag bit 4 the first pass stays on the current line
                    if ((flags & 4) == 0 || !firstIteration) {
                        mLineManager.getLineInfo(currentLine.startOffset - 1, currentLine);
                    }

                    renderParams.startOffset = currentLine.startOffset;
                    renderParams.endOffset = textBlockRange.endOffset;
                    renderParams.lineWidth = parentCellOuterWidth;
                    renderParams.dataProvider = mDataProvider;
                    int offset = mRenderEngine.getCharAtPos(renderParams, false, mCursorXPos); 

                    offset = slideToEditableOffset(offset, mSelectionTableLevel, true);

                    // No editable character was found at or before the block start. Unless this
                    // block starts the cell or the window, the move falls through to the preceding
                    // table.
                    if (offset <= textBlockRange.startOffset && (!mDataProvider.getEditableRange(offset, null)) && 
                        (cellRange == null || textBlockRange.startOffset != cellRange.startOffset) &&
                        textBlockRange.startOffset != mActiveWindow.startOffset) {

                        // Edge case: we didn't find an editable character, so try the preceding block
                        moveIntoTable = true;
                    } else {
                        if (shift) {
                            if (currentSelection.startOffset < currentSelection.endOffset) {
                                // Moving from bottom up
                                currentSelection.endOffset = Math.max(offset, currentLine.startOffset + 1);
                            } else {
                                currentSelection.endOffset = offset;
                            }
                            
                        } else {
                            currentSelection.endOffset = currentSelection.startOffset = offset;
                        }
                    }

                    firstIteration = false;
                } while (isInsertionPointInTrailingHiddenText(currentSelection, textBlockRange) && !moveIntoTable);

            } else {
                moveIntoTable = true;
            }

            // The move leaves the block only when something above it lies in the window.
            if (moveIntoTable && textBlockRange.startOffset > mActiveWindow.startOffset) {
                moveIntoTable = false;
                
                DataRange prevTableRange = (DataRange)mObjectPool.getInstance(0); 
                DataRange prevRow = (DataRange)mObjectPool.getInstance(0); 
                // A forward selection that starts above this block, with an editable character
                // just before it, stays in text. Shift moves the end to the block start; without
                // shift the selection is left as it is.
                if (currentSelection.endOffset >= currentSelection.startOffset && currentSelection.startOffset < textBlockRange.startOffset && 
                    mDataProvider.getEditableRange(textBlockRange.startOffset - 1, null)) {

                    if (shift) {
                        currentSelection.endOffset = textBlockRange.startOffset;
                    }
                } else {
                    getFullDataRange(textBlockRange.startOffset - 1, mSelectionTableLevel, cellRange, prevTableRange);
                    mDataProvider.getRowInfo(prevTableRange.endOffset - 1, mSelectionTableLevel + 1, prevRow, null);
                    // This applies when the previous table's last row is not editable and no
                    // earlier editable row exists. The move then jumps to one character before
                    // that table and recurses with flag bit 4. At offset 0 it stops and returns
                    // false.
                    if (!mDataProvider.getEditableRange(prevRow.endOffset - 1, null) && !getPrevRow(prevRow.startOffset, mSelectionTableLevel, prevRow, null)) {
                        // There is no editable row in the previous table
                        // Keep pushing up, recursively...
                        if (prevTableRange.startOffset > 0) {
                            currentSelection.endOffset = prevTableRange.startOffset - 1;
                            getFullDataRange(prevTableRange.startOffset - 1, mSelectionTableLevel, cellRange, prevTableRange);
                            moveIntoTable = true;
                            // Each recursion starts one character before the skipped table, so a
                            // chain of tables without editable rows is crossed one table per call.
                            handledAction = moveTextInsertionPointUp(flags | 4, cellRange, parentCellOuterWidth,
                                                      prevTableRange);
                        } else {
                            moveIntoTable = true;
                            handledAction = false;
                        }
                    }

                    if (!moveIntoTable) {
                        if (!shift) {
                            boolean foundCell;
                            do {
                                foundCell = getCellRangeNearPixelPos(prevRow.startOffset, mCursorXPos, mSelectionTableLevel + 1, currentSelection);
                                if (!foundCell) {
                                    if (!getPrevRow(prevRow.startOffset, mSelectionTableLevel, prevRow, null)) {
                                        break;
                                    }
                                }
                            } while (!foundCell);

                            if (foundCell) {
                                mInCellMode = true; // We're now at a single insertion point
                            } else {
                                // There are no editable cells in the previous table
                                // Keep pushing up, recursively...
                                if (prevTableRange.startOffset > 0) {
                                    currentSelection.endOffset = prevTableRange.startOffset - 1;
                                    getFullDataRange(prevTableRange.startOffset - 1, mSelectionTableLevel, cellRange, prevTableRange);
                                    moveIntoTable = true;
                                    handledAction = moveTextInsertionPointUp(flags | 4, cellRange, parentCellOuterWidth,
                                                              prevTableRange);
                                } else {
                                    moveIntoTable = true;
                                    handledAction = false;
                                }
                            }
                        } else {
                            // We're moving up into an editable row of the previous table
                            currentSelection.endOffset = prevRow.startOffset;
                        }
                    }
                }

                mObjectPool.releaseInstance(prevTableRange);
                mObjectPool.releaseInstance(prevRow);
            } else {
                handledAction = false;
            }
            }
        }

        // Release object instances
        mObjectPool.releaseInstance(currentLine);
        mObjectPool.releaseInstance(renderParams);
        
        // With flag bit 4 set, an unchanged selection still counts as handled. So a continued move
        // from a table that lands back on the same offsets reports true. After a recursive move
        // into a table, that move's own result is returned instead.
        return moveIntoTable ? handledAction
                : originalSelectionStartOffset != currentSelection.startOffset || originalSelectionEndOffset != currentSelection.endOffset ||
                        (originalSelectionStartOffset == currentSelection.startOffset && originalSelectionEndOffset == currentSelection.endOffset &&
                         (flags & 4) != 0 );
    }

}

package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

/**
 * Moves the sheet's cell selection by single steps with wraparound, by page scrolls and by
 * merged-anchor adjustment. Direction codes are 0 up, 1 down, 2 left and 3 right throughout.
 */
public class SheetToGoView implements Listener {

    private int mActiveSheetIndex = -1;

    private Grid mGrid = new Grid();

    private CellRange mCellSelectionCopy = new CellRange();
    /**
     * Non-zero extensions here mark an anchor that is a merged block of several cells.
     */
    private CellRange mCellSelectionMergedAnchor = new CellRange();

    private DataProvider mDataProvider;

    private void moveLoopingSelection(int direction, CellRange selection) {
        // set up the coordinate system
        int anchorRow = selection.rowAnchor;
        // Both anchors are read before the clamp, so the scan starts from the raw position while
        // the stop test uses the clamped one.
        int anchorCol = selection.columnAnchor;
        int rowMin = 0;
        int colMin = 0;
        int rowMax = mDataProvider.getRowCount(mActiveSheetIndex);
        int colMax = mDataProvider.getColumnCount(mActiveSheetIndex);
        boolean wrapping = false;

        // Abort if there are no cells.
        if (rowMin >= rowMax || colMin >= colMax) {
            return;
        }

        // boundaries used for movement limiting
        rowMax = (rowMax < SheetToGoFile.MAX_ROW_COUNT) ? rowMax + 1 : rowMax;
        // Each limit takes one index past the data unless it is already at the sheet maximum, so a
        // move can reach the first empty row or column. For example, 10 data rows give rowMax 11
        // and legal rows 0 to 10.
        colMax = (colMax < SheetToGoFile.MAX_COLUMN_COUNT) ? colMax + 1 : colMax;

        // sanity checks
        if (selection.rowAnchor < rowMin) {
            selection.rowAnchor = rowMin;
        }
        else if (selection.rowAnchor >= rowMax) {
            selection.rowAnchor = rowMax - 1;
        }

        if (selection.columnAnchor < colMin) {
            selection.columnAnchor = colMin;
        }
        else if (selection.columnAnchor >= colMax) {
            selection.columnAnchor = colMax - 1;
        }

        // The clamp above keeps each start anchor inside the scanned range. Every loop below stops
        // only after wrapping back to that anchor, so without the clamp a sheet with no legal
        // target would loop forever.
        switch (direction) {
        // Moving up past the top wraps to the bottom of the previous column.
        case 0: // up
            if (anchorCol > colMax) {
                anchorCol = colMax;
            }
            while (true) {
                if (anchorCol > colMin) {
                    anchorCol--;
                }
                else {
                    anchorCol = colMax - 1;
                    wrapping = true;
                }
                // Zero-width columns are skipped. Once the scan has wrapped back to the start
                // column, it gives up.
                if (getColumnPixelWidth(anchorCol) <= 0) {
                    // don't wrap into this column
                    if (!wrapping || anchorCol != selection.columnAnchor) {
                        continue;
                    }
                    // stop altogether
                    break;
                }
                // One step up from rowMax finds the lowest legal row in this column. With rowMax
                // 11, row 10 hidden and row 9 legal, the distance is 2, so anchorRow becomes 9.
                // Zero means the column has no legal row.
                int convertedRow = convertToLegalMove(rowMax, anchorCol, direction,
                        1, false, 0, null);
                if (convertedRow <= 0) {
                    // jump is not legal, so don't wrap to this column
                    if (!wrapping || anchorCol != selection.columnAnchor) {
                        continue;
                    }
                    // stop altogether
                    break;
                }
                // jump is legal, so wrap to this column
                anchorRow = rowMax - convertedRow;
                break;
            }
            break;
        // Moving down past the bottom wraps to the top of the next column.
        case 1: // down
            if (anchorCol < colMin - 1) {
                anchorCol = colMin - 1;
            }
            while (true) {
                if (anchorCol < colMax - 1) {
                    anchorCol++;
                }
                else {
                    anchorCol = colMin;
                    wrapping = true;
                }
                if (getColumnPixelWidth(anchorCol) <= 0) {
                    // don't wrap into this column
                    if (!wrapping || anchorCol != selection.columnAnchor) {
                        continue;
                    }
                    // stop altogether
                    break;
                }
                // One step down from -1 finds the first legal row, so -1 plus the distance is that
                // row's index.
                int convertedRow = convertToLegalMove(rowMin - 1, anchorCol, direction,
                        1, false, 0, null);
                if (convertedRow <= 0) {
                    // jump is not legal, so don't wrap to this column
                    if (!wrapping || anchorCol != selection.columnAnchor) {
                        continue;
                    }
                    // stop altogether
                    break;
                }
                // jump is legal, so wrap to this column
                anchorRow = rowMin - 1 + convertedRow;
                break;
            }
            break;
        // Moving left past the first column wraps to the right end of the previous row.
        case 2: // left
            if (anchorRow > rowMax) {
                anchorRow = rowMax;
            }
            while (true) {
                if (anchorRow > rowMin) {
                    anchorRow--;
                }
                else {
                    anchorRow = rowMax - 1;
                    wrapping = true;
                }
                if (getRowPixelHeight(anchorRow) <= 0) {
                    // don't wrap into this row
                    if (!wrapping || anchorRow != selection.rowAnchor) {
                        continue;
                    }
                    // stop altogether
                    break;
                }
                int convertedCol = convertToLegalMove(anchorRow, colMax, direction,
                        1, false, 0, null);
                if (convertedCol <= 0) {
                    // jump is not legal, so don't wrap to this row
                    if (!wrapping || anchorRow != selection.rowAnchor) {
                        continue;
                    }
                    // stop altogether
                    break;
                }
                anchorCol = colMax - convertedCol;
                break;
            }
            break;
        // Moving right past the end wraps to the start of the next row.
        case 3: // right
            if (anchorRow < rowMin - 1) {
                anchorRow = rowMin - 1;
            }
            while (true) {
                if (anchorRow < rowMax - 1) {
                    anchorRow++;
                }
                else {
                    anchorRow = rowMin;
                    wrapping = true;
                }
                if (getRowPixelHeight(anchorRow) <= 0) {
                    // don't wrap into this row
                    if (!wrapping || anchorRow != selection.rowAnchor) {
                        continue;
                    }
                    // stop altogether
                    break;
                }
                int convertedCol = convertToLegalMove(anchorRow, colMin - 1, direction,
                        1, false, 0, null);
                if (convertedCol <= 0) {
                    // jump is not legal, so don't wrap to this row
                    if (!wrapping || anchorRow != selection.rowAnchor) {
                        continue;
                    }
                    // stop altogether
                    break;
                }
                anchorCol = colMin - 1 + convertedCol;
                break;
            }
            break;
        }
        // When no target qualified, the scanned coordinate ends on the clamped start and the other
        // coordinate keeps its value from before the clamp.
        selection.rowAnchor = anchorRow;
        selection.columnAnchor = anchorCol;
    }

    /**
     * Moves the selection one screen in the given direction, based on the rows and columns the
     * grid currently shows. It then collapses the selection to one cell and hands it to the data
     * provider.
     */
    void pageScroll(int direction) {
        int firstMoveableRow = 0;
        int firstMoveableColumn = 0;

        // When frozen rows are shown, paging may not go above the first row after the frozen
        // block.
        if (mGrid.paneInfo.visibleFrozenRowCount > 0) {
            firstMoveableRow = mGrid.paneInfo.topVisibleFrozenRow
                    + mGrid.paneInfo.visibleFrozenRowCount;
        }

        if (mGrid.paneInfo.visibleFrozenColCount > 0) {
            firstMoveableColumn = mGrid.paneInfo.leftVisibleFrozenCol
                    + mGrid.paneInfo.visibleFrozenColCount;
        }

        // backoff one from the determined leftTop cell and then forward to a legal position
        firstMoveableRow -= 1;
        // Column -1 turns off lock checks. One step down from the row before lands on the first
        // row at or after it with nonzero height; if there is none, the value stays one below.
        firstMoveableRow += convertToLegalMove(firstMoveableRow, -1,
                1, 1, false, 0, null);
        firstMoveableColumn -= 1;
        firstMoveableColumn += convertToLegalMove(-1, firstMoveableColumn,
                3, 1, false, 0, null);

        int testRow, testColumn;
        // Only one case uses the running sum, so it starts at 0 on each call.
        int distanceAggregate = 0;

        switch (direction) {
        case 0: // up
            if (mGrid.unfrozen.rows.isEmpty()) {
                // With no unfrozen rows shown, the selection jumps to the lowest legal row of its
                // column, or stays put when there is none.
                testRow = SheetToGoFile.MAX_ROW_COUNT
                        - convertToLegalMove(SheetToGoFile.MAX_ROW_COUNT,
                                mCellSelectionCopy.columnAnchor,
                                0, 1, false, 0, null);
                if (testRow >= SheetToGoFile.MAX_ROW_COUNT) {
                    testRow = mCellSelectionCopy.rowAnchor;
                }
            }
            else { // unfrozen rows visible
                testRow = mGrid.unfrozen.rows.firstElement();
                // a selection below the top visible row moves up to that row
                if (mCellSelectionCopy.rowAnchor <= testRow) {
                    // Only a selection already at or above the top visible row pages. One inside
                    // the frozen rows goes to the first frozen row instead.
                    if (!mGrid.frozen.rows.isEmpty()
                            && mCellSelectionCopy.rowAnchor <= firstMoveableRow) {
                        testRow = mGrid.frozen.rows.firstElement();
                    }
                    else {
                        // default behavior
                        for (; testRow >= firstMoveableRow; --testRow) {
                            // Heights are added upward from the top visible row until they pass
                            // the pane height. With a 100-pixel pane and 20-pixel rows from row
                            // 50, the sum passes at row 45.
                            distanceAggregate += getRowPixelHeight(testRow);
                            if (distanceAggregate > mGrid.unfrozen.height) {
                                break;
                            }
                        }
                        // Steps back to the last row that fit, which is 46 in that example, or to
                        // firstMoveableRow when the walk ran out.
                        ++testRow;
                        // ensure movement if possible
                        if (testRow >= mGrid.unfrozen.rows.firstElement()) {
                            // A single row taller than the pane would otherwise leave the view
                            // where it is, so move at least one row, but not above
                            // firstMoveableRow.
                            testRow = Math
                                    .max(mGrid.unfrozen.rows.firstElement() - 1, firstMoveableRow);
                        }
                    }
                }
            }
            mCellSelectionCopy.rowAnchor = testRow;
            break;
        case 1: // down
            // With no unfrozen rows shown the row stays, but the selection is still collapsed and
            // sent.
            if (!mGrid.unfrozen.rows.isEmpty()) {
                testRow = mGrid.unfrozen.rows.lastElement();
                // a selection above the bottom visible row moves down to that row
                if (mCellSelectionCopy.rowAnchor >= testRow) {
                    // default behavior
                    for (; testRow < SheetToGoFile.MAX_ROW_COUNT; ++testRow) {
                        // Heights are added downward from the bottom visible row until they pass
                        // the pane height; the step back then leaves the last row that fit.
                        distanceAggregate += getRowPixelHeight(testRow);
                        if (distanceAggregate > mGrid.unfrozen.height ) {
                            break;
                        }
                    }
                    --testRow;
                    // ensure movement if possible
                    if (testRow <= mGrid.unfrozen.rows.lastElement()) {
                        testRow = mGrid.unfrozen.rows.lastElement() + 1;
                    }
                    // if this not legal to this position, go back to a legal position
                    if (testRow >= SheetToGoFile.MAX_ROW_COUNT - 1) {
                        // Near the sheet's end, fall back to the lowest row with nonzero height,
                        // counted up from the limit with lock checks off.
                        testRow = SheetToGoFile.MAX_ROW_COUNT
                                - convertToLegalMove(SheetToGoFile.MAX_ROW_COUNT, -1,
                                        0, 1, false, 0, null);
                    }
                }
                mCellSelectionCopy.rowAnchor = testRow;
            }
            break;
        case 2: // left
            // The column cases mirror the row cases, using widths and the pane width.
            if (mGrid.unfrozen.columns.isEmpty()) {
                testColumn = SheetToGoFile.MAX_COLUMN_COUNT
                        - convertToLegalMove(mCellSelectionCopy.rowAnchor,
                                SheetToGoFile.MAX_COLUMN_COUNT,
                                2, 1, false, 0, null);
                if (testColumn >= SheetToGoFile.MAX_COLUMN_COUNT) {
                    testColumn = mCellSelectionCopy.columnAnchor;
                }
            }
            else { // unfrozen columns visible
                testColumn = mGrid.unfrozen.columns.firstElement();
                // a selection right of the leftmost visible column moves to that column
                if (mCellSelectionCopy.columnAnchor <= testColumn) {
                    if (!mGrid.frozen.columns.isEmpty()
                            && mCellSelectionCopy.columnAnchor <= firstMoveableColumn) {
                        testColumn = mGrid.frozen.columns.firstElement();
                    }
                    else {
                        // default behavior
                        for (; testColumn >= firstMoveableColumn; --testColumn) {
                            distanceAggregate += getColumnPixelWidth(testColumn);
                            if (distanceAggregate > mGrid.unfrozen.width) {
                                break;
                            }
                        }
                        ++testColumn;
                        // ensure movement if possible
                        if (testColumn >= mGrid.unfrozen.columns.firstElement()) {
                            testColumn = Math.max(mGrid.unfrozen.columns.firstElement() - 1,
                                    firstMoveableColumn);
                        }
                    }
                }
            }
            mCellSelectionCopy.columnAnchor = testColumn;
            break;
        case 3: // right
            if (!mGrid.unfrozen.columns.isEmpty()) {
                testColumn = mGrid.unfrozen.columns.lastElement();
                // a selection left of the rightmost visible column moves to that column
                if (mCellSelectionCopy.columnAnchor >= testColumn) {
                    // default behavior
                    for (; testColumn < SheetToGoFile.MAX_COLUMN_COUNT; ++testColumn) {
                        distanceAggregate += getColumnPixelWidth(testColumn);
                        if (distanceAggregate > mGrid.unfrozen.width) {
                            break;
                        }
                    }
                    --testColumn;
                    // ensure movement if possible
                    if (testColumn <= mGrid.unfrozen.columns.lastElement()) {
                        testColumn = mGrid.unfrozen.columns.lastElement() + 1;
                    }
                    // if this not legal to this position, go back to a legal position
                    if (testColumn >= SheetToGoFile.MAX_COLUMN_COUNT - 1) {
                        testColumn = SheetToGoFile.MAX_COLUMN_COUNT
                                - convertToLegalMove(-1, SheetToGoFile.MAX_COLUMN_COUNT,
                                        2, 1, false, 0, null);
                    }
                }
                mCellSelectionCopy.columnAnchor = testColumn;
            }
            break;
        }

        // collapse selection and update the data provider
        mCellSelectionCopy.columnExtension = mCellSelectionCopy.rowExtension = 0;
        // Extensions are cleared so paging always leaves a single cell.
        mDataProvider.setSelection(mActiveSheetIndex, mCellSelectionCopy, 2);
    }

    // Returns how far the position can legally move in the given direction.
    private int convertToLegalMove(int currentRow, int currentColumn, int direction, int amount,
            boolean expanding, int counterExtension, CellRange currentSelection) {
        // Takes up to amount steps and returns the summed distance. Each step goes to the next row
        // or column that has nonzero size and passes the lock rules. A step that finds nothing
        // ends the walk, so 0 means no move at all.
        int distanceTraveled = 0;

        int rowTestValue;
        int columnTestValue;
        int testDistance;
        int firstVisibleRow = 0;
        int firstVisibleColumn = 0;
        boolean preventJump = false;
        boolean preventAdd = false;
        // These are exclusive upper limits. A test value reaching one means the step found
        // nothing.
        int lastVisibleRow = SheetToGoFile.MAX_ROW_COUNT;
        int lastVisibleColumn = SheetToGoFile.MAX_COLUMN_COUNT;

        // Locks apply only when action 2 is not allowed and the move runs along a given column
        // (up, down) or a given row (left, right). Passing -1 for that coordinate turns them off.
        // An expanding move refuses to cross locked cells, while a plain move skips over them.
        if (!mDataProvider.isWorksheetActionAllowed(2)) {
            if (((direction == 0) || (direction == 1)) && (currentColumn != -1)
                    || ((direction == 2) || (direction == 3))
                    && (currentRow != -1)) {

                if (expanding) {
                    preventJump = true;
                }
                else {
                    preventAdd = true;
                    // add an extra row and column
                    lastVisibleRow = mDataProvider.getRowCount(mActiveSheetIndex) + 1;
                    // Plain moves are also capped one past the data, so they can reach at most the
                    // first empty row and column.
                    lastVisibleColumn = mDataProvider.getColumnCount(mActiveSheetIndex) + 1;
                }
            }
        }

        for (int index = 0; index < amount; ++index) {
            testDistance = 0;
            switch (direction) {
            case 0: // up
                rowTestValue = currentRow;
                do {
                    // With no selection, a locked cell right next to the start ends the step at
                    // once through an out-of-range value, giving distance 0.
                    if (preventJump && (currentSelection == null)
                            && mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex,
                                    rowTestValue - 1, 0, currentColumn, counterExtension)) {
                        rowTestValue = firstVisibleRow - 1;
                        break;
                    }

                    // Stepping continues while the found row has zero height, or is locked for a
                    // plain move, or for an expanding selection would bring a locked cell into the
                    // span up to the selection's top.
                    rowTestValue = mDataProvider.getPreviousVisibleRow(mActiveSheetIndex,
                            rowTestValue - 1);
                } while ((rowTestValue >= firstVisibleRow)
                        && ((getRowPixelHeight(rowTestValue) == 0)
                                || (preventAdd && (mDataProvider.isLockedCell(mActiveSheetIndex,
                                        rowTestValue, currentColumn)))
                                || (preventJump && (currentSelection != null)
                                        && (mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex,
                                                rowTestValue, currentSelection.top() - rowTestValue,
                                                currentColumn, counterExtension)))));
                if (rowTestValue >= firstVisibleRow) {
                    // The distance counts skipped rows: from row 5 with rows 4 and 3 hidden,
                    // landing on row 2 gives 3.
                    testDistance = currentRow - rowTestValue;
                    currentRow -= testDistance;
                }
                break;
            case 1: // down
                // A start at or below -1 is treated as -1, so a walk from -1 can land on row 0.
                rowTestValue = Math.max(currentRow, firstVisibleRow - 1);
                do {
                    if (preventJump && (currentSelection == null)
                            && mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex,
                                    rowTestValue + 1, 0, currentColumn, counterExtension)) {
                        rowTestValue = lastVisibleRow;
                        break;
                    }

                    rowTestValue = mDataProvider.getNextVisibleRow(mActiveSheetIndex,
                            rowTestValue + 1);
                } while ((rowTestValue < lastVisibleRow)
                        && ((getRowPixelHeight(rowTestValue) == 0)
                                || (preventAdd && (mDataProvider.isLockedCell(mActiveSheetIndex,
                                        rowTestValue, currentColumn)))
                                || (preventJump && (currentSelection != null)
                                        && (mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex,
                                                rowTestValue, currentSelection.top()
                                                        - rowTestValue, currentColumn,
                                                counterExtension)))));
                if (rowTestValue < lastVisibleRow) {
                    testDistance = rowTestValue - currentRow;
                    currentRow += testDistance;
                }
                break;
            case 2: // left
                columnTestValue = currentColumn;
                do {
                    if (preventJump && (currentSelection == null)
                            && mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex,
                                    currentRow, counterExtension, columnTestValue - 1, 0)) {
                        columnTestValue = firstVisibleColumn - 1;
                        break;
                    }

                    columnTestValue = mDataProvider.getPreviousVisibleColumn(mActiveSheetIndex,
                            columnTestValue - 1);
                } while ((columnTestValue >= firstVisibleColumn)
                        && ((getColumnPixelWidth(columnTestValue) == 0)
                                || (preventAdd && (mDataProvider.isLockedCell(mActiveSheetIndex,
                                        currentRow, columnTestValue)))
                                || (preventJump && (currentSelection != null)
                                        && (mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex,
                                                currentRow, counterExtension, columnTestValue,
                                                currentSelection.left() - columnTestValue)))));
                if (columnTestValue >= firstVisibleColumn) {
                    testDistance = currentColumn - columnTestValue;
                    currentColumn -= testDistance;
                }
                break;
            case 3: // right
                columnTestValue = Math.max(currentColumn, firstVisibleColumn - 1);
                do {
                    if (preventJump && (currentSelection == null)
                            && mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex,
                                    currentRow, counterExtension, columnTestValue + 1, 0)) {
                        columnTestValue = lastVisibleColumn;
                        break;
                    }

                    columnTestValue = mDataProvider.getNextVisibleColumn(mActiveSheetIndex,
                            columnTestValue + 1);
                } while ((columnTestValue < lastVisibleColumn)
                        && ((getColumnPixelWidth(columnTestValue) == 0)
                                || (preventAdd && (mDataProvider.isLockedCell(mActiveSheetIndex,
                                        currentRow, columnTestValue)))
                                || (preventJump && (currentSelection != null)
                                        && mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex,
                                                currentRow, counterExtension, columnTestValue,
                                                currentSelection.left() - columnTestValue))));
                if (columnTestValue < lastVisibleColumn) {
                    testDistance = columnTestValue - currentColumn;
                    currentColumn += testDistance;
                }
                break;
            default:
                break;
            }

            // no more motion is possible
            if (testDistance <= 0) {
                // Distance from earlier steps is kept when a later step cannot move.
                break;
            }

            distanceTraveled += testDistance;
        }

        return distanceTraveled;
    }

    /**
     * When the anchor is a merged block of more than one cell and the selection does not fully
     * cover it, the selection is reset to exactly that block, anchored at the corner that fits the
     * move.
     */
    private void adjustSelectionAnchorForMergedAnchor(int moveDirection) {
        // move the anchor to a corner of the merged anchor when the selection
        // doesn't cover the entire merge
        if (mCellSelectionMergedAnchor.rowExtension != 0
                 || mCellSelectionMergedAnchor.columnExtension != 0) {
            if (!(mCellSelectionCopy.top() <= mCellSelectionMergedAnchor.top()
                    && mCellSelectionCopy.bottom() >= mCellSelectionMergedAnchor.bottom()
                        && mCellSelectionCopy.left() <= mCellSelectionMergedAnchor.left() 
                        && mCellSelectionCopy.right() >= mCellSelectionMergedAnchor.right())) { 
                switch (moveDirection) {
                case 0: // up
                case 2: // left
                    // Up and left anchor at the bottom-right with negative extensions. A block
                    // with bottom-right (5,3), height 3 and width 2 gives anchor (5,3) and
                    // extensions -2 and -1.
                    mCellSelectionCopy.rowAnchor = mCellSelectionMergedAnchor.bottom();
                    mCellSelectionCopy.rowExtension =
                            -(mCellSelectionMergedAnchor.height() - 1);
                    mCellSelectionCopy.columnAnchor = mCellSelectionMergedAnchor.right();
                    mCellSelectionCopy.columnExtension =
                            -(mCellSelectionMergedAnchor.width() - 1);
                    break;
                case 1: // down
                case 3: // right
                    // Down and right anchor at the top-left with positive extensions. A block with
                    // top-left (3,2), height 3 and width 2 gives anchor (3,2) and extensions 2 and
                    // 1.
                    mCellSelectionCopy.rowAnchor = mCellSelectionMergedAnchor.top();
                    mCellSelectionCopy.rowExtension =
                            (mCellSelectionMergedAnchor.height() - 1);
                    mCellSelectionCopy.columnAnchor = mCellSelectionMergedAnchor.left();
                    mCellSelectionCopy.columnExtension =
                            (mCellSelectionMergedAnchor.width() - 1);
                    break;
                }
            }
        }
    }
}

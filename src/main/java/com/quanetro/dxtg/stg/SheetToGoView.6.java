package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.Canvas;
import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.ByteVector;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.PaneInfo;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

public class SheetToGoView implements Listener
{
    private DataProvider mDataProvider = null;

    private int mActiveSheetIndex = -1;

    private Canvas mCanvas = null;

    /**
     * The thing that holds the coordinates of our world.
     */
    private static class Grid
    {
        int rowLabelWidth;
        int columnLabelHeight;
        int width;
        int height;
        PaneInfo paneInfo;
        Pane frozen;
        Pane unfrozen;

        /**
         * rows and columns hold sheet indices of the onscreen cells, and rowHeights and
         * columnWidths hold their pixel sizes in matching order. topRowPixel and leftColumnPixel
         * are the pixels of the first row and column that are scrolled off past the pane's
         * top-left corner.
         */
        private static class Pane extends Rect
        {
            int leftColumnPixel;
            int topRowPixel;
            IntVector rows;
            IntVector rowHeights;
            IntVector columns;
            IntVector columnWidths;

            /**
             * The pixel scroll offsets are left as they are. Callers reset them where needed.
             */
            void clear()
            {
                topLeftX = 0;
                topLeftY = 0;
                width = 0;
                height = 0;
                rows.setSize(0);
                rowHeights.setSize(0);
                columns.setSize(0);
                columnWidths.setSize(0);
            }

            Pane()
            {
                rows = new IntVector();
                rowHeights = new IntVector();
                columns = new IntVector();
                columnWidths = new IntVector();
            }
        }

        Grid()
        {
            paneInfo = new PaneInfo();
            frozen = new Pane();
            unfrozen = new Pane();
        }
    }

    private Grid mGrid = new Grid();

    private CellRange mCellSelectionCopy = new CellRange();
    private CellRange mCellSelectionMergedAnchor = new CellRange();
    private StringBuffer mLocalHeaderText = new StringBuffer();
    private ByteVector mCellFlags = new ByteVector(10, 10);

    private void handleSelectionChange(SelectionChangeMessage message)
    {
        // Listener callback for selection change.
        int selectionTop = 0;
        int selectionBottom = 0;
        int selectionLeft = 0;
        int selectionRight = 0;

        // Keep track of the old selection anchor.
        mLocalOldSelectionAnchor.copy(mCellSelectionMergedAnchor);

        // Copy the current selection.
        storeSelectionCopy();

        // Don't do anything if we don't have to.
        if (message.source != 3)
        {
            // Check for old selection of both height and width 0.
            // If so, use the old selection anchor.

            CellRange oldSelection;
            // A zero-extent old selection is replaced by the previous merged anchor, so the redraw
            // covers the whole merged cell rather than just its top-left cell.
            if ((message.oldSelection.rowExtension == 0) && (message.oldSelection.columnExtension == 0))
            {
                oldSelection = mLocalOldSelectionAnchor;
            }
            else
            {
                oldSelection = message.oldSelection;
            }

            // Do everything in terms of the copied selection.
            CellRange newSelection = getUISelection();

            // Get the bounding range of the old and new selections.
            selectionTop = Math.min(oldSelection.top(), newSelection.top());
            selectionBottom = Math.max(oldSelection.bottom(), newSelection.bottom());
            selectionLeft = Math.min(oldSelection.left(), newSelection.left());
            selectionRight = Math.max(oldSelection.right(), newSelection.right());

            // When only one edge moved, limit the delta to the strip between the old and new edge.
            int extendedTop = (newSelection.top() != oldSelection.top()) ? 1 : 0;
            int extendedBottom = (newSelection.bottom() != oldSelection.bottom()) ? 1 : 0;
            int extendedLeft = (newSelection.left() != oldSelection.left()) ? 1 : 0;
            int extendedRight = (newSelection.right() != oldSelection.right()) ? 1 : 0;
            if (extendedTop + extendedBottom + extendedLeft + extendedRight == 1)
            {
                if (extendedTop == 1)
                {
                    selectionBottom = Math.max(oldSelection.top(), newSelection.top());
                }
                else if (extendedBottom == 1)
                {
                    selectionTop = Math.min(oldSelection.bottom(), newSelection.bottom());
                }
                else if (extendedLeft == 1)
                {
                    selectionRight = Math.max(oldSelection.left(), newSelection.left());
                }
                else if (extendedRight == 1)
                {
                    selectionLeft = Math.min(oldSelection.right(), newSelection.right());
                }
            }

            //store local selection delta. 
            mLocalSelectionDelta.rowAnchor = selectionTop;
            mLocalSelectionDelta.columnAnchor = selectionLeft;
            mLocalSelectionDelta.rowExtension = selectionBottom - selectionTop;
            mLocalSelectionDelta.columnExtension = selectionRight - selectionLeft;

            // Update the display, based on what has changed.
            if (message.source == 7)
            {
                // Redraw without shifting; only the cells in the selection delta stay dirty.
                this.redrawWithBlit(0, 0, mLocalSelectionDelta);
            }
            else
            {
                // Essentially, just mark the selection rectangle as dirty.
                redrawAtSelection(mLocalSelectionDelta, message.source);
            }
        }
    }

    private void storeSelectionCopy()
    {
        // Merged cell business.
        mDataProvider.getSelection(mActiveSheetIndex, mCellSelectionCopy);
        mDataProvider.getMergedCellRange(mActiveSheetIndex, mCellSelectionCopy.rowAnchor,
            mCellSelectionCopy.columnAnchor, mCellSelectionMergedAnchor);
    }

    private CellRange getUISelection()
    {
        // A single-cell selection is widened to its merged range, so the whole merged cell is
        // highlighted.
        return (mCellSelectionCopy.rowExtension == 0 && mCellSelectionCopy.columnExtension == 0) ? mCellSelectionMergedAnchor
            : mCellSelectionCopy;
    }

    private CellRange mLocalOldSelectionAnchor = new CellRange();
    private CellRange mLocalSelectionDelta = new CellRange();

    void redraw()
    {
        /* Draw the row/col headers, the frozen and unfrozen panes, and the
         * scrollbars.
         */

        /* Blank the entire canvas area. */
        mCanvas.clear(0, 0, mCanvas.getWidth() << 16, mCanvas.getHeight() << 16);

        /* Render contents from scratch. */
        calculateOnscreenUnfrozenCells();
        markAllCellsDirty();
        renderAllCells();
        drawRowColHeaders();
        drawScrollbars();

    }

    void redrawMinimallyAtSelection()
    {
        redrawAtSelection(mCellSelectionCopy, 0);
    }

    private void redrawWithBlit(int amtX, int amtY, CellRange selectionDelta)
    {
        /* Shift the pixels already on screen and redraw only the cells that
         * the shift revealed. */

        /* Note: X and Y are flip-flopped because they're relative to the top-left
         * of the screen, instead of the origin of the coordinate system in which
         * the app works.
         */
        int i;
        int j;

        /* Flip-flop.
         */
        int x = -amtX;
        int y = -amtY;

        // Recomputes the cell lists and starts with every cell dirty. The rectangle logic below
        // then clears the cells that the blit already shows.
        calculateOnscreenUnfrozenCells();
        markAllCellsDirty();

        /* Set the rectangle's range of cells relative to the "off-screen" area,
         * which is the part of the unfrozen pane that will actually be rendered
         * to the screen.
         */
        int rowCount = mGrid.unfrozen.rows.size();
        int[] rowHeights = mGrid.unfrozen.rowHeights.getArray();
        int columnCount = mGrid.unfrozen.columns.size();
        int[] columnWidths = mGrid.unfrozen.columnWidths.getArray();

        int rectangleTopRow = 0;
        int rectangleBottomRow = rowCount - 1;
        int rectangleLeftColumn = 0;
        int rectangleRightColumn = columnCount - 1;

        /* Shift the screen pixels first, then update */
        shiftScreenPixels(x, y);

        int pos;
        /* What follows should act identically for columns and rows.
         */
        if (amtY < 0)
        {
            // pos starts at the top edge of the first unfrozen row, which may sit above the pane
            // when that row is partly scrolled off. Rows whose top edge is above topLeftY + y fall
            // in the strip the downward shift uncovered, so they end up in 0..rectangleBottomRow.
            // If no row reaches that line, every row stays dirty.
            pos = mGrid.unfrozen.topLeftY - mGrid.unfrozen.topRowPixel;
            for (i = 0; i < rowCount; i++)
            {
                if (pos >= mGrid.unfrozen.topLeftY + y)
                {
                    rectangleBottomRow = i - 1;
                    break;
                }
                pos += rowHeights[i];
            }
        }
        else if (amtY > 0)
        {
            // The pixels move up here. Every row whose bottom edge still fits above topLeftY +
            // height + y was shifted intact. The rows after them, from rectangleTopRow down, are
            // in the uncovered strip at the bottom.
            pos = mGrid.unfrozen.topLeftY - mGrid.unfrozen.topRowPixel;
            for (i = 0; i < rowCount; i++)
            {
                pos += rowHeights[i];
                if (pos > mGrid.unfrozen.topLeftY + mGrid.unfrozen.height + y)
                {
                    break;
                }
                rectangleTopRow = i + 1;
            }
        }
        else
        {
            // An empty range (top greater than bottom), so no row is treated as revealed.
            rectangleTopRow = Integer.MAX_VALUE;
            rectangleBottomRow = Integer.MIN_VALUE;
        }

        if (amtX < 0)
        {
            pos = mGrid.unfrozen.topLeftX - mGrid.unfrozen.leftColumnPixel;
            for (j = 0; j < columnCount; j++)
            {
                if (pos >= mGrid.unfrozen.topLeftX + x)
                {
                    rectangleRightColumn = j - 1;
                    break;
                }
                pos += columnWidths[j];
            }
        }
        else if (amtX > 0)
        {
            pos = mGrid.unfrozen.topLeftX - mGrid.unfrozen.leftColumnPixel;
            for (j = 0; j < columnCount; j++)
            {
                pos += columnWidths[j];
                if (pos > mGrid.unfrozen.topLeftX + mGrid.unfrozen.width + x)
                {
                    break;
                }
                rectangleLeftColumn = j + 1;
            }
        }
        else
        {
            rectangleLeftColumn = Integer.MAX_VALUE;
            rectangleRightColumn = Integer.MIN_VALUE;
        }

        /* Mark all cells that haven't been revealed by shifting the screen as
         * clean (so we don't re-render them).  Cells inside the selection
         * delta stay dirty so they are redrawn.
         */
        markCleanCellsAfterBlit(rectangleTopRow, rectangleBottomRow, rectangleLeftColumn,
            rectangleRightColumn, selectionDelta);

        /* Render the dirty cells, then the headers and scrollbars. */
        renderAllCells();
        drawRowColHeaders();
        drawScrollbars();
    }

    private void shiftScreenPixels(int x, int y)
    {
        int leftPixel;
        int topPixel;
        int width;
        int height;

        /* Shift screen pixels left or right, depending on the amount passed.
         */
        if (x != 0)
        {
            if (x < 0)
            {
                leftPixel = mGrid.unfrozen.topLeftX - x;
            }
            else
            {
                leftPixel = mGrid.unfrozen.topLeftX;
            }
            topPixel = mGrid.frozen.topLeftY;
            width = mGrid.unfrozen.width - Math.abs(x);
            height = mGrid.frozen.height + mGrid.unfrozen.height;
            // Canvas coordinates are passed shifted left by 16 bits, so 10 pixels becomes 10 << 16
            // = 655360.
            mCanvas.shiftArea(leftPixel << 16, topPixel << 16, width << 16, height << 16, x << 16, 0);
        }

        /* Same goes for up and down.
         */
        if (y != 0)
        {
            leftPixel = mGrid.frozen.topLeftX;
            if (y < 0)
            {
                topPixel = mGrid.unfrozen.topLeftY - y;
            }
            else
            {
                topPixel = mGrid.unfrozen.topLeftY;
            }
            width = mGrid.frozen.width + mGrid.unfrozen.width;
            height = mGrid.unfrozen.height - Math.abs(y);

            mCanvas.shiftArea(leftPixel << 16, topPixel << 16, width << 16, height << 16, 0, y << 16);
        }
    }

    private void markCleanCellsAfterBlit(int rectangleTopRow, int rectangleBottomRow,
        int rectangleLeftColumn, int rectangleRightColumn, CellRange selectionDelta)
    {
        /* Set each clean cell's flags to clean. */
        int frozenRowCount = 0;
        int frozenColumnCount = 0;
        int rowOffset = 0;
        int rowCount;
        int columnCount;

        rowCount = mGrid.unfrozen.rows.size();
        columnCount = mGrid.unfrozen.columns.size();
        // The rectangles were measured in unfrozen-pane indices. Shifting them by the frozen
        // counts makes them match the combined flag layout, where frozen rows and columns come
        // first. Without a frozen pane the counts stay 0 and the unfrozen arrays are picked up at
        // index 0.
        if (mGrid.paneInfo.isFrozen)
        {
            frozenRowCount = mGrid.frozen.rows.size();
            rowCount += frozenRowCount;
            rectangleTopRow += frozenRowCount;
            rectangleBottomRow += frozenRowCount;
            frozenColumnCount = mGrid.frozen.columns.size();
            columnCount += frozenColumnCount;
            rectangleLeftColumn += frozenColumnCount;
            rectangleRightColumn += frozenColumnCount;
        }
        int colOffset = 0;

        int i;
        int j;
        int[] rows = mGrid.frozen.rows.getArray();
        for (i = 0; i < rowCount; i++)
        {
            if (i == frozenRowCount)
            {
                rows = mGrid.unfrozen.rows.getArray();
                rowOffset = frozenRowCount;
            }

            /* Handle vertical dirtiness.
             */
            if (i >= rectangleTopRow && i <= rectangleBottomRow)
            {
                continue;
            }

            int[] columns = mGrid.frozen.columns.getArray();
            colOffset = 0;
            for (j = 0; j < columnCount; j++)
            {
                if (j == frozenColumnCount)
                {
                    columns = mGrid.unfrozen.columns.getArray();
                    colOffset = frozenColumnCount;
                }

                /* Handle horizontal dirtiness.  Also handle cell dirtiness.
                 */
                if (j >= rectangleLeftColumn && j <= rectangleRightColumn)
                {
                    continue;
                }

                // With a null delta, every cell outside the revealed strips is marked clean.
                if (selectionDelta == null
                    || !selectionDelta.contains(rows[i - rowOffset], columns[j - colOffset]))
                {
                    setCellFlagsAt((byte) 0, i, j);
                }
            }
        }
    }

    private void resetOnscreenCells()
    {
        /* Row and column headers are always shown. */
        boolean showHeaders = true;
        if (showHeaders)
        {
            mGrid.rowLabelWidth = twipsToDevice(620);
            mGrid.columnLabelHeight = twipsToDevice(255);
        }
        else
        {
            mGrid.rowLabelWidth = 1;
            mGrid.columnLabelHeight = 1;
        }

        mDataProvider.getPaneInfo(mActiveSheetIndex, mGrid.paneInfo);

        // The frozen pane must be sized first, because the unfrozen pane starts at the label size
        // plus the frozen size. ensureVisibleFrozenSelection reads the trimmed top row and left
        // column, so it must come after.
        calculateOnscreenFrozenCells();
        ensureVisibleFrozenSelection();

        /* Reset the unfrozen pane's pixel offsets. */
        mGrid.unfrozen.topRowPixel = 0;
        mGrid.unfrozen.leftColumnPixel = 0;

        calculateOnscreenUnfrozenCells();
    }

    private void calculateOnscreenFrozenCells()
    {
        /* Check to see if a frozen pane is too darned big.  Calculate the
         * maximum width and height as being half the usable window.  If a
         * frozen pane is bigger than this and we need to scroll within it,
         * we fix that.
         */
        int maxFrozenWidth = (mGrid.width - mGrid.rowLabelWidth) / 2;
        int maxFrozenHeight = (mGrid.height - mGrid.columnLabelHeight) / 2;
        int size;

        /* Fill the pane structure with this info. */
        int rowIndex = mGrid.paneInfo.topVisibleFrozenRow + (mGrid.paneInfo.visibleFrozenRowCount - 1);
        int colIndex = mGrid.paneInfo.leftVisibleFrozenCol + (mGrid.paneInfo.visibleFrozenColCount - 1);
        mGrid.frozen.clear();
        mGrid.frozen.topRowPixel = 0;
        mGrid.frozen.leftColumnPixel = 0;
        mGrid.frozen.topLeftX = mGrid.rowLabelWidth;
        mGrid.frozen.topLeftY = mGrid.columnLabelHeight;

        if (mGrid.paneInfo.isFrozen)
        {
            /* Based on the total number of frozen rows and columns,
             * calculate the row and column coordinates.
             */

            /* Screen coordinates as offsets from 0,0 -- with some rows
             * possibly being scrolled off the left and up.
             */
            while (mGrid.frozen.height < maxFrozenHeight)
            {
                if (rowIndex < mGrid.paneInfo.topVisibleFrozenRow)
                {
                    break;
                }

                size = getRowPixelHeight(rowIndex);
                if (size > 0)
                {
                    mGrid.frozen.rows.insertElementAt(rowIndex, 0);
                    mGrid.frozen.rowHeights.insertElementAt(size, 0);
                }
                mGrid.frozen.height += size;

                rowIndex--;
            }
            // Undoes the final decrement, so rowIndex is the last row index the loop looked at. If
            // the loop ran out of rows, this equals topVisibleFrozenRow and the count is left
            // unchanged.
            rowIndex++;

            // When the pane overshoots the cap, the excess is scrolled off the top so the bottom
            // row stays aligned. For example, with a cap of 100 and three 40-pixel rows, the
            // height reaches 120, topRowPixel becomes 20 and the height is clamped to 100.
            if (mGrid.frozen.height > maxFrozenHeight)
            {
                mGrid.frozen.topRowPixel = mGrid.frozen.height - maxFrozenHeight;
                mGrid.frozen.height = maxFrozenHeight;
            }
            if (rowIndex > mGrid.paneInfo.topVisibleFrozenRow)
            {
                /* Row at row index was the last one that could fit. Skip
                 * up to it.
                 */
                mGrid.paneInfo.visibleFrozenRowCount -= rowIndex - mGrid.paneInfo.topVisibleFrozenRow;
                mGrid.paneInfo.topVisibleFrozenRow = rowIndex;
            }

            while (mGrid.frozen.width < maxFrozenWidth)
            {
                if (colIndex < mGrid.paneInfo.leftVisibleFrozenCol)
                {
                    break;
                }

                size = getColumnPixelWidth(colIndex);
                if (size > 0)
                {
                    mGrid.frozen.columns.insertElementAt(colIndex, 0);
                    mGrid.frozen.columnWidths.insertElementAt(size, 0);
                }
                mGrid.frozen.width += size;

                colIndex--;
            }
            colIndex++;

            if (mGrid.frozen.width > maxFrozenWidth)
            {
                mGrid.frozen.leftColumnPixel = mGrid.frozen.width - maxFrozenWidth;
                mGrid.frozen.width = maxFrozenWidth;
            }
            if (colIndex > mGrid.paneInfo.leftVisibleFrozenCol)
            {
                /* Column at colIndex was the last one that could fit. Skip
                 * to it!.
                 */
                mGrid.paneInfo.visibleFrozenColCount -= colIndex - mGrid.paneInfo.leftVisibleFrozenCol;
                mGrid.paneInfo.leftVisibleFrozenCol = colIndex;
            }

            // A count trimmed to zero sets the top index to -1, the same value used when there is
            // no frozen pane.
            if (mGrid.paneInfo.visibleFrozenRowCount == 0)
            {
                mGrid.paneInfo.topVisibleFrozenRow = -1;
            }
            if (mGrid.paneInfo.visibleFrozenColCount == 0)
            {
                mGrid.paneInfo.leftVisibleFrozenCol = -1;
            }

        }
        else
        {
            /* There is no frozen pane, so the visible frozen pane parameters
             * are cleared.
             */
            mGrid.paneInfo.topVisibleFrozenRow = -1;
            mGrid.paneInfo.visibleFrozenRowCount = 0;
            mGrid.paneInfo.leftVisibleFrozenCol = -1;
            mGrid.paneInfo.visibleFrozenColCount = 0;
        }

    }

    private void ensureVisibleFrozenSelection()
    {
        boolean changedSelection = false;

        // Only set this if we're dealing with a frozen pane.
        if (mCellSelectionCopy.top() < mGrid.paneInfo.topVisibleFrozenRow)
        {
            mCellSelectionCopy.rowAnchor = mGrid.paneInfo.topVisibleFrozenRow;
            mCellSelectionCopy.rowExtension = 0;
            changedSelection = true;
        }
        if (mCellSelectionCopy.left() < mGrid.paneInfo.leftVisibleFrozenCol)
        {
            mCellSelectionCopy.columnAnchor = mGrid.paneInfo.leftVisibleFrozenCol;
            mCellSelectionCopy.columnExtension = 0;
            changedSelection = true;
        }

        if (changedSelection)
        {
            /* Changed the selection! */
            mDataProvider.setSelection(mActiveSheetIndex, mCellSelectionCopy, 3);
        }
    }

    private void calculateOnscreenUnfrozenCells()
    {
        int size;

        /* Calculate the offsets of the left and top edges of the view. */
        int startX = mGrid.rowLabelWidth + mGrid.frozen.width;
        int startY = mGrid.columnLabelHeight + mGrid.frozen.height;
        // Starting at startY minus topRowPixel lets the first row be partly scrolled off above the
        // pane. Rows keep being added until the running edge passes the grid height, so the last
        // row may be clipped at the bottom.
        int currX = startX - mGrid.unfrozen.leftColumnPixel;
        int currY = startY - mGrid.unfrozen.topRowPixel;

        int rowIndex = mGrid.paneInfo.topVisibleUnfrozenRow;
        int colIndex = mGrid.paneInfo.leftVisibleUnfrozenCol;

        mGrid.unfrozen.clear();
        mGrid.unfrozen.topLeftX = startX;
        mGrid.unfrozen.topLeftY = startY;
        mGrid.unfrozen.width = mGrid.width - startX;
        mGrid.unfrozen.height = mGrid.height - startY;

        while (currY < mGrid.height && rowIndex < SheetToGoFile.MAX_ROW_COUNT)
        {
            size = getRowPixelHeight(rowIndex);
            if (size > 0)
            {
                mGrid.unfrozen.rows.addElement(rowIndex);
                mGrid.unfrozen.rowHeights.addElement(size);

                currY += size;
                rowIndex += 1; /* Regular row. */
            }
            else
            {
                /* Hidden row.  Check again. */
                rowIndex += 1; /* Hidden row. */
                // At the row limit, continue skips the provider lookup with an out-of-range index,
                // and the loop condition then ends the walk.
                if (rowIndex >= SheetToGoFile.MAX_ROW_COUNT)
                {
                    continue;
                }
                rowIndex = mDataProvider.getNextVisibleRow(mActiveSheetIndex, rowIndex);
            }
        }

        while (currX < mGrid.width && colIndex < SheetToGoFile.MAX_COLUMN_COUNT)
        {
            size = getColumnPixelWidth(colIndex);
            if (size > 0)
            {
                mGrid.unfrozen.columns.addElement(colIndex);
                mGrid.unfrozen.columnWidths.addElement(size);

                currX += size;
                colIndex += 1; /* Regular column. */
            }
            else
            {
                colIndex += 1; /* Hidden column. */
                if (colIndex >= SheetToGoFile.MAX_COLUMN_COUNT)
                {
                    continue;
                }
                colIndex = mDataProvider.getNextVisibleColumn(mActiveSheetIndex, colIndex);
            }
        }

        /* Report the top-left unfrozen cell to the DataProvider. */
        mDataProvider.setUnfrozenPane(mActiveSheetIndex, mGrid.paneInfo.topVisibleUnfrozenRow,
            mGrid.paneInfo.leftVisibleUnfrozenCol);
    }

    /**
     * Holds one flag byte per onscreen cell: 1 means dirty and 0 means clean. There are (frozen +
     * unfrozen rows) times (frozen + unfrozen columns) entries. For example, 3 + 20 rows and 2 + 8
     * columns give 230 flags. This must run after the pane row and column lists are recalculated,
     * or the size will not match them.
     */
    private void markAllCellsDirty()
    {
        mCellFlags.setSize((mGrid.frozen.rows.size() + mGrid.unfrozen.rows.size())
            * (mGrid.frozen.columns.size() + mGrid.unfrozen.columns.size()));
        Arrays.fill(mCellFlags.getArray(), (byte) 1, 0, mCellFlags.size());
    }

    private void drawRowColHeaders()
    {
        int paneIndex;
        int rowCount = 0;
        int columnCount = 0;
        int[] rows;
        int[] rowHeights;
        int[] columns;
        int[] columnWidths;

        int i;
        int posX = 0;
        int posY = 0;

        boolean selected;

        /* Headers within the selection are drawn highlighted when selection
         * is allowed.
         */
        CellRange uiSelection = getUISelection();
        boolean allowSelection = mDataProvider.isWorksheetActionAllowed(6);

        mCanvas.setStrokeColor(0xff000000);

        /* Draw upper-left corner of the frame. */
        drawRect(0, 0, mGrid.rowLabelWidth, mGrid.columnLabelHeight);

        Grid.Pane pane;
        for (paneIndex = 0; paneIndex < 2; paneIndex++)
        {
            if (paneIndex == 0)
            {
                pane = mGrid.frozen;
            }
            else
            {
                pane = mGrid.unfrozen;
            }

            rowCount = pane.rows.size();
            if (rowCount <= 0)
            {
                continue;
            }

            rows = pane.rows.getArray();
            rowHeights = pane.rowHeights.getArray();

            posX = 0;
            posY = pane.topLeftY - pane.topRowPixel;

            // Header drawing is clipped to the pane's vertical span, so a partly scrolled first
            // row does not spill into the column-header band.
            pushState(0, pane.topLeftY, mGrid.rowLabelWidth, pane.height);

            for (i = 0; i < rowCount; i++)
            {
                // Headers are highlighted only when the provider allows selection. The highlight
                // spans the merged UI selection.
                if (allowSelection && rows[i] >= uiSelection.top() && rows[i] <= uiSelection.bottom())
                {
                    selected = true;
                }
                else
                {
                    selected = false;
                }
                renderRowHeader(posX, posY, mGrid.rowLabelWidth, rowHeights[i], rows[i], selected);
                posY += rowHeights[i];
            }

            popState();
        }

        /* Wipe out any area that the frozen and unfrozen panes don't
         * take up. */
        if (posY < mGrid.height)
        {
            posY = Math.max(posY, mGrid.columnLabelHeight);
            mCanvas.setFillColor(0xffffffff);
            fillRect(0, posY, mGrid.width, mGrid.height - posY);
        }

        /* Draw column headers in a similar fashion. */
        for (paneIndex = 0; paneIndex < 2; paneIndex++)
        {
            if (paneIndex == 0)
            {
                pane = mGrid.frozen;
            }
            else
            {
                pane = mGrid.unfrozen;
            }

            columnCount = pane.columns.size();
            if (columnCount <= 0)
            {
                continue;
            }

            columns = pane.columns.getArray();
            columnWidths = pane.columnWidths.getArray();

            posX = pane.topLeftX - pane.leftColumnPixel;
            posY = 0;

            pushState(pane.topLeftX, 0, pane.width, mGrid.columnLabelHeight);

            for (i = 0; i < columnCount; i++)
            {
                if (allowSelection && columns[i] >= uiSelection.left()
                    && columns[i] <= uiSelection.right())
                {
                    selected = true;
                }
                else
                {
                    selected = false;
                }
                renderColumnHeader(posX, posY, columnWidths[i], mGrid.columnLabelHeight, columns[i],
                    selected);
                posX += columnWidths[i];
            }

            popState();
        }

        /* Paint the background and draw the border right of the column headers, if any. */
        if (posX < mGrid.width)
        {
            posX = Math.max(posX, mGrid.rowLabelWidth);
            mCanvas.setFillColor(-1);
            fillRect(posX, 0, mGrid.width - posX, mGrid.height);
            mCanvas.setStrokeColor(0xff000000);
            drawRect(posX, 0, mGrid.width - posX, 1);
        }
    }

    private void renderRowHeader(int startX, int startY, int width, int height, int rowNumber,
        boolean isSelected)
    {
        int widthOfStr;
        final boolean useOldWay = true;

        /* If the row labels are collapsed, draw no label text. */
        if (mGrid.rowLabelWidth > 1)
        {
            mLocalHeaderText.setLength(0);
            FormulaDisplay.appendRowLabel(rowNumber, mLocalHeaderText);

            /* Use a smaller font for longer row numbers. */
            int twipFontSize;
            // Longer row labels get a smaller font so they still fit in the fixed label width.
            if (rowNumber < 9999)
            {
                twipFontSize = 200;
            }
            else if (rowNumber < 99999)
            {
                twipFontSize = 160;
            }
            else
            {
                twipFontSize = 120;
            }

            this.setFont(0, twipsToDevice(twipFontSize), 0);

            widthOfStr = mCanvas.getAdvance(mLocalHeaderText) >> 16;

            /* Highlight the header if it is selected. */
            mCanvas.setFillColor(isSelected ? 0xFFC06F : 0xDFDFEA);
            fillRect(startX, startY, width, height);

            /* Draw the text! */
            mCanvas.setStrokeColor(0xff000000);
            if (useOldWay)
            {
                // Centers the label horizontally. For example, with a width of 40 and text 24
                // pixels wide, the text starts 8 pixels in.
                mCanvas.drawText(mLocalHeaderText, (startX + ((width - widthOfStr) >> 1)) << 16,
                    (startY + (height >> 1) - (mGrid.columnLabelHeight >> 1)) << 16);
            }
            else
            {
                mCanvas.drawText(mLocalHeaderText, (startX + ((width - widthOfStr) >> 1)) << 16,
                    (startY + ((height - 1 - (mCanvas.getAscent() >> 16)) >> 1) - ((mCanvas.getLeading() - mCanvas.getDescent()) >> 16)) << 16);
            }
        }

        /* Header border, starting one pixel higher to overlap the previous row's border. */
        mCanvas.setStrokeColor(0x44444F);
        drawRect(startX, startY - 1, width, height + 1);
    }
}

package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.common.Message;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.PaneInfo;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

public class SheetToGoView implements Listener {
    private static class Grid {
        PaneInfo paneInfo;
        Pane frozen;
        Pane unfrozen;
        int width;
        int height;
        int columnLabelHeight;
        int rowLabelWidth;
        
        Grid() {
            paneInfo = new PaneInfo();
            frozen = new Pane();
            unfrozen = new Pane();
        }

        /**
         * rows/rowHeights and columns/columnWidths are parallel lists read in ascending order:
         * entry i's size is at index i, loops stop at the first entry past the anchor, and
         * first/last elements bound the pane's range.
         */
        private static class Pane extends Rect {
            IntVector rows;
            IntVector rowHeights;
            IntVector columns;
            IntVector columnWidths;
            int leftColumnPixel;
            int topRowPixel;

            Pane() {
                rows = new IntVector();
                rowHeights = new IntVector();
                columns = new IntVector();
                columnWidths = new IntVector();
            }
            
            void clear() {
                topLeftX = 0;
                topLeftY = 0;
                width = 0;
                height = 0;
                rows.setSize(0);
                rowHeights.setSize(0);
                columns.setSize(0);
                columnWidths.setSize(0);
            }
        }
    }
    
    private DataProvider mDataProvider;

    private boolean mArePremiumFeaturesEnabled;

    /**
     * Stays -1 until handleSheetSwitch() reads the active sheet index.
     */
    private int mActiveSheetIndex = -1;
    private Grid mGrid = new Grid();
    private CellRange mCellSelectionCopy = new CellRange();
    private boolean mDefaultToGridSnap = true;
    private CellRange mLocalSelectionDelta = new CellRange();
    private int mPhantomLineActivePos;
    private int mPhantomLineBasePos;
    private int mPhantomLineMinPos;
    private int mPhantomLineHeight;
    private int mPhantomLineWidth;
    
    /*
     * Called as part of a column width adjustment move.  This method works
     * similarly to enterRowHeightAdjustmentMode(), but for columns.
     *
     * @param phantomLineWidth  The width in pixels of the phantom line
     *                          to be drawn during repositioning.
     *
     * @return true if it is acceptable to enter column width adjustment
     *         mode; this means that the selected column is not a frozen
     *         column to the left of the visible frozen columns.
     */
    boolean enterColumnWidthAdjustmentMode(int phantomLineWidth) {
        Grid.Pane pane;
        if (mCellSelectionCopy.columnAnchor <
                mGrid.paneInfo.leftVisibleFrozenCol +
                mGrid.paneInfo.visibleFrozenColCount) {
            pane = mGrid.frozen;
        }
        else {
            pane = mGrid.unfrozen;
        }

        // Refused when the anchor lies in frozen columns scrolled off to the left of the ones
        // shown, which have no position on screen.
        if (!
            (mGrid.paneInfo.visibleFrozenColCount > 0 &&
             mCellSelectionCopy.columnAnchor < mGrid.paneInfo.leftVisibleFrozenCol)) {

            // When the selection is already a single cell, cancelSelection() changes nothing, so
            // the selection is redrawn here directly.
            if (!cancelSelection()) {
                redrawAtSelection(mCellSelectionCopy, 0);
            }

            // Starts one pixel before the first listed column's left edge, allowing for the part
            // of that column scrolled out of view. Adding the widths of every listed column up to
            // and including the anchor then leaves the position on the anchor column's last pixel.
            // Example: topLeftX 40, leftColumnPixel 10 and two 64-pixel columns with the anchor
            // second give 40 - 10 - 1 + 128 = 157.
            mPhantomLineActivePos = pane.topLeftX - pane.leftColumnPixel - 1;
            int i;
            for (i = 0;
                i < pane.columns.size() &&
                pane.columns.elementAt(i) <= mCellSelectionCopy.columnAnchor;
                i++) {
                mPhantomLineActivePos += pane.columnWidths.elementAt(i);
            }

            mPhantomLineHeight = mGrid.height;
            mPhantomLineWidth = phantomLineWidth;

            // An odd width lets the line sit centred on the active position, covering pos -
            // width/2 through pos + width/2. A requested width of 4 becomes 5, two pixels on each
            // side.
            if (mPhantomLineWidth % 2 == 0)
                mPhantomLineWidth++;

            // No listed column lies at or before the anchor, so there is no width to measure back
            // from. Base and minimum both equal the start, and the line cannot be dragged left of
            // it.
            if (i == 0) {
                mPhantomLineBasePos = mPhantomLineActivePos;
                mPhantomLineMinPos = mPhantomLineActivePos;
            }
            else {
                // The limit is 60 twips unless premium features are enabled, when it is zero.
                // Taking the min with the active position means a column already narrower than the
                // limit is not forced wider by the clamp in adjustActiveColumnWidth().
                int minTwipHeight = mArePremiumFeaturesEnabled ? 0 : 60;
                // For a zero-width anchor column the base is the line's own start, so the measured
                // width starts at zero instead of taking the width at index i - 1.
                if (mDataProvider.getColumnWidth(mActiveSheetIndex, mCellSelectionCopy.columnAnchor) == 0) {
                    mPhantomLineBasePos = mPhantomLineActivePos;
                }
                else {
                    // Base is the pixel just before the anchor column, so active minus base is the
                    // current width and exitColumnWidthAdjustmentMode() returns that width
                    // unchanged if the line is not moved.
                    mPhantomLineBasePos = mPhantomLineActivePos - pane.columnWidths.elementAt(i - 1);
                }
                mPhantomLineMinPos = Math.min(mPhantomLineActivePos,
                                              mPhantomLineBasePos + twipsToDevice(minTwipHeight));
            }

            // If the line already overhangs the unfrozen pane's right edge, it is scrolled into
            // view by the overhang before dragging starts.
            int phantomRightEdge = mPhantomLineActivePos + (mPhantomLineWidth / 2 + 1);
            if (phantomRightEdge >= mGrid.unfrozen.topLeftX + mGrid.unfrozen.width) {
                scrollForPhantomLine(3, phantomRightEdge - (mGrid.unfrozen.topLeftX + mGrid.unfrozen.width));
            }

            return true;
        }

        return false;
    }

    /*
     * Called as part of a column width adjustment move.  The grid pixel
     * <code>pixelDelta</code> is added to the phantom line's active position,
     * which is kept between its minimum and maximum positions.  If
     * <code>allowScroll</code> is true and the phantom line has reached an
     * edge of the unfrozen pane, scrolling is performed.
     *
     * @param pixelDelta   Delta in pixels that the touch has moved since the last adjustment.
     * @param allowScroll  Specifies whether movement onto the pane edges
     *                     should trigger scrolling.
     */
    void adjustActiveColumnWidth(int pixelDelta, boolean allowScroll) {
        final int MAX_COLUMN_WIDTH = 26850; // twips
        // The bound is measured from the base, so it caps the resulting width at 26850 twips
        // wherever the drag began.
        int phantomLineMaxPos = mPhantomLineBasePos + columnTwipsToPixels(MAX_COLUMN_WIDTH);

        mPhantomLineActivePos += pixelDelta;

        // Clamped before the scroll check, so any overhang is computed from the clamped position.
        if (mPhantomLineActivePos < mPhantomLineMinPos)
            mPhantomLineActivePos = mPhantomLineMinPos;
        else if (mPhantomLineActivePos > phantomLineMaxPos)
            mPhantomLineActivePos = phantomLineMaxPos;

        if (allowScroll) {
            int phantomLeftEdge = mPhantomLineActivePos - mPhantomLineWidth / 2;
            int phantomRightEdge = mPhantomLineActivePos + (mPhantomLineWidth / 2 + 1);
            if (phantomLeftEdge <= mGrid.unfrozen.topLeftX) {
                scrollForPhantomLine(2, mGrid.unfrozen.topLeftX - phantomLeftEdge);
            }
            else if (phantomRightEdge >= mGrid.unfrozen.topLeftX + mGrid.unfrozen.width) {
                scrollForPhantomLine(3, phantomRightEdge - (mGrid.unfrozen.topLeftX + mGrid.unfrozen.width));
            }
        }
    }

    /*
     * Called after a touch column width adjustment move has finished.  If
     * <code>newWidthToBeCommitted</code> is false and the phantom line's base
     * position lies above the unfrozen pane, the view is redrawn.
     *
     * @param newWidthToBeCommitted  Indicates whether the selected column is
     *                               to keep its new width.
     *
     * @return the distance in twips between the phantom line's base and
     *         active positions.
     */
    int exitColumnWidthAdjustmentMode(boolean newWidthToBeCommitted) {
        if (!newWidthToBeCommitted && (mPhantomLineBasePos + 1 < mGrid.unfrozen.topLeftY)) {
            redrawAtSelection();
        }

        return columnPixelsToTwips(mPhantomLineActivePos - mPhantomLineBasePos);
    }

    /*
     * Handles scrolling during a touch phantom line repositioning move.
     * The scrolling takes place after the phantom line has already been
     * repositioned in <code>adjustActiveRowHeight()</code> or
     * <code>adjustActiveColumnWidth()</code>, which means that the phantom line
     * might have gone off the extremity of the unfrozen pane.  The phantom
     * line's positions are shifted by the amount actually scrolled.
     *
     * @param direction      The direction to scroll in.
     * @param phantomLineGap The width in pixels of the portion of the phantom
     *                       line that is outside the bounds of the unfrozen pane.
     */
    private void scrollForPhantomLine(int direction, int phantomLineGap) {
        // Asks scroll() for the overhang plus a quarter of the grid height, then shifts every
        // stored position by the amount actually scrolled, so the line stays over the same grid
        // content. The maximum position is recomputed from the base on each adjustment and needs
        // no shift. Example: an overhang of 5 on a 400-pixel grid asks for 105.
        int scroll = scroll(direction, phantomLineGap + mGrid.height / 4);
        // Directions as the callers use them: 0 top edge, 1 bottom, 2 left, 3 right. Scrolling
        // toward the top or left moves content down or right, so positions grow; the other two
        // shrink them.
        switch (direction) {
        case 0:
            mPhantomLineActivePos += scroll;
            mPhantomLineBasePos += scroll;
            mPhantomLineMinPos += scroll;
            break;

        case 1:
            mPhantomLineActivePos -= scroll;
            mPhantomLineBasePos -= scroll;
            mPhantomLineMinPos -= scroll;
            break;

        case 2:
            mPhantomLineActivePos += scroll;
            mPhantomLineBasePos += scroll;
            mPhantomLineMinPos += scroll;
            break;

        case 3:
            mPhantomLineActivePos -= scroll;
            mPhantomLineBasePos -= scroll;
            mPhantomLineMinPos -= scroll;
            break;
        }
    }

    /*
     * Returns the position and dimensions of the phantom line to be
     * drawn during a touch phantom line repositioning move.
     *
     * @return The dimensions and location of the phantom line.
     */
    Rect getPhantomLineLocation() {
        Rect location;
        // The enter methods make a column line as long as the grid height and a row line as wide
        // as the grid, which is how orientation is told apart here. The vertical case is tested
        // first. If the grid size changed since the mode was entered, neither matches and null is
        // returned.
        if (mPhantomLineHeight == mGrid.height) {
            location = new Rect
                (mPhantomLineActivePos - mPhantomLineWidth / 2,
                 0,
                 mPhantomLineWidth,
                 mGrid.height);
        }
        else if (mPhantomLineWidth == mGrid.width) {
            location = new Rect
                (0,
                 mPhantomLineActivePos - mPhantomLineHeight / 2,
                 mGrid.width,
                 mPhantomLineHeight);
        }
        else {
            location = null;
        }

        return location;
    }

    /*
     * Returns, for each column in the selection, the width in twips that
     * fits the widest cell data found around the unfrozen pane's first row.
     * Columns of zero width keep their width.
     *
     * @return an array of column widths.
     */
    int[] getFitColumnWidths() {
        // Indexed by column minus the leftmost column; entries for columns skipped by
        // getNextVisibleColumn() stay 0.
        int[] fitWidths = new int[mCellSelectionCopy.width()];
        int leftmostColumn = mCellSelectionCopy.left();
        int rightmostColumn = mCellSelectionCopy.right();
        int topmostRow = 0;
        int bottommostRow = mDataProvider.getRowCount(mActiveSheetIndex);

        // The maximum number of non-empty cells to be considered in a column.
        final int MAX_CELL_IN_UNFROZEN_PANE = 300;
        
        // The cell row number in the unfrozen pane that is used as a baseline
        // from which to start examining in both directions.
        int anchorRow;

        // With no unfrozen rows laid out, sampling starts from row 0.
        if (mGrid.unfrozen.rows.isEmpty()) {
            anchorRow = 0;
        }
        else {
            anchorRow = mGrid.unfrozen.rows.firstElement();
        }

        // At least half of the cells may come from above anchorRow, more if
        // there are not enough rows below it.
        int maxCellCountAbovePivotCell = Math.max(MAX_CELL_IN_UNFROZEN_PANE / 2,
                                                  MAX_CELL_IN_UNFROZEN_PANE -
                                                  (bottommostRow - anchorRow));

        int maxCellCount = MAX_CELL_IN_UNFROZEN_PANE;

        for (int i = leftmostColumn; i <= rightmostColumn;
             i = mDataProvider.getNextVisibleColumn(mActiveSheetIndex, i + 1)) {
            fitWidths[i - leftmostColumn] =
                mDataProvider.getColumnWidth(mActiveSheetIndex, i);
            if (fitWidths[i - leftmostColumn] != 0) {
                // One count serves both scans, so cells found above the anchor row use up part of
                // the 300 allowed in total.
                int cellCount = 0;
                int maxStrWidth = 0;
                int j;

                for (j = anchorRow - 1; j >= topmostRow; j--) {
                    int strWidth = getCellDataWidth(j, i);
                    if (strWidth > 0) {
                        if (strWidth > maxStrWidth)
                            maxStrWidth = strWidth;
                        
                        cellCount++;
                        
                        if (cellCount == maxCellCountAbovePivotCell)
                            break;
                    }
                }

                // Continues downward from the anchor row itself until the shared total reaches
                // maxCellCount.
                for (j = anchorRow; j < bottommostRow; j++) {
                    int strWidth = getCellDataWidth(j, i);
                    if (strWidth > 0) {
                        if (strWidth > maxStrWidth)
                            maxStrWidth = strWidth;
                        
                        cellCount++;
                        
                        if (cellCount == maxCellCount)
                            break;
                    }
                }

                // Three pixels of padding are added. A column where no non-empty cell was sampled
                // gets the width of those 3 pixels alone.
                fitWidths[i - leftmostColumn] = columnPixelsToTwips(maxStrWidth + 3);
            }
        }

        return fitWidths;
    }

    /*
     * Called as part of a touch phantom line repositioning move.  This method
     * causes the app to go into a mode where the row whose height is about to be
     * adjusted is the one in which the active cell is located.  Scrolling is
     * performed if the phantom line lies at the bottom edge of the unfrozen pane.
     *
     * @param phantomLineHeight    The height in pixels of the phantom line to be
     *                             drawn during repositioning.
     *
     * @return true if it is acceptable to enter row height adjustment
     *         mode; this means that the active cell is not in a frozen
     *         row above the visible frozen rows.
     */
    boolean enterRowHeightAdjustmentMode(int phantomLineHeight) {
        Grid.Pane pane;
        if (mCellSelectionCopy.rowAnchor <
                mGrid.paneInfo.topVisibleFrozenRow +
                mGrid.paneInfo.visibleFrozenRowCount) {
            pane = mGrid.frozen;
        }
        else {
            pane = mGrid.unfrozen;
        }

        if (!
            (mGrid.paneInfo.visibleFrozenRowCount > 0 &&
             mCellSelectionCopy.rowAnchor < mGrid.paneInfo.topVisibleFrozenRow)) {

            if (!cancelSelection()) {
                redrawAtSelection(mCellSelectionCopy, 0);
            }

            // As in the column case, this ends on the anchor row's last pixel.
            mPhantomLineActivePos = pane.topLeftY - pane.topRowPixel - 1;
            int i;
            for (i = 0; i < pane.rows.size() &&
                     pane.rows.elementAt(i) <= mCellSelectionCopy.rowAnchor;
                 i++) {
                mPhantomLineActivePos += pane.rowHeights.elementAt(i);
            }

            mPhantomLineWidth = mGrid.width;
            mPhantomLineHeight = phantomLineHeight;

            if (mPhantomLineHeight % 2 == 0) {
                mPhantomLineHeight++;
            }

            if (i == 0) {
                mPhantomLineBasePos = mPhantomLineActivePos;
                mPhantomLineMinPos = mPhantomLineActivePos;
            }
            else {
                // 60 twips unless premium features are enabled; a row already shorter than this
                // keeps its current position as the minimum.
                int minTwipHeight = mArePremiumFeaturesEnabled ? 0 : 60;
                if (mDataProvider.getRowHeight(mActiveSheetIndex, mCellSelectionCopy.rowAnchor) == 0) {
                    mPhantomLineBasePos = mPhantomLineActivePos;
                }
                else {
                    // Base is the pixel just above the anchor row, so the returned height is
                    // unchanged if the line is not moved.
                    mPhantomLineBasePos = mPhantomLineActivePos - pane.rowHeights.elementAt(i - 1);
                }
                mPhantomLineMinPos = Math.min(mPhantomLineActivePos,
                                              mPhantomLineBasePos + twipsToDevice(minTwipHeight));
            }

            int phantomBottomEdge = mPhantomLineActivePos + (mPhantomLineHeight / 2 + 1);
            if (phantomBottomEdge >= mGrid.unfrozen.topLeftY + mGrid.unfrozen.height) {
                scrollForPhantomLine
                    (1,
                     phantomBottomEdge - (mGrid.unfrozen.topLeftY + mGrid.unfrozen.height));
            }

            return true;
        }

        return false;
    }

    /*
     * Called as part of a row height adjustment move.  This method works
     * similarly to adjustActiveColumnWidth(), but for rows.
     *
     * @param pixelDelta   Delta in pixels that the touch has moved since the last adjustment.
     * @param allowScroll  Specifies whether movement onto the pane edges
     *                     should trigger scrolling.
     */
    void adjustActiveRowHeight(int pixelDelta, boolean allowScroll) {
        final int MAX_ROW_HEIGHT = 8190; // twips
        // The height is capped at 8190 twips measured from the base.
        int phantomLineMaxPos = mPhantomLineBasePos + rowTwipsToPixels(MAX_ROW_HEIGHT);

        mPhantomLineActivePos += pixelDelta;

        if (mPhantomLineActivePos < mPhantomLineMinPos)
            mPhantomLineActivePos = mPhantomLineMinPos;
        else if (mPhantomLineActivePos > phantomLineMaxPos)
            mPhantomLineActivePos = phantomLineMaxPos;

        if (allowScroll) {
            int phantomTopEdge = mPhantomLineActivePos - mPhantomLineHeight / 2;
            int phantomBottomEdge = mPhantomLineActivePos + (mPhantomLineHeight / 2 + 1);
            if (phantomTopEdge <= mGrid.unfrozen.topLeftY) {
                scrollForPhantomLine(0, mGrid.unfrozen.topLeftY - phantomTopEdge);
            }
            else if (phantomBottomEdge >= mGrid.unfrozen.topLeftY + mGrid.unfrozen.height) {
                scrollForPhantomLine(1, phantomBottomEdge - (mGrid.unfrozen.topLeftY + mGrid.unfrozen.height));
            }
        }
    }

    /*
     * Called after a touch row height adjustment move has finished.  This
     * method works similarly to exitColumnWidthAdjustmentMode(), but for rows.
     *
     * @param newHeightToBeCommitted  Indicates whether the selected row is
     *                                to keep its new height.
     *
     * @return the distance in twips between the phantom line's base and
     *         active positions.
     */
    int exitRowHeightAdjustmentMode(boolean newHeightToBeCommitted) {
        if (!newHeightToBeCommitted && (mPhantomLineBasePos + 1 < mGrid.unfrozen.topLeftY)) {
            redrawAtSelection();
        }

        return rowPixelsToTwips(mPhantomLineActivePos - mPhantomLineBasePos);
    }

    @Override
    public void handleMessage(int interestType, Message msg) {
        // Type 2 is a selection change, 1 a sheet switch, 3 a data change; others are ignored.
        // Each cast requires the message class to match its type.
        switch (msg.getType()) {
        case 2:
            handleSelectionChange((SelectionChangeMessage)msg);
            break;

        case 1:
            handleSheetSwitch();
            break;

        case 3:
            handleDataChange((DataChangeMessage)msg);
            break;

        default:
            break;
        }
    }

    private void handleSheetSwitch() {
        mActiveSheetIndex = mDataProvider.getActiveSheetIndex();

        storeSelectionCopy();

        resetOnscreenCells();
        redrawAtSelection();
    }

    boolean backOut() {
        return cancelSelection();
    }

    /*
     * Shrinks a multi-cell selection to its anchor cell.
     *
     * @return true if the selection was shrunk.
     */
    boolean cancelSelection() {
        // A single-cell selection returns false without calling setSelection().
        if (mCellSelectionCopy.width() > 1 || mCellSelectionCopy.height() > 1) {
            mCellSelectionCopy.rowExtension = 0;
            mCellSelectionCopy.columnExtension = 0;
            mDataProvider.setSelection
                (mActiveSheetIndex,
                 mCellSelectionCopy,
                 0);
            return true;
        }

        return false;
    }

    /*
     * Returns the vertical pixel position of the top-most row in
     * the selection.
     *
     * @return The pixel position (within the view) of the top-most row in
     *         the selection.
     */
    int getSelectionTop() {
        int location = 0;

        Grid.Pane pane;
        int topSelectedRow = mCellSelectionCopy.top();

        if (topSelectedRow < mGrid.paneInfo.topVisibleFrozenRow +
            mGrid.paneInfo.visibleFrozenRowCount) {
            pane = mGrid.frozen;
        }
        else {
            pane = mGrid.unfrozen;
        }

        if (!pane.rows.isEmpty()) {

            int firstRow = pane.rows.firstElement();
            int lastRow = pane.rows.lastElement();

            // Rows above the pane's first listed row map to 0, rows below its last one to the grid
            // height.
            if (topSelectedRow < firstRow) {
                location = 0;
            }
            else if (topSelectedRow > lastRow) {
                location = mGrid.height;
            }
            else {
                // Screen offset of the first listed row plus the span of rows from it up to the
                // selection top, converted from twips.
                location = pane.topLeftY - pane.topRowPixel +
                    (rowTwipsToPixels(mDataProvider.getRowSpan(mActiveSheetIndex, firstRow,
                                                    topSelectedRow - firstRow)));
            }
        }

        return location;
    }

    /*
     * Moves the cursor to the first selectable cell of the sheet.  If
     * <code>selectionMode</code> is true, the selection is extended
     * to that cell; otherwise, the selection anchor is moved there.
     *
     * @param selectionMode Indicates whether the action is to be performed
     *                      in selection mode.
     */
    void gotoHome(boolean selectionMode) {

        // The first cell is the top left corner of the visible part of the
        // frozen panes, or the top-left corner of the grid if there are no
        // frozen panes visible.

        int topmostRow, leftmostColumn;

        if (mGrid.paneInfo.visibleFrozenRowCount > 0) {
            topmostRow = mGrid.paneInfo.topVisibleFrozenRow;
        }
        else {
            topmostRow = 0;
        }

        if (mGrid.paneInfo.visibleFrozenColCount > 0) {
            leftmostColumn = mGrid.paneInfo.leftVisibleFrozenCol;
        }
        else {
            leftmostColumn = 0;
        }

        // Ask for a legal move of one row from just above the top row, then for a
        // legal move of one column from just left of the leftmost column.

        int topSelectableRow = convertToLegalMove
            (topmostRow - 1,
             mCellSelectionCopy.columnAnchor,
             1,
             1,
             selectionMode,
             mCellSelectionCopy.columnExtension,
             mCellSelectionCopy) + topmostRow - 1;

        int leftmostSelectableColumn = convertToLegalMove
            (topSelectableRow,
             leftmostColumn - 1,
             3,
             1,
             selectionMode,
             (topSelectableRow == mCellSelectionCopy.rowAnchor) ?
             mCellSelectionCopy.rowExtension :
             -mCellSelectionCopy.rowExtension,
             mCellSelectionCopy) + leftmostColumn - 1;

        // Home works in two steps. If the selection top is not yet on the first selectable row,
        // only the row moves. Once it is, only the column moves to the leftmost selectable column.
        if (mCellSelectionCopy.top() == topSelectableRow &&
            leftmostSelectableColumn != -1) {
            if (selectionMode) {
                mCellSelectionCopy.columnExtension = leftmostSelectableColumn -
                    mCellSelectionCopy.columnAnchor;
            }
            else {
                mCellSelectionCopy.columnAnchor = leftmostSelectableColumn;
                mCellSelectionCopy.columnExtension = 0;
            }
        }
        else if (topSelectableRow != -1) {
            if (selectionMode) {
                mCellSelectionCopy.rowExtension = topSelectableRow -
                    mCellSelectionCopy.rowAnchor;
            }
            else {
                mCellSelectionCopy.rowAnchor = topSelectableRow;
                mCellSelectionCopy.rowExtension = 0;
            }
        }

        mDataProvider.setSelection
            (mActiveSheetIndex,
             mCellSelectionCopy,
             0);
    }

    /*
     * Moves the cursor to a given cell address.  If
     * <code>selectionMode</code> is true, the selection is extended
     * to that cell; otherwise, the selection anchor is moved there.
     *
     * @param selectionMode Indicates whether the action is to be performed
     *                      in selection mode.
     */
    void gotoCell(int row, int column, boolean selectionMode) {
        if (selectionMode) {
            mCellSelectionCopy.rowExtension = row - mCellSelectionCopy.rowAnchor;
            mCellSelectionCopy.columnExtension = column - mCellSelectionCopy.columnAnchor;
        }
        else {
            mCellSelectionCopy.rowAnchor = row;
            mCellSelectionCopy.columnAnchor = column;
            mCellSelectionCopy.columnExtension = 0;
            mCellSelectionCopy.rowExtension = 0;
        }

        mDataProvider.setSelection
            (mActiveSheetIndex,
             mCellSelectionCopy,
             0);
    }

    /*
     * Moves the cursor to the last selectable cell of the sheet.  If
     * <code>selectionMode</code> is true, the selection is extended
     * to that cell; otherwise, the selection anchor is moved there.
     *
     * @param selectionMode Indicates whether the action is to be performed
     *                      in selection mode.
     */
    void gotoEnd(boolean selectionMode) {

        // The last cell is the bottom right corner of the sheet.

        int bottommostRow = Math.max(mDataProvider.getRowCount(mActiveSheetIndex),
                                  (mGrid.paneInfo.visibleFrozenRowCount > 0) ?
                                  (mGrid.paneInfo.topVisibleFrozenRow + 1) : 0);
        int rightmostColumn = Math.max(mDataProvider.getColumnCount(mActiveSheetIndex),
                                    (mGrid.paneInfo.visibleFrozenColCount > 0) ?
                                    (mGrid.paneInfo.leftVisibleFrozenCol + 1) : 0);

        // Ask for a legal move of one row from the bottom row, then for a legal
        // move of one column from the rightmost column.
        
        int bottomSelectableRow = bottommostRow - convertToLegalMove
            (bottommostRow,
             mCellSelectionCopy.columnAnchor,
             0,
             1,
             selectionMode,
             mCellSelectionCopy.columnExtension,
             mCellSelectionCopy);

        int rightmostSelectableColumn = rightmostColumn - convertToLegalMove
            (bottomSelectableRow,
             rightmostColumn,
             2,
             1,
             selectionMode,
             (bottomSelectableRow == mCellSelectionCopy.rowAnchor) ?
             mCellSelectionCopy.rowExtension :
             -mCellSelectionCopy.rowExtension,
             mCellSelectionCopy);

        // Same two steps as gotoHome(): the row first, then the column once the selection bottom
        // is on that row.
        if (mCellSelectionCopy.bottom() == bottomSelectableRow &&
            rightmostSelectableColumn != rightmostColumn) {
            if (selectionMode) {
                mCellSelectionCopy.columnExtension = rightmostSelectableColumn -
                    mCellSelectionCopy.columnAnchor;
            }
            else {
                mCellSelectionCopy.columnAnchor = rightmostSelectableColumn;
                mCellSelectionCopy.columnExtension = 0;
            }
        }
        else if (bottomSelectableRow != bottommostRow) {
            if (selectionMode) {
                mCellSelectionCopy.rowExtension = bottomSelectableRow -
                    mCellSelectionCopy.rowAnchor;
            }
            else {
                mCellSelectionCopy.rowAnchor = bottomSelectableRow;
                mCellSelectionCopy.rowExtension = 0;
            }
        }

        mDataProvider.setSelection
            (mActiveSheetIndex,
             mCellSelectionCopy,
             0);
    }

    /*
     * Sets the value of mDefaultToGridSnap.
     */
    void setDefaultToGridSnap(boolean defaultToGridSnap) {
        mDefaultToGridSnap = defaultToGridSnap;
    }
    
    private void handleDataChange(DataChangeMessage msg) {
        // Change types 0 and 3, or a change on another sheet, are handled like a sheet switch.
        if (mActiveSheetIndex != mDataProvider.getActiveSheetIndex() ||
            (msg.changeType == 0 ||
             msg.changeType == 3)) {
            handleSheetSwitch();
        }
        else {
            storeSelectionCopy();
            
            if (msg.changeType == 1) {
                // Change type 1 re-reads the pane info before the frozen and then the unfrozen
                // cells are recomputed.
                mDataProvider.getPaneInfo
                    (mActiveSheetIndex,
                     mGrid.paneInfo);
                
                calculateOnscreenFrozenCells();
                calculateOnscreenUnfrozenCells();
            }
            
            // An affected row of -1 redraws around the selection. Otherwise only that row is
            // redrawn, across every column from 0 to MAX_COLUMN_COUNT - 1.
            if (msg.affectedRow == -1) {
                redrawAtSelection();
            }
            else {
                mLocalSelectionDelta.rowAnchor = msg.affectedRow;
                mLocalSelectionDelta.rowExtension = 0;
                mLocalSelectionDelta.columnAnchor = 0;
                mLocalSelectionDelta.columnExtension = SheetToGoFile.MAX_COLUMN_COUNT - 1;
                
                redrawAtSelection(mLocalSelectionDelta, 0);
            }
        }
    }
}

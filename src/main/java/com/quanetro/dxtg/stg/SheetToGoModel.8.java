package com.quanetro.dxtg.stg;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.stg.recalc.CircularReferenceException;
import com.quanetro.dxtg.stg.recalc.RecalculationEngineThread;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellFormat;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.FontFormat;
import com.quanetro.dxtg.stg.stgfile.NoteCellRef;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

public class SheetToGoModel implements DataProvider {
    private SheetToGoFile mFile;

    private RecalculationEngineThread mRecalcEngineThread;
    private ChangeHandler mChangeHandler = new ChangeHandler();

    /**
     * Shared scratch cells are overwritten on every call, so paste and fit must not run nested or
     * on several threads at once.
     */
    private Cell mLocalPasteSourceCell = new Cell();
    private Cell mLocalPasteTargetCell = new Cell();

    private Cell mLocalFitCell = new Cell();

    private ListenerManager mListenerManager;
    private ResourceManager mResourceManager;

    /**
     * Private class used by the model to keep track of the clipboard contents.
     */
    private static final class Clipboard {
        static final int SOURCE_COPY = 1;
        static final int SOURCE_CUT = 2;

        /**
         * Each traversal code is the OR of the two traversal flags: 3 has both set, 1 only
         * top-bottom, 2 only left-right, and 0, the default, walks from the bottom-right.
         */
        static final int TOP_LEFT_TO_BOTTOM_RIGHT = 3;
        static final int TOP_RIGHT_TO_BOTTOM_LEFT = 1;
        static final int BOTTOM_LEFT_TO_TOP_RIGHT = 2;
        static final int BOTTOM_RIGHT_TO_TOP_LEFT = 0;

        static final int TRAVERSAL_TOP_BOTTOM_FLAG = 0x1;
        static final int TRAVERSAL_LEFT_RIGHT_FLAG = 0x2;

        /**
         * Holds -1 until a copy or cut sets it.
         */
        int source = -1;
        int sheet = -1;
        CellRange range = new CellRange();
    }

    /**
     * Sets the format index of a particular column of the specified sheet
     */
    private void setColumnFormatIndex(int sheetIndex, int columnIndex, int formatIndex) {
        try {
            Sheet sheet = mFile.mSheets[sheetIndex];
            int oldFormatIndex = ColumnFormatPlex.getColumnFormatIndex(sheet.columnFormatRanges, sheet.columnFormatData,
                    columnIndex);

            // The old index is recorded before it is overwritten.
            mChangeHandler.trackColumnFormatChange(sheetIndex, columnIndex, oldFormatIndex);
            ColumnFormatPlex.setColumnFormatIndex(sheet, columnIndex, formatIndex);
        } catch (Throwable e) {
            // Any failure, including a bad sheet index, comes out as SheetToGoException.
            throw new SheetToGoException(e);
        }
    }

    private void fitRowToContents(int sheetIndex, int row) {
        Sheet sheet = mFile.mSheets[sheetIndex];
        int lastColumn = sheet.lastColumn;
        int previousFormatIndex = -1;
        int maxFontHeight = -1;
        CellFormat[] cellFormats = mFile.mCellFormats;
        FontFormat[] fontFormats = mFile.mFontFormats;
        int currentHeight = RowFormatPlex.getRowHeight(sheet.rowFormatRanges, sheet.rowFormatData, row);
        int rowFlags = RowFormatPlex.getRowFlags(sheet.rowFormatRanges, sheet.rowFormatData, row);

        // We don't want to fit if the height is hard set.
        if (isRowHeightSoft(sheetIndex, row)) {
            // Otherwise, we need to find the largest font height on the row and size
            // the row from it
            for (int col = 0; col <= lastColumn; col++) {
                if (getCell(sheetIndex, row, col, false, mLocalFitCell)) {
                    // Consecutive cells with the same format share a font, so the lookup is
                    // skipped. Only a change from the previous cell's format triggers it.
                    if (mLocalFitCell.formatIndex != previousFormatIndex) {
                        int cellFontHeight = fontFormats[cellFormats[mLocalFitCell.formatIndex].fontFormatIndex].height;

                        if (cellFontHeight > maxFontHeight) {
                            maxFontHeight = cellFontHeight;
                        }

                        previousFormatIndex = mLocalFitCell.formatIndex;
                    }
                }
            }

            // If there were cells on this row, then it has a new height, else leave height
            // alone
            if (maxFontHeight != -1) {
                // Height is 1.25 times the largest font height, so 200 becomes 250. It is never
                // below the sheet default.
                int newHeight = maxFontHeight + (maxFontHeight >> 2);
                newHeight = Math.max(newHeight, sheet.defaultRowHeight);

                // Changes of 10 or less are ignored, so refitting does not keep nudging row
                // heights.
                if (Math.abs(newHeight - currentHeight) > 10) {
                    setRowHeight(sheetIndex, row, newHeight, rowFlags);
                }
            }
        }
    }

    private void fitRowsToContents(int sheet, int top, int bottom) {
        int maxRowFitLimit = 1000;

        // Fit at most 1000 rows past top, then stop at the sheet's last row. Top 5 and bottom 3000
        // gives bottom 1005.
        if (bottom - top > maxRowFitLimit) {
            bottom = top + maxRowFitLimit;
        }

        bottom = Math.min(bottom, mFile.mSheets[sheet].lastRow);

        for (int r = top; r <= bottom; r++) {
            fitRowToContents(sheet, r);
        }
    }

    private boolean prvPaste(int sourceSheet, CellRange sourceRect, int destSheet, CellRange destRect, boolean isCut) {
        int traversal = 0;
        CellRange tile = new CellRange();
        boolean circularRefFound = false;

        ProgressChangeMessage msg = new ProgressChangeMessage(0.0F);
        mListenerManager.broadcastMessage(4, new ProgressStartMessage(3, 250));

        try {
            // Fraction of the progress given to pasting the tiles; the rest goes to
            // updating formula references to cut cells.
            float pasteTilePart = 1.0F;

            if (isCut && mRecalcEngineThread.getCalcChainSize() > 0) {
                pasteTilePart = (sourceRect.height() * sourceRect.width())
                        / (mRecalcEngineThread.getCalcChainSize() * 20.0F);

                // Turn the cells-to-work ratio x into the share x/(1+x). For example, a 10x10 cut
                // with a calc chain of 5 gives 100/(5*20) = 1.0, so half the progress goes to
                // tiles and half to reference updates.
                pasteTilePart /= 1.0F + pasteTilePart;
            }

            // Set up the first tile paste.
            tile.columnAnchor = destRect.left();
            tile.rowAnchor = destRect.top();
            // The first tile has the source's size, anchored at the destination's top-left.
            tile.columnExtension = sourceRect.width() - 1;
            tile.rowExtension = sourceRect.height() - 1;

            // Determine the traversal that should be used for the first tile.
            if ((sourceRect.contains(tile.bottom(), tile.left())) || (sourceRect.contains(tile.bottom(), tile.right()))) {
                traversal |= Clipboard.TRAVERSAL_TOP_BOTTOM_FLAG;
            }

            if ((sourceRect.contains(tile.top(), tile.right())) || (sourceRect.contains(tile.bottom(), tile.right()))) {
                traversal |= Clipboard.TRAVERSAL_LEFT_RIGHT_FLAG;
            }

            FormulaRefUpdater formulaRefUpdater = new FormulaRefUpdater(this);

            // Only the first tile is pasted as a cut and uses the computed traversal.
            pasteTile(sourceSheet, sourceRect, destSheet, tile, isCut, traversal, formulaRefUpdater, msg, pasteTilePart);

            if (isCut) {
                // Reference updates for a cut run after the first tile lands and before
                // replication, so the replicated tiles are plain copies of it.
                updateFormulaRefsToCutCells(formulaRefUpdater, msg, sourceSheet, sourceRect, destSheet, destRect,
                        1.0F - pasteTilePart);
            }

            // Now paste over the remaining tiles.
            int actualTotTileWidth = destRect.width();
            int actualTotTileHeight = destRect.height();

            // Paste from the same place each tile.
            if (actualTotTileWidth - tile.width() != 0) {
                // The remaining tiles repeat the first pasted tile, not the clipboard, so the
                // caller's sourceRect is overwritten here. These pastes are plain copies with
                // traversal 0 because tile and destination never overlap.
                sourceSheet = destSheet;
                sourceRect.copy(tile);
            }
            // destRect should be an exact multiple of the tile, as calculatePasteRect produces. A
            // width of 10 with a tile of 3 would paste tiles at 3, 6 and 9, running past
            // destRect.right().
            for (int p = actualTotTileWidth - tile.width(); p > 0; p -= tile.width()) {
                tile.columnAnchor += tile.width();
                pasteTile(sourceSheet, sourceRect, destSheet, tile, false, 0, formulaRefUpdater, msg, pasteTilePart);
            }

            if (actualTotTileHeight - tile.height() != 0) {
                // The vertical pass uses a tile as wide as the whole destination, so each step
                // copies a full row band of already-pasted tiles.
                tile.columnAnchor = destRect.left();
                tile.columnExtension = destRect.width() - 1;
                sourceSheet = destSheet;
                sourceRect.copy(tile);
            }
            for (int p = actualTotTileHeight - tile.height(); p > 0; p -= tile.height()) {
                tile.rowAnchor += tile.height();
                pasteTile(sourceSheet, sourceRect, destSheet, tile, false, 0, formulaRefUpdater, msg, pasteTilePart);
            }

            // Skip row fitting when whole rows were pasted, since pasteRowFormatting already
            // carried the row heights across.
            if (!((sourceRect.left() == 0) && (sourceRect.right() == SheetToGoFile.MAX_COLUMN_COUNT - 1))) {

                // Fit applied to source if cut
                if (isCut) {
                    fitRowsToContents(sourceSheet, sourceRect.top(), sourceRect.bottom());
                }

                // Fit applied to dest
                fitRowsToContents(destSheet, destRect.top(), destRect.bottom());
            }

        } catch (CircularReferenceException e) {
            mResourceManager.displayMessageLater(7);

            circularRefFound = true;
        }

        // Always ends progress at 1.0, even after a circular reference.
        mListenerManager.broadcastMessage(4, new ProgressChangeMessage(1.0F));
        return circularRefFound;
    }

    private void pasteTile(int sourceSheet, CellRange sourceRect, int destSheet, CellRange destRect, boolean isCut,
            int traversal, FormulaRefUpdater refUpdater, ProgressChangeMessage msg, float part) {

        int left = sourceRect.left();
        int right = sourceRect.right();
        int top = sourceRect.top();
        int bottom = sourceRect.bottom();

        int rDiff = destRect.top() - top;
        int cDiff = destRect.left() - left;

        boolean isWholeRow = false;
        boolean isWholeColumn = false;

        float prevProgress = msg.progress;

        // Pasting a range onto itself on the same sheet does nothing.
        if ((left != destRect.left()) || (right != destRect.right()) || (top != destRect.top())
                || (bottom != destRect.bottom()) || (sourceSheet != destSheet)) {

            // For whole columns, walk only up to the last used row of either sheet. Using the
            // larger one also clears destination cells beyond the source's data.
            if ((top == 0) && (bottom == SheetToGoFile.MAX_ROW_COUNT - 1)) {

                isWholeColumn = true;
                bottom = Math.max(mFile.mSheets[sourceSheet].lastRow, mFile.mSheets[destSheet].lastRow);
            }

            if ((left == 0) && (right == SheetToGoFile.MAX_COLUMN_COUNT - 1)) {

                isWholeRow = true;
                right = Math.max(mFile.mSheets[sourceSheet].lastColumn, mFile.mSheets[destSheet].lastColumn);
            }

            int lastSourceRow = mFile.mSheets[sourceSheet].lastRow;
            int lastSourceColumn = mFile.mSheets[sourceSheet].lastColumn;
            int lastDestRow = mFile.mSheets[destSheet].lastRow;
            int lastDestColumn = mFile.mSheets[destSheet].lastColumn;
            int numCells = Math.abs((right - left + 1) * (bottom - top + 1));

            if (traversal == Clipboard.TOP_LEFT_TO_BOTTOM_RIGHT) {
                for (int c = left; c <= right; c++) {
                    for (int r = top; r <= bottom; r++) {
                        pasteCell(sourceRect, sourceSheet, r, c, destRect, destSheet, r + rDiff, c + cDiff,
                                lastSourceRow, lastSourceColumn, lastDestRow, lastDestColumn, (isWholeRow || isWholeColumn),
                                isCut, refUpdater);
                        msg.progress += (part / numCells);

                        // Broadcast only after progress grows by more than 0.005, which caps each
                        // paste at about 200 updates.
                        if ((msg.progress - prevProgress) > 0.005f) {
                            prevProgress = msg.progress;
                            mListenerManager.broadcastMessage(4, msg);
                        }
                    }
                }
            } else if (traversal == Clipboard.TOP_RIGHT_TO_BOTTOM_LEFT) {
                for (int c = right; c >= left; c--) {
                    for (int r = top; r <= bottom; r++) {
                        pasteCell(sourceRect, sourceSheet, r, c, destRect, destSheet, r + rDiff, c + cDiff,
                                lastSourceRow, lastSourceColumn, lastDestRow, lastDestColumn, (isWholeRow || isWholeColumn),
                                isCut, refUpdater);
                        msg.progress += (part / numCells);

                        if ((msg.progress - prevProgress) > 0.005f) {
                            prevProgress = msg.progress;
                            mListenerManager.broadcastMessage(4, msg);
                        }
                    }
                }
            } else if (traversal == Clipboard.BOTTOM_LEFT_TO_TOP_RIGHT) {

                for (int c = left; c <= right; c++) {
                    for (int r = bottom; r >= top; r--) {
                        pasteCell(sourceRect, sourceSheet, r, c, destRect, destSheet, r + rDiff, c + cDiff,
                                lastSourceRow, lastSourceColumn, lastDestRow, lastDestColumn, (isWholeRow || isWholeColumn),
                                isCut, refUpdater);
                        msg.progress += (part / numCells);

                        if ((msg.progress - prevProgress) > 0.005f) {
                            prevProgress = msg.progress;
                            mListenerManager.broadcastMessage(4, msg);
                        }
                    }
                }
            } else {
                for (int c = right; c >= left; c--) { // If traversal is 0, which is default.
                    for (int r = bottom; r >= top; r--) {
                        pasteCell(sourceRect, sourceSheet, r, c, destRect, destSheet, r + rDiff, c + cDiff,
                                lastSourceRow, lastSourceColumn, lastDestRow, lastDestColumn, (isWholeRow || isWholeColumn),
                                isCut, refUpdater);
                        msg.progress += (part / numCells);

                        if ((msg.progress - prevProgress) > 0.005f) {
                            prevProgress = msg.progress;
                            mListenerManager.broadcastMessage(4, msg);
                        }
                    }
                }
            }

            // Paste any affected column formatting.
            if (isWholeColumn) {
                // Formatting covers the full selected range, not just the used area the cell loop
                // was cut down to.
                right = sourceRect.right();

                // Formatting walks columns (or rows, below) in the same direction as the cell
                // traversal, so overlapping cut ranges are read before being reset.
                if ((traversal == Clipboard.TOP_LEFT_TO_BOTTOM_RIGHT) || (traversal == Clipboard.BOTTOM_LEFT_TO_TOP_RIGHT)) {
                    for (int c = left; c <= right; c++) {
                        pasteColumnFormatting(sourceSheet, c, destSheet, c + cDiff, isCut);
                    }
                } else {
                    for (int c = right; c >= left; c--) {
                        pasteColumnFormatting(sourceSheet, c, destSheet, c + cDiff, isCut);
                    }
                }
            }

            // Paste any affected row formatting.
            if (isWholeRow) {
                bottom = sourceRect.bottom();

                if ((traversal == Clipboard.TOP_LEFT_TO_BOTTOM_RIGHT) || (traversal == Clipboard.TOP_RIGHT_TO_BOTTOM_LEFT)) {
                    for (int r = top; r <= bottom; r++) {
                        pasteRowFormatting(sourceSheet, r, destSheet, r + rDiff, isCut);
                    }
                } else {
                    for (int r = bottom; r >= top; r--) {
                        pasteRowFormatting(sourceSheet, r, destSheet, r + rDiff, isCut);
                    }
                }
            }
        }
    }

    private void pasteCell(CellRange sourceRect, int sourceSheet, int sourceRow, int sourceColumn, CellRange destRect,
            int destSheet, int destRow, int destColumn, int maxSourceRow, int maxSourceColumn, int maxDestRow,
            int maxDestColumn, boolean wholeRowColumn, boolean cut, FormulaRefUpdater refUpdater) {

        boolean sourceExists = getPasteCell(sourceSheet, sourceRow, sourceColumn, maxSourceRow, maxSourceColumn,
                mLocalPasteSourceCell);
        boolean destExists = getPasteCell(destSheet, destRow, destColumn, maxDestRow, maxDestColumn,
                mLocalPasteTargetCell);

        // Paste if either the source or target exists or the source and target formats
        // differ.
        // If paste is whole row or whole column and both cells do not exist we don't
        // paste the cell.
        if ((sourceExists || destExists || (mLocalPasteSourceCell.formatIndex != mLocalPasteTargetCell.formatIndex))
                && (sourceExists || destExists || !wholeRowColumn)) {
            // This must run before the target's fields are overwritten, because it reads the
            // target's own hasComment to decide whether to delete an existing comment.
            transferCellComment(mLocalPasteSourceCell, mLocalPasteTargetCell.sheet, mLocalPasteTargetCell.row,
                    mLocalPasteTargetCell.column, mLocalPasteTargetCell.hasComment);

            mLocalPasteTargetCell.type = mLocalPasteSourceCell.type;
            mLocalPasteTargetCell.value = mLocalPasteSourceCell.value;
            mLocalPasteTargetCell.formatIndex = mLocalPasteSourceCell.formatIndex;
            mLocalPasteTargetCell.formulaIndex = mLocalPasteSourceCell.formulaIndex;
            mLocalPasteTargetCell.hasComment = mLocalPasteSourceCell.hasComment;
            mLocalPasteTargetCell.showPhonetic = mLocalPasteSourceCell.showPhonetic;

            if (mLocalPasteTargetCell.formulaIndex != -1) { // We are going to keep a formula
                // A copy gets its own string entry for a string-typed formula value instead of
                // sharing the source's index. A cut keeps the index.
                if ((!cut) && (mLocalPasteTargetCell.type == 2)) {
                    mLocalPasteTargetCell.value = addFormulaString(-1, getString((int) mLocalPasteTargetCell.value));
                }

                if (!cut) {
                    mLocalPasteTargetCell.formulaIndex = refUpdater.updateCopiedRefs(mLocalPasteTargetCell.formulaIndex,
                            sourceSheet, destSheet, destRow, destColumn);
                } else {
                    mLocalPasteTargetCell.formulaIndex = refUpdater.updateCutRefs(mLocalPasteTargetCell.formulaIndex,
                            sourceRect, sourceSheet, sourceRow, sourceColumn, destSheet, destRow, destColumn);
                }
            }

            setCell(mLocalPasteTargetCell);

            if ((cut) && (sourceExists)) { // Exists and we need to delete the source
                // Clear the cut source only when the paste did not just overwrite it, which
                // happens when the source lies inside destRect on the same sheet.
                if ((sourceSheet != destSheet) || !destRect.contains(sourceRow, sourceColumn)) {
                    if (mLocalPasteSourceCell.hasComment) {
                        prvDeleteComment(sourceSheet, sourceRow, sourceColumn);
                    }

                    mLocalPasteSourceCell.type = 1;
                    mLocalPasteSourceCell.formatIndex = -1;
                    mLocalPasteSourceCell.formulaIndex = -1;
                    mLocalPasteSourceCell.hasComment = false;
                    mLocalPasteSourceCell.showPhonetic = false;

                    setCell(mLocalPasteSourceCell);
                }
            }
        }
    }

    private boolean getPasteCell(int sheet, int row, int column, int maxRow, int maxColumn, Cell cell) {
        boolean result;

        // If we're outside the bounds of both rows and columns feed in a dummy cell, no
        // need to hit
        // the database.
        if ((row > maxRow) && (column > maxColumn)) {
            cell.sheet = sheet;
            cell.row = row;
            cell.column = column;
            cell.type = 1;
            cell.formatIndex = SheetToGoFile.DEFAULT_COLUMN_FORMAT;
            cell.formulaIndex = -1;
            cell.hasComment = false;
            cell.showPhonetic = false;

            result = false;
        } else { // Otherwise report whether the cell or a comment for it exists
            // A cell that exists only as a comment still counts as existing for paste.
            result = (getCell(sheet, row, column, true, cell) || cell.hasComment);
        }

        return result;
    }

    private void transferCellComment(Cell sourceCell, int destSheet, int destRow, int destColumn, boolean destHasComment) {
        if (sourceCell.hasComment) {
            NoteCellRef ref = new NoteCellRef();

            if (getExistingCellComment(sourceCell.sheet, sourceCell.row, sourceCell.column, ref) != -1) {
                prvChangeComment(destSheet, destRow, destColumn, ref.stringId, ref.objectId);
            }
        } else if (destHasComment) {
            prvDeleteComment(destSheet, destRow, destColumn);
        }
    }

    private int getExistingCellComment(int sheet, int row, int column, NoteCellRef noteRef) {
        NoteCellRef[] sheetRefs = mFile.mSheets[sheet].noteCellRefs;

        noteRef.row = row;
        noteRef.col = column;

        // The search needs noteCellRefs sorted in the order noteRef itself compares by row and
        // column.
        int refSearchResult = Arrays.binarySearch(sheetRefs, noteRef, noteRef, 0, sheetRefs.length);

        if (refSearchResult >= 0) {
            noteRef.stringId = sheetRefs[refSearchResult].stringId;
            noteRef.objectId = sheetRefs[refSearchResult].objectId;
        } else {
            // Negative insertion points are reduced to -1, so callers test only for -1.
            refSearchResult = -1;
        }

        return refSearchResult;
    }

    private void pasteColumnFormatting(int sourceSheet, int sourceColumn, int destSheet, int destColumn, boolean cut) {
        Sheet sheet = mFile.mSheets[sourceSheet];
        int width = ColumnFormatPlex.getColumnWidth(sheet.columnFormatRanges, sheet.columnFormatData, sourceColumn);
        int flags = ColumnFormatPlex.getColumnFlags(sheet.columnFormatRanges, sheet.columnFormatData, sourceColumn);

        // The destination width always gets flag bit 2 set. The cut source below keeps its flags
        // minus bit 1.
        setColumnWidth(destSheet, destColumn, width, flags | 2);
        setColumnFormatIndex(destSheet, destColumn, getColumnFormatIndex(sourceSheet, sourceColumn));

        if (cut) {
            setColumnWidth(sourceSheet, sourceColumn, mFile.mSheets[sourceSheet].defaultColumnWidth,
                    flags & ~1);
            setColumnFormatIndex(sourceSheet, sourceColumn, SheetToGoFile.DEFAULT_COLUMN_FORMAT);
        }
    }

    private void pasteRowFormatting(int sourceSheet, int sourceRow, int destSheet, int destRow, boolean cut) {
        Sheet sheet = mFile.mSheets[sourceSheet];
        int height = RowFormatPlex.getRowHeight(sheet.rowFormatRanges, sheet.rowFormatData, sourceRow);
        int flags = RowFormatPlex.getRowFlags(sheet.rowFormatRanges, sheet.rowFormatData, sourceRow);

        setRowHeight(destSheet, destRow, height, flags);
        setRowFormatIndex(destSheet, destRow, getRowFormatIndex(sourceSheet, sourceRow));

        if (cut) {
            // The cut source row keeps its flags except bit 0x20, and its height goes back to the
            // sheet default.
            setRowHeight(sourceSheet, sourceRow, mFile.mSheets[sourceSheet].defaultRowHeight,
                    flags & ~0x20);
            setRowFormatIndex(sourceSheet, sourceRow, SheetToGoFile.DEFAULT_ROW_FORMAT);
        }
    }

    private boolean calculatePasteRect(Clipboard clipboard, CellRange outRange) {
        CellRange clipRect = clipboard.range;
        CellRange selection = mFile.mSheets[mFile.getActiveSheet()].selection;

        int clipWidth = clipRect.width();
        int clipHeight = clipRect.height();

        boolean pastedInBounds = true;

        // Fails when the clipboard-sized block from the selection's top-left would leave the
        // sheet. outRange is then left unchanged.
        if ((selection.left() + clipWidth > SheetToGoFile.MAX_COLUMN_COUNT)
                || (selection.top() + clipHeight > SheetToGoFile.MAX_ROW_COUNT)) {
            pastedInBounds = false;
        } else {

            int selectionWidth = selection.width();
            int selectionHeight = selection.height();

            // A cut only fills the selection when the selection has the clipboard's size.
            boolean undoCut = (clipboard.source == Clipboard.SOURCE_CUT) ? true : false;

            boolean singleTile = ((selectionWidth == clipWidth) && (selectionHeight == clipHeight)) ? true : false;

            boolean whole = true; // Check for exact multiple.

            if (!singleTile) {
                // For example, a 6x4 selection with a 3x2 clipboard divides evenly and becomes a
                // 2x2 tiling. A 5x4 selection falls back to 3x2.
                if ((selectionWidth % clipWidth != 0) || (selectionHeight % clipHeight != 0)) {
                    whole = false;
                }
            }

            if ((whole) && ((!undoCut) || (singleTile))) { // Paste target is exactly the size of the selection
                outRange.copy(selection);
            } else { // Paste target should be size of clipboard
                outRange.columnAnchor = selection.left();
                outRange.rowAnchor = selection.top();
                outRange.columnExtension = clipRect.width() - 1;
                outRange.rowExtension = clipRect.height() - 1;
            }
        }

        return pastedInBounds;
    }
}

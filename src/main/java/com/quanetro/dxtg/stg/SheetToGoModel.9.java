package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.drawing.charts.xml.ChartPart;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.recalc.CircularReferenceException;
import com.quanetro.dxtg.stg.recalc.RecalculationEngineThread;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellIterator;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.DefinedName;
import com.quanetro.dxtg.stg.stgfile.NoteCellRef;
import com.quanetro.dxtg.stg.stgfile.PaneInfo;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

/**
 * Model over a SheetToGoFile. The methods shown keep formulas, defined names, chart formulas,
 * merged ranges, frozen panes, notes and format ranges in line with cells after a cut, insert or
 * delete. Delta is positive for an insert and negative for a delete, and its size is the number of
 * rows or columns.
 */
public class SheetToGoModel implements DataProvider {
    /* The spreadsheet file itself. See {@link SheetToGoFile SheetToGoFile} */
    private SheetToGoFile mFile;
    
    /* The recalc thread */
    private RecalculationEngineThread mRecalcEngineThread;
    
    /**
     * Records defined-name and chart-formula changes so they can be undone.
     */
    private ChangeHandler mChangeHandler = new ChangeHandler();
    
    /* Set once the calc chain has been regenerated after an insert/delete */
    private boolean mForceRecalcAfterInsertDelete = false;
    
    /**
     * When set, insert and delete do not regenerate the calc chain.
     */
    private boolean mRecoverAfterOpen;
    /**
     * If any of the methods in the class that change the formulas in the calc
     * chain set this flag so we'll know to regenerate the chain once we're done
     */
    private boolean mRegenerateCalcChain;
    
    /* Used where we need a cell object and don't want to keep creating a new one */
    private Cell mLocalFormulaUpdateCell = new Cell();
    
    /* ListenerManager for use in this class */
    private ListenerManager mListenerManager;
    
    /*
    * Updates formulas, defined names and chart formulas that refer to cut cells,
    * reporting progress through msg.
    */
    private void updateFormulaRefsToCutCells(FormulaRefUpdater refUpdater, ProgressChangeMessage msg, int sourceSheet, CellRange sourceRect, int destSheet,
            CellRange destRect, float part) {
        int sheetCount = mFile.mSheets.length;
        int calcChainSize = mRecalcEngineThread.getCalcChainSize();
        float prevProgress = msg.progress;
        
        /*
        * Go through all formulas on all sheets and let the updater update
        * any that refer to the cut cells.
        */
        CellIterator formulaIterator = new CellIterator();
        for (int s = 0 ; s < sheetCount ; ++s) {
            formulaIterator.init(mFile, s, 0, 0);
            while (mFile.getNextFormulaCell(formulaIterator)) {
                // Progress advances by part / calcChainSize for each formula cell. With an empty
                // chain no progress is added, so no division by zero occurs.
                if (calcChainSize != 0) {
                    msg.progress += (part / calcChainSize);
                    // A message is broadcast only after progress has moved by more than 0.005
                    // since the last one, which keeps the number of messages down.
                    if ((msg.progress - prevProgress) > 0.005f) {
                        prevProgress = msg.progress;
                        mListenerManager.broadcastMessage(4, msg);
                    }
                }
                    
                int fSheet = s;
                int fRow = formulaIterator.currentCell.row;
                int fColumn = formulaIterator.currentCell.column;
                
                // Skip the cells inside the source and destination ranges
                if (((sourceSheet == fSheet) &&
                        (fRow >= sourceRect.top()) &&
                        (fRow <= sourceRect.bottom()) &&
                        (fColumn >= sourceRect.left()) &&
                        (fColumn <= sourceRect.right())) ||
                        ((destSheet == fSheet) &&
                        (fRow >= destRect.top()) &&
                        (fRow <= destRect.bottom()) &&
                        (fColumn >= destRect.left()) &&
                        (fColumn <= destRect.right()))) {
                    continue;
                }
                
                // The shared cell object is refilled for each formula cell. setCell writes it back
                // only when the updater returned a different formula index.
                getExistentCell(fSheet, fRow, fColumn, mLocalFormulaUpdateCell);
                int newFormulaIndex = refUpdater.updateRefsToCutCells(fSheet, fRow,
                        fColumn, mLocalFormulaUpdateCell.formulaIndex, sourceSheet, sourceRect, destSheet, destRect);
                if (mLocalFormulaUpdateCell.formulaIndex != newFormulaIndex) {
                    /* Fix up the formula */
                    mLocalFormulaUpdateCell.formulaIndex = newFormulaIndex;
                    setCell(mLocalFormulaUpdateCell);
                }
            }
        }
        int i = 0;
        
        // Update the defined names.
        for (i = 0 ; i < mFile.mDefinedNameCount ; i++) {
            DefinedName curName = mFile.mDefinedNames[i];
            byte[] newFormula = null;
            if (curName.formula != null)
                newFormula = refUpdater.updateSpecialFormulasAfterCut(Arrays.copy(curName.formula), sourceSheet, sourceRect, destSheet, destRect);

            if (newFormula != null){
                // Replace formula cause we made a change
                mChangeHandler.trackModifiedDefinedNameForUndo(i, curName);
                curName.formula = newFormula;
                // A changed name formula can change dependencies, so the calc chain must be
                // rebuilt.
                mRegenerateCalcChain = true;
            }
        }
        
        // Now traverse all the charts and update the formulas there
        
        for (i = 0 ; i < mFile.mSheets.length ; i++) {
            if (mFile.mSheets[i] == null || mFile.mSheets[i].charts.size() <= 0) continue;
                
            for (int j = 0 ; j < mFile.mSheets[i].charts.size() ; j++) {
                Chart curChart = ((ChartPart)(mFile.mSheets[i].charts.elementAt(j))).getChart();
                if (curChart == null) continue;
                
                if ((curChart.chartFormulas != null) && (curChart.chartFormulas.length > 0)) {
                    byte[][] chartFormulas = curChart.chartFormulas;
                    for (int k = 0 ; k < chartFormulas.length ; k++) {
                        byte[] curFormula = chartFormulas[k];
                        if (curFormula == null) continue;
                        
                        byte[] newFormula = refUpdater.updateSpecialFormulasAfterCut(Arrays.copy(curFormula), sourceSheet, sourceRect, destSheet, destRect);
                        if (newFormula != null){
                            // Replace formula cause we made a change                        
                            mChangeHandler.trackModifiedChartFormulaForUndo(i, j, k, curFormula);                        
                            chartFormulas[k] = newFormula;
                            mRegenerateCalcChain = true;
                        }
                    }                
                }
            }
        }
    }

    private boolean checkForCircularReferencesFromInsertDelete(boolean isColumn, int sheet, int pos, int delta) {
        // regenerate the calc chain first, unless we're recovering after open
        mForceRecalcAfterInsertDelete = false;
        try {
            // The chain is rebuilt only when a change requested it and the model is not recovering
            // after open.
            if (mRegenerateCalcChain && !mRecoverAfterOpen) {
                mRecalcEngineThread.generateDepChainAndWait();
                mForceRecalcAfterInsertDelete = true;
                mRegenerateCalcChain = false;
                // Returns true only after a successful rebuild, which also sets the forced-recalc
                // flag and clears the rebuild request.
                return true;
            }
        } catch (CircularReferenceException e) {
            // on a circular reference, update only the REF-modified 3D formulas
            updateFormulaRefsFromInsertDelete(new FormulaRefUpdater(this), isColumn, sheet, pos, delta, true);
        }
        return false;
    }
    
    private void updateFormulaRefsFromInsertDelete(FormulaRefUpdater refUpdater, boolean isColumn, int sourceSheet, int pos, int delta, boolean onlyREFmodified3dFormulas) {
        int sheetCount = mFile.mSheets.length;
        // Update cell formulas
        // don't handle progress listener since only called in conjunction with other opp that's area of concern
        CellIterator formulaIterator = new CellIterator();
        for (int s = 0 ; s < sheetCount ; ++s) {
            
            // In this mode, a sourceSheet of -1 scans every sheet; any other value scans only that
            // sheet.
            if (onlyREFmodified3dFormulas && (sourceSheet != -1) && (s != sourceSheet))
                continue;
            
            formulaIterator.init(mFile, s, 0, 0);
            while (mFile.getNextFormulaCell(formulaIterator)) {
                int fSheet = s;
                int fRow = formulaIterator.currentCell.row;
                int fColumn = formulaIterator.currentCell.column;
                
                getExistentCell(fSheet, fRow, fColumn, mLocalFormulaUpdateCell);
                int newFormulaIndex = refUpdater.updateFormulasAfterInsertDelete(
                        isColumn, fSheet, fRow, fColumn, mLocalFormulaUpdateCell.formulaIndex, sourceSheet, pos, delta, onlyREFmodified3dFormulas);
                if (mLocalFormulaUpdateCell.formulaIndex != newFormulaIndex) {
                    /* Fix up the formula */
                    mLocalFormulaUpdateCell.formulaIndex = newFormulaIndex;
                    setCell(mLocalFormulaUpdateCell);
                }
            }
        }
    }
    
    private void updateMergedRangesFromInsertDelete(boolean isColumn, int activeSheet, int pos, int delta) {
        int mergedRangeCount = mFile.mSheets[activeSheet].mergedRangeCount;
        CellRange[] mergedRanges = mFile.mSheets[activeSheet].mergedRanges;
        for (int i = 0 ; i < mergedRangeCount ; i++) {
            int mergedStart = 0;
            int mergedEnd = 0;
            int boundary = 0; // this is the max size of a sheet in the dimension
                              // of change...if we change columns, this should be
                              // max column count, etc
            if (isColumn) {
                mergedStart = mergedRanges[i].columnAnchor;
                mergedEnd = mergedRanges[i].columnAnchor + mergedRanges[i].columnExtension;
                boundary = SheetToGoFile.MAX_COLUMN_COUNT;
            } else {
                mergedStart = mergedRanges[i].rowAnchor;
                mergedEnd = mergedRanges[i].rowAnchor + mergedRanges[i].rowExtension; 
                boundary = SheetToGoFile.MAX_ROW_COUNT;
            }
            if (delta > 0) {
                // if the insert position falls inside a mergedRange,
                // then increase the size of the range's extension(s)
                if ((pos > mergedStart) && (pos <= mergedEnd)) {
                    if (isColumn)
                        mergedRanges[i].columnExtension = mergedRanges[i].columnExtension + delta;
                    else
                        mergedRanges[i].rowExtension = mergedRanges[i].rowExtension + delta;
                } else if (pos <= mergedStart) {
                    // if it falls before, just increase the range anchor(s).
                    if (isColumn)
                        mergedRanges[i].columnAnchor = mergedRanges[i].columnAnchor + delta;
                    else
                        mergedRanges[i].rowAnchor = mergedRanges[i].rowAnchor + delta;
                }
                
                if (isColumn) {
                    mergedStart = mergedRanges[i].columnAnchor;
                    mergedEnd = mergedRanges[i].columnAnchor + mergedRanges[i].columnExtension;
                } else {
                    mergedStart = mergedRanges[i].rowAnchor;
                    mergedEnd = mergedRanges[i].rowAnchor + mergedRanges[i].rowExtension; 
                }
                
                // check if the range is now outside the boundary dimensions.
                // if so, get rid of it
                if (mergedStart >= boundary) {
                    deleteMergedRange(activeSheet, i);
                    // deleteMergedRange shifts later entries down and replaces the array, so index
                    // i is visited again and the cached count and array are reloaded.
                    i--;
                    mergedRangeCount = mFile.mSheets[activeSheet].mergedRangeCount;
                    mergedRanges = mFile.mSheets[activeSheet].mergedRanges;
                } else if (mergedEnd >= boundary) {
                    // now that it's inserted, the range's extent might go
                    // outside the bounds of the sheet dimension. if so,
                    // snap the end down to the max boundary - range-start - 1
                    if (isColumn)
                        mergedRanges[i].columnExtension = boundary - mergedStart - 1;
                    else
                        mergedRanges[i].rowExtension = boundary - mergedStart - 1;
                }
            } else if (delta < 0) {
                int delStart = pos;
                // This is the last deleted index, inclusive. For example, pos 3 with delta -2
                // deletes 3..4.
                int delEnd = pos - delta - 1;
                // A delete strictly inside the range only shrinks it. For example, with range
                // 5..10 and a delete of 7..8, the extension becomes 3, giving 5..8.
                if ((delStart > mergedStart) && (delEnd < mergedEnd)) {
                    // if the deletion was within the bounds of the range, just decrease the extension
                    if (isColumn)
                        mergedRanges[i].columnExtension = mergedRanges[i].columnExtension + delta;
                    else
                        mergedRanges[i].rowExtension = mergedRanges[i].rowExtension + delta;
                } else if ((delStart > mergedStart) && (delEnd >= mergedEnd) && (delStart <= mergedEnd)) {
                    // if delStart is inside the range, and the range's end is inside
                    // or equal to the deletion, then pull the end in to just before delStart
                    if (isColumn)
                        mergedRanges[i].columnExtension = mergedRanges[i].columnExtension - (mergedEnd - delStart + 1);
                    else
                        mergedRanges[i].rowExtension = mergedRanges[i].rowExtension - (mergedEnd - delStart + 1);
                } else if ((mergedStart >= delStart) && (mergedEnd > delEnd) && (delEnd >= mergedStart)) {
                    // if the start of the range is inside the deletion, then move the anchor
                    // back by the part of the deletion before the range, and reduce the
                    // extension by the part of the deletion inside the range.
                    if (isColumn){
                        // The anchor moves back only by the deleted part before the range, so it
                        // lands on delStart. For example, with range 5..10 (anchor 5, extension 5)
                        // and a delete of 3..6 (pos 3, delta -4), the anchor becomes 5 - (4 - 2) =
                        // 3 and the extension 5 - 2 = 3, giving 3..6.
                        mergedRanges[i].columnAnchor = mergedRanges[i].columnAnchor - ((delEnd - delStart) + 1 - ((delEnd - mergedStart) + 1));
                        mergedRanges[i].columnExtension = mergedRanges[i].columnExtension - ((delEnd - mergedStart) + 1);
                    } else {
                        mergedRanges[i].rowAnchor = mergedRanges[i].rowAnchor - ((delEnd - delStart) + 1 - ((delEnd - mergedStart) + 1));
                        mergedRanges[i].rowExtension = mergedRanges[i].rowExtension - ((delEnd - mergedStart) + 1);
                    }
                } else if ((delStart <= mergedStart) && (delEnd >= mergedEnd)) {
                    // get rid of the merge
                    deleteMergedRange(activeSheet, i);
                    // Same as the insert case: revisit index i and reload the count and array,
                    // which deleteMergedRange replaced.
                    i--;
                    mergedRangeCount = mFile.mSheets[activeSheet].mergedRangeCount;
                    mergedRanges = mFile.mSheets[activeSheet].mergedRanges;
                } else if (mergedStart > delEnd)  {
                    // just fix the anchor(s)
                    if (isColumn)
                        mergedRanges[i].columnAnchor += delta;
                    else
                        mergedRanges[i].rowAnchor += delta;
                }
            }
        }
    }

    /* will remove merged range at index rangeIndex */
    private void deleteMergedRange(int activeSheet, int rangeIndex) {
        int mergedRangeCount = mFile.mSheets[activeSheet].mergedRangeCount;
        // An out-of-range index is ignored. Removing the only entry leaves a zero-length array
        // with a count of 0.
        if (rangeIndex < mergedRangeCount) {
            CellRange[] newMergedRange = new CellRange[mergedRangeCount - 1];
            if (mergedRangeCount == 1) {
                mFile.mSheets[activeSheet].mergedRanges = newMergedRange;
                mFile.mSheets[activeSheet].mergedRangeCount = 0;
            } else {
                if (rangeIndex > 0)
                    System.arraycopy(mFile.mSheets[activeSheet].mergedRanges, 0, newMergedRange,
                            0, rangeIndex);
    
                if (mergedRangeCount > (rangeIndex + 1))
                    System.arraycopy(mFile.mSheets[activeSheet].mergedRanges, rangeIndex + 1,
                            newMergedRange, rangeIndex, mergedRangeCount - rangeIndex - 1);
    
                mFile.mSheets[activeSheet].mergedRanges = newMergedRange;
                mFile.mSheets[activeSheet].mergedRangeCount = mergedRangeCount - 1;
            }
        }
    }

    private void updateFrozenDataFromInsertDelete(boolean isColumn, int activeSheet, int pos, int delta) {
        PaneInfo frozenPane = mFile.mSheets[activeSheet].paneInfo;
        boolean updatedFrozenArea = false;
        int leastVisibleFrozen = 0;
        int visibleFrozenCount = 0;
        if (isColumn) {
            leastVisibleFrozen = frozenPane.leftVisibleFrozenCol;
            visibleFrozenCount = frozenPane.visibleFrozenColCount;
        } else {
            leastVisibleFrozen = frozenPane.topVisibleFrozenRow;
            visibleFrozenCount = frozenPane.visibleFrozenRowCount;
        }
        // A delete leaves the pane alone when only one row or column is frozen. Nothing changes
        // unless the sheet is frozen with a known first frozen position.
        if (frozenPane.isFrozen && (leastVisibleFrozen != -1) && !((delta < 0) && (visibleFrozenCount <= 1))) {
            if (delta > 0) {
                if (pos < (leastVisibleFrozen + visibleFrozenCount)) {
                    // change the width of the frozen area to encompass the
                    // new values that went into the frozen area via the
                    // insertion
                    if (isColumn)
                        frozenPane.visibleFrozenColCount += delta;
                    else
                        frozenPane.visibleFrozenRowCount += delta;
                    updatedFrozenArea = true;
                }
            } else if (delta < 0) {
                // leastVisibleFrozen + visibleFrozenCount is the first unfrozen position. A delete
                // that starts before it and ends at or before it shrinks the frozen count by the
                // deleted amount.
                if ((pos < (leastVisibleFrozen + visibleFrozenCount)) && 
                        ((pos - delta) <= (leastVisibleFrozen + visibleFrozenCount))) {
                    // the deletion ends inside the frozen area:
                    // shrink it by the deleted count
                    if (isColumn)
                        frozenPane.visibleFrozenColCount += delta;
                    else
                        frozenPane.visibleFrozenRowCount += delta;
                    updatedFrozenArea = true;
                } else if ((pos < (leastVisibleFrozen + visibleFrozenCount)) && 
                        ((pos - delta) >= (leastVisibleFrozen + visibleFrozenCount))) {
                    // the deletion runs past the end of the frozen area:
                    // shrink it by the part from pos to its end
                    if (isColumn)
                        frozenPane.visibleFrozenColCount -= (visibleFrozenCount - pos);
                    else
                        frozenPane.visibleFrozenRowCount -= (visibleFrozenCount - pos);
                    updatedFrozenArea = true;
                }
            }
            
            if (updatedFrozenArea) {
                if (isColumn) {
                    // keep at least one frozen column
                    if (frozenPane.visibleFrozenColCount <= 1)
                        frozenPane.visibleFrozenColCount = 1;
                    // The first unfrozen column always sits right after the frozen ones, so it is
                    // recomputed from the new count.
                    frozenPane.leftVisibleUnfrozenCol = frozenPane.leftVisibleFrozenCol + frozenPane.visibleFrozenColCount;
                } else {
                    // keep at least one frozen row
                    if (frozenPane.visibleFrozenRowCount <= 1)
                        frozenPane.visibleFrozenRowCount = 1;
                    // The first unfrozen row is recomputed from the new count, the same way as for
                    // columns.
                    frozenPane.topVisibleUnfrozenRow = frozenPane.topVisibleFrozenRow + frozenPane.visibleFrozenRowCount;
                }
            }
        }
    }
    
    private void updateNoteRefsFromInsertDelete(boolean isColumn, int activeSheet, int pos, int delta) {
        NoteCellRef cellRef = new NoteCellRef();
        int noteCount = mFile.mSheets[activeSheet].noteCellRefs.length;
        for (int i = 0 ; i < noteCount ; i++) {
            cellRef = mFile.mSheets[activeSheet].noteCellRefs[i];
            int notePos = 0;
            if (isColumn)
                notePos = cellRef.col;
            else 
                notePos = cellRef.row;
                
            if (delta > 0) {
                // if the insert position falls prior to the note,
                // then shift it by the amount of the insert
                if (pos <= notePos) {
                    if (isColumn)
                        cellRef.col += delta;
                    else
                        cellRef.row += delta;
                } 
            } else if (delta < 0) {
                // pos - delta is the first position after the deleted block. For example, with pos
                // 3 and delta -2, a note at 5 moves to 3.
                if ((pos - delta) <= notePos) {
                    // just shift it over when the delete ends before the note position
                    if (isColumn)
                        cellRef.col += delta;
                    else
                        cellRef.row += delta;
                } else if ((notePos >= pos) && (notePos < (pos - delta))) {
                    // if it falls within the deleted area, get rid of the note
                    NoteCellRef[] newNoteRef = new NoteCellRef[noteCount - 1];

                    // This was the only note, so the sheet is left with an empty array and nothing
                    // remains to scan.
                    if (noteCount == 1) {
                        mFile.mSheets[activeSheet].noteCellRefs = newNoteRef;
                        return;
                    }

                    if (i > 0) System.arraycopy(mFile.mSheets[activeSheet].noteCellRefs, 0, newNoteRef, 0, i);
                    if (noteCount > (i + 1)) System.arraycopy(mFile.mSheets[activeSheet].noteCellRefs, i + 1, newNoteRef, i, noteCount - i - 1);
                    // The array has been rebuilt without entry i, so the same index is checked
                    // again against the shorter count.
                    i--;
                    noteCount--;

                    mFile.mSheets[activeSheet].noteCellRefs = newNoteRef;
                }
            }
        }        
    }
    
    // Defined names need to be tracked as well
    private void updateDefinedNamesFromInsertDelete(boolean isColumn, int activeSheet, int pos, int delta) {
        FormulaRefUpdater refUpdater = new FormulaRefUpdater(this);

        int i = 0;
        for (i = 0 ; i < mFile.mDefinedNameCount ; i++) {
            // Need to go through and update formulas
            DefinedName curName = mFile.mDefinedNames[i];
            
            byte[] curFormula = curName.formula;
            if (curFormula == null) continue;
            
            // The returned value is not used here and the formula array is passed without a copy,
            // so only changes the updater makes in place take effect.
            refUpdater.updateSpecialFormulasAfterInsertDelete(isColumn, activeSheet, curFormula, pos, delta);
        }
    }
    
    // Charts need to be tracked as well
    private void updateChartsFromInsertDelete(boolean isColumn, int activeSheet, int pos, int delta) {
        FormulaRefUpdater refUpdater = new FormulaRefUpdater(this);

        // Traverse all the charts and update the formulas there
        int i = 0;
        for (i = 0 ; i < mFile.mSheets.length ; i++) {
            if (mFile.mSheets[i] == null || mFile.mSheets[i].charts.size() <= 0) continue;
                
            for (int j = 0 ; j < mFile.mSheets[i].charts.size() ; j++) {
                Chart curChart = ((ChartPart)(mFile.mSheets[i].charts.elementAt(j))).getChart();
                if (curChart == null) continue;
                
                if ((curChart.chartFormulas != null) && (curChart.chartFormulas.length > 0)) {
                    byte[][] chartFormulas = curChart.chartFormulas;
                    for (int k = 0 ; k < chartFormulas.length ; k++) {
                        byte[] curFormula = chartFormulas[k];
                        if (curFormula == null) continue;
                        
                        // As with defined names, the result is not used; only in-place changes to
                        // curFormula remain.
                        refUpdater.updateSpecialFormulasAfterInsertDelete(isColumn, activeSheet, curFormula, pos, delta);
                    }                
                }
            }
        }
    }

    private void updateFormatPlexFromInsertDelete(boolean isColumn, int activeSheet, int pos, int delta) {
        Sheet curSheet = mFile.mSheets[activeSheet];
        IntVector formatPlex = null;
        if (isColumn)
            formatPlex = curSheet.columnFormatRanges;
        else
            formatPlex = curSheet.rowFormatRanges;
        
        if (delta > 0) {
            // get rid of entries that would be pushed out of bounds
            if (isColumn)
                ColumnFormatPlex.removeRange(curSheet, SheetToGoFile.MAX_COLUMN_COUNT - delta, SheetToGoFile.MAX_COLUMN_COUNT, false);
            else
                RowFormatPlex.removeRange(curSheet, SheetToGoFile.MAX_ROW_COUNT - delta, SheetToGoFile.MAX_ROW_COUNT, false);
            
            // Shift the positions at or after the insert point
            for (int i = formatPlex.size() - 1 ; i > 0 ; i--) {
                if (formatPlex.elementAt(i) >= pos)
                    formatPlex.setElementAt(formatPlex.elementAt(i) + delta, i);
            }
        } else if (delta < 0) {
            // Remove the deleted range
            if (isColumn)
                ColumnFormatPlex.removeRange(curSheet, pos, pos - delta - 1, true);
            else
                RowFormatPlex.removeRange(curSheet, pos, pos - delta - 1, true);
        }
    }
}

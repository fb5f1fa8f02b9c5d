package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.OfficeEngine;
import com.quanetro.dxtg.common.OfficeEngineThread;
import com.quanetro.dxtg.common.ProgressCallback;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.stg.excel.ExcelEngine;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellIterator;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.DefinedName;
import com.quanetro.dxtg.stg.stgfile.ExternSheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

import java.io.EOFException;
import java.io.IOException;

/**
 * Every ChangeHandler track method appends one record to this log; the change type code passed
 * with it identifies the layout of its bytes.
 */
public class SheetToGoModel implements DataProvider {
    private ChangeLog mChangeLog = new ChangeLog();

    /**
     * Encodes model edits into change records. Each record's byte layout must match the code that
     * reads it back, field for field and width for width.
     */
    private final class ChangeHandler implements UndoRedoHandler
    {
        /**
         * While this is set, every track method returns without writing, so replaying an undo or
         * redo never logs a change of its own.
         */
        private boolean mApplyingUndoRedo;
        /**
         * A scratch buffer shared by most track methods. Each one clears it first; otherwise the
         * previous record's bytes would be logged in front of the new ones.
         */
        private DataBuffer mLocalChangeBuffer = new DataBuffer();

        /**
         * Writes sheet, col, isHiding and numCols, then numHide (int, byte) pairs. numHide itself
         * is not written, so the pair count follows only from the record length at 5 bytes per
         * pair; hiddenArray needs at least numHide entries.
         */
        private void trackGroupHideColsStateChange(int sheet, int col, int numCols,
                                                   int[] consecHide, int[] hiddenArray,
                                                   int numHide, boolean isHiding, boolean isGroup)
        {
            if (!mApplyingUndoRedo)
            {
                // Group and hide share this layout and are told apart only by code 22 or 23.
                int changeType = (isGroup) ? 22 : 23;
					 
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort(sheet);
                mLocalChangeBuffer.writeInt(col);
                mLocalChangeBuffer.writeBoolean(isHiding);
                mLocalChangeBuffer.writeInt(numCols);
					 
                if ((consecHide != null) && (numHide > 0)) {
                    for (int i = 0; i < numHide; i++) {
                        mLocalChangeBuffer.writeInt(consecHide[i]);
                        mLocalChangeBuffer.writeByte(hiddenArray[i]);
                    }
                }
					 
                mChangeLog.writeChange(changeType, mLocalChangeBuffer);
            }
        }

        private void trackInsertDeleteRowColumn(boolean isGroup, int sheet,
                                                int index, int num,
                                                int pendingAction) {
            if (!mApplyingUndoRedo) {
                int changeType = 31;

                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeBoolean(isGroup);
                mLocalChangeBuffer.writeInt(sheet);
                mLocalChangeBuffer.writeInt(index);
                mLocalChangeBuffer.writeInt(num);
                mLocalChangeBuffer.writeInt(pendingAction);
                
                mChangeLog.writeChange(changeType, mLocalChangeBuffer);
            }
        }
        
        private void trackColumnFormatChange(int sheet, int colIndex, int formatIndex)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort(sheet);
                mLocalChangeBuffer.writeShort(colIndex);
                mLocalChangeBuffer.writeShort(formatIndex);
					 
                mChangeLog.writeChange(8, mLocalChangeBuffer);
            }
        }
		  
        private void trackAutoFunctionChange(int sheet, int row, int col,
                                             int origStartRow, int origEndRow,
                                             int origStartCol, int origEndCol,
                                             int origFunctionId, CellRange cellRange)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort(sheet);
                mLocalChangeBuffer.writeInt(row);
                mLocalChangeBuffer.writeShort(col);
                mLocalChangeBuffer.writeInt(origStartRow);
                mLocalChangeBuffer.writeInt(origEndRow);
                mLocalChangeBuffer.writeShort(origStartCol);
                mLocalChangeBuffer.writeShort(origEndCol);
                mLocalChangeBuffer.writeShort(origFunctionId);
                serializeCellRange(cellRange, mLocalChangeBuffer);
					 
                mChangeLog.writeChange(10, mLocalChangeBuffer);
            }
        }
		  
        private void trackNumberFormatChange(int sheet, CellRange cellRange,
                                             UINumberFormat uiNumberFormat)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort(sheet);
                serializeCellRange(cellRange, mLocalChangeBuffer);
					 
                uiNumberFormat.serializeOut(mLocalChangeBuffer);
					 
                mChangeLog.writeChange(13, mLocalChangeBuffer);
            }
        }
	
        private void trackCellFormatChange(int sheet, CellRange cellRange,
                                           UICellFormat uiCellFormat)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort(sheet);
                serializeCellRange(cellRange, mLocalChangeBuffer);
					 
                uiCellFormat.serializeOut(mLocalChangeBuffer);
					 
                mChangeLog.writeChange(19, mLocalChangeBuffer);
            }
        }
		  
        private void trackSheetFormatChange(int sheet, UISheetFormat uiSheetFormat, boolean undo)
        {
            if (!mApplyingUndoRedo)
            {
                // The same layout is logged as 11 for an undo state and 12 for a redo state.
                int changeType = (undo) ? 11 : 12;
					 
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort(sheet);
					 
                uiSheetFormat.serializeOut(mLocalChangeBuffer);
					 
                mChangeLog.writeChange(changeType, mLocalChangeBuffer);
            }
        }
		  
        private void trackSheetInsertionForRedo(int sheetIndex, String sheetName)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort(sheetIndex);
                // The name length is stored in a single byte, so only lengths up to 255 read back
                // as written.
                mLocalChangeBuffer.writeByte(sheetName.length());
                mLocalChangeBuffer.writeChars(sheetName);
					 
                mChangeLog.writeChange(15, mLocalChangeBuffer);
            }
        }
		  
        private void trackSheetInsertionForUndo(int tabIndex, int activeSheet,
                                                int extSheetCount, ExternSheet[] extSheetArray)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort(tabIndex);
                mLocalChangeBuffer.writeShort(activeSheet);
                mLocalChangeBuffer.writeShort(extSheetCount);
					 
                for (int j = 0; j < extSheetCount; j++) {
                    mLocalChangeBuffer.writeShort(extSheetArray[j].firstTabIndex);
                    mLocalChangeBuffer.writeShort(extSheetArray[j].lastTabIndex);
                }
                    
                mChangeLog.writeChange(16, mLocalChangeBuffer);
            }
        }
        
        private void trackSheetDeletionForRedo(int tabIndex, int activeSheet)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort(tabIndex);
                mLocalChangeBuffer.writeShort(activeSheet);
					 
                mChangeLog.writeChange(17, mLocalChangeBuffer);
            }
        }
		  
        private void trackSheetDeletionForUndo(int tabIndex, int extSheetCount,
                                               ExternSheet[] extSheetArray)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort(tabIndex);
                mLocalChangeBuffer.writeShort(extSheetCount);
					 
                for (int j = 0; j < extSheetCount; j++) {
                    mLocalChangeBuffer.writeShort(extSheetArray[j].firstTabIndex);
                    mLocalChangeBuffer.writeShort(extSheetArray[j].lastTabIndex);
                }
					 
                mChangeLog.writeChange(18, mLocalChangeBuffer);
            }
        }
		  
        private void trackDeletedDefinedNameForUndo(int undoRedoIndex, DefinedName name)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeInt(undoRedoIndex);
                mLocalChangeBuffer.writeBoolean(name.supported);
                mLocalChangeBuffer.writeInt(name.externSheetIndex);
                mLocalChangeBuffer.writeInt(name.engineId);
                mLocalChangeBuffer.writeInt(name.name.length());
                mLocalChangeBuffer.writeChars(name.name);
                // This presence byte lets the reader know whether formula bytes follow, so a null
                // formula costs one byte.
                mLocalChangeBuffer.writeByte((name.formula != null) ? 1 : 0);

                if (name.formula != null)
                {
                    mLocalChangeBuffer.writeByteArray(name.formula);
                }
					 
                mChangeLog.writeChange(29, mLocalChangeBuffer);
            }
        }
		  
        private void trackModifiedDefinedNameForUndo(int undoRedoIndex, DefinedName name)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeInt(undoRedoIndex);
                mLocalChangeBuffer.writeInt(name.externSheetIndex);
                mLocalChangeBuffer.writeByte((name.formula != null) ? 1 : 0);
					 
                if (name.formula != null)
                {
                    mLocalChangeBuffer.writeByteArray(name.formula);
                }
					 
                mChangeLog.writeChange(30, mLocalChangeBuffer);
            }
        }

        private void trackModifiedChartFormulaForUndo(int sheet, int chart, int sequence,
                                                      byte[] origFormVal)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeInt(sheet);
                mLocalChangeBuffer.writeInt(chart);
                mLocalChangeBuffer.writeInt(sequence);
                mLocalChangeBuffer.writeByte((origFormVal != null) ? 1 : 0);
					 
                if (origFormVal != null)
                {
                    mLocalChangeBuffer.writeByteArray(origFormVal);
                }
					 
                mChangeLog.writeChange(32, mLocalChangeBuffer);
            }
        }
		  
		  
        private void trackCommentInsertion(int sheet, int row, int col,
                                           String text, String author)
        {
            if (!mApplyingUndoRedo) {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort((short)sheet);
                mLocalChangeBuffer.writeInt(row);
                mLocalChangeBuffer.writeInt(col);
                mLocalChangeBuffer.writeInt(text.length());
                mLocalChangeBuffer.writeChars(text);
                mLocalChangeBuffer.writeInt(author.length());
                mLocalChangeBuffer.writeChars(author);
					 
                mChangeLog.writeChange(25,
											  mLocalChangeBuffer);
            }
        }


        private void trackCommentForUndo(int sheet, int row, int col,
                                         int authIndex, int authNumber)
        {
            if (!mApplyingUndoRedo) {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort((short)sheet);
                mLocalChangeBuffer.writeInt(row);
                mLocalChangeBuffer.writeInt(col);
                mLocalChangeBuffer.writeInt(authIndex);
                mLocalChangeBuffer.writeInt(authNumber);
					 
                mChangeLog.writeChange(26,
											  mLocalChangeBuffer);
            }
        }


        private void trackCommentDeletion(int sheet, int row, int col, boolean isRedo)
        {
            if (!mApplyingUndoRedo) {
                // Deletion records use 27 or 28 depending on isRedo, with the same layout.
                int cl = (isRedo) ? 28 : 27;
					 
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort((short)sheet);
                mLocalChangeBuffer.writeInt(row);
                mLocalChangeBuffer.writeInt(col);
					 
                mChangeLog.writeChange(cl, mLocalChangeBuffer);
            }
        }


        /**
         * Uses its own buffer, not the shared one, and writes a record that can grow large with
         * the swap array.
         */
        private void trackSortChange(int sheet, CellRange cellRange, int[] rowSwapArray)
        {
            if (!mApplyingUndoRedo) {
                DataBuffer serialBuffer = new DataBuffer();
					 
                serialBuffer.writeShort(sheet);
                serializeCellRange(cellRange, serialBuffer);

                serialBuffer.writeInt(rowSwapArray.length);

                // Entry width depends only on the array length written just above. Up to 65536
                // entries are stored as shorts (65536 entries take 131072 bytes); more are stored
                // as ints. The reader must apply the same threshold to that length.
                if (rowSwapArray.length <= 65536) {
                    for (int i = 0; i < rowSwapArray.length; i++)
                        serialBuffer.writeShort(rowSwapArray[i]);
                }
                else {
                    for (int i = 0; i < rowSwapArray.length; i++)
                        serialBuffer.writeInt(rowSwapArray[i]);
                }
					 
                mChangeLog.writeChange(14, serialBuffer);
            }
        }


        private void trackReplaceChange(int sheet, int flags, CellRange selection,
                                        String findStr, String replaceStr)
        {
            if (!mApplyingUndoRedo) {
                int cl = 24;
					 
                // writeChange is inside the try, so if either string cannot be written, no replace
                // record is logged and only the debug assertion fires.
                try {
                    mLocalChangeBuffer.setLength(0);
                    mLocalChangeBuffer.writeShort(sheet);
                    mLocalChangeBuffer.writeInt(flags);
						  
                    serializeCellRange(selection, mLocalChangeBuffer);
						  
                    mLocalChangeBuffer.writeUTF(findStr);
                    mLocalChangeBuffer.writeUTF(replaceStr);
						  
                    mChangeLog.writeChange(cl, mLocalChangeBuffer);
                }
                catch (IOException e) {
                    Debug.debug_assert(false, "Invalid string passed into trackReplaceChange");
                }
            }
        }


        
        /**
         * Sheet and column go out as shorts and are read back unsigned, so both round-trip only
         * within 0..65535. The row is a full int.
         */
        private void serializeCellCoordinates(Cell cell, DataBuffer buffer)
        {
            buffer.writeShort(cell.sheet);
            buffer.writeInt(cell.row);
            buffer.writeShort(cell.column);
        }


        private void deserializeCellCoordinates(Cell cell, DataBuffer buffer)
            throws EOFException
        {
            cell.sheet = buffer.readUnsignedShort();
            cell.row = buffer.readInt();
            cell.column = buffer.readUnsignedShort();
        }


        /**
         * No length is written here; the reader must be given the character count separately.
         */
        private void serializeEntryFieldContents(String contents, DataBuffer buffer)
        {
            buffer.writeChars(contents);
        }


        private void deserializeEntryFieldContents(StringBuffer contents,
                                            DataBuffer buffer, int stringLength)
            throws EOFException
        {
            contents.setLength(0);

            // Reads exactly stringLength characters, one readChar per writeChars character, after
            // discarding the old contents.
            for (int i = 0; i < stringLength; i++)
            {
                contents.append(buffer.readChar());
            }
        }


        private void serializeCellRange(CellRange range, DataBuffer buffer)
        {
            buffer.writeInt(range.rowAnchor);
            buffer.writeShort(range.columnAnchor);
            buffer.writeInt(range.rowExtension);
            buffer.writeShort(range.columnExtension);
        }


        /**
         * Columns come back as signed shorts, so column values round-trip only within 0..32767.
         */
        private void deserializeCellRange(CellRange range, DataBuffer buffer)
            throws EOFException
        {
            range.rowAnchor = buffer.readInt();
            range.columnAnchor = buffer.readShort();
            range.rowExtension = buffer.readInt();
            range.columnExtension = buffer.readShort();
        }

		  
        /**
         * Field order and widths must match deserializeCellContents exactly.
         */
        private void serializeCellContents(Cell cell, DataBuffer buffer)
        {
            buffer.writeByte(cell.type);
            buffer.writeShort(cell.formatIndex);
            buffer.writeShort(cell.formulaIndex);
            buffer.writeDouble(cell.value);
            buffer.writeByte(cell.hasComment ? 1 : 0);
            buffer.writeByte(cell.showPhonetic ? 1 : 0);
            buffer.writeInt(cell.nextCellIndex);
        }

		  
        private void deserializeCellContents(Cell cell, DataBuffer buffer)
            throws IOException
        {
            cell.type = buffer.readUnsignedByte();
            cell.formatIndex = buffer.readShort();
            cell.formulaIndex = buffer.readShort();
            cell.value = buffer.readDouble();
            // Any non-zero byte reads back as true, not just the 1 written by
            // serializeCellContents.
            cell.hasComment = (buffer.readByte() != 0) ? true : false;
            cell.showPhonetic = (buffer.readByte() != 0) ? true : false;
            cell.nextCellIndex = buffer.readInt();
        }

    }

    /**
     *	class containing information about the cells to be cut or copied
     */
    private static final class Clipboard {
        static final int SOURCE_COPY = 1;
        static final int SOURCE_CUT = 2;
        /**
         * -1 means neither SOURCE_COPY nor SOURCE_CUT has been set.
         */
        int source = -1;

        /**
         * Each direction value is a combination of the two flag bits below. 3 sets both
         * top-to-bottom and left-to-right, 0 sets neither, 1 sets only top-to-bottom, and 2 sets
         * only left-to-right.
         */
        static final int TOP_RIGHT_TO_BOTTOM_LEFT = 1;
        static final int BOTTOM_LEFT_TO_TOP_RIGHT = 2;
        static final int TOP_LEFT_TO_BOTTOM_RIGHT = 3;
        static final int BOTTOM_RIGHT_TO_TOP_LEFT = 0;
        static final int TRAVERSAL_TOP_BOTTOM_FLAG = 0x1;
        static final int TRAVERSAL_LEFT_RIGHT_FLAG = 0x2;

        /**
         * -1 until a sheet is recorded.
         */
        int sheet = -1;
        CellRange range = new CellRange();
    }

    /* allow thread access to excel engine */
    private final class ExcelEngineThread extends OfficeEngineThread
    {
        private ExcelEngine mExcelEngine = new ExcelEngine();

        String getString(int id, int format) {
            return mExcelEngine.getString(id, format);
        }

        int addString(String str) {
            return mExcelEngine.addString(str);
        }
        
        int addCommentString(String str, String author) {
            return mExcelEngine.addCommentString(str, author);
        }
		  
        int addFormulaString(int formulaID, String string) {
            return mExcelEngine.addFormulaString(formulaID, string);
        }

        void changeLocale(char[][] numberFormats)
        {
            mExcelEngine.changeLocale(numberFormats);
        }
        
        protected OfficeEngine getEngine() {
            return mExcelEngine;
        }

        protected Object createDocument(String fileName, int format, ProgressCallback progress)
        {
            return mExcelEngine.createDocument(fileName, format, progress);
        }
		  
        protected Object openDocument(String fileName, String password, ProgressCallback progress)
        {
            return mExcelEngine.openDocument(fileName, password, progress);
        }

        protected void onEngineThreadProgress()
        {
            onEngineProgress();
        }

        protected void onEngineThreadOpenCompletion(Object file, Throwable error)
        {
            // The object returned by openDocument must be a SheetToGoFile, or this cast throws.
            onOpenCompletion((SheetToGoFile)file, error);
        }
        
        protected void onEngineThreadSaveCompletion(Throwable error) 
        {
            onSaveCompletion(error);
        }
    }

    /**
     * Holds the position of a find or replace between calls so that "find next" resumes after the
     * last hit. A sheet of -1 means no search is in progress.
     */
    private static final class FindState
    {
        String findString;
        int flags;
        CellRange selection;
        CellRef startCell;

        int sheet;
        int totalCellCount;
        CellIterator cellIter;
        StringBuffer cellContents;

        private boolean mLoopedAround;

        FindState() {
            findString = "";
            selection = new CellRange();
            startCell = new CellRef();
            sheet = -1;
            cellIter = new CellIterator();
            cellContents = new StringBuffer();
        }

        /**
         * Marks the search as not started, so the next advanceToNextSheet starts over at
         * startCell's sheet.
         */
        void reset() {
            sheet = -1;
        }

        /**
         * The state is kept only when the new selection is a single cell on the same sheet,
         * sitting exactly on the iterator's current cell (where the last find left it). Any other
         * selection, including any multi-cell range, restarts the search.
         */
        void selectionChanged(int newSheet, CellRange newSelection) {
            if ((newSheet != sheet) ||
                    !newSelection.isAnchor(cellIter.currentCell.row,
                                           cellIter.currentCell.column) ||
                    (newSelection.rowExtension != 0) ||
                    (newSelection.columnExtension != 0)) {
                reset();
            }
        }
		  
        boolean loopedAround() {
            return mLoopedAround;
        }

        /**
         * Restarts the iterator at the top-left of either the used area of the sheet or the
         * selection. That lets the search reach the cells before the start cell; mLoopedAround
         * tells the caller this second pass has begun.
         */
        void loopAround(SheetToGoFile file) {
            // Zero extents mean a single-cell selection, which is treated as searching the whole
            // sheet rather than just one cell.
            if ((selection.rowExtension == 0) &&
                    (selection.columnExtension == 0))
                cellIter.init(file, sheet, 0, 0, 0, 0,
                              file.mSheets[sheet].lastDataRow,
                              file.mSheets[sheet].lastDataColumn);
            else
                cellIter.init(file, sheet, 0, 0, selection.top(),
                              selection.left(), selection.bottom(),
                              selection.right());
            mLoopedAround = true;
        }

        void advanceToNextSheet(SheetToGoFile file) {
            // flag bit 1 keeps the search on the starting sheet
            if ((sheet == -1) || ((flags & 1) != 0))
                sheet = startCell.sheet;
            else
                sheet = (sheet + 1) % file.mSheets.length;

            // On the starting sheet, the iterator begins one column past the start cell, so the
            // start cell is examined last. For example, a start at row 4, column 2 begins at row
            // 4, column 3.
            if (sheet == startCell.sheet) {
                if ((selection.rowExtension == 0) &&
                        (selection.columnExtension == 0))
                    cellIter.init(file, sheet, startCell.row, startCell.col + 1,
                                  0, 0, file.mSheets[sheet].lastDataRow,
                                  file.mSheets[sheet].lastDataColumn);
                else
                    cellIter.init(file, sheet, startCell.row, startCell.col + 1,
                                  selection.top(), selection.left(),
                                  selection.bottom(), selection.right());
            }
            else {
                // Other sheets are searched from their first cell with no bounds given here.
                cellIter.init(file, sheet, 0, 0);
            }

            // Every new sheet pass begins as a first pass.
            mLoopedAround = false;
        }

        /**
         * Returns -1 on any sheet other than the starting one, since the start position only
         * applies there.
         */
        int getStartRowInSheet() {
            return (sheet == startCell.sheet) ? startCell.row : -1;
        }

        int getStartColInSheet() {
            return (sheet == startCell.sheet) ? startCell.col : -1;
        }
    }
}

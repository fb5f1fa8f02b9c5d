/*
 * Keeps one selection range with a type and a cell-by-cell flag. It writes them to the undo file
 * as a 10-byte record and reads them back. serializeOut writes nothing unless both offsets are
 * set, so a cleared change leaves the file untouched.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;

import java.io.EOFException;

class SelectionChange {
    int mType = 0;
    int mStartOffset = -1;
    int mEndOffset = -1;
    boolean mDeleteCellByCell;
    private DataBuffer mChangeBuffer = new DataBuffer();
    
    SelectionChange(int type) {
        mType = type;
    }
    
    void clearCurrentChange() {
        // -1 marks "no stored selection". hasStoredSelection needs both ends to differ from it.
        mStartOffset = -1;
        mEndOffset = -1;
        mDeleteCellByCell = false;
    }

    void serializeOut(UndoFileInfo fileInfo) {
        if (hasStoredSelection()) {
            // 10 bytes is the length of the selection info
            mChangeBuffer.setLength(0);
            mChangeBuffer.writeByte(mType);
            mChangeBuffer.writeInt(mStartOffset); 
            mChangeBuffer.writeInt(mEndOffset);
            mChangeBuffer.writeBoolean(mDeleteCellByCell);
            fileInfo.writeToFile(mChangeBuffer);
        }
    }
    
    void serializeIn(UndoFileInfo fileInfo) throws EOFException {
        // 10 bytes is the length of the selection info (byte type, int startOffset,
        //                                               int endOffset, boolean deleteCellByCell)
        fileInfo.readFromFile(mChangeBuffer, 10, true);
        // The type byte is read only to step past it, so mType keeps its constructor value.
        mChangeBuffer.readByte(); // type of change (selection type)
        mStartOffset = mChangeBuffer.readInt(); 
        mEndOffset = mChangeBuffer.readInt(); 
        mDeleteCellByCell = mChangeBuffer.readBoolean();
    }
    
    void store(DataRange selection) {
        mStartOffset = selection.startOffset;
        mEndOffset = selection.endOffset;
        // Storing a range always clears the cell-by-cell flag.
        mDeleteCellByCell = false;        
    }      

    boolean hasStoredSelection() {
        return (mStartOffset != -1) && (mEndOffset != -1);
    }
}

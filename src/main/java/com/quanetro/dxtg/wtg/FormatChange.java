/*
 * Holds one undoable format change, made of a change type, an index and a format object, and moves
 * it to and from an undo file. serializeOut writes a type byte and an int index, then appends the
 * format's own serialized bytes to the same buffer. serializeIn reads those five header bytes back
 * and then lets a new format object read the rest. mObjectId must be set before serializeIn,
 * because it chooses which format class is created.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.wtgfile.ListFormat;
import com.quanetro.dxtg.wtg.wtgfile.ListOverrides;
import com.quanetro.dxtg.wtg.wtgfile.SerializableObject;
import com.quanetro.dxtg.wtg.wtgfile.SparseCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.SparseParaFormat;

import java.io.EOFException;

class FormatChange {
    int mType;
    int mIndex;
    SerializableObject mFormat;
    
    // Transient properties
    private DataBuffer mChangeBuffer = new DataBuffer();
    int mObjectId;
    
    // -==================================================-
    // Constants

    static final int UNKNOWN_CHANGE = 0x00;
    static final int INSERT_CHANGE = 0x01;
    
    // -==================================================-
    // Object Interface
    
    FormatChange() {
        mType = UNKNOWN_CHANGE;
    }
    
    // -==================================================-
    // Methods
    
    void clearCurrentChange() {
        mType = UNKNOWN_CHANGE;
        mIndex = 0;
        mObjectId = 0;
        mFormat = null;
    }

    void serializeOut(UndoFileInfo undoFileInfo) {

        // Resetting the length reuses one buffer across calls without carrying bytes over from a
        // previous change.
        mChangeBuffer.setLength(0);
        // Contents
        mChangeBuffer.writeByte(mType);
        mChangeBuffer.writeInt(mIndex);
        
        // Convert to buffer
        mFormat.serializeOut(mChangeBuffer);
    
        undoFileInfo.writeToFile(mChangeBuffer);
    }
    
    void serializeIn(UndoFileInfo undoFileInfo) throws EOFException {

        // Read the type byte and the index
        undoFileInfo.readFromFile(mChangeBuffer, 5, true);
        // Contents
        mType = mChangeBuffer.readByte();
        // The index follows the type byte, so 1 + 4 bytes make up the five read just above.
        mIndex = mChangeBuffer.readInt();
        
        // Instantiate the correct format object
        switch ( mObjectId ) {
            case 17:
                mFormat = new SparseParaFormat();
                break;
            case 18:
            case 29:
                mFormat = new SparseCharFormat();
                break;
            case 22:
                mFormat = new ListFormat();
                break;
            case 23:
                mFormat = new ListOverrides();
                break;
        }
        
        // Read the format
        mFormat.serializeIn(undoFileInfo);
    }
}

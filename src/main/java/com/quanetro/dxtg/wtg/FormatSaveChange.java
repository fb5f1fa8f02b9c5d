package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;

class FormatSaveChange extends SaveChange {
    
    // -==================================================-
    // Properties
    
    DataBuffer mDataBuffer = new DataBuffer();
    
    // -==================================================-
    // Object Interface
 
    FormatSaveChange() {
        reset();
    }
 
    // -==================================================-
    // Methods

    void reset() {
        super.reset();
        // This override can run before this class's field initializers, for instance from a
        // superclass constructor, and mDataBuffer is then still null.
        if ( mDataBuffer != null ) {
            mDataBuffer.reset();
        }
    }

    boolean isEmpty() {
        // An uninitialized change counts as empty whatever the buffer holds.
        return (!isInitialized() || mDataBuffer.getLength() == 0);
    }

    int getLength() {
        int length = super.getLength();
        
        // This is here because we don't know the length until requested
        return (length + mDataBuffer.getLength());
    }
    
    void setSelection(int start, int end) {
        // Allows manual setting of selection range
        mSelectionStart = start;
        mSelectionEnd = end;
    }
    
    int serializeOut(DataBuffer buffer) {
        int currentPos = super.serializeOut(buffer);
        // Append the format data
        int length = mDataBuffer.getLength();
        // Rewinding copies the whole buffer, wherever earlier reads or writes left its position.
        mDataBuffer.setPosition(0);
        buffer.write(mDataBuffer, length);
        return (currentPos + length);
    }
}

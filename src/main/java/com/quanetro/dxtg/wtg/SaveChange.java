/*
 * Holds one edit record for the save change log: its type, flags, domain and selection range.
 * serializeOut writes a fixed 14-byte header into a DataBuffer. Its length field comes from
 * getLength for the type.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;

class SaveChange {   
    int mDomain;
    byte mFlags;
    int mSelectionStart;
    int mSelectionEnd;
    byte mType;

    SaveChange() {
        reset(); 
    }

    void reset() {
        // Every field is set to -1 except the flags. Since isInitialized tests mSelectionStart >=
        // 0, a reset change counts as uninitialized and therefore empty.
        mType = -1;
        mFlags = 0;
        mSelectionStart = -1;
        mSelectionEnd = -1;
        mDomain = -1;
    }
    
    boolean isEmpty() {
        // A zero-length range is empty too, e.g. start 5 and end 5.
        return !isInitialized() || mSelectionStart == mSelectionEnd;
    }
    
    boolean isInitialized() {
        return mSelectionStart >= 0;
    }
    
    int getLength() {
        int length;
        // Types without their own case fall back to BASE_CHANGE (14), CREATE_LIST_FORMAT_CHANGE
        // included. For example, TEXT_CHANGE gives 18.
        switch (mType) {
        case SaveChangeTypes.TEXT_CHANGE:
            length = SaveChangeLength.TEXT_CHANGE;
            break;
        case SaveChangeTypes.PARA_FORMAT_CHANGE:
            length = SaveChangeLength.PARA_FORMAT_CHANGE;
            break;
        case SaveChangeTypes.CHAR_FORMAT_CHANGE:
            length = SaveChangeLength.CHAR_FORMAT_CHANGE;
            break;
        case SaveChangeTypes.CREATE_LIST_FORMAT_CHANGE:
        default:
            length = SaveChangeLength.BASE_CHANGE;
        }
        return length;
    }
    
    int serializeOut(DataBuffer buffer) {
        int length = getLength();
        int selStart = getAdjustedSelectionStart();
        
        // The buffer is zeroed and rewound so each record starts at position 0. The layout is 4
        // length + 1 type + 1 flags + 4 start + 4 end = 14 bytes.
        buffer.zero();
        buffer.setPosition(0);
        //write actual length of change minus four bytes length field
        buffer.writeInt(length - 4); 
        buffer.writeByte(mType);
        buffer.writeByte(mFlags); 
        buffer.writeInt(selStart);
        buffer.writeInt(mSelectionEnd);

        // Returns 14, the header bytes just written.
        return SaveChangeLength.BASE_CHANGE;
    }
    
    int getAdjustedSelectionStart() {
        return mSelectionStart;
    }
}

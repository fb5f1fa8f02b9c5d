/*
 * Save record for inserting table rows. After the base SaveChange fields it writes the row count
 * as a short and the level and insert type as one byte each, which are the 4 bytes getLength adds.
 * The constructor zeroes all three through reset and then tags the record as INSERT_ROWS_CHANGE.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;

class InsertRowsSaveChange extends SaveChange
{
    int mNumRows;
    int mLevel;
    int mInsertType;
    
    InsertRowsSaveChange() {
        this.reset();
        this.mType = SaveChangeTypes.INSERT_ROWS_CHANGE;
    }
    
    void reset() {
        super.reset();
        this.mNumRows = 0;
        this.mLevel = 0;
        this.mInsertType = 0;
    }
    
    int getLength() {
        return super.getLength() + 2 + 1 + 1;
    }
    
    /**
     * Returns the base serializer's position advanced by 2 + 1 + 1 = 4.
     */
    int serializeOut(final DataBuffer dataBuf) {
        int startPos = super.serializeOut(dataBuf);
        int i = startPos;
        dataBuf.writeShort(this.mNumRows);
        i += 2;
        dataBuf.writeByte(this.mLevel);
        ++i;
        dataBuf.writeByte(this.mInsertType);
        ++i;
        return i;
    }
}

/*
 * Save record for inserting a table. After the base SaveChange fields it writes the row and column
 * counts as shorts and the left column start and row width as ints, which are the 12 bytes
 * getLength adds. The constructor zeroes all four through reset before setting the type to
 * INSERT_TABLE_CHANGE.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;

class InsertTableSaveChange extends SaveChange
{
    int mNumRows;
    int mNumColumns;
    int mLeftColumnStart;
    int mRowWidth;
    
    InsertTableSaveChange() {
        this.reset();
        this.mType = SaveChangeTypes.INSERT_TABLE_CHANGE;
    }
    
    void reset() {
        super.reset();
        this.mNumRows = 0;
        this.mNumColumns = 0;
        this.mLeftColumnStart = 0;
        this.mRowWidth = 0;
    }
    
    int getLength() {
        return super.getLength() + 2 + 2 + 4 + 4;
    }
    
    /**
     * Returns the base position advanced by 2 + 2 + 4 + 4 = 12, writing rows, columns, left start
     * and width in that order.
     */
    int serializeOut(final DataBuffer dataBuf) {
        int startPos = super.serializeOut(dataBuf);
        int i = startPos;
        dataBuf.writeShort(this.mNumRows);
        i += 2;
        dataBuf.writeShort(this.mNumColumns);
        i += 2;
        dataBuf.writeInt(this.mLeftColumnStart);
        i += 4;
        dataBuf.writeInt(this.mRowWidth);
        i += 4;
        return i;
    }
}

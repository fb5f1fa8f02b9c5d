/*
 * Save record for a hyperlink change that appends a one-byte type and three int offsets after the
 * base SaveChange fields. getLength adds the same 13 bytes that serializeOut writes. reset tags
 * the record as HYPERLINK_CHANGE with all three offsets at -1.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;

class HyperlinkSaveChange extends SaveChange
{
    /**
     * Written by serializeOut, and separate from the inherited mType record type.
     */
    byte type;
    int defOffset;
    int textOffset;
    int endOffset;
    
    void reset() {
        super.reset();
        this.mType = SaveChangeTypes.HYPERLINK_CHANGE;
        this.endOffset = -1;
        this.textOffset = -1;
        this.defOffset = -1;
    }
    
    void set(final byte type, final int defOffset, final int textOffset, final int endOffset) {
        this.type = type;
        this.defOffset = defOffset;
        this.textOffset = textOffset;
        this.endOffset = endOffset;
    }
    
    int getLength() {
        return super.getLength() + 1 + 4 + 4 + 4;
    }
    
    /**
     * Returns the base serializer's position advanced by the 13 bytes written here.
     */
    int serializeOut(final DataBuffer dataBuf) {
        final int startPos = super.serializeOut(dataBuf);
        int i = startPos;
        dataBuf.writeByte(this.type);
        ++i;
        dataBuf.writeInt(this.defOffset);
        i += 4;
        dataBuf.writeInt(this.textOffset);
        i += 4;
        dataBuf.writeInt(this.endOffset);
        i += 4;
        return i;
    }
}

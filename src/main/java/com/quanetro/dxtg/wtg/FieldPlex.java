package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.DDataBuffer;

import java.io.EOFException;

/**
 * Each marker owns 6 data bytes: type byte, variant byte, 4-byte custom data. Marker 2 uses bytes
 * 12-17, its custom data starting at 14.
 */
class FieldPlex extends WordToGoPointPlex {

    //
    // *** INTERFACE ***
    //
    int getMarkerType(int fieldMarkerIndex) {
        int nMarkerType;
        int nDataIndex = (fieldMarkerIndex * 6);
        try {
            mData.setPosition(nDataIndex);
            nMarkerType = mData.readByte();
        }
        catch (EOFException e) {
            // This should never happen
            throw new WordToGoException(e);
        }
        return nMarkerType;
    }
    int getVariant(int fieldMarkerIndex) {
        int nVariant;
        int nDataIndex = (fieldMarkerIndex * 6) + 1;
        try {
            mData.setPosition(nDataIndex);
            nVariant = mData.readByte();
        }
        catch (EOFException e) {
            // This should never happen
            throw new WordToGoException(e);
        }
        return nVariant;
    }
    int getCustomData(int fieldMarkerIndex) {
        int nCustomData;
        int nDataIndex = (fieldMarkerIndex * 6) + 2;
        try {
            mData.setPosition(nDataIndex);
            nCustomData = mData.readInt();
        }
        catch (EOFException e) {
            // This should never happen
            throw new WordToGoException(e);
        }
        return nCustomData;
    }

    //
    // *** FUNCTIONAL ***
    //
    /**
     * @param nFieldType
     *            Type of the field
     * @param nDefStartOffset
     *            Start offset of definition (opcode characters)
     * @param nRsltStartOffset
     *            Start offset of the result content
     * @param nFieldEndOffset
     *            End offset of the field
     */
    void addField(byte nFieldType, int nDefStartOffset, int nRsltStartOffset, int nFieldEndOffset) {
        // Marker types written here: 1 field start, 2 result start, 3 field end. Bit 0 of an end
        // marker's variant flags a nested field.
        boolean nestedField = false;

        // First, check to see if this is a nested field. If the preceding
        // marker isn't a field END marker, or is a nested END marker, then we
        // are nested within a field.
        int nIndex = findNextPointBackward(nDefStartOffset);
        if (nIndex >= 0) {
            if ((getMarkerType(nIndex) != 3)
                || (getVariant(nIndex) & 1) != 0) {
                nestedField = true;
            }
        }

        DDataBuffer data = new DDataBuffer();
        // The false lookup gives the insert position; the true lookup is non-negative only if a
        // marker already sits at that offset.
        nIndex = getPointIndex(nDefStartOffset, false);
        boolean bRet = getPointIndex(nDefStartOffset, true) >= 0;
        // Only add if the default start marker doesn't already exist
        if (!bRet) {
            // The buffer is reused for every marker; rewinding and trimming keep each entry
            // exactly 6 bytes.
            data.setPosition(0);
            data.writeByte(1);
            data.writeByte(nFieldType);
            // Start markers get -1 as custom data; result and end markers get 0.
            data.writeInt(-1);
            data.trim();
            insertEntry(nIndex, nDefStartOffset, data.getArray(), true);
        }
        if (nRsltStartOffset >= 0) { // Offset is negative when there is no
                                     // result start
            // Add the result start marker
            nIndex = getPointIndex(nRsltStartOffset, false);
            bRet = getPointIndex(nRsltStartOffset, true) >= 0;
            // Only add if the result start marker doesn't already exist
            if (!bRet) {
                data.setPosition(0);
                data.writeByte(2);
                data.writeByte(0);
                data.writeInt(0);
                data.trim();
                insertEntry(nIndex, nRsltStartOffset, data.getArray(), true);
            }
        }

        // Add the (possibly nested) field end marker
        nIndex = getPointIndex(nFieldEndOffset, false);
        bRet = getPointIndex(nFieldEndOffset, true) >= 0;
        // Only add if the End marker doesn't already exist
        if (!bRet) {
            data.setPosition(0);
            data.writeByte(3);
            data.writeByte(nestedField ? 1 : 0);
            data.writeInt(0);
            data.trim();
            insertEntry(nIndex, nFieldEndOffset, data.getArray(), true);
        }
    }
}

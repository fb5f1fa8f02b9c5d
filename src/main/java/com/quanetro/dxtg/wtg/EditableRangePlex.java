package com.quanetro.dxtg.wtg;

import java.io.EOFException;

/**
 * Plex of data ranges.
 */
public class EditableRangePlex extends WordToGoRangePlex {
    /**
     * Adds text
     * <p/>
     * Special check for modification to locked (read-only) regions of text.
     * 
     * @param offset
     * @param length
     */
    @Override
    public void addText(int offset, int length) {
        // When inserting at the start of a read-only run whose predecessor is editable, the offset
        // is moved back one character so the base class grows the editable run in front instead.
        int index = getRangeIndex(offset);
        int rangeBegin = getCharOffsetFromIndex(index);
        boolean editable = getIsEditable(index);
        // Only characters after offset 0 have a predecessor to check; at offset 0 the read-only
        // state stands.
        if (!editable && offset > 0) {
            index = getRangeIndex(offset - 1);
            editable = getIsEditable(index);
            if (editable) { // Adjust offset and handle conditional addition at
                            // end of previous run
                offset--;
            }
        }
        // Let the base class do the addition
        super.addText(offset, length);

        // *** Conditional addition at the start of a read-only run ***
        if (!editable && (rangeBegin == offset)) {
            // The protected run is still the same, it is simply pushed back by
            // some number of characters.
            // Make the new editable run.
            insertEntry(offset + length, null, true, 0);
            // Mark first half as editable, second half as ReadOnly
            index = getRangeIndex(offset + length);
            // Both flag changes are recorded as undoable, like the inserted entry.
            setIsEditable(index - 1, true, true);
            setIsEditable(index, false, true);
        }
    }

    /**
     * Remove text
     * <p/>
     * Special check for modification to locked (read-only) regions of text.
     * 
     * @param startOffset
     * @param endOffset
     */
    @Override
    public void removeText(int startOffset, int endOffset) {
        // When the removal starts inside a range and reaches its end, the range's end is first
        // pulled back to startOffset. The old end is recorded for undo before the array is written
        // directly.
        int index = getRangeIndex(startOffset);
        int rangeBegin = getCharOffsetFromIndex(index);
        int rangeEnd = getCharOffsetFromIndex(index + 1);
        if (endOffset >= rangeEnd) {
            // Heed high watermark restrictions
            if (startOffset > rangeBegin) {
                // Trim the high end of this range
                int tmp[] = mOffsets.getArray();
                addOffsetChange(index + 1, tmp[index + 1], startOffset);
                tmp[index + 1] = startOffset;
            }
        }
        // Do the base class removal
        super.removeText(startOffset, endOffset);
    }

    /**
     * Perform an undo operation on this object, using the given change buffer.
     * 
     * @param changeBuffer
     */
    @Override
    void undo(GenericUndoChange changeBuffer) {
        // Extended changes are undone newest first, the reverse of the order redo applies them.
        boolean bHasChanges = !mExtendedChanges.isEmpty();
        if (bHasChanges) {
            for (int i = mExtendedChanges.size() - 1; 0 <= i; --i) {
                PlexUndoChange currentChange = (PlexUndoChange) mExtendedChanges.elementAt(i);
                undoChange(changeBuffer, currentChange);
            }
        }
    }

    /**
     * Perform a redo operation on this object, using the given change buffer.
     * 
     * @param changeBuffer
     */
    @Override
    void redo(GenericUndoChange changeBuffer) {
        // Redo replays extended changes oldest first.
        boolean bHasChanges = !mExtendedChanges.isEmpty();
        if (bHasChanges) {
            PlexUndoChange currentChange;
            for (int i = 0, numChanges = mExtendedChanges.size(); i < numChanges; i++) {
                currentChange = (PlexUndoChange) mExtendedChanges.elementAt(i);
                redoChange(changeBuffer, currentChange);
            }
        }
    }

    //
    // *** *** *** EDITABLE STUFF *** *** ***
    //
    /**
     * @param range
     * @return whether the range is editable
     */
    boolean getIsEditable(int range) {
        boolean editable;
        // One data byte per range; 1 means editable, any other value read-only.
        int nDataIndex = (range * 1);
        try {
            mData.setPosition(nDataIndex);
            editable = (mData.readByte() == 1);
        }
        catch (EOFException e) {
            // This should never happen
            throw new WordToGoException(e);
        }
        return editable;
    }

    /**
     * @param range
     * @param editable
     * @param bUndoable
     */
    void setIsEditable(int range, boolean editable, boolean bUndoable) {
        int nDataIndex = (range * 1);
        // Record the undo state
        copyDataToArray(range, mReadBuffer1);
        mData.setPosition(nDataIndex);
        mData.writeByte(editable ? 1 : 0);
        // Record the redo state and the entry
        copyDataToArray(range, mReadBuffer2);
        addDataChange(range, mReadBuffer1, mReadBuffer2, bUndoable);
    }

    @Override
    protected void adjustOffsets(int range, int offset, boolean undoable) {
        // The offset change is recorded only for undoable edits, and before the base class applies
        // it.
        if (undoable)
            addAdjustOffsetChange(range, offset);
        super.adjustOffsets(range, offset, undoable);
    }
}

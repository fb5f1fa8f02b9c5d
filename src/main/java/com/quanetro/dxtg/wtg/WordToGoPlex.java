/*
 * Tracks a sequence of text chunks as a list of character offsets, with an optional fixed-size
 * data record kept for each item, and records every edit to them so the edit can be undone and
 * redone. An edit is stored as a PlexUndoChange taken from the shared object pool and appended to
 * mExtendedChanges. These records are written to an undo file and can be read back. undo and redo
 * replay them around a text shift that each subclass performs in undoShift. Subclasses decide how
 * text insertion and removal change the items. The base class handles data records, offsets,
 * logging and change bookkeeping. init must be called before reset, and reset must be called
 * before any item access.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;
import java.util.Vector;

/**
* WordToGoPlex - Base class for text plexes - It maintains information about
* the 'chunks' of text. It allows for various information, in addition to the 
* text data and associated offsets, to be kept using an instance of a subclass.
*/

public abstract class WordToGoPlex
{
    protected Vector mDeleteQueue;				// deletion queue
    /**
     * Holds PlexUndoChange entries in the order they were recorded. Each entry is a pool instance
     * and goes back to the pool in clearCurrentChange or when addAdjustOffsetChange merges it
     * away.
     */
    protected Vector mExtendedChanges = new Vector();		// for undo
    /**
     * Allocated only when mDataSize is positive, so it stays null for plexes that have no per-item
     * data.
     */
    protected byte[] mReadBuffer1;					// initially set to mDataSize size
    protected byte[] mReadBuffer2;					// initially set to mDataSize size
    protected WordToGoFile mFile;
    protected WordToGoObjectPool mObjectPool;			// instance of WordToGoObjectPool
    /**
     * Zero means items carry no data, and every data copy, record and dump step then does nothing.
     */
    protected int mDataSize;						// sometimes this is 0
    /**
     * Written as the first byte of this plex's serialized undo record, which lets a reader tell
     * one plex's record from another's.
     */
    protected int mUndoObjectId;					// to differentiate between plexes as undo is being persisted
    /**
     * A reused scratch buffer for the 5-byte undo header, so serializing does not allocate a new
     * buffer each time.
     */
    protected DataBuffer mChangeBuffer = new DataBuffer();

    // mData may be null.
    // Note that the size of mData is the number of items * mDataSize.
    protected DataBuffer mData;				// one entry of mDataSize bytes per item
    /**
     * Offset i belongs to the item whose data record starts at byte i * mDataSize in mData, so
     * both structures must be inserted into and removed from at the same index.
     */
    protected IntVector mOffsets;			// The actual *set* of text offsets corresponding to each data item.

    /**
     * Fixes the record size and pool for the life of the plex. For example, a dataSize of 8
     * creates two 8-byte scratch buffers, while a dataSize of 0 creates none.
     */
    public void init (WordToGoObjectPool objectPool, int dataSize, Vector deleteQueue, int undoObjectId) {
        mObjectPool = objectPool;
        mDataSize = dataSize;
        mDeleteQueue = deleteQueue;
        mUndoObjectId = undoObjectId;

        if (mDataSize > 0) {
            mReadBuffer1 = new byte[mDataSize];
            mReadBuffer2 = new byte[mDataSize];
        }
    }

    /**
     * Attaches new offset and data storage, then returns any pending change records to the pool so
     * that old undo entries cannot be applied to the new contents.
     */
    public void reset (WordToGoFile file, IntVector offsets, DataBuffer data) {
        mFile = file;
        mOffsets = offsets;
        mData = data;

        clearCurrentChange();
    }

    /**
     * Valid only after reset has provided mOffsets.
     */
    public int getNumItems() {
        return mOffsets.size();
    }

    /**
     * Reads the backing array directly, so index must be below getNumItems().
     */
    public int getCharOffsetFromIndex (int index) {
        return mOffsets.getArray()[index];
    }

    /**
     * Empties both the offsets and the data, truncating mData only when it exists and is not
     * already empty.
     */
    public void clear() {
        if (mData != null) {
            int len = mData.getLength();

            if (len > 0) {
                mData.setLength(0);
            }
        }

        mOffsets.setSize(0);
    }

    public abstract void addText(int charOffset, int numChars);
    public abstract void removeText(int charOffset, int numChars);

    /**
     * Writes nothing when no changes are pending. Otherwise it writes a 5-byte header, made of the
     * id byte and the count as an int, followed by each change's own serialized form. Three
     * pending changes, for example, give the header 1 byte plus 4 bytes, then three change bodies.
     */
    void serializeOutUndoChange (UndoFileInfo fileInfo) {
        int i;
        int num = mExtendedChanges.size();

        if (num > 0) {
            mChangeBuffer.setLength(0);
            mChangeBuffer.writeByte(mUndoObjectId);
            mChangeBuffer.writeInt(num);

            fileInfo.writeToFile(mChangeBuffer);
            // Now write each extended change

            for (i = 0; i < num; i++) {
                PlexUndoChange undoChange = (PlexUndoChange)mExtendedChanges.elementAt(i);
                undoChange.serializeOut(fileInfo);			
            }
        }
    }

    void serializeInUndoChange (int undoNum, UndoFileInfo fileInfo) throws EOFException {

        // Reads the same 5-byte header that serializeOutUndoChange writes. The id byte is read
        // only to skip past it.
        fileInfo.readFromFile(mChangeBuffer, 5, true);  // Type and number of changes
        mChangeBuffer.readByte();   // Type
        int i, num = mChangeBuffer.readInt();  // Number of changes

        for (i = 0; i < num; i++) {
            // Each change is given this plex's record size before serializeIn, so the number of
            // data bytes it reads matches what was written. Changes are appended to whatever list
            // is already present.
            PlexUndoChange undoChange = (PlexUndoChange)mObjectPool.getInstance (WordToGoObjectPool.PLEX_UNDO_CHANGE);
            undoChange.mDataSize = mDataSize;
            undoChange.serializeIn(fileInfo);
            mExtendedChanges.addElement(undoChange);
        }
    }

    /**
     * Every recorded change goes back to the pool before the list is emptied, so no pooled
     * instance is left referenced here.
     */
    void clearCurrentChange() {

        int i;
        int num = mExtendedChanges.size();

        for (i = 0; i < num; i++) {
            PlexUndoChange undoChange = (PlexUndoChange)mExtendedChanges.elementAt(i);
            mObjectPool.releaseInstance(undoChange);
        }

        mExtendedChanges.removeAllElements();
    }

    /**
     * Undo runs the recorded changes backwards in three stages. First it undoes the trailing run
     * of Insert and Data from Insert changes. Then it reverses the text shift. Last it undoes
     * everything earlier. For the list [Offset, Adjust, Insert, DataFromInsert], the first loop
     * undoes indexes 3 and 2 and stops at 1, the shift is undone next, and then indexes 1 and 0
     * are undone.
     */
    void undo (GenericUndoChange genericUndoChange) {

        int oldOffset;
        int newOffset;
        int offsetDiff;
        int type;
        boolean useExtendedChanges = !mExtendedChanges.isEmpty();
        boolean areOffsetsAdjusted = true;			
        int num;
        int i = 0;

        if (areOffsetsAdjusted) {
            oldOffset = genericUndoChange.getCurrentChangeOffset();

            type = genericUndoChange.getType();

            // Format and hyperlink changes do not move text, so newOffset equals oldOffset and the
            // later difference is 0, which means no shift is undone.
            if (type == UndoChangeTypes.FORMAT_CHANGE || type == UndoChangeTypes.HYPERLINK_CHANGE)
                newOffset = oldOffset;
            else
                newOffset = genericUndoChange.getUpdatedChangeOffset();

            if (useExtendedChanges) {
                // Undo the trailing Insert (1) and Data from Insert (4) changes
                // in reverse order, before the shift is undone.

                for (i = mExtendedChanges.size() - 1; i >= 0; i--) {
                    PlexUndoChange undoChange = (PlexUndoChange)mExtendedChanges.elementAt(i);
                    int changeType = undoChange.mType;

                    if (changeType == PlexUndoChange.INSERT_CHANGE || changeType == PlexUndoChange.DATA_FROM_INSERT_CHANGE)
                        undoChange(genericUndoChange, undoChange);
                    else
                        break;
                }
            }

            // Undo Shift 
            if (genericUndoChange.isInitialized()) {
                // If, for example, the change moved text from offset 10 to 15, the difference is
                // -5 and undoShift(15, -5) moves the text back.
                offsetDiff = oldOffset - newOffset;
                if (0 != offsetDiff)
                    undoShift(newOffset, offsetDiff);
            }

            if (useExtendedChanges) {
                // Undo the remaining changes in reverse order 
                for (num = i; num >= 0; num--) {
                    PlexUndoChange undoChange = (PlexUndoChange)mExtendedChanges.elementAt(num);
                    undoChange(genericUndoChange, undoChange);
                }
            }
        }
    }

    /**
     * Redo mirrors undo in forward order. It redoes changes up to the first Insert or Data from
     * Insert, applies the shift, then redoes the rest. This way inserts are reapplied only after
     * the text has moved, just as undo removed them before moving it back.
     */
    void redo (GenericUndoChange genericUndoChange) {

        int oldOffset;
        int newOffset;
        int offsetDiff;
        int i = 0, num = 0;
        boolean useExtendedChanges = !mExtendedChanges.isEmpty();
        boolean areOffsetsAdjusted = true;			

        if (areOffsetsAdjusted) {
            oldOffset = genericUndoChange.getCurrentChangeOffset();
            int type = genericUndoChange.getType();

            if (type == UndoChangeTypes.FORMAT_CHANGE || type == UndoChangeTypes.HYPERLINK_CHANGE)
                newOffset = oldOffset;
            else
                newOffset = genericUndoChange.getUpdatedChangeOffset();

            if (useExtendedChanges) {
                num = mExtendedChanges.size();

                // Redo the changes up to the first Insert (1) or Data from Insert (4) 
                for (i = 0; i < num; i++) {
                    PlexUndoChange undoChange = (PlexUndoChange)mExtendedChanges.elementAt(i);
                    int changeType = undoChange.mType;

                    if (changeType == PlexUndoChange.INSERT_CHANGE || changeType == PlexUndoChange.DATA_FROM_INSERT_CHANGE)
                        break;
                    else
                        redoChange(genericUndoChange, undoChange);
                }
            }

            // Redo Shift 
            if (genericUndoChange.isInitialized()) {
                // With the same 10-to-15 example, the difference is +5 and undoShift(10, 5)
                // reapplies the shift from the original offset.
                offsetDiff = newOffset - oldOffset;
                if (0 != offsetDiff) {
                    undoShift(oldOffset, offsetDiff);
                }
            }

            if (useExtendedChanges) {
                // Redo the remaining changes in order 
                for (; i < num; i++) {
                    PlexUndoChange undoChange = (PlexUndoChange)mExtendedChanges.elementAt(i);
                    int changeType = undoChange.mType;
                    redoChange(genericUndoChange, undoChange);
                }
            }
        }
    }

    /**
     * Logs a serialized change list read from data. The changeType parameter is overwritten by
     * each entry's type byte. Each entry holds a type byte and an index int, and further fields
     * depend on the type: 5 has an old offset, 1, 2 and 5 have a new offset, 6 has an adjust
     * amount, 3 and 4 have old data, and 1 to 4 have new data when mDataSize is positive. Because
     * every read advances the buffer, the checks must stay in this order to keep the buffer
     * position in step with the data.
     */
    void dumpPlexChange (int changeType, DataBuffer data, StringBuffer logStr) throws EOFException {

        int numChanges = data.readInt();
        int i, changeNum;

        logStr.append("\tChanges:\t" + Integer.toString(numChanges) + "\r");

        for (changeNum = 0; changeNum < numChanges; changeNum++) {
            changeType = data.readByte();
            i = data.readInt();

            logStr.append("\t\tType:\t\t\t");

            switch (changeType) {
                case PlexUndoChange.INSERT_CHANGE:
                    logStr.append("Insert\r");
                    break;

                case PlexUndoChange.DELETE_CHANGE:
                    logStr.append("Delete\r");
                    break;

                case PlexUndoChange.DATA_CHANGE:
                    logStr.append("Data\r");
                    break;

                case PlexUndoChange.DATA_FROM_INSERT_CHANGE:
                    logStr.append("Data from Insert\r");
                    break;

                case PlexUndoChange.OFFSET_CHANGE:
                    logStr.append("Offset\r");
                    break;

                case PlexUndoChange.ADJUST_OFFSET_CHANGE:
                    logStr.append("Adjust Offset\r");
                    break;

                // An unknown type still has its index logged, but no further fields are read for
                // it.
                default:
                    logStr.append("Unknown\r");
                    break;
            }

            logStr.append("\t\tIndex:\t\t\t" + Integer.toString(i) + "\r");

            if (5 == changeType) {
                //old char offset
                i = data.readInt();
                logStr.append("\t\tOld Char Offset:\t" + Integer.toString(i) + "\r");					
            }

            if (1 == changeType ||
                2 == changeType ||
                5 == changeType)
            {
                // Get new char offset
                i = data.readInt();
                logStr.append("\t\tNew Char Offset:\t" + Integer.toString(i) + "\r");
            }

            if (6 == changeType) {
                // Get Adjust amount
                i = data.readInt();
                logStr.append("\t\tAdjust Amount:\t" + Integer.toString(i) + "\r");					
            }

            if (3 == changeType || 4 == changeType) {
                logStr.append("\t\tOld Data:\t\t");
                dumpData( data, logStr);
                logStr.append("\r");
            }

            if ((1 == changeType ||
                2 == changeType ||
                3 == changeType ||
                4 == changeType) && mDataSize > 0)
            {
                logStr.append("\t\tNew Data:\t");
                dumpData( data, logStr);
                logStr.append("\r");
            }
        }
    }

    /**
     * Applies the reverse of one change. Both data change kinds share undoData with undo=true,
     * which restores the old bytes. Offset changes restore the old offset, and adjust changes
     * apply the negated amount. A type that matches no case is ignored.
     */
    protected void undoChange (GenericUndoChange genericUndoChange, PlexUndoChange undoChange) {

        switch (undoChange.mType) {
            case PlexUndoChange.INSERT_CHANGE:
                undoInsert(genericUndoChange, undoChange);
                break;
            case PlexUndoChange.DELETE_CHANGE:
                undoDelete(undoChange);
                break;
            case PlexUndoChange.DATA_CHANGE:
            case PlexUndoChange.DATA_FROM_INSERT_CHANGE:
                undoData(undoChange, true);
                break;
            case PlexUndoChange.OFFSET_CHANGE:
                undoOffset(undoChange, true);
                break;
            case PlexUndoChange.ADJUST_OFFSET_CHANGE:
                undoAdjustOffset(undoChange, true);
                break;
        }
    }

    /**
     * Reapplies one change. Insert and delete swap roles here, so redoing an insert calls
     * redoInsert and redoing a delete needs the generic change. Data and offset kinds reuse the
     * undo helpers with undo=false, which selects the new values.
     */
    protected void redoChange (GenericUndoChange genericUndoChange, PlexUndoChange undoChange) {

        switch (undoChange.mType) {
            case PlexUndoChange.INSERT_CHANGE:
                redoInsert(undoChange);
                break;
            case PlexUndoChange.DELETE_CHANGE:
                redoDelete(genericUndoChange, undoChange);
                break;
            case PlexUndoChange.DATA_CHANGE:
            case PlexUndoChange.DATA_FROM_INSERT_CHANGE:
                undoData(undoChange, false);
                break;
            case PlexUndoChange.OFFSET_CHANGE:
                undoOffset(undoChange, false);
                break;
            case PlexUndoChange.ADJUST_OFFSET_CHANGE:
                undoAdjustOffset(undoChange, false);
                break;
        }
    }

    /**
     * Opens an mDataSize gap at index * mDataSize, so with an 8-byte record, index 3 opens bytes
     * 24 to 31. The gap is filled only when data is given. mOffsets is not touched, so the caller
     * must insert the matching offset itself.
     */
    protected void insertDataEntry (int index, byte[] data) {

        if (mData == null)
            return;

        int pos = index * mDataSize;

        MemUtils.bufferInsert(mData, pos, mDataSize);

        if (data != null) {
            mData.setPosition(pos);
            mData.write(data, 0, mDataSize);
        }
    }

    /**
        * Remove a piece of data from the Plex's underlying data array
        */
    protected void removeDataEntry (int index) {

        if (mData == null)
            return;

        // Removes exactly one record, at the same position insertDataEntry uses. This does nothing
        // when the plex has no data buffer.
        MemUtils.bufferRemove(mData, index * mDataSize, mDataSize);
    }

    /**
     * Shifts every offset from index to the end by the same amount. For example, [0, 10, 20] with
     * index 1 and an adjustment of 5 becomes [0, 15, 25]. No undo record is created here.
     */
    protected void adjustOffsets (int index, int offsetAdjust, boolean shouldAddAdjustOffsetChange) {

        int num = mOffsets.size();
        int[] offsetArray = mOffsets.getArray();

        for (int i = index; i < num; i++) {
            // adjust all following offsets
            offsetArray[i] += offsetAdjust;
        }
    }   

    protected abstract void undoShift (int charOffset, int charAdjust);

    protected abstract void undoInsert (GenericUndoChange genericUndoChange, PlexUndoChange undoChange);

    protected abstract void redoInsert (PlexUndoChange undoChange);

    protected abstract void undoDelete (PlexUndoChange undoChange);

    protected abstract void redoDelete (GenericUndoChange genericUndoChange, PlexUndoChange undoChange);

    /**
     * The record's data is stored only when items carry data, so zero-size plexes record just the
     * index and the offset.
     */
    protected void addInsertChange (int index, int newOffset, byte[] newDataBytes) {
        PlexUndoChange undoChange = (PlexUndoChange)mObjectPool.getInstance (WordToGoObjectPool.PLEX_UNDO_CHANGE);
        undoChange.mType = PlexUndoChange.INSERT_CHANGE;
        undoChange.mIndex = index;
        undoChange.mNewCharOffset = newOffset;
        undoChange.mDataSize = mDataSize;

        if (mDataSize > 0)
            undoChange.setNewData(newDataBytes);

        mExtendedChanges.addElement(undoChange);
    }

    protected void addDeleteChange (int index, int oldOffset, byte[] oldDataBytes)
    {
        PlexUndoChange undoChange = (PlexUndoChange)mObjectPool.getInstance (WordToGoObjectPool.PLEX_UNDO_CHANGE);
        undoChange.mType = PlexUndoChange.DELETE_CHANGE;
        undoChange.mIndex = index;
        // The deleted item's offset is kept in mNewCharOffset, the same field an insert uses,
        // which is also where the dump reads a single "New Char Offset" for both types.
        undoChange.mNewCharOffset = oldOffset;
        undoChange.mDataSize = mDataSize;

        if (mDataSize > 0)
            undoChange.setNewData(oldDataBytes);

        mExtendedChanges.addElement(undoChange);
    }

    protected void addDataChange (int index, byte[] origDataBytes, byte[] newDataBytes, boolean fromInsert) {
        // No record is kept when Arrays.equals reports the old and new bytes as equal, so an edit
        // that changes no data leaves nothing to undo.
        if (! Arrays.equals(origDataBytes, newDataBytes)) {
            PlexUndoChange undoChange = (PlexUndoChange)mObjectPool.getInstance (WordToGoObjectPool.PLEX_UNDO_CHANGE);
            // Marking a change as coming from an insert matters to undo and redo, which treat this
            // type together with inserts when ordering changes around the shift.
            undoChange.mType = fromInsert ? PlexUndoChange.DATA_FROM_INSERT_CHANGE : PlexUndoChange.DATA_CHANGE;
            undoChange.mIndex = index;
            undoChange.mDataSize = mDataSize;

            if (mDataSize > 0) {
                undoChange.setOldData(origDataBytes);
                undoChange.setNewData(newDataBytes);
            }

            mExtendedChanges.addElement(undoChange);
        }
    }

    protected void addOffsetChange (int index, int oldOffset, int newOffset) {

        PlexUndoChange undoChange = (PlexUndoChange)mObjectPool.getInstance (WordToGoObjectPool.PLEX_UNDO_CHANGE);
        undoChange.mType = PlexUndoChange.OFFSET_CHANGE;
        undoChange.mIndex = index;
        undoChange.mDataSize = mDataSize;
        undoChange.mOldCharOffset = oldOffset;
        undoChange.mNewCharOffset = newOffset;

        mExtendedChanges.addElement(undoChange);
    }

    /**
     * Stores shift changes in compact form. For example, an Offset change at index 4 from 100 to
     * 103, followed by an adjustment of 3 at index 5, is absorbed so that the adjustment starts at
     * index 4. Consecutive adjustments at the same index are then summed into one record.
     */
    protected void addAdjustOffsetChange (int index, int adjustAmount) {
        PlexUndoChange undoChange = null;
        boolean shouldAddChange = true;

        if (mExtendedChanges.size() > 0)
            undoChange = (PlexUndoChange)mExtendedChanges.lastElement();

        if (undoChange != null &&
            undoChange.mType == PlexUndoChange.OFFSET_CHANGE &&
            undoChange.mIndex == index - 1 &&
            (undoChange.mNewCharOffset - undoChange.mOldCharOffset) == adjustAmount)
        {
            // If the previous change is an offset change for the previous index where 
            // the difference between new and old is the same as this change, drop that 
            // change and let the adjust offset change start at the previous index.

            index--;

            // The absorbed offset change is removed from the list and returned to the pool. The
            // new last element is then checked for merging.
            mExtendedChanges.removeElementAt(mExtendedChanges.size() - 1);
            mObjectPool.releaseInstance(undoChange);
            undoChange = null;

            if (mExtendedChanges.size() > 0)
                undoChange = (PlexUndoChange)mExtendedChanges.lastElement();
        }

        if (undoChange != null &&
            undoChange.mType == PlexUndoChange.ADJUST_OFFSET_CHANGE &&
            undoChange.mIndex == index)
        {
            shouldAddChange = false;

            // The accumulated amount lives in mNewCharOffset, the same field undoAdjustOffset
            // reads.
            undoChange.mNewCharOffset += adjustAmount;

            // Adjustments that cancel out, such as +3 followed by -3, leave no record at all.
            if (0 == undoChange.mNewCharOffset) {
                mExtendedChanges.removeElementAt(mExtendedChanges.size() - 1);
                mObjectPool.releaseInstance(undoChange);
            }
        }

        if (shouldAddChange) {
            undoChange = (PlexUndoChange)mObjectPool.getInstance (WordToGoObjectPool.PLEX_UNDO_CHANGE);
            undoChange.mType = PlexUndoChange.ADJUST_OFFSET_CHANGE;
            undoChange.mIndex = index;
            undoChange.mDataSize = mDataSize;
            // The adjustment amount, not an offset, is stored in mNewCharOffset.
            undoChange.mNewCharOffset = adjustAmount;
            mExtendedChanges.addElement(undoChange);
        }
    }

    /**
     * Writes the old bytes on undo or the new bytes on redo, over the record at index * mDataSize.
     * This does nothing for zero-size plexes.
     */
    protected void undoData (PlexUndoChange undoChange, boolean undo) {
        if (mDataSize > 0) {
            int pos = undoChange.mIndex * mDataSize;

            mData.setPosition(pos);

            byte[] srcDataBytes = undo ? undoChange.mOldData : undoChange.mNewData;
            mData.write(srcDataBytes, 0, mDataSize);
        }
    }

    protected void undoOffset (PlexUndoChange undoChange, boolean undo) {
        // Restores an absolute offset rather than a difference, so the result does not depend on
        // other offsets.
        int offset = undo ? undoChange.mOldCharOffset : undoChange.mNewCharOffset;
        mOffsets.setElementAt (offset, undoChange.mIndex);		
    }

    protected void undoAdjustOffset (PlexUndoChange undoChange, boolean undo) {
        // The stored amount is negated on undo, so an adjustment of 5 is undone by shifting the
        // offsets from mIndex by -5.
        int adjustAmount = undoChange.mNewCharOffset;

        if (undo)
            adjustAmount *= -1;

        adjustOffsets(undoChange.mIndex, adjustAmount, false);
    }

    /**
     * Reads the record at index * mDataSize into dataBytes, doing nothing for zero-size plexes.
     */
    protected void copyDataToArray (int index, byte[] dataBytes) {
        if (mDataSize > 0) {
            int pos = index * mDataSize;
            mData.setPosition(pos);
            mData.read(dataBytes);
        }
    }

    /**
     * Prints mDataSize bytes from data as hex, with a "0x" prefix. Masking with 0xFF turns
     * negative bytes into values 0 to 255, so -1 prints as "ff".
     */
    void dumpData (DataBuffer data, StringBuffer logStr) throws EOFException {

        int j;
        int byteVal;
        StringBuffer tempStr = new StringBuffer();

        if (mDataSize > 0)
            logStr.append("0x");

        for (j = 0; j < mDataSize; j++) {
            byteVal = data.readByte();
            tempStr.append(Integer.toHexString(byteVal & 0xFF));

            // A single hex digit gets a leading zero, so 10 prints as "0a" and each byte always
            // takes two characters.
            if (tempStr.length() < 2)
                tempStr.insert(0, 0);

            logStr.append(tempStr.toString());
            tempStr.setLength(0);
        }
    }
}

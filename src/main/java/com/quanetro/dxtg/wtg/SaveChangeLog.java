package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.NativeFile;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;

import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * Log file of SaveChange records with a cursor, mCurrentChangeOffset. mChangeOffsets holds record
 * boundaries in ascending order and starts with 0. Undo and redo move the cursor between
 * boundaries, and writing while behind the last boundary discards the records after the cursor.
 */
class SaveChangeLog {
    NativeFile mFile;
    IntVector mChangeOffsets;
    DataBuffer mBuffer;
    
    int mCurrentChangeOffset;
    
    SaveChangeLog() {
        mFile = new NativeFile();
        mChangeOffsets = new IntVector();
        mBuffer = new DataBuffer();
    }
    
    /**
     * Cursor at 0 means there is nothing to undo, even if the file still holds redoable records.
     */
    boolean isEmpty() {
        return mCurrentChangeOffset == 0;
    }

    void open() throws IOException {
        // delete old change log
        mFile.open(getFilePath(), true);
        empty();
    }
    
    void close() {
        empty();
        mFile.close(true);
    }
    
    /**
     * Rebuilds the boundaries from a log left on disk. Returns the number of complete changes,
     * counting a linked set as one. Bytes after the last complete change, such as a torn record or
     * a set without its END flag, are cut off.
     */
    int unsuspend() throws IOException {
        int currentChangeOffset   = 0; // offset of change to extract
        int lastValidChangeEnd    = 0;
        int userChanges           = 0;
        IntVector currentChangeOffsets = new IntVector(); 
        
        final int ALL_LINKING_FLAGS = SaveChangeFlags.START_LINKED_CHANGE |
                                      SaveChangeFlags.END_LINKED_CHANGE   |
                                      SaveChangeFlags.LINKED_CHANGE;
        
        int i, changeFlags, changeLength, fileOffset;
        
        // The file is created only when it is missing, so an existing log keeps its contents for
        // the scan below.
        boolean logExists = FileUtils.doesFileExist(getFilePath());
        
        // reopen existing change log
        mFile.open(getFilePath(), !logExists);
        // The cursor restarts at offset 0, the first boundary, so recovered changes are reached by
        // moving forward.
        mCurrentChangeOffset = 0;
        
        mChangeOffsets.removeAllElements();
               
        while (true) {
            // Each candidate start is held here and moved into mChangeOffsets only when its change
            // is complete.
            currentChangeOffsets.addElement(currentChangeOffset);
            fileOffset = currentChangeOffset;

            changeLength = readChangeLength(fileOffset);
            // -1 means fewer than four bytes remain, which ends the scan.
            if (changeLength < 0) {
                break;
            } else {
                fileOffset += 4;
            }
            
            changeFlags = skipChangeData(fileOffset, changeLength);
            
            // Negative means the record body runs past the end of the file.
            if (changeFlags < 0) {
                break;
            } else {
                fileOffset += changeLength;
            }
            
            // if linked change, wait until we see all changes in the set
            if ((changeFlags & SaveChangeFlags.END_LINKED_CHANGE) != 0 ||
                (changeFlags & ALL_LINKING_FLAGS) == 0) {
                // discovered new valid change, so update things
                lastValidChangeEnd = currentChangeOffset + 4 + changeLength;
                        
                // Example: a 14-byte record at offset 0 has length field 10, so it ends at 0 + 4 +
                // 10 = 14.
                userChanges++;
                // All offsets of a set are committed together, so no boundary ever falls inside a
                // partial set.
                for (i = 0; i < currentChangeOffsets.size(); i++) {
                    mChangeOffsets.addElement(currentChangeOffsets.elementAt(i));
                }
                currentChangeOffsets.removeAllElements();
            }
            
            // Skip both the body and the four-byte length field.
            currentChangeOffset += changeLength + 4;
        }
        
        // append the offset where the first incomplete change begins
        mChangeOffsets.addElement(currentChangeOffsets.elementAt(0));
        // truncate log file, just in case we've got some leftover changes at the end
        mFile.setSize(lastValidChangeEnd);
        // reset file so it can be written normally
        mFile.close(false);
        mFile.open(getFilePath(), false);        
        
        return userChanges;
    }
    
    // clear buffers and set file size to current change offset
    void flush() {
        mFile.flush();
        // Bytes past the cursor are cut from the file, which drops undone records from disk.
        if (mCurrentChangeOffset != mFile.getSize()) {
            mFile.setSize(mCurrentChangeOffset);
        }
    }
    
    // empty change log
    void empty() {
        mCurrentChangeOffset = 0;
        mChangeOffsets.removeAllElements();
        // 0 stays as the first boundary so that lookups by cursor can find the start of the log.
        mChangeOffsets.addElement(0);
        mFile.setSize(0);
    }
    
    /**
     * Drops redo history: boundaries after the cursor and file bytes past it. If the cursor is not
     * a known boundary, only the file is cut.
     */
    void truncate() {
        int currentIndex = mChangeOffsets.indexOf(mCurrentChangeOffset);
        if (-1 != currentIndex) {
            mChangeOffsets.setSize(currentIndex + 1);
        }
        mFile.setSize(mCurrentChangeOffset);        
    }

    /**
     * Reads the flags byte at cursor + 4 (length) + 1 (type). The file is flushed first so that
     * pending writes are visible.
     */
    int readChangeFlagsFromLog() throws EOFException {
        mFile.flush();    
        //change flags start after 4bytes + 1 type byte
        mFile.read(mCurrentChangeOffset + 5, mBuffer.getArray(), 0, 2);
        mBuffer.setPosition(0);
        return mBuffer.readByte();
    }

    /**
     * Writes a group of changes as one undo step. If the cursor is behind the last boundary, the
     * redo history is discarded first.
     */
    void writeChangesToLog(Vector changes) {
        SaveChange change;
        int i, numBytes, numChanges = changes.size();
       
        mFile.flush();
        if (mCurrentChangeOffset != mChangeOffsets.lastElement()) {
            truncate();
        }
        
        for (i = 0; i < numChanges; i++) {
            change = (SaveChange) changes.elementAt(i);
            
            // set correct linking flag if change is part of a larger change 
            if (numChanges > 1) {
                if (i == 0) {
                    change.mFlags |= SaveChangeFlags.START_LINKED_CHANGE;
                } else if (numChanges - 1 == i) {
                    change.mFlags |= SaveChangeFlags.END_LINKED_CHANGE;
                } else {
                    change.mFlags |= SaveChangeFlags.LINKED_CHANGE;
                }
            }

            // The cursor advances by the byte count serializeOut reports, and the new end is
            // recorded as a boundary.
            numBytes = change.serializeOut(mBuffer);
            mFile.write(mCurrentChangeOffset, mBuffer.getArray(), 0, numBytes);
            mCurrentChangeOffset += numBytes;
            mChangeOffsets.addElement(mCurrentChangeOffset);
        }

        mFile.flush();
    }
    
    /**
     * Moves back one record, and keeps going while that record is a middle or end of a linked set.
     * Callers must not call this when isEmpty(), because boundary 0 has no predecessor.
     */
    void undo() throws EOFException {
        boolean changeIsPartOfSet;
        
        // run through list of changes
        do {
            // move back to the last change in chain
            int currentIndex = mChangeOffsets.indexOf(mCurrentChangeOffset) - 1;
            mCurrentChangeOffset = mChangeOffsets.elementAt(currentIndex);
            
            // update boolean so we know if the change is part of a larger change or not 
            int flags = readChangeFlagsFromLog();
            changeIsPartOfSet = (flags & SaveChangeFlags.LINKED_CHANGE) != 0 || 
                                (flags & SaveChangeFlags.END_LINKED_CHANGE) != 0;
        } while (changeIsPartOfSet);
    }

    /**
     * Moves forward past the record at the cursor, and continues while that record was START or
     * LINKED, so it stops after an END. The cursor must be before the last boundary.
     */
    void redo() throws EOFException {
        boolean changeIsPartOfSet;
        
        // run through list of changes
        do {
            // read the current change's flags before moving onto the next change
            int flags = readChangeFlagsFromLog();

            // move to the next change in chain
            int currentIndex = mChangeOffsets.indexOf(mCurrentChangeOffset) + 1;
            mCurrentChangeOffset = mChangeOffsets.elementAt(currentIndex);
            
            // update boolean so we know if the change is part of a larger change or not 
            changeIsPartOfSet = (flags & SaveChangeFlags.LINKED_CHANGE) != 0 ||
                                (flags & SaveChangeFlags.START_LINKED_CHANGE) != 0;
        } while (changeIsPartOfSet);
    }
 
    /**
     * Fixed name in the temp root, so unsuspend() finds the same file that was written earlier.
     */
    String getFilePath() {
        String fname = "SaveChangeLog.dvz";
        String tempFolderPath = FileUtils.getDeviceDvzTempRoot(); 
		return tempFolderPath + fname;
    }    

    // returns the length field of the change at offset, or -1 if it lies beyond the end of the file
    private int readChangeLength(int offset) throws IOException {
        int length;
        mBuffer.setLength(4);
        mBuffer.setPosition(0);
        if (offset + 4 <= mFile.getSize()) {
            mFile.read(offset, mBuffer.getArray(), 0, 4);
            length = mBuffer.readInt();
        } else {
            length = -1;
        }
        return length;
    }

    // returns the flags of the change whose data starts at offset, or -1 if the data is incomplete
    private int skipChangeData(int offset, int length) throws IOException {
        int flags;
        // Only the flags byte is read here. The caller skips the rest of the body by advancing the
        // offset.
        if (offset + length <= mFile.getSize()) {
            // flags follow the type byte
            int changeFlagsOffset = offset + 1;
            mBuffer.setLength(1);
            mBuffer.setPosition(0);
            mFile.read(changeFlagsOffset, mBuffer.getArray(), 0, 1);
            flags = mBuffer.readByte() & 0xFF;
        } else {
            flags = -1;
        }
        return flags;
    }
}

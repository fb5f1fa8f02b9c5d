/*
 * Collects the format changes of one undo step for a single format object id and moves them to and
 * from an undo file. init supplies the object pool and the id. addInsertChange and
 * serializeInUndoChange take changes from the pool, and clearCurrentChange returns them. A record
 * is a one-byte id and an int count, followed by each FormatChange's own record; dumpChange
 * renders such a record as readable text.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.wtgfile.ListFormat;
import com.quanetro.dxtg.wtg.wtgfile.ListOverrides;
import com.quanetro.dxtg.wtg.wtgfile.SerializableObject;
import com.quanetro.dxtg.wtg.wtgfile.SparseCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.SparseParaFormat;

import java.io.EOFException;
import java.util.Vector;

class FormatChanges {
    
    // -==================================================-
    // Properties
    
    Vector mChanges = new Vector();
    
    // -==================================================-
    // Transient properties
    private int mObjectId;
    /**
     * Source and sink of FormatChange instances; it is set by init, which must run first.
     */
    private WordToGoObjectPool mObjectPool;

    //Buffers
    private DataBuffer mChangeBuffer = new DataBuffer();
    
    // -==================================================-
    // Object Interface
    
    void init(WordToGoObjectPool objectPool, int objectId) {
        mObjectPool = objectPool;
        mObjectId = objectId;
    }
    
    void clearCurrentChange() {
        // Clear changes
        int numElements = mChanges.size();
        FormatChange undoChange;        
        for ( int i = 0; i < numElements; i++ ) {
            undoChange = (FormatChange)mChanges.elementAt(i);
            // Instances go back to the pool before the vector is emptied, so this list keeps no
            // reference to a released change.
            mObjectPool.releaseInstance(undoChange);
        }
        // Reset
        mChanges.removeAllElements();
    }

    // -==================================================-
    // Methods
    void serializeOutUndoChange(UndoFileInfo undoFileInfo) {
        int numChanges = mChanges.size();
        // An empty list writes nothing, not even the id and count header.
        if ( numChanges > 0 ) {
            mChangeBuffer.setLength(0);

            // Save header and count
            mChangeBuffer.writeByte(mObjectId);
            mChangeBuffer.writeInt(numChanges);
            
            // The id byte plus the int count make the five-byte header that serializeInUndoChange
            // reads back.
            undoFileInfo.writeToFile(mChangeBuffer);
            
            // Save changes
            FormatChange undoChange;
            for ( int i = 0; i < numChanges; i++ ) {                
                undoChange = (FormatChange)mChanges.elementAt(i);
                undoChange.serializeOut(undoFileInfo);
            }
        }
    }

    void serializeInUndoChange(UndoFileInfo undoFileInfo) throws EOFException {
        // Grab header and count
        undoFileInfo.readFromFile(mChangeBuffer, 5, true);
        // Skip the object id byte; it is already known
        mChangeBuffer.readByte();
        int numChanges = mChangeBuffer.readInt(); 

        // Restore changes
        FormatChange undoChange;
        for ( int i = 0; i < numChanges; i++ ) {            
            undoChange = (FormatChange)mObjectPool.getInstance(WordToGoObjectPool.FORMAT_CHANGE);
            // Set pool property
            undoChange.mObjectId = mObjectId;
            undoChange.serializeIn(undoFileInfo);
            mChanges.addElement(undoChange);
        }
    }
    
    void addInsertChange(int index, SerializableObject newFormat) {
        
        FormatChange undoChange = 
            (FormatChange)mObjectPool.getInstance(WordToGoObjectPool.FORMAT_CHANGE);
        
        undoChange.mType = FormatChange.INSERT_CHANGE;
        undoChange.mIndex = index;
        // The format is kept by reference, so later edits to that object show up in this change.
        undoChange.mFormat = newFormat;
        
        mChanges.addElement(undoChange);
    }
    
    void dumpChange(DataBuffer changeData, StringBuffer logText) throws EOFException {
        // Reading starts at the count, so the caller must already have read past the id byte.
        int numChanges = changeData.readInt();
        logText.append("\tChanges:\t" + Integer.toString(numChanges) + "\r");
        int type;
        for ( int i = 0; i < numChanges; i++ ) {
            type = changeData.readByte();
            logText.append("\t\tType:\t\t\t\t\t");
            switch ( type ) {
                case FormatChange.INSERT_CHANGE:
                    logText.append("Insert\r");
                    break;
                default:
                    logText.append("Unknown\r");
            }
            logText.append("\t\tIndex:\t\t\t\t\t" + Integer.toString(changeData.readInt()) + "\r");
            // Each format class's dumpChange must consume exactly its own bytes so that the next
            // type byte is read in place.
            switch ( mObjectId ) {
                case 17:
                    SparseParaFormat.dumpChange(changeData, logText);
                    break;
                case 18:
                    SparseCharFormat.dumpChange(changeData, logText);
                    break;
                case 22:
                    ListFormat.dumpChange(changeData, logText);
                    break;
                case 23:
                    ListOverrides.dumpChange(changeData, logText);
                    break;
                default:
                    logText.append("!!Unknown Format!!\r");
            }
        }
    }
}

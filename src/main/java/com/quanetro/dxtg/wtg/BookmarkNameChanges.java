package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;

import java.io.EOFException;
import java.util.Vector;

/**
 * A class to handle name changes for bookmarks.  Backed by a vector of name changes.
 * 
 */
class BookmarkNameChanges
{
	/**
	 * The name edits of the current undo change, in the order made. mType is 1 insert, 2 delete, 3
	 * rename, and a negative mIndex means the unsupported name list. Records come from the object
	 * pool (id 18) and go back in clearCurrentChange.
	 */
	Vector 					mChanges;
	private WordToGoObjectPool	mObjectPool;

    private DataBuffer mChangeBuffer;
	
	
	BookmarkNameChanges()
	{
		mChanges = new Vector();
        mChangeBuffer = new DataBuffer();
	}

	/* ===========================================================================
	   init(WordToGoObjectPool objectPool)
	   	NOTES:  stores the object pool used for the name change records
	   =========================================================================== */
	void init(WordToGoObjectPool objectPool)
	{
		mObjectPool = objectPool;
	}
	
	void clearCurrentChange()
	{
		// return all of the bookmark name changes back to the object pool
		// and clear out vector
		int numElements = mChanges.size();
		NameChange undoChange;
		
		for (int i = 0; i < numElements; i++)
		{
			undoChange = (NameChange)mChanges.elementAt(i);
			// Pooled records must not be used after release; the vector is emptied right after.
			mObjectPool.releaseInstance(undoChange);
		}
		
		mChanges.removeAllElements();
	}
	
	/* ===========================================================================
	  	serializeOutUndoChange(UndoFileInfo undoFile)
			NOTES:  The serializeOutUndoChange method takes an UndoFileInfo object
					as input and serializes the name changes to disk.  Updates the 
					UndoFileInfo to reflect the serialization.					
		INPUT:		UndoFile - the file to write to (and update)							
			RETURN: n/a  									
	   =========================================================================== */
	void serializeOutUndoChange(UndoFileInfo undoFile)
	{
		// Nothing at all is written when there are no changes, so id 16 appears in the undo file
		// only with at least one record.
		int numChanges = mChanges.size();
		
		if (numChanges > 0)
		{
            mChangeBuffer.setLength(0);
            // 16 is the bookmark names change id
            mChangeBuffer.writeByte(16);
            // Header layout is 1 id byte followed by a 4-byte count, 5 bytes in total, which is
            // what serializeInUndoChange reads back.
            mChangeBuffer.writeInt(numChanges);
            undoFile.writeToFile(mChangeBuffer);
										
			// write out each name change
			NameChange undoChange;
			for (int i = 0; i < numChanges; i++)
			{
				undoChange = (NameChange)mChanges.elementAt(i);
				undoChange.serializeOut(undoFile);
			}
		}
	}
	
	/* ===========================================================================
	  	serializeInUndoChange(UndoFileInfo undoFile) 
			NOTES:  The serializeInUndoChange method takes an UndoFileInfo object
					as input and serializes the bookmark name changes from disk.  
					Updates the UndoFileInfo to reflect the serialization.					
		INPUT:		UndoFile - the file to read from (and update)							
			RETURN: n/a  									
	   =========================================================================== */
	void serializeInUndoChange(UndoFileInfo undoFile) throws EOFException
	{
		// read the first 5 bytes of the change, which contain the type
		// byte and the count of changes
		undoFile.readFromFile(mChangeBuffer, 5, true);
		
		// skip the first byte
		mChangeBuffer.readByte();
		
		// now get the count of changes 
		int numChanges = mChangeBuffer.readInt();

		NameChange undoChange;
        for (int i = 0; i < numChanges; i++)
		{
			// Records are appended to whatever is already in mChanges; the list is not cleared
			// first.
			undoChange = (NameChange)mObjectPool.getInstance(WordToGoObjectPool.NAME_CHANGE);
			undoChange.serializeIn(undoFile);
			mChanges.addElement(undoChange);	
		}
	}
	
	/* ===========================================================================
		addInsertChange(int index, String insertedName)
			NOTES:   Adds a bookmark name insert change to the set of changes.					
		INPUT:		index - index of the bookmark name
					insertedName - the name that is inserted
			RETURN: n/a  									
	   =========================================================================== */
	void addInsertChange(int index, String insertedName)
	{
		NameChange undoChange = (NameChange)mObjectPool.getInstance(WordToGoObjectPool.NAME_CHANGE);

		// The delete and rename records fill mDeletedName, which undo uses. Insert and rename fill
		// mInsertedName, which redo uses.
		undoChange.mType = NameChange.INSERT_CHANGE;
		undoChange.mIndex = index;
		undoChange.mInsertedName.append(insertedName);
		mChanges.addElement(undoChange);
	}
	
	/* ===========================================================================
		addDeleteChange(int index, String deletedName)
			NOTES:   Adds a bookmark name delete change to the set of changes.					
		INPUT:		index - index of the bookmark name
					deletedName - the name that is deleted
			RETURN: n/a  									
	   =========================================================================== */
	void addDeleteChange(int index, String deletedName)
	{
		NameChange undoChange = (NameChange)mObjectPool.getInstance(WordToGoObjectPool.NAME_CHANGE);
		
		undoChange.mType = NameChange.DELETE_CHANGE;
		undoChange.mIndex = index;
		undoChange.mDeletedName.append(deletedName);
		mChanges.addElement(undoChange);
	}
	
	void addRenameChange(int index, String deletedName, String insertedName)
	{
		NameChange undoChange = (NameChange)mObjectPool.getInstance(WordToGoObjectPool.NAME_CHANGE);

		undoChange.mType = NameChange.RENAME_CHANGE;
		undoChange.mIndex = index;
		undoChange.mDeletedName.append(deletedName);
		undoChange.mInsertedName.append(insertedName);
		mChanges.addElement(undoChange);
	}
	
	/* ===========================================================================
	   dumpChange(DataBuffer undoData, StringBuffer dumpText)
	   	NOTES:  writes a dump of the bookmark name change to a StringBuffer 
		INPUT:	undoData - the undo file data in a buffer
				dumpText - the buffer to write the dump into							
		RETURN: n/a 
	   =========================================================================== */
	void dumpChange(DataBuffer undoData, StringBuffer dumpText) throws EOFException
	{
		// The buffer is positioned after the id byte. Each record is a type byte and an int index.
		// Delete and rename then carry the deleted name as an int count plus chars, and insert and
		// rename then carry the inserted name the same way.
		StringBuffer tmpBuffer = new StringBuffer();
		int numChanges, changeType, index, numChars;
		char currChar;
				
		numChanges = undoData.readInt();
		String nameStr = "\tChanges:\t" + Integer.toString(numChanges) + "\r";
		dumpText.append(nameStr);
		for (int i = 0; i < numChanges; i++)
		{
			changeType = undoData.readByte();
			nameStr = "\t\tType:\t\t\t";
			dumpText.append(nameStr);
			
			switch(changeType)
			{
				case NameChange.DELETE_CHANGE :
					nameStr = "Delete\r";
					break;
				case NameChange.RENAME_CHANGE :
					nameStr = "Rename\r";
					break;
				case NameChange.INSERT_CHANGE :
					nameStr = "Insert\r";
					break;
				default :
					nameStr = "Unknown\r";
			}
			dumpText.append(nameStr);
			index = undoData.readInt();
			
			nameStr = "\t\tIndex:\t\t\t" + Integer.toString(index) + "\r";
			dumpText.append(nameStr);
			// For a rename the deleted name precedes the inserted name, so these two reads must
			// stay in this order.
			if ((NameChange.RENAME_CHANGE == changeType) || (NameChange.DELETE_CHANGE == changeType))
			{
					numChars = undoData.readInt();
					// read each char of the deleted name
					tmpBuffer.setLength(0);
					for (int j = 0; j < numChars; j++)
					{
						currChar = undoData.readChar();
						tmpBuffer.append(currChar);
					}
				
				if (numChars > 0)
				{
					nameStr = "\t\tDel Text:\t" + tmpBuffer.toString() + "\r";
					dumpText.append(nameStr);
				}
			}
			
			if ((NameChange.RENAME_CHANGE == changeType) || (NameChange.INSERT_CHANGE == changeType))
			{
				numChars = undoData.readInt();
				// read each char of the inserted name
				tmpBuffer.setLength(0);
				for (int j = 0; j < numChars; j++)
				{
					currChar = undoData.readChar();
					tmpBuffer.append(currChar);
				}
			
				if (numChars > 0)
				{
					nameStr = "\t\tIns Text:\t" + tmpBuffer.toString() + "\r";
					dumpText.append(nameStr);
				}
			}
		}
	}
}

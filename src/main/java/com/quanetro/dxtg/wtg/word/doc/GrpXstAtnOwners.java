package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.wtgfile.DataUtils;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;

/**
 * Class which represents the author name group in a Word Document
 * 
 */
class GrpXstAtnOwners
{
	// Regular data
	protected DataBuffer mData = new DataBuffer(false);

	// Fib object
	protected Fib mFib;

	//------------------------------------------------------------------------------------------
	// These methods operate on the annotation author group as a whole.
	//------------------------------------------------------------------------------------------
	
	/**
	 * Constructor
	 */
	GrpXstAtnOwners(Fib fib)
	{
		mFib = fib;
	}
	
	/**
	 * This method will copy the author names data
	 */
	void load(DataBuffer parseData)
	{
		parseData.setPosition(0);
		mData.write(parseData, parseData.getLength());
	}

	/**
	 * This method will translate all author names and write them to the 
	 * translation file. It will return a mapping of indices.  Each entry
	 * in the index tells us the index in the new file where the author
	 * belonged.
	 * 
	 * @param transFile the file to write the new data to
	 * @return a mapping between indices in Word's list and translation
	 * file list
	 */
	int[] translateNames(WordToGoFile transFile) throws EOFException
	{
		StringBuffer name = new StringBuffer();
		int charCount = 0;
		int index = 0;
		// Callers always get an array, empty when there are no names.
		int[] indices = new int[0]; // Initialize to 0 so it is not null in return
		
		// Make sure we have data
		if (mData != null)
		{
			// Keep looping until we're at the end
			mData.setPosition(0);
			// Each name is a 16-bit character count followed by that many 2-byte characters, so
			// "Ann" takes 2 + 6 = 8 bytes.
			while (mData.getPosition() != mData.getLength())
			{
				// Get the character count of this name
				name.setLength(0);
				charCount = mData.readUnsignedShort();
				
				// Read this amount of characters
				for (int i = 0; i < charCount; i++)
					name.append(mData.readChar());
				
				// Have the translation file write the new name
				index = DataUtils.addAuthor(transFile, name.toString());
				// indices[i] is the translation file's index for the i-th name in this table.
				indices = Arrays.add(indices, index, true);
			}
		}
		
		return indices;
	}
	
	/**
	 * This method adds an author to the authorname list and returns the
	 * index at which this author was added.  If the author already existed
	 * within the list, the index at which it was located is returned.   If the
	 * author does not exist, it is added to the end of the list and its
	 * location is returned.
	 * 
	 * @param name the name of the author
	 * @return the index at which the author is located
	 */
	int addName(String name) throws EOFException
	{
		int i;
		int index = 0;
		StringBuffer compName = new StringBuffer(0);
		
		// Register the data entry in the Fib if we have no data yet
		if (mData.getLength() == 0)
			create();
		
		// Scan through the buffer, looking for the name.  If we find a name
		// that matches, return the index
		mData.setPosition(0);
		while ((mData.getPosition() != mData.getLength()))
		{
			// Read the length of this name
			int lengthDat = mData.readShort();

			// A length mismatch skips the name unread, at 2 bytes per character.
			if (lengthDat == name.length()) {
				// Read this block of data into a string
				compName.setLength(0);
				for (i = 0; i <lengthDat; i++)
					compName.append(mData.readChar());

				// See if we have a match
				if (compName.toString().equals(name))
						return index;
			}
			else
				mData.skipBytes(lengthDat * 2);
			
			// Increase the index
			index++;		
		
		}
		
		// If we get here, we have a string that does not currently exist. So, 
		// add it to the end
		mData.writeShort((short)name.length());
		// The scan left the position at the end of the data, so these writes append.
		mData.writeChars(name);
		
		// index counted every name scanned, so it equals the slot the new name now occupies.
		return index;
	}

	/**
	 * This method finalizes the data in this structure.
	 */
	void finalizeThis()
	{
		// Update the Fib with the correct data length
		mFib.setDataLength(Fib.GRP_XST_ATN_OWNERS, mData.getLength());		
	}
	
	/**
	 * Adds the author names data entry to the Fib
	 */
	private void create() 
	{
		mFib.addDataEntry(Fib.GRP_XST_ATN_OWNERS);
	}
	
	void save(DataBuffer saveData)
	{
		if (mData != null)
		{
			// Write the authorname table to the buffer
			saveData.write(mData.getArray(), mData.getArrayStart(), mData.getLength());
		}
	}
}

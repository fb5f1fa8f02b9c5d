/*
 * Keeps a file plus a moving byte offset so callers can read and write consecutive chunks of an
 * undo record; init must run before any other call, since it supplies both the file and the
 * starting offset.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.glue.DataBuffer;

public class UndoFileInfo
{
	private RAFile mFile;
	private int mFileOffset;
	
	public void init(int fileOffset, RAFile file)
	{
		mFileOffset = fileOffset;
		mFile = file;
	}
	
	
	/**
	 * The buffer is resized to numBytes and rewound to 0 so its contents can be parsed at once;
	 * the offset moves only when adjustOffset is true, and then by the bytes actually read, so a
	 * short read leaves it at the true end.
	 */
	public int readFromFile(DataBuffer buffer, int numBytes, boolean adjustOffset)
	{
		buffer.setLength(numBytes);
		int numBytesRead = mFile.read(
				mFileOffset, 
				buffer.getArray(),
				buffer.getArrayStart(), 
				numBytes);
		
		buffer.setPosition(0);
		
		if (adjustOffset)
		{
			mFileOffset += numBytesRead;
		}
		
		return numBytesRead;
	}
	
	
	public void writeToFile(DataBuffer buffer)
	{
		int length = buffer.getLength();
		
		mFile.write(
				mFileOffset, 
				buffer.getArray(),
				buffer.getArrayStart(), 
				length);
		
		// Writes always advance the offset by the buffer length, so getFileOffset then points just
		// past the last byte written.
		mFileOffset += length;
	}
	
	
	public int getFileOffset()
	{
		return mFileOffset;
	}
}

package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.DocsToGoException;
import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.NativeFile;
import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;

import java.io.EOFException;
import java.io.IOException;

/**
 * Temp-file log of undo records. Layout: a 2-byte version, then records of a 4-byte length, the
 * data, and the same 4-byte length again, so each record takes length + 8 bytes.
 */
class UndoChangeLog
{
	
	static final int VERSION = 0x0002; // 16-bits
	
	private NativeFile mFile;
	
	private int mCurrentChangeOffset;
	/**
	 * Record offsets in file order. The cursor mCurrentChangeOffset normally equals one of them,
	 * and 0 means no header has been written yet.
	 */
	private IntVector mChangeOffsets;
	
	private ResourceManager mResourceManager;
	
	// scratch buffer
	private DataBuffer mBuffer;
	private DataBuffer mLength;
	
	
	/* 'structors
	 *************************************************************************/
	
	public UndoChangeLog()
	{
		mFile = new NativeFile();
		
		mChangeOffsets = new IntVector();
		
		mBuffer = new DataBuffer();
		mLength = new DataBuffer();
	}
	
	
	void init(ResourceManager resourceManager)
	{
		mResourceManager = resourceManager;
	}
	
	
	/* public methods
	 *************************************************************************/
	
	boolean canUndo()
	{
		// The first offset is the start of the log, so a cursor anywhere else has changes before
		// it to undo.
		if (mChangeOffsets.size() > 0 
				&& mChangeOffsets.firstElement() != mCurrentChangeOffset)
		{
			return true;
		}
		
		return false;
	}
	
	
	
	boolean canRedo()
	{
		// The last offset is the end of the last record, so a cursor before it has changes to
		// redo.
		if (mChangeOffsets.size() > 0 
				&& mCurrentChangeOffset < mChangeOffsets.lastElement())
		{
			return true;
		}
		
		return false;
	}

	
	
	void open() 
			throws IOException
	{
		mFile.open(getFilePath(), true /* create/trunc */);
		empty();
	}

	
	
	void close()
	{
		empty();
		// Deletes the file, so nothing survives for unsuspend.
		mFile.close(true /* delete */);
	}

	
	/**
	 * Restart change log:
	 * - Get its use count. 
	 * - Truncate corrupted data at end of file. 
	 * - Open the file for reading and writing.
	 */
	int unsuspend()
			throws IOException 
	{
		// Returns the number of complete user changes recovered.
		int count = 0;
		int changeEnd = 0;
		int changeLength;
		int changeStartOffset = 0;
		int currentChangeOffset;
		int changeFlags;
		int logVersion = VERSION;
		
		IntVector changeOffsets = new IntVector();
		
		// open the file; create file if it doesn't exist
		boolean fileExisted = FileUtils.doesFileExist(getFilePath());
		mFile.open(getFilePath(), !fileExisted /* create if doesn't exist */);
		
		mCurrentChangeOffset = 0;
		mChangeOffsets.removeAllElements();
		
		// read in file version
		mLength.setLength(2);
		mLength.setPosition(0);
		
		// A file under 2 bytes keeps logVersion at VERSION, so a new or empty log passes the
		// check.
		if (2 <= mFile.getSize())
		{
			mFile.read(0, mLength.getArray(), 0, 2);
			logVersion = mLength.readShort();
		}
		
		if (logVersion != VERSION)
		{
			throw new DocsToGoException("Bad change log version!");
		}
		
		currentChangeOffset = 2;
		
		while (logVersion == VERSION)  // over whole file
		{
			// Current change's offset
			changeOffsets.addElement(currentChangeOffset);
			changeStartOffset = currentChangeOffset;

			// Change length
			changeLength = readChangeLength(changeStartOffset);
			// A record whose -1 placeholder length was never replaced also stops the scan here.
			if (changeLength < 0)
			{
				// we hit the end of the file
				break;
			}
			changeStartOffset += 4;

			// Change data 
			changeFlags = skipChangeData(changeStartOffset, changeLength);
			if (changeFlags < 0)
			{
				// someone lied about the length of this chunk
				break;
			}

			changeStartOffset += changeLength;

			// Change length
			int duplicateChangeLength = readChangeLength(changeStartOffset);
			if( duplicateChangeLength < 0 ||
				duplicateChangeLength != changeLength )
			{
				// didn't get a match - someone lied about the length of this 'change'
				break;
			}
			
			// user change flag
			if ((changeFlags & 2) != 0)
			{
				// only update the change end position if this is a 'complete' change
				changeEnd = currentChangeOffset + 8 + changeLength;
				
				// keep track of the user editing actions performed for the change delta
				count++;
				
				// Move the group elements data from the offset vector to the change offset vector
				// NOTE: a user change can be composed of multiple 'small' changes

				for (int x = 0; x < changeOffsets.size(); x++)
				{
					// Offsets of earlier non-user records wait in changeOffsets and join the list
					// only when a user change closes their group. A trailing group without one is
					// cut off by the truncate below.
					mChangeOffsets.addElement(changeOffsets.elementAt(x));
				}
				
				changeOffsets.removeAllElements();
			}

			// Example: a 20-byte record at offset 2 puts the next record at 30.
			currentChangeOffset += changeLength + 8;
		}
		
		if (0 != count)
		{
			mCurrentChangeOffset = 2;
			// The loop queued the offset where it stopped, which equals changeEnd, and it closes
			// the list. With the cursor at 2, every recovered change is left for redo and none for
			// undo.
			mChangeOffsets.addElement(changeOffsets.elementAt(0));
		}
		
		// truncate the file
		mFile.setSize(changeEnd);
		mFile.close(false /* delete */);
		
		// Reopened without truncating so the recovered records stay.
		mFile.open(
				getFilePath(), 
				false /* !create/trunc */);
		
		return count;
	}

	
	
	void flush()
	{
		mFile.flush();
	}
	
	// empty the current undo / redo change log 
	void empty()
	{
		mFile.setSize(0);
		mCurrentChangeOffset = 0;
		mChangeOffsets.removeAllElements();
	}
	
	
	// truncate the change log from the current edit point
	// to the end of the change log
	void truncate()
	{
		int offset;
		
		if (mChangeOffsets.size() != 0)
		{
			offset = mChangeOffsets.indexOf(mCurrentChangeOffset);
			
			if (-1 != offset)
			{
				mChangeOffsets.setSize(offset + 1);
			}
			
			mFile.setSize(mCurrentChangeOffset);
			
			// Cursor 2 is the offset just past the header, so the log counts as empty again and
			// the next write rewrites the header.
			if (offset == 0 && mCurrentChangeOffset == VERSION)
			{
				// this was the first change ever
				// now the log is empty again
				mChangeOffsets.removeAllElements();
				mCurrentChangeOffset = 0;
			}
		}
	}
	
	
	void beginWriteChangeToLog(UndoFileInfo fileInfo)
	{
		mFile.flush();
		
		// move to the current offset if necessary

		if ((mChangeOffsets.size() > 0) 
				&& (mCurrentChangeOffset != mChangeOffsets.lastElement()))
		{
			// Writing from a cursor behind the end first discards every redo record after it.
			truncate();
		}
		
		if (0 == mCurrentChangeOffset)
		{
			// write out the file version
			mLength.setLength(2);
			mLength.setPosition(0);
			mLength.writeShort(VERSION);
			mFile.write(0, mLength.getArray(), mLength.getArrayStart(), 2);
			// 2 is the first record offset, just past the 2-byte header.
			mCurrentChangeOffset = VERSION;
			mChangeOffsets.addElement(mCurrentChangeOffset);
		}
		
		// write out a factious change length
		mLength.setLength(0);
		mLength.writeInt(-1);
		// Placeholder -1: if the record is never finished, unsuspend reads a negative length and
		// stops there.
		mFile.write(mCurrentChangeOffset, mLength.getArray(), mLength.getArrayStart(), 4);
		
		fileInfo.init(mCurrentChangeOffset + 4, mFile); // 4 is the number of bytes for the change data length field
	}
	
	void endWriteChangeToLog(UndoFileInfo fileInfo)
	{
		// Example: cursor 2 and 20 bytes of data leave fileInfo at 26, giving length 20 and a new
		// cursor of 30.
		int length = fileInfo.getFileOffset() - mCurrentChangeOffset - 4;
		
		// write out the change length
		mLength.setLength(0);
		mLength.writeInt(length);
		// The trailing copy goes in first, and the leading -1 is replaced only after it.
		mFile.write(fileInfo.getFileOffset(), mLength.getArray(), mLength.getArrayStart(), 4);
		
		// overwrite the factious change length
		mFile.write(mCurrentChangeOffset, mLength.getArray(), mLength.getArrayStart(), 4);
		
		mCurrentChangeOffset = fileInfo.getFileOffset() + 4; // +4 to skip past the second instance of the change length value
		mChangeOffsets.addElement(mCurrentChangeOffset);
		mFile.flush();
	}

	
	// will give you the length of the change retrieved and a pointer to the change itself
	int readPreviousChangeFromLog(UndoFileInfo fileInfo) 
			throws EOFException
	{
		int changeLength = 0;
		
		int offset = mChangeOffsets.indexOf(mCurrentChangeOffset);
		
		// An index of 0 or -1 means there is no earlier change. The cursor then stays put and 0 is
		// returned.
		if (offset > 0)
		{
			// select the previous change in the list
			mCurrentChangeOffset = mChangeOffsets.elementAt(offset - 1);
			
			fileInfo.init(mCurrentChangeOffset + 4, mFile); // 4 is the number of bytes for the change data length field
			changeLength = readInChangeLengthAtOffset(mCurrentChangeOffset);
		}
		
		return changeLength;
	}

	
	int readNextChangeFromLog(UndoFileInfo fileInfo) 
			throws EOFException
	{
		// Returns the length of the record at the cursor, leaves fileInfo at its data and moves
		// the cursor to the next offset.
		int changeLength = 0;
		
		int offset = mChangeOffsets.indexOf(mCurrentChangeOffset);
		
		// read the selected change and move the cursor to the next change
		if (offset < mChangeOffsets.size())
		{
			fileInfo.init(mCurrentChangeOffset + 4, mFile); // 4 is the number of bytes for the change data length field
			changeLength = readInChangeLengthAtOffset(mCurrentChangeOffset);
			
			// select the next change in the list
			mCurrentChangeOffset = mChangeOffsets.elementAt(offset + 1);
		}
		
		return changeLength;
	}
	
	
	/* protected methods
	 *************************************************************************/
	
	// reads the change length stored at the start of the change
	private int readInChangeLengthAtOffset(int changeStartOffset) 
			throws EOFException
	{
		int changeLength;
		
		// Flush the file before reading because the file data stream
		// may still contain data that was buffered.
		mFile.flush();
		
		mFile.read(changeStartOffset, mLength.getArray(), 0, 4);
		
		changeStartOffset += 4;
		
		mLength.setPosition(0);
		changeLength = mLength.readInt();
		
		return changeLength;
	}
	
	
	String getFilePath()
	{
		String tempFolderPath = FileUtils.getDeviceDvzTempRoot();

		// Fixed name, so open, close and unsuspend all act on this one file.
		return tempFolderPath + "UndoChangeLog.dvz";
	}
	
	
	private int readChangeLength(int fileOffset) 
			throws IOException
	{
		int length = -1;
	
		mLength.setLength(4);
		mLength.setPosition(0);
		
		// Returns -1 when fewer than 4 bytes remain.
		if ((fileOffset + 4) <= mFile.getSize())
		{
			mFile.read(fileOffset, mLength.getArray(), 0, 4);
			length = mLength.readInt();
		}
		
		return length;
	}
	
	
	private int skipChangeData(int fileOffset, int length) 
			throws IOException
	{
		short changeFlags = -1;
		
		// Returns -1 when the declared data runs past end of file. The flags sit 16 bytes into the
		// data.
		if ((fileOffset + length) <= mFile.getSize())
		{
			fileOffset += 4 * 4; // skip the 16 bytes that precede the change flags
			
			// read in change flags
			mBuffer.setLength(2);
			mBuffer.setPosition(0);
			
			mFile.read(fileOffset, mBuffer.getArray(), 0, 2);
			changeFlags = mBuffer.readShort();
		}
		
		return changeFlags;
	}
	
	
	RAFile getFile()
	{
		return null;
	}

}

package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.NativeFile;
import com.quanetro.dxtg.common.glue.DataBuffer;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * A TextUndoChange stores the information necessary to undo a single change to the
 * text portion of a document. A change includes pieces of added and deleted text.  
 *
 */

class TextUndoChange {
	
	/**
	 * Chunk size in chars for every file transfer, and the size of mTextBuffer. A deleted run of
	 * this length or more is kept in the temp file instead of mDeletedText.
	 */
	static final int MAX_DELETED_TEXT_LENGTH = 32768;
	
	StringBuffer mInsertedText = new StringBuffer();
	StringBuffer mDeletedText = new StringBuffer();
	DataBuffer mChangeBuffer = new DataBuffer();
	private char [] mTextBuffer = new char[MAX_DELETED_TEXT_LENGTH];
		
	private NativeFile mDeletedTextFile = null;
	private DataBuffer mDeletedTextDataBuffer = new DataBuffer();
	
	/**
	 * Drops any temp file, so the next change starts with text held only in memory.
	 */
	void clearCurrentChange() {
		mInsertedText.setLength(0);
		mDeletedText.setLength(0);
		if (null != mDeletedTextFile) {
			mDeletedTextFile.close(true);
			mDeletedTextFile = null;
		}
	}
	
	void serializeOut(UndoFileInfo fileInfo) {
		
		// The temp file holds two bytes per char, so its char count is half its size.
		int deletedFileLength = (null != mDeletedTextFile) ? (mDeletedTextFile.getSize() / 2) : 0;
		
		// Only serialize out if there is any data to serialize
		if ((deletedFileLength > 0) || (mDeletedText.length() > 0) || (mInsertedText.length() > 0)) {
			
			// Change type marker
			mChangeBuffer.setLength(0);
			// Record layout: type byte 1, an int deleted length, the deleted chars (in-memory text
			// first, then file text), an int inserted length, then the inserted chars. serializeIn
			// reads fields in this order.
			mChangeBuffer.writeByte(1);
						
			// combine the deleted file length & the deleted text length (since order doesn't really matter)
			int length = deletedFileLength + mDeletedText.length();
						
			// write the combined deleted length
			mChangeBuffer.writeInt(length);
			if (length > 0) {
	
				// First write out any deleted text followed by any deleted data file 
				// because we know they will be read in that order.
				
				// Append and write out any deleted text 
				if (mDeletedText.length() > 0) {
					mChangeBuffer.writeChars(mDeletedText.toString());
				}
				
				if (deletedFileLength > 0) {
					
					// Flush out what we have so far without using the change buffer to reduce 
					// heap memory usage.
					fileInfo.writeToFile(mChangeBuffer);
					
					int numCharsToWrite;
					int charsTransfered = 0;
					int numCharsInFile = deletedFileLength;
					int fileOffset = 0;
					
					while (charsTransfered < numCharsInFile) {
						numCharsToWrite = Math.min(numCharsInFile - charsTransfered, MAX_DELETED_TEXT_LENGTH);
						int numBytes = numCharsToWrite << 1;
						
						mDeletedTextDataBuffer.setLength(numBytes);
						
						// Read the chars into the deleted buffer
						mDeletedTextFile.read(fileOffset, mDeletedTextDataBuffer.getArray(), 
													mDeletedTextDataBuffer.getArrayStart(),
													numBytes);
						
						//Increment our read position
						fileOffset += numBytes;
						
						// Write the chars from the deleted buffer
						fileInfo.writeToFile(mDeletedTextDataBuffer);
						
						//Increment our write position
						charsTransfered += numCharsToWrite;
					}
					
					// Reset our change buffer to restart writing chars
					mChangeBuffer.setLength(0);
			
				} 
			}
							
			// Append, write and flush any inserted text
			length = mInsertedText.length();
			// After a file transfer the change buffer was flushed and cleared. Otherwise the
			// inserted length follows the deleted chars in the same buffer.
			mChangeBuffer.writeInt(length);
			if (length > 0) {
				mChangeBuffer.writeChars(mInsertedText.toString());
			}
			fileInfo.writeToFile(mChangeBuffer);
		}
	}
	
	void serializeIn(UndoFileInfo fileInfo) throws EOFException, IOException {
		
		// read deleted text into buffer then copy it to the mDeletedText StringBuffer
		// because there is a high loss of efficiency if we read it directly into the StringBuffer array.
		// The change buffer is reused several times to reduce heap memory usage.
		fileInfo.readFromFile(mChangeBuffer, 5, true);
		// Skips the type byte. The 5 bytes read hold the type byte and the deleted length.
		mChangeBuffer.readByte();
		int length = mChangeBuffer.readInt();
		if (length > 0) {
			
			// If the deleted text is too large to fit in the change buffer then we read it in 
			// through mDeletedTextDataBuffer and directly to a NativeFile to reduce heap memory usage. 
			if (length >= MAX_DELETED_TEXT_LENGTH) {
			
				// A long deleted run is restored to the temp file alone. With mDeletedText empty,
				// getDeletedText starts reading from the file.
				mDeletedText.setLength(0);
				
				// Create the new file to restore to.
				mDeletedTextFile = new NativeFile();
				mDeletedTextFile.open(getFilePath(), true);
				
				int fileOffset = 0;
				int numCharsToWrite;
				int charsTransfered = 0;
		
				while (charsTransfered < length) {
					
					// Read the characters from fileInfo to mDeletedTextDataBuffer
					numCharsToWrite = Math.min(MAX_DELETED_TEXT_LENGTH, length - charsTransfered);
					int numBytes = numCharsToWrite << 1;
					
					fileInfo.readFromFile(mDeletedTextDataBuffer, numBytes, true);
					
					// Write the chars from mDeletedTextDataBuffer to mDeletedTextFile
					mDeletedTextFile.write(fileOffset, mDeletedTextDataBuffer.getArray(), 
											mDeletedTextDataBuffer.getArrayStart(), numBytes);
					fileOffset += numBytes;
					
					charsTransfered += numCharsToWrite;
				}
		
			}
			else {
			
				int numBytes = length << 1;
				// Read the chars in the deleted buffer
				fileInfo.readFromFile(mChangeBuffer, numBytes, true);
				
				// Sized first, then filled by index from the two-byte chars.
				mDeletedText.setLength(length);
				char tempChar;
				for (int i = 0; i < length; i++) {
					tempChar = mChangeBuffer.readChar();
					mDeletedText.setCharAt(i, tempChar);
				}
			}
		}
		// read inserted text
		fileInfo.readFromFile(mChangeBuffer, 4, true);
		length = mChangeBuffer.readInt();
		if (length > 0) {
			int numBytes = length << 1;
			fileInfo.readFromFile(mChangeBuffer, numBytes, true);
			mInsertedText.setLength(length);
			char tempChar;
			for (int i = 0; i < length; i++) {
				tempChar = mChangeBuffer.readChar();
				mInsertedText.setCharAt(i, tempChar);
			}
		}
	}
		
	void addText(char [] addedText) {
		int length = addedText.length;
		for (int i = 0; i < length; i++) {
			mInsertedText.append(addedText[i]);
		}
	}
	
	void removeText(int startOffset, int endOffset, DataProvider dataProvider) {
		try {
			int numDeletedChars = endOffset - startOffset;
			
			// First handle any deletions from the current inserted text string, then handle any other deletions
			// as they take more time to process. 
			int currentInsertionLength = mInsertedText.length();
			// Deletions first trim the end of the pending insertion, and only the rest is read
			// from the document. Example: 5 inserted and 8 deleted clears the insertion and reads
			// 3 chars.
			if (currentInsertionLength > numDeletedChars) {
				// If current insertion length is larger than the count of deleted text then trim the insert now
				mInsertedText.setLength(currentInsertionLength -= numDeletedChars);
				// Set deleted char count to 0
				numDeletedChars = 0;
			} else {
				// If current insertion length is equal to or smaller than the count of deleted text then trim the 
				// insert and adjust the the deleted char count.
				mInsertedText.setLength(0);
				numDeletedChars -= currentInsertionLength;
			}
		
			// Any characters still to be deleted after trimming the current insert are added to the deleted text.
			int offset = startOffset;
		
			// If we have a lot of text to process, no deleted text is held in memory yet and no temp
			// file exists yet then use a native temp file for processing the text.
			if ((numDeletedChars >= MAX_DELETED_TEXT_LENGTH) && (0 == mDeletedText.length())
					&& (null == mDeletedTextFile)) {
				
				// Create a new file with the specified file path
				mDeletedTextFile = new NativeFile();
				mDeletedTextFile.open(getFilePath(), true);				
				
				String tempString;
				int numCharsToWrite;
				int numCharsRead = 0;
				int fileOffset = 0;
				
				// Read in the characters and write them manually to the file.
				while (numCharsRead < numDeletedChars) {
					
					// Each chunk is at most MAX_DELETED_TEXT_LENGTH chars, the capacity of
					// mTextBuffer.
					numCharsToWrite = Math.min(MAX_DELETED_TEXT_LENGTH, numDeletedChars - numCharsRead);
					
					//Read the characters
					dataProvider.getText(offset, numCharsToWrite, mTextBuffer, 0);
					//Increment the current offset
					offset += numCharsToWrite;
					
					//create the string
					tempString = new String(mTextBuffer, 0, numCharsToWrite);
					
					// Write the chars from the String to the file
					mDeletedTextDataBuffer.setLength(0);
					mDeletedTextDataBuffer.writeChars(tempString);
					mDeletedTextFile.write(fileOffset, mDeletedTextDataBuffer.getArray(), 
											mDeletedTextDataBuffer.getArrayStart(),
											mDeletedTextDataBuffer.getLength());
					// Advance the file offset by the number of bytes just written.
					fileOffset += mDeletedTextDataBuffer.getLength();
					
					// Increase the number of characters read
					numCharsRead += numCharsToWrite;
				}	
			}
			else { // else read the data and add it to mDeletedText.
				
				int insertAt = 0;
				while (numDeletedChars > 0) {
					int numChars = Math.min(MAX_DELETED_TEXT_LENGTH, numDeletedChars);
					dataProvider.getText(offset, numChars, mTextBuffer, 0);
								
					// Prepend the deleted text, keeping its order.
					for (int i = 0; i < numChars; i++) {
						// Inserting at insertAt places the new block, in order, before text deleted earlier.
						mDeletedText.insert(insertAt++, mTextBuffer[i]);
					}
					offset += numChars;
					numDeletedChars -= numChars;
				}
			}
		} catch (IOException e) {
			throw new WordToGoException(e);
		}
	}
	
	void getDeletedText(UndoTextChangeInfo undoInfo) {
		String tempString = null;
		try {
			int numCharsInFile = (null != mDeletedTextFile) ? (mDeletedTextFile.getSize() / 2) : 0;
			int totalCount = numCharsInFile + mDeletedText.length();
			int numCharsToRead;
			int memLength = mDeletedText.length();
			// Offsets below mDeletedText's length read from mDeletedText, whose text precedes the
			// file's text. Higher offsets read from the file.
			if ((undoInfo.offset < memLength) || (undoInfo.offset >= totalCount)) {
				//Read the characters from the StringBuffer
				numCharsToRead = Math.min(Math.max(memLength - undoInfo.offset, 0), MAX_DELETED_TEXT_LENGTH);
				for (int i = 0; i < numCharsToRead; i++) {
					mTextBuffer[i] = mDeletedText.charAt(undoInfo.offset+i);
				}
				// Create the string
				tempString = new String(mTextBuffer, 0, numCharsToRead);
			}
			else {
				//Read the characters from the file
				int fileCharOffset = undoInfo.offset - memLength;
				numCharsToRead = Math.min(numCharsInFile - fileCharOffset, MAX_DELETED_TEXT_LENGTH);
				mDeletedTextDataBuffer.setLength(numCharsToRead << 1);
				
				// File positions are in bytes, so char offset 5 starts at byte 10. The bytes
				// decode as UTF-16BE, two per char.
				mDeletedTextFile.read(fileCharOffset<<1, mDeletedTextDataBuffer.getArray(), 
										   mDeletedTextDataBuffer.getArrayStart(),
										   mDeletedTextDataBuffer.getLength());
				
				//Create the string from the buffer
				tempString = new String(mDeletedTextDataBuffer.getArray(), mDeletedTextDataBuffer.getArrayStart(),
										 mDeletedTextDataBuffer.getLength(), "UTF-16BE");
			}
			
			undoInfo.text = tempString;
			undoInfo.offset += tempString.length();
			
		} catch (UnsupportedEncodingException e) {
			throw new WordToGoException(e);
		}
	}

	private String getFilePath() {
		String tempFolderPath = FileUtils.getDeviceDvzTempRoot();
		return tempFolderPath + "UndoDeletedText.dvz";
	}
}

/*
 * Presents one address space of file positions over the WordDocument stream plus text added in
 * memory. Positions below the stream size read from the stream. Positions at or above it index
 * mNewText, starting at the stream size. duplicateText and addText append text and advance
 * mCurrFC, and saveNewText writes the whole buffer out.
 */
package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.OLEFile;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.word.Range;

import java.io.IOException;

class TextObject
	{
	private DataBuffer		mNewText;
	private OLEFile			mOLEFile;
	private int				mStreamIndex;
	private int				mStreamSize;
	/**
	 * The position the next appended byte will have. It is kept even by padding after odd-sized
	 * stream data and after copies.
	 */
	private int				mCurrFC;

	TextObject(OLEFile file) throws IOException
		{
		mNewText = new DataBuffer(false);
		reinit(file);
		}

	void reinit(OLEFile file) throws IOException
		{
		mOLEFile = file;
		mStreamIndex = mOLEFile.getStreamIndex("WordDocument");
		mStreamSize = mOLEFile.getStreamSize(mStreamIndex);
		mCurrFC = mStreamSize;
		mNewText.setLength(0);
		// With a stream size of 1001, a zero byte fills index 0 of mNewText, which stands for
		// position 1001, and new text starts at position 1002.
		if ((mCurrFC % 2) != 0)
			{
			mNewText.writeByte(0);
			mCurrFC++;
			}
		}

	void getText(int startFC, byte[] buffer, int bufferOffset, int bytes) throws IOException
		{
		if (startFC < mStreamSize)
			{
			mOLEFile.readStream(mStreamIndex, startFC, buffer, bufferOffset, bytes);
			}
		else
			{
			int savePos;
			savePos = mNewText.getPosition();
			// The position is saved and restored, so reads do not disturb where appends are
			// written.
			mNewText.setPosition(startFC - mStreamSize);
			mNewText.read(buffer, bufferOffset, bytes);
			mNewText.setPosition(savePos);
			}
		}

	int getNewTextSize()
		{
		return mNewText.getLength();
		}

	int saveNewText(OLEFile file) throws IOException
		{
		file.writeStream(mNewText.getArray(), mNewText.getArrayStart(), mNewText.getLength());
		// The count includes any zero padding bytes.
		return mNewText.getLength();
		}

	int getCurrFilePosition()
		{
		return mCurrFC;
		}

	int duplicateText(Range fcRange) throws IOException
		{
		// Returns the position where the copy begins. Duplicating range 200..260 appends 60 bytes
		// and advances mCurrFC by 60.
		int newFc = mCurrFC;
		int bytesToDuplicate = fcRange.end - fcRange.start;
		mNewText.setLength(mNewText.getLength() + bytesToDuplicate);
		getText(fcRange.start, mNewText.getArray(), mNewText.getArrayPosition(), bytesToDuplicate);
		mNewText.setPosition(mNewText.getLength());
		mCurrFC += bytesToDuplicate;
		if ((mCurrFC % 2) != 0)
			{
			mNewText.writeByte(0);
			mCurrFC++;
			}
		return newFc;
		}

	int addText(byte[] text, int startOffset, int endOffset)
		{
		int i;

		// Stop after the first paragraph or cell mark
		for (i = startOffset; i < endOffset; i += 2)
			{
			// Text is read as two-byte little-endian units, so 13 or 7 with a zero high byte is a
			// paragraph or cell mark, and the mark itself is kept.
			if ((text[i] == 13 || text[i] == 7) && text[i + 1] == 0)
				{
				i += 2;
				break;
				}
			}
		int numBytesAdded = i - startOffset;
		mNewText.write(text, startOffset, numBytesAdded);
		mCurrFC += numBytesAdded;
		// Returns characters, not bytes: a 6-byte run "ab" plus a paragraph mark gives 3.
		return numBytesAdded >> 1;
		}
	}

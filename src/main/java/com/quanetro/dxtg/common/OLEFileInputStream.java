/*
 * Reads the byte range from startOffset to endOffset of one stream inside an OLE file, fetching
 * bytes through the file's readStream on each call and advancing mCurrOffset. mark and reset save
 * and restore that offset.
 */
package com.quanetro.dxtg.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream for reading the bytes of a stream within an OLE file.
 */
public class OLEFileInputStream extends InputStream
{

	public int available()
	{
		return mEndOffset - mStartOffset;
	}

	public void mark(int readlimit)
	{
		mMarkOffset = mCurrOffset;
	}

	public boolean markSupported()
	{
		return true;
	}

	public int read() throws IOException
	{
		int bytesRead = read(mByteArray, 0, 1);
		// Masks to 0 to 255 so a byte of 0xFF is not mistaken for the end-of-stream value of -1.
		return bytesRead == 1 ? mByteArray[0] & 0xFF : -1;
	}

	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (b == null)
		{
			throw new NullPointerException();
		}
		else if (off < 0 || len < 0 || off + len > b.length)
		{
			throw new IndexOutOfBoundsException();
		}

		// Clamps the request to the bytes left; with end 100, offset 95 and len 10, it reads 5.
		int bytesToRead = mCurrOffset + len > mEndOffset ? mEndOffset
				- mCurrOffset : len;
		int numBytesRead = mFile.readStream(mStreamIndex, mCurrOffset, b, off,
				bytesToRead);
		mCurrOffset += numBytesRead;

		// Returns -1 only when nothing was read and the end is reached; a zero-length request
		// before the end returns 0.
		return numBytesRead == 0 && mCurrOffset == mEndOffset ? -1
				: numBytesRead;
	}

	public void reset()
	{
		mCurrOffset = mMarkOffset;
	}

	public long skip(long n)
	{
		// Negative counts skip nothing, and larger counts stop at the end of the range.
		if (n < 0)
		{
			n = 0;
		}
		else
		{
			if ((mCurrOffset + n) > mEndOffset)
			{
				n = mEndOffset - mCurrOffset;
			}
			mCurrOffset += n;
		}

		return n;
	}

	public OLEFileInputStream(OLEFileLocker file, int streamIndex, int startOffset,
			int endOffset)
	{
		mFile = file;
		mStreamIndex = streamIndex;
		mStartOffset = startOffset;
		mEndOffset = endOffset;
		mMarkOffset = startOffset;
		mCurrOffset = startOffset;
	}

	private OLEFileLocker mFile;
	private byte[] mByteArray = new byte[1];
	private int mStreamIndex;
	private int mStartOffset;
	private int mEndOffset;
	private int mMarkOffset;
	private int mCurrOffset;
}

package com.quanetro.dxtg.common;

import java.io.InputStream;

/**
 * Wraps an RAFile object in a Java InputStream interface, including
 * support for mark/reset.
 */
public class RAFileInputStream extends InputStream
{
	private RAFile mFile;
	private int mCurrOffset;
	private int mMarkOffset;
	private byte[] mByteArray;

	/**
	 * Constructor
	 * 
	 * @param rafile
	 *            The RAFile that is being wrapped
	 */
	public RAFileInputStream(RAFile rafile)
	{
		mCurrOffset = 0;
		mMarkOffset = 0;
		mByteArray = new byte[1];
		mFile = rafile;
	}

	/**
	 * Method to support InputStream interface
	 * 
	 * @return The number of bytes remaining in the stream after the current positon
	 */
	public int available()
	{
		// Clamped at zero so that a position past the end of the file reports nothing left instead
		// of a negative count.
		return Math.max(mFile.getSize() - mCurrOffset, 0);
	}

	/**
	 * Method for getting the current position of input stream
	 * 
	 * @return The current position in the stream
	 */
	public int getPosition()
	{
		return mCurrOffset;
	}
	
	/**
	 * Method to support InputStream interface
	 */
	public void mark(int readlimit)
	{
		// The read limit is ignored because any earlier offset can be read again from the RAFile.
		// Only the offset is recorded.
		mMarkOffset = mCurrOffset;
	}

	/**
	 * Method to support InputStream interface
	 * 
	 * @return Whether or not mark is supported.  Always true.
	 */
	public boolean markSupported()
	{
		//Yes, we do support mark.  RAFile does.
		return true;
	}

	/**
	 * Method to support InputStream interface
	 * 
	 * @return The next char in the stream as an integer
	 */
	public int read()
	{
		// Single-byte reads reuse the one-byte array made in the constructor, so they allocate
		// nothing.
		if (read(mByteArray, 0, 1) == 1)
			return 0xFF & mByteArray[0];	//Java uses signed bytes, so mask to return an unsigned value
		else
			return -1;
	}
	
	/**
	 * Method to support InputStream interface
	 */
	public int read(byte[] buffer)
	{
		return read(buffer, 0, buffer.length);
	}
	
	/**
	 * Method to support InputStream interface
	 * 
	 * @param buffer
	 *            Byte array to copy the data into
	 * @param offset
	 *            The position in the buffer that you want the bytes copied to
	 * @param length
	 *            The number of bytes to read from the input
	 */
	public int read(byte[] buffer, int offset, int length)
	{
		int bytesRead;

		//
		// Check the input parameters.
		//
		if (buffer == null)
			throw new NullPointerException();
		if (offset < 0 || length < 0 || (offset + length) > buffer.length)
			throw new IndexOutOfBoundsException();

		//
		// Read the data and increment the position.
		//
		bytesRead = mFile.read(mCurrOffset, buffer, offset, length);
		// The position moves only by the bytes actually returned. A short read near the end leaves
		// it at the end of the file.
		mCurrOffset += bytesRead;

		//
		// Return the number of bytes read.  This way if a reader tries to read more than we have, the amount it actually
		// returns is still correct. Handle the situation where we are asked to read 0 bytes (which is allowed according to
		// the superclass).
		//
		return (bytesRead == 0 && length != 0) ? -1 : bytesRead;
	}
	
	/**
	 * Method to support InputStream interface
	 */
	public void reset()
	{
		mCurrOffset = mMarkOffset;
	}

	/**
	 * Set the current position in the stream
	 * 
	 * @param pos
	 *            The new offset in the stream
	 */
	public void setPosition(int pos)
	{
		// The position is clamped into 0..getSize(). With a 100-byte file, setPosition(150) lands
		// at 100 and setPosition(-5) lands at 0.
		mCurrOffset = Math.min(mFile.getSize(), (pos < 0) ? 0 : pos);
	}	
	
	/**
	 * Method to support InputStream interface
	 */
	public long skip(long bytesToSkip)
	{
		if (bytesToSkip < 0)
			bytesToSkip = 0;
		
		else {
			int size = mFile.getSize();
			// A skip never goes past the end. At offset 90 of a 100-byte file, skip(50) moves 10
			// and returns 10. A negative request returns 0.
			if (mCurrOffset + bytesToSkip > size)
				bytesToSkip = (size - mCurrOffset);
			
			mCurrOffset += bytesToSkip;
		}
		
		return bytesToSkip;
	}
	
}

package com.quanetro.dxtg.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implement SeekableStream interface for access to ZLib compressed files in ZipArchive
 * objects.
 */
public class SeekableZLibStream extends SeekableStream
{
	ZipArchive mZipArchive;
	String mFilename;
	InputStream mStream;
	/**
	 * Counts the uncompressed bytes consumed since the entry was opened. This count is the only
	 * position record, because the inflating stream itself cannot seek.
	 */
	long mCurrPos;
	
	/**
	 * Constructor
	 *
	 * @param archive
	 *            The ZipArchive that the compressed file is in
	 * @param filename
	 *            File name of compressed file 
	 */
	public SeekableZLibStream(ZipArchive archive, String filename)
	{
		mZipArchive = archive;
		mFilename = filename;
		mStream = archive.getFileBytes(filename);
		mCurrPos = 0;
	}

	/**
	 * Implementation of the InputStream interface
	 *
	 * @return Number of bytes that can be read without blocking
	 */
	public int available() throws IOException
	{
		return mStream.available();
	}

	/**
	 * Implementation of the InputStream interface
	 */
	public void close() throws IOException
	{
		mStream.close();
		mZipArchive = null;
		mFilename = null;
		mStream = null;
		// After close the stream field is null, so any later call that touches mStream throws.
		mCurrPos = 0;
	}
	
	/**
	 * Implementation of the SeekableStream interface
	 *
	 * @return Number of bytes that have already been read from the stream
	 */
	public long getFilePointer()
	{
		return mCurrPos;
	}

	/**
	 * Implementation of the InputStream interface
	 *
	 * @return The next uncompressed byte in the stream
	 */
	public int read() throws IOException
	{
		int val = mStream.read();
		// End of stream (-1) leaves the position unchanged.
		if (val >= 0)
			++mCurrPos;
		
		return val;
	}

	/**
	 * Implementation of the InputStream interface
	 *
	 * @param b
	 *            The buffer to copy the uncompressed data to
	 * @param off
	 *            The offset into buffer "b" where the data should be copied
	 * @param len
	 *            The number of bytes of data to copy
	 * @return Number of bytes copied to buffer "b"
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		int numBytes = mStream.read(b, off, len);
		
		if (numBytes > 0)
			mCurrPos += numBytes;
		
		return numBytes;
	}
	
	/**
	 * Implementation of the InputStream interface.  Seeks back to the start
	 * of the stream.
	 */
	public void reset() throws IOException
	{
		// Ignores any mark and always returns to offset 0.
		seek(0);
	}

	/**
	 * Implementation of the SeekableStream interface
	 *
	 * @param position
	 *            The new position in the stream
	 */
	public void seek(long position) throws IOException
	{
		// A forward seek is a skip. A backward seek reopens the entry from the archive and
		// inflates again from 0, so its cost grows with the target offset.
		if (position >= mCurrPos)  //then just do a skip
			skip(position - mCurrPos);
		
		//else we have to reinitialize the ZLib stream
		else {
			mStream.close();
			mStream = mZipArchive.getFileBytes(mFilename);
			
			mCurrPos = 0;
			// mCurrPos is advanced only by what skip reports, so it follows where the stream
			// actually is.
			skip(position);
		}
	}

	/**
	 * Implementation of the InputStream interface
	 *
	 * @param n
	 *            The number of bytes to skip
	 * @return The number of bytes skipped
	 */
	public long skip(long n) throws IOException
	{
		long numBytes = mStream.skip(n);
		
		if (numBytes > 0)
			mCurrPos += numBytes;
		
		return numBytes;
	}
}

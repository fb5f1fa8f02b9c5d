package com.quanetro.dxtg.common;

import java.io.OutputStream;

/**
 * Wraps an RAFile object in a Java OutputStream interface.
 */
public class RAFileOutputStream extends OutputStream {
	private RAFile mFile;
	private int mCurrOffset;
	private byte[] mByteArray;

	/**
	 * Constructor.
	 * 
	 * @param rafile
	 *            The RAFile that is being wrapped.
	 */
	public RAFileOutputStream(RAFile rafile) {
		mCurrOffset = 0;
		mByteArray = new byte[1];
		mFile = rafile;
	}

	/**
	 * Method to support OutputStream interface.
	 * 
	 * @param b
	 *            Source of data to be written to file.
	 */
	public void write(byte[] b) {
		write(b, 0, b.length);
	}

	/**
	 * Method to support OutputStream interface.
	 * 
	 * @param b
	 *            Source of data to be written to file.
	 * @param off
	 *            Offset into the source buffer.
	 * @param len
	 *            Number of bytes to be written.
	 */
	public void write(byte[] b, int off, int len) {
		// Writes go at a running offset that starts at 0, so a new stream writes from the start of
		// the file.
		mFile.write(mCurrOffset, b, off, len);
		// The offset advances by the full requested length.
		mCurrOffset += len;
	}

	/**
	 * Method to support OutputStream interface.
	 * 
	 * @param b
	 *            Source byte of data to be written to file.
	 */
	public void write(int b) {
		// Only the low 8 bits of b are kept, and the one-byte array is reused across calls.
		mByteArray[0] = (byte) b;
		write(mByteArray, 0, 1);
	}
}

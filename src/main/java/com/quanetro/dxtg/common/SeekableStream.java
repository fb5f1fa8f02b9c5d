package com.quanetro.dxtg.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that also has a seek capability.
 */
public abstract class SeekableStream extends InputStream
{
	/**
	 * Returns the current position of the stream
	 *
	 * @return The current position
	 */
	public abstract long getFilePointer() throws IOException;

	/**
	 * Changes the current position of the stream
	 *
	 * @param position
	 *            The new position
	 */
	public abstract void seek(long position) throws IOException;
}

/*
 * Provides offset-based read, write, insert and remove on a local file through one
 * RandomAccessFile set up by open, which the other I/O methods need first. mFileSize and mFilePos
 * mirror the file length and file pointer, so sequential access skips seek calls; each method that
 * moves the pointer updates mFilePos. Writes past the end zero-fill the gap, insert and remove
 * shift the tail through a pooled 64 KB buffer, and I/O errors surface as DocsToGoException. All
 * public methods are synchronized on the instance.
 */
package com.quanetro.dxtg.common;

import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.FileNotFoundException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 
 * The NativeFile class provide basic file capabilities, used by higher level
 * file capabilities.
 * 
 * This implementation uses Standard Java / Android's RandomAccessFile to
 * perform the actual file I/O.
 * 
 */
public class NativeFile implements RAFile
{
	/**
	 * With createAlways an existing file is deleted and recreated empty; otherwise a missing file
	 * throws. A file that cannot be written is opened read-only, so later writes fail with a
	 * wrapped IOException.
	 */
	public synchronized void open(String filename, boolean createAlways)
			throws IOException
	{
		mFile = new File(filename);
		{
			boolean exists = mFile.exists();
			if (createAlways)
			{
				if (exists)
					mFile.delete();
				mFile.createNewFile();
			}
			else if (!exists)
				throw new FileNotFoundException();

		}
		mFileSize = (int) mFile.length();

		if (mFile.canWrite())
			mAndroidRAFile = new RandomAccessFile(mFile, "rw");
		else
			mAndroidRAFile = new RandomAccessFile(mFile, "r");
	}

	public synchronized void close(boolean delete)
	{
		if (mAndroidRAFile != null)
		{
			try
			{
				// Syncs to the device before closing; failures are ignored so the file reference
				// is still cleared and, if requested, the file deleted.
				mAndroidRAFile.getFD().sync();
				mAndroidRAFile.close();
			} catch (Throwable e)
			{
				// ignore
			}
			mAndroidRAFile = null;
		}
		if (mFile != null)
		{
			if (delete)
			{
				try
				{
					mFile.delete();
				} catch (Throwable e)
				{
					// ignore
				}
			}
			mFile = null;
		}
	}

	public synchronized int read(int fileOffset, byte[] byteArray,
			int byteArrayOffset, int numBytesToRead)
	{
		// Reading exactly at the end is allowed and returns 0, since the end-of-file result of -1
		// is mapped to 0 below.
		if (fileOffset > mFileSize)
		{
			throw new DocsToGoException(new EOFException());
		}
		try
		{
			if (fileOffset != mFilePos)
			{
				mAndroidRAFile.seek(fileOffset);
			}

			int bytesReadIn = mAndroidRAFile.read(byteArray, byteArrayOffset,
					numBytesToRead);
			if (bytesReadIn == -1)
			{
				bytesReadIn = 0;
			}
			mFilePos = fileOffset + bytesReadIn;
			return bytesReadIn;
		} catch (Throwable e)
		{
			throw new DocsToGoException(e);
		}
	}

	public synchronized void write(int fileOffset, byte[] byteArray,
			int byteArrayOffset, int numBytesToWrite)

	{
		// Example: with size 10, a write at 15 makes fillN put zeros in bytes 10 to 14, leaving
		// size and position at 15, so no seek follows.
		if (fileOffset > mFileSize)
		{
			// If there is a gap between the current file size and where the
			// data is to be written, put some zero data to fill the gap
			fillN(mFileSize, fileOffset - mFileSize, (byte) 0);
		}

		try
		{
			if (fileOffset != mFilePos)
			{
				mAndroidRAFile.seek(fileOffset);
			}

			if (numBytesToWrite > 0)
			{
				mAndroidRAFile.write(byteArray, byteArrayOffset,
						numBytesToWrite);
			}
			mFilePos = fileOffset + numBytesToWrite;
			mFileSize = Math.max(mFileSize, mFilePos);
		} catch (Throwable e)
		{
			throw new DocsToGoException(e);
		}
	}

	public synchronized void insert(int fileOffset, byte[] byteArray,
			int byteArrayOffset, int numBytesToWrite)
	{
		// When fileOffset is past the end, totalBytesLeft is negative and nothing is shifted; the
		// final write zero-fills the gap instead.
		int totalBytesLeft = mFileSize - fileOffset;
		int position = mFileSize;

		if (fileOffset < mFileSize)
		{
			byte[] intermediateBuffer = ByteArrayPool.getByteArray(65536);
			// Copies the tail in chunks from the end backward, so no chunk is overwritten before
			// it is read. Example: size 100, inserting 10 bytes at 30 moves bytes 30 to 99 to 40
			// to 109, then writes the new bytes at 30.
			while (totalBytesLeft > 0)
			{
				int numBytesToRead = Math.min(intermediateBuffer.length,
						totalBytesLeft);
				position -= numBytesToRead;
				read(position, intermediateBuffer, 0, numBytesToRead);
				write(position + numBytesToWrite, intermediateBuffer, 0,
						numBytesToRead);
				totalBytesLeft -= numBytesToRead;
			}
			ByteArrayPool.releaseByteArray(intermediateBuffer);
		}
		write(fileOffset, byteArray, byteArrayOffset, numBytesToWrite);
	}

	public synchronized void remove(int fileOffset, int numBytesToRemove)
	{
		int totalBytesLeft = mFileSize - numBytesToRemove - fileOffset;
		int position = fileOffset + numBytesToRemove;

		if (fileOffset + numBytesToRemove > mFileSize)
		{
			throw new DocsToGoException(new EOFException());
		}
		if (totalBytesLeft > 0)
		{
			byte[] intermediateBuffer = ByteArrayPool.getByteArray(65536);
			// Copies front to back because each destination lies below its source. Example: size
			// 100, removing 10 bytes at 30 moves 40 to 99 down to 30 to 89, then truncates to 90.
			while (totalBytesLeft > 0)
			{
				int numBytesToRead = Math.min(intermediateBuffer.length,
						totalBytesLeft);
				read(position, intermediateBuffer, 0, numBytesToRead);
				write(position - numBytesToRemove, intermediateBuffer, 0,
						numBytesToRead);
				totalBytesLeft -= numBytesToRead;
				position += numBytesToRead;
			}
			ByteArrayPool.releaseByteArray(intermediateBuffer);
		}
		setSize(mFileSize - numBytesToRemove);
	}

	public synchronized int getSize()
	{
		return mFileSize;
	}

	public synchronized void setSize(int size)
	{
		try
		{
			if (size > mFileSize)
			{
				fillN(mFileSize, size - mFileSize, (byte) 0);
			}
			else if (size < mFileSize)
			{
				// RandomAccessFile.setLength moves the pointer to the new length when the pointer
				// lies beyond it, so the pointer is reset first to keep mFilePos accurate.
				flush();
				mAndroidRAFile.setLength(size);
				mFileSize = size;
			}
		} catch (Throwable e)
		{
			throw new DocsToGoException(e);
		}
	}

	public synchronized void flush()
	{
		try
		{
			// Reset the file pointer so the next access seeks explicitly.
			mAndroidRAFile.seek(0L);
			mFilePos = 0;
		} catch (Throwable e)
		{
			throw new DocsToGoException(e);
		}
	}

	private void fillN(int fileOffset, int numBytes, byte value)
	{
		byte[] intermediateBuffer = ByteArrayPool.getByteArray(65536);
		// The buffer is filled once, and each chunk below is written from its start.
		int bufferSize = Math.min(intermediateBuffer.length, numBytes);
		Arrays.fill(intermediateBuffer, value, 0, bufferSize);
		while (numBytes > 0)
		{
			bufferSize = Math.min(intermediateBuffer.length, numBytes);
			write(fileOffset, intermediateBuffer, 0, bufferSize);
			numBytes -= bufferSize;
			fileOffset += bufferSize;
		}
		ByteArrayPool.releaseByteArray(intermediateBuffer);
	}

	private File mFile;
	private RandomAccessFile mAndroidRAFile;
	private int mFileSize;
	private int mFilePos;

}

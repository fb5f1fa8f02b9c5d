package com.quanetro.dxtg.common;

import java.io.IOException;
import java.io.InputStream;

// InputStream class used by the ZipArchive class to do the reading of the
// Zip file.  This class is not thread save.
class ZipArchiveInputStream extends InputStream
{
  // Constructor
  ZipArchiveInputStream(ZipArchive zipFile,
                        final ZipEntry zipEntry,
                        final int length)
  {
    mFile = zipFile;
    mZipEntry = zipEntry;
    mLength = length;
  }

  // Mark the current file position.
  public void mark(int readLimit)
  {
    // readLimit is ignored because any earlier position can be re-read. Without a mark, reset()
    // goes back to 0.
    mMarkPos = mCurrPos;
  }

  // Mark is supported.
  public boolean markSupported()
  {
    return true;
  }

  // Read 1 byte from the stream.
  public int read() throws IOException
  {
    // The mask turns the signed byte into 0-255, so a 0xFF byte is not mistaken for -1.
    return (read(mByteArray, 0, 1) == 1 ? mByteArray[0] & 0xff : -1);
  }

  // Read a buffer's worth of data from the stream.
  public int read(byte[] buffer) throws IOException
  {
    return read(buffer, 0, buffer.length);
  }

  // Read a given number of bytes from the stream.
  public int read(byte[] buffer, int offset, int length) throws IOException
  {
    int amtToRead;
    int numBytesRead = 0;

    if (buffer == null)
    {
      throw new NullPointerException();
    }

    if (offset < 0 || length < 0 || offset + length > buffer.length)
    {
      throw new IndexOutOfBoundsException();
    }

    // Figure out how much data to read.
    if (length > (mLength - mCurrPos))
    {
      amtToRead = mLength - mCurrPos;
    }
    else
    {
      amtToRead = length;
    }

    // Read the data.
    numBytesRead = mFile.read(mZipEntry, mCurrPos,
                              buffer, offset, amtToRead);

    if (numBytesRead > 0)
    {
      mCurrPos += numBytesRead;
    }

    // A zero-length request returns 0. Otherwise nothing left to read means -1.
    return (numBytesRead <= 0 && length != 0 ? -1 : numBytesRead);
  }

  // Reset to the last marked position.
  public void reset()
  {
    mCurrPos = mMarkPos;
  }

  // Skip a given number of bytes in the stream.
  public long skip(long numBytes)
  {
    if (numBytes < 0)
    {
      numBytes = 0;
    }
    else
    {
      // Clamped to what remains. For example, mLength 100, position 90 and a skip of 50 skip only
      // 10.
      if (mCurrPos + numBytes > mLength)
      {
        numBytes = mLength - mCurrPos;
      }
      mCurrPos += numBytes;
    }

    return numBytes;
  }

  public int available()
  {
    // Counts the bytes of the entry as stored, before any inflation.
    return mLength - mCurrPos;
  }

  // Private Data Members
  private ZipArchive mFile;
  private ZipEntry   mZipEntry;
  private int        mLength;
  private int        mCurrPos;
  private int        mMarkPos;
  private byte[]     mByteArray = new byte[1];
}

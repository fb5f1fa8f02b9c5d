package com.quanetro.dxtg.common;

import com.quanetro.dxtg.common.glue.CRC32;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts and checksums the uncompressed bytes on their way to the compressor. The CRC is not
 * complemented here.
 */
class ZipArchiveOutputStream extends OutputStream
{
  // Constructor
  ZipArchiveOutputStream(final OutputStream stream)
  {
    mStream = stream;
    mCRC = -1;
  }

  // Get the CRC of the stream.
  int getCRC()
  {
    return mCRC;
  }

  // Get the number of bytes written to this output stream.
  int getNumBytesWritten()
  {
    return mNumBytesWritten;
  }

  // Write the contents of the buffer.
  public void write(byte[] b) throws IOException
  {
    mStream.write(b);
    mCRC = CRC32.update(mCRC, b);
    mNumBytesWritten += b.length;
  }

  // Write a portion of the contents of the buffer.
  public void write(byte[] b, int off, int len) throws IOException
  {
    mStream.write(b, off, len);
    mCRC = CRC32.update(mCRC, b, off, len);
    mNumBytesWritten += len;
  }

  // Write a single byte.
  public void write(int b) throws IOException
  {
    mStream.write(b);
    mCRC = CRC32.update(mCRC, b);
    mNumBytesWritten++;
  }

  // Private Data Members
  private OutputStream mStream;
  private int mCRC;
  private int mNumBytesWritten;
}

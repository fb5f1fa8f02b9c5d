package com.quanetro.dxtg.common;

import com.quanetro.dxtg.common.glue.Arrays;

public class ZipEntry
{
  /**
   * Constructors are protected, so only ZipArchive and subclasses create entries.
   */
  protected ZipEntry()
  {
  }

  // Constructor
  protected ZipEntry(String filename)
  {
    mFilename = filename;
  }

  // Get the compressed size.
  public int getCompressedSize()
  {
    return mCompressedSize;
  }

  // Get the CRC of the file.
  public int getCrc()
  {
    return mCrc32;
  }

  // Get the compression method.
  public short getMethod()
  {
    return mMethod;
  }

  // Get the Flags of the given file in the Zip.
  public short getFlags()
  {
    return mFlags;
  }

  // Get the file name.
  public String getName()
  {
    return mFilename;
  }

  // Get the size of the uncompressed file.
  public int getSize()
  {
    return mUncompressedSize;
  }

  // Get the Date/Time of the file.
  public long getTime()
  {
    return mModDateTime;
  }

  // Get the extra data associated with the file.  The extra data is not used
  // by this class.  So if you want to store extra info with a file, you can
  // use this field.  It is stored directly with the local and central headers.
  // Note: truly high-performance behavior requires that you call this
  // sparingly.
  public byte[] getExtraData()
  {
    return Arrays.copy(mExtraData);
  }

  // Get the offset into the Zip file for this entry. 
  public int getFilePos()
  {
    // This is the offset of the entry's data, just past its local header's name and extra field.
    return mFilePos;
  }

  // Copy the contents of another ZipEntry into this one.
  public void copy(ZipEntry sourceZipEntry)
  {
    mVersion = sourceZipEntry.mVersion;
    mFlags = sourceZipEntry.mFlags;
    mMethod = sourceZipEntry.mMethod;
    mModDateTime = sourceZipEntry.mModDateTime;
    mCrc32 = sourceZipEntry.mCrc32;
    mCompressedSize = sourceZipEntry.mCompressedSize;
    mUncompressedSize = sourceZipEntry.mUncompressedSize;
    mFilename = sourceZipEntry.mFilename;
    mFilePos = sourceZipEntry.mFilePos;
    // A source with no extra data leaves this entry's current extra data in place.
    if (sourceZipEntry.mExtraData != null)
    {
      mExtraData = Arrays.copy(sourceZipEntry.mExtraData);
    }
  }

  // Private Data Members
  protected short  mVersion = 0x14;
  protected short  mFlags = 0;
  protected short  mMethod = ZipArchive.STORED;
  /**
   * Milliseconds as given by Date.getTime(). ZIP headers keep this only to two seconds.
   */
  protected long   mModDateTime = 0;
  protected int    mCrc32 = 0;
  protected int    mCompressedSize = 0;
  protected int    mUncompressedSize = 0;
  protected String mFilename = null;
  protected byte[] mExtraData = null;
  protected int    mFilePos = 0;
}

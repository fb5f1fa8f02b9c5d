package com.quanetro.dxtg.common;

import com.quanetro.dxtg.common.glue.CRC32;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.NoCopyByteArrayOutputStream;
import com.quanetro.dxtg.common.glue.ZLibOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ZipArchive
{
  /**
   * Standard ZIP record signatures for the local header, central directory entry and
   * end-of-central-directory record.
   */
  private static final int LOCAL_FILE_HEADER = 0x04034B50;
  private static final int CENTRAL_DIR_ENTRY = 0x02014B50;
  private static final int END_OF_CENTRAL_DIR = 0x06054B50;
  /**
   * Fixed part of a local header; the name and extra field follow it.
   */
  private static final int LOCAL_FILE_HEADER_LEN = 30;

  public static final short STORED = 0;
  public static final short DEFLATED = 8;

  /**
   * General purpose flag bits, not method codes: bit 3 marks a data descriptor, bit 11 marks UTF-8
   * names and bit 0 marks encryption. DATA_DESCRIPTORS and DEFLATED share the value 8 but belong
   * to different fields.
   */
  public static final short DATA_DESCRIPTORS = 8;
  public static final short UTF8_STRING = 2048;
  public static final short ENCRYPTED = 1;

  /**
   * init() rejects local headers that need a newer version. Every header written here uses this
   * value.
   */
  private static final int MAX_VERSION = 20;

  // Constructor
  public ZipArchive()
  {
    mFile = new NativeFile();
    mFilename = null;
    mZipEntries = new Hashtable();
    mReadOnly = false;
  }

  // Open a file.
  public void open(String path)
  {
    try
    {
      // Closing first clears the entries of any archive opened before.
      close();
      mFilename = path;
      mFile.open(path, false);

      init();
    }
    catch (final Throwable e)
    {
      throw new DocsToGoException(e);
    }
  }

  // Close a file.
  public void close()
  {
    mFile.close(false);
    mZipEntries.clear();
  }

  // Locate the ZipEntry class for a specific file, based on the file name.
  public ZipEntry getEntry(String filename)
  {
    return getEntry(filename, mZipEntries);
  }

  // Get a listing of all of the zip entries.
  public Enumeration entries()
  {
    return mZipEntries.elements();
  }

  // Add one or more files into a new Zip file.  When multiple files are
  // added, it is more efficient to add them all at once since every edit to
  // the Zip file is rewites the entire file.  OK to pass in null for
  // outputFile or progress.
  public synchronized void addFiles(String[] filenames,
                                    InputStream[] inputStreams,
                                    String outputFile,
                                    ProgressCallback progress)
  {
    // A null stream leaves its slot null, so that name is removed from the archive and not
    // replaced. The two arrays are indexed in parallel.
    final FileData[] fileData = new FileData[filenames.length];

    for (int x = 0; x < filenames.length; x++)
    {
      if (inputStreams[x] != null)
      {
        fileData[x] = new FileData();
        fileData[x].inputStream = inputStreams[x];
      }
    }
    addFiles(filenames, fileData, outputFile, progress);
  }

  public synchronized void addFiles(String[] filenames,
                                    ZipCallback[] callbackObjects,
                                    Object[] callbackData,
                                    String outputFile)
  {
    // callbackData may be null. Otherwise it is indexed in parallel with callbackObjects. This
    // path never reports progress.
    final FileData[] fileData = new FileData[filenames.length];

    for (int x = 0; x < filenames.length; x++)
    {
      if (callbackObjects[x] != null)
      {
        fileData[x] = new FileData();
        fileData[x].callbackObject = callbackObjects[x];
        if (callbackData != null)
        {
          fileData[x].callbackData = callbackData[x];
        }
      }
    }
    addFiles(filenames, fileData, outputFile, null);
  }

  /**
   * Rewrites the whole archive in this order: kept entries, new entries, central directory, end
   * record. pos counts every byte written, so each local header offset and the final size check
   * can be worked out without seeking. mZipEntries is replaced only after the new file is
   * complete, so a failure leaves the open archive as it was.
   */
  private void addFiles(String[] filenames,
                        FileData[] fileData,
                        String outputFile,
                        ProgressCallback progress)
  {
    if (!mReadOnly)
    {
      try
      {
        final Vector zipEntriesToAppend = new Vector(filenames.length);
        final Vector dataProviders = new Vector(filenames.length);
        Hashtable newZipEntries = new Hashtable();
        Hashtable localHeaderStarts = new Hashtable();
        String tempFilename = null;

        // If no outputFile was specified, the original Zip file is the
        // target.  When the target is the original file, we must write to a
        // temporary file and replace the original with it.
        NativeFile newFile = new NativeFile();
        if (outputFile == null)
        {
          outputFile = mFilename;
        }
        // A temp file is used here because the old file is still read from while the new one is
        // written.
        if (outputFile.equals(mFilename))
        {
          // We can't close the original file until we're done
          // writing the new file, so create a temp file.  Then we'll
          // rename the original and rename the new.
          int x = 1;
          do
          {
            // Tries name_1, name_2, and so on, and takes the first that does not exist.
            tempFilename = outputFile + "_" + x;
            x++;
          }
          while (FileUtils.doesFileExist(tempFilename));

          newFile.open(tempFilename, true);
        }
        else
        {
          // Just open the new file and overwrite whatever was there.
          newFile.open(outputFile, true);
        }
        OutputStream ostream = new RAFileOutputStream(newFile);

        // Start with a list of files that aren't no longer overwritten.
        Enumeration e = mZipEntries.keys();
        _ZipEntry ze;
        while (e.hasMoreElements())
        {
          String tempString = (String)e.nextElement();
          ze = new _ZipEntry();
          // Works on copies because file positions are changed below, and the live entries must
          // still point into the old file.
          ze.copy((ZipEntry)mZipEntries.get(tempString));
          newZipEntries.put(tempString, ze);

        }

        // Add the new entries, overwriting the old files.
        for (int x = 0; x < filenames.length; x++)
        {
          // Remove old zip entry of the same name.
          ze = (_ZipEntry)getEntry(filenames[x], newZipEntries);
          if (ze != null)
          {
            // An existing entry with this name is dropped even when no replacement is given, which
            // is how entries are deleted.
            newZipEntries.remove(filenames[x]);
          }

          // Make sure we've been given a replacement.
          if (fileData[x] != null)
          {
            ze = new _ZipEntry(filenames[x]);
            ze.setFlags(UTF8_STRING);
            ze.setMethod(DEFLATED);
            ze.setCrc(0);
            ze.setCompressedSize(0);
            ze.setSize(0);
            // The current time becomes the entry's timestamp. CRC and sizes stay 0 until
            // compressStream() fills them in.
            ze.setTime(new Date().getTime());  // Dummy time
            ze.setExtraData(new byte[0]);
            dataProviders.addElement(fileData[x]);
            zipEntriesToAppend.addElement(ze);
          }
        }

        // Create a list of sections that must be copied from the original file
        // into the new file.
        int pos;
        ProgressChunks chunks = new ProgressChunks(progress);

        // Chunks for files already in the Zip file.
        e = newZipEntries.keys();
        while (e.hasMoreElements())
        {
          ze = (_ZipEntry)newZipEntries.get((String)e.nextElement());
          chunks.addChunk(ze.getCompressedSize());
        }

        // Chunks for the files we're appending.
        for (int x = 0; x < zipEntriesToAppend.size(); x++)
        {
          ze = (_ZipEntry)zipEntriesToAppend.elementAt(x);
          final ZipEntry ze2 = (ZipEntry)mZipEntries.get(ze.getName());
          // Progress weight is the replaced entry's old compressed size, or 0 for a name that is
          // new.
          chunks.addChunk((ze2 != null ? ze2.getCompressedSize() : 0));
        }

        // Copy local contents (data plus local header) of entries already in
        // the Zip file into the new one.
        pos = 0;

        // Now copy them.
        e = newZipEntries.keys();
        while (e.hasMoreElements())
        {
          ze = (_ZipEntry)newZipEntries.get((String)e.nextElement());

          localHeaderStarts.put(ze.getName(), new Integer(pos));

          // Write the Local Header.
          pos += writeLocalHeader(ze, ostream);

          // Copy the data.
          moveCompressedBytes(ze.getFilePos(), ze.getCompressedSize(), ostream, chunks);
          // This must follow moveCompressedBytes(), which still reads from the old position. From
          // here on the entry points at its data in the new file.
          ze.setFilePos(pos);
          pos += ze.getCompressedSize();
          chunks.moveToNext();
        }

        // Append the new entries to the end of the Zip file.
        for (int x = 0; x < zipEntriesToAppend.size(); x++)
        {
          ze = (_ZipEntry)zipEntriesToAppend.elementAt(x);
          localHeaderStarts.put(ze.getName(), new Integer(pos));
          // Compression runs before the header is written because the header needs the CRC and
          // sizes that compressStream() sets.
          byte[] compressedFile = compressStream((FileData)dataProviders.elementAt(x), ze);

          // Write the local header.
          pos += writeLocalHeader(ze, ostream);

          // Write the compressed data.
          ze.setFilePos(pos);
          // Only the first getCompressedSize() bytes of the returned array are data.
          ostream.write(compressedFile, 0, ze.getCompressedSize());
          pos += ze.getCompressedSize();

          // Add the new zip entry to the list.
          newZipEntries.put(ze.getName(), ze);
          chunks.moveToNext();
        }

        // Write Central Directory Entries, and the Central
        // Directory Headers.
        final int centralDirStart = pos;
        int centralDirSize = 0;
        e = newZipEntries.keys();
        while (e.hasMoreElements())
        {
          String tempStr = (String)e.nextElement();
          // Every key in newZipEntries has a start offset recorded above, so the unboxing never
          // sees null.
          centralDirSize += writeCentralDirectoryHeader((ZipEntry)newZipEntries.get(tempStr),
                                                        (Integer)localHeaderStarts.get(tempStr),
                                                        ostream);
        }
        pos += centralDirSize;

        // Write the end of central directory entry.
        pos += writeEndOfCentralDirectory(newZipEntries.size(), centralDirSize, centralDirStart, ostream);
        ostream.flush();
        ostream.close();

        // Validate
        if (pos != newFile.getSize())
        {
          throw new QuaneTroException("File size is wrong in ZipArchive::addFiles()");
        }
        newFile.close(false);

        if (tempFilename != null)
        {
          // Since we were writing to a temporary file, we must now delete
          // the old file and rename the new one.
          mFile.close(true);
          FileUtils.renameFile(tempFilename, FileUtils.getBasename(outputFile));
        }
        else
        {
          mFile.close(false);
        }

        mZipEntries = newZipEntries;
        mFilename = outputFile;
        // From here the object refers to outputFile, even when that is not the file that was
        // opened.
        mFile.open(mFilename, false);
      }
      catch (final Throwable e)
      {
        throw new DocsToGoException(e);
      }
    }
    else
    {
      throw new QuaneTroException("Can't edit Read Only File!");
    }
  }

  // Retrieve the uncompressed contents of a file from the Zip, based on the
  // name of the file.
  public InputStream getFileBytes(final String name)
  {
    try
    {
      final ZipEntry zipEntry = getEntry(name);
      if (zipEntry == null)
      {
        throw new DocsToGoException(DocsToGoErrors.MISSING_ZIP_ARCHIVE_ENTRY);
      }
      return getFileBytes(zipEntry);
    }
    catch (final Throwable e)
    {
      throw new DocsToGoException(e);
    }
  }

  // Retrieve the uncompressed contents of a file from the Zip, based on a
  // ZipEntry object for the file.
  public InputStream getFileBytes(final ZipEntry zipEntry)
  {
    try
    {
      // Encrypted entries cannot be read; they raise an exception.
      if ((zipEntry.getFlags() & ENCRYPTED) == 0)
      {
        InputStream instream;

        instream = new ZipArchiveInputStream(this, zipEntry,
                                             zipEntry.getCompressedSize());
        // Stored entries, method 0, are returned as raw bytes.
        if ((zipEntry.getMethod() & DEFLATED) != 0)
        {
          // The stream has been compressed.  We must wrap it in an
          // inflating stream.
          instream = new DZLibInputStream(instream, true);
        }

        return instream;
      }
      else
      {
        throw new DocsToGoException(DocsToGoErrors.ENCRYPTED_ZIP_ARCHIVE_ENTRY);
      }
    }
    catch (final Throwable e)
    {
      throw new DocsToGoException(e);
    }
  }

  // Get the name of the Zip file.
  public String getName()
  {
    return mFilename;
  }

  // Get the number of entries in the Zip.
  public int size()
  {
    return mZipEntries.size();
  }

  // Parse the Zip headers and initialize values.
  private void init() throws IOException
  {
    // Only local headers are read, walking forward from offset 0. The first record with another
    // signature, normally the central directory, ends the walk, and the central directory itself
    // is never parsed.
    final DataBuffer db = new DataBuffer(false);
    int amtRead;
    int currOffset = 0;

    // Get the ZipEntry classes for each of the file in the Zip.  We walk
    // through the local headers and stop at the central directory, if
    // it exists.
    db.setLength(LOCAL_FILE_HEADER_LEN);
    amtRead = mFile.read(currOffset, db.getArray(), 0, LOCAL_FILE_HEADER_LEN);
    currOffset += amtRead;
    while (db.readInt() == LOCAL_FILE_HEADER)
    {
      // On to the next Local Header.
      final int version = db.readShort();
      if (version <= MAX_VERSION)
      {
        int extraLen;
        int nameLen;
        final _ZipEntry zipEntry = new _ZipEntry();
        String name;
        byte[] bytes;

        zipEntry.setFlags(db.readShort());
        zipEntry.setMethod(db.readShort());
        // Java evaluates arguments left to right, so this takes the time field and then the date
        // field, in the order they appear in the header.
        zipEntry.setTime(zipDateTimeToLongTime(db.readShort(),
                                               db.readShort()));
        zipEntry.setCrc(db.readInt());
        zipEntry.setCompressedSize(db.readInt());
        zipEntry.setSize(db.readInt());
        // One encrypted entry makes the whole archive read-only, and addFiles() will then refuse
        // to run.
        if (! mReadOnly && (zipEntry.getFlags() & ENCRYPTED) != 0)
        {
          mReadOnly = true;
        }
        nameLen = db.readShort();
        extraLen = db.readShort();

        // Read the filename.
        bytes = new byte[nameLen];
        amtRead = mFile.read(currOffset, bytes, 0, nameLen);
        currOffset += amtRead;
        name = new String(bytes,
                          ((zipEntry.getFlags() & UTF8_STRING) == 0
                           ? "US-ASCII" : "UTF-8"));

        // Read the extra data.
        bytes = new byte[extraLen];
        amtRead = mFile.read(currOffset, bytes, 0, extraLen);
        currOffset += amtRead;

        zipEntry.setName(name);
        zipEntry.setExtraData(bytes);
        // The entry's position is the start of its data, after the name and extra field, not the
        // start of its header.
        zipEntry.setFilePos(currOffset);

        // Don't add directory entries since we will create these implicitly.
        if (name.charAt(name.length() - 1) != '/')
        {
          mZipEntries.put(name, zipEntry);

          // Move to the next Local File Header.
          if ((zipEntry.getFlags() & DATA_DESCRIPTORS) != 0)
          {
            throw new IOException("Data Descriptors not supported!");
          }
          else
          {
            currOffset += zipEntry.getCompressedSize();
          }
        }

        amtRead = mFile.read(currOffset, db.getArray(), 0, LOCAL_FILE_HEADER_LEN);
        currOffset += amtRead;
        db.setPosition(0);
      }
      else
      {
        throw new QuaneTroException("Unsupported Zip File Version!");
      }
    }
  }

  // Locate the ZipEntry class for a specific file, based on the file name.
  private static ZipEntry getEntry(String filename, Hashtable zipEntries)
  {
    ZipEntry zipEntry = null;

    // A null name returns null rather than passing null to the Hashtable.
    if (filename != null)
    {
      zipEntry = (ZipEntry)zipEntries.get(filename);
    }

    return zipEntry;
  }

  // Compress a stream and return the compressed buffer.  We'll also fill in
  // the ZipEntry sizes and CRC.
  private static byte[] compressStream(FileData data, _ZipEntry ze) throws IOException
  {
    // The whole compressed entry is held in memory.
    final NoCopyByteArrayOutputStream bstream = new NoCopyByteArrayOutputStream();
    final ZLibOutputStream zstream = new ZLibOutputStream(bstream, true, -1, 9);
    int uncompressedSize = 0;
    // CRC-32 starts at all ones and is complemented at the end. For empty input crc stays -1 and
    // ~(-1) = 0, which is the CRC-32 of no data.
    int crc = -1;

    if (data.inputStream != null)
    {
      final byte[] tempBuffer = ByteArrayPool.getByteArray(65536);

      // Read the entire stream and compress it.
      while (true)
      {
        final int read = data.inputStream.read(tempBuffer);
        if (read < 0)
        {
          break;
        }

        crc = CRC32.update(crc, tempBuffer, 0, read);
        zstream.write(tempBuffer, 0, read);
        uncompressedSize += read;
      }
      ByteArrayPool.releaseByteArray(tempBuffer);
    }
    else
    {
      // Let the callback write the data and compress it.
      final ZipArchiveOutputStream out = new ZipArchiveOutputStream(zstream);
      data.callbackObject.writeUncompressedFileData(out, ze.getName(), data.callbackData);
      // The callback's stream also starts its CRC at -1, so it gets the same complement below.
      crc = out.getCRC();
      uncompressedSize = out.getNumBytesWritten();
    }

    zstream.flush();
    zstream.close();
    final byte[] result = bstream.getByteArray();

    ze.setSize(uncompressedSize);
    ze.setCompressedSize(bstream.size());
    ze.setCrc(~crc);
    return result;
  }

  // Move a given region of bytes to a OutputStream.
  private void moveCompressedBytes(int filePos, int length,
                                   OutputStream outputStream,
                                   ProgressCallback progress) throws IOException
  {
    // Copies in pieces of up to 64K. A read that returns nothing before length bytes arrive raises
    // EOFException instead of looping forever.
    int amtToRead = length;
    int amtRead;
    int currOffset = filePos;
    final byte[] tempBuffer = ByteArrayPool.getByteArray(65536);

    while (amtToRead > 0)
    {
      amtRead = mFile.read(currOffset, tempBuffer, 0,
                           Math.min(tempBuffer.length, amtToRead));
      if (amtRead <= 0)
      {
        throw new EOFException();
      }

      outputStream.write(tempBuffer, 0, amtRead);
      amtToRead -= amtRead;
      currOffset += amtRead;
      // This is the fraction of this region done so far. For example, length 100000 gives about
      // 0.655 after the first 65536 bytes. When length is 0 the loop is skipped, so there is no
      // division by zero.
      progress.updateProgress((float)(currOffset - filePos) / (float)length);
    }
    ByteArrayPool.releaseByteArray(tempBuffer);
  }

  // Write a Local Header for a file into the Zip.
  private static int writeLocalHeader(final ZipEntry ze,
                                      final OutputStream outputStream)
                                      throws IOException
  {
    final DataBuffer db = new DataBuffer(false);
    final String encoding = ((ze.getFlags() & UTF8_STRING) == 0
                             ? "US-ASCII" : "UTF-8");
    // New entries have the UTF8_STRING flag, so their names are encoded as UTF-8.
    final byte[] nameBytes = ze.getName().getBytes(encoding);

    db.writeInt(LOCAL_FILE_HEADER);
    db.writeShort(MAX_VERSION);
    db.writeShort(ze.getFlags());
    db.writeShort(ze.getMethod());
    db.writeShort(longTimeToZipTime(ze.getTime()));
    db.writeShort(longTimeToZipDate(ze.getTime()));
    db.writeInt(ze.getCrc());
    db.writeInt(ze.getCompressedSize());
    db.writeInt(ze.getSize());
    db.writeShort((short)nameBytes.length);
    db.writeShort((short)ze.getExtraData().length);
    db.write(nameBytes);
    db.write(ze.getExtraData());
    outputStream.write(db.getArray(), 0, db.getLength());
    return db.getLength();
  }

  // Write a Central Directory Header for a file in the Zip.
  private static int writeCentralDirectoryHeader(final ZipEntry ze,
                                                 final int localHeaderOffset,
                                                 final OutputStream outputStream)
                                                 throws IOException
  {
    final DataBuffer db = new DataBuffer(false);
    final String encoding = ((ze.getFlags() & UTF8_STRING) == 0
                             ? "US-ASCII" : "UTF-8");
    final byte[] nameBytes = ze.getName().getBytes(encoding);

    db.writeInt(CENTRAL_DIR_ENTRY);
    db.writeShort(MAX_VERSION);
    db.writeShort(MAX_VERSION);
    db.writeShort(ze.getFlags());
    db.writeShort(ze.getMethod());
    db.writeShort(longTimeToZipTime(ze.getTime()));
    db.writeShort(longTimeToZipDate(ze.getTime()));
    db.writeInt(ze.getCrc());
    db.writeInt(ze.getCompressedSize());
    db.writeInt(ze.getSize());
    db.writeShort((short)nameBytes.length);
    db.writeShort((short)ze.getExtraData().length);
    // These zeros are the file comment length, the disk number start, the internal attributes and
    // the 4-byte external attributes.
    db.writeShort(0); // Not used
    db.writeShort(0); // Not used
    db.writeShort(0); // Not used
    db.writeInt(0);   // Not used
    db.writeInt(localHeaderOffset);
    db.write(nameBytes);
    db.write(ze.getExtraData());
    outputStream.write(db.getArray(), 0, db.getLength());
    return db.getLength();
  }

  // Write the End of Central Directory.
  private static int writeEndOfCentralDirectory(final int numCentralDirEntries,
                                                final int sizeCentralDir,
                                                final int offsetToCentralDir,
                                                final OutputStream outputStream)
                                                throws IOException
  {
    final DataBuffer db = new DataBuffer(false);
    db.writeInt(END_OF_CENTRAL_DIR);
    db.writeShort(0); // Disk Number
    db.writeShort(0); // Disk with start of central dir
    db.writeShort(numCentralDirEntries); // Number entries on this disk
    db.writeShort(numCentralDirEntries); // Total number of entries
    db.writeInt(sizeCentralDir);
    db.writeInt(offsetToCentralDir);
    db.writeShort(0); // ZIP file comment length
    outputStream.write(db.getArray(), 0, db.getLength());
    return db.getLength();
  }

  // Convert from Date/Time as long to MS DOS specific time format.
  private static short longTimeToZipDate(final long time)
  {
    final Date date = new Date(time);
    // DOS date and time carry no time zone, so both directions use the default Calendar time zone.
    final Calendar cal = Calendar.getInstance();
    cal.setTime(date);

    final int year, month, day;
    day = cal.get(Calendar.DATE);
    month = cal.get(Calendar.MONTH) + 1; // DOS months are 1-12
    // Year 1980+n is stored as n in 7 bits, so it wraps after 127.
    year = (cal.get(Calendar.YEAR) - 1980) & 0x7F;  // Minus 1980

    return (short)(year << 9 & 0xfe00 |
                   month << 5 & 0x1e0 |
                   day & 0x1f);
  }

  private static short longTimeToZipTime(final long time)
  {
    final Date date = new Date(time);
    final Calendar cal = Calendar.getInstance();
    cal.setTime(date);

    final int hours, mins, secs;
    hours = cal.get(Calendar.HOUR_OF_DAY);
    mins = cal.get(Calendar.MINUTE);
    // Seconds are kept in 5 bits as halves. For example, 13:45:59 becomes (13<<11)|(45<<5)|29 =
    // 28093. Hours from 16 upward set the top bit, so the short is negative, but only the bits
    // matter.
    secs = (cal.get(Calendar.SECOND) / 2);

    return (short)(hours << 11 & 0xf800 |
                   mins << 5 & 0x7e0 |
                   secs & 0x1f);
  }

  // Convert from MS DOS specific date/time to long full date/time.
  private static long zipDateTimeToLongTime(final short zipTime, final short zipDate)
  {
    final int day, month, year, sec, min, hrs;
    day = zipDate & 0x1f;
    // The masks undo the sign extension of a negative short.
    month = (zipDate >> 5) & 0xf;
    year = ((zipDate >> 9) & 0x7F) + 1980;  // Add 1980

    sec = (zipTime & 0x1f) * 2;   // Only accurate to every 2 secs.
    min = (zipTime >> 5) & 0x3f;
    hrs = (zipTime >> 11) & 0x1f;

    final Calendar cal = Calendar.getInstance();
    cal.set(Calendar.DATE, day);
    cal.set(Calendar.MONTH, month - 1);
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.HOUR_OF_DAY, hrs);
    cal.set(Calendar.MINUTE, min);
    cal.set(Calendar.SECOND, sec);

    return cal.getTime().getTime();
  }

  /**
   * Synchronized so that reads from several entry streams do not interleave on mFile. fileOffset
   * is relative to the start of the entry's data.
   */
  synchronized int read(final ZipEntry entry, final int fileOffset,
                        final byte[] buffer, final int bufferOffset,
                        final int len)
  {
    return mFile.read(entry.getFilePos() + fileOffset, buffer,
                      bufferOffset, len);
  }

  /**
   * Setters are kept inside the archive, so callers see ZipEntry as read-only.
   */
  private static class _ZipEntry extends ZipEntry
  {
    // Constructor
    public _ZipEntry()
    {
      super();
    }

    // Constructor
    public _ZipEntry(String filename)
    {
      super(filename);
    }

    public void setCompressedSize(final int size)
    {
      mCompressedSize = size;
    }

    public void setCrc(final int crc)
    {
      mCrc32 = crc;
    }

    public void setMethod(final short method)
    {
      mMethod = method;
    }

    public void setFlags(final short flags)
    {
      mFlags = flags;
    }

    public void setName(final String filename)
    {
      mFilename = filename;
    }

    public void setSize(final int size)
    {
      mUncompressedSize = size;
    }

    public void setTime(final long time)
    {
      mModDateTime = time;
    }

    public void setExtraData(final byte[] data)
    {
      mExtraData = data;
    }

    public void setFilePos(final int filePos)
    {
      mFilePos = filePos;
    }
  }

  // Private Data Members
  private NativeFile mFile;
  private String mFilename;
  private Hashtable mZipEntries;
  private boolean mReadOnly;
}

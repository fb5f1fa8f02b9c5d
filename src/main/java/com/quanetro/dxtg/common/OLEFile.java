/*
 * Reads and writes OLE compound files, which hold a 512-byte header followed by 512-byte sectors
 * linked through a FAT, with small streams packed into 64-byte mini sectors inside a mini stream
 * owned by the root entry. In read mode, open parses the header, follows the DIF chain to collect
 * every FAT sector, then loads the FAT, the directory and the mini FAT, and readStream resolves
 * each stream's sector list on first use. In create mode a default header is written first, then
 * callers alternate addDirectoryEntry and writeStream: full-sector data is appended to the file at
 * once, while mini-stream data is buffered in memory. finalize_file appends the DIF, FAT,
 * directory, mini FAT and mini stream sectors, rewrites the header in place and reopens the file
 * for reading. All file I/O goes through read and write, which keep mFilePos in step with the open
 * stream.
 */
package com.quanetro.dxtg.common;

import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.FileInputStream;
import com.quanetro.dxtg.common.glue.FileOutputStream;
import com.quanetro.dxtg.common.glue.IntStack;
import com.quanetro.dxtg.common.glue.IntVector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Stack;
import java.util.Vector;

public class OLEFile
{
    /**
     * First four bytes of the signature that begins a compound file header.
     */
    public static final byte[]  OLE_SIGNATURE = { (byte)0xD0, (byte)0xCF, (byte)0x11, (byte)0xE0 };

    /**
     * 4096 bytes; writeStream refuses to let a mini-sector stream reach this size.
     */
    public static final int  DEFAULT_MINI_SECTOR_CUTOFF    = 0x1000;

    private static final int MINI_SECTOR_SIZE     = 0x40; // 64
    private static final int SECTOR_SIZE          = 0x200;// 512
    private static final int HEADER_SIZE          = 0x200;// 512
    /**
     * 512 / 4 = 128 four-byte sector indexes fit in one FAT or mini FAT sector.
     */
    private static final int INDEXES_PER_FAT_SECTOR  = (SECTOR_SIZE / 4);
    /**
     * (512 - 4) / 4 = 127 FAT sector indexes per DIF sector, because the last four bytes hold the
     * index of the next DIF sector.
     */
    private static final int INDEXES_PER_DIF_SECTOR  = (SECTOR_SIZE - 4) / 4;
    /**
     * Each directory entry takes 128 bytes, so 512 / 128 = 4 entries per sector; the empty-entry
     * branch of writeDirectoryEntry writes exactly 128 bytes.
     */
    private static final int ENTRIES_PER_DIR_SECTOR = 4;

    /**
     * Negative values stored in FAT chains in place of a next-sector index; every chain walk here
     * stops at the first negative value.
     */
    static final int         END_OF_CHAIN =  -2;
    private static final int FREE_SECT    =  -1;
    private static final int FAT_SECT     =  -3;
    private static final int DIF_SECT     =  -4;

    /**
     * Values of OLEDirectoryEntry.mse; only the stream and root types change how this class
     * handles an entry.
     */
    private static final int DIRECTORY_TYPE_INVALID    = 0;
    private static final int DIRECTORY_TYPE_STORAGE    = 1;
    private static final int DIRECTORY_TYPE_STREAM     = 2;
    private static final int DIRECTORY_TYPE_LOCK_BYTES = 3;
    private static final int DIRECTORY_TYPE_PROPERTY   = 4;
    private static final int DIRECTORY_TYPE_ROOT       = 5;

    private static final int DVZ_SKIPPED = -5;

    /**
     * File currently open; read reopens it when it must move backwards, and close sets it to null.
     */
    private File                  mFile;
    /**
     * Byte offset of the open input or output stream; read and write update it after each call,
     * and write requires it to equal the requested position.
     */
    private int                   mFilePos;
    private InputStream           mInputStream;
    private OutputStream          mOutputStream;
    /**
     * Scratch sector shared by the parse and write helpers; each helper reloads it with setData or
     * clears it with setLength(0) before use.
     */
    private byte[]                mCurrSectorBytes;
    private DDataBuffer           mCurrSector;
    private OLEHeader             mHeader;
    /**
     * File sector numbers of the FAT sectors: in read mode the first 109 come from the header and
     * the rest from DIF sectors; in create mode finalizeFatChain fills it.
     */
    private IntVector             mFatSectorIndexes;
    /**
     * The FAT: element n holds the sector that follows sector n in its chain, or a negative
     * marker.
     */
    private IntVector             mFatChain;
    /**
     * Mini FAT with the same layout as mFatChain, but it indexes 64-byte mini sectors inside the
     * mini stream.
     */
    private IntVector             mMiniFatChain;
    /**
     * OLEDirectoryEntry objects in file order; an element's position is the stream index used by
     * the public methods and the value stored in sid fields.
     */
    protected Vector              mDirectory;
    /**
     * File sectors that make up the mini stream, taken from the root entry's chain on the first
     * mini-stream read.
     */
    private IntVector             mMiniStreamSectors;
    /**
     * Per-directory-entry caches filled by loadStreamSectors: the sector list of each stream and
     * whether it lives in the mini stream.
     */
    private IntVector[]           mStreamSectors;
    private boolean[]             mUsesMiniStream;
    private byte[]                mZeroBuffer;
    /**
     * Create mode only: the concatenated, 64-byte-padded data of every mini-sector stream, written
     * out as the root entry's stream at finalize time.
     */
    private DDataBuffer           mNewMiniStream;
    private boolean               mNewStreamUsesMiniStream;
    /**
     * Indexes of the entries reachable through the root's child sibling tree; built on the first
     * getStreamIndex call.
     */
    private IntVector             mRootDirectoryIndexes;
    
    public static final int OPEN_MODE_READ_ONLY     = 0;
    public static final int OPEN_MODE_CREATE        = 1;
    
    private int                   mOpenMode   = OPEN_MODE_READ_ONLY;

    /**
     * Any mode other than OPEN_MODE_READ_ONLY is handled as create. On any failure the streams are
     * released and the cause is rethrown wrapped in DocsToGoException.
     */
    public void open(String filename, int mode) 
    {
        try {
            // Resets every field so the same object can be opened again.
            init();
            mOpenMode = mode;
            if (mOpenMode == OPEN_MODE_READ_ONLY) {
                loadInputStream(filename);
                parseHeader();
                parseMetaData();
            }
            else {  // OPEN_MODE_CREATE
                loadOutputStream(filename);
                // The placeholder header fills bytes 0 to 511, so stream data written next starts
                // at sector 0; finalize_file overwrites it with the real values.
                mHeader.fillInDefaults();
                writeHeader(false);
            }
        }
        catch (Throwable t) {
            close();
            throw new DocsToGoException(t);
        }
    }


    private void init() 
    {
        mOpenMode               = OPEN_MODE_READ_ONLY;
        mFile                   = null;
        mInputStream            = null;
        mOutputStream           = null;
        mCurrSectorBytes        = new byte[SECTOR_SIZE];
        mCurrSector             = new DDataBuffer(false);
        mHeader                 = new OLEHeader();
        mFatSectorIndexes       = new IntVector();
        mFatChain               = new IntVector();
        mMiniFatChain           = new IntVector();
        mDirectory              = new Vector();
        mMiniStreamSectors      = null;
        mStreamSectors          = null;
        mUsesMiniStream         = null;
        // Source of zero padding: sector fills take up to 512 bytes, and short full-sector streams
        // are padded up to the header's mini-sector cutoff.
        mZeroBuffer             = new byte[4096];
        mFilePos                = 0;
        mNewStreamUsesMiniStream = false;
        mNewMiniStream          = new DDataBuffer();
        mRootDirectoryIndexes   = null;
    }


    /**
     * Does nothing unless in create mode. The last stream must be closed before writeMetaData, so
     * that its FAT entries exist, and the header can only be rewritten after finalizeFatChain has
     * set csectFat, sectDirStart and the DIF and mini FAT fields. Afterwards the object is in read
     * mode, with fresh per-stream caches and the in-memory FAT, mini FAT and directory reused.
     */
    public void finalize_file() throws IOException 
    {
        if (mOpenMode == OPEN_MODE_CREATE) {
            finalizeLatestStream();
            writeMetaData();
            writeHeader(true);  // overwrite updated version
            mNewMiniStream = null;

            mDirectory.trimToSize();
            mFatSectorIndexes.trimToSize();
            mFatChain.trimToSize();
            mMiniFatChain.trimToSize();

            mOpenMode      = OPEN_MODE_READ_ONLY;

            if (mOutputStream != null) { 
                mOutputStream.close();
                mOutputStream = null;
            }
            if (mInputStream != null) { 
                mInputStream.close();
            }

            // The new input stream starts at byte 0, which is why mFilePos is reset to match what
            // read expects.
            mInputStream   = new FileInputStream(mFile);
            mFilePos       = 0;
            mStreamSectors = new IntVector[mDirectory.size()];
            mUsesMiniStream = new boolean[mDirectory.size()];
            mRootDirectoryIndexes   = null;
        }
    }


    public int getFilePosition() throws IOException 
    {
        return mFilePos;
    }


    /**
     * Closes whichever streams are open, renames the file inside its parent directory, and refuses
     * if the target already exists. It then reopens input from the start, or output in append
     * mode.
     */
    public void rename(String filename) throws IOException 
    {
        boolean r;
        boolean hadInput = false;
        boolean hadOutput = false;
        if (mFile == null) 
            throw new DocsToGoException(DocsToGoErrors.NO_OLE_FILE_TO_RENAME);
        
        if (mInputStream != null) { 
            hadInput = true;
            mInputStream.close();
            mInputStream = null;
        }
        if (mOutputStream != null) { 
            hadOutput = true;
            mOutputStream.close();
            mOutputStream = null;
        }

        String target = mFile.getParent() + '/' + filename;
        File dest = new File(target);
        if (dest.exists()) {
            throw new DocsToGoException("renaming to existing file in OLEFile::rename()");
        }
        
        r = mFile.renameTo(dest);

        if (!r) throw new DocsToGoException("failed to rename file in OLEFile::rename()");

        mFile = new File(target);
        if (!mFile.exists()) {
            throw new DocsToGoException("failed to rename file in OLEFile::rename()");
        }

        if (hadInput) {
            mInputStream = new FileInputStream(mFile);
        }
        else if (hadOutput) {
            mOutputStream = new FileOutputStream(mFile, true);
        }
        
        // An append stream continues at the end of the file, which equals the old mFilePos, so
        // only a reopened input stream restarts at 0.
        if (!hadOutput) mFilePos = 0;
    }

    /**
     * Switches reading to another file without parsing it; the header, FAT and directory already
     * in memory are used for the new file.
     */
    public void repoint(String filename)
    {
        try {
            close(); 
            loadInputStream(filename);
            mOpenMode = OPEN_MODE_READ_ONLY;
        }
        catch (Throwable t) {
            close();
            throw new DocsToGoException(t);
        }
    }

    /**
     * An IOException while closing is swallowed, so close can be called from failure paths without
     * throwing.
     */
    public void close() 
    {
        try {
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
            if (mFile != null) {
                mFile = null;
            }
        }
        catch (IOException exc) {}
    }


    /**
     * Scans the directory in order and returns the first stream entry whose name field starts with
     * the given characters and which is reachable from the root, or -1 if there is none. The
     * reachable set is built once and reused.
     */
    public int getStreamIndex(String name) 
    {
        int rval = -1;

        char[] nameChars = name.toCharArray();

        if (mRootDirectoryIndexes == null) {
            populateRootDirectoryIndexes();
        }
        
        for (int i = 0; i < mDirectory.size(); ++i) {
            OLEDirectoryEntry entry = (OLEDirectoryEntry)mDirectory.elementAt(i);
            if (entry.mse == DIRECTORY_TYPE_STREAM) {
                if (Arrays.equals(entry.ab, 0, 
                                  nameChars, 0,
                                  nameChars.length)) 
                {
                    // A stream of the same name may sit in a storage
                    // that is not reachable through the root.
                    if (mRootDirectoryIndexes.indexOf(i) != -1) {
                        rval = i;
                        break;
                    }
                }
            }
        }

        return rval;
    }


    /**
     * Size in bytes as recorded in the directory entry; nothing checks the index, so an invalid
     * one fails in Vector.elementAt.
     */
    public int getStreamSize(int streamIndex) 
    {
        return ((OLEDirectoryEntry)mDirectory.elementAt(streamIndex)).ulSize;
    }

    private int getStreamStartSectorIndex(int streamIndex) 
    {
        return ((OLEDirectoryEntry)mDirectory.elementAt(streamIndex)).sectStart;
    }


    /**
     * Copies up to numBytes bytes starting at streamOffset into buffer and returns the count
     * copied, which is smaller when the request runs past the end of the stream. It works only in
     * read mode, loads the stream's sector list on first use, and reads from the mini stream or
     * from full sectors depending on where the stream lives.
     */
    public synchronized int readStream(int streamIndex, int streamOffset,
                            byte[] buffer, int bufferOffset, int numBytes) throws IOException 
    {
        int streamSize    = getStreamSize(streamIndex);
        int bytesReadIn   = 0;
        int miniSectorPos = 0;

        if (mOpenMode != OPEN_MODE_READ_ONLY) {
            throw new DocsToGoException(DocsToGoErrors.INVALID_OLE_OPEN_MODE_FOR_READING);
        }
        
        if (mStreamSectors[streamIndex] == null) {
            loadStreamSectors(streamIndex);
        }
        
        // Clamps the request to the stream's end; for example, offset 900, 200 bytes and size 1000
        // become 100 bytes.
        if (streamOffset + numBytes > streamSize) {
            numBytes -= (streamOffset + numBytes) - streamSize;
        }

        if (mUsesMiniStream[streamIndex]) {
            if (mMiniStreamSectors == null) {
                loadMiniStreamSectors();
            }

            IntVector streamSectors = mStreamSectors[streamIndex];

            // With a mini shift of 6, offset 200 gives logical mini sector 3 and an offset of 200
            // % 64 = 8 within it.
            int logicalIndex = (streamOffset >> mHeader.uMiniSectorShift);
            int miniSectorIndex = streamSectors.elementAt(logicalIndex);

            int offset = streamOffset % MINI_SECTOR_SIZE;

            while (miniSectorIndex >= 0 && bytesReadIn < numBytes) {
                // Converts a mini sector number into a file sector of the mini stream by dividing
                // by 8 mini sectors per sector (shift 9 - 6 = 3). Mini sector 11 lies in mini
                // stream sector 1 at byte 11 % 8 * 64 = 192, plus the in-sector offset.
                int logicalSector = miniSectorIndex >> (mHeader.uSectorShift 
                                                      - mHeader.uMiniSectorShift);
                int sector = mMiniStreamSectors.elementAt(logicalSector);
                miniSectorPos = miniSectorIndex % 8 * MINI_SECTOR_SIZE + offset;
                
                int bytesToRead = Math.min(MINI_SECTOR_SIZE - offset, 
                                           numBytes - bytesReadIn);

                this.read(getSectorPos(sector) + miniSectorPos, buffer, 
                          bufferOffset + bytesReadIn, bytesToRead);
                bytesReadIn += bytesToRead;

                // The next chain entry is fetched only while more bytes are wanted, so the list is
                // never read past the stream's last sector.
                if (bytesReadIn < numBytes) {
                    miniSectorIndex = streamSectors.elementAt(++logicalIndex);
                }

                offset = 0;
            }
        }
        else {
            IntVector streamSectors = mStreamSectors[streamIndex];
            int logicalIndex = streamOffset >> mHeader.uSectorShift;
            int startSectorIndex = streamSectors.elementAt(logicalIndex);
            int offset = streamOffset % SECTOR_SIZE;
            int sectorIndex = startSectorIndex;

            while (sectorIndex >= 0 && bytesReadIn < numBytes) {
                int sectorCount = 0;
                // Starts at -offset so the first sector adds only its tail. The inner loop merges
                // runs of consecutive file sectors into one read: for sectors [5, 6, 9], offset
                // 100 and 1000 bytes, it reads 924 bytes from sector 5 and then 76 from sector 9.
                int bytesToRead = -offset;
                while (sectorIndex == startSectorIndex + sectorCount 
                      && bytesReadIn + bytesToRead < numBytes) 
                {
                    ++sectorCount;
                    bytesToRead += SECTOR_SIZE;
                    if (bytesReadIn + bytesToRead < numBytes) {
                        sectorIndex = streamSectors.elementAt(++logicalIndex);
                    }
                }

                // Trims the last sector of a run so that exactly numBytes are copied in total.
                if (bytesReadIn + bytesToRead > numBytes) {
                    bytesToRead -= (bytesReadIn + bytesToRead) - numBytes;
                }

                this.read(getSectorPos(startSectorIndex) + offset, buffer,
                          bufferOffset + bytesReadIn, bytesToRead);

                bytesReadIn += bytesToRead;
                startSectorIndex = sectorIndex;
                offset = 0;
            }
        }

        return bytesReadIn;
    }


    public int getDirectoryCount() 
    {
        return mDirectory.size();
    }


    /**
     * Copies into the caller's object, so later changes to it leave the directory unchanged.
     */
    public void getDirectoryEntry(int index, OLEDirectoryEntry entry) 
    {
        entry.copy((OLEDirectoryEntry)mDirectory.elementAt(index));
    }


    /**
     * Create mode only. It first closes the chain of the previous last entry, so each stream's
     * data must be written with writeStream right after its entry is added, before the next entry.
     * A stream's sectStart is the next free index of its chain; this matches the file because
     * every closed stream is padded to whole sectors and adds one chain entry per sector. The
     * root's real start is set in finalizeFatChain. A parentIndex of -1 leaves the entry unlinked.
     */
    public void addDirectoryEntry(OLEDirectoryEntry entry, boolean useMiniSectors,
                                  int parentIndex) throws IOException 
    {
        OLEDirectoryEntry newEntry = new OLEDirectoryEntry();
        
        if (mOpenMode != OPEN_MODE_CREATE) {
            throw new DocsToGoException(DocsToGoErrors.INVALID_OLE_OPEN_MODE_FOR_WRITING);
        }

        finalizeLatestStream();

        mNewStreamUsesMiniStream = useMiniSectors;

        newEntry.copy(entry);

        if (entry.mse == DIRECTORY_TYPE_STREAM) {
            if (useMiniSectors) {
                newEntry.sectStart = mMiniFatChain.size();
            }
            else { // from fat
                newEntry.sectStart = mFatChain.size();
            }
            newEntry.ulSize    = 0;
        }
        else if (entry.mse == DIRECTORY_TYPE_ROOT) {
            newEntry.sectStart = END_OF_CHAIN;
            newEntry.ulSize    = 0;
        }

        mDirectory.addElement(newEntry);

        if (parentIndex != -1) {
            sortLatestDirectoryEntry(parentIndex);
        }
    }


    /**
     * Inserts the newest entry into its parent's sibling tree as an unbalanced binary search tree,
     * going left when compare returns less than 0 and right otherwise, so equal names go right.
     * Only links equal to -1 count as empty, and the new entry keeps whatever sibling links were
     * copied from the caller's entry.
     */
    private void sortLatestDirectoryEntry(int parentIndex) 
    {
        int newEntryIndex = mDirectory.size() - 1;
        OLEDirectoryEntry newEntry = (OLEDirectoryEntry)mDirectory.elementAt(newEntryIndex);
        OLEDirectoryEntry prevEntry;
        OLEDirectoryEntry parentEntry = (OLEDirectoryEntry)mDirectory.elementAt(parentIndex);

        if (parentEntry.sidChild >= 0) {
            for (int i = parentEntry.sidChild; true; ) {
                prevEntry = (OLEDirectoryEntry)mDirectory.elementAt(i);
                if (OLEDirectoryEntry.compare(newEntry, prevEntry) < 0) 
                {
                    if (prevEntry.sidLeftSib == -1) {
                        prevEntry.sidLeftSib = newEntryIndex;
                        break;
                    }
                    else {
                        i = prevEntry.sidLeftSib;
                    }
                }
                else {
                    if (prevEntry.sidRightSib == -1) {
                        prevEntry.sidRightSib = newEntryIndex;
                        break;
                    }
                    else {
                        i = prevEntry.sidRightSib;
                    }
                }
            }
        }
        else {
            parentEntry.sidChild = newEntryIndex;
        }
    }


    /**
     * Appends bytes to the last directory entry, which must be a stream. Mini-stream data is
     * buffered in memory, while full-sector data goes straight to the file at the current end.
     */
    public void writeStream(byte[] buffer, int bufferOffset, int length) 
                            throws IOException 
    {
        if (mOpenMode != OPEN_MODE_CREATE) {
            throw new DocsToGoException(DocsToGoErrors.INVALID_OLE_OPEN_MODE_FOR_WRITING);
        }
        
        if (mDirectory.isEmpty()) {
            throw new DocsToGoException(DocsToGoErrors.INVALID_OLE_DIRECTORY_FOR_WRITING);
        }
        
        OLEDirectoryEntry entry = (OLEDirectoryEntry)mDirectory.lastElement();

        if (entry.mse != DIRECTORY_TYPE_STREAM) {
            throw new DocsToGoException(DocsToGoErrors.INVALID_OLE_DIRECTORY_FOR_WRITING);
        }
        
        if (mNewStreamUsesMiniStream) {
            // The limit is on the running total, so a stream that reaches 4096 bytes across
            // several calls is refused on the call that reaches it.
            if (entry.ulSize + length >= DEFAULT_MINI_SECTOR_CUTOFF) {
                throw new DocsToGoException(DocsToGoErrors.INVALID_OLE_MINI_STREAM_FOR_WRITING);
            }
            mNewMiniStream.write(buffer, bufferOffset, length);
        }
        else { // full sector stream
            write(mFilePos, buffer, bufferOffset, length);
        }

        entry.ulSize += length;
    }

    /**
     * Closes the last entry's data if it is a stream, by padding it and appending its chain. A
     * zero-length stream gets END_OF_CHAIN as its start and no chain entries.
     */
    private void finalizeLatestStream() throws IOException 
    {
        OLEDirectoryEntry currEntry = null;
        int writeSize = 0;

        if (!mDirectory.isEmpty())
            currEntry = (OLEDirectoryEntry)mDirectory.lastElement();

        if (currEntry != null) {
            if (currEntry.mse == DIRECTORY_TYPE_STREAM) {
                if (currEntry.ulSize != 0) {
                    int sectorCount;

                    if (mNewStreamUsesMiniStream) {
                        if (currEntry.ulSize % MINI_SECTOR_SIZE != 0) {
                            // Pads to a 64-byte boundary, so the next mini stream starts at mini
                            // sector mMiniFatChain.size(). For example, 130 bytes get 62 zeros and
                            // (129 >> 6) + 1 = 3 chain entries: start + 1, start + 2,
                            // END_OF_CHAIN.
                            writeSize = MINI_SECTOR_SIZE - currEntry.ulSize % MINI_SECTOR_SIZE;
                            mNewMiniStream.write(mZeroBuffer,0,writeSize);
                        }

                        sectorCount = ((currEntry.ulSize - 1) 
                                        >> mHeader.uMiniSectorShift) + 1;

                        for (int i = 1; i < sectorCount; ++i) {
                            mMiniFatChain.addElement(currEntry.sectStart + i);
                        }

                        mMiniFatChain.addElement(END_OF_CHAIN);
                    }
                    else { // full sectors
                        // A full-sector stream smaller than the cutoff is padded up to it and its
                        // size raised to match. A reader, which picks the mini stream for sizes
                        // below the cutoff, then reads it from full sectors: 1000 bytes with a
                        // 4096 cutoff become 4096 bytes in 8 sectors.
                        if (currEntry.ulSize < mHeader.ulMiniSectorCutoff) {
                            writeSize = mHeader.ulMiniSectorCutoff - currEntry.ulSize;
                            currEntry.ulSize = mHeader.ulMiniSectorCutoff;
                        }
                        else if (currEntry.ulSize % SECTOR_SIZE != 0){
                            writeSize = SECTOR_SIZE - currEntry.ulSize % SECTOR_SIZE;
                        }

                        if (writeSize > 0) {
                            write(mFilePos, mZeroBuffer, 0, writeSize);
                        }

                        sectorCount = ((currEntry.ulSize - 1) 
                                         >> mHeader.uSectorShift) + 1;

                        for (int i = 1; i < sectorCount; ++i) {
                            mFatChain.addElement(currEntry.sectStart + i);
                        }

                        mFatChain.addElement(END_OF_CHAIN);
                    }
                }
                else {
                    currEntry.sectStart = END_OF_CHAIN;
                }
            }
        }
    }


    /**
     * On failure mFile is cleared before the exception is rethrown.
     */
    private void loadInputStream(String filename) throws IOException 
    {
        mFile = new File(filename);
        try {
            mInputStream = new FileInputStream(mFile);
            mFilePos = 0;
        }
        catch (IOException exc) {
            mFile = null;
            throw exc;
        }
    }


    /**
     * Replaces any existing file with an empty one and opens it for writing from byte 0.
     */
    private void loadOutputStream(String filename) throws IOException 
    {
        mFile = new File(filename);
        try {
            if (mFile.exists()) {
                mFile.delete();
            }
            mFile.createNewFile();
            mOutputStream = new FileOutputStream(mFile);
            mFilePos = 0;
        }
        catch (IOException exc) {
            mFile = null;
            throw exc;
        }
    }

    /**
     * Reads the first 512 bytes into mHeader field by field in file order, then reads the FAT
     * sector list that follows them up to the first negative entry. A header with no FAT sectors
     * or no directory start is rejected as corrupt.
     */
    private void parseHeader() throws IOException 
    {
        read(0, mCurrSectorBytes, 0, SECTOR_SIZE);
        mCurrSector.setData(mCurrSectorBytes, 0, SECTOR_SIZE);

        mCurrSector.read(mHeader.abSig);
        mCurrSector.read(mHeader.clid);
        mHeader.uMinorVersion   = mCurrSector.readShort();
        mHeader.uDllVersion     = mCurrSector.readShort();
        mHeader.uByteOrder      = mCurrSector.readShort();
        mHeader.uSectorShift    = mCurrSector.readShort();
        mHeader.uMiniSectorShift= mCurrSector.readShort();
        mHeader.usReserved      = mCurrSector.readShort();
        mHeader.ulReserved1     = mCurrSector.readInt();
        mHeader.ulReserved2     = mCurrSector.readInt();
        mHeader.csectFat        = mCurrSector.readInt();
        mHeader.sectDirStart    = mCurrSector.readInt();
        mHeader.signature       = mCurrSector.readInt();
        mHeader.ulMiniSectorCutoff=mCurrSector.readInt();
        mHeader.sectMiniFatStart= mCurrSector.readInt();
        mHeader.csectMiniFat    = mCurrSector.readInt();
        mHeader.sectDifStart    = mCurrSector.readInt();
        mHeader.csectDif        = mCurrSector.readInt();

        mFatSectorIndexes.ensureCapacity(mHeader.csectFat);
        
        // the header holds the first 109 FAT sector indexes
        for (int i = 0; i < OLEHeader.NUM_INITIAL_FAT_SECTORS; ++i) {
            int fatSectorIndex = mCurrSector.readInt();
            if (fatSectorIndex < 0) {
                break;
            }
            mFatSectorIndexes.addElement(fatSectorIndex);
        }
        if (mHeader.csectFat == 0 || mHeader.sectDirStart < 0) {
            throw new DocsToGoException(DocsToGoErrors.CORRUPT_OLE_FILE);
        }
    }


    /**
     * Builds the 512-byte header from mHeader, with at most 109 FAT sector indexes followed by
     * FREE_SECT for the unused slots. The first write must happen while mFilePos is 0.
     */
    private void writeHeader(boolean overwrite) throws IOException 
    {
        int numFatSectors = Math.min(mFatSectorIndexes.size(),OLEHeader.NUM_INITIAL_FAT_SECTORS);
        int numFreeSects  = OLEHeader.NUM_INITIAL_FAT_SECTORS - numFatSectors;

        mCurrSector.setLength(0);
        mCurrSector.write(mHeader.abSig);
        mCurrSector.write(mHeader.clid);
        mCurrSector.writeShort(mHeader.uMinorVersion);
        mCurrSector.writeShort(mHeader.uDllVersion);
        mCurrSector.writeShort(mHeader.uByteOrder);
        mCurrSector.writeShort(mHeader.uSectorShift);
        mCurrSector.writeShort(mHeader.uMiniSectorShift);
        mCurrSector.writeShort(mHeader.usReserved);
        mCurrSector.writeInt(mHeader.ulReserved1);
        mCurrSector.writeInt(mHeader.ulReserved2);
        mCurrSector.writeInt(mHeader.csectFat);
        mCurrSector.writeInt(mHeader.sectDirStart);
        mCurrSector.writeInt(mHeader.signature);
        mCurrSector.writeInt(mHeader.ulMiniSectorCutoff);
        mCurrSector.writeInt(mHeader.sectMiniFatStart);
        mCurrSector.writeInt(mHeader.csectMiniFat);
        mCurrSector.writeInt(mHeader.sectDifStart);
        mCurrSector.writeInt(mHeader.csectDif);
        for (int i = 0; i < numFatSectors; ++i) {
            mCurrSector.writeInt(mFatSectorIndexes.elementAt(i));
        }
        for (int i = 0; i < numFreeSects; ++i) {
            mCurrSector.writeInt(FREE_SECT);
        }

        if (overwrite) {
            // The output stream is closed so that the RandomAccessFile rewrite does not compete
            // with it. It is reopened in append mode afterwards, so mFilePos, which already sits
            // at the file's end, stays valid.
            mOutputStream.close();
            RandomAccessFile rafile = new RandomAccessFile(mFile, "rw");
            // rewrite the header past its first four bytes
            rafile.seek(4);
            // Writes 512 - 4 = 508 bytes, so the rewrite ends exactly at the header's end and
            // leaves sector data untouched.
            rafile.write(mCurrSector.getArray(), mCurrSector.getArrayStart() + 4, 508);
            rafile.getFD().sync();
            rafile.close();
            mOutputStream = new FileOutputStream(mFile, true);
        }
        else {
            write(0, mCurrSector.getArray(), mCurrSector.getArrayStart(), SECTOR_SIZE);
        }
    }


    /**
     * Order matters: the DIF chain must finish mFatSectorIndexes before the FAT can be built, and
     * the directory and mini FAT chains are then followed through that FAT. checkChainStep bounds
     * each walk, the DIF chain by the file's length in sectors and the others by the FAT size, so
     * a cyclic chain fails instead of looping forever. Any Throwable becomes CORRUPT_OLE_FILE.
     */
    private void parseMetaData() throws IOException 
    {
        try {
            int sector = mHeader.sectDifStart;
            int maxSectors = (int)(mFile.length() / SECTOR_SIZE);
            int steps = 0;
            while (sector >= 0) {
                checkChainStep(++steps, maxSectors);
                sector = parseDifSector(sector);
            }
            mFatSectorIndexes.trimToSize();
            int numFatSectors = mFatSectorIndexes.size();
            for (int i = 0; i < numFatSectors; ++i) {
                parseFatSector(mFatSectorIndexes.elementAt(i), mFatChain);
            }
            
            mFatChain.trimToSize();
            
            // read directory
            sector = mHeader.sectDirStart;
            steps = 0;
            while (sector >= 0) {
                checkChainStep(++steps, mFatChain.size());
                parseDirectorySector(sector);
                sector = mFatChain.elementAt(sector);
            }
            mDirectory.trimToSize();
            
            // Caches are sized to the directory, so every entry, empty ones included, has a slot.
            mStreamSectors  = new IntVector[mDirectory.size()];
            mUsesMiniStream = new boolean[mDirectory.size()];

            sector = mHeader.sectMiniFatStart;
            steps = 0;
            while (sector >= 0) {
                checkChainStep(++steps, mFatChain.size());
                parseFatSector(sector, mMiniFatChain);
                sector = mFatChain.elementAt(sector);
            }
            mMiniFatChain.trimToSize();
        }
        catch (Throwable t) {
            throw new DocsToGoException(DocsToGoErrors.CORRUPT_OLE_FILE);
        }
    }


    /**
     * Adds up to 127 FAT sector indexes, stopping at the first negative one, and returns the index
     * of the next DIF sector; a negative result ends the walk in parseMetaData.
     */
    private int parseDifSector(int sectorIndex) throws IOException 
    {
        int pos = getSectorPos(sectorIndex);
        read(pos, mCurrSectorBytes, 0, SECTOR_SIZE);
        mCurrSector.setData(mCurrSectorBytes, 0, SECTOR_SIZE);
        int value;

        for (int i = 0; i < INDEXES_PER_DIF_SECTOR; ++i) {
            value = mCurrSector.readInt();
            if (value < 0)
                break;
            mFatSectorIndexes.addElement(value);
        }

        // The early break can leave the read position short, so it is set to byte 508, where the
        // link to the next DIF sector is stored.
        mCurrSector.setPosition(INDEXES_PER_DIF_SECTOR * 4);
        return mCurrSector.readInt();
    }


    /**
     * Appends all 128 entries, free markers included, so that each entry's position in the chain
     * equals the sector number it describes. Each entry is read little-endian: bytes FE FF FF FF
     * give -2, END_OF_CHAIN.
     */
    private void parseFatSector(int sectorIndex, IntVector chain) throws IOException 
    {
        int pos = getSectorPos(sectorIndex);
        read(pos, mCurrSectorBytes, 0, SECTOR_SIZE);

        for (int i = 0, k = 0; i < INDEXES_PER_FAT_SECTOR; ++i,k+=4) {
            chain.addElement((mCurrSectorBytes[k] & 0xFF) 
                             + ((mCurrSectorBytes[k + 1] & 0xFF) << 8) 
                             + ((mCurrSectorBytes[k + 2] & 0xFF) << 16) 
                             + ((mCurrSectorBytes[k + 3] & 0xFF) << 24));
        }
    }


    /**
     * Appends all four entries of the sector, including empty ones, so that an entry's position in
     * mDirectory matches the sid values other entries use to point at it.
     */
    private void parseDirectorySector(int sectorIndex) throws IOException 
    {
        read(getSectorPos(sectorIndex), mCurrSectorBytes, 0, SECTOR_SIZE);
        mCurrSector.setData(mCurrSectorBytes, 0, SECTOR_SIZE);

        for (int i = 0; i < ENTRIES_PER_DIR_SECTOR; ++i) {
            OLEDirectoryEntry entry = new OLEDirectoryEntry();
            for (int j = 0; j < 32; ++j) {
                entry.ab[j] = mCurrSector.readChar();
            }
            entry.cb             = mCurrSector.readShort();
            entry.mse            = mCurrSector.readByte();
            entry.bflags         = mCurrSector.readByte();
            entry.sidLeftSib     = mCurrSector.readInt();
            entry.sidRightSib    = mCurrSector.readInt();
            entry.sidChild       = mCurrSector.readInt();
            mCurrSector.read(entry.clsId);
            entry.dwUserFlags    = mCurrSector.readInt();
            entry.createTime.dwLowDateTime = mCurrSector.readInt();
            entry.createTime.dwHighDateTime= mCurrSector.readInt();
            entry.modifyTime.dwLowDateTime = mCurrSector.readInt();
            entry.modifyTime.dwHighDateTime= mCurrSector.readInt();
            entry.sectStart      = mCurrSector.readInt();
            entry.ulSize         = mCurrSector.readInt();
            mCurrSector.read(entry.reserved);
            mDirectory.addElement(entry);
        }
    }


    /**
     * Writes one 128-byte entry in the same field order parseDirectorySector reads. A null entry
     * becomes 66 + 1 + 61 = 128 zero bytes, whose zero type marks it as invalid.
     */
    private void writeDirectoryEntry(OLEDirectoryEntry entry, 
                                     DDataBuffer buffer) throws IOException 
    {
        if (entry != null) {
            for (int i = 0; i < 32; ++i) {
                buffer.writeChar(entry.ab[i]);
            }
            buffer.writeShort(entry.cb);
            buffer.writeByte(entry.mse);
            buffer.writeByte(entry.bflags);
            buffer.writeInt(entry.sidLeftSib);
            buffer.writeInt(entry.sidRightSib);
            buffer.writeInt(entry.sidChild);
            buffer.write(entry.clsId);
            buffer.writeInt(entry.dwUserFlags);
            buffer.writeInt(entry.createTime.dwLowDateTime);
            buffer.writeInt(entry.createTime.dwHighDateTime);
            buffer.writeInt(entry.modifyTime.dwLowDateTime);
            buffer.writeInt(entry.modifyTime.dwHighDateTime);
            buffer.writeInt(entry.sectStart);
            buffer.writeInt(entry.ulSize);
            buffer.write(entry.reserved);
        }
        else {
            buffer.write(mZeroBuffer, 0, (0x40 + 2));
            buffer.writeByte(0);    // mse
            buffer.write(mZeroBuffer, 0, 61);
        }
    }


    /**
     * Streams smaller than the header's cutoff are read from the mini FAT, larger ones from the
     * FAT. The walk collects each sector index until a negative marker, and rejects an index
     * outside the chain or a walk longer than the chain. A stream that starts with a negative
     * index gets an empty list.
     */
    private void loadStreamSectors(int streamIndex) 
    {
        int streamSize = getStreamSize(streamIndex);
        boolean usesMiniStream = false;

        if (streamSize < mHeader.ulMiniSectorCutoff) {
            usesMiniStream = true;
        }

        IntVector fatChain = usesMiniStream ? mMiniFatChain : mFatChain;

        int nextSector = getStreamStartSectorIndex(streamIndex);
        IntVector streamSectors = new IntVector();
        int steps = 0;

        while (nextSector >= 0) {
            if (nextSector >= fatChain.size()) {
                throw new DocsToGoException(DocsToGoErrors.CORRUPT_OLE_FILE);
            }
            checkChainStep(++steps, fatChain.size());
            streamSectors.addElement(nextSector);
            nextSector = fatChain.elementAt(nextSector);
        }

        mStreamSectors[streamIndex] = streamSectors;
        mUsesMiniStream[streamIndex] = usesMiniStream;
    }

    /**
     * A chain that visits more nodes than exist must contain a cycle.
     */
    private static void checkChainStep(int steps, int limit) 
    {
        if (steps > limit) {
            throw new DocsToGoException(DocsToGoErrors.CORRUPT_OLE_FILE);
        }
    }

    /**
     * The mini stream is stored as the root entry's chain in the regular FAT.
     */
    private void loadMiniStreamSectors() 
    {
        int nextSector = getRootDirectoryEntry().sectStart;

        IntVector miniStreamSectors = new IntVector();
        int steps = 0;

        while (nextSector >= 0) {
            if (nextSector >= mFatChain.size()) {
                throw new DocsToGoException(DocsToGoErrors.CORRUPT_OLE_FILE);
            }
            checkChainStep(++steps, mFatChain.size());
            miniStreamSectors.addElement(nextSector);
            nextSector = mFatChain.elementAt(nextSector);
        }

        mMiniStreamSectors = miniStreamSectors;
    }

    /**
     * The write order must match the order in which finalizeFatChain reserves sectors (DIF, FAT,
     * directory, mini FAT, mini stream), because each writer appends at the current end of the
     * file.
     */
    private void writeMetaData() throws IOException 
    {
        finalizeFatChain();

        writeDifSectors();
        writeFatSectors(mFatChain);
        writeDirSectors();
        writeFatSectors(mMiniFatChain);
        writeMiniStreamSectors();
    }


    /**
     * Reserves sector numbers after the stream data for all metadata and stores their starts and
     * counts in the header and root entry. The loop finds the FAT size that can also index the
     * FAT's own sectors and the DIF sectors. For 255 data sectors the first guess is 2, which
     * gives (255 + 2 - 1) / 128 + 1 = 3; the next pass gives 3 again and stops. More than 109 FAT
     * sectors need (n - 109 - 1) / 127 + 1 DIF sectors.
     */
    private void finalizeFatChain() 
    {
        int numDirSectors = ((mDirectory.size() - 1) / ENTRIES_PER_DIR_SECTOR) + 1;
        int numFatSectors = 0;
        int numMiniFatSectors = 0;
        if (mMiniFatChain.isEmpty()) {
            numMiniFatSectors = 0;
        }
        else {
            numMiniFatSectors = (mMiniFatChain.size() - 1) / INDEXES_PER_FAT_SECTOR + 1;
        }
        int numMiniStreamSectors = (mNewMiniStream.getLength() + SECTOR_SIZE - 1) / SECTOR_SIZE; 
        int numDifSectors = 0;
        int numSectors = mFatChain.size()+numDirSectors
                         +numMiniFatSectors+numMiniStreamSectors;

        // the FAT must also index its own sectors and the DIF sectors
        for (int newNumFatSectors = (numSectors - 1) / INDEXES_PER_FAT_SECTOR + 1; 
              newNumFatSectors > numFatSectors; 
              newNumFatSectors = (numSectors + numFatSectors + numDifSectors - 1) 
                                  / INDEXES_PER_FAT_SECTOR + 1) 
        {
            numFatSectors = newNumFatSectors;
            if (numFatSectors > OLEHeader.NUM_INITIAL_FAT_SECTORS) {
                numDifSectors = ((numFatSectors - OLEHeader.NUM_INITIAL_FAT_SECTORS - 1) 
                                        / INDEXES_PER_DIF_SECTOR) + 1;
            }
        }

        if (numDifSectors > 0) {
            mHeader.sectDifStart = mFatChain.size();
            mHeader.csectDif = numDifSectors;
            for (int i = 0; i < numDifSectors; ++i) {
                mFatChain.addElement(DIF_SECT);
            }
        }

        // mFatSectorIndexes is still empty in create mode, so after this loop it holds exactly the
        // FAT sectors in order; writeHeader and writeDifSectors read from it.
        int firstFatSector = mFatChain.size();
        mHeader.csectFat = numFatSectors;
        for (int i = 0; i < numFatSectors; ++i) {
            mFatChain.addElement(FAT_SECT);
            mFatSectorIndexes.addElement(firstFatSector+i);
        }
        mHeader.sectDirStart = mFatChain.size();
        for (int i = 1; i < numDirSectors; ++i) {
            mFatChain.addElement(mHeader.sectDirStart + i);
        }
        mFatChain.addElement(END_OF_CHAIN);

        if (numMiniFatSectors > 0) {
            mHeader.sectMiniFatStart = mFatChain.size();
            mHeader.csectMiniFat = numMiniFatSectors;
            for (int i = 1; i < numMiniFatSectors; ++i) {
                mFatChain.addElement(mHeader.sectMiniFatStart + i);
            }
            mFatChain.addElement(END_OF_CHAIN);
        }

        // The mini stream becomes the root entry's data; without buffered mini data the root has
        // no chain.
        OLEDirectoryEntry rootEntry = getRootDirectoryEntry();
        if (numMiniStreamSectors > 0) {
            rootEntry.sectStart = mFatChain.size();
            rootEntry.ulSize    = mNewMiniStream.getLength();
            for (int i = 1; i < numMiniStreamSectors; ++i) {
                mFatChain.addElement(rootEntry.sectStart + i);
            }
            mFatChain.addElement(END_OF_CHAIN);
        }
        else {
            rootEntry.sectStart = END_OF_CHAIN;
            rootEntry.ulSize = 0;
        }
    }


    /**
     * Returns the first root-type entry, or throws CORRUPT_OLE_FILE if the directory has none.
     */
    private OLEDirectoryEntry getRootDirectoryEntry() 
    {
        OLEDirectoryEntry entry = null;
        int directoryCount = mDirectory.size();
        int i;
        
        for (i = 0; i < directoryCount; ++i) {
            entry = (OLEDirectoryEntry)mDirectory.elementAt(i);
            if (entry.mse == DIRECTORY_TYPE_ROOT) {
                break;
            }
        }
        
        if (i == directoryCount) {
            throw new DocsToGoException(DocsToGoErrors.CORRUPT_OLE_FILE);
        }
        
        return entry;
    }


    /**
     * Walks the root child's sibling tree depth-first without recursion. Each stack frame's
     * counter says which link is next (2 for left, 1 for right, 0 to pop). Only sibling links are
     * followed, so entries stored inside a child storage are not included. The indexOf check skips
     * entries already seen, which stops a cyclic tree from looping.
     */
    private void populateRootDirectoryIndexes() 
    {
        OLEDirectoryEntry currentEntry = getRootDirectoryEntry();

        Stack entryStack = new Stack();
        IntStack remainingSiblingsStack = new IntStack();

        mRootDirectoryIndexes = new IntVector();

        if (currentEntry.sidChild >= 0) {
            mRootDirectoryIndexes.addElement(currentEntry.sidChild);
            entryStack.push(mDirectory.elementAt(currentEntry.sidChild));
            remainingSiblingsStack.push(2);
        }

        while (!entryStack.isEmpty()) {
            int numSiblingsRemaining = remainingSiblingsStack.peek();

            if (numSiblingsRemaining > 0) {
                currentEntry = (OLEDirectoryEntry)entryStack.peek();

                int siblingIndex;
                if (numSiblingsRemaining == 2) {
                    siblingIndex = currentEntry.sidLeftSib;
                }
                else {
                    siblingIndex = currentEntry.sidRightSib;
                }
                
                remainingSiblingsStack.push(remainingSiblingsStack.pop() - 1);

                if (siblingIndex >= 0 
                    && mRootDirectoryIndexes.indexOf(siblingIndex) == -1) {
                    mRootDirectoryIndexes.addElement(siblingIndex);
                    entryStack.push(mDirectory.elementAt(siblingIndex));
                    remainingSiblingsStack.push(2);
                }
            }
            else {
                entryStack.pop();
                remainingSiblingsStack.pop();
            }
        }
    }


    /**
     * Writes the FAT sector indexes past the first 109, with 127 per sector and FREE_SECT padding.
     * The final int links to the next DIF sector, which is sectDifStart + i + 1 because
     * finalizeFatChain reserved them contiguously, or is FREE_SECT in the last one. It runs
     * mHeader.csectDif times.
     */
    private void writeDifSectors() throws IOException 
    {
        int numTotalFatSectors = mFatSectorIndexes.size() - OLEHeader.NUM_INITIAL_FAT_SECTORS;
        int[] fatSectorIndexes = mFatSectorIndexes.getArray();
        int fatSectorIndex = OLEHeader.NUM_INITIAL_FAT_SECTORS;

        for (int i = 0; i < mHeader.csectDif; ++i) {
            mCurrSector.setLength(0);
            int numFatSectors = Math.min(numTotalFatSectors, INDEXES_PER_DIF_SECTOR);
            int numFreeSectors = INDEXES_PER_DIF_SECTOR - numFatSectors;

            numTotalFatSectors -= numFatSectors;
            for (int j = 0; j < numFatSectors; ++j) {
                mCurrSector.writeInt(fatSectorIndexes[fatSectorIndex++]);
            }
            for (int j = 0; j < numFreeSectors; ++j) {
                mCurrSector.writeInt(FREE_SECT);
            }

            if (i == mHeader.csectDif - 1) {
                mCurrSector.writeInt(FREE_SECT);
            }
            else {
                mCurrSector.writeInt(mHeader.sectDifStart + i + 1);
            }

            write(mFilePos, mCurrSector.getArray(), mCurrSector.getArrayStart(), SECTOR_SIZE);
        }
    }


    /**
     * Writes the chain in 128-entry sectors, padding the last with FREE_SECT: 300 entries give 3
     * sectors, the last holding 44 entries and 84 free slots. For the FAT this count equals the
     * numFatSectors computed in finalizeFatChain.
     */
    private void writeFatSectors(IntVector chain) throws IOException 
    {
        int numTotalSectors = chain.size();
        int numFatSectors;
        if (numTotalSectors > 0) {
            numFatSectors = ((numTotalSectors - 1) / INDEXES_PER_FAT_SECTOR) + 1;
        }
        else {
            numFatSectors = 0;
        }

        int[] sectorIndexes = chain.getArray();
        int sectorIndex = 0;

        for (int i = 0; i < numFatSectors; ++i) {
            mCurrSector.setLength(0);

            int numSectors = Math.min(numTotalSectors, INDEXES_PER_FAT_SECTOR);
            int numFreeSectors = INDEXES_PER_FAT_SECTOR - numSectors;

            numTotalSectors -= numSectors;
            for (int j = 0; j < numSectors; ++j) {
                mCurrSector.writeInt(sectorIndexes[sectorIndex++]);
            }
            for (int j = 0; j < numFreeSectors; ++j) {
                mCurrSector.writeInt(OLEFile.FREE_SECT);
            }

            write(mFilePos, mCurrSector.getArray(), mCurrSector.getArrayStart(), SECTOR_SIZE);
        }
    }


    /**
     * Writes 4 entries per sector and fills unused slots with empty entries, so 6 entries give 2
     * sectors, the second holding 2 real and 2 empty entries.
     */
    private void writeDirSectors() throws IOException 
    {
        int numDirSectors = ((mDirectory.size() - 1) / ENTRIES_PER_DIR_SECTOR) + 1;
        int numTotalEntries = mDirectory.size();
        int directoryIndex = 0;
        
        for (int i = 0; i < numDirSectors; ++i) {
            mCurrSector.setLength(0);

            int numEntries = Math.min(numTotalEntries, ENTRIES_PER_DIR_SECTOR);
            int numUnusedEntries = ENTRIES_PER_DIR_SECTOR - numEntries;

            numTotalEntries -= numEntries;
            for (int j = 0; j < numEntries; ++j) {
                writeDirectoryEntry((OLEDirectoryEntry)mDirectory.elementAt(directoryIndex++), mCurrSector);
            }
            for (int j = 0; j < numUnusedEntries; ++j) {
                writeDirectoryEntry(null, mCurrSector);
            }

            write(mFilePos, mCurrSector.getArray(), mCurrSector.getArrayStart(), SECTOR_SIZE);
        }
    }


    /**
     * Pads the mini buffer to a multiple of 512 so that the file ends on a sector boundary and the
     * sector count matches the number reserved for the mini stream. An empty buffer writes
     * nothing.
     */
    private void writeMiniStreamSectors() throws IOException 
    {
        if (mNewMiniStream.getLength() % SECTOR_SIZE != 0) {
            int numZeroes = SECTOR_SIZE - (mNewMiniStream.getLength() % SECTOR_SIZE);
            mNewMiniStream.write(mZeroBuffer, 0, numZeroes);
        }
        write(mFilePos, mNewMiniStream.getArray(), mNewMiniStream.getArrayStart(), mNewMiniStream.getLength());
    }

    /**
     * Sector n starts after the 512-byte header: with shift 9, sector 3 is at 3 * 512 + 512 =
     * 2048.
     */
    private int getSectorPos(int sectorIndex) 
    {
        return (sectorIndex << mHeader.uSectorShift) + HEADER_SIZE;
    }

    /**
     * Moves forward by skipping on the open stream; moving backward reopens the file and skips
     * from byte 0. mFilePos is then advanced by the number of bytes actually read.
     */
    private int read(int pos, byte[] buffer, int offset, int numBytes) throws IOException 
    {
        if (pos > mFilePos) {
            mInputStream.skip(pos - mFilePos);
        }
        else if (pos < mFilePos) {
            if (mInputStream != null) {
                mInputStream.close();
            }
            mInputStream = new FileInputStream(mFile);
            mInputStream.skip(pos);
        }
        int bytesRead = mInputStream.read(buffer, offset, numBytes);
        mFilePos = pos + bytesRead;
        return bytesRead;
    }


    /**
     * Append-only: the target position must equal mFilePos, so every sector and stream is written
     * in file order.
     */
    private void write(int pos, byte[] buffer, int offset, int numBytes) throws IOException 
    {
        if (pos != mFilePos) {
            throw new DocsToGoException("UNSUPPORTED USAGE - OLEFile::write()"
                                        +" with fileOffset != mFilePos");
        }
        mOutputStream.write(buffer, offset, numBytes);
        mFilePos = pos + numBytes;
    }

}

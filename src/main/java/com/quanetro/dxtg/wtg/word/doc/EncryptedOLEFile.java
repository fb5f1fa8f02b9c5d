/*
 * Extends OLEFile so that, after setEncryptionData, reads return decrypted stream contents and
 * writes pass through DvzCrypt. The first readStream on a stream decrypts the whole stream, in
 * 512-byte blocks each keyed by its block index, into a temporary PZFile. That file is cached by
 * directory index, and close releases it. For writing, addDirectoryEntry resets the write offset,
 * the block counter and the key, so each stream must be written through writeStream after its
 * entry is added. The first 68 bytes of WordDocument and the first 52 of 0Table or 1Table stay
 * plain in both directions. Without encryption data, both calls defer to OLEFile.
 */
package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.DocsToGoException;
import com.quanetro.dxtg.common.DvzCrypt;
import com.quanetro.dxtg.common.EncodedKeyData;
import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.OLEDirectoryEntry;
import com.quanetro.dxtg.common.OLEFile;
import com.quanetro.dxtg.common.PZFile;
import com.quanetro.dxtg.common.glue.Arrays;

import java.io.IOException;

public class EncryptedOLEFile extends OLEFile
{

    // Leading bytes of these streams are left unencrypted
    final int UNENCRYPTED_TABLE_STREAM_BYTES = 52;
    final int UNENCRYPTED_DOCUMENT_STREAM_BYTES = 68;
    /**
     * The key changes at each 512-byte boundary; writeStream detects the boundary with &
     * (ENCRYPTION_BLOCK_SIZE - 1), which requires a power of two.
     */
    final int ENCRYPTION_BLOCK_SIZE = 512;

    /**
     * Set only by setEncryptionData and never cleared here.
     */
    public boolean mIsEncrypted = false;
    /**
     * setEncryptionData copies the whole argument into this array, so an argument longer than 16
     * bytes makes arraycopy throw.
     */
    private byte[] mHashedPasswordDigest = new byte[ 16 ];
    /**
     * Decrypted copies indexed by directory index, allocated on first use with the directory count
     * at that moment.
     */
    private PZFile[] mDecryptedStreams;

    /**
     * Write state for the current stream: the byte offset, the block number and that block's key.
     */
    int mWriteByteOffset = 0;
    int mWriteBlock;
    EncodedKeyData mWriteKey;

    public EncryptedOLEFile()
    {
    }

    public void close()
    {
        // Closes each temporary file with true and nulls its slot, so a second close skips it.
        super.close();

        if( mDecryptedStreams != null )
        {
            for( int i = 0; i < mDecryptedStreams.length; i++ )
            {
                if( mDecryptedStreams[i] != null )
                {
                    mDecryptedStreams[i].close( true );
                    mDecryptedStreams[i] = null;
                }
            }
        }
    }

    private void createDecryptedStreams()
    {
        if( mDecryptedStreams == null )
        {
            int num = getDirectoryCount();
            mDecryptedStreams = new PZFile[ num ];
        }
    }

    private PZFile getDecryptedFile( int streamIndex ) throws IOException
    {
        EncodedKeyData key;
        int b, totalBytes, bytesWritten = 0;
        boolean isTableStream = false, isDocumentStream = false;

        String tableStreamName1 = "0Table";
        String tableStreamName2 = "1Table";
        String documentStreamName = "WordDocument";

        int numUnencryptedBytes = 0;

        b = 0;
        key = new EncodedKeyData();

        byte[] leBuf = new byte[ ENCRYPTION_BLOCK_SIZE ];

        createDecryptedStreams();

        PZFile file = null;

        // A cached stream is returned without decrypting again.
        if( mDecryptedStreams[ streamIndex ] == null )
        {
            if( getStreamIndex( documentStreamName ) == streamIndex )
            {
                isDocumentStream = true;
            }
            else
            if(getStreamIndex(tableStreamName1)==streamIndex ||
                    getStreamIndex(tableStreamName2)==streamIndex)
            {
                isTableStream = true;
            }

            file = new PZFile();

            file.open( FileUtils.getUniqueFileName(
                            FileUtils.getDeviceDvzTempRoot(), "dstream.dpz"),
                       true,
                       200000 );

            // Makes the key for block 0 before the loop; each pass then makes the key for the next
            // block.
            DvzCrypt.makeKey( b, key, mHashedPasswordDigest );

            totalBytes = getStreamSize( streamIndex );

            while( bytesWritten < totalBytes )
            {
                // For example, a 1100-byte stream is read as blocks of 512, 512 and 76 bytes with
                // keys 0, 1 and 2.
                int br = java.lang.Math.min( ENCRYPTION_BLOCK_SIZE,
                                             totalBytes - bytesWritten );

                super.readStream( streamIndex, bytesWritten, leBuf, 0, br );

                // Only the first block copies its plain prefix to the file before decoding. The
                // whole block is still decoded, but the decoded prefix is not written. For
                // WordDocument, bytes 0 to 67 stay raw and bytes 68 to 511 are decoded.
                if( bytesWritten == 0 && isTableStream )
                {
                    file.write( 0, leBuf, 0, UNENCRYPTED_TABLE_STREAM_BYTES );
                    numUnencryptedBytes = UNENCRYPTED_TABLE_STREAM_BYTES;
                }
                else
                if( bytesWritten == 0 && isDocumentStream )
                {
                    file.write( 0, leBuf, 0, UNENCRYPTED_DOCUMENT_STREAM_BYTES );
                    numUnencryptedBytes = UNENCRYPTED_DOCUMENT_STREAM_BYTES;
                }

                DvzCrypt.dvzdecode( leBuf, 0, (short)br, key );

                file.write(bytesWritten + numUnencryptedBytes,
                           leBuf,
                           numUnencryptedBytes,
                           br - numUnencryptedBytes );

                // Resets the prefix length so later blocks are written whole.
                numUnencryptedBytes = 0;

                bytesWritten += br;
                b++;
                DvzCrypt.makeKey( b, key, mHashedPasswordDigest );
            }

            mDecryptedStreams[ streamIndex ] = file;
        }

        else
        {
            file = mDecryptedStreams[ streamIndex ];
        }

        return file;
    }

    public void setEncryptionData( byte[] hashedPasswordDigest )
    {
        mIsEncrypted = true;
        System.arraycopy( hashedPasswordDigest, 0,
                          mHashedPasswordDigest, 0,
                          hashedPasswordDigest.length );
    }

    public void addDirectoryEntry( OLEDirectoryEntry dirEntry,
                                   boolean allocateOnMiniFat,
                                   int parentIndex )
            throws IOException
    {
        super.addDirectoryEntry( dirEntry, allocateOnMiniFat, parentIndex );

        // Every new entry restarts the write state at offset 0 and block 0, so block numbering is
        // per stream.
        if( mIsEncrypted )
        {
            mWriteByteOffset = 0;
            mWriteBlock = 0;
            mWriteKey = new EncodedKeyData();
            DvzCrypt.makeKey( mWriteBlock, mWriteKey, mHashedPasswordDigest );
        }
    }

    public int readStream( int streamIndex, int offset, byte[] buffer,
                           int bStart, int length )
            throws IOException
    {
        int bytesRead;

        if( mIsEncrypted )
        {
            PZFile decryptedFile = getDecryptedFile( streamIndex );

            // Negative offsets are rejected; other reads come from the decrypted copy at the same
            // offset.
            if( offset < 0 )
            {
                throw new IOException();
            }

            bytesRead = decryptedFile.read( offset, buffer, bStart, length );
        }
        else
        {
            bytesRead = super.readStream( streamIndex, offset, buffer,
                                          bStart, length );
        }

        return bytesRead;
    }

    /**
     * Write bytes from specified buffer to the next write position in the
     * current stream.
     * @param buffer   Buffer of data to be written
     * @param offset   Offset in the buffer at which to start
     * @param byteCnt  Number of bytes to write
     * @exception IOException Error writing block
     */
    public void writeStream( byte[] buffer, int offset, int byteCnt )
            throws IOException
    {
        int bytesWritten = 0;
        boolean isTableStream = false, isDocumentStream = false;

        byte[] leBuf = new byte[ ENCRYPTION_BLOCK_SIZE ];

        char[] documentStreamBuffer = {
                'W', 'o', 'r', 'd', 'D', 'o', 'c', 'u', 'm', 'e', 'n', 't' };

        char[] tableStreamBuffer1 = { '0', 'T', 'a', 'b', 'l', 'e' };

        char[] tableStreamBuffer2 = { '1', 'T', 'a', 'b', 'l', 'e' };

        if( mIsEncrypted )
        {
            // The most recently added directory entry is taken as the stream being written.
            OLEDirectoryEntry d =
                    (OLEDirectoryEntry) mDirectory.lastElement();

            // Any entry whose mse is not 2 fails with DocsToGoException(-4).
            if( d.mse != 2 )
            {
                throw new DocsToGoException( -4 );
            }

            // Compares d.ab with the names to decide which plain prefix applies.
            if( d.mse == 2 &&
                    Arrays.equals( d.ab, 0, documentStreamBuffer, 0,
                                   documentStreamBuffer.length ) )
            {
                isDocumentStream = true;
            }

            if( d.mse == 2 &&
                    Arrays.equals( d.ab, 0, tableStreamBuffer1, 0,
                                   tableStreamBuffer1.length ) )
            {
                isTableStream = true;
            }

            if( d.mse == 2 &&
                    Arrays.equals( d.ab, 0, tableStreamBuffer2, 0,
                                   tableStreamBuffer2.length ) )
            {
                isTableStream = true;
            }

            while( bytesWritten < byteCnt )
            {
                // Each chunk stops at the next block boundary. For example, at offset 500 with 100
                // bytes to write, 12 bytes go with key 0 and the remaining 88 with key 1.
                int numBytesToWrite =
                        java.lang.Math.min(
                                ENCRYPTION_BLOCK_SIZE -
                                ( mWriteByteOffset % ENCRYPTION_BLOCK_SIZE ),
                                byteCnt - bytesWritten );

                System.arraycopy( buffer, offset + bytesWritten, leBuf, 0,
                                  numBytesToWrite );

                // Writing applies the same dvzdecode routine as reading, using the current block
                // key.
                DvzCrypt.dvzdecode( leBuf, 0, (short)numBytesToWrite,
                                    mWriteKey );

                // While the stream offset is inside the prefix, the original bytes are copied back
                // over the encoded ones.
                if( isTableStream && mWriteByteOffset < UNENCRYPTED_TABLE_STREAM_BYTES )
                {
                    System.arraycopy( buffer, offset,
                                      leBuf, 0,
                                      java.lang.Math.min(
                                              UNENCRYPTED_TABLE_STREAM_BYTES -
                                              mWriteByteOffset,
                                              byteCnt ) );
                }
                else
                if( isDocumentStream &&
                    mWriteByteOffset < UNENCRYPTED_DOCUMENT_STREAM_BYTES )
                {
                    System.arraycopy( buffer, offset,
                                      leBuf, 0,
                                      java.lang.Math.min(
                                              UNENCRYPTED_DOCUMENT_STREAM_BYTES -
                                              mWriteByteOffset,
                                              byteCnt ) );
                }

                super.writeStream( leBuf, 0, numBytesToWrite );

                mWriteByteOffset += numBytesToWrite;

                // Once the offset reaches a multiple of 512 (512 & 511 == 0), the block counter
                // advances and a new key is made.
                if( ( mWriteByteOffset &
                      ( ENCRYPTION_BLOCK_SIZE - 1 ) ) == 0 )
                {
                    mWriteBlock++;
                    DvzCrypt.makeKey( mWriteBlock, mWriteKey,
                                      mHashedPasswordDigest );
                }

                bytesWritten += numBytesToWrite;
            }
        }
        else
        {
            super.writeStream( buffer, offset, byteCnt );
        }
    }
}

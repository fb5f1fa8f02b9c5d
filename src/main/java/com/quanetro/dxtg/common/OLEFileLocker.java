package com.quanetro.dxtg.common;

import java.io.IOException;

/**
 * This class exists to provide thread-safe access to the reading of streams
 * in an OLE file. IOExceptions are passed on unchanged. Any other errors are
 * converted to DocsToGoExceptions.
 */
public class OLEFileLocker {
    private OLEFile mOLEFile;
    private final Mutex mMutex = new Mutex();

    /**
     * Holds the lock for the whole read, so only one caller reads at a time. Every exit path
     * unlocks. Non-IO failures are wrapped in DocsToGoException.
     */
    public int readStream( int streamIndex, int offset, byte[] buf, int bufOffset, int len )
                throws IOException {
        int bytesRead;

        lock();

        try {
            bytesRead = mOLEFile.readStream( streamIndex, offset, buf, bufOffset, len );
        } catch ( IOException ioe ) {
            unlock();
            throw ioe;
        } catch ( Throwable e ) {
            unlock();
            throw new DocsToGoException( e );
        }

        unlock();
        return bytesRead;
    }

    /**
     * @param oleFile the OLE file to lock
     */
    public void setOLEFile( OLEFile oleFile ) {
        mOLEFile = oleFile;
    }

    /**
     * Locks the OLE file
     */
    public void lock() {
        try {
            mMutex.acquire();
        } catch ( InterruptedException e ) {
            // When the wait is interrupted the lock was never taken, so the caller must not call
            // unlock after this throws.
            throw new DocsToGoException( e );
        }
    }

    /**
     * Unlocks the OLE file
     */
    public void unlock() {
        mMutex.release();
    }
}

/*
 * Subclass of java.io.FileOutputStream with pass-through constructors. Its close flushes the
 * stream and forces the file's data to the storage device before releasing it.
 */
package com.quanetro.dxtg.common.glue;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.SyncFailedException;

public class FileOutputStream extends java.io.FileOutputStream
    {
    public FileOutputStream(String name) throws java.io.FileNotFoundException {

        super(name);
    }


    public FileOutputStream(String name, boolean append) throws java.io.FileNotFoundException {

        super(name, append);
    }


    public FileOutputStream(File file) throws java.io.FileNotFoundException {

        super(file);
    }


    public FileOutputStream(File file, boolean append) throws java.io.FileNotFoundException {

        super(file, append);
    }
    
    public void close() throws IOException
        {
        // The descriptor is obtained before closing, because the sync needs an open file.
        FileDescriptor fd = getFD();
        
        flush();
 
        // To ensure file is written to disk, force sync before closing
        if( fd != null )
            {
            // A failed sync is ignored, so close still continues and releases the file; only the
            // superclass close can report an error here.
            try { fd.sync(); } catch( SyncFailedException sfe ) { /*ignore*/ }
            }
        
        super.close();
        }
    }

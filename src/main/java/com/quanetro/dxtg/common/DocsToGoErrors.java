/*
 * Defines the integer error codes that callers pass to DocsToGoException. The common codes count
 * down from DTG_ERROR_BASE (0) to -13, and separate bases at -1000, -2000 and -3000 leave room for
 * per-product codes. DocsToGoException stores a negative value as an error number and a
 * non-negative value as a resource id, so every code here must stay below zero. Its message shows
 * the negated number; for example, INVALID_DATE (-12) appears as "(12)".
 */
package com.quanetro.dxtg.common;

/**
 * Error constants used within Docs to Go. 
 */
public class DocsToGoErrors {

    /**
     * Debug only error strings are not available; always returns null.
     */
    public static String getDebugErrorString(int errorNumber) {
        
        // Callers must handle a null result; this method never returns a message.
        return null;
    }
    
    
    //-------------------------------------------------------------
    //
    //  Error constants that are common
    //
    public static final int DTG_ERROR_BASE = 0;
    /**
     * DateUtils throws this code when a computed day number is below 1, and throws INVALID_DATE
     * when subtracting months would leave the year zero or negative.
     */
    public static final int INVALID_JULIAN_DATE = DTG_ERROR_BASE-13;
    public static final int INVALID_DATE = DTG_ERROR_BASE-12;
    public static final int INVALID_XML = DTG_ERROR_BASE-11;
    public static final int INVALID_SERIALIZED_PREFERENCES = DTG_ERROR_BASE-10;
    public static final int INVALID_TIME_COMPARE_IN_KAS = DTG_ERROR_BASE-9;
    public static final int ENCRYPTED_ZIP_ARCHIVE_ENTRY = DTG_ERROR_BASE-8;
    public static final int MISSING_ZIP_ARCHIVE_ENTRY = DTG_ERROR_BASE-7;
    public static final int CORRUPT_OLE_FILE = DTG_ERROR_BASE-6;    
    public static final int INVALID_OLE_MINI_STREAM_FOR_WRITING = DTG_ERROR_BASE-5;
    public static final int INVALID_OLE_DIRECTORY_FOR_WRITING = DTG_ERROR_BASE-4;    
    public static final int INVALID_OLE_OPEN_MODE_FOR_WRITING = DTG_ERROR_BASE-3;  
    public static final int INVALID_OLE_OPEN_MODE_FOR_READING = DTG_ERROR_BASE-2;  
    public static final int NO_OLE_FILE_TO_RENAME = DTG_ERROR_BASE-1;    
    

    //-------------------------------------------------------------
    //
    //  WORD ERROR CODES 
    //
    //-------------------------------------------------------------
    public static final int WTG_ERROR_BASE = -1000;    




    //-------------------------------------------------------------
    //
    //  EXCEL ERROR CODES 
    //
    //-------------------------------------------------------------
    public static final int STG_ERROR_BASE = -2000;    




    //-------------------------------------------------------------
    //
    //  Powerpoint ERROR CODES 
    //
    //-------------------------------------------------------------
    public static final int SSTG_ERROR_BASE = -3000;
}

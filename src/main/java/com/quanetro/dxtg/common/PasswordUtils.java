package com.quanetro.dxtg.common;

//	utils for password related operations
public class PasswordUtils {

	// streams in protected document used for identifying it
    private static String PROTECTED_FILE_ENCRYPTION_INFO = "EncryptionInfo";    
    private static String PROTECTED_FILE_ENCRYPTED_PACKAGE ="EncryptedPackage"; 
    /**
     * returns true if is is a protected document
     **/
    public static boolean isProtected07Document(String filePath) {
        // True only when both streams exist; any failure to open or read the file, including a
        // non-OLE file, gives false.
        boolean result = false;
        try {
            //Ole File
            OLEFile ole = new OLEFile();
            ole.open(filePath, 0);
            int index = ole.getStreamIndex(PROTECTED_FILE_ENCRYPTION_INFO);
            if (index != -1) {
                index = ole.getStreamIndex(PROTECTED_FILE_ENCRYPTED_PACKAGE);
                if (index != -1)
                    result = true;
            }
            ole.close();
        } catch (Throwable e) {
            // ignore
        }
        return result;
    }    
}

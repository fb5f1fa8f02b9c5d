/*
 * Builds .doc test inputs: the engine writes a blank document to a side file, POI inserts the text
 * at its start and writes the result to the target, RC4-flagged when a password is given.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.wtg.word.WordEngine;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.HWPFDocumentCore;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;

/** .doc test inputs: the app's own new document with text added by POI, RC4-encrypted when a password is given. */
public final class Docs {
    public static File doc(File file, String text, boolean bold, String password) throws Exception {
        // The blank is written beside the target with a ".new" suffix and is left there.
        File blank = new File(file.getPath() + ".new");
        new WordEngine().createDocument(blank.getPath(), 2, done -> false);
        try (HWPFDocument doc = new HWPFDocument(new FileInputStream(blank))) {
            doc.getRange().insertBefore(text).setBold(bold);
            if (password != null) { // RC4 (MS-DOC encryption version 1.1)
                doc.getSummaryInformation(); // read while still plain
                // The encryption info sits in a private HWPFDocumentCore field, so reflection sets
                // it, and the FIB flag marks the stream as encrypted.
                Field info = HWPFDocumentCore.class.getDeclaredField("_encryptionInfo");
                info.setAccessible(true);
                info.set(doc, new EncryptionInfo(EncryptionMode.binaryRC4));
                doc.getFileInformationBlock().getFibBase().setFEncrypted(true);
            }
            // POI holds this password per thread, so the finally clears it even if writing fails
            // and later reads in the thread don't use it.
            Biff8EncryptionKey.setCurrentUserPassword(password);
            try (OutputStream out = new FileOutputStream(file)) {
                doc.write(out);
            } finally {
                Biff8EncryptionKey.setCurrentUserPassword(null);
            }
        }
        return file;
    }
}

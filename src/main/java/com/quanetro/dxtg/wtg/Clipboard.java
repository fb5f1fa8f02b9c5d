/*
 * Chooses a temporary clipboard file: setFileName stores a card path, when a card exists, and a
 * device path; getFilePath picks one per call and makes sure that file exists and opens.
 * setFileName must run first, as both paths start null.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.glue.FileInputStream;

import java.io.IOException;

public class Clipboard {
    public static final int CLIPBOARD_PLAIN_TEXT = 0;
    public static final int CLIPBOARD_RTF = 1;
    static final int UNBOUNDED = -1;

    public int type;
    public int maxSize = UNBOUNDED;

    private String externalFilePath;
    private String internalFilePath;
    private boolean favorExternalPath;

    public void setFileName(String fileName) {
        externalFilePath = null;
        favorExternalPath = false;

        if (FileUtils.doesCardExist()) {
            externalFilePath = FileUtils.getCardDvzTempRoot() + fileName;
            favorExternalPath = true;
        }

        internalFilePath = FileUtils.getDeviceDvzTempRoot() + fileName;
    }

    public String getFilePath() throws IOException {
        // Find the best path to use based on availability.
        String filePath;
        // The card is rechecked since it may have gone since setFileName ran.
        if (favorExternalPath && FileUtils.doesCardExist()) {
            filePath = externalFilePath;
        } else {
            filePath = internalFilePath;
        }

        // Does the file exist and we can access it?
        boolean fileExists = FileUtils.doesFileExist(filePath);
        if (fileExists) {
            // Any failure to open counts as missing, so the file is recreated.
            try {
                FileInputStream in = new FileInputStream(filePath);
                in.close();
            } catch (Exception e) {
                fileExists = false;
            }
        }

        // Recreate it if it does not exist or can't be opened.
        if (!fileExists) {
            // Deleting first clears an unopenable file before an empty one is created.
            FileUtils.deleteFile(filePath);
            FileUtils.createFile(filePath);
        }

        return filePath;
    }
}

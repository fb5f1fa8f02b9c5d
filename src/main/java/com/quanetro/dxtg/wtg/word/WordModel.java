package com.quanetro.dxtg.wtg.word;

import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.wtg.UIListFormat;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.IOException;
import java.io.InputStream;

public interface WordModel {

    /**
     * Create a document model for the given file path.
     * Assumes file path points to a created but empty file.
     */
    public WordToGoFile createDocument(String filePath, StatusUpdater status);

    /**
     * Open the document with the given password.
     */
    public WordToGoFile openDocument(String filePath, String password, StatusUpdater status);

    /**
     * Closes the open document.
     */
    public void closeDocument();
    
    /**
     * Points the model at the document at the given path.
     */
    public void repointDocument(String newPath);

    /**
     * Complete the editing session and apply the changes to the open document
     * Must be called to affect changes to the document, otherwise the document
     * is unchanged.
     * Changes are saved to the original file.
     */
    public void saveDocument(StatusUpdater status);

    /**
     * Complete the editing session and apply the changes to the new document
     */
    public void saveDocumentAs(String newPath, StatusUpdater status);

    /**
     * Path of the open document.
     */
    public String getOpenDocumentPath();

    /**
     * Password of the open document.
     */
    public String getOpenDocumentPassword();
    
    /**
     * Returns the share of the progress bar, out of 100, used by preparation; WordEngine adds it
     * to the journal share and leaves the rest to saving. Called before any change is applied.
     */
    public int prepareForEdits(StatusUpdater status) throws IOException;

    /**
     * numChars is the journal's backspace count and length counts bytes of chs from start;
     * WordEngine passes 2-byte big-endian characters, and deletes one character by passing 1 with
     * null chs and length 0.
     */
    public void setText(Range range, int numChars, byte[] chs, int start, int length, int changeFlags)
        throws IOException;

    /**
     * changeFlags may carry bit 0x100, set by WordEngine when the journal asks for the character
     * or paragraph format not to be merged.
     */
    public void setCharacterFormat(Range range, UICharFormat ucf, int changeFlags)
        throws IOException;

    public void setParagraphFormat(Range range, UIParaFormat upf, int changeFlags)
        throws IOException;

    public void duplicateAutoNumberFormat(int overrideIndex, int changeFlags) throws IOException;
    
    public void createAutoNumberFormat(UIListFormat uilf, int changeFlags) throws IOException;

    public void insertTable(Range range,
            int rows, int cols, int left, int rowWidth, int changeFlags)
        throws IOException;
    public void insertRows(Range range, int rowCount, int tcCount, int where, int changeFlags)
        throws IOException;
    public void renameBookmark(String oldName, String newName, int changeFlags) throws IOException;
    public void insertBookmark(String bookmarkName, Range range, int changeFlags) throws IOException;
    public void deleteBookmark(String bookmarkName, int changeFlags) throws IOException;
    /**
     * WordEngine always passes changeType 8 here, and only non-negative field types.
     */
    public void addFieldEntry(byte fieldType, int defLength, int textLength, int procLength,
                              int changeType,
                              int changeFlags)
        throws IOException;
    /**
     * initials and author are null when the journal holds empty strings.
     */
    public void insertComment(int cpAnchor, int cpAnchorEnd, int date,
                              String initials, String author, int changeFlags)
        throws IOException;
    public void createDomain(int domainType, int changeFlags) throws IOException;
    /**
     * userName is null when the journal holds an empty name.
     */
    public void setTrackChangesMode(String userName, int date, int changeFlags)
        throws IOException;

    public InputStream getGraphic(int graphicID);
    public Chart getChart(int graphicID);
    public String getCustomFieldLink(int fieldLinkID);

    
    /**
     * Test method to verify the integrity of the document data.
     */
    public void verifyDataIntegrity() throws IOException;
    
}

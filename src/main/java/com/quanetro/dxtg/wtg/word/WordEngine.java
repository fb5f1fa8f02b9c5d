package com.quanetro.dxtg.wtg.word;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.DocsToGoException;
import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.NativeFile;
import com.quanetro.dxtg.common.OLEFile;
import com.quanetro.dxtg.common.OfficeEngine;
import com.quanetro.dxtg.common.PasswordUtils;
import com.quanetro.dxtg.common.ProgressCallback;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.SaveChangeFlags;
import com.quanetro.dxtg.wtg.SaveChangeTypes;
import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.WordToGoUIListFormat;
import com.quanetro.dxtg.wtg.word.doc.Word97Model;
import com.quanetro.dxtg.wtg.word.docx.Word2007Model;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.InputStream;

/**
 * Interfaces between the platform and the Word editing engine.
 * Recognizes the document format, creates the matching WordModel and
 * applies the change journal to it when saving.
 */
public class WordEngine implements OfficeEngine {

    //
    // INSTANCE VARIABLES
    //
    
    // the current format object
    private WordModel mWordModel;
    private WordToGoFile mTranslatedFile;

    // path of a document created by createDocument(); deleted when the
    // document is closed. Otherwise it is null
    private String mNewFilePath = null;

    // journal bytes already applied to the model by a save whose writing failed; a later save
    // applies only what follows them
    private int mAppliedChangeLength = 0;

    //
    // PUBLIC API
    //

    /**
     * Create a document model for the given file path based on the given format.
     * Assumes file path points to a created but empty file.
     */
    public WordToGoFile createDocument(String filePath, int fileFormat, ProgressCallback callback) {
        StatusUpdater status = new StatusUpdater(callback);
        mWordModel = createModel(fileFormat);

        WordToGoFile wtgFile = mWordModel.createDocument(filePath, status);
        // Recorded only after the model has created the document; closeDocument() deletes this
        // path, even after a saveDocumentAs() to another path.
        mNewFilePath = filePath;
        status.fillStatusBar();
        return wtgFile;
    }

    /**
     * Recognizes the format of the given file, creates the matching model and
     * opens the document with the given password.
     */
    public WordToGoFile openDocument(String filePath, String password, ProgressCallback callback) {
        StatusUpdater status = new StatusUpdater(callback);
        int fileFormat = recognizeDocument(filePath);
        mWordModel = createModel(fileFormat);
        
        WordToGoFile wordFile = mWordModel.openDocument(filePath, password, status);
        // Opened documents are never deleted by closeDocument().
        mNewFilePath = null;
        status.fillStatusBar();
        return wordFile;
    }

    /**
     * Factory method to create a Word Model from the recognized
     * file format.
     */
    private WordModel createModel(int fileFormat) {
        WordModel wmodel = null;
        
        // Codes match recognizeDocument: only 1 and 2 produce a model and every other value
        // throws, so the returned model is never null.
        switch (fileFormat) {
            case 1: // Office Open XML package
                wmodel = new Word2007Model();
                break;

            case 2: // OLE compound document
                wmodel = new Word97Model();
                break;

            case 3: // Word XML
                throw new WordToGoException(R.string.STR_UNSUPPORTED_FORMAT_WORD_XML);

            case 4: // RTF
                throw new DocsToGoException(R.string.STR_UNSUPPORTED_FORMAT_RTF);

            case 5: // HTML
                throw new DocsToGoException(R.string.STR_UNSUPPORTED_FORMAT_HTML);

            case 6: // plain text
                throw new DocsToGoException(R.string.STR_UNSUPPORTED_FORMAT_TEXT);

            case 7: // PDF
                throw new DocsToGoException(R.string.STR_UNSUPPORTED_FORMAT_PDF);

            case 8: // encrypted Word 2007 document
                throw new DocsToGoException(R.string.STR_PASSWORD_UNSUPPORTED_XML);

            default:
                throw new WordToGoException(R.string.STR_UNSUPPORTED_FORMAT_WORD_OTHER);
        }
        
        return wmodel;
    }

    /**
     * Points the model at its open document again.
     */
    @Override
    public void reestablishDocumentConnection() {
        // Requires an open model; mWordModel is dereferenced without a null check, as in the
        // getters below.
        mWordModel.repointDocument(mWordModel.getOpenDocumentPath());
    }

    /**
     * Closes the model's connection to the document without discarding the model.
     */
    @Override
    public void terminateDocumentConnection() {
        mWordModel.closeDocument();
    }

    /**
     * Complete the editing session and apply the changes to the open document.
     * Must be called to affect changes to the document, otherwise the document
     * is unchanged.
     * @param path    path to changeFile
     * @param callback    callback for status
     */
    @Override
    public void saveDocument(String path, ProgressCallback callback) {
        StatusUpdater status = new StatusUpdater(callback);
        // Saving without a model fails before the change journal is opened.
        if (mWordModel == null) {
            throw new WordToGoException(WordToGoErrors.NO_FILE_TO_SAVE);
        }
        
        // The returned share is 10 for a non-empty journal plus whatever prepareForEdits reported,
        // so the save is skipped only when both are 0; a model share of 15 leaves 100 - 25 = 75
        // for saving.
        int changeFactor = applyChanges(path, status);
        if (changeFactor > 0) {
            status.setStageFactor(100 - changeFactor);
            mWordModel.saveDocument(status);
        }
        mAppliedChangeLength = 0;
        status.fillStatusBar();
    }

    /**
     * Complete the editing session and apply the changes to the given file path.
     * @param path  new file name
     * @param changeFilePath    path to changeFile
     * @param callback    callback for status
     */
    @Override
    public void saveDocumentAs(String path, String changeFilePath, ProgressCallback callback) {
        StatusUpdater status = new StatusUpdater(callback);

        if (mWordModel == null) {
            throw new WordToGoException(WordToGoErrors.NO_FILE_TO_SAVE);
        }
        
        int changeFactor = applyChanges(changeFilePath, status);
        String openPath = mWordModel.getOpenDocumentPath();
        boolean sameFile = path.equals(openPath);
        // Set before the branch, though the copy reports progress through the callback rather than
        // this status.
        status.setStageFactor(100 - changeFactor);

        if (changeFactor > 0) {
            if (sameFile) {
                mWordModel.saveDocument(status);
            }
            else {
                mWordModel.saveDocumentAs(path, status);
            }
        }
        else {// if there aren't any changes following an edit, just make a copy of the original file
            // With no changes and the same path nothing is written; otherwise the original is
            // copied and the model repointed so later saves go to the copy.
            if (!sameFile) {
                FileUtils.copyFile(openPath, path, callback);
                mWordModel.repointDocument(path);
            }
        }
        mAppliedChangeLength = 0;

        status.fillStatusBar();
    }

    /**
     * Closes the model and deletes a document created by createDocument().
     */
    @Override
    public void closeDocument() {
        mTranslatedFile = null;
        mAppliedChangeLength = 0;
        
        // The model closes its document before a newly created file is deleted.
        if (mWordModel != null) {
            mWordModel.closeDocument();
            mWordModel = null;
        }

        if (mNewFilePath != null) {
            FileUtils.deleteFile(mNewFilePath);
            mNewFilePath = null;
        }
    }

    /**
     * Path of the open document, or null if there is no model.
     */
    @Override
    public String getOpenDocumentPath() {
        return mWordModel == null ? null : mWordModel.getOpenDocumentPath();
    }
    
    public InputStream getGraphic(int graphicID) {
        return mWordModel.getGraphic(graphicID);
    }
    
    public Chart getChart(int graphicID) {
        return mWordModel.getChart(graphicID);
    }

    public String getCustomFieldLink(int fieldLinkID) {
        return mWordModel.getCustomFieldLink(fieldLinkID);
    }
 
    //
    // FILE RECOGNITION METHODS
    //

    /**
     * Recognize the word processing document format from the file contents. The following document types
     * are recognized:
     *  - OLE 2 CompoundDocument (including encrypted Word 2007 documents)
     *  - Zip Archive
     *  - Rich Text Format
     *  - WordXML
     *  - HTML
     *  - PDF
     *  - ASCII Text
     * Returns 0 if the format is unknown.
     */
    private int recognizeDocument(String filePath) {
        int docType = 0;

        // read first n bytes of file for recognition: could be binary or text
        DataBuffer fileBytes = FileUtils.getFileBytes(filePath, 128);
        String fileContentsText = new String(fileBytes.getArray(),
                                             fileBytes.getArrayStart(),
                                             fileBytes.getLength());
        
        // Binary signatures are checked before text ones, and RTF and Word XML before HTML,
        // because the HTML test matches "html" or "http:" anywhere in the sample. Plain text comes
        // last as the weakest test.
        if (isOLECompoundDocument(fileBytes)) {
            // An OLE container may hold an encrypted Word 2007 document, which is detected from
            // the file itself and reported as format 8.
            if (PasswordUtils.isProtected07Document(filePath)) {
                docType = 8;
            }
            else {
                docType = 2;                
            }
        }
        else if (isZipArchive(fileBytes)) {
            docType = 1;
        }
        else if (isRTFDocument(fileContentsText)) {
            docType = 4;
        }
        else if (isWordXMLDocument(fileContentsText)) {
            docType = 3;
        }
        else if (isHTMLDocument(fileContentsText)) {
            docType = 5;
        }
        else if (isPDFDocument(fileContentsText)) {
            docType = 7;
        }
        else if (isTextDocument(fileContentsText)) {
            docType = 6;
        }

        // 0 means unknown; createModel rejects it through its default case.
        return docType;
    }

    private boolean isOLECompoundDocument(DataBuffer buffer) {
        boolean foundSignature = false;

        byte[] sigBytes = new byte[OLEFile.OLE_SIGNATURE.length];
        if (buffer.getLength() >= sigBytes.length) {
            // Both binary checks read from the same buffer, so each rewinds to offset 0 first.
            buffer.setPosition(0);
            buffer.read(sigBytes);

            if (Arrays.equals(sigBytes, OLEFile.OLE_SIGNATURE)) {
                foundSignature = true;
            }
        }

        return foundSignature;
    }

    private boolean isZipArchive(DataBuffer buffer) {
        boolean foundSignature = false;

        byte[] sigBytes = new byte[4];
        // Zip local file header signature, "PK" followed by 3 and 4; Office Open XML packages are
        // zip archives.
        byte[] zipSigBytes = {0x50, 0x4b, 0x03, 0x04};
        if (buffer.getLength() >= sigBytes.length) {
            buffer.setPosition(0);
            buffer.read(sigBytes);

            if (Arrays.equals(sigBytes, zipSigBytes)) {
                foundSignature = true;
            }
        }

        return foundSignature;
    }

    private boolean isRTFDocument(String fileContentsText) {
        return fileContentsText.startsWith("{\\rtf");
    }

    private boolean isWordXMLDocument(String fileContentsText) {        
        boolean foundSignature = fileContentsText.startsWith("<?xml");
        if (foundSignature) {
            // The search starts after the 5-character "<?xml" prefix, and "Word.Document" must
            // appear within the first 128 bytes.
            foundSignature = fileContentsText.indexOf("Word.Document", 5) != -1;
        }
        return foundSignature;
    }

    private boolean isPDFDocument(String fileContentsText) {
        return fileContentsText.startsWith("%PDF");
    }

    private boolean isHTMLDocument(String fileContentsText) {
        boolean foundSignature = false;

        // Case-sensitive substring tests anywhere in the sample.
        if (fileContentsText.indexOf("HTML") != -1 ||
            fileContentsText.indexOf("html") != -1 ||
            fileContentsText.indexOf("/TITLE") != -1 ||
            fileContentsText.indexOf("/FONT") != -1 ||
            fileContentsText.indexOf("/CENTER") != -1 ||
            fileContentsText.indexOf("/HEAD") != -1 ||
            fileContentsText.indexOf("http:") != -1) {
            foundSignature = true;
        }

        return foundSignature;
    }

    private boolean isTextDocument(String fileContentsText) {
        boolean isText = true;

        // search text for invalid control characters
        int stringLen = fileContentsText.length();
        int index = 0;
        for (; index < stringLen; index++) {
            char c = fileContentsText.charAt(index);
            // Tab, CR and LF are allowed; any other character below 0x20 marks the sample as not
            // text. An empty file has no such character and counts as text.
            if (c < 0x20 && c != '\t' && c != '\r' && c != '\n') {
                break;
            }
        }

        if (index != stringLen) {// invalid char: not a text file
            isText = false;
        }

        return isText;
    }

    //
    // APPLY CHANGES METHODS
    //

    private int applyChanges(String changeFilePath, StatusUpdater status) {
        // Steps for applying changes are as follows:
        // prepare the model for edits
        // open change file for reading
        // while a complete change header can be read
        //    read in changeDataLen, changeType, changeFlags and the range
        //    read the rest of the change and apply it as appropriate to changeType
        //    update status

        int changeStatusFactor = 0;

        // open the changes journal file
        NativeFile changeFile = new NativeFile();
        Throwable ex = null;
        DataBuffer data = new DataBuffer();
        int pos = mAppliedChangeLength;
        Range range = new Range();
        UICharFormat charFormat = new UICharFormat();
        UIParaFormat paraFormat = new UIParaFormat();
        WordToGoUIListFormat lstFormat = new WordToGoUIListFormat();
        StringBuffer stringBuf = new StringBuffer();
        int numRead = 0;

        try {
            // The model is prepared before the journal is opened, so a preparation failure never
            // opens the change file.
            int modelStatusFactor = mWordModel.prepareForEdits(status);

            changeFile.open(changeFilePath, false);
            int changeFileSize = changeFile.getSize();
            changeStatusFactor = calcChangeStatusFactor(changeFileSize);
            status.setStageFactor(changeStatusFactor);

            // update status every 1024 bytes, or once for smaller files
            int statusStep = Math.min(1024, changeFileSize);

            status.setStageControlValues(changeFileSize, statusStep);
            // The stage factor set above covers the journal alone; the model's share is added only
            // to the value returned to the caller.
            changeStatusFactor += modelStatusFactor;

            while (true) {
                data.setLength(14);
                // Reads at the explicit offset pos, which advances only past complete headers and
                // bodies; a header shorter than 14 bytes ends the loop.
                numRead = changeFile.read(pos,
                        data.getArray(), data.getArrayStart(), data.getLength());
                
                if (numRead != data.getLength()) {
                    break;
                }

                data.setPosition(0);
                int changeDataLength = data.readInt();
                int changeType = data.readUnsignedByte();
                int changeFlags = data.readUnsignedByte();
                range.start = data.readInt();
                range.end = data.readInt();

                pos += numRead;

                // The length field counts every byte after itself, so the body is changeDataLength
                // + 4 - 14 bytes; a length of 30 gives a 34-byte record with a 20-byte body.
                data.setLength(changeDataLength + 4 - 14); // adjust for everything so far
                numRead = changeFile.read(pos,
                        data.getArray(), data.getArrayStart(), data.getLength());
                
                if (numRead != data.getLength()) {
                    throw new WordToGoException(WordToGoErrors.CORRUPT_CHANGE_LOG);
                }

                data.setPosition(0);

                switch (changeType) {
                    case SaveChangeTypes.TEXT_CHANGE: // replace text
                        int backspaceCount = data.readInt();
                        // The body is a 4-byte backspace count followed by the text bytes.
                        int textByteCount = data.getLength() - 4;

                        // An empty range with no text only marks a cursor position; with flag 0x80
                        // a space is inserted and then deleted, so the model sees the location
                        // with no net change to the text.
                        if ((range.start >= range.end) && (textByteCount <= 0)) {
                            // This is just a cursor location
                            if ((changeFlags & SaveChangeFlags.DELETE_BOOKMARK_AT_START_OF_DOMAIN) != 0) {
                                Range range2 = new Range();

                                // Place a space at the location
                                byte[] tmpText = new byte[2];
                                // One character as a 2-byte big-endian value, the same form as the
                                // text bytes the journal passes to setText.
                                MemUtils.writeShortBE(0x0020, tmpText, 0);

                                range2.start = range2.end = range.start; // place space

                                mWordModel.setText(range2, 0, tmpText, 0, 2, changeFlags);

                                // now delete back what we added
                                range2.start = range.start;
                                // The range covers just the inserted space, and a count of 1
                                // removes it.
                                range2.end = range.start + 1;
                                mWordModel.setText(range2, 1, null, 0, 0, changeFlags);
                            }
                        }
                        else {
                            mWordModel.setText(range,
                                               backspaceCount,
                                               data.getArray(),
                                               data.getArrayStart() + 4,
                                               textByteCount,
                                               changeFlags);
                        }
                        break;

                    case SaveChangeTypes.CHAR_FORMAT_CHANGE: // character format
                        charFormat.serializeIn(data);
                        boolean mergeChar = data.readBoolean();
                        if (!mergeChar) {
                            // 0x100 lies above the single byte read for changeFlags, so it never
                            // collides with a flag from the journal; it marks formatting that is
                            // not to be merged.
                            changeFlags |= 0x100;
                        }
                        
                        mWordModel.setCharacterFormat(range, charFormat, changeFlags);
                        break;

                    case SaveChangeTypes.PARA_FORMAT_CHANGE: // paragraph format
                        paraFormat.serializeIn(data);
                        boolean mergePara = data.readBoolean();
                        if (!mergePara) {
                            changeFlags |= 0x100;
                        }
                        mWordModel.setParagraphFormat(range, paraFormat, changeFlags);
                        break;

                    case SaveChangeTypes.DUPLICATE_LIST_FORMAT_CHANGE: // duplicate auto number list
                        int overrideIndex = data.readInt();
                        data.readInt(); // start-at index, unused
                        mWordModel.duplicateAutoNumberFormat(overrideIndex, changeFlags);
                        break;

                    case SaveChangeTypes.CREATE_LIST_FORMAT_CHANGE: // create auto number list
                        data.readInt(); // override index, unused
                        lstFormat.serializeIn(data);
                        mWordModel.createAutoNumberFormat(lstFormat, changeFlags);
                        break;

                    case SaveChangeTypes.INSERT_TABLE_CHANGE: // insert table
                        int rowCount = data.readUnsignedShort();
                        int colCount = data.readUnsignedShort();
                        int left = data.readInt();
                        int rowWidth = data.readInt();
                        mWordModel.insertTable(range, rowCount, colCount, left, rowWidth, changeFlags);
                        break;

                    case SaveChangeTypes.INSERT_ROWS_CHANGE: // insert rows
                        rowCount = data.readUnsignedShort();
                        int tcCount = data.readUnsignedByte();
                        int where = data.readUnsignedByte();
                        mWordModel.insertRows(range, rowCount, tcCount, where, changeFlags);
                        break;

                    case SaveChangeTypes.BOOKMARK_CHANGE: // bookmark
                        byte subtype = data.readByte();
                        String oldText = null;
                        String newText = null;
                        int srcLen, dstLen;
                        // Each name is present only if bytes remain; its length counts UTF-16
                        // units, so a 5-character name takes 4 + 10 bytes.
                        if (data.available() > 0) {
                            srcLen = data.readInt();
                            oldText = new String(data.getArray(), data.getPosition(), srcLen * 2, "UTF-16BE");
                            data.skipBytes(srcLen * 2); // skip string
                        }
                        if (data.available() > 0) {
                            dstLen = data.readInt();
                            newText = new String(data.getArray(), data.getPosition(), dstLen * 2, "UTF-16BE");
                            data.skipBytes(dstLen * 2);
                        }
                        // Unknown bookmark subtypes are ignored, unlike unknown change types,
                        // which abort.
                        switch (subtype) {
                            case 0: // delete
                                mWordModel.deleteBookmark(oldText, changeFlags);
                                break;
                            case 1: // insert
                                mWordModel.insertBookmark(oldText, range, changeFlags);
                                break;
                            case 2: // rename
                                mWordModel.renameBookmark(oldText, newText, changeFlags);
                                break;
                            default:
                                break;
                        }
                        break;

                    case SaveChangeTypes.HYPERLINK_CHANGE: // field
                        byte fieldType = data.readByte();
                        int defLen = data.readInt();
                        int textLen = data.readInt();
                        int procLen = data.readInt();
                        // readByte is signed, so field types 0x80 to 0xFF arrive negative and are
                        // skipped, though their lengths have already been read.
                        if (fieldType >= 0) {
                            mWordModel.addFieldEntry(fieldType, defLen, textLen, procLen, changeType, changeFlags);
                        }
                        break;

                    case SaveChangeTypes.INSERT_COMMENT_CHANGE: // insert comment
                        int cpAnchor = data.readInt();
                        int cpAnchorEnd = data.readInt();
                        int date = data.readInt();
                        String initials = null;
                        String author = null;
                        srcLen = data.readInt();
                        // An empty initials or author string is passed as null, not as "".
                        if (srcLen > 0) {
                            initials = new String(data.getArray(), data.getPosition(), srcLen * 2, "UTF-16BE");
                            data.skipBytes(srcLen * 2); // skip string
                        }
                        srcLen = data.readInt();
                        if (srcLen > 0) {
                            author = new String(data.getArray(), data.getPosition(), srcLen * 2, "UTF-16BE");
                            data.skipBytes(srcLen * 2); // skip string
                        }
                        mWordModel.insertComment(cpAnchor, cpAnchorEnd, date, initials, author, changeFlags);
                        break;

                    case SaveChangeTypes.DOMAIN_CREATION_CHANGE: // create domain
                        int domainType = data.readByte();
                        mWordModel.createDomain(domainType, changeFlags);
                        break;

                    case SaveChangeTypes.TRACK_CHANGES_STATE: // track changes mode
                        srcLen = data.readShort();
                        stringBuf.setLength(srcLen);
                        
                        for (int idx = 0; idx < srcLen; idx++) {
                            stringBuf.setCharAt(idx, data.readChar());
                        }
                        date = data.readInt();
                        data.readByte(); // on/off flag, unused
                        // A zero-length user name is passed as null.
                        mWordModel.setTrackChangesMode((srcLen > 0) ? stringBuf.toString() : null, date, changeFlags);
                        break;

                    default:
                        // An unknown change type stops the whole apply rather than skipping the
                        // record.
                        throw new WordToGoException(WordToGoErrors.UNKNOWN_CHANGE_TYPE);
                }

                pos += numRead;
                status.updateStatus(pos);
            } // while reading a change

            // a complete journal leaves no partial change header at the end
            if (numRead != 0) {
                throw new WordToGoException(WordToGoErrors.CORRUPT_CHANGE_LOG);
            }
            mAppliedChangeLength = pos;
            status.updateStatus(changeFileSize); // max it out
        }
        catch (Throwable t) {
            // Any failure, including runtime errors, is held so the journal is always closed
            // first; a failure while closing is dropped so it cannot replace the original one.
            ex = t;
        }
        finally {
            try {
                changeFile.close(false);
            }
            catch (Throwable t) {
                // ignore close ex
            }
        }

        if (ex != null) {
            // Every failure, even a WordToGoException, reaches the caller wrapped in a new
            // WordToGoException.
            throw new WordToGoException(ex);
        }

        return changeStatusFactor;
    }

    private int calcChangeStatusFactor(int changeFileSize) {
        // An empty journal contributes no progress share; any other size gets a fixed 10.
        return (changeFileSize == 0) ? 0 : 10;
    }

    private void runSaveTest(ProgressCallback callback) {
    }

    private void dumpChanges(String filePath) {
    }

}

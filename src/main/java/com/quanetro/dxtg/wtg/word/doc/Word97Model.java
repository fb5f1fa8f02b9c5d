package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.DocsToGoException;
import com.quanetro.dxtg.common.DvzCrypt;
import com.quanetro.dxtg.common.EncodedKeyData;
import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.MessageDigest;
import com.quanetro.dxtg.common.OLEDirectoryEntry;
import com.quanetro.dxtg.common.OLEFile;
import com.quanetro.dxtg.common.OLEFileInputStream;
import com.quanetro.dxtg.common.OLEFileLocker;
import com.quanetro.dxtg.common.PasswordProtectedException;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.common.glue.SimpleSortingVector;
import com.quanetro.dxtg.common.glue.XYDimension;
import com.quanetro.dxtg.common.glue.ZLibInputStream;
import com.quanetro.dxtg.wtg.SaveChangeFlags;
import com.quanetro.dxtg.wtg.UIListFormat;
import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.word.DomainRange;
import com.quanetro.dxtg.wtg.word.DomainRangeComparator;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.word.Range;
import com.quanetro.dxtg.wtg.word.WordModel;
import com.quanetro.dxtg.wtg.wtgfile.DataUtils;
import com.quanetro.dxtg.wtg.wtgfile.RowFormat;
import com.quanetro.dxtg.wtg.wtgfile.TransCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.TransParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;
import com.quanetro.dxtg.wtg.wtgfile.WtgChars;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

// Word 97 document model. Loads the OLE file streams into helper objects,
// translates the document into a WordToGoFile and writes edits back on save.
public class Word97Model implements WordModel {
    
    private static String ISO_8859_1 = "ISO-8859-1";

    // change types passed to startChange()/endChange()
    private static final int MODEL_SET_TEXT = 0;
    private static final int MODEL_SET_CHARACTER_FORMAT = 1;
    private static final int MODEL_SET_PARAGRAPH_FORMAT = 2;
    private static final int MODEL_DUPLICATE_AUTONUMBER_FORMAT = 3;
    private static final int MODEL_CREATE_AUTONUMBER_FORMAT = 4;
    private static final int MODEL_INSERT_TABLE = 5;
    private static final int MODEL_INSERT_ROWS = 6;
    private static final int MODEL_BOOKMARK = 7;
    private static final int MODEL_INSERT_COMMENT = 9;
    private static final int MODEL_CREATE_DOMAIN = 10;
    private static final int MODEL_SET_TRACK_CHANGES = 11;

    // hyperlink object header tags in the data stream
    private static final int TAG_STANDARD_HLINK = 3;
    private static final int TAG_HLINK = 8;
    private static final int TAG_URL = 23;
	
	private final OLEFileLocker mOLEFileRef = new OLEFileLocker();
	private EncryptedOLEFile mOLEFile;

	private String mFilePath;
	
	// mFib holds the current (edited) table locations, mOrigFib the
	// locations in the file as it was loaded or last saved.
	private Word97Fib mFib;
	private Word97Fib mOrigFib;
	
	// encryption data
	private MessageDigest mHashedPasswordDigest;
	private int mEncryptionType;
	private byte[] mDocId = new byte[16];
	private byte[] mSalt = new byte[16];
	private byte[] mHashedSalt = new byte[16];
	private String mPassword = null;

	// data objects that are self-managing within their streams
	private Clx mClx;
	private TextObject mTextObject;
	private Papx mPapx;
	private Chpx mChpx;
	private Lvcx mLvcx;
	private Stsh mStyleSheet;
	private Sttbfffn mFontTable;
	private Fld mMainFields, mFootnoteFields, mEndnoteFields, mCommentFields,
			mTextboxFields, mHeaderFields, mHeaderTextboxFields;
	private Lst mLst;
	private Lfo mLfo;
	private Sttbf mListNames;
	private FndRef mFootnoteRefs, mEndnoteRefs;
	private AndRef mCommentRefs;
	private RangePlex mFootnoteTextRanges, mEndnoteTextRanges, mCommentTextRanges;
	private BkmkMgr mBookmarkManager;
	private Hdd mHeaderObject;
	private Sed mSectionsObject;
	private RangePlex mSpellingObject, mGrammarObject, mAutoSummaryObject;
	private Dop mDocProperties;
	private DataStreamObject mDataStreamObject;
	private ShapeMgr mShapeManager;

	// helper objects that manage data within the streams
	private Lvc mLvc;
	private SttbfRMark mAuthorTable;
	private GrpXstAtnOwners mCommentAuthorTable;

    // ranges queued for removal by propogateEdits()
    private SimpleSortingVector mDeleteQueue = new SimpleSortingVector();
    private IntVector mSectionDeleteQueue = new IntVector();  // headers
    
    private int mLeadingChangeOffset;

    private FkpEntry mLocalFkpEntry;
    private TransParaFormat mLocalParaFormat;
    private TransParaFormat mLocalFinalParaFormat;
    private RowFormat mLocalRowFormat;
    private TransCharFormat mLocalFinalCharFormat;
    private DataBuffer mLocalChpxGrpprl;
    private DataBuffer mLocalPapxGrpprl;
    private TransCharFormat[] mParaCharFormats;
    private int mParaCharFormatCount;
    private boolean[] mEncounteredListIndex;


	public Word97Model() {
        mLocalFkpEntry = new FkpEntry();
        mLocalParaFormat = new TransParaFormat();
        mLocalFinalParaFormat = new TransParaFormat();
        mLocalRowFormat = new RowFormat(63);
        mLocalFinalCharFormat = new TransCharFormat();
        mLocalChpxGrpprl = new DataBuffer(false);
        mLocalPapxGrpprl = new DataBuffer(false);
        mParaCharFormats = new TransCharFormat[10];
	}
    
    
    //=========================================================================
    //---------------------- DOCUMENT OPERATIONS -----------------------------
    //=========================================================================
    
    
    // Creates a default document at filePath and opens it.
    
    @Override
    public WordToGoFile createDocument(String filePath, StatusUpdater statusUpdater) {
        try {
            createDefaultDocument(filePath);
            return openDocument(filePath, null, statusUpdater);

        } catch (Throwable err) {
            throw new WordToGoException(err);
        }
    }
    
    
    // Attempts to translate the requested document. If an error occurs, the
    // open file is closed.
    
    @Override
	public WordToGoFile openDocument(String filePath, String password,
			StatusUpdater statusUpdater) {
        
        WordToGoFile wtgFile;
        int fastSavePercent;

		try {
			mFilePath = filePath;
			mOLEFile = new EncryptedOLEFile();
			mOLEFileRef.setOLEFile(mOLEFile);
			mOLEFile.open(mFilePath, 0);

			mFib = new Word97Fib(mOLEFile);
            
			checkDocumentRecognition();
			checkDocumentProtection(password);

			mOrigFib = mFib.cloneThis();
            loadFileObjects();
            checkDocumentSupport();
			checkDocumentIntegrity();

            // merge fast-save formatting into the formatting runs
            fastSavePercent = mergeFastSaveFormatting(statusUpdater);

            wtgFile = translateDocument(statusUpdater, 100 - fastSavePercent);
            
            if (wtgFile != null) {
                mLvc.load(wtgFile);

                boolean alwaysFalse = false;
                if (alwaysFalse) {
                    DataUtils.createRegressionTest(filePath, wtgFile);
                    DataUtils.runRegressionTest(filePath, wtgFile);
                }
            } else {
                cleanupTempFiles();
            }
                    
		} catch (PasswordProtectedException err) {
            cleanupTempFiles();
			throw err;

        } catch (Throwable err) {
            cleanupTempFiles();
			throw new WordToGoException(err);
		}
        
        return wtgFile;
	}
    
    
    // Saves the currently opened document by saving to a temporary file and
    // renaming it over the original.
    
    @Override
    public void saveDocument(StatusUpdater statusUpdater) {
        String origFilePath = mFilePath;
        int fileNamePos = mFilePath.lastIndexOf('/') + 1;
        String origPath = mFilePath.substring(0, fileNamePos);
        String origName = mFilePath.substring(fileNamePos, mFilePath.length());
        String tempPath = FileUtils.getUniqueFileName(origPath, origName);
        
        mOLEFileRef.lock();
        
        try {           
            saveDocumentAs(tempPath, statusUpdater);
            FileUtils.deleteFile(origFilePath);
            mOLEFile.rename(origName);
            mFilePath = origFilePath;

        } catch (Throwable err) {
            mOLEFileRef.unlock();
            throw new WordToGoException(err);
        }
        
        mOLEFileRef.unlock();
    }
	

    // Saves the currently opened document under the name filePath and
    // switches the model over to the new file.
	
    @Override
    public void saveDocumentAs(String filePath, StatusUpdater statusUpdater) {
        EncryptedOLEFile newFile = new EncryptedOLEFile();
        int numDirectoryEntries = mOLEFile.getDirectoryCount();
        OLEDirectoryEntry entry = new OLEDirectoryEntry();
        byte[] transferBuffer = new byte[65536]; // 64k transferBuffer
        int wordDocumentIndex = mOLEFile.getStreamIndex("WordDocument");
        int tableIndex = mOLEFile.getStreamIndex(getTableStreamName());
        int dataIndex = mOLEFile.getStreamIndex("Data");
        int rootIndex = -1;
        int i;
    	boolean useMiniSectors;
    	
        mOLEFileRef.lock();
        
        if (mHashedPasswordDigest != null) {
            newFile.setEncryptionData(mHashedPasswordDigest.getDigest());          
        }
        
        try {
            finalizeStreamsForSave(wordDocumentIndex);
            
            if (statusUpdater != null) {
                statusUpdater.setStageControlValues(numDirectoryEntries, 1);   
            }

            newFile.open(filePath, 1);

            // save out the file contents
            for (i = 0; i < numDirectoryEntries; i++) {
                
                mOLEFile.getDirectoryEntry(i, entry);
                
                if (rootIndex == -1 && entry.mse == 5) {
                    rootIndex = i;
                }
                
                // the edited streams are never written to mini sectors
                if (i != wordDocumentIndex && i != tableIndex) {
                    if (i == dataIndex) {
                        useMiniSectors = mDataStreamObject.getEditedStreamSize() == 0;
                    } else {
                        useMiniSectors = entry.ulSize < 4096;
                    }
                } else {
                    useMiniSectors = false;
                }
                
                newFile.addDirectoryEntry(entry, useMiniSectors, -1);
                
                // write out data only if stream
                if (entry.mse == 2) {
                    if (i == wordDocumentIndex) {
                        saveWordDocumentStream(i, newFile, transferBuffer);
                    
                    } else if (i == tableIndex) {
                        saveTableStream(i, newFile, transferBuffer);
                        
                    } else if (i == dataIndex) {
                        mDataStreamObject.saveStream(newFile, transferBuffer);
                        
                    } else {
                        transferStreamBytes(i, newFile, 0, 
                                mOLEFile.getStreamSize(i), transferBuffer);
                    }
                }
                
                if (statusUpdater != null) {
                    statusUpdater.updateStatus(i);
                }
            }
            
            // If the original file had no data stream and edits produced
            // data, add the stream under the root entry.
            if (dataIndex == -1 && mDataStreamObject.getEditedStreamSize() > 0) {
                if (rootIndex == -1) {
                    rootIndex = 0;
                }
                
                entry.initDefaultStreamEntry("Data");
                newFile.addDirectoryEntry(entry, false, rootIndex);
                
                mDataStreamObject.saveStream(newFile, transferBuffer);
            }
            
            newFile.finalize_file();
            
            // switch over to the file that was created
            mOLEFileRef.setOLEFile(newFile);
            mOLEFile.close();
            mOLEFile = newFile;
            mFilePath = filePath;
            mOrigFib = mFib.cloneThis();
            
            // objects that read from the streams must point at the new file
            mTextObject.reinit(mOLEFile);
            mDataStreamObject.reinit(mOLEFile);
            
        } catch (Throwable err) {
            mOLEFileRef.unlock();
            
            try {
                newFile.close();
                FileUtils.deleteFile(filePath);
            } catch (Throwable tmpErr) {
            }
            
            throw new WordToGoException(err);
        }
        
        mOLEFileRef.unlock();
    }
	
    
    // Reassigns the open document to point to the file stored at filePath.
    
    @Override
    public void repointDocument(String filePath) {
        mOLEFileRef.lock();
        
        try {
            mOLEFile.repoint(filePath);
            mFilePath = filePath;
            
        } catch (Throwable err) {
            mOLEFileRef.unlock();
            throw new WordToGoException(err);
        }

        mOLEFileRef.unlock();
    }
    
    
    // Closes any open files and frees up stored data.
    
    @Override
    public void closeDocument() {
        cleanupTempFiles();

        mFib = null;
        mOrigFib = null;
        mClx = null;
        mTextObject = null;
        mPapx = null;
        mChpx = null;
        mLvcx = null;
        mStyleSheet = null;
        mFontTable = null;
        mMainFields = mFootnoteFields = mEndnoteFields = mCommentFields = mTextboxFields = 
            mHeaderFields = mHeaderTextboxFields = null;
        mLst = null;
        mLfo = null;
        mListNames = null;
        mFootnoteRefs = mEndnoteRefs = null;
        mCommentRefs = null;
        mFootnoteTextRanges = mEndnoteTextRanges = mCommentTextRanges = null;
        mBookmarkManager = null;
        mHeaderObject = null;
        mSectionsObject = null;
        mSpellingObject = mGrammarObject = mAutoSummaryObject = null;
        mDocProperties = null;
        mShapeManager = null;
        mLvc = null;
        mDataStreamObject = null;
		mFilePath = null;
    }
    
    
    @Override
    public String getOpenDocumentPath() {
        return mFilePath;
    }
    
    
    @Override
    public String getOpenDocumentPassword() {
        return mPassword;
    }
    
    
    //=========================================================================
    //---------------------- DOCUMENT -> WTG FILE TRANSLATION ----------------
    //=========================================================================
    
    
    @Override
	public synchronized InputStream getGraphic(int graphicID) {
        try {
			return parseGraphic(graphicID, null, true);
			
        } catch (Throwable err) {
            throw new WordToGoException(err);
		}
	}
    
    
    // Returns the custom link definition stored in the data stream at
    // fieldLinkID, or null if none could be read.
    
    @Override
    public String getCustomFieldLink(int fieldLinkID) {
    	int streamPos = fieldLinkID, definitionLength;
    	StringBuffer definition;
    	DataBuffer data;
        int byteCount, charCount;
        char ch;

    	definition = new StringBuffer();
    	data = new DataBuffer(false);
    	
        byteCount = 0;
        charCount = 0;
        
    	if (streamPos >= 0) {
    		try {
		    	if (streamPos < mDataStreamObject.getEditedStreamSize()) {
					// read the four length bytes
					data.setLength(4);
					streamPos += mDataStreamObject.read(
                            streamPos, data.getArray(), data.getArrayStart(), 4);
		            data.setPosition(0);
		            definitionLength = data.readInt() - 4;
		            
		            // skip to the link object header
		            streamPos += 85;
		            definitionLength -= 85;
		            
		            if (definitionLength <= 0 || definitionLength >
		                    mDataStreamObject.getEditedStreamSize() - streamPos) {
		                return null;
		            }
		            
		            data.setLength(definitionLength);
		            mDataStreamObject.read(streamPos, data.getArray(),
		            		data.getArrayStart(), definitionLength);
		            
		            data.setPosition(0);
		            switch (data.readInt()) {
		                case TAG_STANDARD_HLINK :
		                    data.skipBytes(16);
		                    byteCount = data.readInt();
		                    charCount = byteCount >> 1;
		                    break;
		                    
		                case TAG_HLINK :
		                    charCount = data.readInt();
		                    byteCount = charCount << 1;
		                    break;
		                    
		                case TAG_URL :
		                    data.skipBytes((data.readInt() << 1) + 16);
		                    byteCount = data.readInt();
                            charCount = byteCount >> 1;
		                    break;
		                    
		                default:
		                    break;
		            }

		            if (byteCount > 0 && byteCount < 2048 && 
		                    data.getPosition() + byteCount <= definitionLength) {

		                // last null character must be ignored
		            	charCount--;
		                for (int i = 0; i < charCount; i++) {
                            ch = data.readChar();

		                	if (ch == 0) {
		                		break;
		                	}
		                    
		                    definition.append(ch);
		            	}
		            }
		    	}
    		} catch (Throwable err) {
    			definition.setLength(0);
    		}
    	}
    	
    	return definition.length() > 0? definition.toString() : null;
    }
    
    
    @Override
    public int prepareForEdits(StatusUpdater statusUpdater) throws IOException {
        return 0;
    }
    
    
    //=========================================================================
    //---------------------- DOCUMENT CONSTRUCTION ---------------------------
    //=========================================================================
    
    
    // Turns tracking changes mode on or off.
    
    @Override
    public void setTrackChangesMode(String author, int dateTime, int changeFlags) throws IOException {
        startChange(MODEL_SET_TRACK_CHANGES, changeFlags, -1);
        
        mDocProperties.enableTrackChanges(author != null);
        
        endChange(MODEL_SET_TRACK_CHANGES, changeFlags);
    }
    
    
    // Creates a new list and list override with the formatting from
    // listFormat.
    
    @Override
    public void createAutoNumberFormat(UIListFormat listFormat, int changeFlags) throws IOException {
        int lsid;
        
        startChange(MODEL_CREATE_AUTONUMBER_FORMAT, changeFlags, -1);
        
        lsid = mLst.writeNewLst(listFormat);
        
        mLfo.writeNewLfo(lsid);
        if (mFib.getDataLength(Fib.STTBF_LIST_NAMES) <= 0) {
	        mListNames.create(true);
        }
        mListNames.insertEntry(mLst.getLstCount() + 1, new DataBuffer());
                
        endChange(MODEL_CREATE_AUTONUMBER_FORMAT, changeFlags);
    }
    
    
    // Duplicates the list referenced by the list override at
    // duplicateListOverrideIndex and creates a new override for it.

    @Override
    public void duplicateAutoNumberFormat(int duplicateListOverrideIndex, int changeFlags) throws IOException {
        int duplicateID;
        int duplicateIndex, lsid;
        
        startChange(MODEL_DUPLICATE_AUTONUMBER_FORMAT, changeFlags, -1);
        
        duplicateID = mLfo.getLstID(duplicateListOverrideIndex);
        duplicateIndex = mLst.getLstIndex(duplicateID);
        
        lsid = mLst.duplicateLst(duplicateIndex);
        
        mLfo.writeNewLfo(lsid);
        mListNames.insertEntry(mLst.getLstCount() + 1, new DataBuffer());
        
        endChange(MODEL_DUPLICATE_AUTONUMBER_FORMAT, changeFlags);
    }
    
    
    // Inserts a table of numRows by numColumns at the insertion point
    // selection, one level deeper than the current table level.
    
    @Override
    public void insertTable(Range selection, int numRows, int numColumns,
            int leftColumnStart, int rowWidth, int changeFlags)
    	throws IOException {

        int tableLevel, row, col;
        byte[] markerString;
        
        startChange(MODEL_INSERT_TABLE, changeFlags, -1);
        
        convertTranslatedSelection(selection);
        tableLevel = mLvc.getTableLevel(selection.start) + 1;

        markerString = getEoc(tableLevel);
        
        for (row = 0; row < numRows; row++) {
            // formatting overrides must be set before the text insertion
            setRowFormattingOverrides(tableLevel, false, numColumns, 
                    leftColumnStart, rowWidth);
            
            for (col = 0; col < numColumns; col++) {
                editText(selection, 0, markerString, 0, 2, false);
                regenerateLvcEntry(selection.start, true);
                
                selection.start++;
                selection.end++;
            }
            
            clearRowFormattingOverrides();
            
            setRowFormattingOverrides(tableLevel, true, numColumns, leftColumnStart, rowWidth);

            // insert the row end marker
            editText(selection, 0, markerString, 0, 2, false);
            regenerateLvcEntry(selection.start, false);

            selection.start++;
            selection.end++;
            
            clearRowFormattingOverrides();
        }
        
        endChange(MODEL_INSERT_TABLE, changeFlags);
    }
    
    
    // Inserts a comment covering startPos to endPos with an empty comment
    // text paragraph.
    
    @Override
    public void insertComment(int startPos, int endPos, int date,
            String initials, String name, int changeFlags)
    	throws IOException {

        byte[] refMarker, textMarker;
        Range selection;
        int index, domainBasedStartCP;
        
        selection = new Range();
        
        startChange(MODEL_INSERT_COMMENT, changeFlags, -1);

        // 1.) Insert comment marker in the text
        
        selection.start = selection.end = mFib.wtgCP2DocumentCP(endPos);
        
        refMarker = new byte[2];
        refMarker[0] = 5;
        
        editText(selection, 0, refMarker, 0, 2, false);
        markSpecialChar(selection.start);
        
        // 2.) Update comment ref tables
        
        index = mCommentRefs.insertComment(startPos, endPos, initials,
                mCommentAuthorTable.addName(name), date);
        
        if (mCommentTextRanges.getEntryCount() == 0) {
            mCommentTextRanges.create();
        }
        
        domainBasedStartCP = mCommentTextRanges.getRangeStartByIndex(index);
        selection.start = selection.end = mFib.getDomainStartCP(Fib.COMMENT_DOMAIN) + domainBasedStartCP;
        
        // 3.) Insert comment text marker and paragraph end
        
        textMarker = new byte[4];
        textMarker[0] = 5;
        textMarker[2] = 13;
        
        editText(selection, 0, textMarker, 0, 4, false);
        markSpecialChar(selection.start);
        
        mCommentTextRanges.createNewRange(domainBasedStartCP + 2);
        
        mBookmarkManager.fixBookmarksForCommentInsertion(selection.start);
        
        endChange(MODEL_INSERT_COMMENT, changeFlags);
    }
    
    
    // Marks the character at documentCP as special, as the reader expects of
    // field characters and reference marks.
    
    private void markSpecialChar(int documentCP) throws IOException {
        PieceTable pieceTable = mClx.getPieceTable();
        DataBuffer charGrpprl = new DataBuffer(false);
        DataBuffer existingGrpprl = new DataBuffer(false);
        DataBuffer grpprl = new DataBuffer(false);
        int fc = pieceTable.CP2FC(documentCP);
        
        // special character sprm
        charGrpprl.writeShort(2133);
        charGrpprl.writeByte(1);
        mChpx.getGrpprlByOffset(fc, existingGrpprl);
        
        // merge char grpprl into chpx for this character
        SprmUtils.mergeGrpprl(existingGrpprl, charGrpprl, grpprl, null);
        
        int nextFC = fc + ((pieceTable.isPieceUnicode(documentCP)) ? 2 : 1);
        mChpx.formatRange(fc, nextFC, grpprl);
    }
    
    
    // Creates the given domain by inserting an empty paragraph.
    
    @Override
    public void createDomain(int domain, int changeFlags) throws IOException {
        byte[] eop;
        int domainInsertionPos;
        
        domainInsertionPos = mFib.getDomainStartCP(domain);
        
        startChange(MODEL_CREATE_DOMAIN, changeFlags, -1);
        
        if (mFib.getDocumentTextCount() == mFib.getDomainTextCount(Fib.MAIN_DOMAIN)) {
            addFinalEOP();
        }
        
        eop = new byte[2];
        eop[0] = 13;
        
        addText(domainInsertionPos, domain, -1, -1, eop, 0, 2);
        
        mBookmarkManager.fixBookmarksForDomainCreation(domainInsertionPos);
        
        endChange(MODEL_CREATE_DOMAIN, changeFlags);
    }
    
    
    // Inserts numRows rows above (insertionLocation 0) or below the row
    // containing selection, duplicating that row's formatting.
    
    @Override
    public void insertRows(Range selection, int numRows, int baseLevel,
            int insertionLocation, int changeFlags) throws IOException {
        Range baseRow;
        byte[] markerString;
        int cellEndFc, rowEndFc, currentOffset, cellEnd;
        
        baseRow = new Range();
        markerString = getEoc(baseLevel);
        
        startChange(MODEL_INSERT_ROWS, changeFlags, -1);
        
        convertTranslatedSelection(selection);
        
        mLvc.getRowBounds(selection.start, baseLevel, baseRow);
        
        for (int iRow = 0; iRow < numRows; iRow++) {
            currentOffset = baseRow.start;
            
            if (insertionLocation == 0) {
                selection.start = selection.end = baseRow.start;
            } else {
                selection.start = selection.end = baseRow.end;
            }                

            do {
                cellEnd = mLvc.getCellRangeEnd(currentOffset, baseLevel);
                cellEndFc = mClx.getPieceTable().CP2FC(cellEnd - 1);
                
                setRowFormattingOverrides(cellEndFc, insertionLocation, false, true, true);
                                
                editText(selection, 0, markerString, 0, 2, false);
                regenerateLvcEntry(selection.start, true);             

                clearRowFormattingOverrides();
                
                currentOffset = cellEnd;
                selection.start++;
                selection.end++;
                
                if (insertionLocation == 0) {
                    currentOffset++;        // skip the inserted marker
                    baseRow.start++;
                    baseRow.end++;
                }

            } while (currentOffset != baseRow.end - 1); 
            
            // row end marker
            rowEndFc = mClx.getPieceTable().CP2FC(currentOffset);
            
            setRowFormattingOverrides(rowEndFc, insertionLocation, true, true, true);
            
            editText(selection, 0, markerString, 0, 2, false);
            regenerateLvcEntry(selection.start, false);
            
            clearRowFormattingOverrides();
            
            if (insertionLocation == 0) {            
                baseRow.start++;
                baseRow.end++;
            }
        }
        
        endChange(MODEL_INSERT_ROWS, changeFlags);
    }
    
    
    @Override
    public void deleteBookmark(String name, int changeFlags) throws IOException {
        int bookmarkIndex;
        
        startChange(MODEL_BOOKMARK, changeFlags, -1);
        bookmarkIndex = mBookmarkManager.getBookmarkIndexByName(name);
        mBookmarkManager.deleteBookmark(bookmarkIndex);
        endChange(MODEL_BOOKMARK, changeFlags);
    }
    
    
    // Creates a bookmark with the given name at the range selection.
    
    @Override
    public void insertBookmark(String name, Range selection,
            int changeFlags) throws IOException {
        
        startChange(MODEL_BOOKMARK, changeFlags, -1);
        convertTranslatedSelection(selection);
        mBookmarkManager.insertBookmark(name, selection);
	    endChange(MODEL_BOOKMARK, changeFlags);
    }
    
    
    @Override
    public void renameBookmark(String oldName, String newName, int changeFlags) throws IOException {
        int bookmarkIndex;
        
        startChange(MODEL_BOOKMARK, changeFlags, -1);
        bookmarkIndex = mBookmarkManager.getBookmarkIndexByName(oldName);
        mBookmarkManager.renameBookmark(bookmarkIndex, newName);
        endChange(MODEL_BOOKMARK, changeFlags);
    }
    
    
    // Marks the field characters at defOffset, textOffset (optional, -1 if
    // absent) and endOffset as special and adds the field to the plex of its
    // domain.
    
    @Override
    public void addFieldEntry(byte type, int defOffset, int textOffset,
            int endOffset, int changeType, int changeFlags) throws IOException {
        int documentBeginOffset, documentSeparatorOffset, documentEndOffset,
        	domain;
        
        startChange(changeType, changeFlags, -1);
        
        documentBeginOffset = mFib.wtgCP2DocumentCP(defOffset);
        
        if (textOffset >= 0) {
            textOffset = mFib.wtgCP2DocumentCP(textOffset);
        }
        
        documentEndOffset = mFib.wtgCP2DocumentCP(endOffset);
        
        markSpecialChar(documentBeginOffset);
        if (textOffset >= 0) {
            markSpecialChar(textOffset);
        }
        markSpecialChar(documentEndOffset);
        
        domain = mFib.getDomain(documentBeginOffset);
        
        // convert all necessary offsets to domain relative:
        int domainBeginOffset = mFib.documentCP2DomainCP(documentBeginOffset);
        
        if (textOffset >= 0) {
            documentSeparatorOffset = mFib.documentCP2DomainCP(textOffset);
        } else {
            documentSeparatorOffset = textOffset;
        }
        
        int domainEndOffset = mFib.documentCP2DomainCP(documentEndOffset);

        Fld currFld = getFieldPlex(domain);
        currFld.addField(type, domainBeginOffset, documentSeparatorOffset,
                domainEndOffset);
          
        endChange(changeType, changeFlags);
    }
    
    
    private byte[] getEop() {
        byte[] eop = new byte[2];
        eop[0] = 13;
        return eop;
    }
    
    
    // Level 1 cells end with 0x7, nested cells with a paragraph mark.
    
    private byte[] getEoc(int tableLevel) {
        byte[] eoc;
        
        if (tableLevel == 1) {
            eoc = new byte[2];
            eoc[0] = 7;
        } else {
            eoc = getEop();
        }

        return eoc;
    }
    
    
    // Duplicates the formatting at refFc as the base override formatting
    // for the next insertion. targetDirection is 0 for insertion above and
    // 1 for insertion below.

    private void setRowFormattingOverrides(int refFc, int targetDirection,
    		boolean isRowEnder, boolean setPapx, boolean setChpx)
            throws IOException {
        DataBuffer baseGrpprl;
        
        baseGrpprl = null;

        if (setPapx || setChpx) {
        	baseGrpprl = new DataBuffer(false);
        }
        
        if (setPapx) {
        	mPapx.getGrpprlByOffset(refFc, baseGrpprl);
        	
            if (isRowEnder) {
                SprmUtils.prepareRowSprmsForDuplication(baseGrpprl,
                	targetDirection == 1, targetDirection == 0);
            }
            
            mPapx.setBaseOverrideFormat(baseGrpprl);
        }

        if (setChpx) {
        	mChpx.getGrpprlByOffset(refFc, baseGrpprl);
            mChpx.setBaseOverrideFormat(baseGrpprl);
        }            
    }

    
    // Creates the paragraph formatting for a new cell or row end.
    
    private void setRowFormattingOverrides(int level, boolean isRowEnder,
            int numCols, int leftColumnStart, int rowWidth)
    	throws EOFException {

        DataBuffer papx = new DataBuffer(false);

        if (isRowEnder) {
            SprmUtils.createRowPapx(level, numCols, leftColumnStart,
                    rowWidth, papx);
        
        } else {
            SprmUtils.createCellPapx(level, papx);
        }

        mPapx.setBaseOverrideFormat(papx);
    }
    
    
    private void clearRowFormattingOverrides() {
        mPapx.clearBaseOverrideFormat();
    }
    
    
    //=========================================================================
    //---------------------- SHARED DOCUMENT ACCESS OPERATIONS ---------------
    //=========================================================================
    
    
    // Replaces the range selection by text (UCS2-BE, numBytes bytes starting
    // at offset).
    
    @Override
    public void setText(Range selection, int numBackspaces,
    		byte[] text, int offset, int numBytes,
            int changeFlags) throws IOException {

        int formatBaseFC;
        int linkStatus = changeFlags & 7;
        int origSelStart = selection.start;
        
        convertTranslatedSelection(selection);
        startChange(MODEL_SET_TEXT, changeFlags, selection.end);
        
        // swap bytes from big to little endian
        convertText(text, offset, numBytes);

        // the paragraph end formatting is recorded before the text changes
        formatBaseFC = 0;
        if ((changeFlags & SaveChangeFlags.APPLY_PRESERVE_AUTO_NUMBER_FORMAT_RULE) != 0) {
            formatBaseFC = mClx.getPieceTable().CP2FC(
                    mLvc.getRangeEndByOffset(selection.start) - 1);
        }
        
        editText(selection, numBackspaces, text, offset,
                numBytes, (changeFlags & SaveChangeFlags.APPLY_PARA_MERGE_RULE) != 0);
        
        if ((changeFlags & SaveChangeFlags.APPLY_TABLE_START_RULE) != 0) {
            applyTableStartRule(origSelStart, selection.start);
        } else if ((changeFlags & SaveChangeFlags.APPLY_PRESERVE_AUTO_NUMBER_FORMAT_RULE) != 0) {
            applyPreserveAutoNumberFormatRule(selection.start, formatBaseFC);
        }
        
        mLeadingChangeOffset = selection.start + (numBytes >> 1);

        // keep the formatting of the inserted text for following insertions
        if (numBytes > 0 && linkStatus != 0 &&
                linkStatus != 4 &&
                !mChpx.doesBaseOverrideFormatExist()) {
            mChpx.setBaseOverrideFormat(mClx.getPieceTable().CP2FC(
            		mLeadingChangeOffset - 1));
        }
        
        endChange(MODEL_SET_TEXT, changeFlags);
    }
    
    
    // Swaps the bytes of each UCS2 character in place.
    
    private void convertText(byte[] text, int offset, int numBytes) {
        int i, endOffset;
        byte tempByte;
        
        endOffset = offset + numBytes;
        
        for (i = offset; i < endOffset; i += 2) {
            tempByte = text[i + 1];
            text[i + 1] = text[i];
            text[i] = tempByte;
        }
    }
    
    
    // Converts the range selection from translated-document offsets to
    // document offsets.

    private void convertTranslatedSelection(Range selection) {
        boolean isInsertionPoint;
        
        isInsertionPoint = selection.start == selection.end;
        selection.start = mFib.wtgCP2DocumentCP(selection.start);
        
        if (isInsertionPoint) {
            selection.end = selection.start;
        } else {
            selection.end = mFib.wtgCP2DocumentCP(selection.end - 1) + 1;
        }
    }
    
    
    //=========================================================================
    //---------------------- DOCUMENT EDITING --------------------------------
    //=========================================================================
    
    
    // Applies character formatting to the range selection. For an insertion
    // point the formatting is stored as the base override format for the
    // next insertion.

    @Override
    public void setCharacterFormat(Range selection, UICharFormat charFormat,
			int changeFlags) throws IOException {

        DataBuffer newGrpprl, existingGrpprl,
                finalGrpprl;
        Range cpCharacterRun,
                fcCharacterRun;
        IntVector conflictList;
        PieceTable pieceTable;
        int currentCP, cpMultiplier;

        newGrpprl = new DataBuffer(false);
        existingGrpprl = new DataBuffer(false);
        finalGrpprl = new DataBuffer(false);
        cpCharacterRun = new Range();
        fcCharacterRun = new Range();
        
        pieceTable = mClx.getPieceTable();
        convertTranslatedSelection(selection);
        
        startChange(MODEL_SET_CHARACTER_FORMAT, changeFlags, -1);
        
        // find index for font name
        if (charFormat.getFontByString() != null) {
            charFormat.setFontIndex(mFontTable.getFontIndex(
                    charFormat.getFontByString(),
                    charFormat.getFontHint()));
        }
        
        conflictList = SprmUtils.computeGrpprl(charFormat, newGrpprl);
        currentCP = selection.start;
        
        do {
            if (selection.start == selection.end) {
                currentCP = getCharacterFormatBase(selection);
            }
            
            computeCharacterRun(currentCP, fcCharacterRun, cpCharacterRun);
            
            mChpx.getGrpprlByOffset(fcCharacterRun.start, existingGrpprl);
            
            if ((changeFlags & SaveChangeFlags.NO_MERGE_FORMAT) == 0) {
                SprmUtils.mergeGrpprl(existingGrpprl, newGrpprl, finalGrpprl,
                        conflictList);
            } else {
                finalGrpprl.setLength(0);
                newGrpprl.setPosition(0);
                finalGrpprl.write(newGrpprl, newGrpprl.getLength());
            }
            
            if (selection.start == selection.end) {
                // merge with an already existing override format
                if (mChpx.doesBaseOverrideFormatExist()) {
                    mChpx.getBaseOverrideFormat(existingGrpprl);
                    SprmUtils.mergeGrpprl(existingGrpprl, newGrpprl, finalGrpprl,
                            conflictList);
                }

                mChpx.setBaseOverrideFormat(finalGrpprl);
                
            } else {
                cpMultiplier = (pieceTable.isPieceUnicode(currentCP) ? 2 : 1);
                
                // crop the run to the selection
                if (selection.start > cpCharacterRun.start) {
                    fcCharacterRun.start += (selection.start - cpCharacterRun.start)
                            * cpMultiplier;  
                }
                
                if (selection.end < cpCharacterRun.end) {
                    fcCharacterRun.end -= (cpCharacterRun.end - selection.end)
                            * cpMultiplier;
                }
                
                mChpx.formatRange(fcCharacterRun.start, fcCharacterRun.end,
                        finalGrpprl);
            }
            
            currentCP = cpCharacterRun.end;
            
        } while (currentCP < selection.end);
        
        endChange(MODEL_SET_CHARACTER_FORMAT, changeFlags);
    }

    
    // Computes the ranges for the character run containing currentCP,
    // cropped to its piece. fcRange receives file positions and cpRange
    // character positions.
    
    private void computeCharacterRun(int currentCP, Range fcRange, Range cpRange)
    		throws EOFException {
        Range pieceRange;
        WdPCD pcd;
        PieceTable pieceTable;
        boolean isUnicode;
        int currentFC, startFC, endFC;

        pieceTable = mClx.getPieceTable();
        pieceRange = new Range();
        pcd = new WdPCD();
        
        pieceTable.getPieceByIndex(pieceTable.getPieceIndex(currentCP), null,
                pieceRange, pcd);
        
        isUnicode = pieceTable.isPieceUnicode(pcd);
        
        currentFC = pieceTable.CP2FC(currentCP);
        mChpx.getFkpEntry(currentFC, mLocalFkpEntry);
        
        startFC = Math.max(mLocalFkpEntry.startFC, pieceRange.start);
        endFC = Math.min(mLocalFkpEntry.endFC, pieceRange.end);

        if (fcRange != null) {
            fcRange.start = startFC;
            fcRange.end = endFC;
        }
        
        if (cpRange != null) {
            cpRange.start = currentCP - (currentFC - startFC)
                    / ((isUnicode ? 2 : 1));
            cpRange.end = (endFC - currentFC) / ((isUnicode ? 2 : 1)) + currentCP;
        }
    }

    
    // Applies paragraph formatting to all paragraphs touched by selection.
    
    @Override
    public void setParagraphFormat(Range selection,
    		UIParaFormat paraFormat, int changeFlags) throws IOException {

        DataBuffer newGrpprl, existingGrpprl,
                finalGrpprl;
        Range paragraphCPRange;
        WdDVZLVC paraInfo;
        PieceTable pieceTable;
        int currentCP, paraEndFC, usedMembers;
        boolean applyFormat;
        IntVector conflictList;

        newGrpprl = new DataBuffer(false);
        existingGrpprl = new DataBuffer(false);
        finalGrpprl = new DataBuffer(false);
        
        paragraphCPRange = new Range();
        paraInfo = new WdDVZLVC();        
        pieceTable = mClx.getPieceTable();
        
        usedMembers = paraFormat.getUsedMembers();
        convertTranslatedSelection(selection);
        
        startChange(MODEL_SET_PARAGRAPH_FORMAT, changeFlags, -1);
        
        conflictList = SprmUtils.computeGrpprl(paraFormat, newGrpprl);
        currentCP = selection.start;
        
        do {
            mLvc.getRangeByOffset(currentCP, paragraphCPRange, paraInfo);
            paraEndFC = pieceTable.CP2FC(paragraphCPRange.end - 1);
            mPapx.getGrpprlByOffset(paraEndFC, existingGrpprl);
            
            applyFormat = true;
            if ((paraInfo.flags & 2) != 0) {
                // row end marks are not formatted
                applyFormat = false;
            } else if ((paraInfo.flags & 8) != 0 &&
                    paragraphCPRange.start == paragraphCPRange.end - 1
                    && (usedMembers & 0x40) != 0) {
                applyFormat = false;
            }
            
            if (applyFormat) {
                existingGrpprl.setPosition(0);
                int styleCode = existingGrpprl.readUnsignedShort();
                MemUtils.bufferRemove(existingGrpprl, 0, 2);

                if ((usedMembers & 0x100) != 0) {
                    SprmUtils.preserveTableSprms(existingGrpprl);
                    styleCode = paraFormat.getParagraphStyle();
                }
                
                // remove list info of the old paragraph
                if (((usedMembers & 0x40) != 0 &&
                            paraFormat.getListIndex() > 0)
                        || (((usedMembers & 0x40) == 0) &&
                                ((usedMembers & 0x80) != 0))) {
                    SprmUtils.removeSprm(33807, existingGrpprl, false, true);
                    SprmUtils.removeSprm(33809, existingGrpprl, false, true);
                    SprmUtils.removeSprm(33886, existingGrpprl, false, true);
                    SprmUtils.removeSprm(33888, existingGrpprl, false, true);
                }
                
                if ((changeFlags & SaveChangeFlags.NO_MERGE_FORMAT) == 0) {
                    SprmUtils.mergeGrpprl(existingGrpprl, newGrpprl, finalGrpprl,
                            conflictList);
                } else {
                    finalGrpprl.setLength(0);
                    newGrpprl.setPosition(0);
                    finalGrpprl.write(newGrpprl, newGrpprl.getLength());
                }
                
                // removing list formatting
                if ((usedMembers & 0x40) != 0 &&
                        paraFormat.getListIndex() == -1) {
                    SprmUtils.removeSprm(9738, finalGrpprl, false, true);
                    SprmUtils.removeSprm(17931, finalGrpprl, false, true);
                }
                
                // add style code to beginning of the grpprl
                MemUtils.bufferInsert(finalGrpprl, 0, 2);
                finalGrpprl.setPosition(0);
                finalGrpprl.writeShort(styleCode);
                
                mPapx.formatParagraph(paraEndFC, finalGrpprl);

                // table or list formatting changed, update the layout info
                if ((usedMembers & 0x1c0) != 0) {
                	regenerateLvcEntry(currentCP, (paraInfo.flags & 1) != 0);
                }
            }
            
            currentCP = paragraphCPRange.end;
            
        } while (currentCP < selection.end);
        
        endChange(MODEL_SET_PARAGRAPH_FORMAT, changeFlags);
    }
    
    
    // Regenerates the Lvc information for the paragraph containing offset
    // from its PAPX.
    
    private void regenerateLvcEntry(int offset, boolean isCellEnd)
    		throws IOException {
    	WdDVZLVC lvcData;
    	int lvcRangeIndex, paraEndCP, paraEndFC;

    	lvcRangeIndex = mLvc.getRangeIndex(offset);
    	paraEndCP = mLvc.getRangeEndByIndex(lvcRangeIndex) - 1;
    	paraEndFC = mClx.getPieceTable().CP2FC(paraEndCP);
    	lvcData = new WdDVZLVC();
        
        mPapx.getFkpEntry(paraEndFC, mLocalFkpEntry);
        SprmUtils.applyGrpprl(mLocalFkpEntry.grpprl, true,
                mLocalParaFormat, null, null);
        
        if (mLocalParaFormat.isInTable) {
            lvcData.tableLevel = (byte) mLocalParaFormat.tableLevel;
            
            if (isCellEnd) {
	            lvcData.flags |= 1;
            } else if (mLocalParaFormat.isEndOfRow) {
            	lvcData.flags |= 2;
            }
        }
        
        lvcData.autoNumberOverrideIndex = (short) mLocalParaFormat.listIndex;  
        
        if (lvcData.autoNumberOverrideIndex != 0) {
        	lvcData.autoNumberListIndex = mLst.getLstIndex(mLfo.getLstID(
        			lvcData.autoNumberOverrideIndex));
        	lvcData.autoNumberLevel = (byte) mLocalParaFormat.listLevel;
        }

        mLvc.setRangeByIndex(lvcRangeIndex, -1, -1, lvcData);
    }
    

    private void cleanupTempFiles() {
        try {
            if (mOLEFile != null) {
            	mOLEFile.close();
                mOLEFile = null;
                mOLEFileRef.setOLEFile(mOLEFile);
            }
            
        } catch (OutOfMemoryError err) {
	    } catch (Throwable err) {
        }
	}
    
    
    //=========================================================================
    //---------------------- FILE VERIFICATION -------------------------------
    //=========================================================================
    
    
    private void checkDocumentRecognition() {
        int docID;
        
        docID = mFib.getDocumentIndentification();
        if (docID == -23076) {
            throw new WordToGoException(R.string.STR_UNSUPPORTED_FORMAT_WORD_95);
        }
        if (docID != -23060) {
            throw new WordToGoException(R.string.STR_UNSUPPORTED_FORMAT_WORD_OTHER);
        }
    }
    
    
    // If the document is encrypted, validates password and sets up the
    // decryption key.
    
    private void checkDocumentProtection(String password) throws IOException {
    	int supportedEncryptionType = 65537;
        short docFlags;
        
        docFlags = mFib.getDocumentFlags();
        
        if ((docFlags & 0x100) != 0) {
                	
        	try {
        		getEncryptionInformation();
			
            } catch (IOException err) {
            	throw new WordToGoException(R.string.STR_UNSUPPORTED_FORMAT_PASSWORD_TO_OPEN);
        	}
			
    		if (supportedEncryptionType != mEncryptionType) {
    			throw new DocsToGoException(R.string.STR_PASSWORD_UNSUPPORTED_TYPE);
            }
            if (password == null) {
                throw new PasswordProtectedException();
            }
            if (!checkPassword(password)) {
                PasswordProtectedException err = new PasswordProtectedException();
                err.setIsInvalidPassword();
                throw err;
            }
            mPassword = password;
                
            // the password digest is the decryption key
            mOLEFile.setEncryptionData(mHashedPasswordDigest.getDigest());
            mFib.loadEncryptedFibData();
        }
    }

	
	private void getEncryptionInformation() throws IOException {
        final int ENCRYPT_DATA_SIZE = 52;
		byte[] encryptData = new byte[ENCRYPT_DATA_SIZE];
		DDataBuffer buffer = new DDataBuffer(false);
		int streamIndex;
		
		streamIndex = mOLEFile.getStreamIndex(getTableStreamName());
		if (streamIndex == -1) {
			throw new WordToGoException(R.string.STR_UNSUPPORTED_FORMAT_WORD_OTHER);
		}
		
        mOLEFile.readStream(streamIndex, 0, encryptData, 0, ENCRYPT_DATA_SIZE);
		buffer.setData(encryptData, 0, encryptData.length);
		mEncryptionType = buffer.readInt();
		
		buffer.read(mDocId, 0, 16);
		buffer.read(mSalt, 0, 16);
		buffer.read(mHashedSalt, 0, 16);
	}
    
    
    // Derives the key from passwordString and the document id, decrypts the
    // salt and its hash and compares them. Returns false if the password is
    // rejected.
    
	boolean checkPassword(String passwordString) {
		byte[] expandedPassword = new byte[64];
		byte[] pDocId = new byte[16];
		byte[] pSalt = new byte[64];
		byte[] pHashedSalt = new byte[16];
		EncodedKeyData key = new EncodedKeyData();
		int offset = 0;
		int keyOffset = 0;
		int bytesToCopy = 5;
        MessageDigest keyDigest, verifyDigest;
        byte[] passwordArray, digestBytes;
        int length, i;
		boolean retVal;
		    
		retVal = true;
        
		try {
            passwordArray = passwordString.getBytes("UTF-16BE");
        } catch (Throwable err) {
            throw new WordToGoException(err);
        }
        
        length = Math.min(passwordArray.length, 62);
        
        // password as UCS2-LE with MD5 padding
        convertText(passwordArray, 0, length);
        System.arraycopy(passwordArray, 0, expandedPassword, 0, length);
        expandedPassword[length] = (byte) 0x80;
        expandedPassword[56] = (byte) ((length / 2) << 4);
        
        // copy salt and salted hash so they don't get modified
        System.arraycopy(mDocId, 0, pDocId, 0, 16);
        System.arraycopy(mSalt, 0, pSalt, 0, 16);
        System.arraycopy(mHashedSalt, 0, pHashedSalt, 0, 16);
	
        keyDigest = new MessageDigest();
        keyDigest.MD5Update(expandedPassword, 64);
        
        mHashedPasswordDigest = new MessageDigest();
        
        // hash repeated (5 digest bytes + document id) blocks
        while (offset != 16) {
        	if (64 - offset < 5) {
        		bytesToCopy = 64 - offset;
        	}
        	
        	System.arraycopy(keyDigest.getDigest(), keyOffset, expandedPassword,
                    offset, bytesToCopy);
            offset += bytesToCopy;
            
            if (offset == 64) {
            	mHashedPasswordDigest.MD5Update(expandedPassword, 64);
                keyOffset = bytesToCopy;
                bytesToCopy = 5 - bytesToCopy;  // remainder of the split copy
                offset = 0;
                continue;
            }
            	
            keyOffset = 0;
            bytesToCopy = 5;
            
            System.arraycopy(pDocId, 0, expandedPassword, offset, 16);
            offset += 16;
        }
        
        // final padding block
        expandedPassword[16] = (byte) 0x80;
        
        for (i = 0; i < 47; i++){
            expandedPassword[i + 17] = (byte) 0x00;
        }
        
        expandedPassword[56] = (byte) 0x80;
        expandedPassword[57] = (byte) 0x0A;  
        
        mHashedPasswordDigest.MD5Update(expandedPassword, 64);
        DvzCrypt.makeKey(0, key, mHashedPasswordDigest.getDigest());
        
        DvzCrypt.dvzdecode(pSalt, 0, (short) 16, key);
        DvzCrypt.dvzdecode(pHashedSalt, 0, (short) 16, key);

        // hash the decrypted salt and compare with the decrypted hash
        pSalt[16] = (byte) 0x80;
 
        for (i = 0; i < 47; i++) {
            pSalt[i + 17] = (byte) 0x00;
        }
         
        pSalt[56] = (byte) 0x80;
        
        verifyDigest = new MessageDigest();
        verifyDigest.MD5Update(pSalt, 64);
        digestBytes = verifyDigest.getDigest();
            
        for (i = 0; i < pHashedSalt.length; i++) {
        	if (pHashedSalt[i] != digestBytes[i]) {
                retVal = false;
                break;
            }
        }
        
        return retVal;
    }
    
    
    private String getTableStreamName() {
        return (mFib.getDocumentFlags() & 0x200) != 0 ? 
                "1Table" : "0Table";
    }
    
    
    //=========================================================================
    //---------------------- FILE LOADING ------------------------------------
    //=========================================================================
    
    
    // Creates the helper objects and loads the table stream objects in the
    // order of their positions in the stream.

    private void loadFileObjects() throws IOException {
        int streamSize, dataObjectID, dataObjectPos, dataObjectLen;
        DataBuffer data;
        int tableStreamIndex;

        int streamOffset = 0;
        
        tableStreamIndex = mOLEFile.getStreamIndex(getTableStreamName());
        data = new DataBuffer(false);
        streamSize = mOLEFile.getStreamSize(tableStreamIndex);
        
        boolean doUseLegacyAnandRefTable = false;
        
        mDeleteQueue.setSort(true);
        mDeleteQueue.setSortComparator(new DomainRangeComparator());
                
        // create all the helper objects for managing the streams:
        mTextObject = new TextObject(mOLEFile);
        mClx = new Clx(mFib);
        mPapx = new Papx(mFib);
        mChpx = new Chpx(mFib);
        mLvcx = new Lvcx(mFib);
        mStyleSheet = new Stsh(mFib);
        mFontTable = new Sttbfffn(mFib);
        mMainFields = new Fld(mFib, Fib.PLCF_FLD_MOM);
        mFootnoteFields = new Fld(mFib, Fib.PLCF_FLD_FTN);
        mEndnoteFields = new Fld(mFib, Fib.PLCF_FLD_EDN);
        mCommentFields = new Fld(mFib, Fib.PLCF_FLD_ATN);
        mTextboxFields = new Fld(mFib, Fib.PLCF_FLD_TXBX);
        mHeaderFields = new Fld(mFib, Fib.PLCF_FLD_HDR);
        mHeaderTextboxFields = new Fld(mFib, Fib.PLCF_FLD_HDR_TXBX);
        mLst = new Lst(mFib);
        mLfo = new Lfo(mFib);
        mListNames = new Sttbf(mFib, Fib.STTBF_LIST_NAMES);
        mFootnoteTextRanges = new RangePlex(mFib, Fib.PLCF_FND_TXT, 0);
        mEndnoteTextRanges = new RangePlex(mFib, Fib.PLCF_END_TXT, 0);
        mCommentTextRanges = new RangePlex(mFib, Fib.PLCF_AND_TXT, 0);
        mFootnoteRefs = new FndRef(mFib, Fib.PLCF_FND_REF, mDeleteQueue, mFootnoteTextRanges);
        mEndnoteRefs = new FndRef(mFib, Fib.PLCF_END_REF, mDeleteQueue, mEndnoteTextRanges);
        mCommentRefs = new AndRef(mFib, Fib.PLCF_AND_REF, mDeleteQueue, mCommentTextRanges);
        mShapeManager = new ShapeMgr(mFib, mDeleteQueue);
        mBookmarkManager = new BkmkMgr(mFib, mShapeManager, false);
        mHeaderObject = new Hdd(mFib);
        mSectionsObject = new Sed(mFib, mSectionDeleteQueue, mHeaderObject);
        mSpellingObject = new RangePlex(mFib, Fib.PLCF_SPL, 2);
        mGrammarObject = new RangePlex(mFib, Fib.PLCF_GRAM, 2);
        mAutoSummaryObject = new RangePlex(mFib, Fib.PLC_ASUMY, 4);
        mDocProperties = new Dop(mFib);
        mLvc = new Lvc(mFib, Fib.PLCF_LVC);
        mDataStreamObject = new DataStreamObject(mOLEFile);
        mAuthorTable = new SttbfRMark(mFib, Fib.STTBF_R_MARK);
        mCommentAuthorTable = new GrpXstAtnOwners(mFib);
        
        mFootnoteTextRanges.setExtraEntryCount(1);
        mEndnoteTextRanges.setExtraEntryCount(1);
        mCommentTextRanges.setExtraEntryCount(1);
        mHeaderObject.setExtraEntryCount(2);
        
        while (streamOffset < streamSize) {
			dataObjectID = getNearestTableStreamObject(
                    mOrigFib, streamOffset);

			if (dataObjectID == -1) {
				break;
			}

            dataObjectPos = mOrigFib.getDataPos(dataObjectID);
			dataObjectLen = mOrigFib.getDataLength(dataObjectID);
			
			// the list table is followed by its level data up to the
			// list override table
			if (dataObjectID == Fib.PLCF_LST) {
				dataObjectLen = mOrigFib.getDataPos(Fib.PLCF_LFO) - dataObjectPos;
			}

            if (dataObjectPos < 0 || dataObjectLen < 0 ||
                    dataObjectLen > streamSize - dataObjectPos) {
                throw new EOFException();
            }

            data.setLength(dataObjectLen);
            
            mOLEFile.readStream(tableStreamIndex, dataObjectPos,
                    data.getArray(), data.getArrayStart(), dataObjectLen);
            
            switch (dataObjectID) {
				case 1:
					mStyleSheet.load(data);
					break;

                case 2:
                    mFootnoteRefs.load(data);
					break;

				case 3:
					mFootnoteTextRanges.load(data);
					break;

                case 4:
                    mCommentRefs.load(data);
					break;

				case 5:
                    mCommentTextRanges.load(data);
					break;
					
				case 6:
					mSectionsObject.load(data);
					break;
					
				case 11:
					mHeaderObject.load(data);
					break;

				case 12:
                    mChpx.load(data, mOLEFile);
					break;
					
				case 13:
                    mPapx.load(data, mOLEFile);
					break;

				case 15:
					mFontTable.load(data);
					break;

				case 16:
					mMainFields.load(data);
					break;

				case 17:
					mHeaderFields.load(data);
					break;

                case 18:
					mFootnoteFields.load(data);
					break;

				case 19:
					mCommentFields.load(data);
					break;
					
				case 21:
                    mBookmarkManager.loadBookmarkNames(data);
					break;
					
				case 22:
                    mBookmarkManager.loadBookmarkFirst(data);
					break;
					
				case 23:
                    mBookmarkManager.loadBookmarkLimit(data);
					break;
					
				case 31:
					mDocProperties.load(data);
					break;
					
				case 33:
					mClx.load(data);
					break;

				case 36:
					mCommentAuthorTable.load(data);
					break;
					
				case 37:
					mCommentRefs.loadBookmarkIDs(data);
					break;
					
				case 40:
					mShapeManager.loadMainShapes(data);
					break;
					
				case 41:
					mShapeManager.loadHeaderShapes(data);
					break;
					
				case 42:
					mCommentRefs.loadBookmarkFirst(data);
					break;
					
				case 43:
					mCommentRefs.loadBookmarkLimit(data);
					break;

				case 46:
					mEndnoteRefs.load(data);
					break;

                case 47:
					mEndnoteTextRanges.load(data);
					break;
					
				case 48:
					mEndnoteFields.load(data);
					break;

				case 50:
					mShapeManager.loadDggInfo(data);
					break;
					
				case 51:
					mAuthorTable.load(data);
					break;
						
				case 55:
					mSpellingObject.load(data);
					break;

				case 56:
					mShapeManager.loadMainTextboxText(data);
					break;

				case 57:
					mTextboxFields.load(data);
					break;
					
				case 58:
					mShapeManager.loadHeaderTextboxText(data);
					break;

				case 59:
					mHeaderTextboxFields.load(data);
					break;
					
				case 73:
					mLst.load(data);
					break;

				case 74:
					mLfo.load(data);
					break;

				case 75:
					mShapeManager.loadMainTextboxBreaks(data);
					break;

				case 76:
					mShapeManager.loadHeaderTextboxBreaks(data);
					break;
				
				case 86:
					mLvcx.load(data, mOLEFile);
					break;
					
				case 89:
					mAutoSummaryObject.load(data);
					break;

				case 90:
					mGrammarObject.load(data);
					break;

				case 91:
					mListNames.load(data);
					break;

                case 112:
                    if (doUseLegacyAnandRefTable) {
					    mCommentRefs.loadAndRefExtra(data);
                    }
					break;

				default:
					break;
			}
			
			streamOffset = dataObjectPos + dataObjectLen;
		}
        
        // make sure the fonts used by the application exist
        mFontTable.getFontIndex("Courier New", 2);
        mFontTable.getFontIndex("Symbol", 0);
        mFontTable.getFontIndex("Wingdings", 3);

        mLvcx.ensureLvcxExists();
        
        SprmUtils.setDataStreamObject(mDataStreamObject);
    }

    
    // Returns the id of the table stream object with the smallest position
    // at or after streamOffset, or -1 if there is none.
	
	private int getNearestTableStreamObject(Word97Fib fib, int streamOffset) {
		int dataObjectID, dataOffset, closestObjectID, i;
		int closestOffset = Integer.MAX_VALUE;
        
        dataObjectID = 0;
		closestObjectID = -1;
		
		for (i = 0; i < 43; i++){
            switch (i) {
			case 0:
                dataObjectID = Fib.CLX;
				break;
			case 1:
                dataObjectID = Fib.PLCF_BTE_PAPX;
				break;
			case 2:
                dataObjectID = Fib.PLCF_BTE_CHPX;
				break;
			case 3:
                dataObjectID = Fib.PLCF_BTE_LVCX;
				break;
			case 4:
                dataObjectID = Fib.STSHF;
				break;
			case 5:
                dataObjectID = Fib.STTBF_FFN;
				break;
			case 6:
                dataObjectID = Fib.PLCF_FLD_MOM;
				break;
			case 7:
                dataObjectID = Fib.PLCF_FLD_FTN;
				break;
			case 8:
                dataObjectID = Fib.PLCF_FLD_EDN;
				break;
			case 9:
                dataObjectID = Fib.PLCF_FLD_ATN;
				break;
			case 10:
                dataObjectID = Fib.PLCF_FLD_TXBX;
				break;
			case 11:
                dataObjectID = Fib.PLCF_FLD_HDR;
				break;
			case 12:
                dataObjectID = Fib.PLCF_FLD_HDR_TXBX;
				break;
			case 13:
                dataObjectID = Fib.PLCF_LST;
				break;
			case 14:
                dataObjectID = Fib.PLCF_LFO;
				break;
			case 15:
                dataObjectID = Fib.STTBF_LIST_NAMES;
				break;
			case 16:
                dataObjectID = Fib.PLCF_FND_REF;
				break;
			case 17:
                dataObjectID = Fib.PLCF_END_REF;
				break;
			case 18:
                dataObjectID = Fib.PLCF_AND_REF;
				break;
			case 19:
                dataObjectID = Fib.PLCF_ATN_BKF;
				break;
			case 20:
                dataObjectID = Fib.PLCF_ATN_BKL;
				break;
			case 21:
                dataObjectID = Fib.STTBF_ATN_BKMK;
				break;
			case 22:
                dataObjectID = Fib.PLCF_FND_TXT;
				break;
			case 23:
                dataObjectID = Fib.PLCF_END_TXT;
				break;
			case 24:
                dataObjectID = Fib.PLCF_AND_TXT;
				break;
			case 25:
                dataObjectID = Fib.PLCF_BKF;
				break;
			case 26:
                dataObjectID = Fib.PLCF_BKL;
				break;
			case 27:
                dataObjectID = Fib.STTBF_BKMK;
				break;
			case 28:
                dataObjectID = Fib.PLCF_HDD;
				break;
			case 29:
                dataObjectID = Fib.PLCF_SED;
				break;
			case 30:
                dataObjectID = Fib.PLCF_SPL;
				break;
			case 31:
                dataObjectID = Fib.PLCF_GRAM;
				break;
			case 32:
                dataObjectID = Fib.PLC_ASUMY;
				break;
			case 33:
                dataObjectID = Fib.DOP;
				break;
			case 34:
                dataObjectID = Fib.DGG_INFO;
				break;
			case 35:
                dataObjectID = Fib.PLC_SPA_MOM;
				break;
			case 36:
                dataObjectID = Fib.PLC_SPA_HDR;
				break;
			case 37:
                dataObjectID = Fib.PLCF_TXBX_TXT;
				break;
			case 38:
                dataObjectID = Fib.PLCF_HDR_TXBX_TXT;
				break;
			case 39:
                dataObjectID = Fib.PLCF_TXBX_BKD;
				break;
			case 40:
                dataObjectID = Fib.PLCF_TXTX_HDR_BKD;
				break;
			case 41:
                dataObjectID = Fib.STTBF_R_MARK;
				break;
			case 42:
                dataObjectID = Fib.GRP_XST_ATN_OWNERS;
				break;
			default:
				break;
			}

			dataOffset = fib.getDataPos(dataObjectID);

			if (fib.getDataLength(dataObjectID) > 0 &&
                    dataOffset >= streamOffset && dataOffset < closestOffset) {
                closestOffset = dataOffset;
                closestObjectID = dataObjectID;
			}
		}
		
		return closestObjectID;
	}

 
    private void checkDocumentSupport() throws EOFException {
        if ((mFib.getDocumentFlags() & 2) != 0 ||
                mFib.getDataLength(Fib.PLCF_GLSY) != 0) {
            throw new WordToGoException(
                    R.string.STR_UNSUPPORTED_FORMAT_GLOSSARY_DOCUMENT);
        }
        
        if (mFib.getDataLength(Fib.PLCF_WKB) != 0) {
            throw new WordToGoException(
                    R.string.STR_UNSUPPORTED_FORMAT_WORKBOOK_DOCUMENT);
        }
        
        if (mFib.getDataLength(Fib.DOC_UNDO) != 0 ||
                mFib.getDataLength(Fib.DOC_UNDO_V2) != 0) {
            throw new WordToGoException(
                    R.string.STR_UNSUPPORTED_FORMAT_VERSIONING_INFO);
        }
        
        if (mFib.getSupplementalFileInfo() != 0) {
            throw new WordToGoException(
                    R.string.STR_UNSUPPORTED_FORMAT_SUPPLEMENTAL_FILES);
        }
        
        if (mShapeManager.hasLinkedTextboxes()) {
            throw new WordToGoException(
                    R.string.STR_UNSUPPORTED_FORMAT_LINKED_TEXT_BOXES);
        }
    }
    
    
    // Fixes documents whose piece table extends past the main text count
    // and checks the integrity of the loaded objects.
    
    private void checkDocumentIntegrity() throws EOFException {
        PieceTable pieceTable;
        Range cpRange;
        int finalPieceIndex, magicRevisedId, magicCreatedPvtId, magicRevisedPvtId;
        int textMakerRevisedPvtId = 39852;
        
        pieceTable = mClx.getPieceTable();

        magicRevisedId = mFib.getMagicRevised();
        magicCreatedPvtId = mFib.getPrivateMagicCreated();
        magicRevisedPvtId = mFib.getPrivateMagicRevised();
        
        if (magicRevisedId == 0 && magicRevisedPvtId == 0 &&
                magicCreatedPvtId == textMakerRevisedPvtId &&
                !mFib.hasSubDocuments()) {
            
            cpRange = new Range();
            finalPieceIndex = pieceTable.getPieceCount() - 1;
            pieceTable.getPieceByIndex(finalPieceIndex, cpRange, null, null);
            
            if (cpRange.end > mFib.getDomainTextCount(Fib.MAIN_DOMAIN)) {
	            mFib.adjustDomainTextCount(Fib.MAIN_DOMAIN, 
                        cpRange.end - mFib.getDomainTextCount(Fib.MAIN_DOMAIN));
            }
        }
            
        mPapx.checkDocumentIntegrity();
        mChpx.checkDocumentIntegrity();
        
        mSpellingObject.checkDocumentIntegrity();
        mGrammarObject.checkDocumentIntegrity();
        
        mFootnoteTextRanges.checkDocumentIntegrity();
        mEndnoteTextRanges.checkDocumentIntegrity();
        mCommentTextRanges.checkDocumentIntegrity();
        
        mMainFields.checkDocumentIntegrity();
        mFootnoteFields.checkDocumentIntegrity();
        mEndnoteFields.checkDocumentIntegrity();
        mCommentFields.checkDocumentIntegrity();
        mTextboxFields.checkDocumentIntegrity();
        mHeaderFields.checkDocumentIntegrity();
        mHeaderTextboxFields.checkDocumentIntegrity();
        
        mFootnoteRefs.checkDocumentIntegrity();
        mCommentRefs.checkDocumentIntegrity();
        mEndnoteRefs.checkDocumentIntegrity();
        
        mBookmarkManager.checkDocumentIntegrity();        
    }
    
    
    // Merges the fast-save formatting stored with the pieces into the PAPX
    // and CHPX runs. Returns the status percentage used.
    
    private int mergeFastSaveFormatting(StatusUpdater statusUpdater)
    	throws IOException {

    	WdPCD pieceDescriptor;
        DataBuffer grpprl, filteredGrpprl, tempGrpprl;
        Range cpPieceRange, fcPieceRange;
        PieceTable pieceTable;
        int i, j, pieceCount, layoutStatusPercent;

        pieceTable = mClx.getPieceTable();        
        pieceDescriptor = new WdPCD();
        cpPieceRange = new Range();
        fcPieceRange = new Range();
        grpprl = new DataBuffer(false);
        filteredGrpprl = new DataBuffer(false);
        tempGrpprl = new DataBuffer(false);
        
        int[] fcStartArray = null;
        int[] fcEndArray = null;
        
        if ((mFib.getDocumentFlags() & 4) != 0 &&
                mFib.getMagicRevised() != 17460) {
            pieceCount = pieceTable.getPieceCount();
        } else {
            pieceCount = 0;
        }
        
        layoutStatusPercent = 0;

        if (statusUpdater != null) {
            layoutStatusPercent = 
                    Math.min(mClx.getFastSaveFormattingSize() / 10, 50);

            statusUpdater.setStageFactor(layoutStatusPercent);
            statusUpdater.setStageControlValues(pieceCount << 1, Math.max(1,
                    pieceCount / 10));
        }
        
        if (pieceCount > 0) {
            fcStartArray = new int[pieceCount];
            fcEndArray = new int[pieceCount];
        }
        
        for (i = 0; i < pieceCount; i++) {

            pieceTable.getPieceByIndex(i, cpPieceRange, fcPieceRange,
                    pieceDescriptor);

            // pieces sharing file positions get their own copy of the text
            for (j = 0; j < i; j++) {
                if (fcPieceRange.start >= fcStartArray[j] &&
                        fcPieceRange.start < fcEndArray[j]) {
                    fixDuplicateFcSpace(i, pieceDescriptor, cpPieceRange,
                            fcPieceRange);
                    break;
                }
            }
            
			fcStartArray[i] = fcPieceRange.start;
			fcEndArray[i] = fcPieceRange.end;

            if (statusUpdater != null) {
                statusUpdater.updateStatus(i);
            }
		}

        for (i = 0; i < pieceCount; i++) {

            if (statusUpdater != null) {
                statusUpdater.updateStatus(pieceCount + i);
            }

            pieceTable.getPieceByIndex(i, null, null, pieceDescriptor);

			// ignore pieces without prms
			if (pieceDescriptor.PRM != 0) {
				mClx.getGrpprlFromPrm(pieceDescriptor.PRM, grpprl);
				
				if (grpprl.getLength() != 0) {
					SprmUtils.extractPapxGrpprlFromFastSaveGrpprl(grpprl,
					        filteredGrpprl);
					
					if (filteredGrpprl.getLength() > 0) {
					    applyFastSavePapx(fcStartArray[i], fcEndArray[i],
                                filteredGrpprl, tempGrpprl);
					}

					SprmUtils.extractChpxGrpprlFromFastSaveGrpprl(grpprl, 
                            filteredGrpprl);
	
					if (filteredGrpprl.getLength() > 0) {
					    applyFastSaveChpx(fcStartArray[i], fcEndArray[i], 
                                filteredGrpprl, tempGrpprl);
					}

                    pieceTable.removePieceFormatting(i);
                }
			}
		}
        
        return layoutStatusPercent;
	}

    /**
     * Copies the text, CHPX and PAPX runs of a piece whose file positions
     * are shared with a prior piece, so the piece gets a unique location.
     */
    private void fixDuplicateFcSpace(int pieceIndex, WdPCD pcd,
            Range pieceCpRange, Range pieceFcRange) throws IOException {
        int newFc;
        newFc = mTextObject.duplicateText(pieceFcRange);
        mChpx.duplicateText(pieceFcRange, newFc);
        mPapx.duplicateText(pieceFcRange, newFc);
        mLvcx.addText(pieceFcRange.end + newFc - pieceFcRange.start);
        
        mClx.getPieceTable().updatePieceLocation(pieceIndex, newFc);
        pieceFcRange.end = pieceFcRange.end + newFc - pieceFcRange.start;
        pieceFcRange.start = newFc;
    }
    

    // Merges papxGrpprl into each paragraph run lying completely inside
    // the piece.
    
    private void applyFastSavePapx(int pieceStartFc, int pieceEndFc,
    		DataBuffer papxGrpprl, DataBuffer tempGrpprl) throws EOFException {
    	
    	int fc, maxPapxFc;
        
        fc = pieceStartFc;
        maxPapxFc = mPapx.getMaxFc();
        
        if (fc < maxPapxFc) {
            mPapx.getFkpEntry(fc, mLocalFkpEntry);
        }
        
        while (fc < pieceEndFc && fc < maxPapxFc &&
                mLocalFkpEntry.endFC <= pieceEndFc) {            
            SprmUtils.mergeFastSavePapx(mLocalFkpEntry.grpprl, papxGrpprl,
                    tempGrpprl);
            SprmUtils.checkHugePapx(tempGrpprl);
            
            mPapx.formatParagraph(mLocalFkpEntry.endFC - 1, tempGrpprl);
            
            fc = mLocalFkpEntry.endFC;
            
            if (fc < pieceEndFc && fc < maxPapxFc) {
                mPapx.getFkpEntry(fc, mLocalFkpEntry);
            }
        }
	}
    
    
    // Merges chpxGrpprl into the character runs overlapping the piece. Stops
    // if a merged grpprl gets too large.
    
	private void applyFastSaveChpx(int pieceStartFc, int pieceEndFc, 
			DataBuffer chpxGrpprl, DataBuffer tempGrpprl)
			throws EOFException {
		
		int fc, startFc, endFc;
        
        fc = pieceStartFc;
        mChpx.getFkpEntry(fc, mLocalFkpEntry);
		
        while (fc < pieceEndFc)	{

			SprmUtils.mergeFastSaveChpx(mLocalFkpEntry.grpprl, chpxGrpprl, 
                    tempGrpprl);
			
			if (tempGrpprl.getLength() > 255) {
                break;
            }
			
            startFc = Math.max(pieceStartFc, mLocalFkpEntry.startFC);
            endFc = Math.min(pieceEndFc, mLocalFkpEntry.endFC);
			
            mChpx.formatRange(startFc, endFc, tempGrpprl);
			
            fc = mLocalFkpEntry.endFC;

			if (fc < pieceEndFc) {
                mChpx.getFkpEntry(fc, mLocalFkpEntry);
			}
		}
	}
    
    
    // Translates the document into a WordToGoFile. Returns null if the
    // translation was cancelled.
    
    private WordToGoFile translateDocument(StatusUpdater statusUpdater,
            int percentStatusArg) throws IOException {
        WordToGoFile wtgFile;
    	PieceTable pieceTable;
		DataBuffer rawTextBuffer;
    	Range fcRange, cpRange;
        WdPCD pcd;
        char[] convertedText;
        byte[] rawTextData;
        int[] authorMap;
    	boolean isUnicode;
        int domain, documentTextCount, domainTextCount, numDomainCharsRead,
                numDocCharsRead, domainStartCP, pieceIndex, posInPiece, pieceLen,
                filePosition, numCharsToRead, numBytesToRead,
        		targetDomainCharCount, listStatusPercent, textStatusPercent;
        final int MAX_CHUNK_SIZE = 10 * 1024; // characters, not bytes

        wtgFile = new WordToGoFile();
		pieceTable = mClx.getPieceTable();
        documentTextCount = mFib.getDocumentTextCount();
        
        cpRange = new Range();
        fcRange = new Range();
        pcd = new WdPCD();        

        rawTextData = new byte[MAX_CHUNK_SIZE << 1];
		rawTextBuffer = new DataBuffer(false);
        convertedText = new char[MAX_CHUNK_SIZE];
        
        targetDomainCharCount = 0;        
        for (domain = 0; domain < Fib.DOMAIN_COUNT; domain++) {
            targetDomainCharCount += mFib.getTranslatedDomainTextCount(domain);
        }
        
        wtgFile.mTextBuffers.addElement(new StringBuffer(65536));
        wtgFile.mParaOffsets.addElement(0);
        
        mParaCharFormatCount = 0;
        
        // protection flags
        if ((mFib.getDocumentFlags() & 0x800) != 0) {
        	wtgFile.mProtectionFlags |= 2;
        }
        
        if (FileUtils.isFileReadOnly(mFilePath)){
        	wtgFile.mProtectionFlags |= 4;
        }
        
		mDocProperties.translateDocProperties(wtgFile);
        
		wtgFile.mMainTextCount = mFib.getTranslatedDomainTextCount(Fib.MAIN_DOMAIN);
        wtgFile.mFootnoteTextCount = mFib.getTranslatedDomainTextCount(Fib.FOOTNOTE_DOMAIN);
        wtgFile.mCommentTextCount = mFib.getTranslatedDomainTextCount(Fib.COMMENT_DOMAIN);
		wtgFile.mEndnoteTextCount = mFib.getTranslatedDomainTextCount(Fib.ENDNOTE_DOMAIN);
		wtgFile.mTextboxTextCount = mFib.getTranslatedDomainTextCount(Fib.TEXTBOX_DOMAIN);

        // these objects must be translated before the text so that
        // referenced objects are present
		mStyleSheet.translateStyles(wtgFile);
        translateDefaultFormatting(wtgFile);
		mFontTable.translateFonts(wtgFile);
		mAuthorTable.translateNames(wtgFile);
		authorMap = mCommentAuthorTable.translateNames(wtgFile);
        
        mMainFields.appendTranslatedPlex(wtgFile);
        mFootnoteFields.appendTranslatedPlex(wtgFile);
        mCommentFields.appendTranslatedPlex(wtgFile);
        mEndnoteFields.appendTranslatedPlex(wtgFile);
        mTextboxFields.appendTranslatedPlex(wtgFile);
        
		mFootnoteRefs.translatePlex(wtgFile);
		mEndnoteRefs.translatePlex(wtgFile);
		mCommentRefs.translatePlex(wtgFile, authorMap);           

		mFootnoteTextRanges.translatePlex(wtgFile);
		mEndnoteTextRanges.translatePlex(wtgFile);
		mCommentTextRanges.translatePlex(wtgFile);
        
        mShapeManager.translateTextboxTextPlex(wtgFile);
		mBookmarkManager.translateBookmarks(wtgFile);
        
        // split the status percentage between list and text translation
        listStatusPercent = Math.min(90, mLst.getLstCount() * 30000 /
        	        targetDomainCharCount) * percentStatusArg / 100;
        textStatusPercent = percentStatusArg - listStatusPercent;
        
        if (statusUpdater != null) {            
            statusUpdater.setStageFactor(listStatusPercent);
        }
        
        if (mLst.translateListFormats(wtgFile, statusUpdater)) {
            return null;
        }

    	mLfo.translateListOverrides(wtgFile, mLst);
        mEncounteredListIndex = new boolean[mLst.getLstCount()];

        if (statusUpdater != null) {            
            statusUpdater.setStageFactor(textStatusPercent);
            statusUpdater.setStageControlValues(documentTextCount,
                    Math.max(MAX_CHUNK_SIZE, documentTextCount / 20));                    
        }

        // translate the text of each domain, chunk by chunk
        for (domain = 0; domain < Fib.DOMAIN_COUNT; domain++) {                    
            domainTextCount = mFib.getTranslatedDomainTextCount(domain);
            numDocCharsRead = mFib.getDomainStartCP(domain);
            
            if (domainTextCount == 0) {
                continue;
            }

            domainStartCP = mFib.getDomainStartCP(domain);
            pieceIndex = pieceTable.getPieceIndex(domainStartCP);
            numDomainCharsRead = 0;
            
            while (numDomainCharsRead < domainTextCount) {
                pieceTable.getPieceByIndex(pieceIndex, cpRange, fcRange, pcd);
                isUnicode = pieceTable.isPieceUnicode(pcd);
                posInPiece = domainStartCP - cpRange.start;
                pieceLen = cpRange.end - cpRange.start;
                filePosition = (isUnicode ? posInPiece << 1 : posInPiece) + fcRange.start;

                while (posInPiece < pieceLen && numDomainCharsRead < domainTextCount) {
                    numCharsToRead = Math.min(MAX_CHUNK_SIZE,
                            Math.min(pieceLen - posInPiece, domainTextCount - numDomainCharsRead));
                    numBytesToRead = isUnicode ? numCharsToRead << 1 : numCharsToRead;

                    mTextObject.getText(filePosition, rawTextData, 0,
                            numBytesToRead);
                    rawTextBuffer.setData(rawTextData, 0, numBytesToRead);
                    
                    translateTextChunk(wtgFile, rawTextBuffer, filePosition,
                            isUnicode, convertedText);
                    
                    posInPiece += numCharsToRead;
                    filePosition += isUnicode ? numCharsToRead << 1 : numCharsToRead;
                    numDomainCharsRead += numCharsToRead;
                    numDocCharsRead += numCharsToRead;

                    // abort the load if cancelled
                    if (statusUpdater != null && statusUpdater.updateStatus(numDocCharsRead)) {
                        return null;
                    }
                }
                
                domainStartCP = cpRange.end;
                pieceIndex++;
            }
        }
        
        // terminate the offset arrays
        wtgFile.mCharOffsets.addElement(targetDomainCharCount);
        wtgFile.mGraphicOffsets.addElement(targetDomainCharCount);
        wtgFile.mFieldOffsets.addElement(targetDomainCharCount);
        wtgFile.mFootnoteRefOffsets.addElement(targetDomainCharCount);
        wtgFile.mEndnoteRefOffsets.addElement(targetDomainCharCount);
        wtgFile.mCommentRefOffsets.addElement(targetDomainCharCount);
        wtgFile.mTextboxRefOffsets.addElement(targetDomainCharCount);
        wtgFile.mBookmarkStartOffsets.addElement(targetDomainCharCount);
        wtgFile.mBookmarkEndOffsets.addElement(targetDomainCharCount);

        // editable, track delete, insert and format ranges
        wtgFile.mEditableOffsets.addElement(0);
        wtgFile.mEditableOffsets.addElement(targetDomainCharCount);
        wtgFile.mEditableData.writeByte(1); 

        wtgFile.mTrackDeleteOffsets.addElement(targetDomainCharCount);
        wtgFile.mTrackDeleteData.writeInt(-1);
        wtgFile.mTrackDeleteData.writeInt(0);
        wtgFile.mTrackInsertOffsets.addElement(targetDomainCharCount);
        wtgFile.mTrackInsertData.writeInt(-1);
        wtgFile.mTrackInsertData.writeInt(0);

        wtgFile.mTrackCharFormatOffsets.addElement(0);
        wtgFile.mTrackCharFormatOffsets.addElement(targetDomainCharCount);
        wtgFile.mTrackCharFormatData.writeInt(-1);
        wtgFile.mTrackCharFormatData.writeInt(0);
        wtgFile.mTrackCharFormatData.writeInt(0);

        wtgFile.mTrackParaFormatOffsets.addElement(0);
        wtgFile.mTrackParaFormatOffsets.addElement(targetDomainCharCount);
        wtgFile.mTrackParaFormatData.writeInt(-1);
        wtgFile.mTrackParaFormatData.writeInt(0);
        wtgFile.mTrackParaFormatData.writeInt(0);
        
        // the last text offset of each subdocument is its end
        if (!wtgFile.mFootnoteTextOffsets.isEmpty()) {
            wtgFile.mFootnoteTextOffsets.setElementAt
            ((wtgFile.mFootnoteTextOffsets.firstElement()
                    + wtgFile.mFootnoteTextCount),
                    wtgFile.mFootnoteTextOffsets.size() - 1);
        }
        
        if (!wtgFile.mEndnoteTextOffsets.isEmpty()) {
            wtgFile.mEndnoteTextOffsets.setElementAt(
            (wtgFile.mEndnoteTextOffsets.firstElement() + wtgFile.mEndnoteTextCount), 
                    wtgFile.mEndnoteTextOffsets.size() - 1);
        }
        
        if (!wtgFile.mCommentTextOffsets.isEmpty()) {
            wtgFile.mCommentTextOffsets.setElementAt(
                    (wtgFile.mCommentTextOffsets.firstElement() 
                    + wtgFile.mCommentTextCount), 
                    wtgFile.mCommentTextOffsets.size() - 1);
        }
        
        if (!wtgFile.mTextboxTextOffsets.isEmpty()) {
        wtgFile.mTextboxTextOffsets.setElementAt(
                (wtgFile.mTextboxTextOffsets.firstElement() 
                        + wtgFile.mTextboxTextCount), 
                wtgFile.mTextboxTextOffsets.size() - 1);
        }
        
        return wtgFile;
    }
    
    
    private void translateDefaultFormatting(WordToGoFile wtgFile) {
        TransParaFormat stshParaFormat;
        TransCharFormat stshCharFormat;
        
        stshParaFormat = new TransParaFormat();
        stshCharFormat = new TransCharFormat();
        
        mStyleSheet.getDefaultParaFormat(stshParaFormat);
        mStyleSheet.getDefaultCharFormat(stshCharFormat);
        
        wtgFile.mDefaultParaFormatIndex = DataUtils.addParaFormat(wtgFile, 
                stshParaFormat);
        
        wtgFile.mDefaultCharFormatIndex = DataUtils.addCharFormat(wtgFile,
                stshCharFormat);
    }
    
    
    // Translates a chunk of raw text and its formatting and appends it to
    // the text buffers.
    
    private void translateTextChunk(WordToGoFile wtgFile, DataBuffer rawTextBuffer,
    		int filePosition, boolean isUnicode, char[] convertedText)
    		throws IOException {
    				
    	int i, j, origFileLength, origNumCharRuns, chunkParaCount, numChars,
                currFC, nextFC, nextRunCP, paraStyleIndex;
        char ch;
        TransCharFormat fkpFormat;
        boolean isSpecialChar, isSingleSpecialCharRun;

		chunkParaCount = 0;
        origFileLength = 0;
        isSingleSpecialCharRun = false;
        origNumCharRuns = wtgFile.mCharOffsets.size();
        i = 0;
        
        // number of chars already in the document
        for (j = 0; j < wtgFile.mTextBuffers.size(); j++) {
            origFileLength += ((StringBuffer)wtgFile.
                    mTextBuffers.elementAt(j)).length();
        }
        
        numChars = convertCodePage(rawTextBuffer, isUnicode, convertedText);

    	while (i < numChars) {

            // get the formatting for the character run starting here
    		currFC = filePosition + (isUnicode ? (i << 1) : i);
    		
    		nextFC = translateFkpCharFormat(wtgFile, currFC, origFileLength
                            + i, origNumCharRuns);
    		
    		nextRunCP = Math.min(isUnicode ? ((nextFC - filePosition) >> 1)
    				: nextFC - filePosition, numChars); 

    		fkpFormat = mParaCharFormats[mParaCharFormatCount - 1];
    		        		
    		if (nextFC <= currFC) {
    			throw new WordToGoException(WordToGoErrors.TRANSLATION_LOST_IN_CHARACTER_FORMATING);
    		}
    		
    		if ((fkpFormat.usedMembers & 0x80000000) != 0
                    && fkpFormat.isSpecial) {		
    			isSingleSpecialCharRun = i + 1 == nextRunCP;
                isSpecialChar = true;
        	} else {    		
    			isSpecialChar = false;
    		}    		
    		
    		for (; i < nextRunCP; i++) {
    		    ch = convertedText[i];
                
                // regular ascii characters remain unchanged
        		if ((ch < '0' || ch > 0x7F) && ch != ' ') {

        			if (ch <= 0x29) {
                		if (isSpecialChar) {
                			convertedText[i] = translateSpecialChar(wtgFile, ch,
                                    origFileLength + i, fkpFormat,
                        			isSingleSpecialCharRun);
                		} else {        				

		        			switch (ch) {
		        				case 7:
                                case 13:
                                    currFC = filePosition + (isUnicode ? i << 1 : i);

                                    if (mPapx.isEndOfParagraph(currFC, isUnicode)) {
                                        paraStyleIndex = translateParaFormat(wtgFile, currFC,
                                                origFileLength + i, ch, chunkParaCount);
    
                                        translateCharFormats(wtgFile, paraStyleIndex,
                                                nextRunCP > i + 1, origFileLength + i + 1);
    
                                        chunkParaCount++;
                                        convertedText[i] = '\r';
		        					} else {
                                        // not a paragraph end, so a soft line break
		        						convertedText[i] = '\u000b';
		        					}
		        					break;
		        					
		        				case 9:
		        					convertedText[i] = '\t';
		        					break;

		        				case 11:
		        					convertedText[i] = '\u000b';
		        					break;
		        				
                                case 12:
                                    currFC = filePosition + (isUnicode ? i << 1 : i);

                                    if (mPapx.isEndOfParagraph(currFC, isUnicode)) {                                    
                                        paraStyleIndex = translateParaFormat(wtgFile, currFC,
                                                origFileLength + i, ch, chunkParaCount);
				                        
                                        translateCharFormats(wtgFile, paraStyleIndex,
                                                nextRunCP > i + 1, origFileLength + i + 1);
				                        chunkParaCount++;
				                    }
                                    
			        				convertedText[i] = '\f';
			        				break;

		        				case 14:
		        					convertedText[i] = '\f';
		        					break;

		        				case 30:
		        					convertedText[i] = '-';
		        					break;

		        				case 31:
		        					convertedText[i] = '\u000e';
		        					break;
			        				
			        			default :
                                    if (ch < ' ') {
                                        convertedText[i] = '_';
                                    }
                                    break;
		        			}
                		}
                	} else if (ch >= 0x80 && ch <= 0x9F) {
                        // translate mid-ascii code page chars
                    	if (!isUnicode) {
                    		convertedText[i] = convertMidASCIICharToUnicode(ch);
                    	}
                	} else if ((0xFF00 & ch) == 0xF000) {                		
                		convertedText[i] = (char)(0xFF & ch);
            		}
        		}
    		}
    	}
    	
 		appendTextChunk(wtgFile, convertedText, numChars);     
	}


    // Converts the raw text into chars. Returns the number of chars.
    
    private int convertCodePage(DataBuffer rawTextBuffer, boolean isUnicode,
            char[] convertedText){
        int j, byteIndex, length;
        char ch;
        byte[] unicodeBytes;
        String converter;
        
        if (isUnicode) {
            byteIndex = 0;
            unicodeBytes = rawTextBuffer.toArray();
            length = rawTextBuffer.getLength() >> 1;
            
            for (j = 0; j < length; j++) {
                // little endian UCS2
                ch = (char)(unicodeBytes[byteIndex++] & 0x00FF);
                ch = (char)(((char)(unicodeBytes[byteIndex++] & 0x00FF) << 8) + ch);
                convertedText[j] = ch;
            }
        } else {
            try {
                converter = new String(rawTextBuffer.getArray(), 
                        rawTextBuffer.getArrayStart(), rawTextBuffer.getLength(),
                        ISO_8859_1);
            } catch (UnsupportedEncodingException err) {
                converter = new String(rawTextBuffer.getArray(), 
                        rawTextBuffer.getArrayStart(), rawTextBuffer.getLength());
            }
            
            length = rawTextBuffer.getLength();
            converter.getChars(0, length, convertedText, 0);
        }
        
        return length;
    }
    

    // Translates a special character. Graphics and textbox references are
    // registered in the file's offset tables.
    
    private char translateSpecialChar(WordToGoFile wtgFile, char specialChar, 
    		int charOffset, TransCharFormat fkpFormat, boolean isSingleFormatRun) 
            throws IOException {

		int wordCP, shapeType;
		char destSymbol;

		switch (specialChar) {
	        case 1:
	        	destSymbol = translateGraphicChar(wtgFile, fkpFormat.graphicOffset, charOffset,
                        fkpFormat, isSingleFormatRun);

	        	if (destSymbol != WtgChars.GRAPHIC) {
	        		checkForCustomHyperlinkData(wtgFile, fkpFormat.graphicOffset, charOffset);
	            }
                break;
	        	
			case 2:
				if (charOffset < wtgFile.mMainTextCount) {
					if (Arrays.binarySearch(wtgFile.mFootnoteRefOffsets.getArray(),
                        charOffset, 0, wtgFile.mFootnoteRefOffsets.size()) >= 0) {
						destSymbol = WtgChars.FOOTNOTE_REF;
                    }
					else if (Arrays.binarySearch(wtgFile.mEndnoteRefOffsets.getArray(),
	                        charOffset, 0, wtgFile.mEndnoteRefOffsets.size()) >= 0) {
	                    destSymbol = WtgChars.ENDNOTE_REF;
	                }
					else {
						destSymbol = WtgChars.UNSUPPORTED_FEATURE;
                    }
                }
                else if (charOffset < wtgFile.mMainTextCount
                        + wtgFile.mFootnoteTextCount) {
                	destSymbol = WtgChars.FOOTNOTE_REF;
                }
                else if (charOffset >= wtgFile.mMainTextCount
                        + wtgFile.mFootnoteTextCount
                        + wtgFile.mCommentTextCount
                        && charOffset < wtgFile.mMainTextCount
                                + wtgFile.mFootnoteTextCount
                                + wtgFile.mCommentTextCount
                                + wtgFile.mEndnoteTextCount) {
                	destSymbol = WtgChars.ENDNOTE_REF;
                } else {
                	destSymbol = WtgChars.UNSUPPORTED_FEATURE;
                }
                break;	

	        case 5:
	        	if (Arrays.binarySearch(wtgFile.mCommentRefOffsets.getArray(),
                        charOffset, 0, wtgFile.mCommentRefOffsets.size()) >= 0
                || charOffset >= wtgFile.mMainTextCount
                + wtgFile.mFootnoteTextCount
                && charOffset < wtgFile.mMainTextCount
                        + wtgFile.mFootnoteTextCount
                        + wtgFile.mCommentTextCount) {
                    destSymbol = WtgChars.COMMENT_REF;	        			
	        	} else {
	        		destSymbol = WtgChars.UNSUPPORTED_FEATURE;
	        	}
	        	break;
				
			case 8:
				wordCP = mFib.wtgCP2DocumentCP(charOffset);
				shapeType = mShapeManager.getShapeType(wordCP);
				
				if (shapeType == EscherLayer.SHAPE_TEXTBOX) {
					destSymbol = WtgChars.TEXTBOX_REF;
					wtgFile.mTextboxRefOffsets.addElement(charOffset);
					wtgFile.mTextboxRefData.writeInt(mShapeManager.getTextboxIDByMarker(wordCP));
				} else if (shapeType == EscherLayer.SHAPE_GRAPHIC) {
					destSymbol = translateGraphicChar(wtgFile, -mShapeManager.
                            getGraphicOffsetByMarker(wordCP), charOffset, fkpFormat,
                            isSingleFormatRun);
				} else {
					destSymbol = WtgChars.UNSUPPORTED_FEATURE;
				}
				break;
			
            case 0x13:
                if (Arrays.binarySearch(wtgFile.mFieldOffsets.getArray(),
                        charOffset, 0, wtgFile.mFieldOffsets.size()) >= 0) {
                    destSymbol = WtgChars.FIELD_BEGIN;
                } else {
                    destSymbol = WtgChars.NON_DISPLAYABLE_CHAR;
                }
                break;
                
            case 0x14:
                if (Arrays.binarySearch(wtgFile.mFieldOffsets.getArray(),
                        charOffset, 0, wtgFile.mFieldOffsets.size()) >= 0) {
                    destSymbol = WtgChars.FIELD_SEPARATOR;
                } else {
                    destSymbol = WtgChars.NON_DISPLAYABLE_CHAR;
                }
                break;
				
			case 0x15:				
				if (Arrays.binarySearch(wtgFile.mFieldOffsets.getArray(),
                        charOffset, 0, wtgFile.mFieldOffsets.size()) >= 0) {					
					destSymbol = WtgChars.FIELD_END;
				} else {
					destSymbol = WtgChars.NON_DISPLAYABLE_CHAR;
                }
				break;
					
			case 0x28:
				if (fkpFormat.symbolChar != 0) {
					destSymbol = fkpFormat.symbolChar;
					if ((0xFF00 & destSymbol) == 0xF000) {
						destSymbol &= 0xFFF;
						
						// symbol font characters that have a unicode equivalent
						switch (destSymbol) {
							case 0xD2:
							case 0xE2:
								destSymbol = 0xAE;
	                            fkpFormat.symbolFontIndex = 0; 
								fkpFormat.usedMembers &= ~0x80;
								break;
								
							case 0xD3:
							case 0xE3:
								destSymbol = 0xA9;
	                            fkpFormat.symbolFontIndex = 0; 
								fkpFormat.usedMembers &= ~0x80;
								break;
								
							case 0xD4:
							case 0xE4:
                                destSymbol = 0x2122;
                                fkpFormat.symbolFontIndex = 0;
								fkpFormat.usedMembers &= ~0x80;
								break;

							default:
								break;
						}
					}
				} else {
					destSymbol = WtgChars.UNSUPPORTED_FEATURE;
				}
				break;

			default :
	        	destSymbol = WtgChars.UNSUPPORTED_FEATURE;
                break;
		}

		return destSymbol;
	}
    
    
    // Registers the graphic graphicID at charOffset and returns the
    // character to use for it.
    
    private char translateGraphicChar(WordToGoFile wtgFile, int graphicID,
            int charOffset, TransCharFormat fkpFormat, boolean isSingleFormatRun)
            throws IOException {
        GraphicInfo graphicInfo;
        XYDimension dimensions;
        int wordCP;
        char destSymbol;

    	graphicInfo = new GraphicInfo();
		parseGraphic(graphicID, graphicInfo, false);
        
        // shapes take their dimensions from the shape manager
    	if (graphicID < 0){
			dimensions = new XYDimension();
			wordCP = mFib.wtgCP2DocumentCP(charOffset);
			mShapeManager.getShapeDimensions(wordCP, dimensions);
            
			graphicInfo.width = dimensions.width;
			graphicInfo.height = dimensions.height;
		}
			
		if (graphicInfo.type != WordToGoFile.GRAPHIC_TYPE_UNSUPPORTED){
			if (graphicInfo.type == WordToGoFile.GRAPHIC_TYPE_WORD_ART) {
                destSymbol = WtgChars.UNSUPPORTED_FEATURE;
            } else {
                destSymbol = WtgChars.GRAPHIC;
				wtgFile.mGraphicOffsets.addElement(charOffset);
				wtgFile.mGraphicData.writeInt(graphicID);
				wtgFile.mGraphicData.writeInt(graphicInfo.type);
				wtgFile.mGraphicData.writeInt(graphicInfo.width);
				wtgFile.mGraphicData.writeInt(graphicInfo.height);
			}
		} else {
			destSymbol = WtgChars.NON_DISPLAYABLE_CHAR;
		}
		
		return destSymbol;
	}

    
    // Stores hyperlinkID in the data of the field preceding charOffset if
    // that field has the expected type bytes.
	
	private void checkForCustomHyperlinkData(WordToGoFile wtgFile,
                int hyperlinkID, int charOffset) throws IOException {
        int entryIndex;
        
    	entryIndex = Arrays.binarySearch(wtgFile.mFieldOffsets.getArray(),
                charOffset, 0, wtgFile.mFieldOffsets.size());
    	
        if (entryIndex < -1){
	        entryIndex = -entryIndex - 2;
	        wtgFile.mFieldData.setPosition(entryIndex * 6);
	    	
            if (wtgFile.mFieldData.readByte() == 1
                    && wtgFile.mFieldData.readByte() == 3) {
	        	wtgFile.mFieldData.writeInt(hyperlinkID);
	    	}	        	
	    }        
    }
    
    
    // Maps characters 0x80-0x9F of code page 1252 to unicode.
    
    private char convertMidASCIICharToUnicode(char asciiChar) {
        char unicodeChar;
        
        unicodeChar = asciiChar;
        
        switch (asciiChar) {
            case 0x82:
                unicodeChar = 0x201A;
                break;
                
            case 0x83:
                unicodeChar = 0x0192;
                break;
                
            case 0x84:
                unicodeChar = 0x201E;
                break;
                
            case 0x85:
                unicodeChar = 0x2026;
                break;
                
            case 0x86:
                unicodeChar = 0x2020;
                break;
                
            case 0x87:
                unicodeChar = 0x2021;
                break;
                
            case 0x88:
                unicodeChar = 0x02C6;
                break;
                
            case 0x89:
                unicodeChar = 0x2030;
                break;
                
            case 0x8A:
                unicodeChar = 0x0160;
                break;
                
            case 0x8B:
                unicodeChar = 0x2039;
                break;
                
            case 0x8C:
                unicodeChar = 0x0152;
                break;
                
            case 0x91:
                unicodeChar = 0x2018;
                break;
                
            case 0x92:
                unicodeChar = 0x2019;
                break;
                
            case 0x93:
                unicodeChar = 0x201C;
                break;
                
            case 0x94:
                unicodeChar = 0x201D;
                break;
                
            case 0x95:
                unicodeChar = 0x2022;
                break;
                
            case 0x96:
                unicodeChar = 0x2013;
                break;
                
            case 0x97:
                unicodeChar = 0x2014;
                break;
                
            case 0x98:
                unicodeChar = 0x007E;
                break;
                
            case 0x99:
                unicodeChar = 0x2122;
                break;
                
            case 0x9A:
                unicodeChar = 0x0161;
                break;
                
            case 0x9B:
                unicodeChar = 0x203A;
                break;
                
            case 0x9C:
                unicodeChar = 0x0153;
                break;
                
            case 0x9F:
                unicodeChar = 0x0178;
                break;     

            default:
                break;
        }
        
        return unicodeChar;
    }
    
    
    // Appends the text, starting a new 64k buffer when the current one
    // is full.
    
    private void appendTextChunk(WordToGoFile wtgFile, char[] convertedText,
    		int numChars) {
    	
    	StringBuffer currBuffer;
    	int k, newSize;
		
    	k = 0;
        
		currBuffer = (StringBuffer)wtgFile.mTextBuffers.elementAt(
                wtgFile.mTextBuffers.size() - 1);
		newSize = currBuffer.length() + numChars;
		
        if (newSize > 65536) {
			k = 65536 - currBuffer.length();
			
			currBuffer.append(convertedText, 0, k);
			
			currBuffer = new StringBuffer(65536);
			wtgFile.mTextBuffers.addElement(currBuffer);
            
			numChars = newSize - 65536;
		}
		
        currBuffer.append(convertedText, k, numChars);        
    }
    
    
    //=========================================================================
    //---------------------- CACHED FORMATTING -------------------------------
    //=========================================================================
    
    
    // Adds the paragraph entry for the paragraph ending at filePosition.
    // Returns the style index of the paragraph.
    
    private int translateParaFormat(WordToGoFile wtgFile, int filePosition,
    		int charOffset, char eopChar, int chunkParaCount) throws IOException {

    	int sourcePos, flags, destPos, paraFormatOffset,
                listLevel, lfoListIndex, lstListIndex;

        flags = 0;
        paraFormatOffset = -1;
        
    	wtgFile.mParaOffsets.addElement(charOffset + 1); 

        mPapx.getFkpEntry(filePosition, mLocalFkpEntry);
        
        // reuse the entry of an earlier paragraph in this chunk with the
        // same formatting
        if (mLocalFkpEntry.sameAsDelta < 0 &&
        	-mLocalFkpEntry.sameAsDelta <= chunkParaCount &&
        	eopChar != '\f') {
            
        	destPos = wtgFile.mParaData.getPosition();
            sourcePos = destPos + mLocalFkpEntry.sameAsDelta * 12;

            wtgFile.mParaData.setPosition(sourcePos);
            flags = wtgFile.mParaData.readUnsignedShort();
            
            if ((flags & 8) == 0) {
                wtgFile.mParaData.skipBytes(1);

                if (wtgFile.mParaData.readUnsignedByte() == 1 && (flags & 2) == 0) {
                	if (eopChar == 7) {
                		flags |= 1;
                	} else {
                		flags &= ~1;
                	}
                }                    
                
                flags &= ~4;
                    
                // copy the entry to the end
                wtgFile.mParaData.setLength(wtgFile.mParaData.getLength() + 12);
                MemUtils.bufferMemMove(wtgFile.mParaData, destPos, sourcePos, 12);
                
                wtgFile.mParaData.setPosition(destPos);
                wtgFile.mParaData.writeShort(flags);
                wtgFile.mParaData.setPosition(destPos + 12 - 2);
                paraFormatOffset = wtgFile.mParaData.readUnsignedShort();
            } else {
                wtgFile.mParaData.setPosition(destPos);
                flags = 0;
            }
        }

        if (paraFormatOffset == -1) {
            listLevel = 0;
            lstListIndex = 0;
            lfoListIndex = 0;
            SprmUtils.applyGrpprl(mLocalFkpEntry.grpprl, true, mLocalParaFormat,
                    null, mLocalRowFormat);

            mLocalParaFormat.sparseTabStopIndex = DataUtils.addTabStops(wtgFile,
                    mLocalParaFormat.tabStops);

            // style index out of range falls back to the first style
            if (mLocalParaFormat.styleIndex >= wtgFile.mStyles.length) {
                mLocalParaFormat.styleIndex = 0;
            }
            
            if (mLocalParaFormat.isEndOfRow) {
            	paraFormatOffset = DataUtils.addRowFormat(wtgFile, mLocalRowFormat);
            } else {
                DataUtils.applyParaFormatChain(mLocalFinalParaFormat,
                        mLocalParaFormat, wtgFile);

                if (eopChar == '\f') {
                    flags |= 8;

                    // an empty paragraph ended by a page break has no list
                    if ((wtgFile.mParaOffsets
                    .elementAt(wtgFile.mParaOffsets.size() - 2) == charOffset)) {
                        mLocalFinalParaFormat.listIndex = 0;
                        mLocalFinalParaFormat.listLevel = 0;
                    }
                }

                if (mLocalFinalParaFormat.listIndex != 0) {
                	lfoListIndex = mLocalFinalParaFormat.listIndex;
                	listLevel = mLocalFinalParaFormat.listLevel;
                    lstListIndex = wtgFile.mListOverrides[mLocalFinalParaFormat.listIndex
                            - 1].abstractListIndex;
                    
                    // mark the first paragraph of each list
                    if (!mEncounteredListIndex[lstListIndex]) {
                    	flags |= 4;
                    	mEncounteredListIndex[lstListIndex]= true;
                    }
                }                

            	paraFormatOffset = DataUtils.addParaFormat(wtgFile,
                        mLocalFinalParaFormat);
            }
                
            if (mLocalParaFormat.isInTable) {
            	if (mLocalParaFormat.isEndOfRow) {
	            	flags |= 2;
            	} else if (mLocalParaFormat.isEndOfCell ||
            			eopChar == 7) {
            		flags |= 1;
            	}
            } else {
                mLocalParaFormat.tableLevel = 0;
            }

            if (mLocalParaFormat.tableLevel > 255) {
                throw new WordToGoException(WordToGoErrors.MAX_TABLE_LEVEL_EXCEEDED);
            }
            
            wtgFile.mParaData.writeShort(flags);
            wtgFile.mParaData.writeByte(listLevel);
            wtgFile.mParaData.writeByte(mLocalParaFormat.tableLevel);
            wtgFile.mParaData.writeInt(lstListIndex);
            wtgFile.mParaData.writeShort(lfoListIndex);
            wtgFile.mParaData.writeShort(paraFormatOffset);
        }

        // row ends use the normal style
        return (flags & 2) != 0 ? 0 : wtgFile.
                mParaFormats[paraFormatOffset].styleIndex;
	}
    
    
    // Returns the next unused cached character format, growing the cache
    // if necessary.
    
    private TransCharFormat getLocalCharFormat() {
        if (mParaCharFormatCount == mParaCharFormats.length) {
            mParaCharFormats = (TransCharFormat[])Arrays.add(mParaCharFormats,
                null, true);
        }
        
        if (mParaCharFormats[mParaCharFormatCount] == null) {
            mParaCharFormats[mParaCharFormatCount] = new TransCharFormat();
        }
        
        mParaCharFormats[mParaCharFormatCount].zero();
        mParaCharFormatCount++;
        return mParaCharFormats[mParaCharFormatCount - 1];
    }
    
    
    // Caches the character format of the run at filePosition and returns
    // the end of the run.
    
    private int translateFkpCharFormat(WordToGoFile wtgFile, int filePosition,
    		int charOffset,	int chunkStartCharRunIndex) throws IOException {

        int chunkCharFormatCount = wtgFile.mCharOffsets.size() - chunkStartCharRunIndex;
		wtgFile.mCharOffsets.addElement(charOffset);
        TransCharFormat charEntry = getLocalCharFormat();
            
		mChpx.getFkpEntry(filePosition, mLocalFkpEntry);

        if (mLocalFkpEntry.sameAsDelta < 0 &&
                -mLocalFkpEntry.sameAsDelta
                < Math.min(mParaCharFormatCount, chunkCharFormatCount)) {
            // same formatting as an earlier run
            charEntry.copy(mParaCharFormats[mParaCharFormatCount - 1 
                                        + mLocalFkpEntry.sameAsDelta]); 
            charEntry.sameAsDelta = mLocalFkpEntry.sameAsDelta;
		} else {
			SprmUtils.applyGrpprl(mLocalFkpEntry.grpprl, false,
                    null, charEntry, null);
            charEntry.sameAsDelta = 0;
        }
        
        return mLocalFkpEntry.endFC;        
    }     
    
    
    // Writes the cached character formats of a paragraph with the
    // paragraph's style applied, plus the track changes ranges.

    private void translateCharFormats(WordToGoFile wtgFile, int paraStyleIndex,
            boolean preserveLastFormat, int nextParaCharOffset) throws IOException{
    	
    	int i, paraCharOffsetIndex, restoredFilePos, currentFormatOffset,
                trackedPosition, buffLen;
    	boolean addElement;
    	TransCharFormat charFormat;

        paraCharOffsetIndex = wtgFile.mCharData.getLength() >> 1;
    	
        for (i = 0; i < mParaCharFormatCount; i++) {
	    	charFormat = mParaCharFormats[i];
            
	        if (charFormat.sameAsDelta < 0 && -charFormat.sameAsDelta < i){            	
                // reuse the format index written for the earlier run
	        	restoredFilePos = wtgFile.mCharData.getPosition();
	        	wtgFile.mCharData.setPosition((charFormat.sameAsDelta << 1)
                        + restoredFilePos);
	        	currentFormatOffset = wtgFile.mCharData.readUnsignedShort();
                wtgFile.mCharData.setPosition(restoredFilePos);
	        }
	        else {            
                DataUtils.applyCharFormatChain(mLocalFinalCharFormat,
                        wtgFile.mStyles[paraStyleIndex].charFormatIndex, charFormat, wtgFile);    
                DataUtils.applyUsedCharPlaceholderProperties(mLocalFinalCharFormat,
                        charFormat);                
	        	currentFormatOffset = DataUtils.addCharFormat(wtgFile,
                        mLocalFinalCharFormat);
            }
	        
	        trackedPosition = wtgFile.mCharOffsets.elementAt(
                        paraCharOffsetIndex + i);
	        
	        // track insert data
	        if (charFormat.isTrackInserted) {
	            wtgFile.mTrackInsertData.writeInt(charFormat.trackInsertAuthor);                    
	            wtgFile.mTrackInsertData.writeInt(charFormat.trackInsertDateTime);
	            wtgFile.mTrackInsertOffsets.addElement(trackedPosition);
	        } else {
	        	// start a new untracked range unless the last one is untracked
                addElement = true;
                buffLen = wtgFile.mTrackInsertData.getLength();
	            if (buffLen > 0) {
	            	wtgFile.mTrackInsertData.setPosition(buffLen - 8);
	            	if (wtgFile.mTrackInsertData.readInt() == -1) {
	            		addElement = false;
	            	}
	            	wtgFile.mTrackInsertData.setPosition(buffLen);
	            }
	            
	            if (addElement) {
		            wtgFile.mTrackInsertData.writeInt(-1);
		            wtgFile.mTrackInsertData.writeInt(0);
		            wtgFile.mTrackInsertOffsets.addElement(trackedPosition);
	            }
	        }
	        
	        // track delete data
            if (charFormat.isTrackDeleted) {
                wtgFile.mTrackDeleteData.writeInt(charFormat.trackDeleteAuthor);
                wtgFile.mTrackDeleteData.writeInt(charFormat.trackDeleteDateTime);
	            wtgFile.mTrackDeleteOffsets.addElement(trackedPosition);
	        } else {
                addElement = true;
                buffLen = wtgFile.mTrackDeleteData.getLength();
                if (buffLen > 0) {
                    wtgFile.mTrackDeleteData.setPosition(buffLen - 8);
	            	if (wtgFile.mTrackDeleteData.readInt() == -1) {
	            		addElement = false;
	            	}
                    wtgFile.mTrackDeleteData.setPosition(buffLen);
	            }
	            if (addElement) {
	                wtgFile.mTrackDeleteData.writeInt(-1);
	                wtgFile.mTrackDeleteData.writeInt(0);
	                wtgFile.mTrackDeleteOffsets.addElement(trackedPosition);
	            }
	        }
	    	
	    	wtgFile.mCharData.writeShort(currentFormatOffset);
	    }
	    
	    if (preserveLastFormat) {
	        // the last run continues into the next paragraph
	        charFormat = mParaCharFormats[0];
	        mParaCharFormats[0] = 
                mParaCharFormats[mParaCharFormatCount - 1];
	        mParaCharFormats[mParaCharFormatCount - 1] = charFormat;
	         
	        mParaCharFormatCount = 1;
	        wtgFile.mCharOffsets.addElement(nextParaCharOffset);
	    } else {
	    	mParaCharFormatCount = 0;
	    }
	}
    
    
    //=========================================================================
    //---------------------- GRAPHICS ----------------------------------------
    //=========================================================================

    
    // Parses the graphic graphicID (negative for shapes in the WordDocument
    // stream, otherwise a data stream offset). Fills graphicInfo if not null
    // and returns the graphic bytes if doReturnBytes.
    
    private InputStream parseGraphic(int graphicID, GraphicInfo graphicInfo,
            boolean doReturnBytes) throws IOException {
        
        int streamIndex, numBytesSkipped, streamSize, graphicStart;
        GraphicHeader header;
        InputStream rawBytes;
        int width, height;
        boolean foundGraphic;
        
    	rawBytes = null;
    	header = null;
    	width = 100;
    	height = 100;
    	foundGraphic = false;
    	
    	try {
	        if (graphicID < 0){
	    		streamIndex = mOLEFile.getStreamIndex("WordDocument");
	    		streamSize = mOLEFile.getStreamSize(streamIndex);
	    		
	    		graphicStart = -graphicID;
	    		
	    		if (graphicStart < streamSize) {
	    			foundGraphic = true;
	    		}
	    	} else {
	    		streamIndex = mOLEFile.getStreamIndex("Data");
	    		streamSize = mOLEFile.getStreamSize(streamIndex);
	            graphicStart = graphicID;

	            if (graphicStart + GraphicHeader.SIZE < streamSize) {
		            header = parseGraphicHeader(streamIndex, graphicStart);
		            
		            graphicStart += GraphicHeader.SIZE;
		            
		            width = header.dxaGoal * header.mx / 1000;
		            height = header.dyaGoal * header.my / 1000;

		            numBytesSkipped = EscherLayer.skipToInlineGraphic(mOLEFile, 
                            streamIndex, graphicStart,
                            header.lcb + graphicStart - header.cbHeader);
		            
		            if (numBytesSkipped != -1) {
		            	graphicStart += numBytesSkipped;
			            foundGraphic = true;
		            }
	    		}
            }
            
            if (foundGraphic) {
	            rawBytes = identifyGraphicData(streamIndex, graphicStart, 
                            graphicInfo, doReturnBytes);
	        } else if (graphicInfo != null && header != null) {
	        	switch (header.bmType){
	        		case 6 :
	        			graphicInfo.type = WordToGoFile.GRAPHIC_TYPE_WORD_ART;
		        		break;
		        	
                    default : break;
	        	}
	        }
    	} catch (Throwable err) {
	    	foundGraphic = false;
    	}
    	
    	if (graphicInfo != null) {
	        if (!foundGraphic && graphicInfo.type != WordToGoFile.GRAPHIC_TYPE_WORD_ART) {
				graphicInfo.type = WordToGoFile.GRAPHIC_TYPE_UNSUPPORTED;
			}
				
			graphicInfo.width = width;
			graphicInfo.height = height;
		}

		return rawBytes;
	}
    
    
    // Reads the graphic header at graphicStart in the stream streamIndex.
	
	private GraphicHeader parseGraphicHeader(int streamIndex,
            int graphicStart) throws IOException {
        GraphicHeader header;
        byte[] buffer;
        DataBuffer data;
        
    	header = new GraphicHeader();
    	buffer = new byte[GraphicHeader.SIZE];
    	data = new DataBuffer(buffer, 0, GraphicHeader.SIZE, false);
	    
    	mOLEFile.readStream(streamIndex, graphicStart, buffer, 0, GraphicHeader.SIZE);
	    header.lcb = data.readInt();
	    header.cbHeader = data.readUnsignedShort();
	    header.mfp_mm = data.readShort();
	    header.mfp_xExt = data.readShort();
	    header.mfp_yExt = data.readShort();
	    header.mfp_hMF = data.readShort();
	    header.bmType = data.readShort();
	    data.skipBytes(12);
	    header.dxaGoal = data.readShort();
	    header.dyaGoal = data.readShort();
	    header.mx = data.readUnsignedShort();
	    header.my = data.readUnsignedShort();
	    header.dxaCropLeft = data.readShort();
	    header.dxaCropTop = data.readShort();
	    header.dxaCropRight = data.readShort();
	    header.dxaCropBottom = data.readShort();
	    data.skipBytes(18);
	    header.dxaOrigin = data.readShort();
	    header.dyaOrigin = data.readShort();
	    data.skipBytes(2);

		return header;
	}
		 
		 
    // Identifies the blip at streamOffset. Sets the graphic type in
    // graphicInfo if not null and returns a stream over the graphic data
    // if doReturnBytes.
    
    private InputStream identifyGraphicData(int streamIndex,
    		int streamOffset, GraphicInfo graphicInfo, boolean doReturnBytes)
            throws IOException {
        int instance, blipHeader, graphicType, signature,
        		dataLength, payloadStart, payloadEnd;
        DataBuffer data;
        boolean isCompressed;
        InputStream stream;
        int headerLen;
    	
    	stream = null;
    	graphicType = WordToGoFile.GRAPHIC_TYPE_UNSUPPORTED;
    	data = new DataBuffer(false);
    	headerLen = 0;
        isCompressed = false;
    	
        data.setLength(4);
        mOLEFile.readStream(streamIndex, streamOffset, data.getArray(),
                data.getArrayStart(), 4);
        streamOffset += 4;
        
        data.setPosition(0);
        blipHeader = data.readInt();

        instance = (blipHeader & 0xFFF0) >> 4;
        signature = (blipHeader & 0xFFE0) >> 4;

        switch (signature){
			case 534 :
				graphicType = WordToGoFile.GRAPHIC_TYPE_WMF;
                headerLen = 50;
                isCompressed = true;
				break;
				
			case 980 :
				graphicType = WordToGoFile.GRAPHIC_TYPE_EMF;
                headerLen = 50;
                isCompressed = true;
				break;

			case 1130 :
				graphicType = WordToGoFile.GRAPHIC_TYPE_JPEG;
                headerLen = 17;
				break;

			case 1346 :
				graphicType = WordToGoFile.GRAPHIC_TYPE_PICT;
				headerLen = 50;
                isCompressed = true;
				break;

			case 1760 :
				graphicType = WordToGoFile.GRAPHIC_TYPE_PNG;
				headerLen = 17;
				break;

			case 1960 :
				graphicType = WordToGoFile.GRAPHIC_TYPE_DIB;
				headerLen = 17;
				break;

			default:
				break;
        }

        if (doReturnBytes && graphicType != WordToGoFile.GRAPHIC_TYPE_UNSUPPORTED) {
            mOLEFile.readStream(streamIndex, streamOffset, data.getArray(),
                    data.getArrayStart(), 4);
            streamOffset += 4;
            data.setPosition(0);
            dataLength = data.readInt();

            // a second uid is present
            if ((instance ^ signature) != 0) {
                headerLen += 16;
            }

            payloadStart = streamOffset + headerLen;
            dataLength -= headerLen;
            payloadEnd = payloadStart + dataLength;

            stream = new OLEFileInputStream(mOLEFileRef, streamIndex,
                    payloadStart, payloadEnd);

            if (isCompressed) {
                stream = new ZLibInputStream(stream);
            }
        }

        if (graphicInfo != null) {            
            graphicInfo.type = graphicType;
        }

        return stream;
    }
    
    
    //=========================================================================
    //---------------------- EDIT RULES --------------------------------------
    //=========================================================================

    
    // Applies the paragraph formatting found at fcFormatOffset to the
    // paragraph ending after endOffset, keeping its table level.
    	
	private void applyParaMergeExceptionRule(int startOffset, int endOffset, int fcFormatOffset)
        	throws EOFException {

		int paraEndOffset = mLvc.getRangeEndByOffset(endOffset) - 1;
		int paraRunIndex = mLvc.getRangeIndex(endOffset);
    	int targetCp = mLvc.getRangeEndByIndex(paraRunIndex) - 1;
        int endTableLevel = mLvc.getTableLevel(targetCp);
    	int targetFc = mClx.getPieceTable().CP2FC(targetCp);
    	WdDVZLVC lvcEntry;
        DataBuffer dataOn;

        mPapx.getGrpprlByOffset(fcFormatOffset, mLocalPapxGrpprl);
    	
        if (mLocalPapxGrpprl.getLength() > 0) {           
	        if (endTableLevel >= 1) {
                dataOn = new DataBuffer(false);
	            lvcEntry = new WdDVZLVC();
                mLvc.getData(mLvc.getRangeIndex(targetCp), lvcEntry);
	            
                if (endTableLevel >= 2 &&
                        (lvcEntry.flags & 1) != 0) {
                    dataOn.writeByte(1);
                    dataOn.setPosition(0);
                    SprmUtils.replaceSprm(9291, dataOn,
                            1, mLocalPapxGrpprl, true);
                }
                
	            dataOn.setLength(0);
	            dataOn.writeInt(endTableLevel);
	            dataOn.setPosition(0);
	            SprmUtils.replaceSprm(26185, dataOn, 4,
                        mLocalPapxGrpprl, true);
	        }
            
            mPapx.formatParagraph(targetFc, mLocalPapxGrpprl);
        }
	}
    
    
    // Applies the table start rule to the paragraph mark at eopOffset and
    // resets the paragraph style at cp.
	
	private void applyTableStartRule(int cp, int eopOffset)
        	throws IOException {

    	int targetFc = mClx.getPieceTable().CP2FC(eopOffset);
        int tableLevel = mLvc.getTableLevel(eopOffset);
    	Range selection = new Range();
        UIParaFormat paraFormat = new UIParaFormat();
        
    	mPapx.getGrpprlByOffset(targetFc, mLocalPapxGrpprl);        
    	SprmUtils.applyTableStartRuleToGrpprl(mLocalPapxGrpprl, tableLevel);
        mPapx.formatParagraph(targetFc, mLocalPapxGrpprl);
        
        selection.start = cp;
        selection.end = cp;

        paraFormat.setParagraphStyle(0);
        
        setParagraphFormat(selection, paraFormat, 0);
	}

    
    // Gives the paragraph mark after charOffset the character formatting
    // found at fcFormatOffset, without track changes.
    
    private void applyPreserveAutoNumberFormatRule(int charOffset, int fcFormatOffset)
    		throws EOFException{

    	int targetCp = mLvc.getRangeEndByOffset(charOffset) - 1;
    	int targetFcStart = mClx.getPieceTable().CP2FC(targetCp);
		int targetFcEnd = targetFcStart + (mClx.getPieceTable().isPieceUnicode(targetCp) ? 2 : 1);
		
        mChpx.setBaseOverrideFormat(targetFcStart);
        mChpx.getGrpprlByOffset(fcFormatOffset, mLocalChpxGrpprl);
		mChpx.removeTrackChangesFromGrpprl(mLocalChpxGrpprl);
        mChpx.formatRange(targetFcStart, targetFcEnd, mLocalChpxGrpprl);
    }
    
    
    //=========================================================================
    //---------------------- EDIT OPERATIONS ---------------------------------
    //=========================================================================

    
    // Replaces the range selection by numBytes bytes of text. The format
    // bases are calculated before the text is removed.
    
    private void editText(Range selection, int numBackspaces,
    		byte[] text, int offset, int numBytes, boolean mergeParaException)
            throws IOException {

        int charFormatBaseCP, charFormatBaseFC, paraMergeFC,
                endParaEndCP, paraFormatBaseFC, paraFormatBaseCP, startParaEndCP;    	

    	paraFormatBaseFC = 0;
    	paraMergeFC = 0;
    	endParaEndCP = 0;
    	
    	if (numBytes > 0) {
    		paraFormatBaseCP = getParagraphFormatBase(selection);
    		paraFormatBaseFC = mClx.getPieceTable().CP2FC(paraFormatBaseCP);
    	}

    	charFormatBaseCP = getCharacterFormatBase(selection);

        // don't take the formatting from a reference character
        if (selection.start == selection.end &&
        		isRefChar(charFormatBaseCP)) {
        	charFormatBaseCP = lookBackForCharacterFormat(charFormatBaseCP);
        }
        
    	charFormatBaseFC = mClx.getPieceTable().CP2FC(charFormatBaseCP);
    	
        if (mergeParaException){
            startParaEndCP = mLvc.getRangeEndByOffset(selection.start);
            paraMergeFC = mClx.getPieceTable().CP2FC(startParaEndCP - 1);
            
            endParaEndCP = mLvc.getRangeEndByOffset(selection.end - 1);
            endParaEndCP -= selection.end - selection.start;
        }
        
    	if (selection.start != selection.end) {
            mChpx.setBaseOverrideFormat(charFormatBaseFC);
    	}
        
        if (selection.start != selection.end) {
        	removeText(selection.start, selection.end,
        			numBackspaces, false);
        }
        
        if (mergeParaException) {
            applyParaMergeExceptionRule(selection.start, endParaEndCP - 1,
                    paraMergeFC);
            
            // the paragraph base changed with the merge
            Range newSelection = new Range();
            newSelection.start = newSelection.end = selection.start;
            paraFormatBaseCP = getParagraphFormatBase(newSelection);
            paraFormatBaseFC = mClx.getPieceTable().CP2FC(paraFormatBaseCP);
        }

        if (numBytes > 0) {
            addText(selection.start, mFib.getDomain(selection.start),
                    charFormatBaseFC, paraFormatBaseFC, text, offset,
                    numBytes);
        }
        
        propogateEdits();
    }
    
    
    // Returns the CP of the paragraph mark whose formatting is the base
    // for inserted paragraphs.

    private int getParagraphFormatBase(Range selection) {
    	return mLvc.getRangeEndByOffset(selection.end) - 1;
    }

    
    // Returns the CP whose character formatting is the base for the
    // edit: the selection start, or the character before an insertion
    // point that is not at a paragraph start.
    
    private int getCharacterFormatBase(Range selection) {
        int charFormatBaseCP;
         
    	if (selection.start != selection.end) {
	            charFormatBaseCP = selection.start;
		} else if (selection.start == mLvc.getRangeStartByOffset(selection.start)) {
	            charFormatBaseCP = selection.start;
        } else {
        	charFormatBaseCP = selection.start - 1;
        }
        
        return charFormatBaseCP;
	}
    
    
    // Moves back in the paragraph to the first character that is not a
    // reference; if there is none, looks ahead instead.
    
    private int lookBackForCharacterFormat(int startOffset) throws IOException {
        int paraIndex = mLvc.getRangeIndex(startOffset);
        int paraStartOffset = mLvc.getRangeStartByIndex(paraIndex);

        int offset = startOffset;
        while (offset >= paraStartOffset && isRefChar(offset)) {
            offset--;
        }
        
        return offset < paraStartOffset ? lookAheadForCharacterFormat(startOffset) :
            offset;
    }

    
    // Moves forward in the paragraph to the first character that is not a
    // reference, stopping at the paragraph mark.
    
    private int lookAheadForCharacterFormat(int startOffset) throws IOException {
        int paraIndex = mLvc.getRangeIndex(startOffset);
        int paraEndOffset = mLvc.getRangeEndByIndex(paraIndex) - 1;

        int offset = startOffset;
        while (offset <= paraEndOffset && isRefChar(offset)) {
            offset++;
        }
        
        return offset > paraEndOffset ? paraEndOffset : offset;
    }

    
    // Determines whether the character at currentCP is a footnote, comment
    // or textbox reference.
    
    private boolean isRefChar(int currentCP) throws IOException {
        byte[] b;
        char[] c;
        int byteLength, fc;
        boolean result;
        DataBuffer rawText;
        
        byteLength =
                (mClx.getPieceTable().isPieceUnicode(currentCP) ? 2 : 1);
        
        fc = mClx.getPieceTable().CP2FC(currentCP);
        
        rawText = new DataBuffer(false);
        b = new byte[byteLength];
        c = new char[1];
        
        mTextObject.getText(fc, b, 0, byteLength);
        rawText.setData(b, 0, byteLength);       
        convertCodePage(rawText, byteLength == 2, c);

    	if (c[0] > 9) {
    		result = false;
    	} else if (c[0] == 2 || c[0] == 5) {
    		// only special characters are references
			FkpEntry entry = new FkpEntry();
	        mChpx.getFkpEntry(fc, entry);        
	        TransCharFormat charFormat = new TransCharFormat();
			SprmUtils.applyGrpprl(entry.grpprl, false, null, charFormat, null);
			result = charFormat.isSpecial;
		} else if (c[0] == 8) {
			result = mShapeManager.getShapeType(currentCP) == EscherLayer.SHAPE_TEXTBOX;
		} else {
			result = false;
        }
    	
    	return result;
	}
    
    
    // Adds a paragraph mark after the main document text.
    
    private void addFinalEOP() throws EOFException {
        int documentCP, newFCStart, newFCEnd;
    	TextObject textObj;

        documentCP = mFib.getDocumentTextCount();
        newFCStart = mTextObject.getCurrFilePosition();
        newFCEnd = newFCStart + 2;

        textObj = mTextObject;
        byte[] eopBytes = new byte[2];
        eopBytes[0] = 13;
        
		textObj.addText(eopBytes, 0, 2);
    	
        mClx.getPieceTable().addText(documentCP, newFCStart, 1);
        
	    mPapx.addText(newFCEnd, -1);
	    mChpx.addText(newFCEnd, -1);
	    mLvcx.addText(newFCEnd);
        
        // text segments
        mBookmarkManager.setLastOffset(mBookmarkManager.getLastOffset() + 1);
	    mSectionsObject.setLastOffset(mSectionsObject.getLastOffset() + 1);
	    mSpellingObject.setLastOffset(mSpellingObject.getLastOffset() + 1);
	    mGrammarObject.setLastOffset(mGrammarObject.getLastOffset() + 1);
	    mAutoSummaryObject.setLastOffset(mAutoSummaryObject.getLastOffset() + 1);
        mShapeManager.addFinalEOP();

        // fields
        mMainFields.setLastOffset(mMainFields.getLastOffset() + 1);
	}
    
    
    // Inserts text at documentCP and updates all dependent objects.
    
    private void addText(int documentCP, int domain, int charFormatBaseFC,
    		int paraFormatBaseFC, byte[] text, int offset, int numBytes)
            throws EOFException {

    	int newFCEnd, newCharCount, totalCharsToAdd, newFCStart, charIndex,
    			domainOffset, lastCharByte;
        
        totalCharsToAdd = numBytes >> 1;
        newFCEnd = 0;
        domainOffset = documentCP - mFib.getDomainStartCP(domain);
        newFCStart = mTextObject.getCurrFilePosition();
        
        for (charIndex = 0; charIndex < totalCharsToAdd;
				charIndex += newCharCount) {

	        newCharCount = mTextObject.addText(text, (charIndex << 1) + offset,
                    offset + numBytes);
            
	        newFCEnd = newFCStart + ((charIndex + newCharCount) << 1);

			mLvc.addText(documentCP + charIndex, newCharCount);

			// a new paragraph is started after a paragraph or cell mark
			lastCharByte = offset + ((charIndex + newCharCount - 1) << 1);
			
            if ((text[lastCharByte] == 13 || text[lastCharByte] == 7) &&
                    text[lastCharByte + 1] == 0) {
                mPapx.addText(newFCEnd, paraFormatBaseFC);
                mLvc.createNewRange(documentCP + charIndex + newCharCount);
            }
		}
        
        mClx.getPieceTable().addText(documentCP, newFCStart, totalCharsToAdd);
		mChpx.addText(newFCEnd, charFormatBaseFC);
        mLvcx.addText(newFCEnd);
        
        // text segments
	    mFootnoteRefs.addText(documentCP, totalCharsToAdd);
		mEndnoteRefs.addText(documentCP, totalCharsToAdd);
	    mCommentRefs.addText(documentCP, totalCharsToAdd);

	    mBookmarkManager.addText(documentCP, totalCharsToAdd);
	    mSectionsObject.addText(documentCP, totalCharsToAdd);
	    mSpellingObject.addText(documentCP, totalCharsToAdd);
		mGrammarObject.addText(documentCP, totalCharsToAdd);
		mAutoSummaryObject.addText(documentCP, totalCharsToAdd);
		mShapeManager.addText(documentCP, domain, totalCharsToAdd);

        // fields
		mMainFields.addText(documentCP, totalCharsToAdd);

	    if (domain != Fib.MAIN_DOMAIN) {
	    	getFieldPlex(domain).addText(domainOffset, totalCharsToAdd);
        }
		
		switch (domain) {
			case 1:
		    	mFootnoteTextRanges.addText(domainOffset, totalCharsToAdd);
				break;
				
            case 2:
				mHeaderObject.addText(domainOffset, totalCharsToAdd);
		    	break;
		    	
            case 3:
		    	mCommentTextRanges.addText(domainOffset, totalCharsToAdd);
				break;
				
            case 4:
		    	mEndnoteTextRanges.addText(domainOffset, totalCharsToAdd);
				break;

            default:
                break;
		}

	    mFib.adjustDomainTextCount(domain, totalCharsToAdd);
	}
    
    
    // Removes the text from selectionStart to selectionEnd and updates all
    // dependent objects.
    
    private void removeText(int selectionStart, int selectionEnd,
    		int numBackspaces, boolean isPropogatedEdit)
            throws IOException {

    	int domain = mFib.getDomain(selectionStart);
    	int domainOffsetStart = mFib.documentCP2DomainCP(selectionStart);
    	int domainOffsetEnd = mFib.documentCP2DomainCP(selectionEnd - 1) + 1;
        
        checkVerticallyMergedCells(selectionStart, selectionEnd);
        
        mClx.getPieceTable().removeText(selectionStart, selectionEnd);
        
        // text segments
		mLvc.removeText(selectionStart, selectionEnd);
	    mSectionsObject.removeText(selectionStart, selectionEnd);
	    mBookmarkManager.removeText(selectionStart, selectionEnd,
                numBackspaces, getSubDocTextPlex(mFib.getDomain(selectionStart)));
	    mFootnoteRefs.removeText(selectionStart, selectionEnd);
	    mEndnoteRefs.removeText(selectionStart, selectionEnd);
	    mCommentRefs.removeText(selectionStart, selectionEnd);
	    mSpellingObject.removeText(selectionStart, selectionEnd);
	    mGrammarObject.removeText(selectionStart, selectionEnd);
		mAutoSummaryObject.removeText(selectionStart, selectionEnd);
        mShapeManager.removeText(selectionStart, selectionEnd);

        // fields
        mMainFields.removeText(selectionStart, selectionEnd);

	    if (domain != Fib.MAIN_DOMAIN) {
	    	getFieldPlex(domain).removeText(domainOffsetStart, domainOffsetEnd);
        }
		
		switch (domain) {
            case 1:
            	mFootnoteTextRanges.removeText(domainOffsetStart, domainOffsetEnd);
            	break;

			case 2:
                if (!isPropogatedEdit) {
	    			mHeaderObject.removeText(domainOffsetStart, domainOffsetEnd);
                }
            	break;
            
            case 3:
            	mCommentTextRanges.removeText(domainOffsetStart, domainOffsetEnd);
            	break;
            	
            case 4:
            	mEndnoteTextRanges.removeText(domainOffsetStart, domainOffsetEnd);
            	break;

            default:
                break;
        }

	    mFib.adjustDomainTextCount(domain, domainOffsetStart - domainOffsetEnd);
	}
    
    
    private RangePlex getSubDocTextPlex(int domain) {
        RangePlex textRanges;
        
        switch (domain) {
			case 1:
		    	textRanges = mFootnoteTextRanges;
				break;
				
            case 3:
		    	textRanges = mCommentTextRanges;
				break;
				
            case 4:
		    	textRanges = mEndnoteTextRanges;
				break;
                
            default:
                textRanges = null;
                break;
        }
        
        return textRanges;
    }
	
	
    @Override
    public Chart getChart(int graphicID) {
        return null;
    }
    
    
    // Fixes the vertical merge flags of the rows adjoining a deletion that
    // removes whole rows.
    
    private void checkVerticallyMergedCells(int selectionStart, int selectionEnd)
    		throws IOException {

    	int startLevel = mLvc.getStartRowDeletionLevel(selectionStart, selectionEnd);
    	int endLevel = mLvc.getEndRowDeletionLevel(selectionStart, selectionEnd);
    	
    	if (startLevel > 0) {
            checkVerticallyMergedCellsPrevious(selectionStart - 1, startLevel);
        }
    	
    	if (endLevel > 0) {
            checkVerticallyMergedCellsNext(selectionEnd, endLevel);
    	}
    }
    
    
    // The row before the deletion can no longer start a vertical merge.
    
    private void checkVerticallyMergedCellsPrevious(int prevCP, int tableLevel)
    		throws IOException {

    	int fc = mClx.getPieceTable().CP2FC(prevCP);
    	boolean updateNeeded = false;
        int iCell;
        
    	RowFormat rowFormat = new RowFormat(63);
        mPapx.getFkpEntry(fc, mLocalFkpEntry);
        SprmUtils.applyGrpprl(mLocalFkpEntry.grpprl, true, null, null, rowFormat);

        for (iCell = 0; iCell < rowFormat.cellCount; iCell++) {
            if ((rowFormat.cellFlags[iCell] & 2) != 0) {
    	        updateNeeded = true;
        		rowFormat.cellFlags[iCell] &= ~3;
            }
        }
        
        if (updateNeeded) {
	    	updateRowFormat(rowFormat, prevCP, tableLevel);
    	}
    }
    
    
    // The row after the deletion continues a vertical merge only if the
    // matching cell of the following row is merged too.
    
    private void checkVerticallyMergedCellsNext(int nextCP, int tableLevel)
    		throws IOException {

    	int fc;
        int iCell;
    	boolean updateNeeded = false;
        RowFormat nextRowFormat;
        RowFormat followRowFormat;

        nextRowFormat = new RowFormat(63);
        followRowFormat = new RowFormat(63);
        
        Range bounds = new Range();

    	mLvc.getRowBounds(nextCP, tableLevel, bounds);
    	fc = mClx.getPieceTable().CP2FC(bounds.end - 1);

    	mPapx.getFkpEntry(fc, mLocalFkpEntry);
        SprmUtils.applyGrpprl(mLocalFkpEntry.grpprl, true, null, null,
                nextRowFormat);

        if (mLvc.getTableLevel(bounds.end) == tableLevel) {
	        mLvc.getRowBounds(bounds.end, tableLevel, bounds);
	        fc = mClx.getPieceTable().CP2FC(bounds.end - 1);
	        
	        mPapx.getFkpEntry(fc, mLocalFkpEntry);
            SprmUtils.applyGrpprl(mLocalFkpEntry.grpprl, true, null, null,
                    followRowFormat);

	        for (iCell = 0; iCell < nextRowFormat.cellCount; iCell++) {
	            if ((nextRowFormat.cellFlags[iCell] & 1) != 0) {
                    int iFollowCell;
                    
                    // find the cell of the following row at the same position
                    for (iFollowCell = 0; iFollowCell < followRowFormat.cellCount
                    && (Math.abs(followRowFormat.cellPositions[iFollowCell]
                            - nextRowFormat.cellPositions[iCell]) > 3);
                            iFollowCell++) {
                    }
                    
                    if (iFollowCell < followRowFormat.cellCount && (
                            followRowFormat.cellFlags[iFollowCell] & 1) != 0 &&
                                ((followRowFormat.cellFlags[iFollowCell] & 2) == 0)) {
		        		updateNeeded = true;
			        	nextRowFormat.cellFlags[iCell] |= 2;
                    } else { 
		        		updateNeeded = true;
			        	nextRowFormat.cellFlags[iCell] &= ~3;
	    			}
	    		}
	    	}
        } else {
        	// no following row
        	for (iCell = 0; iCell < nextRowFormat.cellCount; iCell++) {
	            if ((nextRowFormat.cellFlags[iCell] & 1) != 0) {
	        		updateNeeded = true;
	        		nextRowFormat.cellFlags[iCell] &= ~3;
	        	}
	        }
        }

        if (updateNeeded) {
	    	updateRowFormat(nextRowFormat, nextCP, tableLevel);
        }
	}
    
    
    // Writes the cell descriptors of rowFormat into the row containing
    // rowOffset, either in the PAPX or in the data stream.
    
    private void updateRowFormat(RowFormat rowFormat, int rowOffset, int tableLevel)
            throws IOException {
        DataBuffer currentGrpprl = new DataBuffer(false);
        DataBuffer modifiedGrpprl = new DataBuffer(false);
        int[] dataStreamOffsets = new int[2];
        int rowEndFC = getRowModificationGrpprls(rowOffset, tableLevel, currentGrpprl, modifiedGrpprl);
        
        SprmUtils.updateCellDescriptorSprms(rowFormat, currentGrpprl, modifiedGrpprl, dataStreamOffsets);
        
        if (dataStreamOffsets[0] >= 0) {
            modifyDataStreamGrpprl(dataStreamOffsets[0], modifiedGrpprl);
        } else {
            mPapx.formatParagraph(rowEndFC, modifiedGrpprl);
        }
        
        if (dataStreamOffsets[1] >= 0) {
            SprmUtils.updateExtendedCellDescriptorSprms(rowFormat, dataStreamOffsets[1],
                    currentGrpprl, modifiedGrpprl);
            modifyDataStreamGrpprl(dataStreamOffsets[1], modifiedGrpprl);
        }
    }
    
    
    // Reads the grpprl of the row end mark into currentGrpprl and a copy
    // into modifiedGrpprl. Returns the FC of the row end mark.
    
    private int getRowModificationGrpprls(int rowOffset, int tableLevel, DataBuffer currentGrpprl,
            DataBuffer modifiedGrpprl) throws EOFException {
        Range bounds = new Range();
        mLvc.getRowBounds(rowOffset, tableLevel, bounds);
        int refFC = mClx.getPieceTable().CP2FC(bounds.end - 1);
        mPapx.getGrpprlByOffset(refFC, currentGrpprl);
        currentGrpprl.setPosition(0);
        modifiedGrpprl.setLength(0);
        modifiedGrpprl.write(currentGrpprl, currentGrpprl.getLength());
        return refFC;
    }
    
    
    // Writes grpprl with its length prefix at offset in the data stream.
    
    void modifyDataStreamGrpprl(int offset, DataBuffer grpprl) {
        int length = grpprl.getLength();
        MemUtils.bufferInsert(grpprl, 0, 2);
        grpprl.setPosition(0);
        grpprl.writeShort(length);
        mDataStreamObject.write(offset, grpprl.getArray(), grpprl.getArrayStart(), grpprl.getLength());
    }
    
    
    private Fld getFieldPlex(int domain) {
        Fld fieldPlex = null;
        
        switch (domain) {
            case 0:
                fieldPlex = mMainFields;
                break;
            case 1:
                fieldPlex = mFootnoteFields;
                break;
            case 2:
                fieldPlex = mHeaderFields;
                break;
            case 3:
                fieldPlex = mCommentFields;
                break;
            case 4:
                fieldPlex = mEndnoteFields;
                break;
            case 5:
                fieldPlex = mTextboxFields;
                break;
            case 6:
                fieldPlex = mHeaderTextboxFields;
                break;
            default:
                break;
        }
        
        return fieldPlex;
    }
    
    
    //=========================================================================
    //---------------------- OTHER OPERATIONS --------------------------------
    //=========================================================================
    
    
    // Removes the ranges queued for deletion by the helper objects during
    // the last edit.
    
    private void propogateEdits() throws IOException {
        int i, numSectionChanges, numChanges, iSection;
        DomainRange prevRange, range, sectionHeaderRange;

        numSectionChanges = mSectionDeleteQueue.size();
        numChanges = mDeleteQueue.size();
        
        if (numSectionChanges + numChanges == 0) {
            return;
        }

        if (numSectionChanges > 0) {
            Arrays.sort(mSectionDeleteQueue.getArray(), 0, numSectionChanges);
            
            // convert the headers of deleted sections to delete queue
            // entries, last section first
            for (i = numSectionChanges - 1; i >= 0; i--) {
                iSection = mSectionDeleteQueue.elementAt(i);
                
                sectionHeaderRange = new DomainRange();
                sectionHeaderRange.domain = Fib.HEADER_DOMAIN;                
                mHeaderObject.getRangeForSection(iSection - 1, sectionHeaderRange);
                
                mDeleteQueue.addElement(sectionHeaderRange);
                mHeaderObject.removeSectionHeaders(iSection - 1);
            }
            
            mSectionDeleteQueue.removeAllElements();
            
            numChanges = mDeleteQueue.size();
        }
        
        mDeleteQueue.setSort(false);
        
        // combine contiguous ranges of the same domain
        prevRange = (DomainRange)mDeleteQueue.firstElement();
        
        for (i = 1; i < numChanges; i++) {            
            range = (DomainRange)mDeleteQueue.elementAt(i);
            
            if (range.domain == prevRange.domain && range.start == prevRange.end) {
                prevRange.end = range.end;
                mDeleteQueue.removeElementAt(i--);
                numChanges--;
            } else {
                prevRange = range;
            }
        }
        
        // remove from the end so earlier offsets stay valid
        for (i = numChanges - 1; i >= 0; i--) {
            range = (DomainRange)mDeleteQueue.elementAt(i);
            
            range.start = mFib.domainCP2DocumentCP(range.domain, range.start);
            range.end = mFib.domainCP2DocumentCP(range.domain, range.end);
            
            // empty header ranges are skipped
            if (range.domain != Fib.HEADER_DOMAIN || range.start != range.end) {
                removeText(range.start, range.end, 0, true);
            }
        }
        
        mDeleteQueue.removeAllElements();
        mDeleteQueue.setSort(true);
    }
    
    
    // Clears the base override character format unless the edit continues
    // typing at the end of the previous one.
    
    private void startChange(int changeType, int changeFlags,
            int textEdgeOffset) {
        int linkStatus = changeFlags & 7;
        
        if (((changeFlags & 8) == 0) 
        		&& (linkStatus == 0 ||
                linkStatus == 1 ||
                changeType != 0 || 
                mLeadingChangeOffset != textEdgeOffset)) {
            mChpx.clearBaseOverrideFormat();
        }
    }
    
    
    private void endChange(int changeType, int changeFlags) {
    }
    
    
    // Finalizes the helper objects and computes the page numbers of the
    // new FKP pages.
    
    private void finalizeStreamsForSave(int wordDocumentStreamIndex)
    	throws IOException {
        int wordDocumentStreamSize;
        
		wordDocumentStreamSize = mOLEFile.getStreamSize(wordDocumentStreamIndex);
        
        updateSubDocMarkers();
        
        mFib.finalizeThis();
        mClx.finalizeThis();
        mPapx.finalizeThis();
        mChpx.finalizeThis();
        mLvcx.finalizeThis();
        mStyleSheet.finalizeThis();
        mFontTable.finalizeThis();
        mMainFields.finalizeThis();
        mFootnoteFields.finalizeThis();
        mEndnoteFields.finalizeThis();
        mCommentFields.finalizeThis();
        mTextboxFields.finalizeThis();
        mHeaderFields.finalizeThis();
        mHeaderTextboxFields.finalizeThis();
        
        mLst.finalizeThis();
        mLfo.finalizeThis();
        mListNames.finalizeThis();
        
        mFootnoteRefs.finalizeThis();
        mEndnoteRefs.finalizeThis();
        mCommentRefs.finalizeThis();
        
        mFootnoteTextRanges.finalizeThis();
        mEndnoteTextRanges.finalizeThis();
        mCommentTextRanges.finalizeThis();
        mCommentAuthorTable.finalizeThis();
        
        mBookmarkManager.finalizeThis();
        mHeaderObject.finalizeThis();
        mSectionsObject.finalizeThis();
        mSpellingObject.finalizeThis();
        mGrammarObject.finalizeThis();
        mAutoSummaryObject.finalizeThis();
        mDocProperties.finalizeThis();
        mShapeManager.finalizeThis();
        
        // new FKP pages follow the new text, page aligned
        wordDocumentStreamSize += mTextObject.getNewTextSize();
        
        if (wordDocumentStreamSize % 512 != 0) {
        	wordDocumentStreamSize += 512 - (wordDocumentStreamSize % 512);
        }
        
        mPapx.setFirstNewPageIndex(wordDocumentStreamSize / 512);
        wordDocumentStreamSize += mPapx.getNumNewPages() << 9;
        mChpx.setFirstNewPageIndex(wordDocumentStreamSize / 512);
        wordDocumentStreamSize += mChpx.getNumNewPages() << 9;
        mLvcx.setFirstNewPageIndex(wordDocumentStreamSize / 512);
        wordDocumentStreamSize += mLvcx.getNumNewPages() << 9;
	}
    
    
    // Removes subdocument text that no longer has references and syncs the
    // piece table with the document text count.
    
    private void updateSubDocMarkers() throws IOException {
    	int domainSize, subDocStartCP, pieceTableSize, docSize;

    	domainSize = mFib.getDomainTextCount(Fib.COMMENT_DOMAIN);
        if (mCommentRefs.getEntryCount() == 0 && domainSize > 0) {
        	subDocStartCP = mFib.getDomainStartCP(Fib.COMMENT_DOMAIN);
            removeText(subDocStartCP, subDocStartCP + domainSize, 0, true);
        }
        
        domainSize = mFib.getDomainTextCount(Fib.FOOTNOTE_DOMAIN);
        if (mFootnoteRefs.getEntryCount() == 0 && domainSize > 0) {
	        subDocStartCP = mFib.getDomainStartCP(Fib.FOOTNOTE_DOMAIN);
            removeText(subDocStartCP, subDocStartCP + domainSize, 0, true);
        }
        
        domainSize = mFib.getDomainTextCount(Fib.ENDNOTE_DOMAIN);
        if (mEndnoteRefs.getEntryCount() == 0 && domainSize > 0) {
        	subDocStartCP = mFib.getDomainStartCP(Fib.ENDNOTE_DOMAIN);
        	removeText(subDocStartCP, subDocStartCP + domainSize, 0, true);
        }   		
        
        pieceTableSize = mClx.getPieceTable().getEndCharOffset();
        docSize = mFib.getDocumentTextCount();
        
    	if (mFib.hasSubDocuments()) {
    		if (pieceTableSize > docSize) {
    			transferFinalEOPFormatting();
    		}
    	} else {
	        if (pieceTableSize > docSize) {
	        	mClx.getPieceTable().removeText(docSize, pieceTableSize);
	        }

            if (mMainFields.getEntryCount() > 0) {
				mMainFields.setPointByIndex(mMainFields.getEntryCount(),
                        docSize, null);
			}
		}
	}
	
	
	// Gives the extra paragraph mark after the document text the formatting
	// of the last main text paragraph mark.
	
	private void transferFinalEOPFormatting() throws EOFException {
        int mainTextFinalFC, extraEopFC;
        DataBuffer grpprl;
        
        mainTextFinalFC = mClx.getPieceTable().CP2FC(
                mFib.getDomainTextCount(Fib.MAIN_DOMAIN) - 1);
        extraEopFC = mClx.getPieceTable().CP2FC(
                mFib.getDocumentTextCount());
        
        grpprl = new DataBuffer(false);
        
        mPapx.getGrpprlByOffset(mainTextFinalFC, grpprl);
        mPapx.formatParagraph(extraEopFC, grpprl);
        
        mChpx.getGrpprlByOffset(mainTextFinalFC, grpprl);
        mChpx.formatRange(extraEopFC, extraEopFC + 1, grpprl);
	}
    
    
    // Writes the WordDocument stream: the FIB, the original stream with
    // edited FKP pages replaced, the new text and the new FKP pages.
   
    private void saveWordDocumentStream(int streamIndex, OLEFile newFile,
    		byte[] transferBuffer) throws IOException {
        int nextPapxFKPIndex, nextChpxFKPIndex, nextLvcxFKPIndex,
        	currOffset, nextPageIndex, nextChangedOffset, oldStreamSize, oldNumPages;
        byte[] zeroBuffer;
        
        int currPageIndex = 0;
        
		nextPapxFKPIndex = mPapx.getNextEditedPageIndex(currPageIndex);
		nextChpxFKPIndex = mChpx.getNextEditedPageIndex(currPageIndex);
		nextLvcxFKPIndex = mLvcx.getNextEditedPageIndex(currPageIndex);
		nextPageIndex = Math.min(Math.min(nextPapxFKPIndex, nextChpxFKPIndex), 
                nextLvcxFKPIndex);

		currOffset = 0;
		oldStreamSize = mOLEFile.getStreamSize(streamIndex);
        oldNumPages = (oldStreamSize - 1 >> 9) + 1;
		zeroBuffer = new byte[512];
        
        currOffset += mFib.save(newFile);
        
        while (nextPageIndex < oldNumPages) {

        	nextChangedOffset = nextPageIndex << 9;
			transferStreamBytes(streamIndex, newFile, currOffset,
                    nextChangedOffset, transferBuffer);
            
			if (nextPageIndex == nextPapxFKPIndex) {
				nextPageIndex += mPapx.saveEditedPages(newFile, nextPageIndex);
                currOffset = nextPageIndex << 9;
				nextPapxFKPIndex = mPapx.getNextEditedPageIndex(nextPageIndex);
			
            } else if (nextPageIndex == nextChpxFKPIndex) {
				nextPageIndex += mChpx.saveEditedPages(newFile, nextPageIndex);
				currOffset = nextPageIndex << 9;
				nextChpxFKPIndex = mChpx.getNextEditedPageIndex(nextPageIndex);
			
            } else {
				nextPageIndex += mLvcx.saveEditedPages(newFile, nextPageIndex);
				currOffset = nextPageIndex << 9;
				nextLvcxFKPIndex = mLvcx.getNextEditedPageIndex(nextPageIndex);
			}

			nextPageIndex = nextPapxFKPIndex;
            
			if (nextChpxFKPIndex < nextPageIndex) {
                nextPageIndex = nextChpxFKPIndex;
            }
            
			if (nextLvcxFKPIndex < nextPageIndex) {
                nextPageIndex = nextLvcxFKPIndex;
            }
		}
        
		transferStreamBytes(streamIndex, newFile, currOffset, oldStreamSize,
                transferBuffer);
		currOffset = oldStreamSize;
                        
        currOffset += mTextObject.saveNewText(newFile);
        
        if (mPapx.getNumNewPages() > 0 || mChpx.getNumNewPages() > 0 ||
                mLvcx.getNumNewPages() > 0) {
        	// pad to the page boundary
        	if (currOffset % 512 != 0) {
        		newFile.writeStream(zeroBuffer, 0, 512 - (currOffset % 512));
        	}

            mPapx.saveNewPages(newFile);
            mChpx.saveNewPages(newFile);
            mLvcx.saveNewPages(newFile);
        }
	}
	
	
	// Writes the table stream. The first pass copies the original stream,
	// replacing the objects at their original positions; the second pass
	// writes the objects that were moved past the original stream end.
	
	private void saveTableStream(int streamIndex, OLEFile newFile,
    		byte[] transferBuffer) throws IOException {
		int dataObjectID, testID, dataObjectPos, dataObjectLen, streamSize,
                streamOffset;
        Word97Fib fib;
		DataBuffer data;

        dataObjectID = 0;
        streamSize = mOLEFile.getStreamSize(streamIndex);
		streamOffset = 0;
		fib = mOrigFib;
		data = new DataBuffer(false);
        
		int lastDirectoryIndex = newFile.getDirectoryCount() - 1;
        newFile.getFilePosition();

		boolean alwaysFalse = false;
	
		for (int pass = 0; pass < 2; pass++) {
	        while (streamOffset < streamSize) {

                testID = getNearestTableStreamObject(fib, streamOffset);
	            
                if (testID == -1) {
	            	break;
                }

                dataObjectID = testID;
				dataObjectPos = fib.getDataPos(dataObjectID);
				dataObjectLen = fib.getDataLength(dataObjectID);
				
				// transfer any intermediate data between objects
				if (pass == 0) {
	                transferStreamBytes(streamIndex, newFile, 
                            streamOffset, dataObjectPos, transferBuffer);
	                streamOffset = dataObjectPos;
	            }
				
	            data.setLength(0);
	
	            switch (dataObjectID) {
	                case 1:
	                    mStyleSheet.save(data);
	                    break;

	                case 2:
	                    mFootnoteRefs.save(data);
	                    break;
	
	                case 3:
	                    mFootnoteTextRanges.save(data);
	                    break;
	
	                case 4:
	                    mCommentRefs.save(data);
	                    break;
	
	                case 5:
	                    mCommentTextRanges.save(data);
	                    break;
	
	                case 6:
	                    mSectionsObject.save(data);
	                    break;
	
	                case 11:
	                    mHeaderObject.save(data);
	                    break;
	
	                case 12:
                        mChpx.saveBinTable(data);
	                    break;
	
	                case 13:
	                    mPapx.saveBinTable(data);
	                    break;
	
	                case 15:
	                    mFontTable.save(data);
	                    break;
	
	                case 16:
	                    mMainFields.save(data);
	                    break;
	
	                case 17:
	                    mHeaderFields.save(data);
	                    break;
	
	                case 18:
	                    mFootnoteFields.save(data);
	                    break;
	
	                case 19:
	                    mCommentFields.save(data);
	                    break;
	
	                case 21:
	                    mBookmarkManager.saveBookmarkNames(data);
	                    break;
	
	                case 22:
	                    mBookmarkManager.saveBookmarkFirst(data);
	                    break;
	
	                case 23:
	                    mBookmarkManager.saveBookmarkLimit(data);
	                    break;
	
	                case 31:
	                    mDocProperties.save(data);                
	                    break;
	
	                case 33:
	                    mClx.save(data);
	                    break;

	                case 36:
	                    mCommentAuthorTable.save(data);
	                    break;
	
	                case 37:
	                    mCommentRefs.saveBookmarkIDs(data);
	                    break;
	
	                case 40:
	                    mShapeManager.saveMainShapes(data);
	                    break;
	
	                case 41:
	                    mShapeManager.saveHeaderShapes(data);
	                    break;
	
	                case 42:
	                    mCommentRefs.saveBookmarkFirst(data);
	                    break;
	
	                case 43:
	                    mCommentRefs.saveBookmarkLimit(data);
	                    break;

	                case 46:
	                    mEndnoteRefs.save(data);
	                    break;

	                case 47:
	                    mEndnoteTextRanges.save(data);
	                    break;
	
	                case 48:
	                    mEndnoteFields.save(data);
	                    break;
	
	                case 50:
	                    mShapeManager.saveDggInfo(data);
	                    break;
	
	                case 51:
	                    mAuthorTable.save(data);
	                    break;

	                case 55:
	                    mSpellingObject.save(data);
	                    break;

	                case 56:
	                    mShapeManager.saveMainTextboxText(data);
	                    break;

	                case 57:
	                    mTextboxFields.save(data);
	                    break;

	                case 58:
	                    mShapeManager.saveHeaderTextboxText(data);
	                    break;

	                case 59:
	                    mHeaderTextboxFields.save(data);
	                    break;

	                case 73:
	                    mLst.save(data);
	                    break;

	                case 74:
	                    mLfo.save(data);
	                    break;
	
	                case 75:
	                    mShapeManager.saveMainTextboxBreaks(data);
	                    break;
	
	                case 76:
	                    mShapeManager.saveHeaderTextboxBreaks(data);
	                    break;

	                case 86:
	                    mLvcx.saveBinTable(data);
	                    break;

	                case 89:
	                    mAutoSummaryObject.save(data);
	                    break;

	                case 90:
	                    mGrammarObject.save(data);
	                    break;

	                case 91:
	                    mListNames.save(data);
	                    break;

	                case 112:
	                    if (alwaysFalse) {
	                        mCommentRefs.saveAndRefExtra(data);
	                    }
	                    break;

	                default:
	                    break;
	            }
	            
	            newFile.writeStream(data.getArray(), data.getArrayStart(),
                        data.getLength());

	            // the list table covers its level data up to the list
	            // override table
	            if (dataObjectID == Fib.PLCF_LST) {
                    streamOffset = fib.getDataPos(Fib.PLCF_LFO);
	            } else {
	                streamOffset += dataObjectLen;
	            }
	        }
	        
            if (pass == 0) {
		        transferStreamBytes(streamIndex, newFile, streamOffset,
                            streamSize, transferBuffer);
		        fib = mFib;
		        
                dataObjectID = getNearestTableStreamObject(mFib, mFib
                        .getDataPos(dataObjectID)
                        + mFib.getDataLength(dataObjectID));

		        if (dataObjectID == -1) {
                    return;
		        }
		        
                streamOffset = mFib.getDataPos(dataObjectID);
		        streamSize = mFib.getTableStreamEndOffset();    
            }        
		}
	}
	
	   
    private void transferStreamBytes(int streamIndex, OLEFile newFile,
    		int startOffset, int endOffset, byte[] transferBuffer)
            throws IOException {
        int byteCount;

	    while (startOffset < endOffset) {
	        byteCount = Math.min(transferBuffer.length, endOffset -
                startOffset);
	        byteCount = mOLEFile.readStream(streamIndex, startOffset,
                    transferBuffer, 0, byteCount);
	        newFile.writeStream(transferBuffer, 0, byteCount);
            startOffset += byteCount;
	    }
	}
	
	
	// Writes a new document containing a single empty paragraph.
	
    private void createDefaultDocument(String filePath) throws IOException {
        OLEFile oleFile;
        OLEDirectoryEntry entry;
        DataBuffer saveData;
        Word97Fib fib;
        int fcMax, streamSize, textBufferZoneSize, firstFkpPage, fkpPage;
        byte[] text, zeroBuffer;

        fib = new Word97Fib(null);

        Stsh styleSheet = new Stsh(fib);
        Sttbfffn fontList = new Sttbfffn(fib);
        Dop docProperties = new Dop(fib);
        Sed sectionsObject = new Sed(fib, null, null);
        Papx papx = new Papx(fib);
        Chpx chpx = new Chpx(fib);
        Lvcx lvcx = new Lvcx(fib);
        Clx clx = new Clx(fib);
        
        oleFile = new OLEFile();
        entry = new OLEDirectoryEntry();
        saveData = new DataBuffer(false);
        text = new byte[1];
        text[0] = 13;
        textBufferZoneSize = 512;

        papx.createDefault();
        styleSheet.createDefault();
        fontList.createDefault();
	    docProperties.createDefault(fib);
        sectionsObject.createDefault();
	    chpx.createDefault();
        lvcx.createDefault();
	    clx.createDefault();
	    
        // the FKP pages start at the page after the text
        fcMax = fib.getMaxTextPosition();

        if (fcMax % 512 == 0) {
            firstFkpPage = fcMax / 512;
        } else {
            firstFkpPage = (fcMax + 512) / 512;            
        }

        fkpPage = firstFkpPage;
        papx.setFirstNewPageIndex(fkpPage);            
        fkpPage += papx.getNumNewPages();            
        chpx.setFirstNewPageIndex(fkpPage);
        fkpPage += chpx.getNumNewPages();
        lvcx.setFirstNewPageIndex(fkpPage);

        oleFile.open(filePath, 1);

        zeroBuffer = new byte[Math.max(512, fib.getMinTextPosition())];

        entry.initDefaultRootEntry();
        oleFile.addDirectoryEntry(entry, false, -1);
        entry.initDefaultStreamEntry("WordDocument");
        oleFile.addDirectoryEntry(entry, false, 0);
        
        fib.save(oleFile);

        // pad up to the text position, write the text and pad to the FKPs
        streamSize = oleFile.getStreamSize(1);
        oleFile.writeStream(zeroBuffer, 0,
                fib.getMinTextPosition() + textBufferZoneSize - streamSize);
        
        oleFile.writeStream(text, 0, text.length);

        streamSize = oleFile.getStreamSize(1);
        oleFile.writeStream(zeroBuffer, 0, (firstFkpPage << 9) - streamSize);
	    
        papx.saveNewPages(oleFile);
	    chpx.saveNewPages(oleFile);
        lvcx.saveNewPages(oleFile);
	
        entry.initDefaultStreamEntry("1Table");
        oleFile.addDirectoryEntry(entry, false, 0);

        saveData.setLength(0);
        papx.saveBinTable(saveData);
        oleFile.writeStream(saveData.getArray(), saveData.getArrayStart(),
                saveData.getLength());

        saveData.setLength(0);
        styleSheet.save(saveData);
        oleFile.writeStream(saveData.getArray(), saveData.getArrayStart(),
                saveData.getLength());

        saveData.setLength(0);
        fontList.save(saveData);
        oleFile.writeStream(saveData.getArray(), saveData.getArrayStart(),
                saveData.getLength());

        saveData.setLength(0);
        docProperties.save(saveData);
        oleFile.writeStream(saveData.getArray(), saveData.getArrayStart(),
                saveData.getLength());

        saveData.setLength(0);
        sectionsObject.save(saveData);
        oleFile.writeStream(saveData.getArray(), saveData.getArrayStart(),
                saveData.getLength());

        saveData.setLength(0);
        chpx.saveBinTable(saveData);   
        oleFile.writeStream(saveData.getArray(), saveData.getArrayStart(),
                saveData.getLength());
	   
        saveData.setLength(0);
        lvcx.saveBinTable(saveData);
        oleFile.writeStream(saveData.getArray(), saveData.getArrayStart(),
                saveData.getLength());
	
        saveData.setLength(0);
        clx.save(saveData);
        oleFile.writeStream(saveData.getArray(), saveData.getArrayStart(),
                saveData.getLength());
        
        oleFile.finalize_file();
	    oleFile.close();
    }
    
    
    //=========================================================================
    //---------------------- ERROR OPERATIONS --------------------------------
    //=========================================================================
    
    
    /**
     * Verifies that the internal state of the model is consistent. Throws
     * an exception if a test fails.
     * @throws IOException
     */
    @Override
    public void verifyDataIntegrity() throws IOException {
        int maxFC;
        
        maxFC = mTextObject.getCurrFilePosition();
        
        // stream fc verification tests:
        mClx.verifyDataIntegrity(maxFC);
        mPapx.verifyDataIntegrity(maxFC);
        mChpx.verifyDataIntegrity(maxFC);
        mLvcx.verifyDataIntegrity(maxFC);
        
        mMainFields.verifyDataIntegrity();
        mFootnoteFields.verifyDataIntegrity();
        mEndnoteFields.verifyDataIntegrity();
        mCommentFields.verifyDataIntegrity();
        mTextboxFields.verifyDataIntegrity();
        mHeaderFields.verifyDataIntegrity();
        mHeaderTextboxFields.verifyDataIntegrity();
        
        mFootnoteRefs.verifyDataIntegrity();
        mEndnoteRefs.verifyDataIntegrity();
        mCommentRefs.verifyDataIntegrity();
        
        mFootnoteTextRanges.verifyDataIntegrity();
        mEndnoteTextRanges.verifyDataIntegrity();
        mCommentTextRanges.verifyDataIntegrity();
        
        mBookmarkManager.verifyDataIntegrity();
        mHeaderObject.verifyDataIntegrity();
        mSectionsObject.verifyDataIntegrity();
        mSpellingObject.verifyDataIntegrity();
        mGrammarObject.verifyDataIntegrity();
        mAutoSummaryObject.verifyDataIntegrity();
        mShapeManager.verifyDataIntegrity();
        mLvc.verifyDataIntegrity();

        Debug.debug_assert(mDeleteQueue.isEmpty(), this,
        	"Delete queue is not empty in verifyDataIntegrity()");

        Debug.debug_assert(mSectionDeleteQueue.isEmpty(), this,
            "Section delete queue is not empty in verifyDataIntegrity()");        
    }
    
    
    // Header of a picture in the data stream.
    
    private static final class GraphicHeader {
        static final int SIZE = 68;
        
        int lcb;
        int cbHeader;
        short mfp_mm;
        short mfp_xExt;
        short mfp_yExt;
        short mfp_hMF;
        short bmType;        
        short dxaGoal;
        short dyaGoal;
        int mx;
        int my;
        short dxaCropLeft;
        short dxaCropTop;
        short dxaCropRight;
        short dxaCropBottom;
        short dxaOrigin;
        short dyaOrigin;
	}
    
    
    private static final class GraphicInfo {
        int width;
        int height;
        int type;
    }
}

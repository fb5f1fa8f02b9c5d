package com.quanetro.dxtg.stg.excel.xls;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.MessageDigest;
import com.quanetro.dxtg.common.OLEDirectoryEntry;
import com.quanetro.dxtg.common.OLEFile;
import com.quanetro.dxtg.common.PasswordProtectedException;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.Comparator;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.RowFormatPlex;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.excel.ExcelUtils;
import com.quanetro.dxtg.stg.excel.MassDataMovement;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.NoteCellRef;
import com.quanetro.dxtg.stg.stgfile.STGMemUtils;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class Excel97Model implements ExcelModel, ExcelConstants
{
	/* orders note refs by their drawing object id */
	private static class NoteRefIdComparator implements Comparator 
	{
		public int compare(Object o1, Object o2)
		{
			NoteCellRef nr1 = (NoteCellRef)o1;
			NoteCellRef nr2 = (NoteCellRef)o2;
			// Explicit comparison avoids the overflow a subtraction of two ints could produce.
			return nr1.objectId < nr2.objectId ? -1 :
				   nr1.objectId > nr2.objectId ? 1  : 0;
		}
	} /* NoteRefIdComparator */

	/* offsets and sizes collected while writing the workbook stream, patched in afterwards */
	private static class UpdateInfo
	{
		DDataBuffer boundsheets = new DDataBuffer(false);
		IntVector boundsheetInfo = new IntVector();
		IntVector boundsheetStreamInfo = new IntVector();
		IntVector sheetOffsets = new IntVector();
		IntVector indexInfo = new IntVector();
		IntVector dbcellOffsets = new IntVector();
		IntVector indexInfoStreamPos = new IntVector();
	}

	/* values of the ROW record currently being processed */
	private static class XLSRowInfo
	{
		int grbit;
		int ixfe;
		int miyRw;
		int rw;

		XLSRowInfo()
		{
			init();
		}

		void init()
		{
			// -1 in every field means no ROW record has been read yet.
			rw = -1;
			miyRw = -1;
			grbit = -1;
			ixfe = -1;
		}
	}

	private static final int MIN_STATUS_UPDATE = 10240;
	
	private static final int DATA_BUFFER_SIZE = 16464;
	
	private int mEncryptionType;
	private String mFilePath;
	private OLEFile mOLEFile;
	private String mPassword;
	
	private int mSharedFormulaCount = 0;
	private CellRef[] mSharedFormulaCells = new CellRef[0];
	private XLSRowInfo mCurrRowInfo = new XLSRowInfo();
	private XLSDrawing mSheetDrawing = null;
	private boolean mHasEmptyRowBlocks = false;
	private int mWrittenChartCount = 0;
	private Vector mDataMovements = new Vector();
	private IntVector mSheetIndexMap = new IntVector();
	
	private XLSInputBuffer mXLSInputBuffer = new XLSInputBuffer();	//reusable shared buffer for loaded records
	private Hashtable mCachedStrings = new Hashtable();
	private int mCachedStringsMemorySize = 0;
	private XLSFileMap mXLSFileMap = new XLSFileMap();
	
	/* reusable objects */
	private Cell mLocalCell = new Cell();
	private CellRef mLocalCellRef = new CellRef();
	private CellRange mLocalCellRange = new CellRange();
	private StringBuffer mLocalStringBuffer = new StringBuffer();
	private NoteCellRef mLocalNoteCellRef = new NoteCellRef();
	private NoteCellRef mNoteRefComparator = new NoteCellRef();
	private NoteRefIdComparator mNoteRefIdComparator = new NoteRefIdComparator();
	private DDataBuffer mLocalFormulaBuffer = new DDataBuffer(true);

	/* encryption state */
	private byte[] mDocId = new byte[16];
	private byte[] mSalt = new byte[16];
	private byte[] mHashedSalt = new byte[16];
	private MessageDigest mHashedPasswordDigest = null;
	private boolean mEncryptionEnabled = false;
	private XLSEncryption mXLSEncryption = null;

	/* constants */	
	private static final int NOTE_FONT_SIZE = 0xA0;
	private static String EMPTY_STRING = "";
	private static String NOTE_AUTHOR_MARKER = ":\n";
	private static String NOTE_FONT = "Tahoma";
	
	private static final int FORMULA_PARSE_UNRECOGNIZED = -2;
	private static final int FORMULA_PARSE_UNSUPPORTED = -1;
	private static final int FORMULA_PARSE_SUPPORTED = 0;
	
	public SheetToGoFile createDocument(String filePath, StatusUpdater statusUpdater)
	{
		SheetToGoFile stgFile = null;
	
		try
		{
			createDefaultDocument(filePath);
			stgFile = openDocument(filePath, null, statusUpdater);
		}
		catch (Throwable e) {
			throw new SheetToGoException(e);
		}
	
		return stgFile;
	}

	public SheetToGoFile openDocument(String filePath, String password, StatusUpdater statusUpdater)
	{
		SheetToGoFile stgFile = null;
		int wbStreamIndex;
		int wbStreamSize;
	
		try 
		{
			mFilePath = filePath;
			mPassword = password;
	
			mOLEFile = new OLEFile();
			mOLEFile.open(filePath, 0);
	
			// Verify that we have no issues with the recognition before we proceed.
			// This method throws a SheetToGoException if we have a problem.
			wbStreamIndex = checkFileRecognition();
			wbStreamSize = mOLEFile.getStreamSize(wbStreamIndex);
			
			// statusUpdater is dereferenced without a null check, so callers of openDocument must
			// supply one.
			statusUpdater.setStageFactor(100.0F);
			// Status advances in steps of at least MIN_STATUS_UPDATE bytes or a twentieth of the
			// stream, e.g. 1,000,000 bytes gives 50,000 and 100,000 bytes gives 10,240.
			statusUpdater.setStageControlValues(wbStreamSize, Math.max(MIN_STATUS_UPDATE, wbStreamSize / 20));
			mXLSInputBuffer.init(DATA_BUFFER_SIZE, mOLEFile, wbStreamIndex, 0);
	
			stgFile = translateDocument(statusUpdater);
	
			// Did this get aborted somehow? If so, cleanup our temp file.
			if (stgFile == null) {
				cleanupTempFiles();
			}
	
		} catch (Throwable e) {
			// There was some type of out of memory error during conversion, 
			// or an exception was thrown.  Clean up our temp
			// file before we exit.
			cleanupTempFiles();
	
			// If this is a password protection exception
			// we re-throw it.
			if(e instanceof PasswordProtectedException) {
				throw (PasswordProtectedException) e;
	
			} else {	// otherwise we throw a generic exception.
				throw new SheetToGoException(e);
			}
		}
	
		return stgFile;
	}

	public void saveDocument(SheetToGoFile stgFile, StatusUpdater statusUpdater)
	{
		String origFilePath;
		String origName;
		String tempName;
		String origPath;
		int lindex;

		// Save our orig filepath so we can restore this when we are done.
		origFilePath = mFilePath;

		// Parse the original file name and the relative path.
		lindex = mFilePath.lastIndexOf('/') + 1;
		origPath = mFilePath.substring(0, lindex);
		origName = mFilePath.substring(lindex, mFilePath.length());

		// Create a temp filename so we can save the file and rename it later, as needed.
		tempName = FileUtils.getUniqueFileName(origPath, origName);

		try
		{
			// Save the document as... our temp filename.
			saveDocumentAs(tempName, stgFile, statusUpdater);

			// Remove the original file before we do the rename.
			FileUtils.deleteFile(origFilePath);

			// Rename the temp file with the original file's name.
			mOLEFile.rename(origName);
			// saveDocumentAs leaves mFilePath at the temp name, so the original path is restored
			// after the rename.
			mFilePath = origFilePath;

		} catch (Throwable e) {
			throw new SheetToGoException(e);
		}
	}

	public void saveDocumentAs(String filePath, SheetToGoFile stgFile, StatusUpdater statusUpdater)
	{
		OLEFile newOLEFile = new OLEFile();
		int dirCount = mOLEFile.getDirectoryCount();
		OLEDirectoryEntry dirEntry = new OLEDirectoryEntry();
		byte[] buffer = new byte[65536];
		int workbookStream = checkFileRecognition();
		int streamFactor;
		int otherStreamFactor;
		int stgRootIndex = -1;
		UpdateInfo updateInfo = new UpdateInfo();

		otherStreamFactor = 0;
		streamFactor = 0;
		
		int percentToFill = (statusUpdater != null) ? 100 - statusUpdater.getNextStageLocation() : 0;	// fill in status bar
		

		try
		{

			if (statusUpdater != null)
			{
				otherStreamFactor = 5;
				// Each non-workbook stream gets 5 percent and the workbook the rest, e.g. 60 to
				// fill with 4 entries gives 5, 5, 5 and 45.
				streamFactor = percentToFill - ((dirCount - 1) * otherStreamFactor);
				if (streamFactor < 0)
				{ // small dirCount
					// With many entries the share is split evenly and the workbook takes the
					// remainder, e.g. 60 over 20 entries gives 3 each and the workbook 3.
					otherStreamFactor = percentToFill / dirCount;
					streamFactor = percentToFill - ((dirCount - 1) * otherStreamFactor);
				}
			}
			/* create a new OLEFile using the stream update map and a new directory entries */
			newOLEFile.open(filePath, 1);
			for (int streamIndex = 0; streamIndex < dirCount; streamIndex++)
			{
				/* add existing directory entry */
				mOLEFile.getDirectoryEntry(streamIndex, dirEntry);
				if (stgRootIndex == -1 && dirEntry.mse == 5)	// root storage
					stgRootIndex = streamIndex;
				
				if (statusUpdater != null)
					if(streamIndex == workbookStream)
					{
						int workbookSize = mOLEFile.getStreamSize(streamIndex);
						statusUpdater.setStageFactor(streamFactor);
						statusUpdater.setStageControlValues(workbookSize, Math.max(MIN_STATUS_UPDATE, workbookSize / 20));
					}
					else
					{
						statusUpdater.setStageFactor(otherStreamFactor);
						statusUpdater.setStageControlValues(1, 1);	//guess work
					}
				
				// small streams other than the workbook go into mini sectors
				boolean useMiniSectors = (streamIndex == workbookStream) ? false : (dirEntry.ulSize < 4096) ? true : false;
				newOLEFile.addDirectoryEntry(dirEntry, useMiniSectors, -1);				

				/* stream data may be copied or ignored if no longer needed */
				if (dirEntry.mse == 2)	// stream
				{
					if (streamIndex != workbookStream)
						transferStreamBytes(streamIndex, newOLEFile, 0, mOLEFile.getStreamSize(streamIndex), buffer);
					else
						saveWorkbookStream(streamIndex, newOLEFile, stgFile, statusUpdater, updateInfo, buffer);
				}
				
				if (statusUpdater != null)
					if(streamIndex != workbookStream)
						statusUpdater.updateStatus(1);	//guess work
			}

			/* finalize the OLE structure - all space allocation occurs */
			newOLEFile.finalize_file();
			updateAdjustedWorkbookStreamOffsets(filePath, newOLEFile, updateInfo);
			mOLEFile.close();
			mOLEFile = newOLEFile;
			mFilePath = filePath;
			// After the switch every read goes to the new file, so the input buffer is rebound and
			// cached SST strings, which were keyed by old offsets, are discarded.
			workbookStream = checkFileRecognition();
			mXLSInputBuffer.init(DATA_BUFFER_SIZE, mOLEFile, workbookStream, 0);
			mCachedStrings.clear();
			mCachedStringsMemorySize = 0;
		}
		catch (Throwable e)
		{
			// Cleanup errors are swallowed so the original failure is what reaches the caller, and
			// no partial file is left at filePath.
			try
			{
				newOLEFile.close();
				FileUtils.deleteFile(filePath);
			}
			catch (Throwable e2)
			{}
			
			throw new SheetToGoException(e);
		}
	}

	/**
	 * Points the open OLE file at a new path.
	 */
	public void repointDocument(String filePath)
	{
		mOLEFile.repoint(filePath);
		mFilePath = filePath;
	}

	public void closeDocument()
	{
		// Make sure we have cleaned up our temp files.
		cleanupTempFiles();
		mFilePath = null;
	}

	/**
	 * Gets the path of the Excel OLE file that this object models.
	 */
	public String getOpenDocumentPath()
	{
		return mFilePath;
	}

	public int getLineEndingPreference()
	{
		return 1;
	}

	/**
	 * Converts the internal representation of a string into an actual String 
	 * object.
	 */
	public String getString(int stringID)
	{
		String strReturn = null;

		try
		{
			// Tag bits are tested before the SST range check because an ID with bit 31 set is
			// negative and would otherwise pass stringID < sstStringCount.
			if ((stringID & 0x80000000) != 0)	// formula result string
			{
				strReturn = mXLSFileMap.formulaResultStrings[stringID & 0x7fffffff];
			}
			else if ((stringID & 0x40000000) != 0)	// note text
			{
				// The mask clears only bit 30, so the remaining bits are handed on as the note
				// reference.
				strReturn = getNOTEStringFromFile(stringID & 0xbfffffff);
			}
			else if ((stringID & 0x20000000) != 0)	// user added comment
			{
				strReturn = mXLSFileMap.commentStrings[(stringID & 0xdfffffff)];
			}
			else if (stringID < mXLSFileMap.sstStringCount) // ask for SST string
			{
				Integer hashKey = new Integer(stringID);
				strReturn = (String)mCachedStrings.get(hashKey);
				if (strReturn == null)
				{
					// look up the offset of the string in question in OUR LOOKUP TABLE and return that file offset to string data
					int strFileOffset = mXLSFileMap.sstStringOffsets.elementAt(stringID);
					// A set high bit in the stored offset marks a string that runs across record
					// boundaries and must be reassembled.
					if ((strFileOffset & 0x80000000) == 0) // case of contiguous string
					{
						strReturn = getSSTStringFromFile(strFileOffset);
					}
					else
					{
						// this method gets strings across the EXTCONTINUE boundaries
						strReturn = getSplitSSTStringFromFile(strFileOffset & 0x7fffffff);
					}
					
					//safeguard against using up all the memory cached strings
					if (mCachedStrings.size() > 1000 || mCachedStringsMemorySize > 65536)
					{
						mCachedStrings.clear();
						mCachedStringsMemorySize = 0;
					}
					mCachedStrings.put(hashKey, strReturn);
					// Estimate is two bytes per char plus 20, e.g. a 100-char string counts as
					// 220.
					mCachedStringsMemorySize += (strReturn.length() * 2) + 20; //a guess as to the object overhead
				}
			}
			else
			{
				int userIndex = stringID - mXLSFileMap.sstStringCount;
				strReturn = mXLSFileMap.userAddedStrings[userIndex];
			}
		}
		catch (Throwable e)
		{
			throw new SheetToGoException(e);
		}

		return strReturn;
	}

	public int addString(String newString)
	{
	    // strings are limited to 0x7FFF characters
	    if( newString.length() >= (65535>>1))
	    	newString = newString.substring(0, (65535>>1)-1);
	    
		int index = -1;
		// Linear search; an equal string returns its existing ID instead of a new entry.
		for (int i = 0; i < mXLSFileMap.userAddedStringCount; i++)
		{
			// first look for string in string manager
			String str = mXLSFileMap.userAddedStrings[i];
			if (newString.equals(str))
			{
				int saveRemainder = i + mXLSFileMap.sstStringCount;
				index = saveRemainder;
				break;
			}
		}

		if (index == -1)
		{
			mXLSFileMap.userAddedStringCount++;
			if (mXLSFileMap.userAddedStringCount > mXLSFileMap.userAddedStrings.length) // need to expand and copy
				mXLSFileMap.userAddedStrings = STGMemUtils.expandArray(mXLSFileMap.userAddedStrings);
			mXLSFileMap.userAddedStrings[mXLSFileMap.userAddedStringCount - 1] = newString;
			// User IDs start after the SST IDs so the two ranges never overlap.
			index = mXLSFileMap.userAddedStringCount - 1 + mXLSFileMap.sstStringCount;
		}

		return index;
	}
	
	public int addCommentString(String newString, String author)
	{
	    if( newString.length() >= (65535>>1))
	    	newString = newString.substring(0, (65535>>1)-1);
	    
	    int index = -1;
		for (int i = 0; i < mXLSFileMap.commentStringCount; i++)
		{
			// first look for string in string manager
			String str = (String)mXLSFileMap.commentStrings[i];
			// A comment is reused only when both text and author match; author must not be null.
			if (newString.equals(str) &&
				author.equals(mXLSFileMap.commentUserNames[i]))
			{
				int saveRemainder = i;
				index = saveRemainder | 0x20000000;
	            break;
			}
		}

		if (index == -1)
		{
			mXLSFileMap.commentStringCount++;
			int commentIndex = mXLSFileMap.commentStringCount - 1;
			// Both arrays grow together so text and author keep the same index.
			if (mXLSFileMap.commentStringCount > mXLSFileMap.commentStrings.length) // need to expand and copy
			{
				mXLSFileMap.commentStrings     = STGMemUtils.expandArray(mXLSFileMap.commentStrings);
	            mXLSFileMap.commentUserNames   = STGMemUtils.expandArray(mXLSFileMap.commentUserNames);
			}
			mXLSFileMap.commentStrings[commentIndex] = newString;
			mXLSFileMap.commentUserNames[commentIndex] = author;
	
	        // Comment IDs carry bit 29 so getString can route them to commentStrings.
	        index = commentIndex | 0x20000000;
		}
	
		return index;
	}

	public int addFormulaString(int strID, String newString)
	{
		/* adjust the formula result strings */
		if (strID == -1 || (strID & 0x80000000) == 0)
		{
			mXLSFileMap.formulaResultStringCount++;
			if (mXLSFileMap.formulaResultStringCount > mXLSFileMap.formulaResultStrings.length) // need to expand and copy
				mXLSFileMap.formulaResultStrings = STGMemUtils.expandArray(mXLSFileMap.formulaResultStrings);
			strID = (mXLSFileMap.formulaResultStringCount - 1) | 0x80000000;
		}
		mXLSFileMap.formulaResultStrings[strID & 0x7fffffff] = newString;
		return strID;
	}
	
	public void changeLocale(char[][] keyNames)
	{
		ExcelUtils.changeLocale(keyNames, mXLSFileMap.assignedIFmtList, mXLSFileMap.fileBasedFormatList);
	}
	
	public void insertSheet(int beforeSheetIndex)
	{
		// Structural edits are only queued here; the first argument selects the kind of movement,
		// 0 through 5.
		mDataMovements.addElement(new MassDataMovement(
				0, beforeSheetIndex, beforeSheetIndex, 1));
	}
	
	public void deleteSheet(int sheetIndex)
	{
		mDataMovements.addElement(new MassDataMovement(
				1, sheetIndex, sheetIndex, 1));		
	}
	
	public void insertRows(int sheetIndex, int beforeRowIndex, int rowCount)
	{
		mDataMovements.addElement(new MassDataMovement(
				2, sheetIndex, beforeRowIndex, rowCount));
	}
	
	public void deleteRows(int sheetIndex, int rowIndex, int rowCount)
	{
		mDataMovements.addElement(new MassDataMovement(
				3, sheetIndex, rowIndex, rowCount));		
	}
	
	public void insertColumns(int sheetIndex, int beforeColumnIndex, int columnCount)
	{
		mDataMovements.addElement(new MassDataMovement(
				4, sheetIndex, beforeColumnIndex, columnCount));
	}
	
	public void deleteColumns(int sheetIndex, int columnIndex, int columnCount)
	{	
		mDataMovements.addElement(new MassDataMovement(
				5, sheetIndex, columnIndex, columnCount));		
	}	

	/**
	 * Clean up any temporary files that may have been created, 
	 * either during the open or conversion steps.
	 */
	private void cleanupTempFiles()
	{
		// Errors are swallowed so this can run from catch blocks without hiding the original
		// exception; mOLEFile is nulled so a second call does nothing.
		try {

			if (mOLEFile != null) {
				mOLEFile.close();
				mOLEFile = null;
			}

		} catch(OutOfMemoryError e) {

		} catch (Throwable e) {
		}
	}
	
	private SheetToGoFile translateDocument(StatusUpdater statusUpdater) throws IOException
	{
		SheetToGoFile stgFile = new SheetToGoFile();
	
		// Try to make this file readonly if its a readonly file
		if (FileUtils.isFileReadOnly(mFilePath))
			stgFile.mProtectionFlags |= 4;
		
		// These are static fields shared by every SheetToGoFile, so they are reset on each open
		// before any sheet data is read.
		SheetToGoFile.MAX_COLUMN_COUNT = 256;
		SheetToGoFile.MAX_ROW_COUNT = 65536;
		SheetToGoFile.DEFAULT_COLUMN_FORMAT = 0x000F;
		SheetToGoFile.DEFAULT_ROW_FORMAT = 0x0FFF;
		SheetToGoFile.DEFAULT_COLUMN_FLAGS = 0x0000;
		SheetToGoFile.DEFAULT_ROW_FLAGS = 256;
		RowFormatPlex.setRowFormatMask(0x0FFF);
		
		ExcelUtils.addBuiltInNumberFormats(stgFile, 
				mXLSFileMap.assignedIFmtList, 
				mXLSFileMap.fileBasedFormatList);
		
		// Read in all of the global data, as well as per-sheet information.
		boolean abort = readWorkbookGlobals(statusUpdater, stgFile);
			
		/* defaults for this reader depend on the workbook's first font */
		if(stgFile.mFontFamilyCount > 0 && stgFile.mFontFamilies[0].name.equals("Calibri"))
		{
			SheetToGoFile.DEFAULT_ROW_HEIGHT = 300;
			SheetToGoFile.DEFAULT_COLUMN_WIDTH = 960;				
		}
		else
		{
			SheetToGoFile.DEFAULT_ROW_HEIGHT = 255;
			SheetToGoFile.DEFAULT_COLUMN_WIDTH = 960;				
		}
		
		// Sheets are read in order and stop at the first abort; an aborted load returns null.
		for (int ii = 0; !abort && ii < stgFile.mSheets.length; ii++)
		{		
			abort = readWorkSheet(statusUpdater, stgFile, ii);			
		}
		
		if (abort)
			stgFile = null;
	
		if (stgFile != null)
		{	// Post-process this to fix the color palette and the number formatting.
			
			// If no palette is available, the default Excel-like one is used.
			if (stgFile.mPalette == null)
				ExcelUtils.createDefaultColorPalette(stgFile, 0);
	
			// Fix the color indexes
			mapColorIndexes(stgFile);
			// Fix the number format indexes.
			ExcelUtils.mapNumberFormatIndexes(stgFile, mXLSFileMap.assignedIFmtList, mXLSFileMap.fileBasedFormatList);
			// Re-sort the note refs based on location.
			sortSTGNoteRefsByLocation(stgFile);
					
			stgFile.mTransCellFormatCount = stgFile.mCellFormatCount;
			stgFile.mTransFontFormatCount = stgFile.mFontFormatCount;
			
			// tweak stgFile size, must be after all post-processing is done
			trimFile(stgFile);
			
			// Per-document reading state is reset so a later open starts clean.
			mSharedFormulaCount = 0;
			mCurrRowInfo.init();
			mSheetDrawing = null;
			
			statusUpdater.fillStatusBar();
		}
		return stgFile;
	}
	
	private int checkFileRecognition()
	{
		int wbIndex = mOLEFile.getStreamIndex("Workbook");
		// The workbook stream name is tried in three casings; a missing or empty stream is
		// reported as unsupported.
		if (wbIndex == -1) wbIndex = mOLEFile.getStreamIndex("WORKBOOK");
		if (wbIndex == -1) wbIndex = mOLEFile.getStreamIndex("workbook");
		int wbSize = 0;
		if (wbIndex >= 0) wbSize = mOLEFile.getStreamSize(wbIndex);
	
		if (wbIndex < 0 || wbSize == 0)
			throw new SheetToGoException(R.string.STR_UNSUPPORTED_FORMAT_EXCEL_OTHER);
	
		return wbIndex;
	}
	
	private boolean readWorkbookGlobals(StatusUpdater statusUpdater, SheetToGoFile stgFile) throws IOException
	{
		boolean foundEOFRecord = false;
		boolean foundEncryptionInformationRecord = false;
		boolean abort = false;
	
		mXLSInputBuffer.setFilePosition(0);
		DDataBuffer recBuffer;
		recBuffer = mXLSInputBuffer.bufferNextRec();
		// The stream must begin with a BOF record for a BIFF8 workbook-globals substream, each
		// failure having its own error code.
		if (mXLSInputBuffer.getBufferedRecType() != 2057)	// BOF
		{
			throw new SheetToGoException(-2005);
		}
		// read and check version and substream type
		if (recBuffer.readShort() != 1536)	// BIFF8
		{
			throw new SheetToGoException(-2006);
		}
		if (recBuffer.readShort() != 5)	// workbook globals
		{
			throw new SheetToGoException(-2007);
		}
		while(!foundEOFRecord) 
		{
			// Status is updated before each record, so an abort can stop the loop before EOF is
			// reached.
			abort = statusUpdater.updateStatus(mXLSInputBuffer.getFilePosition());
			if(abort)
				break;	//while(!foundEOFRecord) 
			recBuffer = mXLSInputBuffer.bufferNextRec();
			switch (mXLSInputBuffer.getBufferedRecType())
			{
			case 10:	// EOF
				foundEOFRecord = true;
				break;
			case 18:	// PROTECT
				// Protection bits used here are 1 for FILEPASS, 2 for WRITEPROT, 4 for read-only
				// file and 8 for PROTECT.
				if (recBuffer.readShort() != 0)
					stgFile.mProtectionFlags |= 8;
				break;
			case 23:	// EXTERNSHEET
				parseEXTERNSHEET(recBuffer, stgFile);
				break;
			case 24:	// NAME
				parseNAME(recBuffer, stgFile);
				break;
			case 34:	// DATEMODE
				int dateMode = recBuffer.readShort();
				if (dateMode == 1)
					stgFile.mUse1904 = true;
				break;
			case 35:	// EXTERNNAME
				parseEXTERNNAME(recBuffer, stgFile);
				break;
			case 47:	// FILEPASS
				foundEncryptionInformationRecord = getEncryptionInformation(recBuffer);
				// Adjust the file protection flags if password protected. 
				if(foundEncryptionInformationRecord) {			
					stgFile.mProtectionFlags |= 1;
				}
				break;
			case 49:	// FONT
				parseFONT(recBuffer, stgFile);
				break;
			case 61:	// WINDOW1
				// skip to the active sheet index
				recBuffer.skipBytes(10);
				stgFile.setActiveSheet(recBuffer.readShort());
				break;
			case 133:	// BOUNDSHEET
				Sheet sheet = parseBOUNDSHEET(recBuffer);
				// A BOUNDSHEET that yields null is skipped, so sheet indexes count only accepted
				// sheets.
				if(sheet != null)
					stgFile.mSheets = (Sheet[])Arrays.add(stgFile.mSheets, sheet, true);
				break;
			case 134:	// WRITEPROT
				stgFile.mProtectionFlags |= 2;
				break;
			case 146:	// PALETTE
				parsePALETTE(recBuffer, stgFile);
				break;
			case 224:	// XF
				parseXF(recBuffer, stgFile);
				break;
			case 235:	// MSODRAWINGGROUP
				parseMSODRAWINGGROUP(recBuffer, mXLSInputBuffer.getBufferedRecSize());
				break;
			case 252:	// SST
				parseSST(recBuffer, stgFile);
				break;
			case 430:	// SUPBOOK
				parseSUPBOOK(recBuffer, stgFile);
				break;
			case 1054:	// FORMAT
				parseFORMAT(recBuffer, stgFile);
				break;
			default:
				break;
			}
		}		
		
		// Per-sheet tables are sized only after the loop, once every BOUNDSHEET has been seen; -1
		// marks an offset not yet found.
		mXLSFileMap.rowBlockStartOffsets = new int[stgFile.mSheets.length];
		mXLSFileMap.rowBlockEndOffsets	 = new int[stgFile.mSheets.length];
		mXLSFileMap.sheetDrawEditOffsets = new int[stgFile.mSheets.length];
		mXLSFileMap.sheetNoteRecCounts	 = new int[stgFile.mSheets.length];
		mXLSFileMap.sheetIds			 = new int[stgFile.mSheets.length];
		for(int i = 0; i < stgFile.mSheets.length; i++) {
			mXLSFileMap.rowBlockStartOffsets[i] = -1;
			mXLSFileMap.rowBlockEndOffsets	[i] = -1;
			mXLSFileMap.sheetDrawEditOffsets[i] = -1;
			mXLSFileMap.sheetNoteRecCounts	[i] = 0;
			// Sheet ids are 1-based, and the highest id equals the sheet count.
			mXLSFileMap.sheetIds			[i] = i+1;
			stgFile.mSheets[i].defaultRowFlags = 256;
		}
		mXLSFileMap.sheetRecFlags = new int[stgFile.mSheets.length];
		mXLSFileMap.maxAssignedSheetId = stgFile.mSheets.length;
		
		return abort;
	}
}

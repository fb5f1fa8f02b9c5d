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
import com.quanetro.dxtg.stg.SheetToGoErrors;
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
import com.quanetro.dxtg.common.DocsToGoException;
import com.quanetro.dxtg.common.DvzCrypt;
import com.quanetro.dxtg.common.EncodedKeyData;
import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.charts.CategoryAxis;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.drawing.charts.DataLabels;
import com.quanetro.dxtg.common.drawing.charts.DataTable;
import com.quanetro.dxtg.common.drawing.charts.Series;
import com.quanetro.dxtg.common.drawing.charts.Title;
import com.quanetro.dxtg.common.drawing.charts.ValueAxis;
import com.quanetro.dxtg.common.drawing.charts.types.AreaChart2d;
import com.quanetro.dxtg.common.drawing.charts.types.BarChart2d;
import com.quanetro.dxtg.common.drawing.charts.types.BaseChart;
import com.quanetro.dxtg.common.drawing.charts.types.LineChart2d;
import com.quanetro.dxtg.common.drawing.charts.types.LineSeries;
import com.quanetro.dxtg.common.drawing.charts.xml.ChartPart;
import com.quanetro.dxtg.common.drawing.text.SparseCharFormat;
import com.quanetro.dxtg.common.drawing.text.SparseParaFormat;
import com.quanetro.dxtg.common.drawing.charts.DataLabel;
import com.quanetro.dxtg.common.drawing.charts.DataLabelProperties;
import com.quanetro.dxtg.common.drawing.charts.DataPoint;
import com.quanetro.dxtg.common.drawing.charts.Marker;
import com.quanetro.dxtg.common.drawing.charts.NumberRef;
import com.quanetro.dxtg.common.drawing.charts.types.AreaSeries;
import com.quanetro.dxtg.common.drawing.charts.types.BarSeries;
import com.quanetro.dxtg.common.drawing.charts.types.PieSeries;
import com.quanetro.dxtg.common.drawing.charts.Axis;
import com.quanetro.dxtg.common.drawing.charts.Legend;
import com.quanetro.dxtg.common.drawing.charts.types.PieChart2d;
import com.quanetro.dxtg.common.drawing.charts.types.ScatterChart;
import com.quanetro.dxtg.common.drawing.text.FontInfo;
import com.quanetro.dxtg.stg.stgfile.FontFamily;
import com.quanetro.dxtg.stg.stgfile.FontFormat;
import com.quanetro.dxtg.stg.recalc.functions.FunctionUtilities;
import com.quanetro.dxtg.stg.ColumnFormatPlex;
import com.quanetro.dxtg.stg.stgfile.CellFormat;
import com.quanetro.dxtg.stg.stgfile.DefinedName;
import com.quanetro.dxtg.stg.stgfile.ExternSheet;
import com.quanetro.dxtg.stg.stgfile.SupportingBook;
import com.quanetro.dxtg.stg.stgfile.CellIterator;
import com.quanetro.dxtg.stg.stgfile.PaneInfo;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.NativeFile;
import com.quanetro.dxtg.stg.Locale;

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
			String str = mXLSFileMap.commentStrings[i];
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
		if (mXLSInputBuffer.getBufferedRecType() != XLS_REC_BOFV8)	// BOF
		{
			throw new SheetToGoException(SheetToGoErrors.EXPECTED_BOF);
		}
		// read and check version and substream type
		if (recBuffer.readShort() != XLS_BOF_VERSION)	// BIFF8
		{
			throw new SheetToGoException(SheetToGoErrors.OLD_VERSION);
		}
		if (recBuffer.readShort() != XLS_BOF_WORKBOOK)	// workbook globals
		{
			throw new SheetToGoException(SheetToGoErrors.EXPECTED_WORKBOOK);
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
			case XLS_REC_EOF:	
				foundEOFRecord = true;
				break;
			case XLS_REC_PROTECT:	
				// Protection bits used here are 1 for FILEPASS, 2 for WRITEPROT, 4 for read-only
				// file and 8 for PROTECT.
				if (recBuffer.readShort() != 0)
					stgFile.mProtectionFlags |= 8;
				break;
			case XLS_REC_EXTERNSHEET:	
				parseEXTERNSHEET(recBuffer, stgFile);
				break;
			case XLS_REC_NAME:	
				parseNAME(recBuffer, stgFile);
				break;
			case XLS_REC_1904:	// DATEMODE
				int dateMode = recBuffer.readShort();
				if (dateMode == 1)
					stgFile.mUse1904 = true;
				break;
			case XLS_REC_EXTERNNAME:	
				parseEXTERNNAME(recBuffer, stgFile);
				break;
			case XLS_REC_FILEPASS:	
				foundEncryptionInformationRecord = getEncryptionInformation(recBuffer);
				// Adjust the file protection flags if password protected. 
				if(foundEncryptionInformationRecord) {			
					stgFile.mProtectionFlags |= 1;
				}
				break;
			case XLS_REC_FONT:	
				parseFONT(recBuffer, stgFile);
				break;
			case XLS_REC_WINDOW1:	
				// skip to the active sheet index
				recBuffer.skipBytes(10);
				stgFile.setActiveSheet(recBuffer.readShort());
				break;
			case XLS_REC_BOUNDSHEET:	
				Sheet sheet = parseBOUNDSHEET(recBuffer);
				// A BOUNDSHEET that yields null is skipped, so sheet indexes count only accepted
				// sheets.
				if(sheet != null)
					stgFile.mSheets = (Sheet[])Arrays.add(stgFile.mSheets, sheet, true);
				break;
			case XLS_REC_WRITEPROT:	
				stgFile.mProtectionFlags |= 2;
				break;
			case XLS_REC_PALETTE:	
				parsePALETTE(recBuffer, stgFile);
				break;
			case XLS_REC_XF:	
				parseXF(recBuffer, stgFile);
				break;
			case XLS_REC_MSODRAWINGGROUP:	
				parseMSODRAWINGGROUP(recBuffer, mXLSInputBuffer.getBufferedRecSize());
				break;
			case XLS_REC_SST:	
				parseSST(recBuffer, stgFile);
				break;
			case XLS_REC_SUPBOOK:	
				parseSUPBOOK(recBuffer, stgFile);
				break;
			case XLS_REC_FORMAT:	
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

    /**
     * Reads the encryption header: a 4-byte type, 2 reserved bytes, then 16 bytes each of document
     * id, salt and hashed salt. Throws when no password is set or the supplied one fails. Returns
     * true only when the user's password, not the built-in one, opened the file.
     */
    private boolean getEncryptionInformation(DDataBuffer recBuffer) throws IOException
    {
    	String internalWorkbookPassword = "VelvetSweatshop";
    	
        mEncryptionType = recBuffer.readInt();
        
        // read reserved bytes
        recBuffer.skipBytes(2);
                
        // only support rc4 encryption (MS Excel 2000/2001 and 2003 BIFF 8 Documents)
        if (mEncryptionType != 0x10001)
        {
        	throw new DocsToGoException(R.string.STR_PASSWORD_UNSUPPORTED_TYPE);
        }
        
        // get Salt and HashedSalt info
        recBuffer.read(mDocId, 0, 16);
        recBuffer.read(mSalt, 0, 16);
        recBuffer.read(mHashedSalt, 0, 16);

        // in case the password on this xls is VelvetSweatshop?
        boolean result = checkPassword(internalWorkbookPassword);
        // checkPassword replaces mHashedPasswordDigest on every call. When the built-in password
        // matches, it is not called again, so the digest used below always comes from the password
        // that matched.
        if (result)
        	mPassword = internalWorkbookPassword;

        // This runs only after the built-in password is tried, so files protected by it open
        // without a user password.
        if (mPassword == null)
        	throw new PasswordProtectedException();
        
        // if VelvetSweatshop failed, try the supplied password (which we'll use later to 
        //  decrypt the book).
        if (!result)
        	result = checkPassword(mPassword);
        
        if (!result)
        {
        	PasswordProtectedException e = new PasswordProtectedException();
            e.setIsInvalidPassword();
        	throw e;
        }

        mEncryptionEnabled = true;
        
        // build xls encryption component, get digest data from mHashedPasswordDigest
        mXLSEncryption = new XLSEncryption();
        mXLSEncryption.init(mHashedPasswordDigest.getDigest());
        mXLSInputBuffer.setEncryptionData(mXLSEncryption);
        
        // return true only if the password is not the built-in one.
        return !mPassword.equals(internalWorkbookPassword);
    }

    /**
     * Derives a key from the password and document id, decodes the stored salt and hashed salt,
     * and accepts the password only if the MD5 of the salt equals the hashed salt. Sets
     * mHashedPasswordDigest even when the check fails.
     */
    boolean checkPassword(String passwordString)
    {        
    	byte[] expandedPassword = new byte[64];
        byte[] pDocId = new byte[16];
        byte[] pSalt = new byte[64];
        byte[] pHashedSalt = new byte[16];
        
        EncodedKeyData key = new EncodedKeyData();
        int offset = 0;
        int keyOffset = 0;
        int bytesToCopy = 5;
        
        // expand password to 64 byte array
        byte[] passwordArray;
		try {
			// UTF-16BE followed by the byte swap below gives 2 little-endian bytes per character.
			// The length is therefore always even, which convertText needs.
			passwordArray = passwordString.getBytes("UTF-16BE");
		} catch (Throwable e) {
			throw new SheetToGoException(e);
		}
        int length = Math.min(passwordArray.length, 62);
        
        // swap byte order of the text to little-endian
        convertText(passwordArray, 0, length);
        
        // Create intermedieate result for MD5
        System.arraycopy(passwordArray, 0, expandedPassword, 0, length);
        // The 64-byte block is padded by hand in MD5 layout: 0x80 after the text and the bit count
        // at byte 56. For "abc", length is 6 and byte 56 is 3 << 4 = 48 bits.
        expandedPassword[length] = (byte) 0x80;
        expandedPassword[56] = (byte) (length/2 << 4);
        
        // copy into new buffers
        System.arraycopy(mDocId, 0, pDocId, 0, 16);
        // pSalt is 64 bytes so the 16 decoded salt bytes can be padded in place into a full MD5
        // block.
        System.arraycopy(mSalt, 0, pSalt, 0, 16);
        System.arraycopy(mHashedSalt, 0, pHashedSalt, 0, 16);
        
        // MD5 the result to get HB
        MessageDigest digest1 = new MessageDigest();
        digest1.MD5Update(expandedPassword, 64);
        
        // now mix the HB with the documentid.
        mHashedPasswordDigest = new MessageDigest();
        // Feeds 16 rounds of 5 digest bytes plus the 16-byte document id (336 bytes) through
        // 64-byte blocks. When a block fills partway through the 5 digest bytes, the rest go at
        // the start of the next block. After the fifth block the last document id lands at offset
        // 0, so offset first equals 16 only when all 336 bytes are placed.
        while (offset != 16)
        {
            if ((64 - offset) < 5)
                bytesToCopy = 64 - offset;

            System.arraycopy(digest1.getDigest(), keyOffset, expandedPassword, offset, bytesToCopy);
            offset += bytesToCopy;
            if (offset == 64)
            {
                mHashedPasswordDigest.MD5Update(expandedPassword, 64);
                keyOffset = bytesToCopy;
                bytesToCopy = 5 - bytesToCopy;
                offset = 0;
                continue;
            }
            keyOffset = 0;
            bytesToCopy = 5;
            System.arraycopy(pDocId,
                             0,
                             expandedPassword,
                             offset,
                             16);
            offset += 16;
        }
        
        // fill in the rest of the values
        expandedPassword[16] = (byte) 0x80;
        for (int i=0; i<47; i++)
            expandedPassword[i + 17] = 0x00;
        expandedPassword[56] = (byte) 0x80;
        expandedPassword[57] = 0x0A;

        mHashedPasswordDigest.MD5Update(expandedPassword, 64);

        // generate key based on H
        DvzCrypt.makeKey(0, key, mHashedPasswordDigest.getDigest());
        DvzCrypt.dvzdecode(pSalt, 0, (short) 16, key);
        DvzCrypt.dvzdecode(pHashedSalt, 0, (short) 16, key);

        // pad the decrypted salt for MD5
        pSalt[16] = (byte) 0x80;
        for (int i=0; i<47; i++)
            pSalt[i + 17] = 0x00;
        pSalt[56] = (byte) 0x80;

        MessageDigest digest2 = new MessageDigest();
        digest2.MD5Update(pSalt, 64);
        
        byte[] digestBytes = digest2.getDigest();
        
        // compare DecryptedHashedSalt with newly generated prototype; they should match exactly if password was correctly entered
        boolean retVal = true;
        // Any differing byte of the 16 means a wrong password.
        for (int i=0; i<pHashedSalt.length; i++) {
        	if (pHashedSalt[i] != digestBytes[i]){
        		retVal = false;
        		break;
        	}
        }
        
        return retVal;
    }

	/**
	 * Swaps each byte pair in place. numBytes must be even, or text[i+1] reads past the range.
	 */
	private void convertText(byte[] text, int offset, int numBytes)
	{
		byte tempByte;
		int endOffset = offset + numBytes;
		
		for (int i=offset; i < endOffset; i+=2)
		{
			tempByte = text[i+1];
			text[i+1] = text[i];
			text[i] = tempByte;
		}
	}

    /**
     * Parses one sheet substream starting at its recorded offset and returns true if the user
     * canceled. Only worksheets (type 0x0010) are read record by record. Chart sheets go to
     * readChart, and other types keep only the defaults.
     */
    private boolean readWorkSheet(StatusUpdater updater, SheetToGoFile fileOut, int sheetNum) throws IOException
    {
        boolean canceled = false;
        boolean sheetComplete = false;
        int activePane = -1;

        Sheet theSheet = fileOut.mSheets[sheetNum];
        prepareReaderForNextSheet();
        
        // initialize this sheet to the default row height and column width
        theSheet.defaultRowHeight   = SheetToGoFile.DEFAULT_ROW_HEIGHT;
        theSheet.defaultColumnWidth = SheetToGoFile.DEFAULT_COLUMN_WIDTH;

        mXLSInputBuffer.setFilePosition(mXLSFileMap.sheetOffsets.elementAt(sheetNum));
        DDataBuffer recBuffer   = mXLSInputBuffer.bufferNextRec();
        int recordNumber        = mXLSInputBuffer.getBufferedRecType();
        int recordDataLen       = mXLSInputBuffer.getBufferedRecSize();

        // check BOF record and BIFF version
        if (recordNumber != XLS_REC_BOFV8)
            throw new SheetToGoException(SheetToGoErrors.EXPECTED_BOF);
        if (recBuffer.readShort() != XLS_BOF_VERSION)
            throw new SheetToGoException(SheetToGoErrors.OLD_VERSION);
        theSheet.type = recBuffer.readShort();
        
        // read/parse worksheet records
        if (theSheet.type == XLS_BOF_WORKSHEET)
        {
            while (!sheetComplete)
            {
                // This could take a while, so tell the user what we're
                // up to.
                canceled = updater.updateStatus(mXLSInputBuffer.getFilePosition());
                if (canceled)
                    break;
                recBuffer = mXLSInputBuffer.bufferNextRec();
                recordNumber = mXLSInputBuffer.getBufferedRecType();
                recordDataLen = mXLSInputBuffer.getBufferedRecSize();

                // update the row block pointers
                updateRowBlockInfo(recordNumber, sheetNum);
                updateDrawBlockInfo(recordNumber, sheetNum);

                switch(recordNumber)
                {
                    case XLS_REC_EOF: 
                        sheetComplete = true;
                        break;
                        
                    case XLS_REC_ROW: 
                        parseROW(recBuffer, theSheet, sheetNum);
                        break;

                    case XLS_REC_INDEX: 
                        mXLSFileMap.sheetRecFlags[sheetNum] |= 8;
                        break;

                    case XLS_REC_DEFAULTROWHEIGHT: 
                        parseDEFAULTROWHEIGHT(recBuffer, theSheet, sheetNum);
                        break;

                    // DEFCOLWIDTH is in whole characters and STANDARDWIDTH in 1/256 of a
                    // character. Whichever record comes later sets the width.
                    case XLS_REC_DEFAULTCOLWIDTH: // DEFCOLWIDTH
                        theSheet.defaultColumnWidth = charsToTwips(recBuffer.readUnsignedShort());
                        break;

                    case XLS_REC_STANDARDWIDTH: 
                        theSheet.defaultColumnWidth = chars256ToTwips(recBuffer.readUnsignedShort());
                        break;

                    case XLS_REC_COLINFO: 
                        parseCOLINFO(recBuffer, theSheet, sheetNum);
                        break;

                    case XLS_REC_IMDATA: 
                        parseIMDATA(recBuffer, recordDataLen);
                        break;

                    case XLS_REC_BLANK: 
                        parseBLANK(recBuffer, fileOut, sheetNum);
                        break;

                    case XLS_REC_MULBLANK: 
                        parseMULBLANK(recBuffer, recordDataLen, fileOut, sheetNum);
                        break;

                    case XLS_REC_NUMBER: 
                        parseNUMBER(recBuffer, fileOut, sheetNum);
                        break;

                    case XLS_REC_RK: 
                        parseRK(recBuffer, fileOut, sheetNum);
                        break;

                    case XLS_REC_MULRK: 
                        parseMULRK(recBuffer, recordDataLen, fileOut, sheetNum);
                        break;

                    case XLS_REC_LABEL: 
                        parseLABEL(recBuffer, fileOut, sheetNum);
                        break;

                    case XLS_REC_BOOLERR: 
                        parseBOOLERR(recBuffer, fileOut, sheetNum);
                        break;

                    // Both record numbers carry a formula cell and share one parser.
                    case XLS_REC_FORMULA: 
                    case XLS_REC_FORMULAPE:
                        parseFORMULA(recBuffer, fileOut, sheetNum);
                        break;

                    case XLS_REC_PROTECT: 
                        if (recBuffer.readShort() != 0)
                            theSheet.protectionFlags |= 1;
                        break;

                    case XLS_REC_SXVIEW:
                    case XLS_REC_SXVD:
                        // found unsupported table - set flag
                        if (fileOut.mUnsupportedTableSheets.indexOf(sheetNum) == -1) {
                        	fileOut.mUnsupportedTableSheets.addElement(sheetNum);
                        }
                        break;

                    // CONTINUE records are ignored unless a drawing is waiting for more data.
                    case XLS_REC_CONTINUE: 
                        // continuation of drawing data while the MSODRAWING processing is suspended
                        if (mSheetDrawing != null && mSheetDrawing.isSuspended()){
                            parseMSODRAWING(recBuffer, recordDataLen, sheetNum);
                        }
                        break;

                    case XLS_REC_MSODRAWING: 
                        parseMSODRAWING(recBuffer, recordDataLen, sheetNum);
                        break;

                    case XLS_REC_OBJ: 
                        parseOBJ(recBuffer, sheetNum);
                        break;

                    case XLS_REC_TXO: 
                        parseTXO(recBuffer, sheetNum);
                        break;

                    // A nested BOF starts an embedded substream. Non-chart substreams are skipped
                    // through their own EOF, so that EOF does not end this sheet.
                    case XLS_REC_BOFV8: // BOF of an embedded substream
                        // skip version field
                        recBuffer.skipBytes(2);

                        // substream type 0x0020 is a chart
                        if(recBuffer.readShort() == XLS_BOF_CHART) {
                            // now at chart substream (CS) !
                            // read the CS records and create the chart
                            canceled = readChart(updater, fileOut, sheetNum, -1);

                            // mark the current drawing as handled
                            mSheetDrawing.markSuspendedClientChartHandled();
                        }
                        else {
                            // unrecognized/unhandled substream
                            // skip to the EOF record that closes this substream
                            skipUntilEOF();
                        }
                        break;

                    case XLS_REC_WINDOW2: 
                        parseWINDOW2(recBuffer, theSheet);
                        break;

                    case XLS_REC_FEATHEADR: 
                        parseFEATHEADR(recBuffer, theSheet);
                        break;

                    case XLS_REC_FEATHEADR11: 
                    case XLS_REC_FEAT11:
                        parseFEATHEADR11(recordNumber, recBuffer, fileOut, sheetNum);
                        break;

                    case XLS_REC_USERVIEWBEGIN: // custom user view
                        skipCustomUserView(recBuffer);
                        break;

                    case XLS_REC_NOTE: 
                        parseNOTE(recBuffer, fileOut, sheetNum);
                        break;

                    case XLS_REC_MERGECELLS: 
                        parseMERGECELLS(recBuffer, theSheet);
                        break;

                    case XLS_REC_PANE: 
                        // SELECTION uses the pane index from an earlier PANE record, and -1 when
                        // none was seen.
                        activePane = parsePANE(recBuffer, theSheet, sheetNum);
                        break;

                    case XLS_REC_SELECTION: 
                        parseSELECTION(recBuffer, theSheet, activePane);
                        break;

                    case XLS_REC_LABELSST: 
                        parseLABELSST(recBuffer, fileOut, sheetNum);
                        break;
                }
            }
            // make sure we update any changes to the last column's width
            finishColumnInfo(theSheet);

            // fill in the row data
            finishRowInfo(theSheet, sheetNum);

            // if the sheet has shapes, adjust their locations to fit to the computed layout
            if ( mSheetDrawing != null )
            	mSheetDrawing.computeCompatibleShapeLocations( theSheet );

            if (!canceled)
            {
                if ( (mXLSFileMap.rowBlockStartOffsets[sheetNum] > mXLSFileMap.rowBlockStartOffsets[sheetNum]) ||
                     (mXLSFileMap.rowBlockStartOffsets[sheetNum] < 0) ||
                     (mXLSFileMap.rowBlockStartOffsets[sheetNum] < 0) )
                    throw new SheetToGoException(SheetToGoErrors.CORRUPT_WORKBOOK);

                // A negative drawing offset after a full read is treated as an error.
                if (mXLSFileMap.sheetDrawEditOffsets[sheetNum] < 0)
                    throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
            }
        }
        else
        {
            // only chart sheets are currently supported
            if ( theSheet.type == XLS_BOF_CHART ) {

                // now at chart substream (CS) !
                // read the CS records and create the chart
                canceled = readChart(updater, fileOut, sheetNum, -1);
            }
        }

        return canceled;
    }

	/**
	 * Reads and populates the current Chart substream contents from its
	 * beginning BOF record to its EOF record.
	 * 
	 * @param statusUpdater The StatusUpdater that is updated as the function
	 *            parses data, and also can be used by another thread to cancel
	 *            the parsing.
	 * @param file The File the sheet data will be added to.
	 * @param sheetIndex The index number of the sheet the chart is on.
	 * @param chartType The type of the chart we are parsing.
	 * @return Returns a boolean to indicate whether the operation was canceled.
	 * @throws IOException An IOException will be thrown if parsing hits an
	 *             unexpected EOF or if an InputStream or OuputStream I/O error
	 *             occurs.
	 */
	private boolean readChart(StatusUpdater statusUpdater,
			SheetToGoFile file, int sheetIndex, int chartType) throws IOException {
		DDataBuffer recBuffer;
		boolean canceled = false;

		boolean dataLabelExt = false;

		boolean justFoundChartLine = false;

		// create a chart to hold the current chart
		ShapeRenderData shapeRenderData = new ShapeRenderData();
		Chart chart = new Chart(shapeRenderData);

		// create a ChartPart to hold chart
		ChartPart chartPart = new ChartPart(chart);

		// setup variables to hold chart information as it is parsed
		ChartText curText = null;
		Vector fontMap = new Vector(); // vector of FontFace
		Vector allSeries = new Vector(); // vector of Series
		Title xAxisTitle = null;
		Title yAxisTitle = null;
		ShapeRenderData upDropBar;
		ShapeRenderData downDropBar;
		// -1 means no DEFAULTTEXT is pending. A DEFAULTTEXT id applies only to the TEXT record
		// that follows it.
		int nextTextID = -1;
		ShapeRenderData dropLines = null;
		ShapeRenderData hiLoLines = null;
		ShapeRenderData seriesLines = null;
		ShapeRenderData chartLineData = null;
		int numDropBars = 0;
		upDropBar = null;
		downDropBar = null;
		// -1 means no title formula is pending. A BRAI with id 0 sets this, and the next
		// OBJECTLINK consumes it.
		int parsedFormulaIndex = -1;

		SparseCharFormat defShowLabelsCharText = null;
		SparseParaFormat defShowLabelsParaText = null;
		SparseCharFormat defAllCharText = null;
		SparseParaFormat defAllParaText = null;

		// if we don't know the chart type, try to figure it out!
		if (chartType == Chart.CHART_UNKNOWN) {
			// If the type is still -1 after scanning ahead, every record up to EOF is skipped.
			chartType = findChartType();
		}

		// loop until we hit the EOF record
		recordLoop:
		while (true) {
			// Cancellation is checked before each record. Breaking out still runs the code after
			// the loop, so a partly read chart is still added to the sheet.
			canceled = statusUpdater.updateStatus(mXLSInputBuffer
					.getFilePosition());
			if (canceled)
				break;

			// a line format only applies to the chart line record right before it
			if (justFoundChartLine)
				justFoundChartLine = false;
			else
				chartLineData = null;

			recBuffer = mXLSInputBuffer.bufferNextRec();
			int recordNumber = mXLSInputBuffer.getBufferedRecType();

			// if we don't know the chart type, don't process anything until we
			// find the EOF record
			if (chartType == Chart.CHART_UNKNOWN && recordNumber != XLS_REC_EOF)
				continue;

			// handle each record type by reading the data in the current record
			// based on the specifications given by the Excel Binary
			// File Format (.XLS) Structure Specification
			switch (recordNumber) {

			// EOF -- 0Ah
			case XLS_REC_EOF:
				// we've reached the end of this chart, so skip out of this loop
				// and make our Chart object with all the things we found!
				break recordLoop;

			// BOF -- 809h
			case XLS_REC_BOFV8: {
				recBuffer.skipBytes(2); // we already know the version
				int type = recBuffer.readShort();
				if (type == XLS_BOF_CHART) {
					try {
						// A nested chart substream is read recursively and added to the same sheet
						// as a separate chart.
						readChart(statusUpdater, file, sheetIndex, chartType); // parse
																				// it
					} catch (StackOverflowError e) {
						// Deep nesting is reported as a parse error instead of letting the Error
						// escape.
						throw new IOException(
								"Chart substreams are nested too deeply");
					}
				} else {
					// Other substream types are skipped to their own EOF so their records are
					// never read as chart records.
					skipUntilEOF();
				}
				break;
			} // END case BOF

			// DATALABEXTCONTENTS -- 86Bh
			case 2155: {

				// Do not process data label extensions more than once.
				if (!dataLabelExt) {

					// Make sure there is a DataLabels container.
					if (chart.dLbls == null) {
						chart.dLbls = new DataLabels();
						chart.dLbls.setProperty(ShapeRenderData.DFFP_FNOFILLHITTEST, 0, 1);
						chart.dLbls.setProperty(ShapeRenderData.DFFP_LINEWIDTH, 25400, 1);
						chart.dLbls.setProperty(ShapeRenderData.DFFP_NOLINEDRAWDASH, 0, 1);
						chart.dLbls.setProperty(ShapeRenderData.DFFP_LINEENDCAPSTYLE, 2, 1);
					}

					// Flag Data Label Extensions as being used.
					// These records will be used instead of Attached Label
					// records.
					dataLabelExt = true;

					recBuffer.skipBytes(12);

					int grbit = recBuffer.readUnsignedShort();
					String seperator = null;
					int cchPos = recBuffer.readUnsignedShort();
					int cchFlag = recBuffer.readUnsignedByte();
					// Bit 0 clear means 8-bit characters; set means 16-bit characters.
					boolean compressed = ((cchFlag & 0x01) == 0);
					if (cchPos > 0)
						seperator = readUnicodeString(recBuffer, cchPos,
								compressed);

					// A missing or empty separator leaves any existing separator unchanged.
					if (seperator != null && seperator.length() > 0) {
						chart.dLbls.separator = seperator;
					}

					boolean fSeriesName = (grbit & 1) != 0;
					boolean fCatName = (grbit & 2) != 0;
					boolean fValue = (grbit & 4) != 0;
					boolean fPercent = (grbit & 8) != 0;
					boolean fBubbleSizes = (grbit & 16) != 0;

					if (fSeriesName)
						chart.dLbls.showSerName = DataLabelProperties.LABEL_PROP_ON;
					else
						chart.dLbls.showSerName = DataLabelProperties.LABEL_PROP_OFF;

					if (fCatName)
						chart.dLbls.showCatName = DataLabelProperties.LABEL_PROP_ON;
					else
						chart.dLbls.showCatName = DataLabelProperties.LABEL_PROP_OFF;

					if (fValue)
						chart.dLbls.showVal = DataLabelProperties.LABEL_PROP_ON;
					else
						chart.dLbls.showVal = DataLabelProperties.LABEL_PROP_OFF;

					if (fPercent)
						chart.dLbls.showPercent = DataLabelProperties.LABEL_PROP_ON;
					else
						chart.dLbls.showPercent = DataLabelProperties.LABEL_PROP_OFF;

					if (fBubbleSizes)
						chart.dLbls.showBubbleSize = DataLabelProperties.LABEL_PROP_ON;
					else
						chart.dLbls.showBubbleSize = DataLabelProperties.LABEL_PROP_OFF;
				}
				break;
			} // END case DATALABEXTCONTENTS

			// CHART -- 1002h
			case 4098: {
				recBuffer.skipBytes(8);
				int width = recBuffer.readInt();
				int height = recBuffer.readInt();
				chart.setContainerAnchor(0, 0, width, height);
				break;
			} // END case CHART

			// SERIES -- 1003h
			case 4099: {
				parseSeriesInfo(statusUpdater, file, sheetIndex, allSeries,
						recBuffer, chart, chartType);
				break;
			} // END case SERIES

			// DATAFORMAT -- 1006h
			case 4102: {
				parseDataFormatInfo(statusUpdater, recBuffer, chart, chartType,
						allSeries);
				break;
			} // END case DATAFORMAT

			// LINEFORMAT -- 1007h
			case 4103: {

				int lineColor = recBuffer.readInt();
				// Swaps the low and third bytes and drops the high byte, e.g. 0x00112233 becomes
				// 0x00332211.
				lineColor = ((lineColor & 0x000000FF) << 16)
						| (lineColor & 0x0000FF00)
						| ((lineColor & 0x00FF0000) >> 16);
				int linePattern = recBuffer.readUnsignedShort();
				int lineWeight = recBuffer.readShort();
				recBuffer.skipBytes(2);

				// A line format styles the chart line just declared. Otherwise it styles the
				// current text frame, and otherwise it is ignored.
				if (chartLineData != null) {
					setLineShapeData(chartLineData, lineColor, linePattern,
							lineWeight);
				} else if (curText != null) {
					curText.hasLine = true;
					curText.lineColor = lineColor;
					curText.linePattern = linePattern;
					curText.lineWeight = lineWeight;
				}

				break;
			} // END case LINEFORMAT

			// AREAFORMAT -- 100Ah
			case 4106: {
				// Without a current text frame the area format is ignored.
				if (curText != null) {
					int foreground = recBuffer.readInt();
					foreground = ((foreground & 0x000000FF) << 16)
							| (foreground & 0x0000FF00)
							| ((foreground & 0x00FF0000) >> 16);
					int back = recBuffer.readInt();
					back = ((back & 0x000000FF) << 16) | (back & 0x0000FF00)
							| ((back & 0x00FF0000) >> 16);
					int areaPattern = recBuffer.readUnsignedShort();
					recBuffer.skipBytes(6);

					// Colors are always stored, but the area is drawn only when the pattern is
					// non-zero.
					if (areaPattern != 0)
						curText.hasArea = true;
					curText.areaFore = foreground;
					curText.areaBack = back;
				} // END if curText != null
				break;
			} // END case AREAFORMAT

			// ATTACHEDLABEL -- 100Ch
			case 4108: {
				// Do not process attached labels if we encountered Data Label
				// Extension records.
				if (!dataLabelExt) {
					int grbit = recBuffer.readUnsignedShort();

					// make sure there is a DataLabels container
					if (chart.dLbls == null) {
						chart.dLbls = new DataLabels();
						chart.dLbls.setProperty(ShapeRenderData.DFFP_FNOFILLHITTEST, 0, 1);
						chart.dLbls.setProperty(ShapeRenderData.DFFP_LINEWIDTH, 25400, 1);
						chart.dLbls.setProperty(ShapeRenderData.DFFP_NOLINEDRAWDASH, 0, 1);
						chart.dLbls.setProperty(ShapeRenderData.DFFP_LINEENDCAPSTYLE, 2, 1);
					}

					if ((grbit & 0x0001) != 0)
						chart.dLbls.showVal = DataLabelProperties.LABEL_PROP_ON;
					else
						chart.dLbls.showVal = DataLabelProperties.LABEL_PROP_OFF;

					if ((grbit & 0x0002) != 0)
						chart.dLbls.showPercent = DataLabelProperties.LABEL_PROP_ON;
					else
						chart.dLbls.showPercent = DataLabelProperties.LABEL_PROP_OFF;

					if ((grbit & 0x0010) != 0)
						chart.dLbls.showCatName = DataLabelProperties.LABEL_PROP_ON;
					else
						chart.dLbls.showCatName = DataLabelProperties.LABEL_PROP_OFF;

					if ((grbit & 0x0020) != 0)
						chart.dLbls.showBubbleSize = DataLabelProperties.LABEL_PROP_ON;
					else
						chart.dLbls.showBubbleSize = DataLabelProperties.LABEL_PROP_OFF;
				}

				break;
			} // END case ATTACHEDLABEL

			// SERIESTEXT -- 100Dh
			case 4109: {
				// Requires a preceding TEXT record to hold the string.
				Debug.debug_assert(curText != null,
						"The placeholder title is null in Excel97Model.readChart");
				int flags = recBuffer.readUnsignedShort();
				if (flags == 0) {
					// The count here is one byte, unlike the two-byte count in DATALABEXTCONTENTS.
					int cchPos = recBuffer.readUnsignedByte();
					int cchFlag = recBuffer.readUnsignedByte();
					boolean compressed = ((cchFlag & 0x01) == 0);
					if (cchPos > 0)
						curText.text = readUnicodeString(recBuffer, cchPos,
								compressed);
				} // END if flags == 0

				break;
			} // END case SERIESTEXT

			// LEGEND -- 1015h
			case 4117: {
				parseLegendInfo(statusUpdater, recBuffer, chart);

				break;
			} // END case LEGEND

			// BAR -- 1017h
			case 4119:
				parseBarChartInfo(recBuffer, chart);
				break;

			// LINE -- 1018h
			case 4120:
				parseLineChartInfo(recBuffer, chart);
				break;

			// PIE -- 1019h, BOPPOP -- 1061h
			case 4121:
			case 4193:
				parsePieChartInfo(recBuffer, chart);
				break;

			// AREA -- 101Ah
			case 4122:
				parseAreaChartInfo(recBuffer, chart);
				break;

			// SCATTER -- 101Bh
			case 4123:
				parseScatterChartInfo(recBuffer, chart);
				break;

			// CHARTLINE -- 101Ch
			case 4124: {
				// Ids 0, 1 and 2 each get a fresh default line that replaces any earlier one of
				// the same id. Other ids create nothing.
				int id = recBuffer.readUnsignedShort();
				if (id == 0) {
					dropLines = new ShapeRenderData();
					setLineShapeData(dropLines, 0, 0, 1);
					chartLineData = dropLines;
				} else if (id == 1) {
					hiLoLines = new ShapeRenderData();
					setLineShapeData(hiLoLines, 0, 0, 1);
					chartLineData = hiLoLines;
				} else if (id == 2) {
					seriesLines = new ShapeRenderData();
					setLineShapeData(seriesLines, 0, 0, 1);
					chartLineData = seriesLines;
				}
				justFoundChartLine = true;
				break;
			} // END case CHARTLINE

			// DEFAULTTEXT -- 1024h
			case 4132: {
				nextTextID = recBuffer.readUnsignedShort();
				break;
			} // END case DEFAULTTEXT

			// TEXT -- 1025h
			case 4133: {
				// Each TEXT replaces the pending text frame. Ids 0 and 2 keep label and all-text
				// defaults that are applied after the loop.
				curText = new ChartText();
				curText.parseText(recBuffer);
				curText.defaultTextID = nextTextID;
				if (curText.defaultTextID == 0) {
					defShowLabelsCharText = new SparseCharFormat();
					defShowLabelsParaText = new SparseParaFormat();
					defShowLabelsParaText.usedMembers = 32;
					defShowLabelsCharText.usedMembers = 49;
					defShowLabelsCharText.doublePointSize = 20;
					defShowLabelsCharText.fontIndex = 1;
					if (!curText.fAutoColor) {
						defShowLabelsCharText.textRGB = curText.textClr;
						// The low bit of usedMembers is set together with textRGB.
						defShowLabelsCharText.usedMembers |= 1;
					}
				} else if (curText.defaultTextID == 1) {
					SparseCharFormat defValuesCharText = new SparseCharFormat();
					SparseParaFormat defValuesParaText = new SparseParaFormat();
					defValuesParaText.usedMembers = 32;
					defValuesCharText.usedMembers = 49;
					defValuesCharText.doublePointSize = 20;
					defValuesCharText.fontIndex = 1;
					if (!curText.fAutoColor) {
						defValuesCharText.textRGB = curText.textClr;
						defValuesCharText.usedMembers |= 1;
					}
				} else if (curText.defaultTextID == 2) {
					defAllCharText = new SparseCharFormat();
					defAllParaText = new SparseParaFormat();
					defAllParaText.usedMembers = 32;
					defAllCharText.usedMembers = 49;
					defAllCharText.doublePointSize = 20;
					defAllCharText.fontIndex = 1;
					if (!curText.fAutoColor) {
						defAllCharText.textRGB = curText.textClr;
						defAllCharText.usedMembers |= 1;
					}
				}
				nextTextID = -1;
				break;
			} // END case TEXT

			// OBJECTLINK -- 1027h
			case 4135: {
				int wLinkObj = recBuffer.readUnsignedShort();
				int seriesNum = recBuffer.readUnsignedShort();
				int indexNum = recBuffer.readShort();

				// check to see if we have a placeholder title,
				// if so we need to fill it in with some text vars
				Title curTitle = null;
				// Only a TEXT record without a DEFAULTTEXT before it becomes a title. All-text
				// defaults apply only if the id 2 TEXT came earlier in the stream.
				if (curText != null && curText.defaultTextID == -1) {
					curTitle = new Title();
					curTitle.setProperty(ShapeRenderData.DFFP_FNOFILLHITTEST, 0, 1);
					curTitle.setProperty(ShapeRenderData.DFFP_LINEWIDTH, 25400, 1);
					curTitle.setProperty(ShapeRenderData.DFFP_NOLINEDRAWDASH, 0, 1);
					curTitle.setProperty(ShapeRenderData.DFFP_LINEENDCAPSTYLE, 2, 1);

					if (defAllCharText != null)
						curTitle.defCharFormat.copy(defAllCharText);
					if (defAllParaText != null)
						curTitle.defParaFormat.copy(defAllParaText);
					if (!curText.fAutoColor) {
						curTitle.defCharFormat.textRGB = curText.textClr;
						curTitle.defCharFormat.usedMembers |= 1;
					}
					// set the text for this title
					curTitle.text = curText.text;
				}

				if (wLinkObj == 1) {
					// chart title
					chart.title = curTitle;
					chart.plainTitle = (String) chart.title.text;
					if (parsedFormulaIndex > -1)
						chart.title.formulaIndex = parsedFormulaIndex;
				} else if (wLinkObj == 2) {
					// value axis title
					yAxisTitle = curTitle;
					if (parsedFormulaIndex > -1)
						yAxisTitle.formulaIndex = parsedFormulaIndex;
				} else if (wLinkObj == 3) {
					// category axis title
					xAxisTitle = curTitle;
					if (parsedFormulaIndex > -1)
						xAxisTitle.formulaIndex = parsedFormulaIndex;
				} else if (wLinkObj == 4) {
					// data labels
					if (curText == null)
						continue;
					if (seriesNum != -1 && curText.defaultTextID == -1) {
						// A series number outside the parsed series is ignored.
						if (seriesNum < allSeries.size()) {
							Series curSeries = (Series) allSeries
									.elementAt(seriesNum);
							if (curSeries.dLbls == null)
								curSeries.dLbls = new DataLabels();
							applyDataLabelProps(curSeries.dLbls, curText,
									dataLabelExt, chart, indexNum);
						}
					} else {
						if (chart.dLbls == null)
							chart.dLbls = new DataLabels();
						DataLabels dLbls = chart.dLbls;
						// Chart-level labels are never tied to a single point.
						indexNum = -1;
						applyDataLabelProps(dLbls, curText, dataLabelExt,
								chart, indexNum);
					}
				}
				// Each OBJECTLINK consumes the pending text frame and the formula index.
				parsedFormulaIndex = -1;
				curText = null;
				break;
			} // END case OBJECTLINK

			// PLOTAREA -- 1035h
			case 4149:
				parsePlotAreaInfo(statusUpdater, recBuffer, chart);
				break;

			// DROPBAR -- 103Dh
			case 4157: {
				// The first DROPBAR is the up bar and the second is the down bar. Any later ones
				// are ignored.
				if (numDropBars == 0) {
					numDropBars++;
					upDropBar = new ShapeRenderData();
					parseDropBar(upDropBar, statusUpdater, recBuffer);
				} else if (numDropBars == 1) {
					numDropBars++;
					downDropBar = new ShapeRenderData();
					parseDropBar(downDropBar, statusUpdater, recBuffer);
				}
				break;
			} // END case DROPBAR

			// AXESUSED -- 1046h
			case 4166:
				parseAxisInfo(statusUpdater, recBuffer, chart, chartType);
				break;

			// BRAI -- 1051h
			case 4177: {
				int id = recBuffer.readByte();
				recBuffer.skipBytes(1);
				int grbit = recBuffer.readUnsignedShort();
				int ifmt = recBuffer.readUnsignedShort();
				if (curText != null) {
					curText.customNumFormat = (grbit & 1) != 0;
					curText.ifmt = ifmt;
				}
				int cce = recBuffer.readUnsignedShort();
				// An empty formula adds no entry and leaves parsedFormulaIndex unchanged.
				if (cce > 0) {
					int formulaParseResult = parseFormula(recBuffer, file,
							sheetIndex, 0, 0, cce, false, mLocalFormulaBuffer);
					// A -2 result still appends a null entry, so chartFormulas positions keep
					// following BRAI order.
					if (formulaParseResult != -2) {
						chart.chartFormulas = (byte[][]) Arrays.add(
								chart.chartFormulas,
								mLocalFormulaBuffer.toArray(), true);
					} else {
						chart.chartFormulas = (byte[][]) Arrays.add(
								chart.chartFormulas, null, true);
					}
					// a formula for the linked title is used by the next
					// object link
					if (id == 0)
						parsedFormulaIndex = chart.chartFormulas.length - 1;
					else
						parsedFormulaIndex = -1;
				}
				break;
			} // END case BRAI

			// DAT -- 1063h
			case 4195: {
				int grbit = recBuffer.readUnsignedShort();
				if (chart.dataTable == null)
					chart.dataTable = new DataTable();
				chart.dataTable.showHorzBorder = (grbit & 1) != 0;
				chart.dataTable.showVertBorder = (grbit & 2) != 0;
				chart.dataTable.showOutline = (grbit & 4) != 0;
				chart.dataTable.showKeys = (grbit & 8) != 0;
				break;
			} // END case DAT

			default: {
				break;
			} // END default case
			} // END switch recordNumber

		} // END infinite while loop

		// store the chart font map for this chart so that the SheetReader can
		// build it with the rest of the fonts on the sheet and then change all
		// of the font references in the cells
		file.mSheets[sheetIndex].charts.addElement(chartPart);
		// Only the first chart read for a sheet sets that sheet's chart font map.
		if (file.mSheets[sheetIndex].chartFonts == null) {
			createChartFontMap(file, fontMap);
			file.mSheets[sheetIndex].chartFonts = fontMap;
		}

		// check to make sure that we have a valid chart type and add some
		// information to it before returning
		if (chart.chartType != null) {
			// now that we have all of the series, add the series to the chart
			chart.chartType.series = allSeries;

			// Line charts whose type reports 2 always show markers.
			if (chart.chartType.getChartType() == BaseChart.CHART_LINE
					&& chart.chartType instanceof LineChart2d)
				((LineChart2d) chart.chartType).showMarkers = true;

			if (chart.plotAreaProps == null) {
				chart.plotAreaProps = new ShapeRenderData();
				applyDefaultChartAreaProps(chart.plotAreaProps);
			}

			// With high-low lines, each series that has a palette index loses it and gets an
			// explicit line style. The cast requires every series to be a LineSeries.
			if (hiLoLines != null && chartType == Chart.CHART_LINE
					&& chart.chartType instanceof LineChart2d) {
				LineChart2d curChart = (LineChart2d) chart.chartType;
				curChart.hiLowLines = hiLoLines;
				for (int counter = 0; counter < allSeries.size(); counter++) {
					LineSeries curSeries = (LineSeries) allSeries
							.elementAt(counter);
					if (curSeries.paletteIndex != -1) {
						curSeries.paletteIndex = -1;
						setLineShapeData(curSeries, 0, 5, 0);
					}
				} // for( int counter = 0;
			} // if (hiLoLines != null ...

			// Drop lines and up/down bars are applied only when both the requested type and the
			// parsed chart-type object agree.
			if (chartType == Chart.CHART_LINE
					&& chart.chartType instanceof LineChart2d) {
				LineChart2d curChart = (LineChart2d) chart.chartType;
				if (dropLines != null)
					curChart.dropLines = dropLines;
				if (upDropBar != null)
					curChart.upBars = upDropBar;
				if (downDropBar != null)
					curChart.downBars = downDropBar;
			} else if (chartType == Chart.CHART_AREA
					&& chart.chartType instanceof AreaChart2d) {
				AreaChart2d curChart = (AreaChart2d) chart.chartType;
				curChart.dropLines = dropLines;
			}

			if (seriesLines != null && chartType == Chart.CHART_BAR_COL
					&& chart.chartType instanceof BarChart2d) {
				BarChart2d curChart = (BarChart2d) chart.chartType;
				curChart.seriesLines = seriesLines;
			} // if (seriesLines != null ...

			// if we found any axis titles, set them
			for (int i = 0; i < chart.axes.length; i++) {
				// Scatter charts (type 5) have value axes on both sides. The one at axPos 0 takes
				// the y title and every other axis takes the x title.
				if (chartType != Chart.CHART_SCATTER) {
					if (chart.axes[i] instanceof ValueAxis)
						chart.axes[i].title = yAxisTitle;
					if (chart.axes[i] instanceof CategoryAxis)
						chart.axes[i].title = xAxisTitle;
				} else {
					if (chart.axes[i] instanceof ValueAxis
							&& chart.axes[i].axPos == Axis.AXIS_POS_L) {
						chart.axes[i].title = yAxisTitle;
					} else {
						chart.axes[i].title = xAxisTitle;
					}
				}

				if (defAllParaText != null)
					chart.axes[i].defParaFormat.copy(defAllParaText);
				if (defAllCharText != null)
					chart.axes[i].defCharFormat.copy(defAllCharText);
			}

			for (int i = 0; i < allSeries.size(); i++) {
				Series curSeries = (Series) allSeries.elementAt(i);
				if (curSeries.dLbls != null) {
					if (defShowLabelsParaText != null)
						curSeries.dLbls.defParaFormat = defShowLabelsParaText
								.clone();
					else if (defAllParaText != null)
						curSeries.dLbls.defParaFormat = defAllParaText.clone();

					if (defShowLabelsCharText != null)
						curSeries.dLbls.defCharFormat = defShowLabelsCharText
								.clone();
					else if (defAllCharText != null)
						curSeries.dLbls.defCharFormat = defAllCharText.clone();
				}
			}

			// Show-labels defaults win over all-text defaults for chart-level labels.
			if (defShowLabelsParaText != null && chart.dLbls != null)
				chart.dLbls.defParaFormat = defShowLabelsParaText.clone();
			else if (defAllParaText != null && chart.dLbls != null)
				chart.dLbls.defParaFormat = defAllParaText.clone();

			if (defShowLabelsCharText != null && chart.dLbls != null)
				chart.dLbls.defCharFormat = defShowLabelsCharText.clone();
			else if (defAllCharText != null && chart.dLbls != null)
				chart.dLbls.defCharFormat = defAllCharText.clone();

			if (defAllParaText != null && chart.legend != null)
				chart.legend.defParaFormat = defAllParaText.clone();
			if (defAllCharText != null && chart.legend != null)
				chart.legend.defCharFormat = defAllCharText.clone();

			if (defShowLabelsParaText != null && chart.dLbls != null)
				chart.dLbls.defParaFormat = defShowLabelsParaText.clone();
			if (defShowLabelsCharText != null && chart.dLbls != null)
				chart.dLbls.defCharFormat = defShowLabelsCharText.clone();

			// Default chart properties are applied last, after series, axes and labels are filled
			// in.
			applyDefaultChartProps(chart);

		} else
			return false;

		return canceled;
	} // END readChart(int sheetIndex, int chartType)

	/**
	 * Finds out what sort of chart is being processed by parsing ahead.
	 * 
	 * @return Returns the determined chart type. A value of -1 means that we
	 *         were unable to determine the chart type.
	 * @throws IOException This will occur if we encounter an unexpected EOF.
	 */
	private int findChartType() throws IOException {
		// findChartType scans ahead from the end of the current record until it finds a chart-type
		// record or EOF. BOPPOP counts as pie (3).
		int startPos = mXLSInputBuffer.getBufferedRecEnd();
		int chartType = Chart.CHART_UNKNOWN;
		// loop and look for the chart type
		searchLoop:
		while (chartType == Chart.CHART_UNKNOWN) {
			mXLSInputBuffer.bufferNextRec();

			switch (mXLSInputBuffer.getBufferedRecType()) {
			case 4119: // BAR
				chartType = Chart.CHART_BAR_COL;
				break;
			case 4120: // LINE
				chartType = Chart.CHART_LINE;
				break;
			case 4121: // PIE
			case 4193: // BOPPOP
				chartType = Chart.CHART_PIE;
				break;
			case 4122: // AREA
				chartType = Chart.CHART_AREA;
				break;
			case 4123: // SCATTER
				chartType = Chart.CHART_SCATTER;
				break;
			case XLS_REC_EOF: 
				break searchLoop;
			}
		}
		// reset the buffer
		mXLSInputBuffer.setFilePosition(startPos);

		return chartType;
	}

	private void applyDefaultChartProps(Chart chart) {
        chart.setProperty(ShapeRenderData.DFFP_NOLINEDRAWDASH, 524296, 0);
        chart.setProperty(ShapeRenderData.DFFP_LINECOLOR, -1907998, 0);
        chart.setProperty(ShapeRenderData.DFFP_FNOFILLHITTEST, 1048592, 0);
        chart.setProperty(ShapeRenderData.DFFP_FILLCOLOR, 0, 0);
        chart.setProperty(ShapeRenderData.DFFP_FILLBACKCOLOR, 134217733, 1);
	}

	private void applyDefaultChartAreaProps(ShapeRenderData plotArea) {
		plotArea.setProperty(ShapeRenderData.DFFP_FNOFILLHITTEST, 1048592, 1);
        plotArea.setProperty(ShapeRenderData.DFFP_FILLCOLOR, -1, 1);
        plotArea.setProperty(ShapeRenderData.DFFP_FILLBACKCOLOR, 134217733, 1);
	}

	private void applyDataLabelProps(DataLabels dataLabels, ChartText curText, boolean dataLabelExt, Chart chart, int indexNum) {
		DataLabelProperties curDataLabelProps;
		// An index of -1 styles the label set itself. Any other value appends a new DataLabel on
		// every call.
		if(indexNum == -1) {
			curDataLabelProps = dataLabels;
		} else {
			DataLabel curDataLabel = new DataLabel();
			dataLabels.dLbls.addElement(curDataLabel);
			curDataLabel.index = indexNum;
			curDataLabelProps = curDataLabel;
		}
		// A deleted label clears every show flag and gets none of the styling below.
		if(curText.fDeleted) {
			curDataLabelProps.separator = "";
			curDataLabelProps.delete = true;
			curDataLabelProps.showSerName = DataLabelProperties.LABEL_PROP_OFF;
			curDataLabelProps.showCatName = DataLabelProperties.LABEL_PROP_OFF;
			curDataLabelProps.showVal = DataLabelProperties.LABEL_PROP_OFF;
			curDataLabelProps.showPercent = DataLabelProperties.LABEL_PROP_OFF;
			curDataLabelProps.showBubbleSize = DataLabelProperties.LABEL_PROP_OFF;
		} else {
			//set up defaults
            curDataLabelProps.setProperty(ShapeRenderData.DFFP_FNOFILLHITTEST, 0, 1);
            curDataLabelProps.setProperty(ShapeRenderData.DFFP_LINEWIDTH, 25400, 1);
            curDataLabelProps.setProperty(ShapeRenderData.DFFP_NOLINEDRAWDASH, 0, 1);
            curDataLabelProps.setProperty(ShapeRenderData.DFFP_LINEENDCAPSTYLE, 2, 1);

			if (curText.fShowValue) {
				 curDataLabelProps.showVal = DataLabelProperties.LABEL_PROP_ON;
			} else {
				 curDataLabelProps.showVal = DataLabelProperties.LABEL_PROP_OFF;
			}
			if (curText.fShowPct) {
				 curDataLabelProps.showPercent = DataLabelProperties.LABEL_PROP_ON;
			} else {
				 curDataLabelProps.showPercent = DataLabelProperties.LABEL_PROP_OFF;
			}
			if (curText.fShowBubbleSizes) {
				 curDataLabelProps.showBubbleSize = DataLabelProperties.LABEL_PROP_ON;
			} else {
				 curDataLabelProps.showBubbleSize = DataLabelProperties.LABEL_PROP_OFF;
			}

			//copy over extended datalabel properties if they exist
			if(dataLabelExt) {
				// Runs after the flags above, so the extended values from chart.dLbls override
				// showVal, showPercent and showBubbleSize.
				curDataLabelProps.separator = chart.dLbls.separator;
				curDataLabelProps.showSerName = chart.dLbls.showSerName;
				curDataLabelProps.showCatName = chart.dLbls.showCatName;
				curDataLabelProps.showVal = chart.dLbls.showVal;
				curDataLabelProps.showPercent = chart.dLbls.showPercent;
				curDataLabelProps.showBubbleSize = chart.dLbls.showBubbleSize;
			}
			if (curText.hasLine) {
				setLineShapeData(curDataLabelProps, curText.lineColor, curText.linePattern, curText.lineWeight);
			}

			if (curText.hasArea) {
				// Forces the top byte to 0xFF on both colours.
				curDataLabelProps.setProperty(ShapeRenderData.DFFP_FILLCOLOR, curText.areaFore | 0xFF000000, 1);
				curDataLabelProps.setProperty(ShapeRenderData.DFFP_FILLBACKCOLOR, curText.areaBack | 0xFF000000, 1);
				curDataLabelProps.setProperty(ShapeRenderData.DFFP_FNOFILLHITTEST, 1048604, 1);
			}
			if (curText.fShowKey) {
				curDataLabelProps.showLegendKey = DataLabelProperties.LABEL_PROP_ON;
			} else {
				curDataLabelProps.showLegendKey = DataLabelProperties.LABEL_PROP_OFF;
			}
			// A dlp of 0, or any value above 10, leaves dLblPos unchanged.
			if (curText.dlp != 0) {
				if (curText.dlp == 1) {
					curDataLabelProps.dLblPos = DataLabelProperties.LABEL_POS_OUTSIDE_END;
				}
				else if (curText.dlp == 2) {
					curDataLabelProps.dLblPos = DataLabelProperties.LABEL_POS_INSIDE_BASE;
				}
				else if (curText.dlp == 3) {
					curDataLabelProps.dLblPos = DataLabelProperties.LABEL_POS_CENTER;
				}
				else if (curText.dlp == 4) {
					curDataLabelProps.dLblPos = DataLabelProperties.LABEL_POS_BEST_FIT;
				}
				else if (curText.dlp == 5) {
					curDataLabelProps.dLblPos = DataLabelProperties.LABEL_POS_TOP;
				}
				else if (curText.dlp == 6) {
					curDataLabelProps.dLblPos = DataLabelProperties.LABEL_POS_BOTTOM;
				}
				else if (curText.dlp == 7) {
					curDataLabelProps.dLblPos = DataLabelProperties.LABEL_POS_LEFT;
				}
				else if (curText.dlp == 8) {
					curDataLabelProps.dLblPos = DataLabelProperties.LABEL_POS_RIGHT;
				}
				else if (curText.dlp == 9) {
					curDataLabelProps.dLblPos = DataLabelProperties.LABEL_POS_BEST_FIT;
				}
				else if (curText.dlp == 10) {
					curDataLabelProps.dLblPos = DataLabelProperties.LABEL_POS_BEST_FIT;
				}
			}
			if (curText.customNumFormat) {
				curDataLabelProps.numberFormatIndex = curText.ifmt;
				boolean exists = false;
				//mark as used
				for(int i=0;i<mXLSFileMap.assignedIFmtList.size();i++) {
				   if(mXLSFileMap.assignedIFmtList.elementAt(i) == curDataLabelProps.numberFormatIndex) {
				       exists = true;
				       break;
				   }
				}
				// The two lists grow together, so an index in assignedIFmtList lines up with its
				// entry in fileBasedFormatList.
				if(!exists) {
					mXLSFileMap.assignedIFmtList.addElement(curDataLabelProps.numberFormatIndex);
					mXLSFileMap.fileBasedFormatList.addElement(0);
				}
			}
		}
	}

	/**
	 * colorData is the unswapped value, and index counts series starting from 1.
	 */
	private void applySeriesProps(SheetToGoFile file, Series seriesData, int index, boolean autoColor, int colorData, int chartType) {
		//reverse r and b, get rid of all components but right-side
		int rgbColor = ((colorData&0x0000FF)<<16)|(colorData&0x00FF00)|((colorData&0xFF0000)>>16);
		if(chartType == Chart.CHART_LINE || chartType == Chart.CHART_SCATTER) {
			//line series start 8 entries further into the default color table
			index += 8;
		}
		if(autoColor) {
			seriesData.paletteIndex = findSeriesAutoFillPaletteIndex(index);
		}
		// Line series get no fill properties. Their colour comes from the line record.
		if(chartType != Chart.CHART_SCATTER && chartType!= Chart.CHART_LINE){
			seriesData.setProperty(ShapeRenderData.DFFP_FNOFILLHITTEST, 1048592, 1);
			seriesData.setProperty(ShapeRenderData.DFFP_FILLCOLOR, 0xFF000000|rgbColor, 1);
			seriesData.setProperty(ShapeRenderData.DFFP_FILLBACKCOLOR, 134217733, 1);
		}
	}

	private int findSeriesAutoFillPaletteIndex(int index) {
		//starts at 15 and wraps around past 55
		int palIndex = index + 15;
		// Indexes past 55 wrap modulo 56. For example, index 41 gives 56, which becomes 0.
		if(palIndex > 55) {
			palIndex = palIndex%56;
		}
		return palIndex;
	}

	/**
	 * Reads one series' records and appends the series to allSeries unless it is an error bar or
	 * trendline series.
	 */
	private void parseSeriesInfo(StatusUpdater statusUpdater, SheetToGoFile file, int sheetIndex, Vector allSeries, DDataBuffer recBuffer,
	    Chart chart, int chartType) throws IOException {
		boolean eof = false;
		Series curSeries = null;
		// chartType must be 1 to 5. Any other value leaves curSeries null.
		if(chartType == Chart.CHART_BAR_COL) {		//BarChart
			curSeries = new BarSeries();
		} else if((chartType == Chart.CHART_LINE) || (chartType == Chart.CHART_SCATTER))	{	//LineChart
			curSeries = new LineSeries();
		} else if(chartType == Chart.CHART_PIE) {	//PieChart
			curSeries = new PieSeries();
		} else if(chartType == Chart.CHART_AREA) {	//AreaChart
			curSeries = new AreaSeries();
		}
		boolean lineAutoColor = true;
		boolean areaAutoColor = true;
		boolean lineFound = false;
		boolean markerFound = false;
		boolean errorBarSeries = false;
		boolean trendLineseries = false;
		int areaColor = 0;
		DataPoint curDataPoint = null;
		int pointNumber = -1;
		// The loop also stops when updateStatus returns true. The series gathered so far is still
		// finished and added below.
		while (!eof && !statusUpdater.updateStatus(mXLSInputBuffer.getFilePosition())) {
			recBuffer = mXLSInputBuffer.bufferNextRec();
			switch(mXLSInputBuffer.getBufferedRecType()) {
			case 4109:
				// The text is only read when the first field is 0. A length of 0 leaves seriesText
				// unchanged.
				if(recBuffer.readUnsignedShort() == 0) {
					int length = recBuffer.readUnsignedByte();
					int uncompressed = recBuffer.readUnsignedByte();
					//can have empty labels
					if(length > 0) {
						curSeries.seriesText = readUnicodeString(recBuffer, length, (uncompressed & 1) == 0);
					}
				}
				break;
			case 4102:
				// A point number of -1 means the records that follow style the whole series. Any
				// other value starts a new data point, and the previous point is stored first.
				pointNumber = recBuffer.readShort();
				int seriesIndex = recBuffer.readUnsignedShort();
				recBuffer.readUnsignedShort();
				recBuffer.readUnsignedShort();
				if(pointNumber != -1) {
					if(curSeries.dataPoints == null) {
						curSeries.dataPoints = new Vector();
					}
					if(curDataPoint != null) {
						curSeries.dataPoints.addElement(curDataPoint);
					}
					curDataPoint = new DataPoint();
					curDataPoint.idx = pointNumber;
				}
				curSeries.index = seriesIndex;
				break;
			case 4103:
				if(pointNumber == -1) {
					lineFound = true;
				}
				int rgb = recBuffer.readInt();
				//reverse r and b, get rid of all components but right-side
				rgb = ((rgb&0x0000FF)<<16)|(rgb&0x00FF00)|((rgb&0xFF0000)>>16);
				int pattern = recBuffer.readUnsignedShort();
				int weight = recBuffer.readShort();
				int grbit = recBuffer.readUnsignedShort();
				// The auto-colour flags only come from series-level records. Point-level records
				// never change them.
				if( (grbit & 0x0001) != 0 && pointNumber == -1) {
					lineAutoColor = true;
				} else if( (grbit & 0x0001) == 0 && pointNumber == -1) {
					lineAutoColor = false;
				}
				if (curDataPoint != null && pointNumber != -1) {
					setLineShapeData(curDataPoint, rgb, pattern, weight);
				}
				if(pointNumber == -1) {
					setLineShapeData(curSeries, rgb, pattern, weight);
				}
				break;
			case 4105:
				markerFound = true;
				int rgbFore = recBuffer.readInt();
	 			//reverse r and b, get rid of all components but right-side
				rgbFore = ((rgbFore&0x0000FF)<<16)|(rgbFore&0x00FF00)|((rgbFore&0xFF0000)>>16);
				int rgbBack = recBuffer.readInt();
	 			//reverse r and b, get rid of all components but right-side
				rgbBack = ((rgbBack&0x0000FF)<<16)|(rgbBack&0x00FF00)|((rgbBack&0xFF0000)>>16);
				int type = recBuffer.readUnsignedShort();
				grbit = recBuffer.readUnsignedShort();
				recBuffer.skipBytes(4);
				int size = recBuffer.readInt();
				// Only line types 2 and 5 keep markers. Other types read the record and discard
				// it.
				if(chartType == Chart.CHART_LINE || (chartType == Chart.CHART_SCATTER) ) {
					if(curSeries.marker == null) {
						curSeries.marker = new Marker();
					}
					if(type == 0) {
						curSeries.marker.symbol = Marker.SYMBOL_NONE;
					} else if(type == 1) {
						curSeries.marker.symbol = Marker.SYMBOL_SQUARE;
					} else if(type == 2) {
						curSeries.marker.symbol = Marker.SYMBOL_DIAMOND;
					} else if(type == 3) {
						curSeries.marker.symbol = Marker.SYMBOL_TRIANGLE;
					} else if(type == 4) {
						curSeries.marker.symbol = Marker.SYMBOL_X;
					} else if(type == 5) {
						curSeries.marker.symbol = Marker.SYMBOL_STAR;
					} else if(type == 6) {
						curSeries.marker.symbol = Marker.SYMBOL_DASH;
					} else if(type == 7) {
						curSeries.marker.symbol = Marker.SYMBOL_DASH;
					} else if(type == 8) {
						curSeries.marker.symbol = Marker.SYMBOL_CIRCLE;
					} else if(type == 9) {
						curSeries.marker.symbol = Marker.SYMBOL_PLUS;
					}
					// Uses integer division, so a size of 100 gives 5 and sizes under 20 give 0.
					curSeries.marker.size = size/20;

					if ((grbit & 0x0010) == 0) {
						setLineShapeData(curSeries.marker, rgbFore, 0, 1);
					}

					if ((grbit & 0x0020) == 0) {
						curSeries.marker.setProperty(ShapeRenderData.DFFP_FILLCOLOR, rgbBack | 0xFF000000, 1);
						curSeries.marker.setProperty(ShapeRenderData.DFFP_FNOFILLHITTEST, 1048592, 1);
						curSeries.marker.setProperty(ShapeRenderData.DFFP_FILLBACKCOLOR, 134217733, 1);
					}
				}
				break;
			case 4106:
				// Nothing is read here, which is fine because the next loop pass buffers the next
				// record.
				if(chartType == Chart.CHART_LINE || (chartType == Chart.CHART_SCATTER)) {
					//line charts ignore area formats
				} else {
					int explicitColor = recBuffer.readInt();
					if(pointNumber == -1) {
						// The raw value is kept before the swap below because applySeriesProps
						// does its own swap. Passing the swapped value would reverse it twice.
						areaColor = explicitColor;
					}
					//reverse r and b, get rid of all components but right-side
					explicitColor = ((explicitColor&0x0000FF)<<16)|(explicitColor&0x00FF00)|((explicitColor&0xFF0000)>>16);
					recBuffer.skipBytes(4);
					pattern = recBuffer.readUnsignedShort();
					grbit = recBuffer.readUnsignedShort();
					recBuffer.skipBytes(2);
					recBuffer.skipBytes(2);
					if( (grbit & 0x0001) != 0 && pointNumber == -1) {
						areaAutoColor = true;
					} else if( (grbit & 0x0001) == 0 && pointNumber == -1) {
						areaAutoColor = false;
					}
					// A point fill is applied only when the pattern is nonzero and a point is
					// open.
					if (pattern != 0 && curDataPoint != null && pointNumber != -1) {
						curDataPoint.setProperty(ShapeRenderData.DFFP_FNOFILLHITTEST, 1048592, 1);
						curDataPoint.setProperty(ShapeRenderData.DFFP_FILLCOLOR, 0xFF000000|explicitColor, 1);
						curDataPoint.setProperty(ShapeRenderData.DFFP_FILLBACKCOLOR, 134217733, 1);
					}
				}
				break;
			case 4107:
				int piePercent = recBuffer.readUnsignedShort();
				if (curSeries instanceof PieSeries) {
					((PieSeries)curSeries).explosion = piePercent;
				}
				break;
			case 4108:
				grbit = recBuffer.readUnsignedShort();
				DataLabelProperties curLabels = new DataLabelProperties();
				//set up defaults
	            curLabels.setProperty(ShapeRenderData.DFFP_FNOFILLHITTEST, 0, 1);
	            curLabels.setProperty(ShapeRenderData.DFFP_LINEWIDTH, 25400, 1);
	            curLabels.setProperty(ShapeRenderData.DFFP_NOLINEDRAWDASH, 0, 1);
	            curLabels.setProperty(ShapeRenderData.DFFP_LINEENDCAPSTYLE, 2, 1);

				if ((grbit & 0x0001) != 0) {
					 curLabels.showVal = DataLabelProperties.LABEL_PROP_ON;
				} else {
					 curLabels.showVal = DataLabelProperties.LABEL_PROP_OFF;
				}
				if ((grbit & 0x0002) != 0) {
					 curLabels.showPercent = DataLabelProperties.LABEL_PROP_ON;
				} else {
					 curLabels.showPercent = DataLabelProperties.LABEL_PROP_OFF;
				}
				if ((grbit & 0x0010) != 0) {
					 curLabels.showCatName = DataLabelProperties.LABEL_PROP_ON;
				} else {
					 curLabels.showCatName = DataLabelProperties.LABEL_PROP_OFF;
				}
				if ((grbit & 0x0020) != 0) {
					 curLabels.showBubbleSize = DataLabelProperties.LABEL_PROP_ON;
				} else {
					 curLabels.showBubbleSize = DataLabelProperties.LABEL_PROP_OFF;
				}
				if(pointNumber == -1) {
					curSeries.dLbls = new DataLabels();
					curSeries.dLbls.copy(curLabels);
				} else {
					if(curSeries.dLbls == null) {
						curSeries.dLbls = new DataLabels();
					}
					DataLabel curPointLabel = new DataLabel();
					curPointLabel.copy(curLabels);
					curPointLabel.index = pointNumber;
					curSeries.dLbls.dLbls.addElement(curPointLabel);
				}
				break;
			case 2128:
			case 2130:
			case 2131:
			case 2134:
			case 2204:
			case 2205:
			case 2206:
			case 2212:
			case 2213:
			case 2215:
			case 4130:
			case 4134:
			case 4147:
			case 4148:
			case 4165:
			case 4170:
			case 4189:
			case 4191:
				//records skipped inside a series
			    break;
			case 4187:
                errorBarSeries = true;
                break;
			case 4171:
				//Trendline series data is currently ignored.
			    trendLineseries = true;
                break;
			case 4177:
			    int id = recBuffer.readUnsignedByte();
			    recBuffer.skipBytes(1);
			    recBuffer.readUnsignedShort();
			    recBuffer.skipBytes(2);
			    int cce = recBuffer.readUnsignedShort();
			    if (cce > 0) { // if the size of the formula is less than 1, don't bother saving it.
			        int formulaParseResult = parseFormula(recBuffer, file, sheetIndex, 0, 0, cce, false, mLocalFormulaBuffer);
			        // When the result is -2, a null entry is still appended, so every formula with
			        // a nonzero length takes one slot in chartFormulas.
			        if (formulaParseResult != -2) {
			            chart.chartFormulas = (byte[][])Arrays.add(chart.chartFormulas, mLocalFormulaBuffer.toArray(), true);
			            int curFormulaIndex = chart.chartFormulas.length-1;
				        // Ids other than 0, 1 and 2 keep their formula slot but are attached to
				        // nothing.
				        if(id == 1) {
				            if(curSeries.valuesFormula == null) {
				                curSeries.valuesFormula = new NumberRef();
				            }
				            curSeries.valuesFormula.formulaIndex = curFormulaIndex;
				        } else if(id == 0) {
				            if(curSeries.titleFormula == null) {
				                curSeries.titleFormula = new NumberRef();
				            }
				            curSeries.titleFormula.formulaIndex = curFormulaIndex;
				        } else if (id == 2) {
				            if(curSeries.catFormula == null) {
				                curSeries.catFormula = new NumberRef();
				            }
				            curSeries.catFormula.formulaIndex = curFormulaIndex;
				        }
			        } else {
			            chart.chartFormulas = (byte[][])Arrays.add(chart.chartFormulas, null, true);
			        }
			    }
				break;
			default:
				// Moves the file position back 4 bytes so that the record that ended this series
				// is left for the caller to read. Any record type not listed above ends the
				// series.
				mXLSInputBuffer.setFilePosition(mXLSInputBuffer.getFilePosition()-4);
				eof = true;
				break;
			}
		}

		//trendline and error bar series are not added.
		if(!errorBarSeries && !trendLineseries) {
			if((!markerFound && chartType == Chart.CHART_LINE) || (!markerFound && chartType == Chart.CHART_SCATTER)) {
				if (curSeries.marker == null) {
					curSeries.marker = new Marker();
				}
				//cycle marker types for series without markers.
				if(allSeries.size()%9 == 0) {
					curSeries.marker.symbol = Marker.SYMBOL_DIAMOND;
				} else if(allSeries.size()%9 == 1) {
					curSeries.marker.symbol = Marker.SYMBOL_SQUARE;
				} else if(allSeries.size()%9 == 2) {
					curSeries.marker.symbol = Marker.SYMBOL_TRIANGLE;
				} else if(allSeries.size()%9 == 3) {
					curSeries.marker.symbol = Marker.SYMBOL_X;
				} else if(allSeries.size()%9 == 4) {
					curSeries.marker.symbol = Marker.SYMBOL_STAR;
				} else if(allSeries.size()%9 == 5) {
					curSeries.marker.symbol = Marker.SYMBOL_DIAMOND;
				} else if(allSeries.size()%9 == 6) {
					curSeries.marker.symbol = Marker.SYMBOL_PLUS;
				} else if(allSeries.size()%9 == 7) {
					curSeries.marker.symbol = Marker.SYMBOL_DOT;
				} else if(allSeries.size()%9 == 8) {
					curSeries.marker.symbol = Marker.SYMBOL_DASH;
				}
				curSeries.marker.autoCreated=true;
			}
			//each series type using AreaFormatRec hasn't necessarily been given a specific
			//color.
			boolean autoColor = true;
			if(chartType == Chart.CHART_LINE || (chartType == Chart.CHART_SCATTER) ) {
			    autoColor = lineAutoColor;
			} else if(chartType == Chart.CHART_AREA || chartType == Chart.CHART_PIE || (chartType == Chart.CHART_BAR_COL) ) {
			    autoColor = areaAutoColor;
			} else {
				Debug.debug_assert(false, "Unknown or unaccounted for chart type in parseSeriesInfo");
			}
			// Palette positions start at 1 for the first series. With index 1, a bar series gets
			// palette 16 and a line series gets 1+8+15 = 24.
			applySeriesProps(file, curSeries, allSeries.size() + 1, autoColor, areaColor, chartType);

			//series with no line should have an invisible line and no explicit color.
			if(!lineFound) {
				// Runs after applySeriesProps, so the invisible line replaces any line properties
				// set there.
				if(curSeries instanceof LineSeries) {
					((LineSeries)curSeries).autoCreated = true;
				}
				setLineShapeData(curSeries, 0, 0, 1);
			}
			// The last data point is only stored here, because points are otherwise stored when
			// the next 4102 record arrives.
			if (curDataPoint != null) {
				if(curSeries.dataPoints == null) {
					curSeries.dataPoints = new Vector();
				}
				curSeries.dataPoints.addElement(curDataPoint);
			}

	        allSeries.addElement(curSeries);
		}
	}

    /**
     * Reads the records of the axis block into chart.axes. Record types listed at the top are
     * skipped. The first record of any other type ends the block and is rewound for the caller.
     */
    private void parseAxisInfo( StatusUpdater updater, DDataBuffer recBuffer,
                                Chart chart, int chartType )
        throws IOException
    {

        boolean setValueAxisBetweenTrue = false;
        int axesType = 0; int curAxisLineID = 0;
        Vector axes = new Vector();
        Axis curAxis = null;

        recordLoop:
        while( !updater.updateStatus( mXLSInputBuffer.getFilePosition() ) )
        {
            recBuffer = mXLSInputBuffer.bufferNextRec();

            switch( mXLSInputBuffer.getBufferedRecType() ) {
                // records that carry nothing for the axes
                case 2128:
                case 2130:
                case 2131:
                case 2134:
                case 2204:
                case 2205:
                case 2206:
                case 2212:
                case 2213:
                case 2215:
                case 4130:
                case 4134:
                case 4147:
                case 4148:
                case 4161:
                case 4175:
                case 4194:
                {
                    break;
                }

                case 4103:  // line format
                {
                    if( curAxis != null ) {
                        int rgb = recBuffer.readInt();
                        // Swaps the low and high bytes and drops the top byte, so 0x00112233
                        // becomes 0x00332211 and 0x7F112233 also becomes 0x00332211. Every colour
                        // read in this class goes through the same swap.
                        rgb = ((rgb&0xff)<<16)|(rgb&0xff00)|((rgb&0xff0000)>>16);
                        int pattern = recBuffer.readUnsignedShort();
                        int weight = recBuffer.readUnsignedShort();
                        recBuffer.readUnsignedShort();

                        if( curAxisLineID == 0 ) {
                            setLineShapeData( curAxis, rgb, pattern, weight );
                        }
                        else if( curAxisLineID == 1 ) {
                            if( curAxis.majorGridlines == null ) {
                                curAxis.majorGridlines = new ShapeRenderData();
                            }
                            setLineShapeData( curAxis.majorGridlines, rgb, 
                                              pattern, weight );
                        }
                        else if( curAxisLineID == 2 ) {
                            if( curAxis.minorGridlines == null ) {
                                curAxis.minorGridlines = new ShapeRenderData();
                            }
                            setLineShapeData( curAxis.minorGridlines, rgb, 
                                              pattern, weight );
                        }
                        else if( (curAxisLineID == 3) &&
                                 ((axesType == 0) || (axesType == 2)) ) {
                            if( chart.plotAreaProps == null ) {
                                chart.plotAreaProps = new ShapeRenderData();
                            }
                            setLineShapeData( chart.plotAreaProps, rgb, pattern, 
                                              weight );
                        }
                    }
                    break;
                }

                case 4106:  // area format
                {
                    if( curAxis != null ) {
                        // foreground color
                        int rgbFore = recBuffer.readInt();
                        rgbFore = ((rgbFore&0xff)<<16)|(rgbFore&0xff00)|
                                  ((rgbFore&0xff0000)>>16);
                        // background color
                        int rgbBack = recBuffer.readInt();
                        rgbBack = ((rgbBack&0xff)<<16)|(rgbBack&0xff00)|
                                  ((rgbBack&0xff0000)>>16);
                        // fill pattern, 0 means no fill
                        int pattern = recBuffer.readUnsignedShort();

                        // Fill is applied only for the plot-area line ID (3), and only with
                        // axesType 0 or 2. A zero pattern leaves any existing fill properties
                        // untouched.
                        if( (pattern != 0) && (curAxisLineID == 3) &&
                            ((axesType == 0) || (axesType == 2)) ) {
                            if( chart.plotAreaProps == null ) {
                                chart.plotAreaProps = new ShapeRenderData();
                            }
                            // 0xFF000000 forces the top byte on. Properties 5 and 6 hold
                            // foreground and background, and 13 gets a fixed value. The same three
                            // properties are written in every area format handler in this class.
                            chart.plotAreaProps.setProperty( 
                                    ShapeRenderData.DFFP_FILLCOLOR, 
                                    0xFF000000|rgbFore, 
                                    1 );
                            chart.plotAreaProps.setProperty( 
                                    ShapeRenderData.DFFP_FILLBACKCOLOR, 
                                    0xFF000000|rgbBack, 
                                    1 );
                            chart.plotAreaProps.setProperty( 
                                    ShapeRenderData.DFFP_FNOFILLHITTEST, 
                                    1048604, 
                                    1 );
                        }
                    }
                    break;
                }

                case 4125:  // start of a new axis
                {
                    // Closes the previous axis before the new one starts. This flush block is
                    // repeated after the loop, and the two copies must stay in step. An axis that
                    // got no line format still receives zero line data. Gridlines exist only if a
                    // line format with ID 1 or 2 created them.
                    if( curAxis != null ) {
                        if( curAxis.getPropertyCount() == 0 ) {
                            setLineShapeData( curAxis, 0, 0, 0 );
                        }
                        if( (curAxis.majorGridlines != null) &&
                             (curAxis.majorGridlines.getPropertyCount() == 0) ) {
                            setLineShapeData( curAxis.majorGridlines, 0, 0, 0 );
                        }
                        if( (curAxis.minorGridlines != null) &&
                             (curAxis.minorGridlines.getPropertyCount() == 0) ) {
                            setLineShapeData( curAxis.minorGridlines, 0, 0, 0 );
                        }
                        axes.addElement( curAxis );
                    }
                    // The new axis starts with whatever curAxisLineID the last 4129 record left.
                    // It is not reset here.
                    axesType = recBuffer.readInt();
                    recBuffer.skipBytes( 16 );

                    // When chartType is 5, axesType 0 and 1 both become ValueAxis, with axPos 3
                    // and 0. Any other pairing, such as axesType 2 with another chart type, sets
                    // curAxis to null. The records for that axis are then consumed but ignored
                    // until the next 4125.
                    if( (axesType == 0) && (chartType != Chart.CHART_SCATTER) ) {
                        curAxis = new CategoryAxis();
                    }
                    else if( (axesType == 1) || (chartType == Chart.CHART_SCATTER) ) {
                        curAxis = new ValueAxis();
                        if( (chartType == Chart.CHART_SCATTER) && (axesType == 1) ) {
                            curAxis.axPos = Axis.AXIS_POS_L;
                        }
                        if( (chartType == Chart.CHART_SCATTER) && (axesType == 0) ) {
                            curAxis.axPos = Axis.AXIS_POS_B;
                        }
                    }
                    else {
                        curAxis = null;
                    }
                    break;
                }

                case 4126:  // tick marks and tick labels
                {
                    if( curAxis != null ) {
                        byte tktMajor = (byte)recBuffer.readUnsignedByte();
                        byte tktMinor = (byte)recBuffer.readUnsignedByte();
                        byte tlt = (byte)recBuffer.readUnsignedByte();
                        recBuffer.skipBytes( 1 );
                        recBuffer.readInt();
                        recBuffer.skipBytes( 16 );
                        recBuffer.readUnsignedShort();
                        recBuffer.skipBytes( 2 );
                        recBuffer.skipBytes( 2 );

                        // Reorders the tick codes as 0→0, 1→2, 2→3, 3→1. Any other byte leaves
                        // majorTickMark unchanged. The minor switch below uses the same mapping.
                        switch( tktMajor ) {
                            case 0:
                            {
                                curAxis.majorTickMark = Axis.TICK_NONE;
                                break;
                            }
                            case 1:
                            {
                                curAxis.majorTickMark = Axis.TICK_IN;
                                break;
                            }
                            case 2:
                            {
                                curAxis.majorTickMark = Axis.TICK_OUT;
                                break;
                            }
                            case 3:
                            {
                                curAxis.majorTickMark = Axis.TICK_CROSS;
                                break;
                            }
                        }
                        switch( tktMinor ) {
                            case 0:
                            {
                                curAxis.minorTickMark = Axis.TICK_NONE;
                                break;
                            }
                            case 1:
                            {
                                curAxis.minorTickMark = Axis.TICK_IN;
                                break;
                            }
                            case 2:
                            {
                                curAxis.minorTickMark = Axis.TICK_OUT;
                                break;
                            }
                            case 3:
                            {
                                curAxis.minorTickMark = Axis.TICK_CROSS;
                                break;
                            }
                        }
                        // Label position codes map as 0→0, 1→2, 2→1, 3→3. Other values leave
                        // tickLblPos as it was.
                        switch( tlt ) {
                            case 0:
                            {
                                curAxis.tickLblPos = Axis.TICK_LBL_NONE;
                                break;
                            }
                            case 1:
                            {
                                curAxis.tickLblPos = Axis.TICK_LBL_LOW;
                                break;
                            }
                            case 2:
                            {
                                curAxis.tickLblPos = Axis.TICK_LBL_HIGH;
                                break;
                            }
                            case 3:
                            {
                                curAxis.tickLblPos = Axis.TICK_LBL_NEXT_TO;
                                break;
                            }
                        }
                    }
                    break;
                }

                case 4127:  // value range
                {
                    if( curAxis != null ) {
                        double numMin = recBuffer.readDouble();
                        double numMax = recBuffer.readDouble();
                        double numMajor = recBuffer.readDouble();
                        double numMinor = recBuffer.readDouble();
                        double numCross = recBuffer.readDouble();
                        int grbit = recBuffer.readUnsignedShort();

                        // A set grbit bit means the value is automatic, so the field is written
                        // only when its bit is clear. Bit 1 covers min, 2 max, 4 major, 8 minor
                        // and 16 cross. Bits 64 and 128 work the other way round and switch
                        // orientation and crosses on.
                        if( (grbit & 1) == 0 ) {
                            curAxis.scaleMin = numMin;
                        }
                        if( (grbit & 2) == 0 ) {
                            curAxis.scaleMax = numMax;
                        }
                        // Major and minor units exist only on ValueAxis. For a CategoryAxis,
                        // numMajor and numMinor are read only to reach numCross.
                        if( curAxis instanceof ValueAxis ) {
                            if( (grbit & 4) == 0 ) {
                                ((ValueAxis)curAxis).majorUnit = numMajor;
                            }
                            if( (grbit & 8) == 0 ) {
                                ((ValueAxis)curAxis).minorUnit = numMinor;
                            }
                        }
                        if( (grbit & 16) == 0 ) {
                            curAxis.crossesAt = numCross;
                        }
                        if( (grbit & 64) != 0 ) {
                            curAxis.orientation = Axis.ORIENTATION_MAXMIN;
                        }
                        if( (grbit & 128) != 0 ) {
                            curAxis.crosses = Axis.CROSSES_MAX;
                        }
                    }
                    break;
                }

                case 4128:  // category range
                {
                    if( (chartType != Chart.CHART_SCATTER) && (curAxis != null) &&
                        (curAxis instanceof CategoryAxis) ) {
                        int catCross = recBuffer.readUnsignedShort();
                        int catLabel = recBuffer.readUnsignedShort();
                        int catMark = recBuffer.readUnsignedShort();
                        int grbit = recBuffer.readUnsignedShort();
                        boolean fBetween = ((grbit & 1) != 0);
                        boolean fLabel = ((grbit & 2) != 0);

                        ((CategoryAxis)curAxis).tickLblSkip = catLabel;
                        ((CategoryAxis)curAxis).tickMarkSkip = catMark;
                        // fLabel is tested after catCross, so when both apply, lblAlign ends up as
                        // 2.
                        if( catCross == 1 ) {
                            ((CategoryAxis)curAxis).lblAlign = 1;
                        }
                        if( fLabel ) {
                            ((CategoryAxis)curAxis).lblAlign = 2;
                        }
                        if( fBetween ) {
                            // This flag is not kept per axis. One category range with fBetween set
                            // marks crossBetween on every ValueAxis in the chart once the loop
                            // ends.
                            setValueAxisBetweenTrue = true;
                        }
                    }
                    break;
                }

                case 4129:  // which line the next line format applies to
                {
                    curAxisLineID = recBuffer.readUnsignedShort();
                    break;
                }

                case 4174:  // number format of the axis
                {
                    if( curAxis != null ) {
                        curAxis.numberFormatIndex = recBuffer.readUnsignedShort();
                        boolean iFmtInfoFound = false;
                        for( int i=0;i<(mXLSFileMap.assignedIFmtList.size());i++ ) {
                            if( mXLSFileMap.assignedIFmtList.elementAt(i) ==
                                curAxis.numberFormatIndex ) {
                                iFmtInfoFound = true;
                                break;
                            }
                        }
                        // assignedIFmtList and fileBasedFormatList are parallel lists, so they are
                        // appended together with 0 as the file-based entry. An index already in
                        // the list is not added twice.
                        if( !iFmtInfoFound ) {
                            mXLSFileMap.assignedIFmtList.addElement( 
                                curAxis.numberFormatIndex );
                            mXLSFileMap.fileBasedFormatList.addElement( 0 );
                        }
                    }
                    break;
                }

                default:
                {
                    // not part of the axis block: step back so the record is read again
                    mXLSInputBuffer.setFilePosition( 
                        mXLSInputBuffer.getFilePosition()-4 );
                    break recordLoop;
                }
            }
        }

        if( curAxis != null ) {
            if( curAxis.getPropertyCount() == 0 ) {
                setLineShapeData( curAxis, 0, 0, 0 );
            }
            if( (curAxis.majorGridlines != null) &&
                 (curAxis.majorGridlines.getPropertyCount() == 0) ) {
                setLineShapeData( curAxis.majorGridlines, 0, 0, 0 );
            }
            if( (curAxis.minorGridlines != null) &&
                 (curAxis.minorGridlines.getPropertyCount() == 0) ) {
                setLineShapeData( curAxis.minorGridlines, 0, 0, 0 );
            }
            axes.addElement( curAxis );
        }

        // Axes keep the order their 4125 records appeared in the file.
        chart.axes = new Axis[ axes.size() ];
        for( int i=0;i<(axes.size());i++ ) {
            chart.axes[i] = (Axis)axes.elementAt( i );
            if( (setValueAxisBetweenTrue) &&
                ((chart.axes)[i] instanceof ValueAxis) ) {
                ((ValueAxis)chart.axes[i]).crossBetween = true;
            }
        }
    }

    /**
     * Applies line and area format records to chart.plotAreaProps until a record of another type
     * appears. That record is rewound for the caller.
     */
    private void parsePlotAreaInfo( StatusUpdater updater, DDataBuffer recBuffer,
                                    Chart chart )
        throws IOException
    {

        recordLoop:
        while( !updater.updateStatus( mXLSInputBuffer.getFilePosition() ) )
        {
            // The recBuffer passed in is replaced before it is ever read. Only the records read
            // here are used.
            recBuffer = mXLSInputBuffer.bufferNextRec();

            switch( mXLSInputBuffer.getBufferedRecType() ) {
                // records that carry nothing for the plot area
                case 2128:
                case 2130:
                case 2131:
                case 2134:
                case 2204:
                case 2205:
                case 2206:
                case 2212:
                case 2213:
                case 2215:
                case 4130:
                case 4134:
                case 4146:
                case 4147:
                case 4148:
                {
                    break;
                }

                case 4103:  // line format
                {
                    int rgb = recBuffer.readInt();
                    rgb = ((rgb&0xff)<<16)|(rgb&0xff00)|((rgb&0xff0000)>>16);
                    int pattern = recBuffer.readUnsignedShort();
                    int weight = recBuffer.readShort();
                    recBuffer.skipBytes( 2 );

                    setLineShapeData( chart.plotAreaProps, rgb, pattern, 
                                      weight );
                    break;
                }

                case 4106:  // area format
                {
                    // foreground color
                    int rgbFore = recBuffer.readInt();
                    rgbFore = ((rgbFore&0xff)<<16)|(rgbFore&0xff00)|
                              ((rgbFore&0xff0000)>>16);
                    // background color
                    int rgbBack = recBuffer.readInt();
                    rgbBack = ((rgbBack&0xff)<<16)|(rgbBack&0xff00)|
                              ((rgbBack&0xff0000)>>16);
                    // fill pattern, 0 means no fill
                    int pattern = recBuffer.readUnsignedShort();
                    recBuffer.skipBytes( 2 );
                    recBuffer.skipBytes( 2 );
                    recBuffer.skipBytes( 2 );

                    // A zero pattern adds no fill, and any earlier plot-area fill properties stay
                    // as they were.
                    if( pattern != 0 ) {
                        if( chart.plotAreaProps == null ) {
                            chart.plotAreaProps = new ShapeRenderData();
                        }
                        chart.plotAreaProps.setProperty( 
                                ShapeRenderData.DFFP_FILLCOLOR, 
                                0xFF000000|rgbFore, 
                                1 );
                        chart.plotAreaProps.setProperty( 
                                ShapeRenderData.DFFP_FILLBACKCOLOR, 
                                0xFF000000|rgbBack, 
                                1 );
                        chart.plotAreaProps.setProperty( 
                                ShapeRenderData.DFFP_FNOFILLHITTEST, 
                                1048604, 
                                1 );
                    }
                    break;
                }

                default:
                {
                    // not part of the plot area block: step back so the record is read again
                    mXLSInputBuffer.setFilePosition( 
                            mXLSInputBuffer.getFilePosition()-4 );
                    break recordLoop;
                }
            }
        }
    }

    /**
     * Sets the legend position from the record that called this method, then applies the legend's
     * own format records.
     */
    private void parseLegendInfo( StatusUpdater updater, DDataBuffer recBuffer, 
                                  Chart chart )
        throws IOException
    {

        int levelDepth = 0;
        boolean borderFound = false;

        // Here recBuffer still holds the record that started the legend, so wType must be read
        // before the loop replaces the buffer.
        recBuffer.skipBytes( 16 );  // 4 integers
        int wType = recBuffer.readUnsignedByte();
        // An existing legend is reused, so its properties from earlier records remain.
        if( chart.legend == null ) {
            chart.legend = new Legend();
        }

        // wType maps as 0→0, 1→4, 2→3, 3→2, 4→1. Other values keep the current legendPos.
        if( wType == 0 ) {
            chart.legend.legendPos = Legend.LEGEND_POS_B;
        }
        else if( wType == 1 ) {
            chart.legend.legendPos = Legend.LEGEND_POS_TR;
        }
        else if( wType == 2 ) {
            chart.legend.legendPos = Legend.LEGEND_POS_T;
        }
        else if( wType == 3 ) {
            chart.legend.legendPos = Legend.LEGEND_POS_R;
        }
        else if( wType == 4 ) {
            chart.legend.legendPos = Legend.LEGEND_POS_L;
        }

        recordLoop:
        while( !updater.updateStatus( mXLSInputBuffer.getFilePosition() ) )
        {
            recBuffer = mXLSInputBuffer.bufferNextRec();

            switch( mXLSInputBuffer.getBufferedRecType() ) {
                case 4103:  // line format
                {
                    int rgb = recBuffer.readInt();
                    rgb = ((rgb&0xff)<<16)|(rgb&0xff00)|((rgb&0xff0000)>>16);
                    int pattern = recBuffer.readUnsignedShort();
                    int weight = recBuffer.readShort();

                    setLineShapeData( chart.legend, rgb, pattern, weight );
                    borderFound = true;
                    break;
                }

                case 4106:  // area format
                {
                    // foreground color
                    int rgbFore = recBuffer.readInt();
                    rgbFore = ((rgbFore&0xff)<<16)|(rgbFore&0xff00)|
                              ((rgbFore&0xff0000)>>16);
                    // background color
                    int rgbBack = recBuffer.readInt();
                    rgbBack = ((rgbBack&0xff)<<16)|(rgbBack&0xff00)|
                              ((rgbBack&0xff0000)>>16);
                    // fill pattern, 0 means no fill
                    int pattern = recBuffer.readUnsignedShort();
                    recBuffer.skipBytes( 2 );
                    recBuffer.skipBytes( 2 );
                    recBuffer.skipBytes( 2 );
                    // A zero pattern leaves the legend's fill properties as they were.
                    if( pattern != 0 ) {
                        chart.legend.setProperty( 
                                ShapeRenderData.DFFP_FILLCOLOR, 
                                0xFF000000|rgbFore, 
                                1 );
                        chart.legend.setProperty( 
                                ShapeRenderData.DFFP_FILLBACKCOLOR, 
                                0xFF000000|rgbBack, 
                                1 );
                        chart.legend.setProperty( 
                                ShapeRenderData.DFFP_FNOFILLHITTEST, 
                                1048604, 
                                1 );
                    }
                    break;
                }

                // records that carry nothing for the legend
                case 4133:
                case 4134:
                case 4146:
                case 4175:
                case 4177:
                {
                    break;
                }

                case 4147:  // begin of a nested block
                {
                    levelDepth++;
                    break;
                }

                case 4148:  // end of a nested block
                {
                    levelDepth--;
                    // Exits only when end records outnumber the begin records seen here. An end
                    // that closes an enclosing block is consumed by this loop and not rewound.
                    if( levelDepth < 0 ) {
                        break recordLoop;
                    }
                    break;
                }

                default:
                {
                    // not part of the legend block: step back so the record is read again
                    mXLSInputBuffer.setFilePosition( 
                        mXLSInputBuffer.getFilePosition()-4 );
                    break recordLoop;
                }
            }
        }

        if( !borderFound ) {
            // -16777216 is 0xFF000000, the same high-byte mask that is added to fill colours, with
            // all RGB bits zero. It is applied only when no line format record set the border.
            setLineShapeData( chart.legend, -16777216, 0, 1 );
        }
    }

    /**
     * Collects line, marker and data label settings until EOF or the closing end record.
     * Series changes are applied only after the whole block has been read.
     */
    private void parseDataFormatInfo( StatusUpdater updater, 
                                      DDataBuffer recBuffer, 
                                      Chart chart, 
                                      int chartType, 
                                      Vector allSeries )
        throws IOException
    {

        boolean smoothedLine = false;
        boolean deleteLines = false;
        boolean deleteMarkers = false;
        int levelDepth = 0;

        recordLoop:
        while( !updater.updateStatus( mXLSInputBuffer.getFilePosition() ) )
        {
            recBuffer = mXLSInputBuffer.bufferNextRec();
            // Unlike the other loops, unknown records fall through to the default case and are
            // consumed without rewinding.
            int recordNumber = mXLSInputBuffer.getBufferedRecType();

            switch( recordNumber ) {
                // EOF ends this parse at any depth.
                case XLS_REC_EOF:
                {
                    break recordLoop;
                }

                case 4103:  // line format
                {
                    recBuffer.skipBytes( 8 );
                    int grbit = recBuffer.readUnsignedShort();
                    boolean autoPattern = ((grbit & 1)!=0);

                    // Only records at depth 1 affect the delete flags. Deeper nested formats are
                    // ignored.
                    if( (levelDepth == 1) && !autoPattern &&
                        (chartType == Chart.CHART_SCATTER) ) {
                        deleteLines = true;
                    }
                    break;
                }

                case 4105:  // marker format
                {
                    recBuffer.skipBytes( 8 );
                    int pattern = recBuffer.readUnsignedShort();
                    int grbit = recBuffer.readUnsignedShort();
                    boolean autoPattern = ((grbit & 1)!=0);
                    // A marker pattern of 0 marks deletion only for chartType 2. A clear auto bit
                    // does so only for chartType 5. The else-if means the first test wins.
                    if( (levelDepth == 1) &&
                        (pattern == 0) &&
                        (chartType == Chart.CHART_LINE) ) {
                        deleteMarkers = true;
                    }
                    else if( (levelDepth == 1) && !autoPattern &&
                             (chartType == Chart.CHART_SCATTER) ) {
                        deleteMarkers = true;
                    }
                    break;
                }

                case 4106:  // area format
                {
                    recBuffer.skipBytes( 8 );
                    recBuffer.readUnsignedShort();
                    break;
                }

                case 4108:  // data label flags
                {
                    int grbit = recBuffer.readUnsignedShort();

                    // create lbl properties if necessary
                    if( chart.dLbls == null ) {
                        chart.dLbls = new DataLabels();
                        chart.dLbls.setProperty( ShapeRenderData.DFFP_FNOFILLHITTEST,
                                                 0,
                                                 1 );
                        chart.dLbls.setProperty( ShapeRenderData.DFFP_LINEWIDTH,
                                                 25400,
                                                 1 );
                        chart.dLbls.setProperty( ShapeRenderData.DFFP_NOLINEDRAWDASH,
                                                 0,
                                                 1 );
                        chart.dLbls.setProperty( ShapeRenderData.DFFP_LINEENDCAPSTYLE,
                                                 2,
                                                 1 );
                    }

                    // Each 4108 record overwrites all four flags, so the last one read decides.
                    // Bits 4 and 8 are not used.
                    if( (grbit & 1) != 0 ) {
                        chart.dLbls.showVal = DataLabelProperties.LABEL_PROP_ON;
                    }
                    else {
                        chart.dLbls.showVal = DataLabelProperties.LABEL_PROP_OFF;
                    }
                    if( (grbit & 2) != 0 ) {
                        chart.dLbls.showPercent = DataLabelProperties.LABEL_PROP_ON;
                    }
                    else {
                        chart.dLbls.showPercent = DataLabelProperties.LABEL_PROP_OFF;
                    }
                    if( (grbit & 16) != 0 ) {
                        chart.dLbls.showCatName = DataLabelProperties.LABEL_PROP_ON;
                    }
                    else {
                        chart.dLbls.showCatName = DataLabelProperties.LABEL_PROP_OFF;
                    }
                    if( (grbit & 32) != 0 ) {
                        chart.dLbls.showBubbleSize = DataLabelProperties.LABEL_PROP_ON;
                    }
                    else {
                        chart.dLbls.showBubbleSize = DataLabelProperties.LABEL_PROP_OFF;
                    }
                    break;
                }

                case 4147:  // begin of a nested block
                {
                    levelDepth++;
                    break;
                }

                case 4148:  // end of a nested block
                {
                    levelDepth--;
                    // An end record that brings the depth to 0 or below ends the parse. With no
                    // begin record seen, the first end ends it at once.
                    if( levelDepth > 0 ) {
                        break;
                    }
                    else {
                        break recordLoop;
                    }
                }

                case 4189:
                {
                    // Seeing this record anywhere in the block stops line deletion but not marker
                    // deletion.
                    smoothedLine = true;
                    break;
                }

                default:
                {
                    break;
                }
            }
        }

        // apply computed settings to the chart
        if( deleteLines && !smoothedLine ) {

            for( int i=0;i<allSeries.size();i++ ) {
                if( allSeries.elementAt( i ) instanceof LineSeries ) {
                    LineSeries curSeries = 
                        (LineSeries)allSeries.elementAt( i );
                    if( curSeries.autoCreated ) {
                        setLineShapeData( curSeries, 0, 5, 0 );
                    }
                }
            }
        }

        if( deleteMarkers ) {

            for( int i=0;i<allSeries.size();i++ ) {
                if( allSeries.elementAt( i ) instanceof LineSeries ) {
                    LineSeries curSeries = 
                        (LineSeries)allSeries.elementAt( i );
                    if( (curSeries.marker != null) && 
                        curSeries.marker.autoCreated ) {
                        // Only markers flagged autoCreated are changed, and only when the series
                        // has a marker.
                        curSeries.marker.symbol = Marker.SYMBOL_NONE;
                    }
                }
            }
        }
    }

    /**
     * Fills dropBar from its format records. If none sets a border, a default border is applied.
     */
    private void parseDropBar( ShapeRenderData dropBar,
                               StatusUpdater    updater, 
                               DDataBuffer      recBuffer )
        throws IOException
    {

        boolean borderFound = false;
        // Discards the first field of the record that started the drop bar. The loop replaces
        // recBuffer before any other read.
        recBuffer.skipBytes( 2 );

        recordLoop:
        while( !updater.updateStatus( mXLSInputBuffer.getFilePosition() ) )
        {
            recBuffer = mXLSInputBuffer.bufferNextRec();

            switch( mXLSInputBuffer.getBufferedRecType() ) {
                // records that carry nothing for the drop bar
                case 2128:
                case 2130:
                case 2131:
                case 2134:
                case 2204:
                case 2205:
                case 2206:
                case 2212:
                case 2213:
                case 2215:
                case 4130:
                case 4134:
                // Begin records are not counted here, so the first end record ends the drop bar
                // even if it closes a nested block.
                case 4147:
                {
                    break;
                }

                case 4103:  // line format
                {
                    int rgb = recBuffer.readInt();
                    rgb = ((rgb&0xff)<<16)|(rgb&0xff00)|((rgb&0xff0000)>>16);
                    int pattern = recBuffer.readUnsignedShort();
                    int weight = recBuffer.readShort();

                    borderFound = true;
                    setLineShapeData( dropBar, rgb, pattern, weight );
                    break;
                }

                case 4106:  // area format
                {
                    // foreground color
                    int rgbFore = recBuffer.readInt();
                    rgbFore = ((rgbFore&0xff)<<16)|(rgbFore&0xff00)|
                              ((rgbFore&0xff0000)>>16);
                    // background color
                    int rgbBack = recBuffer.readInt();
                    rgbBack = ((rgbBack&0xff)<<16)|(rgbBack&0xff00)|
                              ((rgbBack&0xff0000)>>16);
                    // fill pattern, 0 means no fill
                    int pattern = recBuffer.readUnsignedShort();
                    recBuffer.skipBytes( 2 );
                    recBuffer.skipBytes( 2 );
                    recBuffer.skipBytes( 2 );
                    // A zero pattern leaves the drop bar's fill properties as they were.
                    if( pattern != 0 ) {
                        dropBar.setProperty( 
                                ShapeRenderData.DFFP_FILLCOLOR, 
                                0xFF000000|rgbFore, 
                                1 );
                        dropBar.setProperty( 
                                ShapeRenderData.DFFP_FILLBACKCOLOR, 
                                0xFF000000|rgbBack, 
                                1 );
                        dropBar.setProperty( 
                                ShapeRenderData.DFFP_FNOFILLHITTEST, 
                                1048604, 
                                1 );
                    }
                    break;
                }

                case 4148:  // end of the drop bar block
                {
                    break recordLoop;
                }

                default:
                {
                    // not part of the drop bar block: step back so the record is read again
                    mXLSInputBuffer.setFilePosition( 
                        mXLSInputBuffer.getFilePosition()-4 );
                    break recordLoop;
                }
            }
        }

        if( !borderFound ) {
            // The default border is 0xFF000000 with pattern 0 and weight 1, the same default that
            // the legend uses.
            setLineShapeData( dropBar, -16777216, 0, 1 );
        }
    }

  // properties of a ShapeRenderData, or clears them when the pattern is 5
  protected void setLineShapeData(ShapeRenderData shapeRenderData, int colorData, int pattern, int weight) {

    // Pattern 5 removes the line properties instead of setting them. A null shapeRenderData is
    // left alone in that case.
    if (pattern != 5) {

      if (shapeRenderData == null) shapeRenderData = new ShapeRenderData();
      // OR-ing in 0xFF000000 forces the top byte of the colour to all ones, whatever colorData
      // holds there.
      shapeRenderData.setProperty(ShapeRenderData.DFFP_LINECOLOR,
                                  0xFF000000 | colorData,
                                  1);
      // Weights of 1 or less, including 0 and negatives, share the first value. Weights above 3
      // leave property 16 unset.
      if (weight <= 1) {
        shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEWIDTH,
                                    12288,
                                    1);
      }
      else if (weight == 2) {
        shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEWIDTH,
                                    24576,
                                    1);
      }
      else if (weight == 3) {
        shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEWIDTH,
                                    36864,
                                    1);
      }
      // Patterns outside 1-4 leave property 17 unset.
      if (pattern == 1) shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEDASHING,
                                                    7,
                                                    1);
      else if (pattern == 2) shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEDASHING,
                                                         5,
                                                         1);
      else if (pattern == 3) shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEDASHING,
                                                         9,
                                                         1);
      else if (pattern == 4) shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEDASHING,
                                                         10,
                                                         1);
      shapeRenderData.setProperty(ShapeRenderData.DFFP_LINEENDCAPSTYLE,
                                  2,
                                  1);
      shapeRenderData.setProperty(ShapeRenderData.DFFP_NOLINEDRAWDASH,
                                  524296,
                                  1);
    }

    else if (shapeRenderData != null) {

      if (shapeRenderData.isPropSet(ShapeRenderData.DFFP_NOLINEDRAWDASH)) {
        shapeRenderData.clearProperty(ShapeRenderData.DFFP_NOLINEDRAWDASH);
      }
      if (shapeRenderData.isPropSet(ShapeRenderData.DFFP_LINEENDCAPSTYLE)) {
        shapeRenderData.clearProperty(ShapeRenderData.DFFP_LINEENDCAPSTYLE);
      }
      if (shapeRenderData.isPropSet(ShapeRenderData.DFFP_LINEDASHING)) {
        shapeRenderData.clearProperty(ShapeRenderData.DFFP_LINEDASHING);
      }
      if (shapeRenderData.isPropSet(ShapeRenderData.DFFP_LINEWIDTH)) {
        shapeRenderData.clearProperty(ShapeRenderData.DFFP_LINEWIDTH);
      }
      if (shapeRenderData.isPropSet(ShapeRenderData.DFFP_LINECOLOR)) {
        shapeRenderData.clearProperty(ShapeRenderData.DFFP_LINECOLOR);
      }
    }
  }

  // creates the chart's map of fonts from the spreadsheet's lists of fonts
  private void createChartFontMap(SheetToGoFile file, Vector fontMap) {
    int numFonts = file.mFontFormatCount;
    // Fonts are added in the order of file.mFontFormats, so an index into that array is also an
    // index into fontMap.
    for (int i = 0; i < numFonts; i++) {
      FontFormat fontFormat = file.mFontFormats[i];
      FontFamily family = file.mFontFamilies[fontFormat.familyIndex];
      FontInfo mappedFont = new FontInfo();
      mappedFont.name = family.name;
      mappedFont.charSet = 0;
      switch(family.hint) {
        case 1:
          mappedFont.hint = 1;
          break;
        case 2:
          mappedFont.hint = 2;
          break;
        // Any family hint other than 1 or 2 maps to 0. charSet is always 0.
        default:
          mappedFont.hint = 0;
          break;
      }
      fontMap.addElement(mappedFont);
    }
  }

  private void parseBarChartInfo(DDataBuffer recBuffer, Chart chart) {
    int pcOverlap = recBuffer.readShort();
    int pcGap = recBuffer.readShort();
    int flags = recBuffer.readUnsignedShort();
    boolean isHorzBarType = ((flags & 0x001) != 0);
    boolean isStacked = ((flags & 0x002) != 0);
    boolean isStacked100 = ((flags & 0x004) != 0);
    BarChart2d newBarInfo = new BarChart2d();
    newBarInfo.overlap = pcOverlap;
    // Negative overlap values are stored as their magnitude.
    if (newBarInfo.overlap < 0) newBarInfo.overlap *= -1;
    newBarInfo.gapWidth = pcGap;
    newBarInfo.horizontal = isHorzBarType;
    if (isStacked) newBarInfo.grouping = BaseChart.GROUP_STACKED;
    // This is tested after isStacked, so grouping is 1 when both flag bits are set. The same holds
    // for line and area charts.
    if (isStacked100) newBarInfo.grouping = BaseChart.GROUP_PERCENT_STACKED;
    chart.chartType = newBarInfo;
  }

  private void parseLineChartInfo(DDataBuffer recBuffer, Chart chart) {
    int flags = recBuffer.readUnsignedShort();
    boolean isStacked = ((flags & 0x001) != 0);
    boolean isStacked100 = ((flags & 0x002) != 0);
    LineChart2d newLineInfo = new LineChart2d();
    if (isStacked) newLineInfo.grouping = BaseChart.GROUP_STACKED;
    if (isStacked100) newLineInfo.grouping = BaseChart.GROUP_PERCENT_STACKED;
    chart.chartType = newLineInfo;
  }

  private void parsePieChartInfo(DDataBuffer recBuffer, Chart chart) {
    // No bytes are read from recBuffer for a pie chart.
    PieChart2d newPieInfo = new PieChart2d();
    chart.chartType = newPieInfo;
    chart.chartType.varyColors = true;
  }

  private void parseAreaChartInfo(DDataBuffer recBuffer, Chart chart) {
    int flags = recBuffer.readUnsignedShort();
    boolean isStacked = ((flags & 0x001) != 0);
    boolean isStacked100 = ((flags & 0x002) != 0);
    AreaChart2d newAreaInfo = new AreaChart2d();
    if (isStacked) newAreaInfo.grouping = BaseChart.GROUP_STACKED;
    if (isStacked100) newAreaInfo.grouping = BaseChart.GROUP_PERCENT_STACKED;
    chart.chartType = newAreaInfo;
  }

  private void parseScatterChartInfo(DDataBuffer recBuffer, Chart chart) {
    // The 4 bytes before grbit are not used.
    recBuffer.skipBytes(4);
    int grbit = recBuffer.readUnsignedShort();
    boolean fBubbles = ((grbit & 0x001) != 0);
    ScatterChart newScatterInfo = new ScatterChart();
    if (fBubbles) newScatterInfo.scatterStyle = ScatterChart.STYLE_MARKER;
    else newScatterInfo.scatterStyle = ScatterChart.STYLE_LINE_MARKER;
    chart.chartType = newScatterInfo;
  }

  /**
   * Per-sheet state must be reset before each sheet so that empty-block and drawing tracking do
   * not carry over.
   */
  private void prepareReaderForNextSheet() {
    mHasEmptyRowBlocks = false;
    mSheetDrawing = null;
  }

  private void skipUntilEOF() throws IOException {
    int recordNumber = mXLSInputBuffer.getBufferedRecType();
    // record type 10 is the end-of-file record
    while (recordNumber != XLS_REC_EOF) {
      mXLSInputBuffer.bufferNextRec();
      recordNumber = mXLSInputBuffer.getBufferedRecType();
    }
  }

  /**
   * A start or end offset of -1 means it is not yet set. Cell records open the row block, and the
   * first other record after them closes it.
   */
  private void updateRowBlockInfo(int recType, int sheetIndex) {
    switch (recType) {
      case XLS_REC_INTEGER:
      case XLS_REC_FORMULA:
      case XLS_REC_MULRK:
      case XLS_REC_MULBLANK:
      case XLS_REC_DBCELL:
      case XLS_REC_LABELSST:
      case XLS_REC_BLANK:
      case XLS_REC_NUMBER:
      case XLS_REC_LABEL:
      case XLS_REC_BOOLERR:
      case XLS_REC_FORMULAPE:
      case XLS_REC_ROW:
      case XLS_REC_RK:
        if (mXLSFileMap.rowBlockStartOffsets[sheetIndex] == -1) {
          mXLSFileMap.rowBlockStartOffsets[sheetIndex] = mXLSInputBuffer.getBufferedRecStart();
        }
        else if (mXLSFileMap.rowBlockEndOffsets[sheetIndex] != -1){
          if (mHasEmptyRowBlocks){
            mXLSFileMap.rowBlockStartOffsets[sheetIndex] = mXLSInputBuffer.getBufferedRecStart();
            mXLSFileMap.rowBlockEndOffsets[sheetIndex] = -1;
            mHasEmptyRowBlocks = false;
          }
          else{
            throw new SheetToGoException("Corrupt File - row blocks are not contiguous in updateRowBlockInfo()");
          }
        }
        break;
      case XLS_REC_SXVIEW:
      case XLS_REC_SXVD:
      case XLS_REC_MSODRAWING:
      case XLS_REC_UNKNOWN1C2:
      case XLS_REC_WINDOW2:
        if (mXLSFileMap.rowBlockStartOffsets[sheetIndex] == -1) {
          // With no cells seen yet, this record marks an empty block whose start and end are the
          // same offset. A later cell record may replace it.
          mHasEmptyRowBlocks = true;
          mXLSFileMap.rowBlockStartOffsets[sheetIndex] = mXLSInputBuffer.getBufferedRecStart();
          mXLSFileMap.rowBlockEndOffsets[sheetIndex] = mXLSInputBuffer.getBufferedRecStart();
          break;
        }
        // otherwise, fall through to 'default'
      default:
        if (mXLSFileMap.rowBlockStartOffsets[sheetIndex] != -1 && mXLSFileMap.rowBlockEndOffsets[sheetIndex] == -1) {
          mXLSFileMap.rowBlockEndOffsets[sheetIndex] = mXLSInputBuffer.getBufferedRecStart();
        }
        break;
      // Case order does not matter in a switch. This record only sets flag 4 and never moves the
      // row-block offsets.
      case XLS_REC_DIMENSIONS:
        mXLSFileMap.sheetRecFlags[sheetIndex] |= 4;
        break;
      // In the shown code, parseFORMULA reads these records right after a FORMULA record, so
      // meeting one here throws.
      case XLS_REC_STRING:
      case XLS_REC_ARRAY:
      case XLS_REC_TABLEOP:
      case XLS_REC_SHRFMLA:
        throw new SheetToGoException("Formula-dependant record found in updateRowBlockInfo()");
      case XLS_REC_TABLEOP2:
        throw new SheetToGoException("Obsolete record type found in updateRowBlockInfo()");
      case XLS_REC_RSTRING:
        throw new SheetToGoException("Obsolete record type found in updateRowBlockInfo()");
    }
  }

  /**
   * Once a drawing exists, the offset is recorded and the drawing sorted the first time it is not
   * suspended. After that the offset is no longer -1, so sort runs once per sheet.
   */
  private void updateDrawBlockInfo(int recType, int sheetIndex) {
    if (mSheetDrawing == null) {
      if (recType == XLS_REC_WINDOW2) {
        mXLSFileMap.sheetDrawEditOffsets[sheetIndex] = mXLSInputBuffer.getBufferedRecStart();
      }
    }
    else if (mXLSFileMap.sheetDrawEditOffsets[sheetIndex] == -1 && !mSheetDrawing.isSuspended()) {
      mXLSFileMap.sheetDrawEditOffsets[sheetIndex] = mXLSInputBuffer.getBufferedRecStart();
      mSheetDrawing.sort();
    }
  }

  private void parseBLANK(DDataBuffer recBuffer, SheetToGoFile file, int sheetIndex) throws IOException {
    int row = recBuffer.readUnsignedShort();
    int col = recBuffer.readShort();
    int ixfe = recBuffer.readShort();
    file.addCell(sheetIndex, row, col, 1, ixfe, -1, 0, -1.0, false, false);
  }

  // reads the MULBLANK record and calls 'addCell' for each blank cell
  private void parseMULBLANK(DDataBuffer recBuffer, int recordDataLen, SheetToGoFile file, int sheetIndex) throws IOException {
    // The fixed part is 6 bytes: row, first column and last column. The 2-byte xf indexes lie
    // between the first and last columns.
    if (recordDataLen < 6) {
      throw new SheetToGoException("Corrupt File - MULBLANK record is too short in parseMULBLANK()");
    }
    int row = recBuffer.readUnsignedShort();
    int colFirst = recBuffer.readShort();
    //save position so the xf's can be parsed afterwards
    int originalPos = recBuffer.getPosition();
    //skip the rgixfe field to reach colLast at the end of the record
    recBuffer.skipBytes(recordDataLen - 6);
    int colLast = recBuffer.readShort();
    //return to original position
    recBuffer.setPosition(originalPos);
    //the number of xf's is limited by the size of the record
    int xfCount = (recordDataLen - 6) / 2;
    int cellCount = colLast - colFirst + 1;
    if (cellCount > xfCount) {
      cellCount = xfCount;
    }
    for (int i = 0; i < cellCount; i++) {
      file.addCell(sheetIndex, row, colFirst + i, 1, recBuffer.readShort(), -1, 0, -1.0, false, false);
    }
  }

  // returns the index of the string, with the high bit set
  private int parseSTRING(DDataBuffer recBuffer, SheetToGoFile file) throws IOException {
    // The passed-in buffer is replaced by the next record, so the caller's buffer is not read
    // here.
    recBuffer = mXLSInputBuffer.bufferNextRec();
    //the next record should be the required STRING record
    if (!(mXLSInputBuffer.getBufferedRecType() == XLS_REC_STRING)) {
      //should never get here
      throw new SheetToGoException("No string to parse in parseSTRING()");
    }
    else {
      String resultString = parseUnicodeString(recBuffer, false, -1, -1);
      if (resultString == null) {
        resultString = "";
      }
      mXLSFileMap.formulaResultStringCount++;
      // The array is grown only once the count passes its length, so the last slot is always in
      // range.
      if (mXLSFileMap.formulaResultStringCount > mXLSFileMap.formulaResultStrings.length) {
        mXLSFileMap.formulaResultStrings = STGMemUtils.expandArray(mXLSFileMap.formulaResultStrings);
      }
      mXLSFileMap.formulaResultStrings[mXLSFileMap.formulaResultStringCount - 1] = resultString;
      // The high bit marks the value as a string index rather than a number. For example, the
      // first string returns 0x80000000.
      return (0x80000000 | (mXLSFileMap.formulaResultStringCount - 1));
    }
  }

  // @return a status code indicating success/failure of parse
  private int parseSHRFMLA(DDataBuffer recBuffer, SheetToGoFile file, int sheet, int row, int col, DDataBuffer formulaBuffer) throws IOException {
    recBuffer.skipBytes(8); //skip the shared range and use count
    int cce = recBuffer.readShort();
    int parseResult = parseFormula(recBuffer, file, sheet, row, col, cce, false, formulaBuffer);
    // The shared formula is stored after parsing, so later cells in the range can find it through
    // findSharedFormula.
    storeSharedFormula(sheet, row, col);
    return parseResult;
  }

  // parseFORMULA reads a FORMULA record and adds its cell to the file
  private void parseFORMULA(DDataBuffer recBuffer, SheetToGoFile file, int sheetIndex) throws IOException {

    int row;
    int col;
    int ixfe;
    int cce;
    long num;
    boolean containsStringResult = false;
    double[] cellNumber = {0.0};
    DDataBuffer buffer;

    int firstPtg = -1;
    int parseResult;

    row = recBuffer.readUnsignedShort();
    col = recBuffer.readUnsignedShort();
    ixfe = recBuffer.readShort();
    num = recBuffer.readLong();
    recBuffer.skipBytes(2); //skip grbit
    recBuffer.skipBytes(4); //skip chn data
    cce = recBuffer.readShort();

    int cellType = Cell.VALUE_TYPE_BLANK;
    // The top 16 bits of the 8-byte result are all ones only when the result is not a double; the
    // low byte then selects the result kind and bits 16-23 hold its value. For example,
    // 0xFFFF000000010001 gives ot 1 and a value of 1.0.
    int fExpr0 = (int)(num >> 48) & 0xffff;
    double cellValue = 0.0;
    if (fExpr0 == 0xffff) {
      int ot = (int)(num & 0xff);
      switch (ot) {
      case 0x00: {
          containsStringResult = true;
          cellType = Cell.VALUE_TYPE_STRING;
          cellValue = -1.0;
        }
        break;
      case 0x01: {
          cellType = Cell.VALUE_TYPE_BOOL;
          cellValue = ((num & 0xFF0000) >> 16);
        }
        break;
      case 0x02: {
          cellType = Cell.VALUE_TYPE_ERROR;
          cellValue = ((num & 0xFF0000) >> 16);
        }
        break;
      case 0x03: // Empty String
          cellType = Cell.VALUE_TYPE_BLANK;
        break;
      default:
        break;
      }
    }
    else { // then it contains a floating-point number
      cellType = Cell.VALUE_TYPE_DOUBLE;
      cellValue = Double.longBitsToDouble(num);
    }

    // A 5-byte formula is one token byte followed by a 2-byte row and a 2-byte column. The byte is
    // peeked and the position stepped back so that parseFormula still sees the whole expression.
    if (cce == 5) {
      firstPtg = recBuffer.readByte();
      recBuffer.setPosition(recBuffer.getPosition() - 1);
    }
    if ((firstPtg == 1 || firstPtg == 2) && cce == 5) {
      recBuffer.skipBytes(1); // skip data size
      int startRow = recBuffer.readUnsignedShort();
      int startCol = recBuffer.readUnsignedShort();
      // Only the cell at the anchor's own row and column is followed by the record holding the
      // formula body. Every other cell refers back to a formula already stored for that anchor.
      if (row == startRow && col == startCol) {
        // then there's probably a valid SHRFMLA record following, otherwise the file is corrupt
        buffer = mXLSInputBuffer.bufferNextRec();
        int nextRecId = mXLSInputBuffer.getBufferedRecType();
        if (nextRecId == XLS_REC_SHRFMLA) {
          parseResult = parseSHRFMLA(buffer, file, sheetIndex, row, col, mLocalFormulaBuffer);
          cellNumber[0] = file.addFormula(mLocalFormulaBuffer.getArray());
        }
        else if (nextRecId == XLS_REC_ARRAY || nextRecId == XLS_REC_TABLEOP) {
          cellNumber[0] = file.addFormula(XLS_DEFAULT_UNSUPPORTED_FORMULA);
          parseResult = -1;
        }
        else { // the file is corrupt!
          //go back to the start of the buffered record so it is read again
          mXLSInputBuffer.setFilePosition(mXLSInputBuffer.getBufferedRecStart());
          cellNumber[0] = file.addFormula(XLS_DEFAULT_UNSUPPORTED_FORMULA);
          parseResult = -1;
        }
      }
      // the formula references a different cell
      else { // firstRow and firstCol must point to the top-left corner of the shared formula
        if (firstPtg == 1) {
          // This reuses the formula index of the anchor cell rather than adding a new formula. It
          // relies on the anchor having been stored by parseSHRFMLA earlier in the same sheet.
          int rowIndex = findSharedFormula(sheetIndex, startRow, startCol);
          if (rowIndex != -1) {
            CellRef sharedFormulaCellRef = mSharedFormulaCells[rowIndex];
            file.getCell(sharedFormulaCellRef.sheet, sharedFormulaCellRef.row, sharedFormulaCellRef.col, mLocalCell);
            cellNumber[0] = mLocalCell.formulaIndex;
            if (isSharedFormulaSupported(file, sheetIndex, startRow, startCol)) {
              parseResult = 0;
            }
            else {
              parseResult = -1;
            }
          }
          else {
            // no shared formula has been found for the referenced cell
            cellNumber[0] = file.addFormula(XLS_DEFAULT_UNSUPPORTED_FORMULA);
            parseResult = -1;
          }
        }
        else {
          cellNumber[0] = file.addFormula(XLS_DEFAULT_UNSUPPORTED_FORMULA);
          parseResult = -1;
        }
      }
    }
    else {
      parseResult = parseFormula(recBuffer, file, sheetIndex, row, col, cce, false, mLocalFormulaBuffer);
      cellNumber[0] = file.addFormula(mLocalFormulaBuffer.getArray());
    }

    // This must run after any shared-formula record has been consumed, because the STRING record
    // comes after it. The int index with its high bit set is stored as a double, so index 3
    // becomes -2147483645.0.
    if (containsStringResult) {
      cellValue = parseSTRING(recBuffer, file);
    }
    // Any non-zero result, including the -1 set for a missing anchor or unsupported token, records
    // the cell as unsupported.
    if (parseResult != 0) {
      storeUnsupportedFormula(file, sheetIndex, row, col);
    }
    file.addCell(sheetIndex, row, col, cellType, ixfe, (int)cellNumber[0], 0, cellValue, false, false);
  }

    // Returns 0 when supported, -1 when unsupported, -2 when parsing had to stop.
    private int parseFormula(final DDataBuffer recBuffer, final SheetToGoFile file, final int sheet, final int row, final int col, final int formulaLen, final boolean isName, final DDataBuffer stgFormula) throws IOException {
        int result;
        boolean formulaSupported = true;
        boolean canContinue = true;
        final int formulaEndPos = recBuffer.getPosition() + formulaLen;
        stgFormula.setPosition(0);
        while (canContinue && recBuffer.getPosition() < formulaEndPos) {
            final int ptg = recBuffer.readUnsignedByte();
            stgFormula.writeByte(ptg);
            // Map the reference, value and array classes of a token onto one base token id
            int token = ptg;
            if ((ptg & 0x40) > 0) {
                token = (ptg | 0x20);
            }
            final int basePtg = token & 0x3F;
            switch (basePtg) {
                case 28:
                case 29: {
                    stgFormula.writeByte(recBuffer.readByte());
                    continue;
                }
                case 31: {
                    stgFormula.writeDouble(recBuffer.readDouble());
                    continue;
                }
                case 23: {
                    final int strLen = recBuffer.readUnsignedByte();
                    final String strToken = this.parseUnicodeString(recBuffer, true, strLen, -1);
                    if (strToken == null) {
                        recBuffer.skipBytes(1);
                    }
                    stgFormula.writeByte(strLen);
                    for (int i = 0; strToken != null && i < strToken.length(); ++i) {
                        stgFormula.writeChar(strToken.charAt(i));
                    }
                    continue;
                }
                case 16: {
                    formulaSupported = false;
                    continue;
                }
                case 30: {
                    stgFormula.writeShort(recBuffer.readUnsignedShort());
                    continue;
                }
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22: {
                    continue;
                }
                case 33: {
                    final int funcId = recBuffer.readShort();
                    final int fixedFuncParamCount = this.getFixedFuncParamCount(funcId);
                    stgFormula.writeShort(funcId);
                    stgFormula.writeByte(fixedFuncParamCount);
                    if (formulaSupported) {
                        formulaSupported = this.getFuncSupported(funcId);
                        continue;
                    }
                    continue;
                }
                case 34: {
                    final int funcParamCount = recBuffer.readByte();
                    final int funcId = recBuffer.readShort();
                    if ((funcParamCount & 0x80) != 0x0 || (funcId & 0x8000) != 0x0) {
                        formulaSupported = false;
                    }
                    stgFormula.writeShort(funcId & 0xFFFF7FFF);
                    stgFormula.writeByte(funcParamCount & 0xFFFFFF7F);
                    if (formulaSupported) {
                        formulaSupported = this.getFuncSupported(funcId);
                        continue;
                    }
                    continue;
                }
                case 35: {
                    final int nameIndex = recBuffer.readUnsignedShort() - 1;
                    stgFormula.writeShort(nameIndex);
                    recBuffer.skipBytes(2);
                    if (nameIndex < 0 || nameIndex >= file.mDefinedNameCount || !file.mDefinedNames[nameIndex].supported) {
                        formulaSupported = false;
                        continue;
                    }
                    continue;
                }
                case 36: {
                    break;
                }
                case 45: {
                    stgFormula.setPosition(stgFormula.getPosition() - 1);
                    stgFormula.writeByte(ptg - 8);
                }
                case 37: {
                    final int rwFirst = recBuffer.readUnsignedShort();
                    final int rwLast = recBuffer.readUnsignedShort();
                    final int grbitColFirst = recBuffer.readUnsignedShort();
                    final int grbitColLast = recBuffer.readUnsignedShort();
                    for (int j = 0; j < 2; ++j) {
                        this.applyCellRefInfo(row, col, (j == 0) ? rwFirst : rwLast, (j == 0) ? grbitColFirst : grbitColLast, 16383, basePtg == 45 || isName, this.mLocalCellRef);
                        stgFormula.writeByte(this.mLocalCellRef.flags);
                        stgFormula.writeInt(this.mLocalCellRef.row);
                        stgFormula.writeInt(this.mLocalCellRef.col);
                    }
                    continue;
                }
                case 57: {
                    final int externSheetIndex = recBuffer.readShort();
                    stgFormula.writeShort(externSheetIndex);
                    stgFormula.writeShort(recBuffer.readShort() - 1);
                    recBuffer.skipBytes(2);
                    if (!this.isSelfReferentialExternSheet(file, externSheetIndex)) {
                        formulaSupported = false;
                        continue;
                    }
                    continue;
                }
                case 41: {
                    stgFormula.setPosition(stgFormula.getPosition() - 1);
                    recBuffer.skipBytes(2);
                    continue;
                }
                case 42: {
                    stgFormula.fillBytes(0, 9);
                    recBuffer.skipBytes(4);
                    continue;
                }
                case 43: {
                    stgFormula.fillBytes(0, 18);
                    recBuffer.skipBytes(8);
                    continue;
                }
                case 60: {
                    stgFormula.writeShort(recBuffer.readShort());
                    stgFormula.fillBytes(0, 9);
                    recBuffer.skipBytes(4);
                    continue;
                }
                case 61: {
                    stgFormula.writeShort(recBuffer.readShort());
                    stgFormula.fillBytes(0, 18);
                    recBuffer.skipBytes(8);
                    continue;
                }
                case 58: {
                    final int externSheetIndex = recBuffer.readShort();
                    stgFormula.writeShort(externSheetIndex);
                    this.applyCellRefInfo(row, col, recBuffer.readUnsignedShort(), recBuffer.readUnsignedShort(), 255, isName, this.mLocalCellRef);
                    stgFormula.writeByte(this.mLocalCellRef.flags);
                    stgFormula.writeInt(this.mLocalCellRef.row);
                    stgFormula.writeInt(this.mLocalCellRef.col);
                    if (!this.isSelfReferentialExternSheet(file, externSheetIndex)) {
                        formulaSupported = false;
                        continue;
                    }
                    continue;
                }
                case 59: {
                    final int externSheetIndex = recBuffer.readShort();
                    stgFormula.writeShort(externSheetIndex);
                    final int rwFirst = recBuffer.readUnsignedShort();
                    final int rwLast = recBuffer.readUnsignedShort();
                    final int grbitColFirst = recBuffer.readUnsignedShort();
                    final int grbitColLast = recBuffer.readUnsignedShort();
                    for (int k = 0; k < 2; ++k) {
                        this.applyCellRefInfo(row, col, (k == 0) ? rwFirst : rwLast, (k == 0) ? grbitColFirst : grbitColLast, 255, isName, this.mLocalCellRef);
                        stgFormula.writeByte(this.mLocalCellRef.flags);
                        stgFormula.writeInt(this.mLocalCellRef.row);
                        stgFormula.writeInt(this.mLocalCellRef.col);
                    }
                    if (!this.isSelfReferentialExternSheet(file, externSheetIndex)) {
                        formulaSupported = false;
                        continue;
                    }
                    continue;
                }
                case 38:
                case 39: {
                    stgFormula.setPosition(stgFormula.getPosition() - 1);
                    recBuffer.skipBytes(6);
                    continue;
                }
                case 44: {
                    stgFormula.setPosition(stgFormula.getPosition() - 1);
                    stgFormula.writeByte(ptg - 8);
                    break;
                }
                case 25: {
                    final int grbit = recBuffer.readByte();
                    final int attrData = recBuffer.readShort();
                    stgFormula.writeByte(grbit);
                    stgFormula.writeShort(attrData);
                    if ((grbit & 0x1) != 0x0) {
                        continue;
                    }
                    if ((grbit & 0x2) != 0x0) {
                        stgFormula.setPosition(stgFormula.getPosition() - 4);
                        continue;
                    }
                    if ((grbit & 0x4) != 0x0) {
                        stgFormula.setPosition(stgFormula.getPosition() - 4);
                        recBuffer.skipBytes(2 * (attrData + 1));
                        continue;
                    }
                    if ((grbit & 0x8) != 0x0) {
                        stgFormula.setPosition(stgFormula.getPosition() - 4);
                        continue;
                    }
                    if ((grbit & 0x10) == 0x0 && (grbit & 0x40) == 0x0) {
                        formulaSupported = false;
                        canContinue = false;
                        continue;
                    }
                    continue;
                }
                default: {
                    formulaSupported = false;
                    canContinue = false;
                    continue;
                }
            }
            // Single cell reference tokens
            this.applyCellRefInfo(row, col, recBuffer.readUnsignedShort(), recBuffer.readUnsignedShort(), 16383, basePtg == 44 || isName, this.mLocalCellRef);
            stgFormula.writeByte(this.mLocalCellRef.flags);
            stgFormula.writeInt(this.mLocalCellRef.row);
            stgFormula.writeInt(this.mLocalCellRef.col);
        }
        if (recBuffer.getPosition() != formulaEndPos) {
            recBuffer.setPosition(formulaEndPos);
        }
        stgFormula.trim();
        stgFormula.setPosition(0);
        if (!canContinue) {
            result = -2;
        }
        else if (!formulaSupported) {
            result = -1;
        }
        else {
            result = 0;
        }
        return result;
    }

    private boolean getFuncSupported(final int funcId) {
        if (funcId < 0 || funcId >= FunctionUtilities.FUNCTION_DESCRIPTORS.length) {
            return false;
        }
        return FunctionUtilities.FUNCTION_DESCRIPTORS[funcId].handler != null;
    }

    private int getFixedFuncParamCount(final int funcId) {
        if (funcId < 0 || funcId >= FunctionUtilities.FUNCTION_DESCRIPTORS.length) {
            return 0;
        }
        return FunctionUtilities.FUNCTION_DESCRIPTORS[funcId].minArgs;
    }

    private boolean isSelfReferentialExternSheet(final SheetToGoFile file, final int externSheetIndex) {
        if (file.mExternSheets == null || externSheetIndex < 0 || externSheetIndex >= file.mExternSheets.length || file.mExternSheets[externSheetIndex] == null) {
            return false;
        }
        final int supbookIndex = file.mExternSheets[externSheetIndex].supbookIndex;
        if (file.mSupportingBooks == null || supbookIndex < 0 || supbookIndex >= file.mSupportingBooks.length || file.mSupportingBooks[supbookIndex] == null) {
            return false;
        }
        return file.mSupportingBooks[supbookIndex].selfReferential;
    }

    private void storeUnsupportedFormula(final SheetToGoFile file, final int sheet, final int row, final int col) {
        if (file.mUnsupportedFormulaCount < 50) {
            ++file.mUnsupportedFormulaCount;
            if (file.mUnsupportedFormulaCount > file.mUnsupportedFormulas.length) {
                file.mUnsupportedFormulas = STGMemUtils.expandArray(file.mUnsupportedFormulas);
            }
            file.mUnsupportedFormulas[file.mUnsupportedFormulaCount - 1] = new CellRef();
            final CellRef cellRef = file.mUnsupportedFormulas[file.mUnsupportedFormulaCount - 1];
            cellRef.sheet = sheet;
            cellRef.row = row;
            cellRef.col = col;
        }
    }

    private void storeSharedFormula(final int sheet, final int row, final int col) {
        ++this.mSharedFormulaCount;
        if (this.mSharedFormulaCount > this.mSharedFormulaCells.length) {
            this.mSharedFormulaCells = STGMemUtils.expandArray(this.mSharedFormulaCells);
        }
        this.mSharedFormulaCells[this.mSharedFormulaCount - 1] = new CellRef();
        final CellRef cellRef = this.mSharedFormulaCells[this.mSharedFormulaCount - 1];
        cellRef.sheet = sheet;
        cellRef.row = row;
        cellRef.col = col;
    }

    private int findSharedFormula(final int sheet, final int row, final int col) {
        int index;
        for (index = this.mSharedFormulaCount - 1; index >= 0; --index) {
            if (this.mSharedFormulaCells[index].sheet == sheet && this.mSharedFormulaCells[index].row == row && this.mSharedFormulaCells[index].col == col) {
                break;
            }
        }
        return index;
    }

    private boolean isSharedFormulaSupported(final SheetToGoFile file, final int sheet, final int row, final int col) {
        for (int i = 0; i < file.mUnsupportedFormulaCount; ++i) {
            if (file.mUnsupportedFormulas[i].row == row && file.mUnsupportedFormulas[i].col == col && file.mUnsupportedFormulas[i].sheet == sheet) {
                return false;
            }
        }
        return true;
    }

    private void applyCellRefInfo(final int cellRow, final int cellCol, final int row, final int col, final int colMask, final boolean shared, final CellRef cellRef) {
        cellRef.flags = 0;
        cellRef.row = row;
        cellRef.col = (col & colMask);
        if ((col & 0x8000) == 0x0) {
            cellRef.flags |= 0x2;
        }
        else if (shared) {
            cellRef.row = (short)cellRef.row;
        }
        else {
            cellRef.row -= cellRow;
        }
        if ((col & 0x4000) == 0x0) {
            cellRef.flags |= 0x1;
        }
        else if (shared) {
            cellRef.col = (byte)cellRef.col;
        }
        else {
            cellRef.col -= cellCol;
        }
    }

    private void parseBOOLERR(final DDataBuffer recBuffer, final SheetToGoFile file, final int sheetNumber) throws IOException {
        final int rowNumber = recBuffer.readUnsignedShort();
        final int colNumber = recBuffer.readShort();
        final int xfIndex = recBuffer.readShort();
        final byte value = recBuffer.readByte();
        final byte fError = recBuffer.readByte();
        file.addCell(sheetNumber, rowNumber, colNumber, (fError == 0) ? 5 : 4, xfIndex, -1, 0, value, false, false);
    }

    private void parseNUMBER(final DDataBuffer recBuffer, final SheetToGoFile file, final int sheetNumber) throws IOException {
        final int rowNumber = recBuffer.readUnsignedShort();
        final int colNumber = recBuffer.readShort();
        final int xfIndex = recBuffer.readShort();
        final double value = recBuffer.readDouble();
        file.addCell(sheetNumber, rowNumber, colNumber, 3, xfIndex, -1, 0, value, false, false);
    }

    private void parseMULRK(final DDataBuffer recBuffer, final int recDataLen, final SheetToGoFile file, final int sheetNumber) throws IOException {
        final int rowNumber = recBuffer.readUnsignedShort();
        final int colFirst = recBuffer.readShort();
        final int position = recBuffer.getPosition();
        // The last column index is stored at the end of the record
        recBuffer.skipBytes(recDataLen - 6);
        final int colLast = recBuffer.readShort();
        recBuffer.setPosition(position);
        for (int i = 0; i < colLast - colFirst + 1; ++i) {
            final int xfIndex = recBuffer.readShort();
            file.addCell(sheetNumber, rowNumber, colFirst + i, 3, xfIndex, -1, 0, this.decodeRKNumber(recBuffer.readInt()), false, false);
        }
    }

    private void parseRK(final DDataBuffer recBuffer, final SheetToGoFile file, final int sheetNumber) throws IOException {
        final int rowNumber = recBuffer.readUnsignedShort();
        final int colNumber = recBuffer.readShort();
        final int xfIndex = recBuffer.readShort();
        file.addCell(sheetNumber, rowNumber, colNumber, 3, xfIndex, -1, 0, this.decodeRKNumber(recBuffer.readInt()), false, false);
    }

    // Bit 1 marks an integer value, bit 0 a value multiplied by 100
    private double decodeRKNumber(final int rkNum) {
        double num;
        if ((rkNum & 0x2) != 0x0) {
            num = rkNum >> 2;
        }
        else {
            num = Double.longBitsToDouble((rkNum & 0xFFFFFFFCL) << 32);
        }
        if ((rkNum & 0x1) != 0x0) {
            num /= 100.0;
        }
        return num;
    }

    private void parseMSODRAWINGGROUP(final DDataBuffer recBuffer, final int recLen) throws IOException {
        final XLSDrawingGroup drawingGroup = new XLSDrawingGroup();
        drawingGroup.parseMSODRAWINGGROUP(recBuffer, recLen);
        while (drawingGroup.isSuspended()) {
            final DDataBuffer buffer = this.mXLSInputBuffer.bufferNextRec();
            final int bufferedRecType = this.mXLSInputBuffer.getBufferedRecType();
            final int bufferedRecSize = this.mXLSInputBuffer.getBufferedRecSize();
            if (bufferedRecType == XLS_REC_MSODRAWINGGROUP || bufferedRecType == XLS_REC_CONTINUE) {
                drawingGroup.parseMSODRAWINGGROUP(buffer, bufferedRecSize);
            }
            else {
                throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
            }
        }
        this.mXLSFileMap.drawingGroup = drawingGroup;
        this.mXLSFileMap.bookRecFlags |= 0x40;
    }

    private void parseMSODRAWING(final DDataBuffer recBuffer, final int recLen, final int sheetIndex) throws IOException {
        if (this.mSheetDrawing == null) {
            this.mSheetDrawing = new XLSDrawing();
            this.mSheetDrawing.setSheetId(this.mXLSFileMap.sheetIds[sheetIndex]);
            this.mXLSFileMap.drawings = (XLSDrawing[])Arrays.add(this.mXLSFileMap.drawings, this.mSheetDrawing, true);
        }
        this.mSheetDrawing.parseMSODRAWING(recBuffer, recLen);
    }

    private void parseOBJ(final DDataBuffer recBuffer, final int sheetIndex) throws IOException {
        final int ftCmo = 21;
        final int ft = recBuffer.readUnsignedShort();
        if (ft != ftCmo) {
            throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
        }
        recBuffer.skipBytes(2);
        final int ot = recBuffer.readUnsignedShort();
        final int id = recBuffer.readUnsignedShort();
        this.mSheetDrawing.setSuspendedClientData(ot, id);
        this.mSheetDrawing.markSuspendedClientDataHandled();
    }

    private void parseIMDATA(final DDataBuffer recBuffer, final int recSize) throws IOException {
        recBuffer.skipBytes(2);
        recBuffer.skipBytes(2);
        int lcb = recBuffer.readInt();
        int remainingRecBytes = recSize - 8;
        // Skip the CONTINUE records holding the rest of the image data
        while (lcb - remainingRecBytes > 0) {
            lcb -= remainingRecBytes;
            this.mXLSInputBuffer.bufferNextRec();
            if (this.mXLSInputBuffer.getBufferedRecType() != XLS_REC_CONTINUE) {
                throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
            }
            remainingRecBytes = this.mXLSInputBuffer.getBufferedRecSize();
        }
    }

    private void parseTXO(final DDataBuffer recBuffer, final int sheetIndex) throws IOException {
        this.mSheetDrawing.setSuspendedClientTextbox(this.mXLSInputBuffer.getBufferedRecStart());
        this.mSheetDrawing.markSuspendedClientTextboxHandled();
        recBuffer.skipBytes(10);
        final int cchText = recBuffer.readUnsignedShort();
        if (cchText > 0) {
            this.skipTXOCONTINUERecords(cchText, recBuffer, null);
        }
    }

    private void parseNOTE(final DDataBuffer recBuffer, final SheetToGoFile file, final int sheetIndex) throws IOException {
        final int rw = recBuffer.readUnsignedShort();
        final int col = recBuffer.readUnsignedShort();
        final int grbit = recBuffer.readUnsignedShort();
        final int idObj = recBuffer.readUnsignedShort();
        this.mSheetDrawing.setObjectNoteRecAssociation(idObj, this.mXLSInputBuffer.getBufferedRecStart(), rw, col, (grbit & 0x2) != 0x0);
        final int sheetId = this.mXLSFileMap.sheetIds[sheetIndex];
        final int stringLookupId = idObj | sheetId << 16;
        final NoteCellRef noteCellRef = new NoteCellRef();
        noteCellRef.row = rw;
        noteCellRef.col = col;
        noteCellRef.stringId = (stringLookupId | 0x40000000);
        noteCellRef.objectId = this.make_noteRefId(sheetId, idObj);
        file.mSheets[sheetIndex].noteCellRefs = (NoteCellRef[])Arrays.add(file.mSheets[sheetIndex].noteCellRefs, noteCellRef, true);
        if (!file.getCell(sheetIndex, rw, col, this.mLocalCell)) {
            this.mLocalCell.type = Cell.VALUE_TYPE_NONEXISTENT;
        }
        this.mLocalCell.hasComment = true;
        file.addCell(this.mLocalCell);
        ++this.mXLSFileMap.sheetNoteRecCounts[sheetIndex];
        this.mXLSFileMap.sheetRecFlags[sheetIndex] |= 0x20;
    }

    private void parseWINDOW2(final DDataBuffer recBuffer, final Sheet sheet) throws IOException {
        final int grbit = recBuffer.readUnsignedShort();
        if ((grbit & 0x8) != 0x0) {
            sheet.paneInfo.isFrozen = true;
            if ((grbit & 0x100) == 0x0) {
                sheet.paneInfo.isSplit = true;
            }
        }
        sheet.paneInfo.topVisibleFrozenRow = recBuffer.readUnsignedShort();
        sheet.paneInfo.topVisibleUnfrozenRow = sheet.paneInfo.topVisibleFrozenRow;
        sheet.paneInfo.leftVisibleFrozenCol = recBuffer.readUnsignedShort();
        sheet.paneInfo.leftVisibleUnfrozenCol = sheet.paneInfo.leftVisibleFrozenCol;
    }

    private int parsePANE(final DDataBuffer recBuffer, final Sheet sheet, final int sheetIndex) throws IOException {
        int x = recBuffer.readUnsignedShort();
        int y = recBuffer.readUnsignedShort();
        final int rwTop = recBuffer.readUnsignedShort();
        final int colLeft = recBuffer.readUnsignedShort();
        final int pnnAct = recBuffer.readShort();
        if ((x > 0 || y > 0) && !sheet.paneInfo.isFrozen) {
            sheet.paneInfo.isSplit = true;
            x = 0;
            y = 0;
        }
        sheet.paneInfo.visibleFrozenRowCount = y;
        sheet.paneInfo.visibleFrozenColCount = x;
        if (sheet.paneInfo.visibleFrozenRowCount != 0) {
            sheet.paneInfo.topVisibleUnfrozenRow = rwTop;
        }
        if (sheet.paneInfo.visibleFrozenColCount != 0) {
            sheet.paneInfo.leftVisibleUnfrozenCol = colLeft;
        }
        this.mXLSFileMap.sheetRecFlags[sheetIndex] |= 0x2;
        return pnnAct;
    }

    /**
     * Parse the FeatHeadr record.
     * 
     * @param recBuffer - The record buffer.
     * @param sheet - The sheet.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parseFEATHEADR(DDataBuffer recBuffer, Sheet sheet)
            throws IOException
    {
        recBuffer.skipBytes(12);

        int sharedFeatureType = recBuffer.readUnsignedShort();
        recBuffer.skipBytes(5);

        if (sharedFeatureType == 2)
        {
            int grbit = recBuffer.readInt();

            sheet.protectionFlags &= 1;

            if ((grbit & 0x0001) != 0) // fObjProtect
            {
                sheet.protectionFlags |= 0x4000;
            }
            if ((grbit & 0x0002) != 0) // fScenProtect
            {
                sheet.protectionFlags |= 0x8000;
            }
            if ((grbit & 0x0004) != 0) // fFormatCells
            {
                sheet.protectionFlags |= 0x0008;
            }
            if ((grbit & 0x0008) != 0) // fFormatCol
            {
                sheet.protectionFlags |= 0x0010;
            }
            if ((grbit & 0x0010) != 0) // fFormatRw
            {
                sheet.protectionFlags |= 0x0020;
            }
            if ((grbit & 0x0020) != 0) // fInsertCol
            {
                sheet.protectionFlags |= 0x0040;
            }
            if ((grbit & 0x0040) != 0) // fInsertRw
            {
                sheet.protectionFlags |= 0x0080;
            }
            if ((grbit & 0x0080) != 0) // fInsertHyper
            {
                sheet.protectionFlags |= 0x0100;
            }
            if ((grbit & 0x0100) != 0) // fDeleteCol
            {
                sheet.protectionFlags |= 0x0200;
            }
            if ((grbit & 0x0200) != 0) // fDeleteRw
            {
                sheet.protectionFlags |= 0x0400;
            }
            if ((grbit & 0x0400) != 0) // fSelLockedCells
            {
                sheet.protectionFlags |= 0x0002;
            }
            if ((grbit & 0x0800) != 0) // fSortCells
            {
                sheet.protectionFlags |= 0x0800;
            }
            if ((grbit & 0x1000) != 0) // fAutoFilter
            {
                sheet.protectionFlags |= 0x1000;
            }
            if ((grbit & 0x2000) != 0) // fPivotTables
            {
                sheet.protectionFlags |= 0x2000;
            }
            if ((grbit & 0x4000) != 0) // fSelUnlockedCells
            {
                sheet.protectionFlags |= 0x0004;
            }
        }
    }

    /**
     * Parse the FEATHEADR11 record.
     * 
     * @param recId - The record Id.
     * @param recBuffer - The record buffer.
     * @param file - The file.
     * @param sheetIndex - The index of the current sheet.
     */
    private void parseFEATHEADR11(int recId, DDataBuffer recBuffer,
            SheetToGoFile file, int sheetIndex)
    {
        recBuffer.skipBytes(12);
        if (recBuffer.readShort() == 0x0005)
        {
            // Table
            if (file.mUnsupportedTableSheets.indexOf(sheetIndex) == -1)
            {
                file.mUnsupportedTableSheets.addElement(sheetIndex);
            }
        }
    }

    /**
     * Parse the MergeCells record.
     * 
     * @param recBuffer - The record buffer.
     * @param sheet - The sheet.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parseMERGECELLS(DDataBuffer recBuffer, Sheet sheet)
            throws IOException
    {
        int rangeCount = recBuffer.readUnsignedShort();

        CellRange[] expandedRanges = new CellRange[sheet.mergedRangeCount
                + rangeCount];

        System.arraycopy(sheet.mergedRanges, 0, expandedRanges, 0,
                sheet.mergedRangeCount);

        rangeCount += sheet.mergedRangeCount;

        for (int i = sheet.mergedRangeCount; i < rangeCount; i++)
        {
            expandedRanges[i] = new CellRange();

            expandedRanges[i].rowAnchor = recBuffer.readUnsignedShort();
            expandedRanges[i].rowExtension = recBuffer.readUnsignedShort()
                    - expandedRanges[i].rowAnchor;
            expandedRanges[i].columnAnchor = recBuffer.readUnsignedShort();
            expandedRanges[i].columnExtension = recBuffer.readUnsignedShort()
                    - expandedRanges[i].columnAnchor;
        }

        sheet.mergedRanges = expandedRanges;
        sheet.mergedRangeCount = rangeCount;

        return;
    }

    /**
     * Parse the SELECTION record.
     * 
     * @param recBuffer - The record buffer.
     * @param sheet - The sheet.
     * @param activePane - The activePane, or -1 if unknown.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parseSELECTION(DDataBuffer recBuffer, Sheet sheet,
            int activePane) throws IOException
    {
        int pnn = recBuffer.readByte();
        int activeRow = recBuffer.readUnsignedShort();
        int activeColumn = recBuffer.readUnsignedShort();

        int refNum = recBuffer.readShort();
        recBuffer.skipBytes((refNum * 6) + 2);

        // Skip this reference if the active pane doesn't match the one the
        // Selection is for.
        if ((activePane != -1) && (activePane != pnn))
        {
            return;
        }

        int firstRow = recBuffer.readUnsignedShort();
        int lastRow = recBuffer.readUnsignedShort();
        int firstColumn = recBuffer.readUnsignedByte();
        int lastColumn = recBuffer.readUnsignedByte();

        // Keep the active cell on an edge of the selected range.
        if ((activeRow != firstRow) && (activeRow != lastRow))
        {
            activeRow = firstRow;
        }
        if ((activeColumn != firstColumn) && (activeColumn != lastColumn))
        {
            activeColumn = firstColumn;
        }

        sheet.selection.rowAnchor = activeRow;
        sheet.selection.rowExtension = ((activeRow == firstRow) ? lastRow
                : firstRow)
                - activeRow;
        sheet.selection.columnAnchor = activeColumn;
        sheet.selection.columnExtension = ((activeColumn == firstColumn) ? lastColumn
                : firstColumn)
                - activeColumn;

        return;
    }

    /**
     * Skip past a CustomUserView record.  This call will raise an exception
     * if the contents of the CustomUserView records don't read as would be
     * expected.
     * 
     * @param recBuffer - The record buffer.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void skipCustomUserView(DDataBuffer recBuffer) throws IOException
    {
        int recordNumber = mXLSInputBuffer.getBufferedRecType();

        if (recordNumber != XLS_REC_USERVIEWBEGIN)
        {
            throw new SheetToGoException(
                    "Invalid record start in skipCustomUserView()");
        }

        while (true)
        {
            if (recordNumber == XLS_REC_USERVIEWEND)
            {
                // We found the end of the custom view block.
                break;
            }

            // Read the next record to see if it ends the custom view block.
            mXLSInputBuffer.bufferNextRec();

            recordNumber = mXLSInputBuffer.getBufferedRecType();

            if (recordNumber == XLS_REC_EOF)
            {
                // The stream ended before the custom view block was closed.
                throw new SheetToGoException(
                        "Corrupt custom user view block in readWorksheet()");
            }
        }
        return;
    }

    /**
     * Parse the DEFAULTROWHEIGHT record.
     * 
     * @param recBuffer - The record buffer.
     * @param sheet - The sheet.
     * @param sheetIndex - The index of the sheet being parsed.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parseDEFAULTROWHEIGHT(DDataBuffer recBuffer, Sheet sheet,
            int sheetIndex) throws IOException
    {
        int flags = recBuffer.readShort();
        if ((flags & 0x0001) != 0)
        {
            sheet.defaultRowFlags |= 0x40;
        }
        if ((flags & 0x0002) != 0)
        {
            sheet.defaultRowFlags |= 0x20;
        }
        sheet.defaultRowHeight = recBuffer.readShort();

        mXLSFileMap.sheetRecFlags[sheetIndex] |= 0x10;
    }

    /**
     * Parse the COLINFO record.
     * 
     * @param recBuffer - The record buffer.
     * @param sheet - The sheet.
     * @param sheetIndex - The index of the sheet being parsed.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parseCOLINFO(DDataBuffer recBuffer, Sheet sheet,
            int sheetIndex) throws IOException
    {
        int colFirst = recBuffer.readShort();
        int colLast = recBuffer.readShort();

        // Column ranges can be corrupt, in at least one of the following ways:
        //
        // 1) The range can go outside of 0-255 span
        // 2) The columns can be specified out of order, and sometimes even
        //    overlap

        // Clamp the column indices into the valid range, regardless of
        // ordering.
        colFirst = Math.min(colFirst, 255);
        colLast = Math.min(colLast, 255);

        int coldx = chars256ToTwips(recBuffer.readUnsignedShort());
        int ixfe = recBuffer.readShort();
        int grbit = recBuffer.readShort();

        recBuffer.skipBytes(4 - 2);

        if (coldx == 0)
        {
            grbit |= 1;
        }

        // If the column records are out of order, try to deal with it by just
        // collapsing it into a ColumnFormatPlex, which can handle  out-of-
        // order column ranges.
        if ((sheet.columnFormatRanges.size() > 0)
                && (colFirst < sheet.columnFormatRanges.lastElement()))
        {
            handleUnexpectedColumnOrder(sheet, sheetIndex, colFirst, colLast,
                    coldx, ixfe, grbit);
        }
        else
        {
            if (sheet.columnFormatRanges.size() == 0)
            {
                // Start the ranges at column zero.
                sheet.columnFormatRanges.addElement(0);
            }

            if (sheet.columnFormatRanges.lastElement() != colFirst)
            {
                // If there is a gap with empty columns between the last entry
                // and this one, fill it in with the empty format.
                sheet.columnFormatRanges.addElement(colFirst);

                sheet.columnFormatData.writeShort(0xFFFF);
                sheet.columnFormatData.writeShort(0x000F);
                sheet.columnFormatData.writeShort(0);
            }

            // Add the normal (single) column range.
            sheet.columnFormatRanges.addElement(colLast + 1);
            sheet.columnFormatData.writeShort(coldx);
            sheet.columnFormatData.writeShort(ixfe);
            sheet.columnFormatData.writeShort(grbit);

            // Mark that column info was read for this sheet.
            mXLSFileMap.sheetRecFlags[sheetIndex] |= 1;
        }
    }

    /**
     * Handle the case of receiving unexpected column ranges.  This can occur
     * when the column ranges are out of order, or when they are overlapping.
     * 
     * @param sheet - The sheet.
     * @param sheetIndex - The index of the sheet being parsed.
     * @param colFirst - The first column in the range.
     * @param colLast - The last column in the range.
     * @param coldx - The column width for the range.
     * @param ixfe - The extended format index for the range.
     * @param grbit - The column flags for the range.
     */
    private void handleUnexpectedColumnOrder(Sheet sheet, int sheetIndex,
            int colFirst, int colLast, int coldx, int ixfe, int grbit)
    {
        // Mark that the column ranges of this sheet arrived out of order.
        mXLSFileMap.sheetRecFlags[sheetIndex] |= 0x80000000;

        // Extend the last range if there is a range overlap.
        if ((colLast + 1) > sheet.columnFormatRanges.lastElement())
        {
            sheet.columnFormatRanges.setElementAt(colLast + 1,
                    sheet.columnFormatRanges.size() - 1);
        }

        // Let the plex place the range among the existing ones.
        ColumnFormatPlex.setRangeData(sheet.columnFormatRanges,
                sheet.columnFormatData, colFirst, colLast + 1, coldx, ixfe,
                grbit);

        sheet.columnFormatData.setPosition(sheet.columnFormatData.getLength());
    }

    /**
     * Perform any finish operations related to reading in the COLINFO record,
     * to complete the column data.
     * 
     * @param sheet - The sheet.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void finishColumnInfo(Sheet sheet) throws IOException
    {
        if (sheet.columnFormatRanges.size() == 0)
        {
            // Start the ranges at column zero.
            sheet.columnFormatRanges.addElement(0);
        }

        // Clamp the last column into the valid 0-255 range.
        sheet.lastColumn = Math.min(255, Math.max(sheet.lastColumn,
                sheet.columnFormatRanges.lastElement() - 1));

        if (sheet.columnFormatRanges.lastElement() != 256)
        {
            sheet.columnFormatRanges.addElement(256);

            sheet.columnFormatData.writeShort(0xFFFF);
            sheet.columnFormatData.writeShort(0x000F);
            sheet.columnFormatData.writeShort(0);
        }

        // Trim formatting arrays to exact size.
        sheet.columnFormatRanges.trimToSize();
        sheet.columnFormatData.trim();

        // Some empty columns may have an un-initialized column width
        // value of 0xFFFF.  We must fill these in values based on the
        // sheet's default column width.  Instead of using a temporary
        // DDataBuffer, we can read in and re-write the same buffer
        // as we are parsing it.

        int totalFormats = sheet.columnFormatRanges.size() - 1;
        int currEntry;

        DDataBuffer b = sheet.columnFormatData;

        b.setPosition(0);

        // Start with a position of zero in the buffer.
        for (currEntry = 0; currEntry < totalFormats; currEntry++)
        {
            if (b.readShort() == -1)
            {
                b.setPosition(b.getPosition() - 2);

                b.writeShort(sheet.defaultColumnWidth);
            }

            b.skipBytes(4);
        }
        return;
    }

    /**
     * Parse the ROW record.
     * 
     * @param recBuffer - The record buffer.
     * @param sheet - The sheet.
     * @param sheetIndex - The index of the sheet being parsed.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parseROW(DDataBuffer recBuffer, Sheet sheet, int sheetIndex)
            throws IOException
    {
        int rw;
        int miyRw;
        int ixfe;
        int grbit;

        rw = recBuffer.readUnsignedShort();
        recBuffer.skipBytes(2 + 2);

        miyRw = recBuffer.readShort();

        recBuffer.skipBytes(2 + 2);

        grbit = recBuffer.readShort();
        ixfe = recBuffer.readShort();

        // Rows without their own format use the default XF index.
        if ((grbit & 0x80) == 0)
        {
            ixfe = ixfe & ~0xFFF | 0xFFF;
        }

        grbit &= ~0x80;

        if ((miyRw & 0x8000) != 0)
        {
            miyRw = sheet.defaultRowHeight;
        }

        if (rw <= mCurrRowInfo.rw)
        {
            handleUnexpectedRowOrder(sheet, sheetIndex, rw, miyRw, ixfe, grbit);
        }
        else
        {
            if ((rw != mCurrRowInfo.rw + 1)
                    && ((mCurrRowInfo.miyRw != sheet.defaultRowHeight)
                            || (mCurrRowInfo.grbit != sheet.defaultRowFlags) || (mCurrRowInfo.ixfe != 4095)))
            {
                // Switch the current row to the "last row" in the rows array.
                sheet.rowFormatRanges.addElement(mCurrRowInfo.rw + 1);

                sheet.rowFormatData.writeShort(sheet.defaultRowHeight);
                sheet.rowFormatData.writeShort(4095);
                sheet.rowFormatData.writeShort(sheet.defaultRowFlags);

                mCurrRowInfo.rw++;
                mCurrRowInfo.miyRw = sheet.defaultRowHeight;
                mCurrRowInfo.ixfe = 4095;
                mCurrRowInfo.grbit = sheet.defaultRowFlags;
            }

            if ((miyRw != mCurrRowInfo.miyRw) || (grbit != mCurrRowInfo.grbit)
                    || (ixfe != mCurrRowInfo.ixfe))
            {
                // Write the current row, providing that it has changed from the
                // 'last row', which may be the default row.
                sheet.rowFormatRanges.addElement(rw);

                sheet.rowFormatData.writeShort(miyRw);
                sheet.rowFormatData.writeShort(ixfe);
                sheet.rowFormatData.writeShort(grbit);
            }

            mCurrRowInfo.rw = rw;
            mCurrRowInfo.miyRw = miyRw;
            mCurrRowInfo.ixfe = ixfe;
            mCurrRowInfo.grbit = grbit;
        }
    }

    /**
     * Handle a row that does not follow a sequential order.
     * 
     * @param sheet - The sheet.
     * @param sheetIndex - The index of the sheet being parsed.
     * @param rw - The row index.
     * @param miyRw - The row height.
     * @param ixfe - The extended format index.
     * @param grbit - The row flags.
     */
    private void handleUnexpectedRowOrder(Sheet sheet, int sheetIndex, int rw,
            int miyRw, int ixfe, int grbit)
    {
        // Mark that the row ranges of this sheet arrived out of order.
        mXLSFileMap.sheetRecFlags[sheetIndex] |= 0x40000000;

        if (rw < mCurrRowInfo.rw)
        {
            // The row records are out of sort order; let the plex place the
            // row among the existing ranges.
            RowFormatPlex.setRangeData(sheet.rowFormatRanges,
                    sheet.rowFormatData, rw, rw + 1, miyRw, ixfe, grbit);

            sheet.rowFormatData.setPosition(sheet.rowFormatData.getLength());
        }
        else
        {
            // The row repeats the current row, so replace the last entry
            // with the new row settings.
            sheet.rowFormatData.setPosition(sheet.rowFormatData.getPosition()
                    - 6);

            sheet.rowFormatData.writeShort(miyRw);
            sheet.rowFormatData.writeShort(ixfe);
            sheet.rowFormatData.writeShort(grbit);

            mCurrRowInfo.miyRw = miyRw;
            mCurrRowInfo.ixfe = ixfe;
            mCurrRowInfo.grbit = grbit;
        }

        return;
    }

    /**
     * Perform any finish operations related to reading in ROW records, to
     * complete the row data.
     * 
     * @param sheet - The sheet.
     * @param sheetIndex - The index of the sheet being parsed.
     */
    private void finishRowInfo(Sheet sheet, int sheetIndex)
    {
        // If the last row found was not at the end of the sheet, add a
        // default range after it.
        if (mCurrRowInfo.rw + 1 < 65536)
        {
            if ((mCurrRowInfo.miyRw != sheet.defaultRowHeight)
                    || (mCurrRowInfo.grbit != sheet.defaultRowFlags)
                    || (mCurrRowInfo.ixfe != 4095))
            {
                // Switch the current row to the "last row" in the rows array.
                sheet.rowFormatRanges.addElement(mCurrRowInfo.rw + 1);

                sheet.rowFormatData.writeShort(sheet.defaultRowHeight);
                sheet.rowFormatData.writeShort(4095);
                sheet.rowFormatData.writeShort(sheet.defaultRowFlags);
            }
        }

        // Clamp the last row into the valid 0-65535 range.
        sheet.lastRow = Math.min(65535, Math.max(sheet.lastRow,
                sheet.rowFormatRanges.lastElement() - 1));

        // Close the row ranges at the end of the sheet.
        sheet.rowFormatRanges.addElement(65536);

        // Reset the current row state.
        mCurrRowInfo.init();

        // Trim formatting arrays to exact size.
        sheet.rowFormatRanges.trimToSize();
        sheet.rowFormatData.trim();

        return;
    }

    /**
     * Parse the LabelSST record.
     * 
     * @param recBuffer - The record buffer.
     * @param file - The file.
     * @param sheetIndex - The index of the current sheet.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parseLABELSST(DDataBuffer recBuffer, SheetToGoFile file,
            int sheetIndex) throws IOException
    {
        int rw = recBuffer.readUnsignedShort();
        int col = recBuffer.readShort();
        int ixfe = recBuffer.readShort();
        int isst = recBuffer.readInt();

        file.addCell(sheetIndex, rw, col, 2, ixfe, -1, 0, isst, false,
                false);
        return;
    }

    /**
     * Parse the Name record.
     * 
     * @param recBuffer - The record buffer.
     * @param file - The file.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parseNAME(DDataBuffer recBuffer, SheetToGoFile file)
            throws IOException
    {
        int grbit;
        int itab; // 0-based sheet index, or -1 for global

        int cch; // name length
        int cce; // formula length

        DefinedName definedName;
        int formulaParseResult;
        int grbitString;

        grbit = recBuffer.readShort();
        recBuffer.skipBytes(1);
        cch = recBuffer.readByte();
        cce = recBuffer.readShort();
        recBuffer.skipBytes(2);

        // The stored tab value is 1-based, or 0 for a global name.
        itab = recBuffer.readShort() - 1;
        recBuffer.skipBytes(4);

        definedName = new DefinedName();

        // Mark names that use unsupported features.
        if ((cch == 0) || ((grbit & 0x0004) != 0) || // fOB
                ((grbit & 0x0008) != 0) || // fProc
                ((grbit & 0x0010) != 0) || // fCalcExp
                ((grbit & 0x1000) != 0) || // fBig
                ((grbit & 0x0FC0) != 0))
        { // fGrp
            definedName.supported = false;
        }

        if ((cch > 0) && ((grbit & 0x1000) == 0))
        {
            definedName.externSheetIndex = (itab == -1) ? -1
                    : getLocalNameExternSheet(itab, file);

            // Built-in names store an index to the name instead of the
            // name itself.
            if ((grbit & 0x0020) != 0) // fBuiltin
            {
                // The string flags of the name data.
                grbitString = recBuffer.readByte();

                if ((grbitString & 0x01) == 0)//High-byte
                {
                    definedName.name = lookupBuiltInName(recBuffer.readByte());
                }
                else
                {
                    definedName.name = lookupBuiltInName(recBuffer.readShort());
                }

                if (cch > 1)
                {
                    definedName.name += parseUnicodeString(recBuffer, true,
                            cch - 1, grbitString);
                }
            }
            else
            {
                definedName.name = parseUnicodeString(recBuffer, true, cch, -1);
            }

            // The formula is optional.
            if (cce > 0)
            {
                formulaParseResult = parseFormula(recBuffer, file, -1, -1, -1,
                        cce, true, mLocalFormulaBuffer);

                if ((formulaParseResult == -1)
                        || (formulaParseResult == -2))
                {
                    if (formulaParseResult == -1)
                    {
                        definedName.formula = mLocalFormulaBuffer.toArray();
                    }
                    else
                    {
                        file.mUnsupportedNameFormulas
                                .addElement(file.mDefinedNameCount);
                    }

                    definedName.supported = false;
                }
                else
                {
                    definedName.formula = mLocalFormulaBuffer.toArray();
                }
            }
        }

        if (definedName.name == null)
        {
            definedName.name = "";
        }

        definedName.engineId = (file.mDefinedNameCount == 0) ? 0x01
                : (file.mDefinedNames[file.mDefinedNameCount - 1].engineId + 1);

        mXLSFileMap.definedNameIdMap.addElement(definedName.engineId);

        file.mDefinedNames = (DefinedName[]) Arrays.add(file.mDefinedNames,
                definedName, true);
        file.mDefinedNameCount++;

        return;
    }

    /**
     * Get the ExternSheet index used for local defined names, adding a new
     * ExternSheet if none matches.
     * 
     * @param sheetIndex - The sheet index.
     * @param file - The file.
     * 
     * @return The ExternSheet index.
     */
    private int getLocalNameExternSheet(int sheetIndex, SheetToGoFile file)
    {
        ExternSheet es;
        int externSheetIndex = -1;

        int supbookIndex = getLocalNameSupbook(file);
        int i;

        for (i = 0; i < file.mExternSheetCount; i++)
        {
            if ((file.mExternSheets[i].firstTabIndex == sheetIndex)
                    && (file.mExternSheets[i].lastTabIndex == sheetIndex)
                    && (file.mExternSheets[i].supbookIndex == supbookIndex))
            {
                externSheetIndex = i;
                break;
            }
        }

        if (externSheetIndex == -1)
        {
            externSheetIndex = file.mExternSheetCount;

            es = new ExternSheet();
            es.supbookIndex = supbookIndex;
            es.firstTabIndex = sheetIndex;
            es.lastTabIndex = sheetIndex;

            file.mExternSheets = (ExternSheet[]) Arrays.add(file.mExternSheets,
                    es, true);
            file.mExternSheetCount++;
        }

        return externSheetIndex;
    }

    /**
     * Get the Supporting Book index used for local defined names, adding a
     * self-referential Supporting Book if none exists.
     * 
     * @param file - The file.
     * 
     * @return The Supporting Book index.
     */
    private int getLocalNameSupbook(SheetToGoFile file)
    {
        int supbookIndex = -1;

        int i;

        for (i = 0; i < file.mSupportingBookCount; i++)
        {
            if (file.mSupportingBooks[i].selfReferential == true)
            {
                supbookIndex = i;
                break;
            }
        }

        if (supbookIndex == -1)
        {
            // Add a self-referential supporting book.
            supbookIndex = file.mSupportingBookCount;

            SupportingBook sb = new SupportingBook();

            sb.selfReferential = true;

            file.mSupportingBooks = (SupportingBook[]) Arrays.add(
                    file.mSupportingBooks, sb, true);

            file.mSupportingBookCount++;
        }

        return supbookIndex;
    }

    /**
     * Get the name of a built-in entry.
     * 
     * @param index -  The built-in name index.
     * 
     * @return The name of the built-in entry.
     */
    private String lookupBuiltInName(int index)
    {
        return ((index < 0) || (index >= 14)) ? "" : new String(
                XLS_BUILTIN_NAMES[index]);
    }

    /**
     * Parse the XF Record.
     * 
     * @param recBuffer - The record buffer.
     * @param file - The file.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parseXF(DDataBuffer recBuffer, SheetToGoFile file)
            throws IOException
    {
        int intVal;

        mXLSFileMap.xfRecCount++;

        file.mCellFormatCount++;

        if (file.mCellFormatCount > file.mCellFormats.length)
        {
            file.mCellFormats = STGMemUtils
                    .expandArray(file.mCellFormats);
        }

        file.mCellFormats[file.mCellFormatCount - 1] = new CellFormat();
        CellFormat format = file.mCellFormats[file.mCellFormatCount - 1];

        format.fontFormatIndex = recBuffer.readShort();
        format.numberFormatIndex = recBuffer.readShort();

        intVal = recBuffer.readShort();

        if ((intVal & 0x0001) != 0) //fLocked
        {
            format.flags |= CellFormat.LOCKED;
        }
        if ((intVal & 0x0002) != 0) //fHidden
        {
            format.flags |= CellFormat.HIDDEN;
        }
        if ((intVal & 0x0008) != 0)
        {
            format.flags |= CellFormat.STRING_APOSTROPHE;
        }

        intVal = recBuffer.readShort();

        format.horizAlignment = (intVal & 0x0007);
        format.vertAlignment = (intVal & 0x0070) >> 4;

        if ((intVal & 0x0008) != 0) //fWrap
        {
            format.flags |= CellFormat.WRAP_TEXT;
        }

        intVal = recBuffer.readShort();

        if ((intVal & 0x0010) != 0)
        {
            format.flags |= CellFormat.SHRINK_TO_FIT;
        }
        if ((intVal & 0x0020) != 0)
        {
            format.flags |= CellFormat.MERGE_CELLS;
        }

        recBuffer.skipBytes(4);

        // Map the shading to a palette index.
        format.rgbShadeColor = parseCellShading(recBuffer.readInt(),
                recBuffer.readUnsignedShort());

        return;
    }

    /**
     * Convert the shading from XF tag to a palette color index.
     * 
     * @param icvTopToFls
     * @param icvForeToReserved
     * 
     * @return The shading color index.
     */
    private int parseCellShading(int icvTopToFls, int icvForeToReserved)
    {
        int fillPattern = (0xFC000000 & icvTopToFls) >> 26;
        int rgbShadeColor;

        switch (fillPattern)
        {
        case 0:
            rgbShadeColor = 65; // No fill
            break;
        case 1:
            rgbShadeColor = (0x000000007F & icvForeToReserved) >> 0;
            break;
        default:
            rgbShadeColor = (0x0000003F80 & icvForeToReserved) >> 7;
            break;
        }

        return rgbShadeColor;
    }

    /**
     * Parse the Format Record.
     * 
     * @param recBuffer - The record buffer.
     * @param file - The file.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parseFORMAT(DDataBuffer recBuffer, SheetToGoFile file)
            throws IOException
    {
        int ifmt;
        String formatString;

        ifmt = recBuffer.readUnsignedShort();
        formatString = parseUnicodeString(recBuffer, true, -1, -1);

        ExcelUtils.storeNumberFormat(file, ifmt, formatString,
                mXLSFileMap.assignedIFmtList, mXLSFileMap.fileBasedFormatList);

        mXLSFileMap.formatRecCount++;
        mXLSFileMap.bookRecFlags |= 2;

        return;
    }

    /**
     * Parse the Palette Record.
     * 
     * @param recBuffer - The record buffer.
     * @param file - The file.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parsePALETTE(DDataBuffer recBuffer, SheetToGoFile file)
            throws IOException
    {
        file.mPaletteSize = recBuffer.readUnsignedShort();

        file.mPalette = new int[file.mPaletteSize];
        for (int i = 0; i < file.mPaletteSize; i++)
        {
            int bgrValue = recBuffer.readInt();

            file.mPalette[i] = (0x000000FF & bgrValue) << 16
                    | (0x0000FF00 & bgrValue)
                    | (0x00FF0000 & bgrValue) >> 16;
        }

        if (file.mPaletteSize < 58)
        {
            int[] newPalette = new int[58];

            System.arraycopy(file.mPalette, 0, newPalette, 0,
                    file.mPaletteSize);

            // Append black and white entries.
            newPalette[56] = 0x000000;
            newPalette[57] = 0xFFFFFF;

            file.mPaletteSize = newPalette.length;
            file.mPalette = newPalette;
        }

        return;
    }

    private void mapColorIndexes(SheetToGoFile file) {
        int i;
        int colorIndex;

        for (i = 0; i < file.mFontFormatCount; i++) {
            //user colors start at 8
            //map palette colors
            colorIndex = file.mFontFormats[i].rgbColor;

            colorIndex -= 8;
            if ((colorIndex >= 0) && (colorIndex < file.mPaletteSize)) {
                file.mFontFormats[i].rgbColor = file.mPalette[colorIndex];
            } else {
                file.mFontFormats[i].rgbColor = 0;
            }
        }

        for (i = 0; i < file.mCellFormatCount; i++) {
            //user colors start at 8
            //map palette colors
            colorIndex = file.mCellFormats[i].rgbShadeColor;

            colorIndex -= 8;
            if ((colorIndex >= 0) && (colorIndex < file.mPaletteSize)) {
                file.mCellFormats[i].rgbShadeColor = file.mPalette[colorIndex];
            } else {
                file.mCellFormats[i].rgbShadeColor = 0xFFFFFF;
            }
        }
    }

    private int getColorIndex(SheetToGoFile file, int rgbColor, boolean defaultToWhite) {
        int i;
        int defaultIndex = 0;

        //check file palette
        // also return back with default index
        for (i = 0; i < file.mPaletteSize; i++) {
            if (file.mPalette[i] == rgbColor) {
                return i + 8;
            } else if (defaultToWhite && (file.mPalette[i] == 0xFFFFFF)) {
                defaultIndex = i;
            } else if (file.mPalette[i] == 0) {
                defaultIndex = i;
            }
        }

        return defaultIndex + 8;
    }

    private void parseFONT(DDataBuffer recBuffer, SheetToGoFile file)
            throws IOException {
        int fontAttr, lfFamily, lfCharSet, answer;
        FontFormat format;
        String name;

        mXLSFileMap.fontRecCount++;

        file.mFontFormatCount++;
        if (file.mFontFormatCount > file.mFontFormats.length) {
            file.mFontFormats = STGMemUtils.expandArray(file.mFontFormats);
        }
        file.mFontFormats[file.mFontFormatCount - 1] = new FontFormat();
        format = file.mFontFormats[file.mFontFormatCount - 1];

        //read the record
        format.height = recBuffer.readShort();

        fontAttr = recBuffer.readShort();

        if ((fontAttr & 0x02) != 0) {
            format.faceFlags |= 0x02;
        }
        if ((fontAttr & 0x08) != 0) {
            format.faceFlags |= 0x04;
        }
        if ((fontAttr & 0x10) != 0) {
            format.faceFlags |= 0x08;
        }
        if ((fontAttr & 0x20) != 0) {
            format.faceFlags |= 0x10;
        }

        format.rgbColor = recBuffer.readShort();

        //font weight
        if (recBuffer.readShort() >= 700) {
            format.faceFlags |= 0x01;
        }

        //superscript/subscript
        fontAttr = recBuffer.readShort();
        if (fontAttr == 1) {
            format.faceFlags |= 0x20;
        } else if (fontAttr == 2) {
            format.faceFlags |= 0x40;
        }

        //underline
        fontAttr = recBuffer.readByte();
        if (fontAttr == 1) {
            format.faceFlags |= 0x80;
        } else if (fontAttr == 2) {
            format.faceFlags |= 0x100;
        } else if (fontAttr == 33) {
            format.faceFlags |= 0x200;
        } else if (fontAttr == 34) {
            format.faceFlags |= 0x400;
        }

        lfFamily = recBuffer.readByte();

        lfCharSet = recBuffer.readByte();
        recBuffer.skipBytes(1);
        answer = recBuffer.readByte();
        name = parseUnicodeString(recBuffer, true, answer, -1);

        //fall back to an existing font name, or Arial when there is none
        if (name == null) {
            //use the existing name if there is one
            if (file.mFontFamilyCount != 0) {
                name = file.mFontFamilies[0].name;
            } else {
                name ="Arial";
            }
        }

        format.familyIndex = ExcelUtils.storeFontFamily(file, lfFamily, lfCharSet, -1, name);

        //note: the font index is implied by the order they're
        //written into the file.  Font #4 is never written, so
        //duplicate the previous font to keep the indexes aligned.
        if (file.mFontFormatCount == 4) {
            mXLSFileMap.fontRecCount++;

            file.mFontFormatCount++;
            if (file.mFontFormatCount > file.mFontFormats.length) {
                file.mFontFormats = STGMemUtils.expandArray(file.mFontFormats);
            }
            file.mFontFormats[file.mFontFormatCount - 1] = new FontFormat();
            file.mFontFormats[file.mFontFormatCount - 1].copy(file.mFontFormats[file.mFontFormatCount - 2]);
        }

        //remember whether the default note author/body fonts were found
        if (isDefaultNoteAuthorFont(name, format)) {
            mXLSFileMap.bookRecFlags |= 0x10;
        } else if (isDefaultNoteBodyFont(name, format)) {
            mXLSFileMap.bookRecFlags |= 0x20;
        }
    }

    private void parseEXTERNSHEET(DDataBuffer recBuffer, SheetToGoFile file)
            throws IOException {
        file.mExternSheetCount = recBuffer.readShort();
        if (file.mExternSheetCount < 0) {
            throw new SheetToGoException(SheetToGoErrors.CORRUPTED_SST);
        }

        file.mExternSheets = new ExternSheet[file.mExternSheetCount];
        for (int i = 0; i < file.mExternSheetCount; i++) {
            file.mExternSheets[i] = new ExternSheet();
            file.mExternSheets[i].supbookIndex = recBuffer.readShort();
            file.mExternSheets[i].firstTabIndex = recBuffer.readShort();
            file.mExternSheets[i].lastTabIndex = recBuffer.readShort();
        }

        mXLSFileMap.bookRecFlags |= 8;
    }

    private void parseSUPBOOK(DDataBuffer recBuffer, SheetToGoFile file)
            throws IOException {
        String workbookName;
        SupportingBook newBook = new SupportingBook();

        newBook.sheetCount = recBuffer.readShort();
        if (newBook.sheetCount < 0) {
            throw new SheetToGoException(SheetToGoErrors.CORRUPTED_SST);
        }

        if (mXLSInputBuffer.getBufferedRecSize() == 4) {
            //check for this book being the current book
            if (recBuffer.readShort() == 0x0401) {
                mXLSFileMap.bookRecFlags |= 4;
                newBook.selfReferential = true;
            } else {
                newBook.workbookName = EMPTY_STRING;
                newBook.sheetNames = new String[newBook.sheetCount];
                for (int i = 0; i < newBook.sheetCount; i++) {
                    newBook.sheetNames[i] = EMPTY_STRING;
                }
            }
        } else {
            workbookName = parseUnicodeString(recBuffer, true, -1, -1);

            //handle references within the same drive
            if ((workbookName != null) && (workbookName.charAt(0) == 1)) {
                workbookName = workbookName.substring(1);

                //handle references between drives
                if (workbookName.charAt(0) == 1) {
                    String driveLetter = workbookName.substring(1, 2);
                    workbookName = driveLetter + ":/" + workbookName.substring(2);
                }

                workbookName = workbookName.replace('\u0003', '/');
                workbookName = workbookName.replace('\u0002', '/');
            }
            newBook.workbookName = (workbookName == null) ? EMPTY_STRING : workbookName;

            newBook.sheetNames = new String[newBook.sheetCount];
            for (int i = 0; i < newBook.sheetCount; i++) {
                newBook.sheetNames[i] = parseUnicodeString(recBuffer, true, -1, -1);
                if (newBook.sheetNames[i] == null) {
                    newBook.sheetNames[i] = EMPTY_STRING;
                }
            }
        }

        file.mSupportingBookCount++;
        file.mSupportingBooks = (SupportingBook[]) Arrays.add(file.mSupportingBooks, newBook, true);
    }

    private void parseEXTERNNAME(DDataBuffer recBuffer, SheetToGoFile file)
            throws IOException {
        int flags, sheetIndex, nameSize;
        String name;
        SupportingBook owner = file.mSupportingBooks[file.mSupportingBookCount - 1];

        flags = recBuffer.readShort();
        //sheet index is stored one-based
        sheetIndex = recBuffer.readShort() - 1;
        recBuffer.skipBytes(2);
        nameSize = recBuffer.readByte();
        if ((flags & 1) == 0) {
            //name is a string
            name = parseUnicodeString(recBuffer, true, nameSize, -1);
        } else {
            //built-in name
            if (nameSize == 1) {
                recBuffer.skipBytes(nameSize);
                name = lookupBuiltInName(recBuffer.readByte());
            } else {
                name = EMPTY_STRING;
            }
        }
        
        // add the name
        if (owner.externNames == null) {
            owner.externNames = new String[0];
            owner.externNameSheetIndexes = new int[0];
        }
        
        owner.externNames = (String[])Arrays.add(owner.externNames, name, true);
        owner.externNameSheetIndexes =
                Arrays.add(owner.externNameSheetIndexes, sheetIndex, true);
        owner.externNameCount++;
    }

    private void parseSST(DDataBuffer recBuffer, SheetToGoFile file)
            throws IOException {
        int i, stringLocation, stringCount, cch, cb, srun, cchExtRst,
                grbit, startingStringRecEnd, modifiedCb, modifiedCch;
        boolean compressed;

        mXLSFileMap.bookRecFlags |= 1;
        mXLSFileMap.sstRecordLimits.addElement(mXLSInputBuffer.getBufferedRecStart());
        mXLSFileMap.sstRecordLimits.addElement(mXLSInputBuffer.getBufferedRecEnd());

        //technically we should read the total count, then the unique count.
        //but only the unique count is used.
        recBuffer.skipBytes(4);
        stringCount = recBuffer.readInt();
        if (stringCount < 0) {
            throw new SheetToGoException(SheetToGoErrors.CORRUPTED_SST);
        }

        //now iterate over the strings.
        for (i = 0; i < stringCount; i++) {
            if (mXLSInputBuffer.getFilePosition() ==
                    mXLSInputBuffer.getBufferedRecEnd()) {
                recBuffer = moveToNextRecord(recBuffer, true);
            }

            stringLocation = mXLSInputBuffer.getFilePosition();
            startingStringRecEnd = mXLSInputBuffer.getBufferedRecEnd();
            cch = recBuffer.readShort();

            if (mXLSInputBuffer.getFilePosition() ==
                    mXLSInputBuffer.getBufferedRecEnd()) {
                recBuffer = moveToNextRecord(recBuffer, true);
            }

            grbit = recBuffer.readByte();
            if ((grbit & 1) == 0) {
                compressed = true;
            } else {
                compressed = false;
            }

            //an empty string must not carry option flags
            if ((cch == 0) && (grbit != 0)) {
                throw new SheetToGoException(SheetToGoErrors.CORRUPTED_SST);
            }

            if ((mXLSInputBuffer.getFilePosition() ==
                    mXLSInputBuffer.getBufferedRecEnd()) && (cch != 0)) {
                //char array broken across records
                recBuffer = moveToNextRecord(recBuffer, true);
            }

            srun = 0;
            if ((grbit & 0x08) != 0) {
                srun = recBuffer.readShort();
                if (mXLSInputBuffer.getFilePosition() ==
                        mXLSInputBuffer.getBufferedRecEnd()) {
                    recBuffer = moveToNextRecord(recBuffer, true);
                }
            }

            cchExtRst = 0;
            if ((grbit & 0x04) != 0) {
                cchExtRst = recBuffer.readInt();
                if (mXLSInputBuffer.getFilePosition() ==
                        mXLSInputBuffer.getBufferedRecEnd()) {
                    recBuffer = moveToNextRecord(recBuffer, true);
                }
            }

            //skip over string value.
            if (compressed) {
                cb = cch;
            } else {
                cb = cch * 2;
            }
            while ((mXLSInputBuffer.getFilePosition() + cb) >
                    mXLSInputBuffer.getBufferedRecEnd()) {

                //the cch/cb are total values for all the chunks.
                modifiedCb = mXLSInputBuffer.getBufferedRecEnd() -
                        mXLSInputBuffer.getFilePosition();
                if (!compressed && ((modifiedCb % 2) != 0)) {
                    throw new SheetToGoException(SheetToGoErrors.CORRUPTED_SST);
                }
                if (compressed) {
                    modifiedCch = modifiedCb;
                } else {
                    modifiedCch = modifiedCb / 2;
                }

                cch -= modifiedCch;
                recBuffer.skipBytes((compressed) ? modifiedCch : modifiedCch << 1);
                recBuffer = moveToNextRecord(recBuffer, true);

                //next record part of string.
                if ((recBuffer.readByte() & 1) == 0) {
                    compressed = true;
                } else {
                    compressed = false;
                }

                //its okay for cch == 0 here.
                if (compressed) {
                    cb = cch;
                } else {
                    cb = cch * 2;
                }
            }
            recBuffer.skipBytes((compressed) ? cch : cch << 1);

            cb = srun * 4;
            while ((mXLSInputBuffer.getFilePosition() + cb) >
                    mXLSInputBuffer.getBufferedRecEnd()) {

                modifiedCb = mXLSInputBuffer.getBufferedRecEnd() -
                        mXLSInputBuffer.getFilePosition();
                recBuffer.skipBytes(modifiedCb);
                recBuffer = moveToNextRecord(recBuffer, true);

                cb -= modifiedCb;
            }
            recBuffer.skipBytes(cb);

            cb = cchExtRst;
            while ((mXLSInputBuffer.getFilePosition() + cb) >
                    mXLSInputBuffer.getBufferedRecEnd()) {

                modifiedCb = mXLSInputBuffer.getBufferedRecEnd() -
                        mXLSInputBuffer.getFilePosition();
                recBuffer.skipBytes(modifiedCb);
                recBuffer = moveToNextRecord(recBuffer, true);

                cb -= modifiedCb;
            }
            recBuffer.skipBytes(cb);

            if (mXLSInputBuffer.getBufferedRecEnd() != startingStringRecEnd) {
                //we set the high bit in the stringLocation to signify that it spans a record
                stringLocation |= 0x80000000;
            }

            mXLSFileMap.sstStringOffsets.addElement(stringLocation);
        }

        if (mXLSInputBuffer.getFilePosition() !=
                mXLSInputBuffer.getBufferedRecEnd()) {
            throw new SheetToGoException(SheetToGoErrors.CORRUPTED_SST);
        }

        if (stringCount != mXLSFileMap.sstStringOffsets.size()) {
            throw new SheetToGoException(SheetToGoErrors.CORRUPTED_SST);
        }

        mXLSFileMap.sstStringCount = stringCount;
    }

    private DDataBuffer moveToNextRecord(DDataBuffer recBuffer, boolean
            storeSSTLimit) throws IOException {
        int recordNumber, recordDataLen, recordEnd;

        recBuffer = mXLSInputBuffer.bufferNextRec();
        recordNumber = mXLSInputBuffer.getBufferedRecType();
        recordDataLen = mXLSInputBuffer.getBufferedRecSize();

        //the next record must be a CONTINUE record
        if (recordNumber != XLS_REC_CONTINUE) {
            throw new SheetToGoException(SheetToGoErrors.UNEXPECTED_RECORD_TYPE);
        }

        recordEnd = mXLSInputBuffer.getFilePosition() + recordDataLen;
        if (storeSSTLimit) {
            mXLSFileMap.sstRecordLimits.addElement(recordEnd);
        }

        return recBuffer;
    }

    private void parseLABEL(DDataBuffer recBuffer, SheetToGoFile file, int sheetIndex)
            throws IOException {
        int rw, col, ixfe, value;
        String legacyString;

        rw = recBuffer.readUnsignedShort();
        col = recBuffer.readUnsignedShort();
        ixfe = recBuffer.readUnsignedShort();

        legacyString = parseUnicodeString(recBuffer, false, -1, -1);
        //treat a missing string as empty
        if (legacyString == null) {
            legacyString = "";
        }

        value = addString(legacyString);

        //add the label cell to the sheet
        file.addCell(sheetIndex, rw, col, 2, ixfe, -1, 0, value, false, false);
    }

    private Sheet parseBOUNDSHEET(DDataBuffer recBuffer) throws IOException {
        int answer;
        Sheet sheet = new Sheet();

        mXLSFileMap.sheetOffsets.addElement(recBuffer.readInt());
        sheet.optionFlags = recBuffer.readShort();
        answer = recBuffer.readByte();

        sheet.sheetName = parseUnicodeString(recBuffer, true, answer, -1);
        if (sheet.sheetName == null) {
            throw new SheetToGoException(SheetToGoErrors.NULL_SHEET_NAME);
        }

        return sheet;
    }

    private int charsToTwips(int chars) {
        int chars256 = (int) (256d * chars * 1.142578125 + 0.5);
        return chars256ToTwips(chars256);
    }

    private int chars256ToTwips(int chars256) {
        return (int) (105d * chars256 / 256d + 0.5);
    }

    private int twipsToChars256(int twips) {
        return (int) ((256d * twips / 105d) + 0.5);
    }

    private void trimFile(SheetToGoFile file) {
        file.mCellFormats = STGMemUtils.trimArray(file.mCellFormats, file.mCellFormatCount);
        file.mFontFormats = STGMemUtils.trimArray(file.mFontFormats, file.mFontFormatCount);

        //rows are not trimmed to the last used column.
        for (int i = 0; i < file.mSheets.length; i++) {
            //implement if needed
        }
    }

    private String getSSTStringFromFile(int offset) throws IOException {
        DDataBuffer recBuffer;
        int cch, grbit;
        boolean compressed;
        String workbookName;

        recBuffer = mXLSInputBuffer.bufferContainingRec(offset, mXLSFileMap.sstRecordLimits);
        cch = recBuffer.readShort();
        grbit = recBuffer.readByte();

        if ((grbit & 1) == 0) {
            compressed = true;
        } else {
            compressed = false;
        }

        if ((grbit & 0x08) != 0) {
            recBuffer.skipBytes(2);
        }

        if ((grbit & 0x04) != 0) {
            recBuffer.skipBytes(4);
        }

        workbookName = readUnicodeString(recBuffer, cch, compressed);
        return workbookName;
    }

    private String getSplitSSTStringFromFile(int offset) throws IOException {
        DDataBuffer recBuffer;
        int cch, cb, modifiedCb, modifiedCch;
        int grbit = 0;
        String workbookName = null;
        String temp;
        boolean compressed;

        recBuffer = mXLSInputBuffer.bufferContainingRec(offset, mXLSFileMap.sstRecordLimits);
        cch = recBuffer.readShort();
        if (mXLSInputBuffer.getFilePosition() ==
                mXLSInputBuffer.getBufferedRecEnd()) {
            recBuffer = moveToNextRecord(recBuffer, false);
        }

        grbit = recBuffer.readByte();
        if ((grbit & 1) == 0) {
            compressed = true;
        } else {
            compressed = false;
        }

        if (mXLSInputBuffer.getFilePosition() ==
                mXLSInputBuffer.getBufferedRecEnd()) {
            recBuffer = moveToNextRecord(recBuffer, false);
        }

        if ((grbit & 0x08) != 0) {
            recBuffer.skipBytes(2);
            if (mXLSInputBuffer.getFilePosition() ==
                    mXLSInputBuffer.getBufferedRecEnd()) {
                recBuffer = moveToNextRecord(recBuffer, false);
            }
        }

        if ((grbit & 0x04) != 0) {
            recBuffer.skipBytes(4);
            if (mXLSInputBuffer.getFilePosition() ==
                    mXLSInputBuffer.getBufferedRecEnd()) {
                recBuffer = moveToNextRecord(recBuffer, false);
            }

        }

        if (compressed) {
            cb = cch;
        } else {
            cb = cch * 2;
        }

        //read string value, repeat until there aren't anymore chunks
        while ((mXLSInputBuffer.getFilePosition() + cb) >
                        mXLSInputBuffer.getBufferedRecEnd()) {
            modifiedCb = mXLSInputBuffer.getBufferedRecEnd() -
                            mXLSInputBuffer.getFilePosition();
            if (!compressed && ((modifiedCb % 2) != 0)) {
                throw new SheetToGoException(SheetToGoErrors.CORRUPTED_SST);
            }
            if (compressed) {
                modifiedCch = modifiedCb;
            } else {
                modifiedCch = modifiedCb / 2;
            }

            cch -= modifiedCch;
            if (workbookName == null) {
                workbookName = readUnicodeString(recBuffer, modifiedCch, compressed);
            } else {
                temp = readUnicodeString(recBuffer, modifiedCch, compressed);
                workbookName = workbookName + temp;
            }
            recBuffer = moveToNextRecord(recBuffer, false);

            //next record part of string.
            if ((recBuffer.readByte() & 1) == 0) {
                compressed = true;
            } else {
                compressed = false;
            }

            if (compressed) {
                cb = cch;
            } else {
                cb = cch * 2;
            }
        }

        if (workbookName == null) {
            workbookName = readUnicodeString(recBuffer, cch, compressed);
        } else {
            temp = readUnicodeString(recBuffer, cch, compressed);
            workbookName = workbookName +temp;
        }

        return workbookName;
    }

    //the low word is the id of the note object
    private String getNOTEStringFromFile(int stringLookupId) throws IOException {
        String noteString = null;

        try {
            //the sheet id is stored in the upper word.
            int sheetId = stringLookupId >> 16;
            //the low word contains the note object id
            int objectId = stringLookupId & 0xffff;

            XLSDrawing sheetDrawing = getSheetDrawing(sheetId);
            //offset of the note's TXO record
            int txoOffset = sheetDrawing.getObjectTextOffset(objectId);

            //position and read for current note's TXO
            mXLSInputBuffer.setFilePosition(txoOffset);
            DDataBuffer recBuffer = mXLSInputBuffer.bufferNextRec();
            if (mXLSInputBuffer.getBufferedRecType() != XLS_REC_TXO) {
                throw new SheetToGoException(SheetToGoErrors.UNEXPECTED_NOTE_STRUCTURE);
            }

            //skip to the string length
            recBuffer.skipBytes(10);
            //grab string length
            int noteTextLen = recBuffer.readUnsignedShort();

            //a length of 0 indicates that the note contains no text
            if (noteTextLen > 0) {

                //read the next record, this should contain the string
                recBuffer = mXLSInputBuffer.bufferNextRec();
                if (mXLSInputBuffer.getBufferedRecType() != XLS_REC_CONTINUE) {
                    throw new SheetToGoException(SheetToGoErrors.UNEXPECTED_NOTE_STRUCTURE);
                }
                noteString = parseUnicodeString(recBuffer, false, noteTextLen, -1);
            } else {
                noteString = EMPTY_STRING;
            }
        } catch (SheetToGoException e) {
            if (e.isErrorNumber() && e.getErrorNumber() == SheetToGoErrors.UNEXPECTED_NOTE_STRUCTURE) {
                    noteString = EMPTY_STRING;
            } else {
                    throw e;
            }
        }

        return noteString;

    }

	/**
	 * A string can span into following records. A cch of -1 means the length is read here, and a
	 * grbit of -1 means the flag byte is read here. Returns null, not "", when the length is 0.
	 */
	private String parseUnicodeString(DDataBuffer recBuffer, boolean max255,
									  int cch, int grbit)
		throws IOException
	{
		String string = null;
		boolean compressed;
		int cb;
		int crun = 0;
		int cchExtRst = 0;


		if (cch == -1)
		{
			cch = recBuffer.readShort();
		}

		// The flag byte is only read for a non-empty string, so an empty string uses up just its
		// length field.
		if (grbit == -1 && cch > 0)
		{
			grbit = recBuffer.readByte();
		}
		
		if (cch == 0)
		{
			return string;
		}

		if (cch < 0)
		{
			throw new SheetToGoException(
				"Invalid unicode string in parseUnicodeString()");
		}

		if (cch > 255 && max255)
		{
			throw new SheetToGoException(
				"Invalid unicode string in parseUnicodeString()");
		}

		// Bit 0 clear means one byte per character, so the byte count equals the character count.
		if ((grbit & 1) == 0)
		{
			compressed = true;
		}
		else
		{
			compressed = false;
		}

		if ((grbit & 8) != 0)
		{
			crun = recBuffer.readUnsignedShort();
		}

		if ((grbit & 4) != 0)
		{
			cchExtRst = recBuffer.readInt();
		}

		if (compressed)
		{
			cb = cch;
		}
		else
		{
			cb = cch * 2;
		}

		// The characters run past the buffered record. Read what fits, then go on in the next
		// record, which starts with its own flag byte. That flag can switch between 8-bit and
		// 16-bit characters partway through the string.
		while (mXLSInputBuffer.getFilePosition() + cb > mXLSInputBuffer.getBufferedRecEnd())
		{
			int modifiedCch;
			int modifiedCb;

			// For example, with cch 10 in 16-bit characters and 6 bytes left in the record: 3
			// characters are read and cch becomes 7. If the next flag byte is clear, cb becomes 7.
			modifiedCb = mXLSInputBuffer.getBufferedRecEnd() -
						 mXLSInputBuffer.getFilePosition();

			// A 16-bit character cannot be split across records, so an odd remainder is rejected.
			if (!compressed && modifiedCb % 2 != 0)
			{
				throw new SheetToGoException(
					"Invalid unicode string in parseUnicodeString()");
			}

			if (compressed)
			{
				modifiedCch = modifiedCb;
			}
			else
			{
				modifiedCch = modifiedCb / 2;
			}

			cch -= modifiedCch;

			if (string == null)
			{
				string = this.readUnicodeString(recBuffer,
												modifiedCch,
												compressed);
			}
			else
			{
				string += this.readUnicodeString(recBuffer,
												 modifiedCch,
												 compressed);
			}

			recBuffer = moveToNextRecord(recBuffer, false);

			if ((recBuffer.readByte() & 1) == 0)
			{
				compressed = true;
			}
			else
			{
				compressed = false;
			}

			if (compressed)
			{
				cb = cch;
			}
			else
			{
				cb = cch * 2;
			}
		}

		if (string == null)
		{
			string = this.readUnicodeString(recBuffer, cch, compressed);
		}
		else
		{
			string += this.readUnicodeString(recBuffer, cch, compressed);
		}

		// Each formatting run takes 4 bytes. Runs and extended data are skipped across record
		// boundaries without any flag byte.
		cb = crun * 4;

		while (mXLSInputBuffer.getFilePosition() + cb > mXLSInputBuffer.getBufferedRecEnd())
		{
			int modifiedCb;

			modifiedCb = mXLSInputBuffer.getBufferedRecEnd() -
						 mXLSInputBuffer.getFilePosition();

			recBuffer.skipBytes(modifiedCb);

			recBuffer = moveToNextRecord(recBuffer, false);

			cb -= modifiedCb;
		}

		recBuffer.skipBytes(cb);

		cb = cchExtRst;

		while (mXLSInputBuffer.getFilePosition() + cb > mXLSInputBuffer.getBufferedRecEnd())
		{
			int modifiedCb;

			modifiedCb = mXLSInputBuffer.getBufferedRecEnd() -
						 mXLSInputBuffer.getFilePosition();

			recBuffer.skipBytes(modifiedCb);

			recBuffer = moveToNextRecord(recBuffer, false);

			cb -= modifiedCb;
		}

		recBuffer.skipBytes(cb);

		return string;
	}

	private String readUnicodeString(DDataBuffer recBuffer, int charCount,
    							boolean compressed) throws IOException
    {
    	char[] convertedText;
		byte[] byteBuffer;
		int pos;
	
		String string;
		
		// This is a long so that charCount * 2 cannot overflow before the bounds check.
		long byteCount = compressed ? (long) charCount : (long) charCount * 2;
		if (charCount < 0 || recBuffer.getPosition() < 0 ||
			recBuffer.getPosition() + byteCount > recBuffer.getArray().length)
		{
			throw new SheetToGoException(
				"Invalid unicode string in readUnicodeString()");
		}
		
		if (!compressed)
		{
			convertedText = new char[charCount];
		
			byteBuffer = recBuffer.getArray();
	
			pos = recBuffer.getPosition();
			for (int i = 0; i < charCount; i++)
			{
				int i1 = (byteBuffer[pos++] & 0xFF);
				
				// Two bytes per character, low byte first.
				convertedText[i] = (char) (i1 | (byteBuffer[pos++] << 8 & 0xFF00));
			}
			
			string = new String(convertedText);
			recBuffer.skipBytes(charCount << 1);
		}
		else
		{
			string = new String(recBuffer.getArray(), recBuffer.getPosition(), charCount);
			recBuffer.skipBytes(charCount);
		}
		
		return string;
    }

	/**
	 * Copies the workbook globals record by record, replacing or adding records for edited
	 * content, and then writes each worksheet.
	 */
	private void saveWorkbookStream(int destStreamIndex, OLEFile destFile,
				SheetToGoFile stgFile, StatusUpdater statusUpdater,
				UpdateInfo updateInfo, byte[] transferBuffer)
		throws IOException
	{
		DDataBuffer destRecBuffer = new DDataBuffer(false);
		DDataBuffer sourceRecBuffer;
		XLSOutputBuffer outputBuffer;
		boolean skipNameSubrecords = false;
		boolean handledExternSheets = false;
		boolean handledBoundsheets = false;
		boolean appliedDrawingEdits = false;
		int translatedNameIndex = 0;
		int[] xfRecordOffsets;
		int[] fontRecordOffsets = null;
		int writtenFormatRecs = 0;
		int writtenXfRecs = 0;
		int writtenFontRecs = 0;

		if (stgFile.isContentLocked())
		{
			throw new SheetToGoException(
				"Attempting to save a locked spreadsheet!");
		}

		xfRecordOffsets = new int[stgFile.mCellFormatCount];

		outputBuffer = new XLSOutputBuffer(destFile, destStreamIndex, transferBuffer);

		if (mEncryptionEnabled)
		{
			outputBuffer.setEncryptionData(mXLSEncryption);
		}

		// Must run before the copy so that the file map's per-sheet arrays line up with the
		// current sheet order.
		handleSheetMovements();

		mXLSInputBuffer.setFilePosition(0);

		while (true)
		{
			int recId;
			int recSize;

			if (statusUpdater != null)
			{
				statusUpdater.updateStatus(mXLSInputBuffer.getFilePosition());
			}

			sourceRecBuffer = mXLSInputBuffer.bufferNextRec();
			recId = mXLSInputBuffer.getBufferedRecType();
			recSize = mXLSInputBuffer.getBufferedRecSize() + 4;

			if (skipNameSubrecords && isNameSubrecord(recId))
			{
				continue;
			}

			skipNameSubrecords = false;

			// BOF record
			if (recId == XLS_REC_BOFV8)
			{
				this.transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);
			}
			else if (recId == XLS_REC_WINDOW1)
			{
				writeWINDOW1(stgFile, sourceRecBuffer, destRecBuffer, outputBuffer);
			}
			else if (recId == XLS_REC_FONT)
			{
				// The offsets array is sized only after createRequiredSTGFonts has added any fonts
				// it needs.
				if (writtenFontRecs == 0)
				{
					createRequiredSTGFonts(stgFile);
					fontRecordOffsets = new int[stgFile.mFontFormatCount];
				}

				if (writtenFontRecs < mXLSFileMap.fontRecCount)
				{
					fontRecordOffsets[writtenFontRecs++] = mXLSInputBuffer.getBufferedRecStart();
					transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);

					// The slot after the fourth font holds -1 and has no source record.
					if (writtenFontRecs == 4)
					{
						fontRecordOffsets[writtenFontRecs++] = -1;
					}
				}

				if (writtenFontRecs >= mXLSFileMap.fontRecCount)
				{
					writeNewFONTs(stgFile, sourceRecBuffer, fontRecordOffsets,
								  destRecBuffer, outputBuffer);
				}
			}
			else
			{
				if (recId == XLS_REC_FORMAT ||
					((mXLSFileMap.bookRecFlags & 2) == 0 &&
					 recBetween(recId, WBRO_FORMAT_I, WBRO_EOF_I, 0)))
				{
					if (writtenFormatRecs < mXLSFileMap.formatRecCount)
					{
						transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);
					}
					
					writtenFormatRecs++;

					if (writtenFormatRecs >= mXLSFileMap.formatRecCount)
					{
						writeNewFORMATs(stgFile, destRecBuffer, outputBuffer);
					}

					// FORMAT is already handled here, so it must not be copied again further
					// down.
					if (recId == XLS_REC_FORMAT)
					{
						continue;
					}
				}

				if (recId == XLS_REC_XF)
				{
					if (writtenXfRecs < mXLSFileMap.xfRecCount)
					{
						xfRecordOffsets[writtenXfRecs++] = mXLSInputBuffer.getBufferedRecStart();
						transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);
					}
					else
					{
						writtenXfRecs++;
					}

					if (writtenXfRecs >= mXLSFileMap.xfRecCount)
					{
						writeNewXFs(stgFile, sourceRecBuffer, xfRecordOffsets,
									destRecBuffer, outputBuffer);
					}
				}
				else if (recId == XLS_REC_BOUNDSHEET)
				{
					// Every BOUNDSHEET is written at the first one. Any later source BOUNDSHEET
					// records are dropped.
					if (!handledBoundsheets)
					{
						writeBOUNDSHEETS(stgFile, destRecBuffer, outputBuffer, updateInfo);
						handledBoundsheets = true;
					}
				}
				else if (recId == XLS_REC_SUPBOOK)
				{
					writeSUPBOOK(stgFile, sourceRecBuffer, destRecBuffer, outputBuffer);
				}
				else
				{
					if (!handledExternSheets &&
						(recId == XLS_REC_EXTERNSHEET ||
						 ((mXLSFileMap.bookRecFlags & 8) == 0 &&
						  recBetween(recId, WBRO_EXTERNSHEET_I, WBRO_EOF_I, 0))))
					{
						int numSupbooks = stgFile.mSupportingBookCount;

						if (numSupbooks != 0 &&
							stgFile.mSupportingBooks[numSupbooks-1].selfReferential &&
							(mXLSFileMap.bookRecFlags & 4) == 0)
						{
							writeSUPBOOKSELF(stgFile.mSupportingBooks[numSupbooks-1], destRecBuffer, outputBuffer);
						}

						if (stgFile.mExternSheetCount != 0)
						{
							writeEXTERNSHEET(stgFile, destRecBuffer, outputBuffer);
						}

						handledExternSheets = true;

						// EXTERNSHEET is replaced by writeEXTERNSHEET instead of being copied.
						if (recId == XLS_REC_EXTERNSHEET)
						{
							continue;
						}
					}

					if (recId == XLS_REC_NAME)
					{
						int targetId;
						int n;

						// definedNameIdMap lists, in file order, the engine id of each source NAME
						// record that has not been handled yet.
						targetId = mXLSFileMap.definedNameIdMap.elementAt(translatedNameIndex);

						for (n = 0; n < stgFile.mDefinedNameCount; n++)
						{
							if (stgFile.mDefinedNames[n].engineId == targetId)
							{
								break;
							}
						}

						if (n < stgFile.mDefinedNameCount)
						{
							writeNAME(stgFile, n, sourceRecBuffer, destRecBuffer, outputBuffer);
							translatedNameIndex++;
						}
						else
						{
							// The name no longer exists. Its map entry is removed rather than
							// skipped, so translatedNameIndex still points at the next source
							// name. The subrecords that follow it are dropped as well.
							mXLSFileMap.definedNameIdMap.removeElementAt(translatedNameIndex);
							skipNameSubrecords = true;
						}

						continue;
					}
					else if (!appliedDrawingEdits &&
							 (recId == XLS_REC_MSODRAWINGGROUP ||
							  ((mXLSFileMap.bookRecFlags & 0x40) == 0 &&
							   recBetween(recId, WBRO_MSODRAWGROUP_I, WBRO_EOF_I, 0))))
					{
						applyDrawingEdits(stgFile);

						if (recId == XLS_REC_MSODRAWINGGROUP)
						{
							writeMSODRAWINGGROUP(sourceRecBuffer, recSize,
												 destRecBuffer, outputBuffer);
						}
						else
						{
							writeNewMSODRAWINGGROUP(destRecBuffer, outputBuffer);
						}

						appliedDrawingEdits = true;

						if (recId == XLS_REC_MSODRAWINGGROUP)
						{
							continue;
						}
					}

					if (recId == XLS_REC_SST ||
						((mXLSFileMap.bookRecFlags & 1) == 0 &&
						 recBetween(recId, WBRO_SST_I, WBRO_EOF_I, 0)))
					{
						writeSST(sourceRecBuffer, destRecBuffer, outputBuffer);
						writeEXTSST(destRecBuffer, outputBuffer);
					}

					// The source EXTSST is dropped because writeEXTSST has already produced
					// a new one.
					if (recId != XLS_REC_SST && recId != XLS_REC_EXTSST)
					{
						// EOF of the workbook globals: the worksheets follow
						if (recId == XLS_REC_EOF)
						{
							this.transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);

							for (int s = 0; s < stgFile.mSheets.length; s++)
							{
								// The offset is recorded before writing, so it marks where this
								// sheet starts in the new stream.
								updateInfo.sheetOffsets.addElement(outputBuffer.getStreamSize());

								// An offset of -1 marks a sheet inserted since loading, which has
								// no source data to copy.
								if (mXLSFileMap.sheetOffsets.elementAt(s) != -1)
								{
									writeWorksheet(stgFile, s, outputBuffer, destRecBuffer, updateInfo);
								}
								else
								{
									writeNewWorksheet(stgFile, s, outputBuffer, destRecBuffer, updateInfo);
								}

								if (statusUpdater != null)
								{
									statusUpdater.updateStatus(mXLSInputBuffer.getFilePosition());
								}
							}
							
							// From here on the map refers to the saved stream, not the source.
							for (int x = 0; x < mXLSFileMap.sheetOffsets.size(); x++)
							{
								mXLSFileMap.sheetOffsets.setElementAt(updateInfo.sheetOffsets.elementAt(x), x);
							}
							
							break;
						}
						else
						{
							this.transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);
						}
					}
				}
			}
		}

		outputBuffer.flush();
		
		// These movements are now reflected in the file map, so replaying them on a later save
		// would shift sheets twice.
		mDataMovements.removeAllElements();
		mSheetIndexMap.removeAllElements();
		
		finalizeDrawingEdits(stgFile);
	}

	/**
	 * mSheetIndexMap starts as the identity. Movements are applied in the order they were
	 * recorded, so each index refers to sheet positions after the movements before it.
	 */
	private void handleSheetMovements()
	{
		int sheetCount = mXLSFileMap.sheetIds.length;
		int i;
		int count = mDataMovements.size();

		mSheetIndexMap.removeAllElements();

		for (i = 0; i < sheetCount; i++)
		{
			mSheetIndexMap.addElement(i);
		}

		for (i = 0; i < count; i++)
		{
			MassDataMovement mdm =
				(MassDataMovement)mDataMovements.elementAt(i);

			switch (mdm.type)
			{
			case 0 :
				handleSheetInsertion(mdm.index);
				break;

			case 1 :
				handleSheetDeletion(mdm.index);
				break;
			}
		}
	}

	/**
	 * Every per-sheet array and vector must grow at the same index to stay parallel. -1 marks a
	 * sheet that has no source data.
	 */
	private void handleSheetInsertion(int insertIndex)
	{
		mXLSFileMap.sheetRecFlags =
			arrayInsert(mXLSFileMap.sheetRecFlags, insertIndex, 0);
		mXLSFileMap.rowBlockStartOffsets =
			arrayInsert(mXLSFileMap.rowBlockStartOffsets, insertIndex, -1);
		mXLSFileMap.rowBlockEndOffsets =
			arrayInsert(mXLSFileMap.rowBlockEndOffsets, insertIndex, -1);
		mXLSFileMap.sheetDrawEditOffsets =
			arrayInsert(mXLSFileMap.sheetDrawEditOffsets, insertIndex, -1);
		mXLSFileMap.sheetNoteRecCounts =
			arrayInsert(mXLSFileMap.sheetNoteRecCounts, insertIndex, 0);
		// The new id is one above the highest id assigned so far, so it never repeats an existing
		// one.
		mXLSFileMap.sheetIds =
			arrayInsert(mXLSFileMap.sheetIds, insertIndex, ++mXLSFileMap.maxAssignedSheetId);
		mXLSFileMap.sheetOffsets.insertElementAt(-1, insertIndex);
		mSheetIndexMap.insertElementAt(-1, insertIndex);
	}

	private void handleSheetDeletion(int deleteIndex)
	{
		int deletionId = mXLSFileMap.sheetIds[deleteIndex];
		// The drawing is looked up by sheet id, so this has to happen before the id is removed
		// from sheetIds.
		XLSDrawing drawing = getSheetDrawing(deletionId);
		
		if (drawing != null)
		{
			drawing.setIsSheetDeleted();
		}
		
		mXLSFileMap.sheetRecFlags =
			arrayRemove(mXLSFileMap.sheetRecFlags, deleteIndex);
		mXLSFileMap.rowBlockStartOffsets =
			arrayRemove(mXLSFileMap.rowBlockStartOffsets, deleteIndex);
		mXLSFileMap.rowBlockEndOffsets =
			arrayRemove(mXLSFileMap.rowBlockEndOffsets, deleteIndex);
		mXLSFileMap.sheetDrawEditOffsets =
			arrayRemove(mXLSFileMap.sheetDrawEditOffsets, deleteIndex);
		mXLSFileMap.sheetNoteRecCounts =
			arrayRemove(mXLSFileMap.sheetNoteRecCounts, deleteIndex);
		mXLSFileMap.sheetIds =
			arrayRemove(mXLSFileMap.sheetIds, deleteIndex);
		mXLSFileMap.sheetOffsets.removeElementAt(deleteIndex);
		mSheetIndexMap.removeElementAt(deleteIndex);
	}

	private void writeWorksheet(SheetToGoFile stgFile, int curSheetIndex,
		XLSOutputBuffer outputBuffer, DDataBuffer destRecBuffer, 
		UpdateInfo updateInfo) throws IOException
	{
		// rowBlockCount stays -1 until an INDEX placeholder is written. writeRowBlocks receives
		// whatever value it holds when the row blocks are reached.
		int rowBlockCount = -1, activePane = -1;
		boolean rowBlocksWritten = false, drawEditsWritten = false, 
			colInfoProcessed = false, selectionsProcessed = false, 
			protectionProcessed = false, featheaderProcessed = false, 
			mergeCellsProcessed = false;
		int writtenNoteRecs = 0, originalNoteRecCount = 0;
		IntVector deletedConditionalFormats = new IntVector();
		
		// Prepare the general drawing attributes for next sheet (non-dialog, non-chart):
		originalNoteRecCount = mXLSFileMap.sheetNoteRecCounts[curSheetIndex];
		prepareWriterForNextSheet();
		
		// Start at the beginning of the worksheet:
		mXLSInputBuffer.setFilePosition(mXLSFileMap.sheetOffsets.elementAt(curSheetIndex));
		// The first record buffered is the sheet's BOF.
		DDataBuffer sourceRecBuffer = mXLSInputBuffer.bufferNextRec();

		/*
		 * == WRITING WORKSHEET DATA ==
		 */
		if (stgFile.mSheets[curSheetIndex].type == XLS_BOF_WORKSHEET)
		{
			// Want a one-to-one copy of BOF, so use rec size of current BOF:
			transferBufferedRec(sourceRecBuffer, 
				mXLSInputBuffer.getBufferedRecSize() + 4,
				outputBuffer);
			// Every handler ends with continue outer_loop, which skips the generic transfer below,
			// or with break cur_rec, which drops the original record. Records that reach the end
			// of the block are copied unchanged. The loop exits only at the worksheet EOF (10), so
			// the input must contain one.
			outer_loop: while (true)
			{
				// pull the next record (size includes the 4-byte header)
				sourceRecBuffer = mXLSInputBuffer.bufferNextRec();
				int recId = mXLSInputBuffer.getBufferedRecType();
				int recSize = mXLSInputBuffer.getBufferedRecSize() + 4;

				cur_rec:
				{
					// writing INDEX - hold a place for it:
					if (recId == XLS_REC_INDEX ||
					   (((mXLSFileMap.sheetRecFlags[curSheetIndex] & 8) == 0 && 
						(recBetween(recId, WSRO_INDEX_I, WSRO_EOF_I, 1))))) {
						
						int indexRecOffset = outputBuffer.getFilePosition();
						int indexRecStreamPos = outputBuffer.getCurrentStreamPosition();
						rowBlockCount = writePlaceholderINDEX(stgFile, 
							curSheetIndex, destRecBuffer, outputBuffer);
						
						// indexInfo gets two entries per INDEX (output file position, row block
						// count) and indexInfoStreamPos gets one, so the two lists stay in step.
						updateInfo.indexInfo.addElement(indexRecOffset);
						updateInfo.indexInfo.addElement(rowBlockCount);
						updateInfo.indexInfoStreamPos.addElement(indexRecStreamPos);
						// An original INDEX is replaced by the placeholder and never copied.
						if (recId == XLS_REC_INDEX) continue outer_loop;
					}		
					
					// writing DEFAULTROWHEIGHT:
					if (recId == XLS_REC_DEFAULTROWHEIGHT || 
					   (((mXLSFileMap.sheetRecFlags[curSheetIndex] & 0x10) == 0) &&	
						(recBetween(recId, WSRO_DEFROWHEIGHT_I, WSRO_EOF_I, 1)))) {

						writeDEFAULTROWHEIGHT(stgFile, curSheetIndex, sourceRecBuffer, 
							destRecBuffer, outputBuffer);
						if (recId == XLS_REC_DEFAULTROWHEIGHT) continue outer_loop;
					}

					// writing PROTECT (if sheet is protected):
					if (!protectionProcessed && 
						(recBetween(recId, WSRO_PROTECT_I, WSRO_EOF_I, 1)))
					{
						if ((stgFile.mSheets[curSheetIndex].protectionFlags & Sheet.PROT_FLAG_IS_PROTECTED) != 0)
							writePROTECT(true, destRecBuffer, outputBuffer);
						protectionProcessed = true;
					}

					// The original PROTECT record is not copied:
					if (recId == XLS_REC_PROTECT) break cur_rec;
					
					// writing COLINFOs (original COLINFO records are replaced):
					if (!colInfoProcessed && 
							(recId == XLS_REC_COLINFO ||
							  ((mXLSFileMap.sheetRecFlags[curSheetIndex] & 1) == 0) 
							    && recBetween(recId, WSRO_COLINFO_I, WSRO_EOF_I, 1)))
					{
						writeCOLINFOs(stgFile, curSheetIndex, destRecBuffer, outputBuffer);
						colInfoProcessed = true;
					}
					if (recId == XLS_REC_COLINFO) break cur_rec;
					
					// writing row blocks:
					if (!rowBlocksWritten && (mXLSInputBuffer.getFilePosition() 
							>= mXLSFileMap.rowBlockStartOffsets[curSheetIndex]))
					{
						int writeStartPos = outputBuffer.getStreamSize();
						mXLSInputBuffer.setFilePosition(mXLSFileMap.rowBlockEndOffsets[curSheetIndex]);
						writeRowBlocks(stgFile, curSheetIndex, rowBlockCount, updateInfo.dbcellOffsets, 
							destRecBuffer, outputBuffer);

						int writeEndPos = outputBuffer.getStreamSize();
						mXLSFileMap.rowBlockStartOffsets[curSheetIndex] = writeStartPos;
						mXLSFileMap.rowBlockEndOffsets[curSheetIndex] = writeEndPos;
						rowBlocksWritten = true;
						continue outer_loop;
					}

					// writing MSODRAWING:
					if (recId == XLS_REC_MSODRAWING)
					{
						writeMSODRAWING(stgFile, curSheetIndex, sourceRecBuffer, recSize, 
							destRecBuffer, outputBuffer);
						continue outer_loop;
					}
					
					// writing CONTINUE of a suspended drawing:
					if (recId == XLS_REC_CONTINUE && mSheetDrawing != null && mSheetDrawing.isSuspended())
					{
						writeMSODRAWING(stgFile, curSheetIndex, sourceRecBuffer, 
							recSize, destRecBuffer, outputBuffer);
						continue outer_loop;
					}
					
					// writing OBJ:
					if (recId == XLS_REC_OBJ)
					{
						writeOBJ(sourceRecBuffer, recSize, outputBuffer);
						continue outer_loop;
					}
					
					// writing IMDATA:
					if (recId == XLS_REC_IMDATA)
					{
						writeIMDATA(sourceRecBuffer, recSize, outputBuffer);
						continue outer_loop;
					}
					
					// writing TXO:
					if (recId == XLS_REC_TXO)
					{
						writeTXO(stgFile, curSheetIndex, sourceRecBuffer, recSize, destRecBuffer, outputBuffer);
						continue outer_loop;
					}

					// writing MSODRAWING additions:
					if (!drawEditsWritten && 
						(mXLSInputBuffer.getFilePosition() 
							>= mXLSFileMap.sheetDrawEditOffsets[curSheetIndex]))
					{
						// The buffered record has not been handled yet. The input is rewound to
						// its start after the additions are written, so the next iteration reads
						// it again and sends it through the handlers.
						int inputRestoreLocation = mXLSInputBuffer.getBufferedRecStart();
						writeMSODRAWINGAdditions(stgFile, curSheetIndex, destRecBuffer, outputBuffer);
						mXLSInputBuffer.setFilePosition(inputRestoreLocation);
						mXLSFileMap.sheetDrawEditOffsets[curSheetIndex] = 
							outputBuffer.getStreamSize();
						drawEditsWritten = true;
						continue outer_loop;
					}

					// writing MSODRAWINGSELECTION:
					if (recId == XLS_REC_MSODRAWINGSELECTION)
					{
						writeMSODRAWINGSELECTION(sourceRecBuffer, recSize, outputBuffer);
						continue outer_loop;
					}
					
					// writing NOTEs:
					if (recId == XLS_REC_NOTE || 
						((mXLSFileMap.sheetRecFlags[curSheetIndex] & 0x20) == 0) && 
						recBetween(recId, WSRO_NOTE_I, WSRO_EOF_I, 1))
					{
						// Original NOTEs are rewritten until originalNoteRecCount have been seen,
						// and new NOTEs follow the last original. With a count of 2, the second
						// NOTE is rewritten and the new NOTEs are appended right after it. With a
						// count of 0, the first matching record appends the new NOTEs at once.
						if (writtenNoteRecs < originalNoteRecCount)
						{
							writeNOTE(stgFile, curSheetIndex, sourceRecBuffer,
								recSize, destRecBuffer, outputBuffer);
						}
						writtenNoteRecs++;

						if (writtenNoteRecs >= originalNoteRecCount)
							writeNewNOTEs(stgFile, curSheetIndex, destRecBuffer, outputBuffer);
					}
					if (recId == XLS_REC_NOTE) break cur_rec;
					
					// writing WINDOW2:
					if (recId == XLS_REC_WINDOW2)
					{
						writeWINDOW2(stgFile, curSheetIndex, sourceRecBuffer,
							destRecBuffer, outputBuffer);
						
						// Only write a new PANE if none was in the original file:
						if (stgFile.mSheets[curSheetIndex].paneInfo.isFrozen &&
							((mXLSFileMap.sheetRecFlags[curSheetIndex] & 2) == 0))
						{
							// The returned active pane is passed to writeSELECTION. It stays -1
							// when no PANE is written before the SELECTION.
							activePane = writeNewPANE(stgFile, curSheetIndex, 
								destRecBuffer, outputBuffer);
						}
						continue outer_loop;
					}
					
					// writing PANE:
					if (recId == XLS_REC_PANE)
					{
						activePane = writePANE(stgFile, curSheetIndex, sourceRecBuffer,
								destRecBuffer, outputBuffer);
						continue outer_loop;
					}
					
					// writing SELECTION:
					if (!selectionsProcessed && 
						(recId == XLS_REC_SELECTION)) 
					{
						// Only the first SELECTION triggers a write, and every original SELECTION
						// is dropped at the break below.
						if (!stgFile.mSheets[curSheetIndex].paneInfo.isFrozen &&
							!stgFile.mSheets[curSheetIndex].paneInfo.isSplit)
						{
							writeSELECTION(stgFile, curSheetIndex, activePane, 1,
								destRecBuffer, outputBuffer);
						}
						else
						{
							writeSELECTION(stgFile, curSheetIndex, activePane, 4,
								destRecBuffer, outputBuffer);						
						}
						selectionsProcessed = true;
					}
					if (recId == XLS_REC_SELECTION) break cur_rec;
					
					// writing custom user views:
					if (recId == XLS_REC_USERVIEWBEGIN)
					{
						transferCustomUserView(sourceRecBuffer, outputBuffer);
						continue outer_loop;
					}
					
					// writing MERGECELLS:
					if (!mergeCellsProcessed)
					{
						// The replacement MERGECELLS is written once, at the first original one,
						// and all originals are dropped.
						if (recId == XLS_REC_MERGECELLS)
						{
							writeMERGECELLS(stgFile.mSheets[curSheetIndex], destRecBuffer, outputBuffer);
							mergeCellsProcessed = true;
						}
					}
					if (recId == XLS_REC_MERGECELLS) break cur_rec;
					
					// writing CONDFMT(S) when data has moved:
					if ((recId == XLS_REC_CONDFMT || recId == XLS_REC_CONDFMT12) && !mDataMovements.isEmpty())
					{
						// writeCONDFMT returns -1 when nothing is deleted. Any other value is
						// collected and passed to writeCFEX below, so CONDFMT records must come
						// before the CFEX records that refer to them.
						int deletionID = writeCONDFMT(curSheetIndex, sourceRecBuffer,
							destRecBuffer, outputBuffer);
						if (deletionID != -1)
						{
							deletedConditionalFormats.addElement(deletionID);
						}
						continue outer_loop;
					}
					
					// writing CFEX(s) when conditional formats were deleted:
					if (recId == XLS_REC_CFEX && !deletedConditionalFormats.isEmpty())
					{
						writeCFEX(deletedConditionalFormats, sourceRecBuffer,
							outputBuffer);
						continue outer_loop;
					}
					
					// writing FEATHEADR for protection data:
					if (!featheaderProcessed && 
							(recBetween(recId, WSRO_FEATHEADR_I, WSRO_EOF_I, 1)))
					{
						writeProtectionFEATHEADR(stgFile.mSheets[curSheetIndex], destRecBuffer, outputBuffer);
						featheaderProcessed = true;
					}
					
					// drop the original protection FEATHEADR (replaced by the one written above):
					if (recId == XLS_REC_FEATHEADR)
					{
						// The short read after the first 12 bytes of the body decides the record's
						// fate. Only a value of 2 drops it.
						sourceRecBuffer.skipBytes(12);
						
						if (sourceRecBuffer.readShort() == 2)
							continue outer_loop;
					}
					
					// writing CHARTs (nested loop):
					if (recId == XLS_REC_BOFV8)
					{
						// The BOF body starts with a 2-byte field before the type. Type 32 goes to
						// writeChart, and anything else is copied through to its EOF.
						sourceRecBuffer.skipBytes(2);
						int bofType = sourceRecBuffer.readShort();
						if (bofType == XLS_BOF_CHART)
						{	// Write the chart:
							// mWrittenChartCount selects the entry in this sheet's charts vector,
							// so embedded chart BOFs must appear in that vector's order. Nested
							// charts inside writeChart advance the same counter.
							writeChart(stgFile, curSheetIndex, mWrittenChartCount++,
							  	         sourceRecBuffer, destRecBuffer, outputBuffer);
							
							// Mark this chart as being 'handled':
							//   (There may be other charts that we did not write - leave those alone.)
							mSheetDrawing.markSuspendedClientChartHandled();
						}
						else
						{	// A non-chart. Continue pulling from the buffer until the EOF:
							transferUntilEOF(sourceRecBuffer, outputBuffer);
						}
						continue outer_loop;
					}

					// worksheet termination (write EOF):
					if (recId == XLS_REC_EOF)
					{
						transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);
						return;
					}							

					// general case (downstream record - transfer original rec data):
					transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);					
				}
			}
		}

		/*
		 * == WRITING CHART SHEET DATA ==
		 */
		
		if (stgFile.mSheets[curSheetIndex].type == XLS_BOF_CHART)
		{
			// The buffered record is still the sheet's BOF here. writeChart requires this and
			// throws unless the buffered type is XLS_REC_BOFV8.
			writeChart(stgFile, curSheetIndex, mWrittenChartCount++,
				         sourceRecBuffer, destRecBuffer, outputBuffer);
		}
		else
		{
			// Sheets that are neither type 16 nor type 32 are copied unchanged up to their EOF.
			transferUntilEOF(sourceRecBuffer, outputBuffer);
		}
	}

	private void writeNewWorksheet(SheetToGoFile stgFile, int curSheetIndex,
			XLSOutputBuffer outputBuffer, DDataBuffer destRecBuffer, 
			UpdateInfo updateInfo) throws IOException
	{
		int activePane = -1;
		DDataBuffer hardcodedRec = 
			new DDataBuffer(false);

		prepareWriterForNextSheet();
		
		// BOF:
		outputBuffer.write(XLSFileData.BOF_WORKSHEET, 0, XLSFileData.BOF_WORKSHEET.length);
		
		// Post-BOF fill records - preparation for a fake scan:
		int indexRecOffset = outputBuffer.getFilePosition();
		int indexRecStreamOffset = outputBuffer.getCurrentStreamPosition();
		int rowBlockCount = writePlaceholderINDEX(stgFile, curSheetIndex, 
			destRecBuffer, outputBuffer);
		updateInfo.indexInfo.addElement(indexRecOffset);
		updateInfo.indexInfo.addElement(rowBlockCount);
		updateInfo.indexInfoStreamPos.addElement(indexRecStreamOffset);

		// Start hard coding mandatory elements:
		hardcodedRec.setData(XLSFileData.DEFAULTROWHEIGHT, 
			XLSFileData.DEFAULTROWHEIGHT.length);
		// This skips the 4-byte header, so the writer reads the body. That is the same position at
		// which records buffered from the input are read, since their body fields are read
		// directly.
		hardcodedRec.setPosition(4);
		writeDEFAULTROWHEIGHT(stgFile, curSheetIndex, hardcodedRec, 
			destRecBuffer, outputBuffer);
		
		// writing PROTECT (if sheet is protected):
		if ((stgFile.mSheets[curSheetIndex].protectionFlags & Sheet.PROT_FLAG_IS_PROTECTED) != 0)
			writePROTECT(true, destRecBuffer, outputBuffer);

		// (writing DEFCOLWIDTH and COLINFOs):
		outputBuffer.write(XLSFileData.DEFCOLWIDTH, 0, XLSFileData.DEFCOLWIDTH.length);
		writeCOLINFOs(stgFile, curSheetIndex, destRecBuffer, outputBuffer);
		
		// DIMENSIONS:
		outputBuffer.write(XLSFileData.DIMENSIONS, 0, XLSFileData.DIMENSIONS.length);
		
		// (row blocks):
		mXLSFileMap.sheetRecFlags[curSheetIndex] |= 4;
		mXLSFileMap.rowBlockStartOffsets[curSheetIndex] = outputBuffer.getStreamSize();
		// The row block offsets are stored as output stream sizes, as writeWorksheet stores them
		// after rewriting.
		writeRowBlocks(stgFile, curSheetIndex, rowBlockCount, updateInfo.dbcellOffsets,	destRecBuffer, outputBuffer);
		mXLSFileMap.rowBlockEndOffsets[curSheetIndex] = outputBuffer.getStreamSize();
		
		// (MSODRAWING additions):
		writeMSODRAWINGAdditions(stgFile, curSheetIndex, destRecBuffer, outputBuffer);
		// This is also an output stream size, as in writeWorksheet.
		mXLSFileMap.sheetDrawEditOffsets[curSheetIndex] = 
			outputBuffer.getStreamSize();

		// (NOTEs):
		writeNewNOTEs(stgFile, curSheetIndex, destRecBuffer, outputBuffer);
		
		// WINDOW2:
		hardcodedRec.setData(XLSFileData.WINDOW2, XLSFileData.WINDOW2.length);
		hardcodedRec.setPosition(4);
		writeWINDOW2(stgFile, curSheetIndex, hardcodedRec, destRecBuffer, outputBuffer);
		
		// (PANE):
		if (stgFile.mSheets[curSheetIndex].paneInfo.isFrozen)
		{
			activePane = writeNewPANE(stgFile, curSheetIndex, 
								  destRecBuffer, outputBuffer);
		}
		else if (stgFile.mSheets[curSheetIndex].paneInfo.isSplit)
		{
			// New sheets support only frozen panes, and a split pane is rejected.
			throw new SheetToGoException("Split sheet in writeNewWorksheet()");
		}
		
		// (SELECTION):
		if (!stgFile.mSheets[curSheetIndex].paneInfo.isFrozen)
		{
			writeSELECTION(stgFile, curSheetIndex, activePane, 1,
				destRecBuffer, outputBuffer);
		}
		else
		{
			writeSELECTION(stgFile, curSheetIndex, activePane, 4,
				destRecBuffer, outputBuffer);						
		}
		
		// (FEATHEADR for protection data):
		writeProtectionFEATHEADR(stgFile.mSheets[curSheetIndex], destRecBuffer, outputBuffer);
		
		// EOF:
		outputBuffer.write(XLSFileData.EOF_WORKSHEET, 0, XLSFileData.EOF_WORKSHEET.length);		
	}

	private void writeChart(SheetToGoFile stgFile, int curSheetIndex,
		int curChartIndex, DDataBuffer sourceRecBuffer, 
		DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException
	{
		int chartFormulaIndex = 0, seriesIndex = 0;
		// curChartIndex indexes this sheet's charts vector, whose elements must be ChartParts.
		Chart curChart = ((ChartPart) stgFile.mSheets[curSheetIndex].charts.elementAt(curChartIndex)).getChart();
		boolean inNumberCache = false, aChartFormulaDeleted = false;
		byte[][] chartFormulas = curChart.chartFormulas;
		boolean[] seriesDeleted = (boolean[]) null;
		
		if (curChart.chartType == null || curChart.chartType.series == null ||
			curChart.chartType.series.size() <= 0) 
		{
			// nothing to do...
		}
		else // there are valid series...
		{
			// Go through each series, checking for a deleted range:
			seriesDeleted = new boolean[curChart.chartType.series.size()];
			for (int i = 0; i < curChart.chartType.series.size(); i++)
			{
				int seriesFormulaIndex = -1;
				Series curSeries = (Series) curChart.chartType.series.elementAt(i);
				if (curSeries.valuesFormula != null && 
					curSeries.valuesFormula.formulaIndex > -1) 
				{
					seriesFormulaIndex = curSeries.valuesFormula.formulaIndex;
				}
				
				// A series with no values formula, or whose index is outside chartFormulas, is
				// never marked deleted.
				if (seriesFormulaIndex > -1 && seriesFormulaIndex < chartFormulas.length)
				{
					seriesDeleted[i] = formulaContainsRef(chartFormulas[seriesFormulaIndex]);
					if (seriesDeleted[i]) aChartFormulaDeleted = true;
				}
			}
		}
		
		int recId = mXLSInputBuffer.getBufferedRecType();
		int recSize = mXLSInputBuffer.getBufferedRecSize() + 4;
		if (recId != XLS_REC_BOFV8)
			throw new SheetToGoException("No chart data to write in writeChart()");
		
		transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);
		outer_loop: while (true)
		{	
			DDataBuffer buffer = mXLSInputBuffer.bufferNextRec();
			int nextRecId = mXLSInputBuffer.getBufferedRecType();
			recSize = mXLSInputBuffer.getBufferedRecSize() + 4;
			
			// chart AI special handling:
			if (nextRecId == 4177)
			{
				boolean aiHasFormula = writeChartAI(curSheetIndex,
					chartFormulas, chartFormulaIndex, buffer,
					destRecBuffer, outputBuffer);
				if (aiHasFormula) chartFormulaIndex++;
				continue outer_loop;
			}

			// chart new BOF (nested loop):
			if (nextRecId == XLS_REC_BOFV8)
			{
				buffer.skipBytes(2);
				int bofType = buffer.readShort();
				if (bofType == XLS_BOF_CHART)
				{	
					// Write the chart:
					writeChart(stgFile, curSheetIndex, mWrittenChartCount++, buffer, 
					           destRecBuffer, outputBuffer);
				}
				else
				{	
					// A non-chart. Continue pulling from the buffer until the EOF:
					transferUntilEOF(buffer, outputBuffer);
				}
				continue outer_loop;
			}
			
			// series index record: values cache of a deleted series starts here
			if (nextRecId == 4197)
			{
				// Number-cache rewriting turns on only when this record's first field is 1 and
				// some series was marked deleted. Any other value turns it off for the records
				// that follow.
				if (buffer.readUnsignedShort() == 1 && 
					aChartFormulaDeleted && seriesDeleted != null && seriesDeleted.length > 0)
				{
					inNumberCache = true;
				}
				else
				{
					inNumberCache = false;
				}
			}

			// SERIES record: a series whose range was deleted keeps a single value
			if (nextRecId == 4099)
			{
				// seriesIndex counts SERIES records in file order and is matched against the order
				// of chartType.series. A deleted series gets a 12-byte body: three fields copied,
				// the fourth set to 1 and two more copied, so 4 + 12 = 16 bytes are written.
				if (seriesDeleted != null && seriesIndex < seriesDeleted.length && 
					seriesDeleted[seriesIndex])
				{
					destRecBuffer.setPosition(0);
					destRecBuffer.writeShort(nextRecId);
					destRecBuffer.writeShort(12);
					destRecBuffer.writeShort(buffer.readUnsignedShort());
					destRecBuffer.writeShort(buffer.readUnsignedShort());
					destRecBuffer.writeShort(buffer.readUnsignedShort());
					destRecBuffer.writeShort(1);
					buffer.skipBytes(2);
					destRecBuffer.writeShort(buffer.readUnsignedShort());
					destRecBuffer.writeShort(buffer.readUnsignedShort());
					outputBuffer.write(destRecBuffer.getArray(), 0, 4 + 12);
					seriesIndex++;
					continue outer_loop;
				}
				else
				{
					seriesIndex++;
				}
			}
			
			// chart number cache <1> handling:
			if (inNumberCache && nextRecId == XLS_REC_NUMBER)
			{
				int row = buffer.readUnsignedShort();
				int col = buffer.readUnsignedShort();
				int ixfe = buffer.readUnsignedShort();
				// This skips the 8-byte cached value, which is replaced below.
				buffer.skipBytes(8);
				
				// The cache column is used as the series index. Records whose column is out of
				// range, or whose series is kept, fall through and are copied unchanged.
				if (col >= 0 && col < seriesDeleted.length && seriesDeleted[col])
				{
					// only the first cached value of a deleted series is kept, set to 1
					if (row == 0)
					{
						destRecBuffer.setPosition(0);
						destRecBuffer.writeShort(nextRecId);
						destRecBuffer.writeShort(recSize);
						destRecBuffer.writeShort(row);
						destRecBuffer.writeShort(col);
						destRecBuffer.writeShort(ixfe);
						destRecBuffer.writeDouble(1);
						outputBuffer.write(destRecBuffer.getArray(), 0, 4 + recSize); 
					}
					continue outer_loop;
				}
			}

			// chart EOF (end of chart - return):
			if (nextRecId == XLS_REC_EOF)
			{
				transferBufferedRec(buffer, recSize, outputBuffer);
				return;
			}
			
			// generic record transfer:
			transferBufferedRec(buffer, recSize, outputBuffer);
		}		
	}

	/**
	 * Resets the written chart count and the sheet drawing for the next sheet.
	 */
	private void prepareWriterForNextSheet()
	{
		// Chart numbering restarts for each sheet because chart indexes refer to that sheet's own
		// charts vector.
		mWrittenChartCount = 0;
		mSheetDrawing = null; // General worksheet (non-dialog, non-chart sheet)
		
		return;
	}	

	/**
	 * Writes a FONT record for every font format not yet in the file, based on
	 * the record of its parent format.
	 */
	private void writeNewFONTs(SheetToGoFile stgFile,
							   DDataBuffer sourceRecBuffer,
							   int[] parentFontRecs,
							   DDataBuffer destRecBuffer,
							   XLSOutputBuffer outputBuffer) throws IOException {
		
		// Used only to skip font index 4 in the loop below. When i reaches 4, the loop condition
		// increments it to 5 before the body runs, and the loop ends if 4 was the last index.
		final int MINIMUM_DEFINED_FONTS = 5;
		
		// The loop moves the input buffer to read parent records. The current record's start and
		// read offset are saved so lines 176-178 can restore them.
		int currentRecOffset = mXLSInputBuffer.getBufferedRecStart();
		int currentRecReadPos = mXLSInputBuffer.getFilePosition() - currentRecOffset;
		int startIndex = mXLSFileMap.fontRecCount;
		int endIndex = stgFile.mFontFormatCount - 1;
		
		// font index MINIMUM_DEFINED_FONTS - 1 is skipped
		for (int i = startIndex; i <= endIndex && (i != MINIMUM_DEFINED_FONTS - 1 || ++i <= endIndex); ++i) {
			FontFormat stgFormat = stgFile.mFontFormats[i];
			int intVal;
			
			// read the parent font record; some of its fields are copied
			mXLSInputBuffer.setFilePosition(parentFontRecs[stgFormat.parentFormatIndex]);
			DDataBuffer buffer = mXLSInputBuffer.bufferNextRec();
			
			destRecBuffer.setPosition(0);
			
			// record header and font height
			destRecBuffer.writeShort(XLS_REC_FONT);
			destRecBuffer.writeShort(-1);	// come back and write this later.			
			destRecBuffer.writeShort(stgFormat.height);
			
			buffer.skipBytes(2);	// ignore font height
			// The parent's attribute word is kept. Only four bits are overridden from faceFlags: 2
			// to 2, 4 to 8, 8 to 16, and 0x10 to 32.
			intVal = buffer.readShort();
			
			// font attribute flags
			if ((stgFormat.faceFlags & 2) != 0) 	
				intVal |= 2;
			else
				intVal &= ~2;
			
			if ((stgFormat.faceFlags & 4) != 0) 
				intVal |= 8;
			else
				intVal &= ~8;
			
			if ((stgFormat.faceFlags & 8) != 0)
				intVal |= 16;
			else
				intVal &= ~16;
			
			if ((stgFormat.faceFlags & 0x10) != 0)
				intVal |= 32;
			else
				intVal &= ~32;
			
			destRecBuffer.writeShort(intVal);
			
			// color index; 0x7FFF is kept when the color is still the default
			intVal = buffer.readShort();
			// 0x7FFF is kept only when the parent already has it and the new color is 0. Every
			// other case goes through a palette lookup.
			if (intVal == 0x7FFF && stgFormat.rgbColor == 0) {
				destRecBuffer.writeShort(intVal);
			} else {
				destRecBuffer.writeShort(getColorIndex(stgFile, stgFormat.rgbColor, false));
			}
			
			// weight: keep the parent's weight unless the bold flag changed
			intVal = buffer.readShort();
			// A parent weight of 700 or more counts as bold. For example, a parent at 800 stays
			// 800 with the bold flag set and becomes 400 without it. A parent at 400 becomes 700
			// only if the bold flag is set.
			if (intVal >= 700)
				destRecBuffer.writeShort((stgFormat.faceFlags & 1) != 0 ? intVal : 400);
			else
				destRecBuffer.writeShort((stgFormat.faceFlags & 1) != 0 ? 700 : intVal);
			
			// superscript/subscript
			intVal = 0;
			// If both flags are set, superscript wins.
			if ((stgFormat.faceFlags & 0x20) != 0)
				intVal = 1;
			else if ((stgFormat.faceFlags & 0x40) != 0)
				intVal = 2;
			
			destRecBuffer.writeShort(intVal);
			
			buffer.skipBytes(2);	// ignore the parent's superscript/subscript value
			
			// underline style
			intVal = 0;
			// The first underline flag set, in this order, decides the style.
			if ((stgFormat.faceFlags & 0x80) != 0)
				intVal = 1;
			else if ((stgFormat.faceFlags & 0x100) != 0)
				intVal = 2;
			else if ((stgFormat.faceFlags & 0x200) != 0)
				intVal = 0x21;
			else if ((stgFormat.faceFlags & 0x400) != 0)
				intVal = 0x22;
			
			destRecBuffer.writeByte(intVal);
			buffer.skipBytes(1);
		
			FontFamily stgFamily = stgFile.mFontFamilies[stgFormat.familyIndex];
			destRecBuffer.writeByte(stgFamily.lfFamily);
			destRecBuffer.writeByte(stgFamily.lfCharSet);
		
			destRecBuffer.writeByte(0);	// unused
			
			writeStringToCurrentRec(destRecBuffer, true, stgFamily.name.toCharArray());
		
			// parent format
			parentFontRecs[i] = parentFontRecs[stgFormat.parentFormatIndex];
			
			// finish up the data and write to file
			int recSize = destRecBuffer.getPosition();
			destRecBuffer.setPosition(2);
			destRecBuffer.writeShort(recSize - 4);	// set the record length
			destRecBuffer.setPosition(recSize);
			// Together with parentFontRecs[i] set above, this lets later fonts whose parent is i
			// read i's own parent record.
			mXLSFileMap.fontRecCount++;
			
			outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
		}
		
		// go back to the record that was being read
		mXLSInputBuffer.setFilePosition(currentRecOffset);
		// The record is buffered again and then skipped forward, so the caller keeps reading where
		// it left off.
		DDataBuffer temp = mXLSInputBuffer.bufferNextRec();
		temp.skipBytes(currentRecReadPos);
	}

	/**
	 * Writes a FORMAT record for every number format not yet in the file.
	 */
	private void writeNewFORMATs(SheetToGoFile stgFile,
				DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {
		
		int i, startIndex, endIndex, nextIFmt, strlen;
		
		startIndex = mXLSFileMap.assignedIFmtList.size();
		endIndex = stgFile.mNumberFormatCount - 1;
		
		// nothing to do if nothing to write
		if(endIndex<startIndex)
			return;
		
		// new format indexes start after the highest one already assigned
		nextIFmt = 0;
		// New indexes follow the highest one assigned; for example, {5, 164, 170} gives 171.
		for(i=0;i<startIndex;++i){
			if(mXLSFileMap.assignedIFmtList.elementAt(i) >= nextIFmt)
				nextIFmt = mXLSFileMap.assignedIFmtList.elementAt(i)+1;
		}

		// and never below 164
		nextIFmt = Math.max(nextIFmt, 164);
		
		destRecBuffer.setPosition(0);
		
		// Records are batched in destRecBuffer and flushed once 262 more bytes would reach 8228.
		for(i=startIndex;i<=endIndex;++i){
			// don't write off the end of the buffer if can't fit
			if (destRecBuffer.getPosition()+262 >= 8228) {
				// write the buffer and keep going
				outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
				destRecBuffer.setPosition(0);
			}
			destRecBuffer.writeShort(XLS_REC_FORMAT);
			destRecBuffer.writeShort(-1);	// go back, set it
			
			destRecBuffer.writeShort(nextIFmt);
			
			strlen = writeStringToCurrentRec(destRecBuffer, false, stgFile.mNumberFormats[i]);
			// Steps back over the string, the 2-byte format index and the 2-byte length slot to
			// patch the length. That length is strlen + 2; for example, a 10-byte string gives 12.
			// It only works if strlen is every byte the string write produced.
			destRecBuffer.setPosition(destRecBuffer.getPosition() - strlen - 4);
			destRecBuffer.writeShort(strlen+2);
			destRecBuffer.setPosition(destRecBuffer.getPosition() + strlen + 2);
			// Appended in order, so a format's position in assignedIFmtList matches its index in
			// mNumberFormats.
			mXLSFileMap.assignedIFmtList.addElement(nextIFmt++);	
			mXLSFileMap.fileBasedFormatList.addElement(1);
			mXLSFileMap.formatRecCount++;
		}
		// Set only when at least one FORMAT was written; the early return skips it.
		mXLSFileMap.bookRecFlags |= 2;
		outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
	}

	/**
	 * Writes an XF record for every cell format not yet in the file, based on
	 * the record of its parent format.
	 */
	private void writeNewXFs(SheetToGoFile stgFile, DDataBuffer sourceRecBuffer,
							 int[] parentXfRecs, DDataBuffer destRecBuffer,
							 XLSOutputBuffer outputBuffer) throws IOException {
		
		int i, currentRecOffset, currentRecReadPos;
		int startIndex, endIndex;
		int intVal;
		
		currentRecOffset = mXLSInputBuffer.getBufferedRecStart();
		currentRecReadPos = mXLSInputBuffer.getFilePosition() - currentRecOffset;
		startIndex = mXLSFileMap.xfRecCount;
		endIndex = stgFile.mCellFormatCount - 1;
		
		destRecBuffer.setPosition(0);

		// An XF record is always 24 bytes (4-byte header + 20), which is the flush margin here.
		for (i=startIndex; i<=endIndex; ++i) {
			// don't write off the end of the buffer if can't fit
		    if (destRecBuffer.getPosition()+24 >= 8228) {
				// write the buffer and keep going
				outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
				destRecBuffer.setPosition(0);
			}
						
			CellFormat stgFormat = stgFile.mCellFormats[i];
		
			// read the parent XF record; some of its fields are copied
			mXLSInputBuffer.setFilePosition(parentXfRecs[stgFormat.parentFormatIndex]);
			DDataBuffer buffer = mXLSInputBuffer.bufferNextRec();
			
			// record header
			destRecBuffer.writeShort(XLS_REC_XF);
			// The body is 2+2+2+2+2+2+2+4+2 = 20 bytes, matching the writes below.
			destRecBuffer.writeShort(20);
		
			// font index
			destRecBuffer.writeShort(stgFormat.fontFormatIndex);
		
			// number format index
			destRecBuffer.writeShort(mXLSFileMap.assignedIFmtList.elementAt(stgFormat.numberFormatIndex));
			
			// Keeps the source in step with the destination fields.
			buffer.skipBytes(4);	// skip font and number format index
		
			// Flags 1 and 2 keep their bit values; flag 0x20 maps to 8.
			intVal = buffer.readShort();
			
			if ((stgFormat.flags & CellFormat.LOCKED) != 0)
				intVal |= 1;
			else
				intVal &= ~1;
			
			if ((stgFormat.flags & CellFormat.HIDDEN) != 0)
				intVal |= 2;
			else
				intVal &= ~2;
			
			if ((stgFormat.flags & CellFormat.STRING_APOSTROPHE) != 0)
				intVal |= 8;
			else
				intVal &= ~8;
			
			destRecBuffer.writeShort(intVal);

			// alignment
			intVal = buffer.readShort() & ~7;
			
			// horizontal alignment
			intVal = (intVal | stgFormat.horizAlignment) & ~0x70;
			
			// vertical alignment
			intVal |= stgFormat.vertAlignment << 4;		
			
			// Bits 0-2 take horizAlignment and bits 4-6 take vertAlignment, keeping the parent's
			// other bits. Flag 4 then sets or clears the value 8.
			if ((stgFormat.flags & CellFormat.WRAP_TEXT) != 0)
				intVal |= 8;
			else
				intVal &= ~8;
         
			destRecBuffer.writeShort(intVal);

			// Only the value 16 is overridden, from flag 0x10.
			intVal = buffer.readShort();
			
			if ((stgFormat.flags & CellFormat.SHRINK_TO_FIT) != 0)
				intVal |= 16;
			else
				intVal &= ~16;
			destRecBuffer.writeShort(intVal);
		
			// copy cell borders
			destRecBuffer.writeShort(buffer.readShort());
			destRecBuffer.writeShort(buffer.readShort());
			
			int icvTopToFls = buffer.readInt();
			int icvForeBack = buffer.readUnsignedShort();
			int originalColorIndex = parseCellShading(icvTopToFls, icvForeBack);
			
			// if we match the color, it's safest to just copy everything.
			if (stgFormat.rgbShadeColor==stgFile.mPalette[originalColorIndex - 8]) {
				destRecBuffer.writeInt(icvTopToFls);
				destRecBuffer.writeShort(icvForeBack);
				
			} else {	// otherwise set a solid pattern with the new color
				// Keeps the low 26 bits and sets the top six bits to the value 1. The low 7 bits
				// of icvForeBack then take the new color index, which must fit in 7 bits.
				icvTopToFls = icvTopToFls & 0x03FFFFFF | 0x04000000;
				icvForeBack = icvForeBack & ~0x7F;
				icvForeBack = icvForeBack | getColorIndex(stgFile, stgFormat.rgbShadeColor, true);
				destRecBuffer.writeInt(icvTopToFls);
				destRecBuffer.writeShort(icvForeBack);
			}
			
			// A new format takes its parent's source record, so later formats naming it as parent
			// read that same record.
			parentXfRecs[i] = parentXfRecs[stgFormat.parentFormatIndex];
			mXLSFileMap.xfRecCount++;
		}
		
		outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
		
		// go back to the record that was being read
		mXLSInputBuffer.setFilePosition(currentRecOffset);
		DDataBuffer temp = mXLSInputBuffer.bufferNextRec();
		temp.skipBytes(currentRecReadPos);
	}

	private void writeBOUNDSHEETS(SheetToGoFile stgFile, DDataBuffer destRecBuffer,
								  XLSOutputBuffer outputBuffer, UpdateInfo updateInfo) throws IOException {
		
		int s, numSheets, recLen;
		
		numSheets = stgFile.mSheets.length;
		
		for (s = 0; s < numSheets; s++) {
			Sheet sheet = stgFile.mSheets[s];
			
			// header; start populating buffer with record data
			destRecBuffer.setPosition(0);
			destRecBuffer.writeShort(XLS_REC_BOUNDSHEET);
			destRecBuffer.writeShort(-1);	// come back and write this later.
			// The stream offset and file position are recorded so this record can be patched after
			// the sheets are written.
			destRecBuffer.writeInt(-1);		// come back and set the stream position later.
			destRecBuffer.writeShort(sheet.optionFlags);
			writeStringToCurrentRec(destRecBuffer, true, sheet.sheetName.toCharArray());
			
			// write the buffer record length back in.
			recLen = destRecBuffer.getPosition();
			destRecBuffer.setPosition(2);
			destRecBuffer.writeShort(recLen - 4);
			
			// remember where the record goes so it can be updated later
			updateInfo.boundsheetInfo.addElement(outputBuffer.getFilePosition());
			updateInfo.boundsheetStreamInfo.addElement(outputBuffer.getCurrentStreamPosition());
			updateInfo.boundsheetInfo.addElement(recLen);
			updateInfo.boundsheets.write(destRecBuffer.getArray(), 0, recLen);
			
			// Write to the output file.
			outputBuffer.write(destRecBuffer.getArray(), 0, recLen);
		}
	}

	private void writeSUPBOOK(SheetToGoFile stgFile, DDataBuffer sourceRecBuffer,
							  DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {
		
		// a self-referencing SUPBOOK is rewritten from the model
		if (mXLSInputBuffer.getBufferedRecSize() == 4) {
			// A 4-byte SUPBOOK whose second word is 1025 refers to this file.
			sourceRecBuffer.skipBytes(2);
			if (sourceRecBuffer.readShort() == 1025) {
				
				for (int sb = 0; sb < stgFile.mSupportingBookCount; sb++)
					if (stgFile.mSupportingBooks[sb].selfReferential) {
						// write it out and get out of here
						writeSUPBOOKSELF(stgFile.mSupportingBooks[sb], destRecBuffer, outputBuffer);
						return;
					}			
                
				// With no self-referential book in the model, nothing is written for this record.
				return;
			}
		} 

		// transfer what we got
		transferBufferedRec(sourceRecBuffer, mXLSInputBuffer.getBufferedRecSize() + 4, outputBuffer);
	}

	/**
	 * Writes a self-referencing SUPBOOK record: sheet count followed by 1025.
	 */
	private void writeSUPBOOKSELF(SupportingBook self, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {
		
		// A fixed 8-byte record: 4-byte header and 4 data bytes.
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(XLS_REC_SUPBOOK);
		destRecBuffer.writeShort(4);
		destRecBuffer.writeShort(self.sheetCount);
		destRecBuffer.writeShort(1025);
		
		outputBuffer.write(destRecBuffer.getArray(), 0, 8);
		mXLSFileMap.bookRecFlags |= 4;
	}

	private void writeEXTERNSHEET(SheetToGoFile stgFile, DDataBuffer destRecBuffer,
								  XLSOutputBuffer outputBuffer) throws IOException {
		
		int xsCount = stgFile.mExternSheetCount;
		ExternSheet[] xsArray = stgFile.mExternSheets;
		
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(XLS_REC_EXTERNSHEET);
		// 2 bytes for the count plus 6 per entry; for example, 3 entries give 20.
		destRecBuffer.writeShort(xsCount * 6 + 2);	// in this case, we know the length
		destRecBuffer.writeShort(xsCount);
		
		for (int i = 0; i < xsCount; i++) {
			destRecBuffer.writeShort(xsArray[i].supbookIndex);
			destRecBuffer.writeShort(xsArray[i].firstTabIndex);
			destRecBuffer.writeShort(xsArray[i].lastTabIndex);
		}

	 	outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
		mXLSFileMap.bookRecFlags |= 8;
	}

	private void writeNAME(SheetToGoFile stgFile, int nameIndex, DDataBuffer sourceRecBuffer,
						   DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {
		
		DefinedName name = stgFile.mDefinedNames[nameIndex];
		// The end of the record is taken before anything is read, so whatever follows the formula
		// can still be copied at the end.
		int sourceRecordEndPos = sourceRecBuffer.getPosition() + mXLSInputBuffer.getBufferedRecSize();
		
		int recordStructureFlags = sourceRecBuffer.readUnsignedShort();
		
		if ((recordStructureFlags & 0x1000) != 0) {	// copied unchanged
			transferBufferedRec(sourceRecBuffer, mXLSInputBuffer.getBufferedRecSize() + 4, outputBuffer);
			return;
		}
		
		// write the new record data to the buffer...
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(XLS_REC_NAME);
		destRecBuffer.writeShort(-1);	// come back and write this later.		
		
		// store the flags as they were before
		destRecBuffer.writeShort(recordStructureFlags);
		destRecBuffer.writeByte(sourceRecBuffer.readByte());	// keyboard shortcut byte
		
		int cchSource = sourceRecBuffer.readByte();
		destRecBuffer.writeByte(cchSource); // name length
		int cceSource = sourceRecBuffer.readUnsignedShort(); // formula length
		
		destRecBuffer.writeShort(-1);	// formula length, set below
		sourceRecBuffer.skipBytes(2);
		// The source's next two words are replaced: 0, then the sheet index below.
		destRecBuffer.writeShort(0);
		sourceRecBuffer.skipBytes(2);
		
		// sheet index: first tab of the name's EXTERNSHEET entry, one-based
		if (name.externSheetIndex == -1)
			destRecBuffer.writeShort(0);
		else
			destRecBuffer.writeShort(stgFile.mExternSheets[name.externSheetIndex].firstTabIndex + 1);
		
		destRecBuffer.writeByte(sourceRecBuffer.readByte());
		destRecBuffer.writeByte(sourceRecBuffer.readByte());
		destRecBuffer.writeByte(sourceRecBuffer.readByte());
		destRecBuffer.writeByte(sourceRecBuffer.readByte());
		
		// string option flags: bit 0 set means two bytes per character
		int grbitSource = sourceRecBuffer.readByte();
		int bytesToTransfer;
		// A two-byte-per-character name needs twice cchSource bytes; for example, 6 characters
		// need 12 bytes.
		if ((grbitSource & 1) != 0)
			bytesToTransfer = cchSource * 2;
		else
			bytesToTransfer = cchSource;
		destRecBuffer.writeByte(grbitSource);
		
		// copy the name
		int x;
		for (x = 0; x < bytesToTransfer; x++)
			destRecBuffer.writeByte(sourceRecBuffer.readByte());
		
		// the formula
		int cceWritten = 0;
		if (name.supported) {
			if (name.formula != null)
				cceWritten = writeFormula(-1, -1, -1, name.formula, true, destRecBuffer);
			// The source formula bytes are still skipped so the trailing bytes are read from the
			// right place.
			sourceRecBuffer.skipBytes(cceSource);	// never use source formula
		} else {
			// Unsupported names keep the source formula bytes and length unchanged.
			cceWritten = cceSource;
			for (x = 0; x < cceSource; x++)					// transfer without remapping
				destRecBuffer.writeByte(sourceRecBuffer.readByte());
		}
		
		// transfer the rest of the record (if any)
		int bytesLeft = sourceRecordEndPos - sourceRecBuffer.getPosition();
		for (x = 0; x < bytesLeft; x++)
			destRecBuffer.writeByte(sourceRecBuffer.readByte());
		
		// write the buffer back to the file
		int writtenSize = destRecBuffer.getPosition();
		destRecBuffer.setPosition(2);
		destRecBuffer.writeShort(writtenSize - 4);
		destRecBuffer.setPosition(8);
		// Formula length sits at offset 8: 4-byte header, 2 flag bytes, shortcut byte and name
		// length byte.
		destRecBuffer.writeShort(cceWritten);
		outputBuffer.write(destRecBuffer.getArray(), 0, writtenSize);
	}

	private boolean isNameSubrecord(int recId) {
		boolean subrecord = false;

		switch (recId) {
		// Only NAMECMT counts as a subrecord.
		case XLS_REC_NAMECMT:
			subrecord = true;
			break;
		}

		return subrecord;
	}

	private void writeMSODRAWINGGROUP(DDataBuffer sourceRecBuffer, int sourceRecLen, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {
		
		XLSDrawingGroup drawingGroup = mXLSFileMap.drawingGroup;
		OverflowBuffers overflowBuffers = new OverflowBuffers();

		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(XLS_REC_MSODRAWINGGROUP);
		destRecBuffer.writeShort(-1);	// come back and write this later.				
		
		do {
			// The drawing group writes at most 8224 data bytes into this record and puts the rest
			// into overflowBuffers. sourceRecLen includes the 4-byte header, so 4 is taken off.
			drawingGroup.writeMSODRAWINGGROUP(sourceRecBuffer, sourceRecLen - 4, destRecBuffer, 8224, overflowBuffers);
			
			int recordSize =  destRecBuffer.getPosition();
			
			destRecBuffer.setPosition(2);
			destRecBuffer.writeShort(recordSize - 4);
			outputBuffer.write(destRecBuffer.getArray(), 0, recordSize);

			// overflow data goes into CONTINUE records
			for (int i = 0; i < overflowBuffers.array.length; i++)
			{
				destRecBuffer.setPosition(0);
				destRecBuffer.writeShort(XLS_REC_CONTINUE);								
				
				overflowBuffers.array[i].setPosition(0);
				
				destRecBuffer.writeShort(overflowBuffers.array[i].getLength());
				destRecBuffer.write(overflowBuffers.array[i], overflowBuffers.array[i].getLength());

				outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
			}
			
			if (drawingGroup.isSuspended())
			{
				// A fresh set, so the CONTINUE records already written are not written again on
				// the next pass.
				overflowBuffers = new OverflowBuffers();
				
				sourceRecBuffer = mXLSInputBuffer.bufferNextRec();
				sourceRecLen = mXLSInputBuffer.getBufferedRecSize() + 4;
				int sourceRecType = mXLSInputBuffer.getBufferedRecType();
				
				// A suspended drawing group can only resume from an MSODRAWINGGROUP (235) or
				// CONTINUE (60) record; any other record ends the write with -2025. The resumed
				// output is a CONTINUE record whose length is patched after the next pass.
				if (sourceRecType == XLS_REC_MSODRAWINGGROUP || sourceRecType == XLS_REC_CONTINUE)
				{
					destRecBuffer.setPosition(0);
					destRecBuffer.writeShort(XLS_REC_CONTINUE);
					destRecBuffer.writeShort(-1);
				}
				else
				{
					throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
				}
			}
		} while (drawingGroup.isSuspended());
	}

	private void writeNewMSODRAWINGGROUP(DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {

		XLSDrawingGroup drawingGroup = mXLSFileMap.drawingGroup;

		if (drawingGroup != null)
		{		
			DDataBuffer sourceRecBuffer = new DDataBuffer(false);
			
			sourceRecBuffer.setData(XLSFileData.MSODRAWINGGROUP, XLSFileData.MSODRAWINGGROUP.length);
			sourceRecBuffer.setPosition(4);
			
			// The template's length includes its 4-byte header, matching the sourceRecLen
			// convention used when copying from the file.
			writeMSODRAWINGGROUP(sourceRecBuffer, sourceRecBuffer.getLength(), destRecBuffer, outputBuffer);
			mXLSFileMap.bookRecFlags |= 0x40;
		}
	}

	// -----------------------------------------------------------------------
	private void writeSST(DDataBuffer sourceRecBuffer, DDataBuffer destRecBuffer,
		XLSOutputBuffer outputBuffer)
		throws IOException
	{
		int recStart, recSize, recType;
		DDataBuffer buffer;
		int sstOffsetAdjustment = 0;
		destRecBuffer.setPosition(0);
		int iRec;
		// sstRecordLimits holds the start of each SST/CONTINUE record plus the end of the last, so
		// n limits describe n-1 records. With no limits the loop does not run and the adjustment
		// stays 0.
		for (iRec = 0; iRec < mXLSFileMap.sstRecordLimits.size() - 1; iRec++)
		{
			recStart = mXLSFileMap.sstRecordLimits.elementAt(iRec);
			recSize = mXLSFileMap.sstRecordLimits.elementAt(iRec + 1) - recStart;
			mXLSInputBuffer.setFilePosition(recStart);
			buffer = mXLSInputBuffer.bufferNextRec();
			// All SST positions kept in the file map are positions in the original file. The
			// difference between where the first SST record lands in the output and where it sat
			// originally shifts every one of them. For example, an SST that started at 5000 and
			// now starts at 5200 gives +200.
			if (iRec == 0)
				sstOffsetAdjustment = outputBuffer.getStreamSize() - recStart;
			recType = mXLSInputBuffer.getBufferedRecType();
			// The record size implied by the limits must match the header's data size plus its
			// 4-byte header. Otherwise the file map no longer describes this file.
			if (recSize != mXLSInputBuffer.getBufferedRecSize() + 4)
				throw new SheetToGoException(SheetToGoErrors.CORRUPTED_SST);
			if (recType != XLS_REC_SST && recType != XLS_REC_CONTINUE)
				throw new SheetToGoException(SheetToGoErrors.CORRUPTED_SST);
			// bufferNextRec leaves the position after the 4-byte header, and the copy must include
			// it.
			buffer.setPosition(buffer.getPosition() - 4);	// Back up to include rec type & size.
			destRecBuffer.setPosition(0);
			destRecBuffer.write(buffer.getArray(), buffer.getPosition(), recSize);
			buffer.setPosition(buffer.getPosition() + recSize);
			if (recType == XLS_REC_SST)
			{
				int stringUseCount, uniqueStringCount;
				destRecBuffer.setPosition(4);
				stringUseCount = destRecBuffer.readInt();
				uniqueStringCount = destRecBuffer.readInt();
				// The original unique count must agree with the strings the file map indexed, or
				// the offsets adjusted below would not line up.
				if (uniqueStringCount != mXLSFileMap.sstStringCount)
					throw new SheetToGoException(SheetToGoErrors.CORRUPTED_SST);
				stringUseCount += mXLSFileMap.userAddedStringCount;
				uniqueStringCount += mXLSFileMap.userAddedStringCount;
				destRecBuffer.setPosition(4);
				destRecBuffer.writeInt(stringUseCount);
				destRecBuffer.writeInt(uniqueStringCount);
			}
			destRecBuffer.setPosition(recSize);
			// The last record stays in destRecBuffer so that the new
			// strings are appended to it.
			if (iRec == mXLSFileMap.sstRecordLimits.size() - 2)
				break;
			outputBuffer.write(destRecBuffer.getArray(), 0, recSize);
		}
		// The new SST's limits are already output positions, which matches the zero adjustment
		// left by the skipped loop. destRecBuffer ends at 12, past the 8 data bytes.
		if (mXLSFileMap.sstRecordLimits.size() == 0)	// SST was missing in original.
		{
			// Make new, empty SST in destRecBuffer.
			destRecBuffer.setPosition(0);
			destRecBuffer.writeShort(XLS_REC_SST);
			destRecBuffer.writeShort(8);	// Empty SST data is 8 bytes.
			destRecBuffer.writeInt(mXLSFileMap.userAddedStringCount);
			destRecBuffer.writeInt(mXLSFileMap.userAddedStringCount);
			mXLSFileMap.sstRecordLimits.addElement(outputBuffer.getStreamSize());
			mXLSFileMap.sstRecordLimits.addElement(
				outputBuffer.getStreamSize() + destRecBuffer.getPosition());
		}
		// Need to adjust sstRecordLimits and sstStringOffsets by adjustment from
		// original XLS file.
		int i;
		for (i = 0; i < mXLSFileMap.sstRecordLimits.size(); i++)
			mXLSFileMap.sstRecordLimits.setElementAt(
				mXLSFileMap.sstRecordLimits.elementAt(i) + sstOffsetAdjustment, i);
		// This uses sstStringCount before the increments below, so only the original strings'
		// offsets are shifted. New strings get their offsets from writeStringToRec.
		for (i = 0; i < mXLSFileMap.sstStringCount; i++)
			mXLSFileMap.sstStringOffsets.setElementAt(
				mXLSFileMap.sstStringOffsets.elementAt(i) + sstOffsetAdjustment, i);
		// Add our new strings to this last SST record.
		int iString;
		for (iString = 0; iString < mXLSFileMap.userAddedStringCount; iString++)
		{
			writeStringToRec(destRecBuffer, 8224, false,
				mXLSFileMap.userAddedStrings[iString],
				iString == mXLSFileMap.userAddedStringCount - 1,
				mXLSFileMap.sstStringOffsets, mXLSFileMap.sstRecordLimits,
				outputBuffer);
			mXLSFileMap.sstStringCount++;
		}
		// With no new strings, nothing else writes the held-back last record. Otherwise it is left
		// to writeStringToRec, which is told which string is the last.
		if (mXLSFileMap.userAddedStringCount == 0)
			outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
		// Clearing the added strings keeps a later call from appending them a second time.
		mXLSFileMap.bookRecFlags |= 1;
		mXLSFileMap.userAddedStrings = new String[0];
		mXLSFileMap.userAddedStringCount = 0;
	}

	// -----------------------------------------------------------------------
	private void writeEXTSST(DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer)
		throws IOException
	{
		int sstStringCount = mXLSFileMap.sstStringCount;
		int stringsInBucket;
		// This aims at 8 strings per bucket, capped at 1027 buckets. For example, 100 strings give
		// 13 buckets of 8. 20000 strings give 1027 buckets of ceil(20000/1027) = 20.
		int numBuckets = Math.min(1024 + 3, (sstStringCount + 7) / 8);
		if (numBuckets > 0 && sstStringCount / numBuckets > 0xFFFF)
			numBuckets = sstStringCount / 0x10000;
		if (numBuckets > 0 && (sstStringCount + numBuckets - 1) / numBuckets > 8)
			stringsInBucket = (sstStringCount + numBuckets - 1) / numBuckets;
		else
			stringsInBucket = 8;
		// Each bucket takes 8 bytes (stream offset, offset within the record, reserved), plus the
		// 2-byte strings-per-bucket count.
		int recSize = numBuckets * 8 + 2;
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(XLS_REC_EXTSST);
		destRecBuffer.writeShort(recSize);
		destRecBuffer.writeShort(stringsInBucket);
		int i, ib, r, cb;
		for (i = 0; i < sstStringCount; i++)
		{
			if (i % stringsInBucket == 0)
			{
				// The top bit is cleared before the value is used as a stream offset.
				ib = mXLSFileMap.sstStringOffsets.elementAt(i) & 0x7FFFFFFF;
				for (r = 0; r < mXLSFileMap.sstRecordLimits.size() - 1; r++)
				{
					if (ib >= mXLSFileMap.sstRecordLimits.elementAt(r)
						&& ib < mXLSFileMap.sstRecordLimits.elementAt(r + 1))
						break;
				}
				if (r >= mXLSFileMap.sstRecordLimits.size() - 1)
					throw new SheetToGoException(SheetToGoErrors.CORRUPTED_SST);
				// The offset is measured from the record start, header included. A string at 5210
				// in a record starting at 5200 gives 10.
				cb = ib - mXLSFileMap.sstRecordLimits.elementAt(r);
				destRecBuffer.writeInt(ib);
				destRecBuffer.writeShort(cb);
				destRecBuffer.writeShort(0);
			}
		}
		// Fill out to record limit.
		while (destRecBuffer.getPosition() != (recSize + 4))
			destRecBuffer.writeByte(0);
		outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
	}

	// -----------------------------------------------------------------------
	private int writePlaceholderINDEX(SheetToGoFile stgFile, int sheetIndex,
		DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer)
		throws IOException
	{
		int firstUsedRow = 0;
		int firstUnusedRow = stgFile.mSheets[sheetIndex].lastRow + 1;
		// This is a ceiling division. A lastRow of 99 gives 100 rows, so 4 blocks and a 32-byte
		// record.
		int numRowBlocks = ((firstUnusedRow - firstUsedRow) +
			32 - 1) / 32;	// 32 rows per block.
		int recSize = 16 + (numRowBlocks * 4);
		int rb;
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(XLS_REC_INDEX);
  		destRecBuffer.writeShort(recSize);
		destRecBuffer.writeInt(0);
		destRecBuffer.writeInt(firstUsedRow);
		destRecBuffer.writeInt(firstUnusedRow);
		destRecBuffer.writeInt(0);
		for (rb = 0; rb < numRowBlocks; rb++)
			destRecBuffer.writeInt(0xFFFFFFFF);
		outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
		mXLSFileMap.sheetRecFlags[sheetIndex] |= 8;
		return numRowBlocks;
	}

	// -----------------------------------------------------------------------
	private void writeDEFAULTROWHEIGHT(SheetToGoFile stgFile, int sheetIndex,
		DDataBuffer sourceRecBuffer, DDataBuffer destRecBuffer,
		XLSOutputBuffer outputBuffer)
		throws IOException
	{
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(XLS_REC_DEFAULTROWHEIGHT);
		destRecBuffer.writeShort(4);	// Fixed size.
		// The flags are read before the height to follow the source record's order. Bits other
		// than 1 and 2 are kept from the original.
		int newRowDefaults = sourceRecBuffer.readUnsignedShort();
		// Use the rowFlags in sheets[] to over-ride rowFlags read in
		// from original XLS file.
		if ((stgFile.mSheets[sheetIndex].defaultRowFlags &
			0x40) == 0)
			newRowDefaults &= ~1;
		else
			newRowDefaults |= 1;
		if ((stgFile.mSheets[sheetIndex].defaultRowFlags &
			0x20) == 0)
			newRowDefaults &= ~2;
		else
			newRowDefaults |= 2;
		destRecBuffer.writeShort(newRowDefaults);
		// Skipping keeps sourceRecBuffer in step even though the sheet's height replaces the
		// original.
		sourceRecBuffer.skipBytes(2);	// Skip original default row height.
		destRecBuffer.writeShort(stgFile.mSheets[sheetIndex].defaultRowHeight);
		outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
		mXLSFileMap.sheetRecFlags[sheetIndex] |= 0x10;
	}

	// -----------------------------------------------------------------------
	private void writePROTECT(boolean isProtected, DDataBuffer destRecBuffer,
		XLSOutputBuffer outputBuffer)
		throws IOException
	{
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(XLS_REC_PROTECT);
		destRecBuffer.writeShort(2);	// Fixed size.
		destRecBuffer.writeShort(isProtected ? 1 : 0);
		outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
	}

	// -----------------------------------------------------------------------
	private void writeCOLINFOs(SheetToGoFile stgFile, int sheetIndex,
		DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer)
		throws IOException
	{
		DDataBuffer columnData = stgFile.mSheets[sheetIndex].columnFormatData;
		int[] columnRanges = stgFile.mSheets[sheetIndex].columnFormatRanges.getArray();
		// Range r covers columns columnRanges[r] through columnRanges[r+1]-1, so n boundaries give
		// n-1 ranges.
		int rangeCount = stgFile.mSheets[sheetIndex].columnFormatRanges.size() - 1;
		int coldxPrev = -1, ixfePrev = -1, grbitPrev = -1;
		Sheet sheet = stgFile.mSheets[sheetIndex];
		columnData.setPosition(0);
		destRecBuffer.setPosition(0);
		int coldx, ixfe, grbit;
		int r, colFirst, colLast;
		for (r = 0; r < rangeCount; r++)
		{
			colFirst = columnRanges[r];
			colLast = columnRanges[r + 1] - 1;
			if (colLast < colFirst)
				throw new SheetToGoException("Corrupt column data detected in writeCOLINFO()");
			if (colFirst >= SheetToGoFile.MAX_COLUMN_COUNT)
				break;
			// A range ending at the last column (255) is extended to 256.
			if (colLast == 0xFF)
				colLast++;
			// Each range consumes 6 bytes of columnData in order. That is why the bytes are read
			// even for ranges that are skipped or merged.
			coldx = columnData.readUnsignedShort();
			// The comparison happens on the unconverted twips width. coldxPrev starts at -1 and
			// coldx is unsigned, so the first range can never match.
			ixfe = columnData.readShort();
			grbit = columnData.readShort();
			// Don't spew out default-width columns.
			if (coldx == sheet.defaultColumnWidth
				&& ixfe == 15
				&& grbit == 0)
				coldxPrev = ixfePrev = grbitPrev = -1;	// Reset run compare.
			else if (coldx == coldxPrev && ixfe == ixfePrev && grbit == grbitPrev)
			{
				// If this column is equivalent to the last block, then
				// all we need do is increase the previous column extent.
				destRecBuffer.setPosition(destRecBuffer.getPosition() - 10);
				destRecBuffer.writeShort(colLast);
				destRecBuffer.skipBytes(8);
			}
			else
			{
				destRecBuffer.writeShort(XLS_REC_COLINFO);
				destRecBuffer.writeShort(12);	// Size of record data.
				destRecBuffer.writeShort(colFirst);
				destRecBuffer.writeShort(colLast);
				destRecBuffer.writeShort(twipsToChars256(coldx));
				destRecBuffer.writeShort(ixfe);
				destRecBuffer.writeShort(grbit);
				destRecBuffer.writeShort(0);
				coldxPrev = coldx;
				ixfePrev = ixfe;
				grbitPrev = grbit;
			}
		}
		if (destRecBuffer.getPosition() != 0)
			mXLSFileMap.sheetRecFlags[sheetIndex] |= 1;
		else
			mXLSFileMap.sheetRecFlags[sheetIndex] &= ~1;
		// The top bit of the sheet flags is always cleared here.
		mXLSFileMap.sheetRecFlags[sheetIndex] &= 0x7FFFFFFF;
		outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
	}

	// -----------------------------------------------------------------------
	private int writeROW(SheetToGoFile stgFile, int sheetIndex, int rowIndex,
		DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer)
		throws IOException
	{
		Sheet sheet = stgFile.mSheets[sheetIndex];
		IntVector rowFormatRanges = sheet.rowFormatRanges;
		DDataBuffer rowFormatData = sheet.rowFormatData;
		RowFormatPlex.seekRowData(rowFormatRanges, rowFormatData, rowIndex);
		int miyRw = rowFormatData.readShort();
		int ixfe = rowFormatData.readShort();
		int grbit = rowFormatData.readShort();
		// A low 12 bits of 0xFFF means the row has no XF of its own, so the XF field becomes 0.
		if ((ixfe & 0x0FFF) == 0x0FFF)	// If 0xFFF, means inheriting essentially default XF.
			ixfe &= ~0x0FFF;
		else
			grbit |= 0x80;	// Row has its own XF.
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(XLS_REC_ROW);
		destRecBuffer.writeShort(16);	// Fixed size.
		destRecBuffer.writeShort(rowIndex);
		destRecBuffer.writeShort(0);
		// This is one past the last used column.
		destRecBuffer.writeShort(sheet.lastDataColumn + 1);
		destRecBuffer.writeShort(miyRw);
		destRecBuffer.writeShort(0);
		destRecBuffer.writeShort(0);
		destRecBuffer.writeShort(grbit);
		destRecBuffer.writeShort(ixfe);
		outputBuffer.write(destRecBuffer.getArray(), 0, 20);
		// 4 bytes of header plus 16 bytes of data.
		return 20;
	}

	// -----------------------------------------------------------------------
	private int writeCELL(SheetToGoFile stgFile, Cell cell, DDataBuffer destRecBuffer,
		XLSOutputBuffer outputBuffer)
		throws IOException
	{
		int bytesWritten = 0;
		destRecBuffer.setPosition(0);
		if (cell.formulaIndex == -1)	// No formula.
		{
			switch (cell.type)
			{
				case Cell.VALUE_TYPE_BLANK:
					destRecBuffer.writeShort(XLS_REC_BLANK);
					destRecBuffer.writeShort(6);	// Fixed size.
					destRecBuffer.writeShort(cell.row);
					destRecBuffer.writeShort(cell.column);
					destRecBuffer.writeShort(cell.formatIndex);
					outputBuffer.write(destRecBuffer.getArray(), 0, 10);
					bytesWritten += 10;
					break;
				case Cell.VALUE_TYPE_STRING:
					destRecBuffer.writeShort(XLS_REC_LABELSST);
					destRecBuffer.writeShort(10);	// Fixed size.
					destRecBuffer.writeShort(cell.row);
					destRecBuffer.writeShort(cell.column);
					destRecBuffer.writeShort(cell.formatIndex);
					destRecBuffer.writeInt((int)cell.value);	// SST index.
					outputBuffer.write(destRecBuffer.getArray(), 0, 14);
					bytesWritten += 14;
					break;
				case Cell.VALUE_TYPE_DOUBLE:
					// If number happens to have only integer value and is
					// small enough to fit in RK format, write it out in
					// RK format.
					if ((cell.value - (int)cell.value == 0.0) &&
						(((int)cell.value << 2) >> 2) == (int)cell.value)
					{
						destRecBuffer.writeShort(XLS_REC_RK);
						destRecBuffer.writeShort(10);	// Fixed size.
						destRecBuffer.writeShort(cell.row);
						destRecBuffer.writeShort(cell.column);
						destRecBuffer.writeShort(cell.formatIndex);
						// Write value as 30-bit int, shifted up two; bit 1
						// marks it as an integer.
						destRecBuffer.writeInt(((int)cell.value << 2) + 2);
						outputBuffer.write(destRecBuffer.getArray(), 0, 14);
						bytesWritten += 14;
					}
					else // Write number out as double.
					{
						destRecBuffer.writeShort(XLS_REC_NUMBER);
						destRecBuffer.writeShort(14);	// Fixed size.
						destRecBuffer.writeShort(cell.row);
						destRecBuffer.writeShort(cell.column);
						destRecBuffer.writeShort(cell.formatIndex);
						destRecBuffer.writeDouble(cell.value);
						outputBuffer.write(destRecBuffer.getArray(), 0, 18);
						bytesWritten += 18;
					}
					break;
				case Cell.VALUE_TYPE_ERROR:
				case Cell.VALUE_TYPE_BOOL:
					destRecBuffer.writeShort(XLS_REC_BOOLERR);
					destRecBuffer.writeShort(8);	// Fixed size.
					destRecBuffer.writeShort(cell.row);
					destRecBuffer.writeShort(cell.column);
					destRecBuffer.writeShort(cell.formatIndex);
					// The second byte is 1 for type 4 and 0 for type 5. This matches the formula
					// result codes 2 and 1 used below for the same types.
					destRecBuffer.writeByte((int)cell.value);
					if (cell.type == Cell.VALUE_TYPE_ERROR)
						destRecBuffer.writeByte(1);
					else
						destRecBuffer.writeByte(0);
					outputBuffer.write(destRecBuffer.getArray(), 0, 12);
					bytesWritten += 12;
					break;
				default:
					throw new SheetToGoException("Invalid cell type in writeCELL()");
			}
		}
		else	// Cell has a formula.
		{
			boolean writeStringRec = false;
			// Record size unknown at this time. Will write below.
			destRecBuffer.writeShort(XLS_REC_FORMULA);
			// The size placeholder is patched once the formula length is known.
			destRecBuffer.writeShort(0xFFFF);
			destRecBuffer.writeShort(cell.row);
			destRecBuffer.writeShort(cell.column);
			destRecBuffer.writeShort(cell.formatIndex);
			switch (cell.type)
			{
				case Cell.VALUE_TYPE_BLANK:
					destRecBuffer.writeByte(3);
					destRecBuffer.writeByte(0);
					destRecBuffer.writeInt(0);
					// A trailing 0xFFFF marks the 8 result bytes as a non-numeric result rather
					// than a double.
					destRecBuffer.writeShort(0xFFFF);
					break;
				case Cell.VALUE_TYPE_STRING:
					destRecBuffer.writeByte(0);
					destRecBuffer.writeByte(0);
					destRecBuffer.writeInt(0);
					destRecBuffer.writeShort(0xFFFF);
					writeStringRec = true;
					break;
				case Cell.VALUE_TYPE_DOUBLE:
					destRecBuffer.writeDouble(cell.value);
					break;
				case Cell.VALUE_TYPE_ERROR:
					destRecBuffer.writeByte(2);
					destRecBuffer.writeByte(0);
					destRecBuffer.writeByte((int)cell.value);
					destRecBuffer.writeByte(0);
					destRecBuffer.writeShort(0);
					destRecBuffer.writeShort(0xFFFF);
					break;
				case Cell.VALUE_TYPE_BOOL:
					destRecBuffer.writeByte(1);
					destRecBuffer.writeByte(0);
					destRecBuffer.writeByte((int)cell.value);
					destRecBuffer.writeByte(0);
					destRecBuffer.writeShort(0);
					destRecBuffer.writeShort(0xFFFF);
					break;
				default:
					throw new SheetToGoException("Invalid cell type in writeCELL()");
			}
			destRecBuffer.writeShort(0);	// No flags.
			destRecBuffer.writeInt(0);		// No chn.
			// Output: ptg stream. Size written below.
			bytesWritten += 24;	// Size of fixed-size part of FORMULA record.
			bytesWritten += writeFormula(cell.sheet, cell.row, cell.column, stgFile.mFormulas[cell.formulaIndex],
				false, destRecBuffer);
			destRecBuffer.setPosition(2);
			// Now we know data size
			destRecBuffer.writeShort(bytesWritten - 4);
			outputBuffer.write(destRecBuffer.getArray(), 0, bytesWritten);
			if (writeStringRec)
			{
				int stringId = (int)cell.value;
				// Bit 31 must be set. The low 31 bits index formulaResultStrings, so 0x80000003
				// selects entry 3.
				if (((1<<31) & stringId) == 0)
					throw new SheetToGoException("Invalid formula result string in writeCELL()");
				destRecBuffer.setPosition(0);
				destRecBuffer.writeShort(XLS_REC_STRING);
				destRecBuffer.writeShort(0xFFFF);
				String value = mXLSFileMap.formulaResultStrings[((1<<31) - 1) & stringId];
				writeStringToRec(destRecBuffer, 8220, false, value, true, null, null,
					outputBuffer);
			}
		}
		return bytesWritten;
	}

	/**
	 * The formula data is converted to PTG data in the out buffer.
	 * The row and col are used as the origin in case any references are
	 * defined as relative.
	 */
	private int writeFormula(int sheet, int row, int col, byte[] formula, boolean isName, DDataBuffer outBuff) throws IOException
	{
		int formulaLength = formula.length;
		int outStartPosition = outBuff.getPosition();
		// setData points the shared buffer at the formula. Its own array is saved here and put
		// back once the ptg loop ends.
		byte[] reusableArray = mLocalFormulaBuffer.getArray();
		DDataBuffer stgFormula = mLocalFormulaBuffer;
		stgFormula.setData(formula, formulaLength);
		stgFormula.setPosition(0);

		int intVal, funcId, rwFirst, rwLast, grbitColFirst, grbitColLast, grbit, w;
		int i, basePtg, ptg;
		int funcParamCount;

		// This placeholder is overwritten with the real size once all ptgs are written. The size
		// counts only the ptg bytes: if the method writes 9 bytes in all, the size field holds 7.
		if (!isName) // buffer the size (names have no size field)
			outBuff.writeShort(-1);

		while( stgFormula.getPosition() < formulaLength ) {

			ptg = stgFormula.readByte();     // read the PTG
			// Folds the class bits so every class of a ptg maps to one base value: 0x44 becomes
			// 0x64 and then 0x24 (36), the same base as 0x24 and 0x64.
			basePtg = ( ptg & 0x40 ) > 0 ? ( ptg | 0x20 ) : ptg;
			basePtg &= 0x3F; // drop the class bits
			// The ptg byte is copied unchanged, class bits included, before its payload is
			// converted.
			outBuff.writeByte(ptg);

			switch( basePtg ) {
				case 23:    // string
					intVal = stgFormula.readUnsignedByte();
					mLocalStringBuffer.setLength(0);
					for( i = 0; i < intVal; i++  )
						mLocalStringBuffer.append( stgFormula.readChar() );
					writeStringToRec( outBuff, 8224, true, mLocalStringBuffer.toString(), false , null, null, null);
					break;

				case 25:    // attribute
					grbit = stgFormula.readUnsignedByte();
					w = stgFormula.readUnsignedShort();
					outBuff.writeByte(grbit);
					outBuff.writeShort(w);
					// With bit 1 clear, only attributes that have bit 0x10 or 0x40 set are
					// accepted. Optimized IF, CHOOSE and goto attributes are rejected.
					if ((grbit & 1) == 0) {
						if( ( grbit & 2 ) != 0 )
							throw new SheetToGoException("Detected an optimized IF in writeFormula()");
						if( ( grbit & 4 ) != 0 )
							throw new SheetToGoException("Detected an optimized CHOOSE in writeFormula()");
						if( ( grbit & 8 ) != 0 )
							throw new SheetToGoException("Detected a goto in writeFormula()");
						if( ( grbit & 0x10 ) == 0 && ( grbit & 0x40 ) == 0 )
							throw new SheetToGoException("Unsupported ptg in writeFormula()");
					}
					break;

				case 28: case 29:    // error, bool: 1-byte
					outBuff.writeByte(stgFormula.readByte());
					break;

				case 30:    // integer: 2-byte
					outBuff.writeShort(stgFormula.readUnsignedShort());
					break;

				case 31:    // number: 8-byte
					outBuff.writeDouble(stgFormula.readDouble());
					break;

				case 33:    // function
					funcId = stgFormula.readUnsignedShort();
					// The parameter count is consumed to keep the read position in step, but it is
					// not written.
					stgFormula.readUnsignedByte(); // param count is not written
					outBuff.writeShort(funcId);
					break;

				case 34:    // function with variable param count
					funcId = stgFormula.readUnsignedShort();
					funcParamCount = stgFormula.readUnsignedByte();
					// The output puts the parameter count before the function id, the reverse of
					// the input order.
					outBuff.writeByte(funcParamCount); // write param number
					outBuff.writeShort(funcId);
					break;

				case 35:    // name
					// The stored name index is written one higher, so 0 becomes 1, followed by a
					// zero short.
					outBuff.writeShort(stgFormula.readUnsignedShort() + 1);
					outBuff.writeShort(0);
					break;

				case 36: case 58:    // cell reference, 3D cell reference
					if ( basePtg == 58 )
						outBuff.writeShort(stgFormula.readShort()); // ixti

					// A stored reference is 9 bytes: a flag byte, a 4-byte row and a 4-byte
					// column. It is written as a 2-byte row and a 2-byte column, with the flags
					// folded into the column.
					mLocalCellRef.flags = stgFormula.readByte();
					mLocalCellRef.row = stgFormula.readInt();
					mLocalCellRef.col = stgFormula.readInt();
					reverseCellRefInfo(row, col, mLocalCellRef, isName);
					outBuff.writeShort(mLocalCellRef.row);
					outBuff.writeShort(mLocalCellRef.col);
					break;

				case 37: case 59:    // area, 3D area
					rwFirst = 0;
					rwLast = 0;
					grbitColFirst = 0;
					grbitColLast = 0;

					if ( basePtg == 59 )
						outBuff.writeShort( stgFormula.readShort()); // ixti

					for(i = 0; i < 2; i++) { // use a loop for the start & end ref's

						mLocalCellRef.flags = stgFormula.readUnsignedByte();
						mLocalCellRef.row = stgFormula.readInt( );
						mLocalCellRef.col = stgFormula.readInt( );
						reverseCellRefInfo(row, col, mLocalCellRef, isName);
						if (i == 0)
						{
							rwFirst = mLocalCellRef.row;
							grbitColFirst = mLocalCellRef.col;
						}
						else
						{
							rwLast = mLocalCellRef.row;
							grbitColLast = mLocalCellRef.col;
						}
					}
					
					// Output order is first row, last row, first column, last column, unlike the
					// input, which stores the two references one after the other.
					outBuff.writeShort(rwFirst);
					outBuff.writeShort(rwLast);
					outBuff.writeShort(grbitColFirst);
					outBuff.writeShort(grbitColLast);
					break;

				case 38: case 39: case 41: // optimized ptgMem's
					throw new SheetToGoException("ptgMem optimizations should not appear in writeFormula()");

				// The 9-byte stored reference is dropped and 4 zero bytes take its place. The area
				// forms below drop 18 bytes and write 8 zero bytes.
				case 42:    // reference error
					outBuff.fillBytes(0, 4);
					stgFormula.skipBytes(9);
					break;

				case 43:    // area error
					outBuff.fillBytes(0, 8);
					stgFormula.skipBytes(18);
					break;

				case 44: case 45:
					throw new SheetToGoException("Shared formulas should not appear in writeFormula()");

				case 57:    // external name
					outBuff.writeShort(stgFormula.readUnsignedShort());
					outBuff.writeShort(stgFormula.readUnsignedShort() + 1);
					outBuff.writeShort(0);
					break;

				case 60:    // 3D reference error
					outBuff.writeShort(stgFormula.readShort());
					outBuff.fillBytes(0, 4);
					stgFormula.skipBytes(9);
					break;

				case 61:    // 3D area error
					outBuff.writeShort(stgFormula.readShort());
					outBuff.fillBytes(0, 8);
					stgFormula.skipBytes(18);
					break;

				// Any other ptg is treated as having no payload, so only its byte, already
				// written, is kept.
				default:
					break;
			}
		}

		mLocalFormulaBuffer.setData(reusableArray, reusableArray.length);

		int outEndPosition = outBuff.getPosition();

		if (!isName) {
			int outFormulaLength = outEndPosition - outStartPosition - 2;
			outBuff.setPosition(outStartPosition);
			outBuff.writeShort(outFormulaLength); // write out the size
			outBuff.setPosition(outEndPosition);
		}
		// The return value includes the 2-byte size field when one was written.
		return outEndPosition - outStartPosition;
	}

	/**
	 * Scans the formula's ptgs and reports whether one of the
	 * reference error ptgs appears in it.
	 *
	 * @param formula An array of bytes that constitute the formula.
	 * @return boolean of whether or not such a ptg was found in the formula.
	 */
	private boolean formulaContainsRef( byte[] formula ) throws IOException {
		boolean hasRef = false;
		int formulaLength = formula.length;
		DDataBuffer stgFormula = mLocalFormulaBuffer;
		stgFormula.setData(formula, formulaLength);
		stgFormula.setPosition(0);
		// The skip sizes below must match the bytes writeFormula reads for each ptg, or the scan
		// loses its place. Ptgs 25, 33 and 34 each read 3 bytes, and 57 reads 4.
		while( stgFormula.getPosition() < formulaLength && !hasRef ) {
			int ptg = stgFormula.readByte();     // read the PTG
			int basePtg = ( ptg & 0x40 ) > 0 ? ( ptg | 0x20 ) : ptg;
			basePtg &= 0x3F; // drop the class bits
			switch( basePtg ) {
				case 23:
					int intVal = stgFormula.readUnsignedByte();
					stgFormula.skipBytes(intVal * 2);
					break;
				case 25:
				case 33:
				case 34:
					stgFormula.skipBytes(3);
					break;
				case 28:
				case 29:
					stgFormula.skipBytes(1);
					break;
				case 30:
					stgFormula.skipBytes(2);
					break;
				case 31:
					stgFormula.skipBytes(8);
					break;
				case 35:
					stgFormula.skipBytes(2);
					break;
				case 36: case 58:
					if ( basePtg == 58 )
						stgFormula.skipBytes(2); // ixti
					stgFormula.skipBytes(9);
					break;
				case 37: case 59:
					if ( basePtg == 59 )
						stgFormula.skipBytes(2); // ixti
					for( int i = 0; i < 2; i++ ) {
						stgFormula.skipBytes(9);
					}
					break;
				case 42: case 43:
				case 60: case 61:
					hasRef = true;
					break;
				case 57:
					stgFormula.skipBytes(4);
					break;
				default:
					break;
			}
		}
		return hasRef;
	}

	private void reverseCellRefInfo(int currRow, int currCol, CellRef ref, boolean shared)
	{
		int outCol;
		if (ref.colRelative())
		{
			// For names, relative offsets are kept as masked values: 8 bits for the column and 16
			// bits for the row. Otherwise the offset is added to the origin, so an offset of 2 at
			// column 3 gives 5.
			if (shared)
				outCol = ref.col&0xFF;
			else
				outCol = ref.col + currCol;
		}
		else
			outCol = ref.col;
		int outRow;
		if (ref.rowRelative())
		{
			if (shared)
				outRow = ref.row&0xFFFF;
			else
				outRow = ref.row + currRow;
		}
		else
			outRow = ref.row;
		// The relative tests have to run before flags is overwritten at the end. The relative bits
		// are packed into the column: 16384 if the column is relative and 32768 if the row is
		// relative. For example, column 5 with both relative is written as 0xC005.
		if(ref.colRelative())
			outCol |= 16384;
		if(ref.rowRelative())
			outCol |= 32768;

		ref.flags = -1;
		ref.row = outRow;
		ref.col = outCol;
	}

	private void writeDBCELL(int offsetToFirstRow, int rowCount, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException
	{
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(XLS_REC_DBCELL);
		// The record size is 4 + 2 * rowCount. With 3 rows the size is 10, the first row offset is
		// 40 and two zero shorts follow. With 0 rows only the 4-byte offset is written.
		destRecBuffer.writeShort(((rowCount * 2) + 4));
		destRecBuffer.writeInt(offsetToFirstRow);
		if (rowCount > 0)
			destRecBuffer.writeShort((rowCount - 1) * 20);		
		for (int c = 0; c < rowCount - 1; c++)
			destRecBuffer.writeShort(0);
		outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
	}

	private void writeRowBlocks(SheetToGoFile stgFile, int sheetIndex, int numRowBlocks, IntVector dbCellOffsets, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException
	{
		int firstRowInBlock = 0;
		// Rows are handled in blocks of 32 (0-31, 32-63, ...), with one DBCELL per block.
		int lastRowInBlock = firstRowInBlock + 32 - 1;
		int bytesWrittenInBlock = 0;
		int numRowRecsWritten = 0;
		
		IntVector dataRows = new IntVector();
		boolean rowHasData = false;
		boolean rowHasFormatting = false;
		
		int lastDataColumnForBlock = stgFile.mSheets[sheetIndex].lastDataColumn;
		CellIterator dataRowIterator = new CellIterator();
		CellIterator dataCellIterator = new CellIterator();
		
		dataRowIterator.init(stgFile, sheetIndex, firstRowInBlock, 0);
		int nextDataRow;
		if (stgFile.getNextRow(dataRowIterator))
			nextDataRow = dataRowIterator.currentCell.row;
		else
			nextDataRow = -1;

		for (int rb = 0; rb < numRowBlocks; rb++)
		{
			// Write the ROW records and collect the rows that hold data.
			for (int r = firstRowInBlock; r <= lastRowInBlock; r++)
			{
				// Check for row data or row formatting
				if (r == nextDataRow)
					rowHasData = true;
				else
					rowHasFormatting = checkRowForFormatting(stgFile, sheetIndex, r);

				// Write ROW record
				if (rowHasData || rowHasFormatting)
				{
					bytesWrittenInBlock += writeROW(stgFile, sheetIndex, r, destRecBuffer, outputBuffer);
					numRowRecsWritten++;
					if (rowHasData)
					{
						dataRows.addElement(r);
					}
					rowHasData = false;
					rowHasFormatting = false;
					// advance to next row w/ data
					if (r == nextDataRow)
					{
						if (stgFile.getNextRow(dataRowIterator))
							nextDataRow = dataRowIterator.currentCell.row;
						else
							nextDataRow = -1;
					}
				}
			}
			
			// Write CELL records
			if (dataRows.size() > 0)
			{
				int lastDataRowForBlock = dataRows.lastElement();
				// Cells are read from the first to the last data row of this block, across columns
				// 0 to the sheet's last data column.
				dataCellIterator.init(stgFile, sheetIndex, dataRows.elementAt(0), 0, 0, 0, lastDataRowForBlock, lastDataColumnForBlock);
				while(stgFile.getNextCell(dataCellIterator))
				{
					bytesWrittenInBlock += writeCELL(stgFile, dataCellIterator.currentCell, destRecBuffer, outputBuffer);
				}
			}

			// Write DBCELL (row and cell offset information)
			dbCellOffsets.addElement(outputBuffer.getStreamSize());
			writeDBCELL(bytesWrittenInBlock, numRowRecsWritten, destRecBuffer, outputBuffer);

			// Advance row block variables
			firstRowInBlock = lastRowInBlock + 1;
			lastRowInBlock = firstRowInBlock + 32 - 1;
			dataRows.setSize(0);
			numRowRecsWritten = 0;
			bytesWrittenInBlock = 0;
		}
		
		// UNSET the CELL TABLE flag
		mXLSFileMap.sheetRecFlags[sheetIndex] = mXLSFileMap.sheetRecFlags[sheetIndex] & 0xBFFFFFFF;
	}

	// a given row.
	private boolean checkRowForFormatting(SheetToGoFile stgFile, int sheetIndex, int rowIndex) throws IOException
	{
		boolean rowHasFormat = false;
		
        RowFormatPlex.seekRowData(stgFile.mSheets[sheetIndex].rowFormatRanges, 
        		stgFile.mSheets[sheetIndex].rowFormatData, rowIndex);
        // The reads must stay in this order: height, XF index, then flags. A row counts as
        // formatted if its height or flags differ from the sheet defaults, or if its XF index is
        // not 4095.
        int miyRw = stgFile.mSheets[sheetIndex].rowFormatData.readShort();
        int ixfe = stgFile.mSheets[sheetIndex].rowFormatData.readShort();
        int grbit = stgFile.mSheets[sheetIndex].rowFormatData.readShort();			
			
        if (miyRw != stgFile.mSheets[sheetIndex].defaultRowHeight)
        	rowHasFormat = true;
        else if (grbit != stgFile.mSheets[sheetIndex].defaultRowFlags)
        		rowHasFormat = true;
        else if (ixfe != 4095)
        		rowHasFormat = true;
        
        return rowHasFormat;
	}

	private void writeWINDOW1(SheetToGoFile stgFile, DDataBuffer sourceBuffer, DDataBuffer destBuffer, XLSOutputBuffer outputBuffer) throws IOException
	{
		destBuffer.setPosition(0);
		destBuffer.writeShort(XLS_REC_WINDOW1);
		// 18 = 10 copied bytes + active sheet + one copied short + selected-sheet count (forced to
		// 1) + one final copied short.
		destBuffer.writeShort(18);
		destBuffer.write(sourceBuffer.getArray(), sourceBuffer.getPosition(), 10);
		sourceBuffer.skipBytes(10);
		// Get current sheet	
		destBuffer.writeShort(stgFile.getActiveSheet());
		sourceBuffer.skipBytes(2);
		destBuffer.writeShort(sourceBuffer.readShort());
		destBuffer.writeShort(1); // sel sheets
		sourceBuffer.skipBytes(2);
		destBuffer.writeShort(sourceBuffer.readUnsignedShort());
		outputBuffer.write(destBuffer.getArray(), 0, destBuffer.getPosition());
	}

	private void writeMSODRAWING(SheetToGoFile stgFile, int s, DDataBuffer sourceRecBuffer, int sourceRecLen, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException
	{
		
		if (mSheetDrawing == null)
		{
			mSheetDrawing = getSheetDrawing( mXLSFileMap.sheetIds[s] );
		}

		// MSODRAWING header, the size is filled in when the record is written
		destRecBuffer.setPosition(0);
		// The size is -1 until writeBufferedMSODRAWINGToFile fills it in.
		destRecBuffer.writeShort(XLS_REC_MSODRAWING);
		destRecBuffer.writeShort(-1);
			
		mSheetDrawing.writeMSODRAWING(sourceRecBuffer, sourceRecLen - 4, destRecBuffer, stgFile.mSheets[s], mSheetIndexMap.elementAt(s), mDataMovements);
		
		// Write out destRecBuffer if data was written into it.
		int msoBytesWritten = destRecBuffer.getPosition() - 4;
		// The record is only written if something was added after the 4-byte header.
		if (msoBytesWritten > 0)
		{
			writeBufferedMSODRAWINGToFile(destRecBuffer, outputBuffer);
		}
	}

	private void writeNewMSODRAWING(SheetToGoFile stgFile, int sheetIndex, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException
	{
		mSheetDrawing = getSheetDrawing( mXLSFileMap.sheetIds[sheetIndex] );

		if (mSheetDrawing != null)
		{
			// Load data as existing MSODRAWING for incremental writing
			// of child data here.
			DDataBuffer sourceRecBuffer = new DDataBuffer(false);
			sourceRecBuffer.setData(XLSFileData.MSODRAWING, XLSFileData.MSODRAWING.length);
			// The template's 4-byte header is skipped. Its full length is passed on because
			// writeMSODRAWING subtracts the header itself.
			sourceRecBuffer.setPosition(4);
			
			writeMSODRAWING(stgFile, sheetIndex, sourceRecBuffer, sourceRecBuffer.getLength(), destRecBuffer, outputBuffer); 	
		}
	}

	private void writeMSODRAWINGAdditions(SheetToGoFile stgFile, int sheetIndex, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException
	{
		int objectId = -1;
		// Copying a note's original TXO moves the input buffer, so the current record start and
		// read offset are saved here to restore them afterwards.
		int currentFilePos = mXLSInputBuffer.getFilePosition();
		int currentRecOffset = mXLSInputBuffer.getBufferedRecStart();
		int currentRecReadPos = mXLSInputBuffer.getFilePosition() - currentRecOffset;
		
		// Check for any added objects available as data to write
		// return each available added objectId		
		if (mSheetDrawing == null)
		{
			writeNewMSODRAWING(stgFile, sheetIndex, destRecBuffer, outputBuffer);			
		}
		
		if (mSheetDrawing != null)
		{
			while (true)
			{
				// -1 both starts the search and signals that no added objects remain. Objects of
				// any type other than 0 or 25 are loaded but nothing is written for them.
				objectId = mSheetDrawing.loadNextAddedObject(objectId);

				// When no additional objects are available to write break out
				if (objectId == -1)
					break;
				
				switch (mSheetDrawing.getSuspendedClientObjectType())
				{
					case 0: // group
						writeMSODRAWINGGroupAddition(stgFile, sheetIndex, destRecBuffer, outputBuffer);
						break;
					case 25: // note
						writeMSODRAWINGCommentAddition(stgFile, sheetIndex, destRecBuffer, outputBuffer);
						break;
				}
			}
						
			// Write any delayed drawing writes.
			while (mSheetDrawing.hasDelayedWrites())
			{
				destRecBuffer.setPosition(0);
				// MSODRAWING header
				destRecBuffer.writeInt(-1);
				mSheetDrawing.writeDelays(destRecBuffer, 8224);
				writeBufferedMSODRAWINGToFile(destRecBuffer, outputBuffer);
			}
			
			// Restore the input position if it was moved
			if (mXLSInputBuffer.getFilePosition() != currentFilePos)
			{
				// The record is buffered again from its start, then the read position is skipped
				// forward to where it was.
				mXLSInputBuffer.setFilePosition(currentRecOffset);
				DDataBuffer sourceRecBuffer = mXLSInputBuffer.bufferNextRec();
				sourceRecBuffer.skipBytes(currentRecReadPos);
			}
		}
	}

	private void writeMSODRAWINGGroupAddition(SheetToGoFile stgFile, int sheetIndex, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException
	{
		// Append by writing
		destRecBuffer.setPosition(0);
		
		// Added Group MSODRAWING header
		destRecBuffer.writeInt(-1);
		
		// Added Group Data
		destRecBuffer.write(XLSFileData.MSODRAWING_GROUPSHAPE);
					
		mSheetDrawing.writeAddedObject(destRecBuffer, 4, destRecBuffer.getPosition() - 4, stgFile.mSheets[sheetIndex]);
		
		writeBufferedMSODRAWINGToFile(destRecBuffer, outputBuffer);
	}

	private void writeMSODRAWINGCommentAddition(SheetToGoFile stgFile, int sheetIndex, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException
	{
		DDataBuffer hardcodedData = new DDataBuffer(false);
		
		// Added Note MSODRAWING						
		destRecBuffer.setPosition(0);
		// The order matters: drawing part 1, OBJ, drawing part 2, then TXO.
		destRecBuffer.write(XLSFileData.MSODRAWING_NOTE_PART1);
		mSheetDrawing.writeAddedObject(destRecBuffer, 4, destRecBuffer.getPosition() - 4, stgFile.mSheets[sheetIndex]);
		writeBufferedMSODRAWINGToFile(destRecBuffer, outputBuffer);

		// Added Note OBJ
		writeNewOBJ(destRecBuffer, outputBuffer);
	
		// Added Note MSODRAWING
		destRecBuffer.setPosition(0);
		destRecBuffer.write(XLSFileData.MSODRAWING_NOTE_PART2);
		mSheetDrawing.writeAddedObject(destRecBuffer, 4, destRecBuffer.getPosition() - 4, stgFile.mSheets[sheetIndex]);
		writeBufferedMSODRAWINGToFile(destRecBuffer, outputBuffer);

		if (mSheetDrawing.getIsSuspendedClientObjectCopied())
		{
			// Use the original TXO record of the copied object
			mXLSInputBuffer.setFilePosition(mSheetDrawing.getSuspendedClientTextbox());
			DDataBuffer sourceRecBuffer = mXLSInputBuffer.bufferNextRec();
			
			// The copied object's textbox position must point at a record of type 438; any other
			// record type is rejected with -2025.
			if (mXLSInputBuffer.getBufferedRecType() != XLS_REC_TXO)
				throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
					
			// Write TXO	
			writeTXO(stgFile, sheetIndex, sourceRecBuffer, mXLSInputBuffer.getBufferedRecSize() + 4, destRecBuffer, outputBuffer);
		}
		else
		{
			// Use hard-coded TXO control data
			hardcodedData.setData(XLSFileData.NOTE_TXO, 0, XLSFileData.NOTE_TXO.length);
			hardcodedData.setPosition(4);
			
			// Write TXO
			writeTXO(stgFile, sheetIndex, hardcodedData, hardcodedData.getLength(), destRecBuffer, outputBuffer);
		}		
	}

	// has grown past 8224 bytes), filling in its record header.
	private void writeBufferedMSODRAWINGToFile(DDataBuffer bufferedRec, XLSOutputBuffer output) throws IOException
	{
		int bufferedRecSize = bufferedRec.getPosition();
		
		// Insert the correct record header.
		bufferedRec.setPosition(0);
		// While the drawing has written no more than 8224 bytes the record type is MSODRAWING; after that
		// it is CONTINUE. The size excludes the header, so a buffer position of 104 gives a size of 100.
		if (mSheetDrawing.getDrawingBytesWritten() <= 8224)
			bufferedRec.writeShort(XLS_REC_MSODRAWING);
		else
			bufferedRec.writeShort(XLS_REC_CONTINUE);
		// Write final record size
		bufferedRec.setPosition(2);
		bufferedRec.writeShort(bufferedRecSize - 4);
		
		// Write buffer to stream
		output.write(bufferedRec.getArray(), 0, bufferedRecSize);
	}

	private void writeMSODRAWINGSELECTION(DDataBuffer recBuffer, int recSize, XLSOutputBuffer outputBuffer) throws IOException
	{
		if (mSheetDrawing != null)
		{
		  // The selection record is dropped if no drawing is loaded or any shape has been deleted.
		  if (mSheetDrawing.getDeletedShapeCount() == 0)
				transferBufferedRec(recBuffer, recSize, outputBuffer);
		}
	}

	private void writeOBJ(DDataBuffer sourceRecBuffer, int recSize, XLSOutputBuffer outputBuffer) throws IOException
	{
		if (!mSheetDrawing.getIsSuspendedClientObjectDeleted())
		{
			// The object ID at offset 6 of the OBJ record must match
			// the suspended client object.
			sourceRecBuffer.skipBytes(6);
			int sourceObjectId = sourceRecBuffer.readShort();
			int expectedObjectId = mSheetDrawing.getSuspendedClientObjectId();
			if (sourceObjectId != expectedObjectId)
				throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING); 
						
			// Write OBJ record unmodified
			transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);
		}
		// This runs whether or not the object was deleted. A deleted object's OBJ record is simply
		// not written.
		mSheetDrawing.markSuspendedClientDataHandled();
	}

	// client data state from the drawing object.
	private void writeNewOBJ(DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer)
	throws IOException
	{
		// Get the ID of our pending object.
		int objectId = mSheetDrawing.getSuspendedClientObjectId();
		int objectType = mSheetDrawing.getSuspendedClientObjectType();
		
		// 25 is the comment object type
		if (objectType != 25)
			throw new SheetToGoException("Using note data with incorrect object in writeNewOBJ()");
		
		// copy constant OBJ data to output record
		destRecBuffer.setPosition(0);
		// The fixed NOTE_OBJ bytes form the record; bytes 8 to 11 are then overwritten, and
		// exactly NOTE_OBJ.length bytes are written out.
		destRecBuffer.write(XLSFileData.NOTE_OBJ);
		// copy object type and pending note objectId to OBJ output record
		destRecBuffer.setPosition(8);
		destRecBuffer.writeShort(objectType);
		destRecBuffer.writeShort(objectId);
		
		// Clear the drawing client data state.
		mSheetDrawing.markSuspendedClientDataHandled();
		
		// write new OBJ record
		outputBuffer.write(destRecBuffer.getArray(), 0, XLSFileData.NOTE_OBJ.length);
	}

	/*----------------------------------------------------------
	Method: writeIMDATA

	Copies an IMDATA record to the output, together with the
	CONTINUE records that follow it when its data is longer
	than the first record.
	----------------------------------------------------------*/
	private void writeIMDATA(
		DDataBuffer sourceRecBuffer,
		int recSize,
		XLSOutputBuffer outputBuffer)
	throws IOException
	{
		// Skip past the format and environment fields.
		sourceRecBuffer.skipBytes(4);
		
		// Now read the byte count of data into the IMDATA record.
		int lcb = sourceRecBuffer.readInt();
		
		// Copy the first IMDATA chunk.  Subtract 12 from the original
		// record size to remove the IMDATA header.
		int remainingRecBytes = recSize - 12;
		// recSize includes the 4-byte record header and the 8 bytes of IMDATA fields. For example,
		// recSize 100 leaves 88 data bytes here, and lcb 200 leaves 112 bytes to come from
		// CONTINUE records.
		transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);
		
		// if the total length of the data exceeds the length of the
		// first chunk, then keep reading records until reaching the end of
		// the CONTINUEs.
		while (lcb - remainingRecBytes > 0)
		{
			// Reduce lcb by the size of the chunk already handled.
			lcb -= remainingRecBytes;
			
			// Get the next consecutive CONTINUE record from the stream.
			DDataBuffer buffer = mXLSInputBuffer.bufferNextRec();
			
			// If we didn't find a CONTINUE (60) then the sizes are wrong.
			if (mXLSInputBuffer.getBufferedRecType() != XLS_REC_CONTINUE)
			{
				// Any record other than a CONTINUE before lcb is used up ends the export, so a
				// short or mislabelled chain is never partly copied.
				throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
			}
			
			// Update remainingRecBytes to the size of the CONTINUE we just got.
			remainingRecBytes = mXLSInputBuffer.getBufferedRecSize();
			
			// Copy to the output buffer, so we don't lose this data.
			transferBufferedRec(buffer, remainingRecBytes + 4, outputBuffer);
		} // while...
	}

	/**
	 * Handles the TXO of the drawing object that is waiting for its text box. A deleted object's
	 * TXO and CONTINUEs are read and dropped, which keeps the input positioned at the next record.
	 */
	private void writeTXO(
		SheetToGoFile stgFile,
		int sheetIndex,
		DDataBuffer sourceRecBuffer,
		int recSize,
		DDataBuffer destRecBuffer,
		XLSOutputBuffer outputBuffer)
	throws IOException
	{
		// Get the ID of our pending object.
		int objectId = mSheetDrawing.getSuspendedClientObjectId();
		int objectType = mSheetDrawing.getSuspendedClientObjectType();
		int noteCount = stgFile.mSheets[sheetIndex].noteCellRefs.length;
		int n;
		String newString = null;
		boolean simpleTransfer = true;
		NoteCellRef noteRef;
		
		if (mSheetDrawing.getIsSuspendedClientObjectDeleted())
		{
			// Let caller know we've taken care of the textbox,
			// but don't save any info since it has been deleted.
			mSheetDrawing.markSuspendedClientTextboxHandled();
			
			// Skip past the fields preceding the cchText member.
			sourceRecBuffer.skipBytes(10);
			
			// read cchText value, number of characters in the text
			int cchText = sourceRecBuffer.readUnsignedShort();
			
			// The text and its formatting are held in the following
			// continuation records, which are skipped here.
			if (cchText > 0)
				skipTXOCONTINUERecords(cchText, sourceRecBuffer, null);
		}
		else  // Not deleted
		{
			// 25 is the comment object type
			if (objectType == 25)
			{
				// Set our search key and find the associated NoteCellRef.
				mLocalNoteCellRef.objectId = make_noteRefId(mXLSFileMap.sheetIds[sheetIndex], objectId);
				// The search needs noteCellRefs sorted by the key that mNoteRefIdComparator
				// compares. mLocalNoteCellRef is shared search state, so these methods must not
				// run at the same time.
				n = Arrays.binarySearch(
						stgFile.mSheets[sheetIndex].noteCellRefs,
						mLocalNoteCellRef,
						mNoteRefIdComparator,
						0,
						noteCount);
				
				// If the NoteCellRef holds a new string, then we have new note
				// data to write, and we will throw away the original input TXO
				// and CONTINUE data.
				noteRef = stgFile.mSheets[sheetIndex].noteCellRefs[n];
				// Bit 0x20000000 marks a note whose text was replaced. Masking with 0xDFFFFFFF
				// clears only that bit, and the result indexes commentStrings.
				if ((noteRef.stringId & 0x20000000) != 0)
				{
					// Get the string for this comment.
					newString = mXLSFileMap.commentStrings[noteRef.stringId & 0xDFFFFFFF];
					simpleTransfer = false;
				}
			}
			// The offset is taken before the TXO is written, so it points at the start of the TXO
			// in the output.
			mSheetDrawing.setSuspendedClientTextbox(outputBuffer.getStreamSize());
			
			// Let caller know we've taken care of the textbox.
			mSheetDrawing.markSuspendedClientTextboxHandled();
			
			// Write out data for the TXO and its continuation records.
			if (simpleTransfer)
				writeTransferredTXO(sourceRecBuffer, recSize, outputBuffer);
			else	// write merged TXO
				writeMergedTXO(stgFile, sourceRecBuffer, newString, destRecBuffer, outputBuffer);
		} // else...
	}

	/**
	 * cchText must be read from the TXO itself because it decides how many text CONTINUEs follow
	 * and must be copied.
	 */
	private void writeTransferredTXO(DDataBuffer sourceRecBuffer, int recSize, XLSOutputBuffer outputBuffer)
	throws IOException
	{
		int cchText;
		
		// Skip past the fields preceding the cchText member.
		sourceRecBuffer.skipBytes(10);
		
		// read cchText value, number of characters in the text
		cchText = sourceRecBuffer.readUnsignedShort();
		
		// copy this record to the output record
		transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);
		
		// The text and its formatting are held in the following
		// continuation records, which are copied here.
		if (cchText > 0)
			skipTXOCONTINUERecords(cchText, sourceRecBuffer, outputBuffer);
	}

	/**
	 * Rebuilds the TXO for newString and replaces the original text and format CONTINUEs. The
	 * record body is 18 bytes: two copied shorts, six copied bytes, the text length, the format
	 * run length and four copied bytes.
	 */
	private void writeMergedTXO(SheetToGoFile stgFile, DDataBuffer sourceRecBuffer, String newString, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer)
	throws IOException
	{
		int x;
		int originalTextLength;
		
		// Copy the unchanged fields and rewrite the TXO for the new text.
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(XLS_REC_TXO);				// TXO ID
		destRecBuffer.writeShort(18);											// TXO size
		destRecBuffer.writeShort(sourceRecBuffer.readShort());
		destRecBuffer.writeShort(sourceRecBuffer.readShort());
		for (x = 0; x < 6; x++)
		{
			destRecBuffer.writeByte(sourceRecBuffer.readByte());
		}
		// Read the original text length and write the length of newString instead.
		originalTextLength = sourceRecBuffer.readShort();
		// originalTextLength is kept so the old CONTINUEs, which are the next input records, can
		// be skipped after the new ones are written.
		destRecBuffer.writeShort(newString.length());
		// The old run length no longer matches, because the format record is rebuilt from
		// newString.
		sourceRecBuffer.skipBytes(2);							// skip over the original formatting run length
		// If newString contains the "user name marker" then the formatting
		// holds an author run as well as a body run.
		if (newString.indexOf(NOTE_AUTHOR_MARKER) > 0)
		{
			// Three 8-byte runs (author, body, closing) give 24. This must use the same marker
			// test as writeNewTXOCONTINUE_Format, or the length stops matching the record it
			// writes.
			destRecBuffer.writeShort(24);
		}
		else
		{
			// One body run plus the closing run gives 16. An empty string gets no format record,
			// so the length is 0.
			if (newString.length() > 0)
				destRecBuffer.writeShort(16);
			else
				destRecBuffer.writeShort(0);
		}
		for (x = 0; x < 4; x++)
		{
			destRecBuffer.writeByte(sourceRecBuffer.readByte());
		}
		
		// copy this record to the output record
		outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
		
		// Write out text and format continue records if note contains non-0 length string.
		if (newString.length() > 0)
		{
			// Write the text CONTINUE record.
			writeNewTXOCONTINUE_Text(newString, destRecBuffer, outputBuffer);
			
			// Create and write a brand new formatting CONTINUE record.
			writeNewTXOCONTINUE_Format(stgFile, newString, destRecBuffer, outputBuffer);
		}
		
		// Skip over, and do not copy, the original text and format CONTINUE
		// records, since we wrote our own new ones above.
		if (originalTextLength > 0)
			skipTXOCONTINUERecords(originalTextLength, sourceRecBuffer, null);
	}

	/**
	 * Each CONTINUE holds at most 8224 data bytes, so a long string may be split over several
	 * records.
	 */
	private void writeNewTXOCONTINUE_Text(String string, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer)
	throws IOException
	{
		// Write our CONTINUE record header.
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(XLS_REC_CONTINUE);										// CONTINUE ID
		
		// Now write the new string to the record buffer, and write the record as well,
		// with at most 8224 bytes of data per record.
		writeStringToRec(
			destRecBuffer,
			8224,
			false,
			string,
			true,	// write all records
			null,
			null,
			outputBuffer);
	}

	private void writeNewTXOCONTINUE_Format(SheetToGoFile stgFile, String string, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer)
	throws IOException
	{
		int recLen;
		int authorEnd;
		int authorFont;
		int bodyFont;
		
		// Write our CONTINUE format record header.
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(XLS_REC_CONTINUE);										// CONTINUE ID
		// Patched with the real size once the runs are written.
		destRecBuffer.writeShort(-1);											// placeholder size
		
		// If there is no ":\n" "user name marker", then the string is formatted as one
		// body text run starting at char 0.
		//
		// If we do have the "user name marker", then the author text is formatted
		// with the author font, and the rest of the string with the body font.
		authorEnd = string.indexOf(NOTE_AUTHOR_MARKER);
		// For "Bob:\nHi", indexOf gives 3 and authorEnd becomes 4. The author run covers "Bob:",
		// the body run starts at 4, and the closing run is at 7.
		if (authorEnd > 0)
		{
			// Include the ':' of the marker in the author run.
			authorEnd++;
		}
		else	// no marker found
			authorEnd = 0;
		
		// Get the default author and body fonts we use in the run records.
		authorFont = getDefaultNoteAuthorFont(stgFile);
		bodyFont = getDefaultNoteBodyFont(stgFile);
		// If either default font is missing, both runs use font 0 so they stay consistent.
		if (authorFont == -1 || bodyFont == -1)
		{
			authorFont = bodyFont = 0;
		}
		
		// With no author, the only text run is the body run at position 0.
		if (authorEnd > 0)
		{
			// Write the author run, starting at the first character.
			destRecBuffer.writeShort(0);									// ich (author run pos in string)
			destRecBuffer.writeShort(authorFont);									// ifnt (author font index)
			destRecBuffer.writeInt(0);									// reserved
		}
		// Write the body run.
		destRecBuffer.writeShort(authorEnd);									// ich (body run pos in string)
		destRecBuffer.writeShort(bodyFont);										// ifnt (body font index)
		destRecBuffer.writeInt(0);										// reserved
		
		// Now write the closing run at the end of the string.
		destRecBuffer.writeShort(string.length());								// ich (end of string)
		destRecBuffer.writeShort(0);											// ifnt
		destRecBuffer.writeInt(0);												// reserved
		
		// fill in the record size and write the record
		recLen = destRecBuffer.getPosition();
		destRecBuffer.setPosition(2);														// record size loc
		// The size excludes the 4-byte header. With an author the record is 4 + 24 = 28 bytes, so
		// 24 is stored, which matches the TXO run length.
		destRecBuffer.writeShort(recLen - 4);
		
		outputBuffer.write(destRecBuffer.getArray(), 0, recLen);
	}

	/*----------------------------------------------------------
	Method: skipTXOCONTINUERecords

	Reads over the text CONTINUE records of a TXO until textLen
	characters have been consumed, then over the following
	formatting CONTINUE record.  The records are copied to
	outputBuffer when it is not null.
	----------------------------------------------------------*/
	private void skipTXOCONTINUERecords(
		int textLen,
		DDataBuffer sourceRecBuffer,
		XLSOutputBuffer outputBuffer)
	throws IOException
	{
		DDataBuffer buffer = null;
		int dataLength;
		int grbit;
		
		// Read text CONTINUE records, subtracting the number of
		// characters in each from textLen.
		for (;;)
		{
			// Get the next consecutive CONTINUE record from the stream.
			buffer = mXLSInputBuffer.bufferNextRec();
			
			// If we didn't find a CONTINUE (60) then the sizes are wrong.
			if (mXLSInputBuffer.getBufferedRecType() != XLS_REC_CONTINUE)
			{
				throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
			}
			
			// Remember the record's length.
			dataLength = mXLSInputBuffer.getBufferedRecSize();
			
			// Read the grbit byte; bit 0 set means the characters are 16-bit.
			grbit = buffer.readByte();
			// Each record's data begins with one grbit byte. For example, a size of 21 holds 20
			// 8-bit characters, or 10 16-bit characters when bit 0 is set.
			if ((grbit & 1) == 0)
				dataLength = (dataLength - 1);
			else
				dataLength = (dataLength - 1) / 2;
			
			// dataLength contains the number of characters in this CONTINUE.
			textLen -= dataLength;
			
			// copy this CONTINUE record to the output record
			if (outputBuffer != null)
				transferBufferedRec(buffer, mXLSInputBuffer.getBufferedRecSize() + 4, outputBuffer);
			
			// Break when we have used up all the text that the record declared it had.
			if (textLen <= 0)
				break;
		}
		
		// Then the formatting CONTINUE record, which is (possibly) copied without
		// alteration.
		buffer = mXLSInputBuffer.bufferNextRec();
		// Exactly one formatting CONTINUE follows the text. Skipping it keeps the input aligned
		// with the next record.
		if (mXLSInputBuffer.getBufferedRecType() != XLS_REC_CONTINUE)
		{
			throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
		}
		if (outputBuffer != null)
			transferBufferedRec(buffer, mXLSInputBuffer.getBufferedRecSize() + 4, outputBuffer);
	}

	/**
	 * Rewrites a NOTE from the input with the row and column held in stgFile. A note not found
	 * there is dropped, and the sheet's NOTE bookkeeping is updated to match.
	 */
	private void writeNOTE(
		SheetToGoFile stgFile,
		int sheetIndex,
		DDataBuffer sourceRecBuffer,
		int sourceRecSize,
		DDataBuffer destRecBuffer,
		XLSOutputBuffer outputBuffer)
	throws IOException
	{
		int n;
		int stgNoteCount = stgFile.mSheets[sheetIndex].noteCellRefs.length;
		int idObj;
		NoteCellRef stgNoteRef;
		int grbit;
		
		// The source row and column are skipped because the values from stgNoteRef replace them.
		sourceRecBuffer.skipBytes(4);
		grbit = sourceRecBuffer.readUnsignedShort();	// Get the flags
		idObj = sourceRecBuffer.readUnsignedShort();	// Get the object ID
		
		// Find the NoteCellRef by objectId.
		mLocalNoteCellRef.objectId = make_noteRefId(mXLSFileMap.sheetIds[sheetIndex], idObj);
		n = Arrays.binarySearch(
				stgFile.mSheets[sheetIndex].noteCellRefs,
				mLocalNoteCellRef,
				mNoteRefIdComparator,
				0,
				stgNoteCount);
		
		// The count and the 0x20 flag must stay in step with the NOTE records actually written, so
		// the flag is cleared when the last one is dropped.
		if (n < 0)
		{
			// Couldn't find it, so the note is dropped.
			
			// Lower this sheet's count of NOTE records.
			// If it decrements to zero, clear the flag.
			mXLSFileMap.sheetNoteRecCounts[sheetIndex]--;
			if (mXLSFileMap.sheetNoteRecCounts[sheetIndex] == 0)
			{
				// Remove the "has NOTE records" flag.
				mXLSFileMap.sheetRecFlags[sheetIndex] &= ~0x20;
			}
		}
		else  // Found in stgFile
		{
			// Rewrite the note record with the data we have.
			stgNoteRef = stgFile.mSheets[sheetIndex].noteCellRefs[n];
			
			// Record in the drawing model the object ID, the current
			// output stream offset, the note's row and col, and the
			// note's visibility flag bit.
			mSheetDrawing.setObjectNoteRecAssociation(
				idObj,
				outputBuffer.getStreamSize(),
				stgNoteRef.row,
				stgNoteRef.col,
				(grbit & 2) != 0);
			
			// Here, the only thing that we write out is the NOTE record.
			destRecBuffer.setPosition(0);
			// The stream size recorded just above is this NOTE's offset, since nothing is written
			// in between.
			destRecBuffer.writeShort(XLS_REC_NOTE);										// NOTE tag ID
			// sourceRecSize includes the header, so the copy keeps the same length. The 12 bytes
			// already handled are the 4-byte header plus the 8 bytes read.
			destRecBuffer.writeShort(sourceRecSize - 4);						// NOTE record size
			destRecBuffer.writeShort(stgNoteRef.row);							// Row
			destRecBuffer.writeShort(stgNoteRef.col);							// Col
			destRecBuffer.writeShort(grbit);									// Grbit flags for the NOTE
			destRecBuffer.writeShort(idObj);									// The ID of the note's object
			destRecBuffer.write(sourceRecBuffer, sourceRecSize - 12);			// Copy the rest of the source record
			
			// Write new NOTE record.
			outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
		}
	}

	/**
	 * Writes a NOTE for each comment object added to the drawing. Every added comment must have a
	 * NoteCellRef, or the export stops.
	 */
	private void writeNewNOTEs(
		SheetToGoFile stgFile,
		int sheetIndex,
		DDataBuffer destRecBuffer,
		XLSOutputBuffer outputBuffer)
	throws IOException
	{
		// Loop through all the "added" objects in our drawing model,
		// writing a NOTE record for each added comment.
		
		int idObj = -1;
		int n;
		int stgNoteCount = stgFile.mSheets[sheetIndex].noteCellRefs.length;
		NoteCellRef stgNoteRef;
		boolean isVisible;
		String authorName;
		int outputRecLen;
		int grbit;
		
		if (mSheetDrawing == null)
			return;
		
		// Loop through all added objects.
		for (;;)
		{
			idObj = mSheetDrawing.loadNextAddedObject(idObj);
			// loadNextAddedObject is started with -1 and returns -1 when no added objects remain.
			if (idObj == -1)
				return;
			// 25 is the comment object type
			if (mSheetDrawing.getSuspendedClientObjectType() != 25)
				continue;
			
			// Find the NoteCellRef by objectId and sheetIndex.
			mLocalNoteCellRef.objectId = make_noteRefId(mXLSFileMap.sheetIds[sheetIndex], idObj);
			n = Arrays.binarySearch(
					stgFile.mSheets[sheetIndex].noteCellRefs,
					mLocalNoteCellRef,
					mNoteRefIdComparator,
					0,
					stgNoteCount);
			if (n < 0)
			{
				throw new SheetToGoException("Can't find added comment in writeNewNOTEs()");
			}
			else  // Found in stgFile
			{
				// Write the note record with the data we have.
				stgNoteRef = stgFile.mSheets[sheetIndex].noteCellRefs[n];
				isVisible = mSheetDrawing.getObjectNoteRecIsVisible(idObj);
				// Visibility comes from the drawing model, because a new note has no source NOTE
				// grbit.
				mSheetDrawing.setObjectNoteRecAssociation(
					idObj,
					outputBuffer.getStreamSize(),
					stgNoteRef.row,
					stgNoteRef.col,
					isVisible);
				grbit = 0;
				if (isVisible)
				{
					grbit |= 2;
				}
				
				// Here, only write out the new NOTE record.
				destRecBuffer.setPosition(0);
				destRecBuffer.writeShort(XLS_REC_NOTE);									// NOTE tag ID
				destRecBuffer.writeShort(-1);									// placeholder, final record len
				destRecBuffer.writeShort(stgNoteRef.row);						// Row
				destRecBuffer.writeShort(stgNoteRef.col);						// Col
				destRecBuffer.writeShort(grbit);								// Visibility flag for the NOTE
				destRecBuffer.writeShort(idObj);								// The ID of the note's object
				
				// Without the replaced-text bit, a fixed default author name is written.
				if ((stgNoteRef.stringId & 0x20000000) == 0)
					authorName = "Documents To Go";
				else
					authorName = mXLSFileMap.commentUserNames[stgNoteRef.stringId & 0xDFFFFFFF];
				writeStringToCurrentRec(destRecBuffer, false, authorName.toCharArray());
				
				// Trailing zero byte after the author string.
				destRecBuffer.writeByte(0);
				
				// Fill in the record length and write the new NOTE record out.
				outputRecLen = destRecBuffer.getPosition();
				// Back-fills the length that was left as a placeholder: the total minus the 4-byte
				// header.
				destRecBuffer.setPosition(2);
				destRecBuffer.writeShort(outputRecLen - 4);
				outputBuffer.write(destRecBuffer.getArray(), 0, outputRecLen);
				
				// Mark this sheet as having NOTE records.
				mXLSFileMap.sheetRecFlags[sheetIndex] |= 0x20;
				
				// Increment this sheet's count of NOTE records
				mXLSFileMap.sheetNoteRecCounts[sheetIndex]++;
			}
		}
	}

	/**
	 * Copies WINDOW2 with its flags and top-left cell taken from the pane info. The body is 18
	 * bytes: grbit, row, column, then 4 + 2 + 2 + 4 bytes copied from the source.
	 */
	private void writeWINDOW2(
		SheetToGoFile stgFile,
		int sheetIndex,
		DDataBuffer sourceBuffer,
		DDataBuffer destBuffer,
		XLSOutputBuffer outputBuffer)
	throws IOException
	{
		// Create the new WINDOW2 record and write it
		// out to the output buffer.
		PaneInfo paneInfo = stgFile.mSheets[sheetIndex].paneInfo;
		int grbit;
		
		// Copy the WINDOW2 record, correcting the flags and the top row
		// and left column from the sheet's pane info.
		
		destBuffer.setPosition(0);
		destBuffer.writeShort(XLS_REC_WINDOW2);
		destBuffer.writeShort(18);
		
		grbit = sourceBuffer.readUnsignedShort();
		
		// When not split, set or clear the frozen flags according to the pane info.
		if (!paneInfo.isSplit)
		{
			// For split panes the source frozen bits are kept unchanged.
			if (paneInfo.isFrozen)
				grbit = ((grbit | 0x8) | 0x100);
			else
				grbit = ((grbit & ~0x8) & ~0x100);
		}
		// Set the selected flag only for the active sheet.
		if (sheetIndex == stgFile.getActiveSheet())
			grbit = grbit | 0x200;		// Active sheetIndex
		else
			grbit = grbit & ~0x200;
		
		// Write our modified grbit into the output record.
		destBuffer.writeShort(grbit);
		
		// Write the top row and left column shown in the window.
		if (paneInfo.isFrozen)
		{
			// Frozen rows case.
			if (paneInfo.visibleFrozenRowCount != 0)
				destBuffer.writeShort(paneInfo.topVisibleFrozenRow);
			else
				destBuffer.writeShort(paneInfo.topVisibleUnfrozenRow);
			// Frozen cols case.
			if (paneInfo.visibleFrozenColCount != 0)
				destBuffer.writeShort(paneInfo.leftVisibleFrozenCol);
			else
				destBuffer.writeShort(paneInfo.leftVisibleUnfrozenCol);
		}
		else if (paneInfo.isSplit)
		{
			// Split-pane case.
			destBuffer.writeShort(paneInfo.topVisibleUnfrozenRow);
			destBuffer.writeShort(paneInfo.leftVisibleUnfrozenCol);
		}
		else
		{
			// Non-frozen and non-split pane case.
			destBuffer.writeShort(paneInfo.topVisibleUnfrozenRow);
			destBuffer.writeShort(paneInfo.leftVisibleUnfrozenCol);
		}
		
		// The source row and column were replaced above and are skipped here, which keeps the
		// source aligned for the copied fields.
		sourceBuffer.skipBytes(4);									// Skip the source top row and left column
		destBuffer.writeInt(sourceBuffer.readInt());
		
		// Copy the remaining fields unchanged.
		destBuffer.writeShort(sourceBuffer.readShort());
		destBuffer.writeShort(sourceBuffer.readShort());
		
		destBuffer.writeInt(sourceBuffer.readInt());
		
		// Now let's write, finally.
		outputBuffer.write(destBuffer.getArray(), 0, destBuffer.getPosition());
	}

	/**
	 * Returns the active pane written, or -1 when the sheet is neither split nor frozen. In that
	 * case no PANE is written and flag 2 is cleared.
	 */
	private int writePANE(
		SheetToGoFile stgFile,
		int sheetIndex,
		DDataBuffer sourceBuffer,
		DDataBuffer destBuffer,
		XLSOutputBuffer outputBuffer)
	throws IOException
	{
		// Create the new PANE record and write it out to the output buffer.
		PaneInfo paneInfo = stgFile.mSheets[sheetIndex].paneInfo;
		int x;
		int y;
		int rwTop;
		int colLeft;
		int pnnAct;
		
		if ((paneInfo.isSplit) || (paneInfo.isFrozen))
		{
			// Read the source PANE, and correct any data which can possibly
			// differ based on user actions in the mobile application.
			x = sourceBuffer.readUnsignedShort();
			y = sourceBuffer.readUnsignedShort();
			rwTop = sourceBuffer.readUnsignedShort();
			colLeft = sourceBuffer.readUnsignedShort();
			pnnAct = sourceBuffer.readUnsignedShort();
			
			destBuffer.setPosition(0);
			destBuffer.writeShort(XLS_REC_PANE);									// PANE tag ID
			destBuffer.writeShort(10);									// PANE tag size
			// Frozen panes take their positions from the pane info;
			// split panes keep the source values.
			if (paneInfo.isFrozen)
			{
				// Frozen layouts come from the pane info; split layouts keep the source positions.
				destBuffer.writeShort(paneInfo.visibleFrozenColCount);
				destBuffer.writeShort(paneInfo.visibleFrozenRowCount);
				destBuffer.writeShort(paneInfo.topVisibleUnfrozenRow);
				destBuffer.writeShort(paneInfo.leftVisibleUnfrozenCol);
			}
			else
			{
				destBuffer.writeShort(x);
				destBuffer.writeShort(y);
				destBuffer.writeShort(rwTop);
				destBuffer.writeShort(colLeft);
			}
			
			// For frozen panes, derive the active pane from the frozen rows/columns.
			if (paneInfo.isFrozen)
			{
				// With no frozen rows the active pane is 1, with no frozen columns it is 2, and
				// with both it is 0.
				if (paneInfo.visibleFrozenRowCount == 0)
					pnnAct = 1;
				else if (paneInfo.visibleFrozenColCount == 0)
					pnnAct = 2;
				else
					pnnAct = 0;
			}
			
			// write the active pane.
			destBuffer.writeShort(pnnAct);
			
			outputBuffer.write(destBuffer.getArray(), 0, destBuffer.getPosition());
			
			// Mark this sheet as having a PANE record.
			mXLSFileMap.sheetRecFlags[sheetIndex] |= 2;
		}  // if ((PaneInfo.isSplit) || (PaneInfo.isFrozen))
		else
		{
			// No active pane
			pnnAct = -1;
			
			// No PANE record needed, so clear the sheet's PANE flag.
			mXLSFileMap.sheetRecFlags[sheetIndex] &= ~2;
		}
		return pnnAct;
	}

	private int writeNewPANE(
		SheetToGoFile stgFile,
		int sheetIndex,
		DDataBuffer destBuffer,
		XLSOutputBuffer outputBuffer)
	throws IOException
	{
		PaneInfo paneInfo = stgFile.mSheets[sheetIndex].paneInfo;
		// 3 is returned when the sheet is not frozen. Unlike writePANE, flag 2 is never cleared
		// here.
		int pnnAct = 3; // default when no PANE record is written
		
		if (paneInfo.isFrozen)
		{
			// Set the active pane based upon Frozen rows/columns
			if (paneInfo.visibleFrozenRowCount == 0)
				pnnAct = 1;
			else if (paneInfo.visibleFrozenColCount == 0)
				pnnAct = 2;
			else
				pnnAct = 0;
			
			// Write the PANE record from the pane info.
			destBuffer.setPosition(0);
			destBuffer.writeShort(XLS_REC_PANE);									// PANE tag ID
			destBuffer.writeShort(10);									// PANE tag size
			destBuffer.writeShort(paneInfo.visibleFrozenColCount);
			destBuffer.writeShort(paneInfo.visibleFrozenRowCount);
			destBuffer.writeShort(paneInfo.topVisibleUnfrozenRow);
			destBuffer.writeShort(paneInfo.leftVisibleUnfrozenCol);
			
			// finish writing the Pane record
			destBuffer.writeShort(pnnAct);
			
			outputBuffer.write(destBuffer.getArray(), 0, destBuffer.getPosition());
			
			// Mark this sheet as having a PANE record.
			mXLSFileMap.sheetRecFlags[sheetIndex] |= 2;
		}
		return pnnAct;
	}

	/**
	 * Builds one SELECTION per existing pane in the order 3, 1, 2, 0 and sends them out in a
	 * single write. Panes that cannot exist for the frozen counts are skipped.
	 */
	private void writeSELECTION(
		SheetToGoFile stgFile,
		int sheetIndex,
		int activePane,
		int numPanes,
		DDataBuffer destRecBuffer,
		XLSOutputBuffer outputBuffer)
	throws IOException
	{
		// Setup references for future use
		PaneInfo paneInfo = stgFile.mSheets[sheetIndex].paneInfo;
		CellRange selection = null;
		int nextPane = 0;
		
		destRecBuffer.setPosition(0);
		
		// Write out one SELECTION record per visible pane.
		
		// reset row/col extensions before we begin
		mLocalCellRange.rowExtension = 0;
		mLocalCellRange.columnExtension = 0;
		// Default to pane 3 when there is no active pane
		if (activePane == -1)
			activePane = 3;
		
		// Loop to write out as many SELECTION records as there are panes.
		for (int i = 0; i < numPanes; i++)
		{
			// Map the loop index to a pane number
			if (i == 0)
				nextPane = 3;
			else  if (i == 1)
				nextPane = 1;
			else  if (i == 2)
				nextPane = 2;
			else  if (i == 3)
				nextPane = 0;
			// Get the selection from the range that matches this pane.
			if (nextPane == activePane)
			{
				// The active pane uses the sheet's own selection.
				selection = stgFile.mSheets[sheetIndex].selection;
			}
			else if (nextPane == 3)
			{
				// Non-active panes reuse mLocalCellRange with zero extensions, so only the anchors
				// change between panes.
				mLocalCellRange.rowAnchor = (paneInfo.visibleFrozenRowCount != 0) ?
						paneInfo.topVisibleFrozenRow :
						paneInfo.topVisibleUnfrozenRow;
				mLocalCellRange.columnAnchor = (paneInfo.visibleFrozenColCount != 0) ?
						paneInfo.leftVisibleFrozenCol :
						paneInfo.leftVisibleUnfrozenCol;
				selection = mLocalCellRange;
			}
			else if (nextPane == 1)
			{
				// Pane 1 exists only when columns are frozen.
				if (paneInfo.visibleFrozenColCount == 0)
					continue;
				mLocalCellRange.rowAnchor = (paneInfo.visibleFrozenRowCount != 0) ?
						paneInfo.topVisibleFrozenRow :
						paneInfo.topVisibleUnfrozenRow;
				mLocalCellRange.columnAnchor = paneInfo.leftVisibleUnfrozenCol;
				selection = mLocalCellRange;
			}
			else if (nextPane == 2)
			{
				// Pane 2 exists only when rows are frozen.
				if (paneInfo.visibleFrozenRowCount == 0)
					continue;
				mLocalCellRange.rowAnchor = paneInfo.topVisibleUnfrozenRow;
				mLocalCellRange.columnAnchor = (paneInfo.visibleFrozenColCount != 0) ?
						paneInfo.leftVisibleFrozenCol :
						paneInfo.leftVisibleUnfrozenCol;
				selection = mLocalCellRange;
			}
			else if (nextPane == 0)
			{
				// Pane 0 needs both frozen rows and frozen columns.
				if (paneInfo.visibleFrozenRowCount == 0)
					continue;
				if (paneInfo.visibleFrozenColCount == 0)
					continue;
				mLocalCellRange.rowAnchor = paneInfo.topVisibleUnfrozenRow;
				mLocalCellRange.columnAnchor = paneInfo.leftVisibleUnfrozenCol;
				selection = mLocalCellRange;
			}
			
			// Write the SELECTION record for this pane.
			destRecBuffer.writeShort(XLS_REC_SELECTION);								// SELECTION tag ID
			// Body of 15 bytes: the pane number, anchor row and column, the active reference
			// index, the reference count, two rows, and two columns of one byte each.
			destRecBuffer.writeShort(15);								// SELECTION tag size
			destRecBuffer.writeByte(nextPane);							// Pane
			destRecBuffer.writeShort(selection.rowAnchor);				// Row Anchor
			destRecBuffer.writeShort(selection.columnAnchor);			// Column Anchor
			destRecBuffer.writeShort(0);								// Active reference index
			destRecBuffer.writeShort(1);								// Number of references
			destRecBuffer.writeShort(selection.top());					// Row one
			destRecBuffer.writeShort(selection.bottom());				// Row two
			destRecBuffer.writeByte(selection.left());					// Column one
			destRecBuffer.writeByte(selection.right());					// Column two
		}  // for (int i = 0; i < numPanes; i++)
		
		// Records build up after one position reset at the start. If numPanes is 0, nothing is
		// written.
		outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
	}

    private void transferCustomUserView(DDataBuffer sourceRecBuffer,
                                        XLSOutputBuffer outputBuffer)
            throws IOException {
        int recordType;
        int recordSize;

        recordType = mXLSInputBuffer.getBufferedRecType();
        // The record sizes used here include the 4-byte record header.
        recordSize = mXLSInputBuffer.getBufferedRecSize() + 4;

        //  the block has to start with a user view begin record
        if (recordType != XLS_REC_USERVIEWBEGIN) {
            throw new SheetToGoException("Invalid starting record in transferCustomUserView()");
        }

        for (;;) {
            //  end of block is the user view end
            if (recordType == XLS_REC_USERVIEWEND) {
                //  copy the user view end
                if (recordType == XLS_REC_USERVIEWEND) {
                    transferBufferedRec(sourceRecBuffer, recordSize, outputBuffer);
                }
                break;
            }

            transferBufferedRec(sourceRecBuffer, recordSize, outputBuffer);
            sourceRecBuffer = mXLSInputBuffer.bufferNextRec();
            recordType = mXLSInputBuffer.getBufferedRecType();
            recordSize = mXLSInputBuffer.getBufferedRecSize() + 4;

            //  reaching the end of the sheet means the user view block was never closed
            if (recordType == XLS_REC_EOF) {
                throw new SheetToGoException("Corrupt user view block in transferCustomUserView()");
            }
        }
    }

    private void writeMERGECELLS(Sheet sheet, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {
        int rangeIdx = 0;

        while (rangeIdx < sheet.mergedRangeCount) {
            //  at most 510 ranges go into one record
            int rangeIncr = Math.min(sheet.mergedRangeCount - rangeIdx, 510);
            int rangeLimit = rangeIdx + rangeIncr;

            //  write the start of the header information
            destRecBuffer.setPosition(0);
            destRecBuffer.writeShort(XLS_REC_MERGECELLS);                  //  record type
            destRecBuffer.writeShort(rangeIncr * 8 + 2);    //  record length
            destRecBuffer.writeShort(rangeIncr);            //  count of ranges in this record

            //  write the cell ranges
            while (rangeIdx < rangeLimit) {
                CellRange range = sheet.mergedRanges[rangeIdx];

                destRecBuffer.writeShort(range.top());
                destRecBuffer.writeShort(range.bottom());
                destRecBuffer.writeShort(range.left());
                destRecBuffer.writeShort(range.right());

                rangeIdx++;
            }

            //  write the record to the output stream.
            outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
        }
    }

    private int writeCONDFMT(int sheetIndex, DDataBuffer sourceRecBuffer, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {
        //  Returns -1 if the format was written, or the ID of the format if
        //  none of its areas survived the data movements and it was dropped.
        int deletionID = -1;
        int recordType = mXLSInputBuffer.getBufferedRecType();
        int rt = 0;
        int grbitFrt = 0;
        CellRange range12 = null;
        CellRange range = new CellRange();
        int origSheetIndex = mSheetIndexMap.elementAt(sheetIndex);
        int areaCount = 0;


        //  read the extra header of the 12 version of the record
        if (recordType == XLS_REC_CONDFMT12) {
            rt = sourceRecBuffer.readUnsignedShort();
            grbitFrt = sourceRecBuffer.readUnsignedShort();

            range12 = new CellRange();
            range12.rowAnchor = sourceRecBuffer.readUnsignedShort();
            range12.rowExtension = sourceRecBuffer.readUnsignedShort() - range12.rowAnchor;
            range12.columnAnchor = sourceRecBuffer.readUnsignedShort();
            range12.columnExtension = sourceRecBuffer.readUnsignedShort() - range12.columnAnchor;
            //  adjust range.  The result of the adjustment is ignored here.
            ExcelUtils.adjustCellRangeForDataMovements(origSheetIndex, range12, mDataMovements);
        }

        int formatCount = sourceRecBuffer.readUnsignedShort();
        int grbit = sourceRecBuffer.readUnsignedShort();
        range.rowAnchor = sourceRecBuffer.readUnsignedShort();
        range.rowExtension = sourceRecBuffer.readUnsignedShort() - range.rowAnchor;
        range.columnAnchor = sourceRecBuffer.readUnsignedShort();
        range.columnExtension = sourceRecBuffer.readUnsignedShort() - range.columnAnchor;
        //  adjust range.  The format is only written if the adjustment succeeds.
        if (ExcelUtils.adjustCellRangeForDataMovements(origSheetIndex, range, mDataMovements)) {
            //  write out the record info
            destRecBuffer.setPosition(0);
            //  recordType.
            destRecBuffer.writeShort(recordType);
            //  total length of the record.
            destRecBuffer.writeShort(0);
            if (recordType == XLS_REC_CONDFMT12) {
                destRecBuffer.writeShort(rt);
                destRecBuffer.writeShort(grbitFrt);
                destRecBuffer.writeShort(range12.top());
                destRecBuffer.writeShort(range12.bottom());
                destRecBuffer.writeShort(range12.left());
                destRecBuffer.writeShort(range12.right());
            }
            //  count of conditions.
            destRecBuffer.writeShort(formatCount);
            //  options.
            destRecBuffer.writeShort(grbit);
            //  range containing this condition.
            destRecBuffer.writeShort(range.top());
            destRecBuffer.writeShort(range.bottom());
            destRecBuffer.writeShort(range.left());
            destRecBuffer.writeShort(range.right());


            //  read in the remaining data from the buffer
            //  read the count of areas
            areaCount = sourceRecBuffer.readUnsignedShort();
            //  placeholder for the count of areas
            destRecBuffer.writeShort(0);

            //  start reading in and writing out the areas
            for (int i = 0; i < areaCount; i++) {
                //  read in the area
                range.rowAnchor = sourceRecBuffer.readUnsignedShort();
                range.rowExtension = sourceRecBuffer.readUnsignedShort() - range.rowAnchor;
                range.columnAnchor = sourceRecBuffer.readUnsignedShort();
                range.columnExtension = sourceRecBuffer.readUnsignedShort() - range.columnAnchor;

                if (ExcelUtils.adjustCellRangeForDataMovements(origSheetIndex, range, mDataMovements)) {
                    //  write the area out
                    destRecBuffer.writeShort(range.top());
                    destRecBuffer.writeShort(range.bottom());
                    destRecBuffer.writeShort(range.left());
                    destRecBuffer.writeShort(range.right());
                } else {
                    //  the area could not be adjusted, so it is dropped
                    areaCount--;
                    // Dropping an area lowers both the count and the index, so the next pass reads
                    // the following source area while areaCount ends as the number kept. With 3
                    // areas and the first dropped, all 3 are still read and areaCount ends at 2.
                    i--;
                }
            }
        }

        // This is also reached with areaCount 0 when the main range failed to adjust, because the
        // area list was then never read.
        if (areaCount > 0) {
            //  given that the areas are valid, then finish up the record and write it out
            int recordLen = destRecBuffer.getPosition() - 4;
            destRecBuffer.setPosition(2);
            destRecBuffer.writeShort(recordLen);
            //  write the count of areas
            destRecBuffer.setPosition(recordLen + 4 - ((areaCount * 8) + 2));
            destRecBuffer.writeShort(areaCount);
            //  restore the buffer position
            destRecBuffer.setPosition(recordLen + 4);
            outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
        } else {
            //  discard the rest of the records for this format rule.
            int followupRecordType;

            if (recordType == XLS_REC_CONDFMT12)
                followupRecordType = XLS_REC_CF12;
            else
                followupRecordType = XLS_REC_CF;

            // At most formatCount follow-up rule records belong to the dropped format. The first
            // record of another type is rewound so the caller still processes it.
            for (int i = 0; i < formatCount; i++) {
                mXLSInputBuffer.bufferNextRec();

                if (mXLSInputBuffer.getBufferedRecType() != followupRecordType) {
                    mXLSInputBuffer.setFilePosition(mXLSInputBuffer.getBufferedRecStart());
                    break;
                }
            }

            // The caller collects these IDs so that writeCFEX can drop the matching records.
            deletionID = grbit >> 1;
        }

        return deletionID;
    }

    private void writeCFEX(IntVector deletedFormats, DDataBuffer sourceRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {
        int fIsCF12;
        int nID;

        //  skip to the part with the ID
        sourceRecBuffer.skipBytes(12);
        //  read the header information.
        fIsCF12     = sourceRecBuffer.readInt();
        nID         = sourceRecBuffer.readUnsignedShort();

        if (deletedFormats.indexOf(nID) != -1) {
            //  if there are formulas, they need to be burned along with this record.
            if (fIsCF12 != 0) {
                // A negative count is treated as a single follow-up record.
                if (fIsCF12 < 0)
                    fIsCF12 = 1;

                // Follow-up records of type 2170 belong to the dropped format and are skipped too.
                // The first record of another type is rewound so it is processed normally.
                for (int i = 0; i < fIsCF12; i++) {
                    mXLSInputBuffer.bufferNextRec();

                    if (mXLSInputBuffer.getBufferedRecType() != XLS_REC_CF12) {
                        mXLSInputBuffer.setFilePosition(mXLSInputBuffer.getBufferedRecStart());
                        break;
                    }
                }
            }
        } else {
            //  the format is kept, so copy the record unchanged
            transferBufferedRec(sourceRecBuffer, mXLSInputBuffer.getBufferedRecSize() + 4, outputBuffer);
        }
    }

    private void writeProtectionFEATHEADR(Sheet sheet, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {
        int grbit = 0;
        // Only the low 28 bits are looked at, with bit 0 cleared. A value of 6 therefore also
        // matches when bit 0 or any of the top 4 bits was set.
        int currentFlags = (sheet.protectionFlags & 0x0FFFFFFF) & (~Sheet.PROT_FLAG_IS_PROTECTED);   //  ignore bit 0.

        //  no record is written when only the flags 2 and 4 are set
        if (currentFlags != 6) {
            destRecBuffer.setPosition(0);
            destRecBuffer.writeShort(XLS_REC_FEATHEADR);                     //  shared feature header.
            // 0x0017 is 23, the byte count of the fields written after the 4-byte header,
            // including the 4-byte grbit.
            destRecBuffer.writeShort(0x0017);                   //  record length
            destRecBuffer.writeShort(2151);                     //  isf
            destRecBuffer.writeShort(0);
            destRecBuffer.writeInt(0);                          //  reserved, must be zero
            destRecBuffer.writeInt(0);                          //  must be zero
            destRecBuffer.writeShort(2);                        //  enhanced protection
            destRecBuffer.writeByte(0x01);
            destRecBuffer.writeInt(0xFFFFFFFF);                 //  must be FFFFFFFF

            //  write the rgbHdrData
            if ((currentFlags & 0x4000) != 0)
                grbit |= 0x00000001;      //  allow editing objects

            if ((currentFlags & 0x8000) != 0)
                grbit |= 0x00000002;      //  allow editing scenarios

            if ((currentFlags & 0x8) != 0)
                grbit |= 0x00000004;      //  allow fmt cells

            if ((currentFlags & 0x10) != 0)
                grbit |= 0x00000008;      //  allow fmt col

            if ((currentFlags & 0x20) != 0)
                grbit |= 0x00000010;      //  allow fmt row

            if ((currentFlags & 0x40) != 0)
                grbit |= 0x00000020;      //  allow insert col

            if ((currentFlags & 0x80) != 0)
                grbit |= 0x00000040;      //  allow insert row

            if ((currentFlags & 0x100) != 0)
                grbit |= 0x00000080;      //  allow insert hyperlink

            if ((currentFlags & 0x200) != 0)
                grbit |= 0x00000100;      //  allow delete col

            if ((currentFlags & 0x400) != 0)
                grbit |= 0x00000200;      //  allow delete row

            if ((currentFlags & 0x2) != 0)
                grbit |= 0x00000400;      //  allow select locked cells

            if ((currentFlags & 0x800) != 0)
                grbit |= 0x00000800;      //  allow sort

            if ((currentFlags & 0x1000) != 0)
                grbit |= 0x00001000;      //  allow autofilter

            if ((currentFlags & 0x2000) != 0)
                grbit |= 0x00002000;      //  allow pivottables

            if ((currentFlags & 0x4) != 0)
                grbit |= 0x00004000;      //  allow select unlocked cells

            //  write out the protection bits
            destRecBuffer.writeInt(grbit);
            outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
        }
    }

    private int writeStringToCurrentRec(DDataBuffer destRecBuffer, boolean max255, char[] string) {
        int charCount = string.length;
        int result;
        int stringFlags = 0;
        int i;

        // Only the 1-byte count form truncates, at 255 characters. The 2-byte form writes every
        // character.
        if (max255) {
            charCount = Math.min(255, charCount);
            destRecBuffer.writeByte(charCount);
        } else {
            destRecBuffer.writeShort(charCount);
        }

        //  determine if there is a reason for a double-byte string
        for (i = 0; i < charCount; i++) {
            // A single character above 0xFF makes the whole string double-byte.
            if ((string[i] & 0xFF00) != 0) {
                stringFlags |= 0x01;
                break;
            }
        }

        //  write the string flags
        destRecBuffer.writeByte(stringFlags);

        //  write the string to the buffer
        if ((stringFlags & 0x01) != 0) {
            for (i = 0; i < charCount; i++) {
                destRecBuffer.writeChar(string[i]);
            }
        } else {
            for (i = 0; i < charCount; i++) {
                destRecBuffer.writeByte(string[i]);
            }
        }

        //  make sure that the record didn't overrun our stream.
        if (destRecBuffer.getPosition() >= 8228) {
            throw new SheetToGoException("String overruns current record in writesStringToCurrentRec()");
        }

        //  number of bytes written for the string.
        result = (max255 ? 1 : 2) + 1;

        if (stringFlags == 0)
            result += charCount;
        else
            result += charCount * 2;

        return result;
    }

    private void writeStringToRec(DDataBuffer destRecBuffer, final int maxRecDataSize, boolean max255, String string, boolean writeRec, IntVector stringOffsets, IntVector recordLimits, XLSOutputBuffer outputBuffer) throws IOException {
        int charCount = string.length();
        int charsThisRec;
        int charsWritten = 0;
        int minimumInitialSize;
        int stringFlags = 0;
        int stringStartPos;
        int i;
        int recSizeToWrite;

        if (max255) {
            charCount = Math.min(charCount, 255);
        }

        // This is the count field (1 or 2 bytes) plus the flags byte. The first character's width
        // is added below, so the header and at least one character always land in the same record.
        minimumInitialSize = (max255 ? 2 : 3);

        if (charCount > 0) {
            minimumInitialSize += (string.charAt(0) > 0xFF ? 2 : 1);
        }

        if (maxRecDataSize < minimumInitialSize) {
            throw new SheetToGoException("Invalid record size in appendStringToRec()");
        }

        //  start a CONTINUE record if the string header does not fit
        if ((destRecBuffer.getPosition() + minimumInitialSize) > (maxRecDataSize + 4)) {
            outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
            destRecBuffer.setPosition(0);
            destRecBuffer.writeShort(60);
            destRecBuffer.writeShort(0);

            if (recordLimits != null) {
                // The last limit becomes the end of the record just flushed, and a new limit is
                // opened at the data start of the CONTINUE record, 4 bytes past the stream size.
                recordLimits.setElementAt(outputBuffer.getStreamSize(), recordLimits.size() - 1);
                recordLimits.addElement(outputBuffer.getStreamSize() + destRecBuffer.getPosition());
            }
        }


        if (stringOffsets != null) {
            // This offset is absolute: the bytes already in the stream plus the string header's
            // position in this record.
            stringOffsets.addElement(outputBuffer.getStreamSize() + destRecBuffer.getPosition());
        }

        if (max255) {
            destRecBuffer.writeByte(charCount);
        } else {
            destRecBuffer.writeShort(charCount);
        }

        destRecBuffer.writeByte(stringFlags);

        while (charsWritten < charCount) {
            stringStartPos = destRecBuffer.getPosition();

            if (charsWritten < charCount) {
                //  switch to double-byte if a wide char falls into this record
                for (i = 0; (((charsWritten + i) < charCount) && ((destRecBuffer.getPosition() + i) < (maxRecDataSize + 4))); i++) {
                    if (string.charAt(charsWritten + i) > 0xFF)
                    {
                        stringFlags |= 0x01;
                        // The flags byte is always the last byte written before this loop, both
                        // after the string header and at the start of a CONTINUE record. Stepping
                        // back one byte rewrites it in place.
                        destRecBuffer.setPosition(destRecBuffer.getPosition() - 1);
                        destRecBuffer.writeByte(stringFlags);
                        break;
                    }
                }

                // This is the room left in bytes, halved for double-byte text. With 10 bytes left,
                // that allows 10 single-byte or 5 double-byte characters.
                charsThisRec = (maxRecDataSize + 4) - destRecBuffer.getPosition();

                if ((stringFlags & 0x01) != 0) {
                    charsThisRec >>= 1;     // divide by 2
                }

                charsThisRec = Math.min(charCount - charsWritten, charsThisRec);

                if ((stringFlags & 0x01) != 0) {
                    for (i = 0; i < charsThisRec; i++) {
                        destRecBuffer.writeShort(string.charAt(charsWritten++));
                    }
                } else {
                    for (i = 0; i < charsThisRec; i++)
                        destRecBuffer.writeByte(string.charAt(charsWritten++) & 0xFF);
                }
            }

            // This happens when the room left is too small for one character, such as 1 byte left
            // for double-byte text.
            if (destRecBuffer.getPosition() == stringStartPos) {
                //  infinite loop detection
                throw new SheetToGoException("Infinite loop detected in appendStringToRec()");
            }

            if (charsWritten < charCount)   //  more to write
            {
                recSizeToWrite = destRecBuffer.getPosition();
                destRecBuffer.setPosition(2);
                destRecBuffer.writeShort(recSizeToWrite - 4);
                outputBuffer.write(destRecBuffer.getArray(), 0, recSizeToWrite);

                destRecBuffer.setPosition(0);
                destRecBuffer.writeShort(60);
                destRecBuffer.writeShort(0);

                if (recordLimits != null) {
                    recordLimits.setElementAt(outputBuffer.getStreamSize(), recordLimits.size() - 1);
                    recordLimits.addElement(outputBuffer.getStreamSize() + destRecBuffer.getPosition());
                }

                // Each CONTINUE segment starts with its own flags byte and begins single-byte. The
                // scan above widens it again if needed.
                stringFlags = 0;
                destRecBuffer.writeByte(stringFlags);

                //  mark the string as split across records
                if (stringOffsets != null) {
                    // The top bit of the string's offset marks a string that is split across
                    // records.
                    stringOffsets.setElementAt(stringOffsets.elementAt(stringOffsets.size() - 1) | 0x80000000, stringOffsets.size() - 1);
                }
            }
        }

        recSizeToWrite = destRecBuffer.getPosition();
        destRecBuffer.setPosition(2);
        destRecBuffer.writeShort(recSizeToWrite - 4);
        // Unless writeRec is set, the record stays in the buffer with its length filled in, so the
        // caller can append to it.
        destRecBuffer.setPosition(recSizeToWrite);

        if (writeRec) {
            outputBuffer.write(destRecBuffer.getArray(), 0, recSizeToWrite);
            destRecBuffer.setPosition(0);

            if (recordLimits != null) {
                recordLimits.setElementAt(outputBuffer.getStreamSize(), recordLimits.size() - 1);
            }
        }
    }

    private boolean writeChartAI(int sheetIndex, byte[][] chartFormulas, int chartFormulaIndex, DDataBuffer sourceRecBuffer, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {
        int cceSource;
        byte[] newFormula;
        boolean hasFormula;

        //  write the record header.
        destRecBuffer.setPosition(0);
        destRecBuffer.writeShort(4177);
        // The length is written as a placeholder here and patched once the record size is known.
        destRecBuffer.writeShort(-1);

        //  copy the fields before the linked formula
        destRecBuffer.writeByte(sourceRecBuffer.readByte());
        destRecBuffer.writeByte(sourceRecBuffer.readByte());
        destRecBuffer.writeShort(sourceRecBuffer.readShort());
        destRecBuffer.writeShort(sourceRecBuffer.readShort());


        //  write the formula (and formula data, if any) from the chartFormulas passed in
        cceSource = sourceRecBuffer.readUnsignedShort();

        // With no replacement formulas at all, even an existing source formula is not copied and
        // the result is false.
        if (cceSource != 0 && chartFormulas.length > 0) {
            newFormula = chartFormulas[chartFormulaIndex];

            //  no new formula for this entry
            if (newFormula == null) {
                //  copy the original formula
                destRecBuffer.writeShort(cceSource);

                for (int i = 0; i < cceSource; i++)
                    destRecBuffer.writeByte(sourceRecBuffer.readByte());
            } else {
                writeFormula(sheetIndex, 0, 0, newFormula, false, destRecBuffer);
            }

            hasFormula = true;
        } else {
            //  no formula, nothing got written
            destRecBuffer.writeShort(0);
            hasFormula = false;
        }

        //  write the record to the output stream.
        int recSize = destRecBuffer.getPosition();
        destRecBuffer.setPosition(2);
        destRecBuffer.writeShort(recSize - 4);

        outputBuffer.write(destRecBuffer.getArray(), 0, recSize);

        // True only when a formula was written into the record.
        return hasFormula;
    }

    private void applyDrawingEdits(SheetToGoFile stgFile) {
        int numSheets = stgFile.mSheets.length;
        int numDrawings = mXLSFileMap.drawings.length;
        XLSDrawingGroup drawingGroup = mXLSFileMap.drawingGroup;

        //  If there is no drawing group but a sheet has notes,
        //  create the drawing group.
        int s;

        // A drawing group is created only when some sheet has notes. A file with no group and no
        // notes gets no drawing edits.
        if (drawingGroup == null) {
            for (s = 0; s < numSheets; s++) {
                if (stgFile.mSheets[s].noteCellRefs.length != 0) {
                    break;
                }
            }
            if (s < numSheets) {
                drawingGroup = createDrawingGroup();
            }
        }

        if (drawingGroup != null) {
            //  Apply edits to each sheet in the STG file...
            for (s = 0; s < numSheets; s++) {
                applyDrawingEditsToSheet(drawingGroup, stgFile, s);
            }

            //  Drawings of deleted sheets are deleted.
            for (int d = numDrawings - 1; d >= 0; d--) {
                if (mXLSFileMap.drawings[d].getIsSheetDeleted()) {
                    deleteDrawing(drawingGroup, mXLSFileMap.drawings[d]);
                }
            }

            //  Process the drawing group records within the drawing group object.
            drawingGroup.prepareForWrite();
        }

        //  Sort the array of note refs.
        sortSTGNoteRefsById(stgFile);
    }

    private XLSDrawing applyDrawingEditsToSheet(XLSDrawingGroup groupDrawing, SheetToGoFile stgFile, int sheetIndex) {
        int sheetId = mXLSFileMap.sheetIds[sheetIndex];
        int stgNoteCount = stgFile.mSheets[sheetIndex].noteCellRefs.length;
        int rawNoteDrawingSize = XLSFileData.MSODRAWING_NOTE_SIZE - 8;
        int o;
        XLSDrawing drawing = getSheetDrawing(sheetId);

        //  If there is no drawing for this sheet and this sheet has notes in it,
        //  create a drawing for the sheet.
        if (drawing == null) {
            // Drawing stays null only when the sheet has no notes, in which case the loop below
            // does not run and never touches it.
            if (stgNoteCount > 0) {
                drawing = createDrawing(groupDrawing, stgFile, sheetIndex);
            }
        }

        //  For every note ref,
        //  Add/Copy or keep the existing note.
        for (int n = 0; n < stgNoteCount; n++) {
            NoteCellRef stgNoteRef = stgFile.mSheets[sheetIndex].noteCellRefs[n];

            //  If this note is new,
            if (stgNoteRef.objectId == -1) {
                //  Add a new object for this note.
                o = drawing.addObject(25, rawNoteDrawingSize, stgNoteRef.row, stgNoteRef.col);

                //  Create the unique note ref id for this note.
                stgNoteRef.objectId = make_noteRefId(sheetId, o);
            }
            //  Else, if this note was copied,
            else if (isNoteCopied(stgNoteRef, sheetIndex, sheetId, drawing)) {
                //  Copy the object for this note.
                o = noteRefId_to_xlsId(stgNoteRef.objectId);
                XLSDrawing originalXlsDrawing = getSheetDrawing(noteRefId_to_sheetId(stgNoteRef.objectId));
                // copyObject returns an id local to the drawing, which is then combined with this
                // sheet's id.
                stgNoteRef.objectId = drawing.copyObject(originalXlsDrawing, o, 25, rawNoteDrawingSize, stgNoteRef.row, stgNoteRef.col);
                stgNoteRef.objectId = make_noteRefId(sheetId, stgNoteRef.objectId);
            }
            //  Else,
            else {
                //  Keep the existing object.
                drawing.saveObject(noteRefId_to_xlsId(stgNoteRef.objectId));
            }
        }

        if (drawing != null) {
            drawing.prepareForWrite(groupDrawing);
        }

        return drawing;
    }

    private void finalizeDrawingEdits(SheetToGoFile stgFile) {
        XLSDrawingGroup drawingGroup = mXLSFileMap.drawingGroup;
        int numDrawings = mXLSFileMap.drawings.length;
        int d;

        // The group finishes writing before the per-sheet drawings.
        if (drawingGroup != null) {
            drawingGroup.finishWrite();
        }

        //  Finish writing out each drawing, except for drawings of deleted sheets.
        for (d = 0; d < numDrawings; d++) {
            XLSDrawing drawing = mXLSFileMap.drawings[d];

            if (!drawing.getIsSheetDeleted()) {
                drawing.finishWrite();
            }
        }

        //  Sort the array of note refs.
        sortSTGNoteRefsByLocation(stgFile);
    }

    private boolean isNoteCopied(NoteCellRef stgNoteRef, int sheetIndex, int sheetId, XLSDrawing xlsDrawing) {
        boolean result;
        int originalSheet;
        int originalRow;
        int originalColumn;

        //  If the object reference id does not match our sheet id, then the object was moved or copied...
        if (sheetId != noteRefId_to_sheetId(stgNoteRef.objectId)) {
            result = true;
        } else {
            //  Recover the original row and col from the original note.
            originalSheet = mSheetIndexMap.elementAt(sheetIndex);
            originalRow = xlsDrawing.getObjectNoteRecRow(noteRefId_to_xlsId(stgNoteRef.objectId));
            originalColumn = xlsDrawing.getObjectNoteRecColumn(noteRefId_to_xlsId(stgNoteRef.objectId));

            //  Result is false only if the adjusted original row and column match the present row and column.
            result = stgNoteRef.row != ExcelUtils.adjustRowForDataMovements(originalSheet, originalRow, mDataMovements) ||
                    stgNoteRef.col != ExcelUtils.adjustColumnForDataMovements(originalSheet, originalColumn, mDataMovements);
        }
        return result;
    }

    private void sortSTGNoteRefsById(SheetToGoFile stgFile) {
        int sheetCount = stgFile.mSheets.length;
        int s;

        //  for each sheet,
        for (s = 0; s < sheetCount; s++) {
            //  Sort the note refs on the sheet by id.
            if (stgFile.mSheets[s].noteCellRefs.length > 0) {
                Arrays.sort(stgFile.mSheets[s].noteCellRefs, mNoteRefIdComparator);
            }
        }
    }

        //sorts the STG note refs of each sheet by their cell location
        private void sortSTGNoteRefsByLocation (SheetToGoFile stgFile)
        {
                for (int s = 0; s < stgFile.mSheets.length; s++)
                {
                        // Empty note arrays are skipped. Each sheet's array is sorted in place.
                        if (stgFile.mSheets[s].noteCellRefs.length > 0)
                                Arrays.sort (stgFile.mSheets[s].noteCellRefs, mNoteRefComparator);
                }
        }

        private XLSDrawing getSheetDrawing (int sheetId)
        {
                int drawing;
                int nDrawings = mXLSFileMap.drawings.length;
                
                // Linear search. Returns the first drawing with this sheet id, or null if there is
                // none.
                for (drawing = 0; drawing < nDrawings; ++drawing)
                {
                        if (mXLSFileMap.drawings[drawing].getSheetId () == sheetId)
                                return mXLSFileMap.drawings[drawing]; //found the drawing for this sheet..
                }
                
                return null;
        }

        /**
         * Creates a new XLSDrawingGroup default object to save notes into XLS files.
         */
        private XLSDrawingGroup createDrawingGroup ()
        {
        	DDataBuffer finalRecData = new DDataBuffer(false);
                XLSDrawingGroup drawingGroup = new XLSDrawingGroup();

                //use a prebuilt drawing group to start with:
                finalRecData.setData (XLSFileData.MSODRAWINGGROUP, XLSFileData.MSODRAWINGGROUP.length);
                // The prebuilt data starts with a 4-byte header, so the parsed length is the total
                // minus 4.
                finalRecData.setPosition (4); //skip the record header.
                drawingGroup.parseMSODRAWINGGROUP (finalRecData, finalRecData.getLength() - 4);

                mXLSFileMap.drawingGroup = drawingGroup;
                
                return drawingGroup;
        }

        /**
         * Creates a new XLSDrawing object for the given sheet from a prebuilt
         * drawing, adds it to the drawing group container and to the file map's
         * drawings.
         */
        private XLSDrawing createDrawing (XLSDrawingGroup drawingGroup, SheetToGoFile stgFile, int sheetIndex)
        {
        	DDataBuffer finalRecData = new DDataBuffer(false);
                XLSDrawing drawing = new XLSDrawing();
                Sheet sheet = stgFile.mSheets[sheetIndex];
                // sheetIds is indexed in parallel with mSheets.
                int sheetId = mXLSFileMap.sheetIds[sheetIndex];

                //use a prebuilt drawing to start with:
                finalRecData.setData (XLSFileData.MSODRAWING, XLSFileData.MSODRAWING.length);
                finalRecData.setPosition (4); //skip the record header.
                drawing.parseMSODRAWING (finalRecData, finalRecData.getLength() - 4);
                drawing.computeCompatibleShapeLocations (sheet);
                drawing.setSheetId (sheetId);
                
                drawingGroup.addDrawing (drawing);
                //add the prebuilt group shape:
                drawing.addObject (0, XLSFileData.MSODRAWING_GROUPSHAPE.length, 0, 0);
                //add to the sheet drawings:
                mXLSFileMap.drawings = (XLSDrawing[])Arrays.add (mXLSFileMap.drawings, drawing, true); 
                
                return drawing;
        }

        private void deleteDrawing (XLSDrawingGroup drawingGroup, XLSDrawing drawing)
        {
                // Removes from the group and the file map together, matching what createDrawing
                // added.
                drawingGroup.removeDrawing (drawing); //update XLSDrawingGroup
                mXLSFileMap.drawings = (XLSDrawing[])Arrays.remove (mXLSFileMap.drawings, drawing, true);
        }

        //and the XLS ID (low 16 bits)..
        private int make_noteRefId (int sheetId, int xlsObjId) {
                // xlsObjId must fit in 16 bits, or it spills into the sheet bits. Sheet 2 with
                // object 5 gives 0x00020005.
                return sheetId << 16 | xlsObjId;
        }

        private int noteRefId_to_xlsId (int noteRefId) {
                // Keeps the low 16 bits, so 0x00020005 gives 5.
                return (noteRefId & 0xFFFF);
        }

        private int noteRefId_to_sheetId (int noteRefId) {
                // >> keeps the sign, so this only returns the original sheetId while that id is
                // below 0x8000.
                return (noteRefId >> 16);
        }

        /**
         * The NOTE and TXO records reference a FONT record for the author, and body.
         * If notes are to be added and the author or body font is missing, the
         * missing font formats are created here ahead of time.
         */
        private void createRequiredSTGFonts (SheetToGoFile stgFile)
        {
                // Bits 0x10 and 0x20 of bookRecFlags record that the author and body fonts exist.
                // Fonts are added only if notes are to be saved.
                boolean haveNotesToAdd = (mXLSFileMap.commentStringCount > 0);
                boolean needAuthorFont = ((mXLSFileMap.bookRecFlags & 0x10) == 0);
                boolean needBodyFont = ((mXLSFileMap.bookRecFlags & 0x20) == 0);

                if (haveNotesToAdd && (needAuthorFont || needBodyFont))
                {
                        FontFormat fontFormat = new FontFormat();
                        
                        fontFormat.parentFormatIndex = 0;
                        // The height, face and NOTE_FONT must stay equal to what
                        // isDefaultNoteAuthorFont and isDefaultNoteBodyFont test, or
                        // getDefaultNote*Font will not find the fonts made here.
                        fontFormat.height = 160;

                        fontFormat.familyIndex = ExcelUtils.storeFontFamily (stgFile, 0, 0, -1, NOTE_FONT);
                        // The body font is appended before the author font, so when both are made
                        // the body sits at count-2 and the author at count-1.
                        if (needBodyFont)
                        {
                                stgFile.mFontFormatCount++;
                                // The count is raised first, so the array grows as soon as the new
                                // slot would fall past its end.
                                if (stgFile.mFontFormatCount > stgFile.mFontFormats.length)
                                        stgFile.mFontFormats = STGMemUtils.expandArray (stgFile.mFontFormats);
                                stgFile.mFontFormats[stgFile.mFontFormatCount-1] = fontFormat;
                        }
                        if (needAuthorFont)
                        {
                                FontFormat authorFormat = new FontFormat();

                                authorFormat.copy (fontFormat);
                                authorFormat.faceFlags = 1; //bold
                                stgFile.mFontFormatCount++;
                                if (stgFile.mFontFormatCount > stgFile.mFontFormats.length)
                                        stgFile.mFontFormats = STGMemUtils.expandArray (stgFile.mFontFormats);
                                stgFile.mFontFormats[stgFile.mFontFormatCount-1] = authorFormat;
                        }
                        // Both bits are set afterwards, so a second call adds no duplicate fonts.
                        mXLSFileMap.bookRecFlags |= 0x10; //already created here..
                        mXLSFileMap.bookRecFlags |= 0x20;
                }
        }

        private int getDefaultNoteAuthorFont (SheetToGoFile stgFile)
        {
                // Returns the first matching format index, or -1. Every familyIndex must be a
                // valid index into mFontFamilies.
                for (int f = 0; f < stgFile.mFontFormatCount; f++)
                {
                        if (isDefaultNoteAuthorFont (stgFile.mFontFamilies[stgFile.mFontFormats[f].familyIndex].name, 
                                                     stgFile.mFontFormats[f]))
                                return f;
                }
                
                return -1;
        }

        private int getDefaultNoteBodyFont (SheetToGoFile stgFile)
        {
                for (int f = 0; f < stgFile.mFontFormatCount; f++)
                {
                        if (isDefaultNoteBodyFont (stgFile.mFontFamilies[stgFile.mFontFormats[f].familyIndex].name, 
                                                   stgFile.mFontFormats[f]))
                                return f;
                }
                
                return -1;
        }

        private boolean isDefaultNoteAuthorFont (String fontName, FontFormat font)
        {
                return (fontName.equals (NOTE_FONT) && font.height == 160 && font.faceFlags == 1); //hard-coded bold font
        }

        private boolean isDefaultNoteBodyFont (String fontName, FontFormat font)
        {
                return (fontName.equals (NOTE_FONT) && font.height == 160 && font.faceFlags == 0); //hard-coded font
        }

        private static class ChartText
        {
                /**
                 * Fields still equal to this value were never set by parseText. A field that
                 * really holds this value cannot be told apart from an unset one.
                 */
                public static final int NOT_DEFINED = 0xBA5EBA11; 
                
                int horzAlign;
                int vertAlign;
                int backType;
                int textClr;
                int xPos;
                int yPos;
                int dx;
                int dy;
                int grbit;
                int icvText;
                int grbit2;
                int trot;
                
                int lineColor;
                int lineWeight;
                int linePattern;
                int areaBack;
                int areaFore;
                
                boolean fAutoColor;
                boolean fShowKey;
                boolean fShowValue;
                boolean fVert;
                boolean fAutoText;
                boolean fGenerated;
                boolean fDeleted;
                boolean fAutoMode;
                int rot;
                
                boolean fShLabPct;
                boolean fShowPct;
                boolean fShowBubbleSizes;
                boolean fShowLabel;
                int dlp;
        
                String text;
                
                int defaultTextID;
                boolean customNumFormat;
                int ifmt;
                
                boolean hasLine;
                boolean hasArea;
                
                public ChartText ()
                {
                        horzAlign = NOT_DEFINED;
                        vertAlign = NOT_DEFINED;
                        backType = NOT_DEFINED;
                        textClr = NOT_DEFINED;
                        xPos = NOT_DEFINED;
                        yPos = NOT_DEFINED;
                        dx = NOT_DEFINED;
                        dy = NOT_DEFINED;
                        grbit = NOT_DEFINED;
                        icvText = NOT_DEFINED;
                        grbit2 = NOT_DEFINED;
                        trot = NOT_DEFINED;
                        
                        fAutoColor = false;
                        fShowKey = false;
                        fShowValue = false;
                        fVert = false;
                        fAutoText = false;
                        fGenerated = false;
                        fDeleted = false;
                        fAutoMode = false;
                        rot = 0;
                        
                        fShLabPct = false;
                        fShowPct = false;
                        fShowBubbleSizes = false;
                        fShowLabel = false;
                        dlp = 0;
                        
                        text = null;
                        
                        defaultTextID = -1;
                        customNumFormat = false;
                        ifmt = -1; 
                        
                        hasLine = false;
                        hasArea = false;
                }
                
                public void parseText (DDataBuffer recBuffer)
                {
                        // The read order must match the record layout. These reads use exactly 32
                        // bytes: 1+1+2+4+16+2+2+2+2.
                        horzAlign = recBuffer.readUnsignedByte ();
                        vertAlign = recBuffer.readUnsignedByte ();
                        
                        backType = recBuffer.readUnsignedShort ();
                        textClr = recBuffer.readInt ();
                        // Swaps the low and high bytes and drops the top byte. 0x00112233 becomes
                        // 0x00332211.
                        textClr = ((textClr & 0xFF) << 16) | (textClr & 0xFF00) | ((textClr & 0xFF0000) >> 16); //BGR -> RGB
                        xPos = recBuffer.readInt ();
                        yPos = recBuffer.readInt ();
                        dx = recBuffer.readInt ();
                        dy = recBuffer.readInt ();
                        
                        grbit = recBuffer.readUnsignedShort ();
                        icvText = recBuffer.readUnsignedShort ();
                        grbit2 = recBuffer.readUnsignedShort ();
                        trot = recBuffer.readShort ();
                        
                        fAutoColor = (grbit & 0x0001) != 0;
                        fShowKey =   (grbit & 0x0002) != 0;
                        fShowValue = (grbit & 0x0004) != 0;
                        fVert =      (grbit & 0x0008) != 0;
                        fAutoText =  (grbit & 0x0010) != 0;
                        fGenerated = (grbit & 0x0020) != 0;
                        fDeleted =   (grbit & 0x0040) != 0;
                        fAutoMode =  (grbit & 0x0080) != 0; 
                        
                        // Bits 8 to 10, so rot is 0 to 7. For example, grbit 0x0300 gives 3.
                        rot = (grbit & 0x0700) >> 8;
                        fShLabPct =        (grbit & 0x0800) != 0;
                        fShowPct =         (grbit & 0x1000) != 0;
                        fShowBubbleSizes = (grbit & 0x2000) != 0;
                        fShowLabel =       (grbit & 0x4000) != 0;
                        // The low four bits, so dlp is 0 to 15.
                        dlp = (grbit2 & 0x000F);
                }
        }

        private boolean recBetween (int rec, int startIx, int stopIx, int secType)
        {
                int orderedRecs[];
                if (secType == 0) //workbook section
                        orderedRecs = XLS_WORKBOOK_REC_ORDER;
                else
                        orderedRecs = XLS_WORKSHEET_REC_ORDER;

                // Both ends are included. secType 0 picks the workbook order and any other value
                // picks the worksheet order. startIx and stopIx must lie inside that table.
                for (int i = startIx; i <= stopIx; i++)
                {
                        if (orderedRecs[i] == rec)
                                return true;
                }
                
                return false;
        }

        private void transferUntilEOF (DDataBuffer firstRecData, XLSOutputBuffer outOB) throws IOException
        {
                int nextRec = 0;
                // The + 4 adds the record header to the body size.
                transferBufferedRec (firstRecData, mXLSInputBuffer.getBufferedRecSize () + 4, outOB);
                // nextRec starts at 0, so at least one more record is read even if the first
                // record was itself EOF. The EOF record is copied before the loop stops on type
                // 10.
                while (nextRec != XLS_REC_EOF) //EOF record
                {
                        DDataBuffer recData = mXLSInputBuffer.bufferNextRec ();
                        nextRec = mXLSInputBuffer.getBufferedRecType ();
                        
                        int recSize = mXLSInputBuffer.getBufferedRecSize () + 4;
                        transferBufferedRec (recData, recSize, outOB);
                }
        }

        private void transferBufferedRec (DDataBuffer recData, int recSize, XLSOutputBuffer outOB) throws IOException
        {
                // This is how far the input has moved past the current record's start. Subtracting
                // it from the buffer position rewinds to the header's first byte, which is only
                // correct if both positions advanced together.
                int fileAmtParsed = (mXLSInputBuffer.getFilePosition () - mXLSInputBuffer.getBufferedRecStart());

                if (fileAmtParsed < 0)
                        throw new SheetToGoException ("Negative amount of record parsed in transferBufferedRec()");

                outOB.write (recData.getArray(), (recData.getPosition () - fileAmtParsed), recSize);
        }

        private void transferStreamBytes (int sheetIndex, OLEFile dstOLEFile, int startPos, int endPos, byte[] buffer) throws IOException
        {
                int readAmt = 0;
                // Copies the range [startPos, endPos) in chunks of at most buffer.length. It
                // advances by the amount readStream actually returned. Nothing is copied when
                // startPos >= endPos.
                while (startPos < endPos)
                {
                        readAmt = Math.min (buffer.length, endPos - startPos);
                                
                        readAmt = mOLEFile.readStream (sheetIndex, startPos, buffer, 0, readAmt);
                        dstOLEFile.writeStream (buffer, 0, readAmt);
                                        
                        startPos += readAmt;
                }
        }

        /**
         * The order matters. The OLE file is closed before the raw patch writes and reopened
         * afterwards, so the two handles never hold the file at once. The positions passed to
         * nativeFile.write are used as absolute file offsets.
         */
        private void updateAdjustedWorkbookStreamOffsets (String origFilename, OLEFile origOLEFile, UpdateInfo updateInfo) throws IOException
        {
                //close the file that is being updated while it is written directly:
                origOLEFile.close ();
                
                NativeFile nativeFile = new NativeFile();
                nativeFile.open (origFilename, false);

                //update the sheet positions stored in BOUNDSHEET records
                updateBOUNDSHEETRecords (nativeFile, updateInfo);

                //update the DBCELL offsets stored in INDEX records
                updateINDEXRecords (nativeFile, updateInfo);
                
                nativeFile.close (false);
                
                //re-open the origOLEFile since we're done with the updates..
                origOLEFile.open(origFilename, 0);
        }

        private void updateBOUNDSHEETRecords (NativeFile nativeFile, UpdateInfo updateInfo) throws IOException
        {
                int sheetCount = updateInfo.sheetOffsets.size();
                
                int[] boundsheetInfoArray = updateInfo.boundsheetInfo.getArray();
                int[] sheetOffsetArray = updateInfo.sheetOffsets.getArray();
                byte[] boundsheetsArray = updateInfo.boundsheets.getArray();

                int boundsheetsPos = 0;
                
                // boundsheetInfo holds one (offset, size) pair per sheet, so it must have exactly
                // twice as many entries as sheetOffsets.
                if (sheetCount * 2 != updateInfo.boundsheetInfo.size())
                        throw new SheetToGoException ("Invalid boundsheet count in updateAdjustedWorkbookStreamOffsets()");
                
                int sheet = 0;
                int updateIndex = 0;
                while (sheet < sheetCount)
                {
                        //adjacent BOUNDSHEET records are updated and written as one block:
                        int blockStreamOfs = boundsheetInfoArray[updateIndex];
                        // Read at the same even index as boundsheetInfo. The whole block is
                        // handled with the stream position of its first record.
                        int boundsheetStreamPos = updateInfo.boundsheetStreamInfo.elementAt (updateIndex);
                        int blockSize = 0;
                        int srcBoundsheetsOfs;
                        int boundsheetRecSize;

                        do
                        {
                                srcBoundsheetsOfs = boundsheetInfoArray[updateIndex];
                                boundsheetRecSize = boundsheetInfoArray[updateIndex+1];
                                
                                //store the new sheet position into the record's lbPlyPos field, after the header:
                                MemUtils.writeIntLE (sheetOffsetArray[sheet], boundsheetsArray, boundsheetsPos + blockSize + 4);
                                blockSize += boundsheetRecSize;
                                sheet++;
                                updateIndex += 2;
                        }
                        //loop until the end of the current block is reached:
                        while (sheet < sheetCount && srcBoundsheetsOfs + boundsheetRecSize == boundsheetInfoArray[updateIndex]);

                        // When encryption is on, the patched block goes through mXLSEncryption at
                        // its stream position before it is written. mXLSEncryption must then be
                        // non-null.
                        if (mEncryptionEnabled)
                                mXLSEncryption.decryptRecords (boundsheetStreamPos, boundsheetsArray, boundsheetsPos, blockSize);

                        //write the block...
                        nativeFile.write (blockStreamOfs, boundsheetsArray, boundsheetsPos, blockSize);
                        boundsheetsPos += blockSize;
                }
        }

        private void updateINDEXRecords (NativeFile nativeFile, UpdateInfo updateInfo) throws IOException
        {
                int indexCount = updateInfo.indexInfo.size();
                int indexKeyCount;
                
                int[] indexRecInfoArray = updateInfo.indexInfo.getArray(); 
                int[] dbcellRecOffsetArray = updateInfo.dbcellOffsets.getArray();
                
                int indexRecInfoKeyPos;
                int dbcellOfsArrayPos = 0;
                
                DDataBuffer buff = new DDataBuffer (false);

                //update the DBCELL offsets stored in INDEX records:
                for (int i = 0; i < indexCount; i+=2)
                {
                        indexRecInfoKeyPos = indexRecInfoArray[i] + 20; //keys start 20 bytes into the record
                        indexKeyCount = indexRecInfoArray[i+1];

                        //write the new keys into the temp buffer:
                        buff.setPosition (0);
                        for (int k = 0; k < indexKeyCount; k++)
                                buff.writeInt (dbcellRecOffsetArray [k+dbcellOfsArrayPos]);

                        if (mEncryptionEnabled)
                                mXLSEncryption.decryptData (updateInfo.indexInfoStreamPos.elementAt(i/2), buff.getArray(), 0, buff.getLength());

                        //write current INDEX rec key block:
                        nativeFile.write (indexRecInfoKeyPos, buff.getArray(), 0, buff.getPosition());

                        //keep enumerating through offsets array:
                        dbcellOfsArrayPos += indexKeyCount;
                }
        }

        /**
         * pos may be 0 to length. Inserting 9 at 1 in [1,2,3] gives [1,9,2,3].
         */
        private int[] arrayInsert (int origArray[], int pos, int val)
        {
                int tempArray[];
                int origLength = origArray.length;
                
                tempArray = new int[origLength + 1];

                if (pos > 0)
                        System.arraycopy (origArray, 0, tempArray, 0, pos);
                
                if (pos < origLength)
                        System.arraycopy (origArray, pos, tempArray, pos+1, origLength-pos);
                
                tempArray[pos] = val;
                
                return tempArray;
        }

        /**
         * Removing the only element returns null, not an empty array, so callers must handle null.
         * Removing at 1 from [1,2,3] gives [1,3].
         */
        private int[] arrayRemove (int origArray[], int pos)
        {
                int tempArray[];
                int origLength = origArray.length;
                int newLength = origLength-1;
                
                if (newLength == 0)
                        tempArray = null;
                else
                {
                        tempArray = new int[origLength-1];
                        
                        if (pos > 0)
                                System.arraycopy (origArray, 0, tempArray, 0, pos);
                        
                        if ((pos+1) < origLength)
                                System.arraycopy (origArray, (pos+1), tempArray, pos, origLength-(pos+1));
                }
                
                return tempArray;
        }

        private void createDefaultDocument (String filename) throws IOException
        {
                int i;
                DDataBuffer dataBuff = new DDataBuffer (false);
                
                OLEFile ole = new OLEFile ();
                OLEDirectoryEntry stream = new OLEDirectoryEntry ();
                int worksheetCount = 3; //number of default worksheets
                int formatRecCount = 8;
                int formatRecsLength;
                int recStart;
                int recEnd;
                int lbPlyPos;
                int boundsheetInsertPtrs[] = new int[worksheetCount];

                ole.open (filename, 1);
                stream.initDefaultRootEntry();
                ole.addDirectoryEntry (stream, false, -1);
                
                stream.initDefaultStreamEntry ("Workbook");
                ole.addDirectoryEntry (stream, false, 0);

                //    write BOF
                ole.writeStream (XLSFileData.BOF_WORKBOOK, 0, XLSFileData.BOF_WORKBOOK.length);
                //    write WINDOW1
                ole.writeStream (XLSFileData.WINDOW1, 0, XLSFileData.WINDOW1.length);
                //    write 1904 flag
                ole.writeStream (XLSFileData.USE_1904, 0, XLSFileData.USE_1904.length);

                //    write FONTs
                ole.writeStream (XLSFileData.FONT_RECS, 0, XLSFileData.FONT_RECS.length);
                
                //    write FORMATs
                //        each record is the record header, the format index
                //        and the format string
                
                int[] fmtIndexes = new int[formatRecCount]; //built-in format ids
                int[] strLocaleIds = new int[formatRecCount]; //indexes into Locale strings table

                fmtIndexes[0] = 5;
                fmtIndexes[1] = 6;
                fmtIndexes[2] = 7;
                fmtIndexes[3] = 8;
                fmtIndexes[4] = 42;
                fmtIndexes[5] = 41;
                fmtIndexes[6] = 44;
                fmtIndexes[7] = 43;
                
                // strLocaleIds[0] is left at its default 0, so the first format uses
                // intrinsicFormats[0].
                strLocaleIds[1] = 1;
                strLocaleIds[2] = 2;
                strLocaleIds[3] = 3;
                strLocaleIds[4] = 16;
                strLocaleIds[5] = 15;
                strLocaleIds[6] = 18;
                strLocaleIds[7] = 17;

                dataBuff.setLength (0);
                
                for (i = 0; i < formatRecCount; i++){
                        dataBuff.writeShort (XLS_REC_FORMAT); //FORMAT record
                        
                        // Placeholder size, overwritten once the string length is known.
                        dataBuff.writeShort (-1); //to be written..

                        dataBuff.writeShort (fmtIndexes[i]);
                        
                        int strLen = writeStringToCurrentRec (dataBuff, false, Locale.intrinsicFormats[strLocaleIds[i]]);
                        
                        // writeStringToCurrentRec returns the string's byte count, so stepping
                        // back by strLen + 4 skips the string and the 2-byte format index and
                        // lands on the size field. For a 10-byte string the record is 16 bytes and
                        // the size written is 12.
                        dataBuff.setPosition (dataBuff.getPosition() - strLen - 4);
                        // The size excludes the 4-byte header, so it counts only the format index
                        // and the string.
                        dataBuff.writeShort (strLen + 2); //+2 for the format index field
                        dataBuff.setPosition (dataBuff.getLength());
                }

                formatRecsLength =      dataBuff.getLength();
                
                ole.writeStream (dataBuff.getArray(), 0, dataBuff.getLength());
                
                //    write XFs
                ole.writeStream (XLSFileData.XF_RECS, 0, XLSFileData.XF_RECS.length);
                
                //    write STYLEs
                ole.writeStream (XLSFileData.STYLE_RECS, 0, XLSFileData.STYLE_RECS.length);
                
                //    write BOUNDSHEETs
                //        lbPlyPos must add up: (cumulative)
                //        boundsheet records length
                //        format data records length
                //        workbook records length
                //        length of all previous worksheet data streams
                dataBuff.setLength (0);
                for (i = 0; i < worksheetCount; i++)
                {
                        recStart = dataBuff.getPosition();

                        dataBuff.writeShort (XLS_REC_BOUNDSHEET); //rec type BOUNDSHEET
                        dataBuff.writeShort (-1); //rec size
                        
                        //when building the boundsheet list, we have to reserve 
                        //the byte position for updating in second pass:
                        boundsheetInsertPtrs[i] = dataBuff.getPosition();
                        
                        // Placeholder, filled in by the second pass once all record lengths are
                        // known.
                        dataBuff.writeInt (-1); //pos of sheet lb, fill in next..

                        dataBuff.writeShort (0); //boundsheet visual flags
                        writeStringToCurrentRec (dataBuff, true, Locale.defaultSheetNames[i].toCharArray()); //cch sheet name

                        recEnd = dataBuff.getPosition(); //one past end of rec
                        dataBuff.setPosition (recStart+2); //rewind to write rec data size
                        // The size excludes the 4-byte header.
                        dataBuff.writeShort (recEnd-recStart-4); //write size, not counting REC header
                        dataBuff.setPosition (recEnd); //place back at one past rec end..
                }
                                
                //    patch LBPLYPOS position into boundsheets
                for (i = 0; i < worksheetCount; i++)
                {
                        //compute offset into stream:
                        lbPlyPos = dataBuff.getLength() + //boundsheet records length
                                 formatRecsLength +          //format recs..
                                 XLSFileData.WORKBOOK_RECS_LENGTH + //other workbook recs
                                 XLSFileData.WORKSHEET_RECS_LENGTH * i; //previous worksheet recs..
                        
                        //set BOUNDSHEET lbPlyPos byte offset:
                        dataBuff.setPosition (boundsheetInsertPtrs[i]);
                        dataBuff.writeInt (lbPlyPos);
                }
                ole.writeStream (dataBuff.getArray(), 0, dataBuff.getLength()); //write boundsheet stream data
                
                //    write EOF
                ole.writeStream (XLSFileData.EOF_WORKBOOK, 0, XLSFileData.EOF_WORKBOOK.length);
                
                // Each worksheet must be written with exactly these records in this order,
                // matching the length assumed by WORKSHEET_RECS_LENGTH.
                for (i = 0; i < worksheetCount; i++){
                        //create empty worksheet streams
                        //  write BOF
                        ole.writeStream (XLSFileData.BOF_WORKSHEET, 0, XLSFileData.BOF_WORKSHEET.length);
                        
                        //  write DEFAULTROWHEIGHT
                        ole.writeStream (XLSFileData.DEFAULTROWHEIGHT, 0, XLSFileData.DEFAULTROWHEIGHT.length);
                        
                        //  write DEFCOLWIDTH
                        ole.writeStream (XLSFileData.DEFCOLWIDTH, 0, XLSFileData.DEFCOLWIDTH.length);
                        
                        //  write DIMENSIONS
                        ole.writeStream (XLSFileData.DIMENSIONS, 0, XLSFileData.DIMENSIONS.length);
                        
                        //  write WINDOW2
                        ole.writeStream (XLSFileData.WINDOW2, 0, XLSFileData.WINDOW2.length);
                        
                        //  write SELECTION
                        ole.writeStream (XLSFileData.SELECTION, 0, XLSFileData.SELECTION.length);
                        
                        //  write EOF
                        ole.writeStream (XLSFileData.EOF_WORKSHEET, 0, XLSFileData.EOF_WORKSHEET.length);
                }

                // The file is finalized before it is closed.
                ole.finalize_file();
                ole.close();
        }

	public int dbgGetNoteCompareMode ()
	{
		return 3;
	}

	public void dbgCompareFileMaps (ExcelModel compareWith)
	{
		// Throws ClassCastException unless compareWith is an Excel97Model.
		Excel97Model excel97Model = (Excel97Model)compareWith;
		XLSFileMap.compareMaps (mXLSFileMap, excel97Model.mXLSFileMap);
	}
}

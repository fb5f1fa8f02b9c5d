/*
 * Opens an Office Open XML word-processing package, translates its parts into a WordToGoFile for
 * display, and applies later edits back onto the package's XML so it can be saved. openDocument
 * finds the main part and its supporting parts through the relationship files. loadFileObjects
 * then builds the shared plexes, managers and per-domain part objects, and translateDocument walks
 * fonts, styles, lists, the main document, notes, comments and text boxes in turn. prepareForEdits
 * copies the main, note, comment and textbox text out of the archive into temp files once, and the
 * domain parts edit those copies. Edit methods open with startChange, update the domain part that
 * owns the character position, and shift the footnote, endnote, comment, textbox and bookmark
 * structures by the same number of characters; saveDocumentAs streams the edited files back into a
 * zip archive.
 */
package com.quanetro.dxtg.wtg.word.docx;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.ByteArrayPool;
import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.MemoryFile;
import com.quanetro.dxtg.common.PZFile;
import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.SeekableStream;
import com.quanetro.dxtg.common.SeekableZLibStream;
import com.quanetro.dxtg.common.SegmentedStream;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlContentTypesPart;
import com.quanetro.dxtg.common.XmlGenerator;
import com.quanetro.dxtg.common.XmlRelationshipPart;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.ZipArchive;
import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.drawing.charts.xml.ChartPart;
import com.quanetro.dxtg.common.drawing.xml.ThemePart;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.common.glue.SimpleSortingVector;
import com.quanetro.dxtg.wtg.SaveChangeFlags;
import com.quanetro.dxtg.wtg.UIListFormat;
import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.word.DomainRange;
import com.quanetro.dxtg.wtg.word.DomainRangeComparator;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.word.Range;
import com.quanetro.dxtg.wtg.word.WordModel;
import com.quanetro.dxtg.wtg.word.doc.AndRef;
import com.quanetro.dxtg.wtg.word.doc.BkmkMgr;
import com.quanetro.dxtg.wtg.word.doc.FndRef;
import com.quanetro.dxtg.wtg.word.doc.Lvc;
import com.quanetro.dxtg.wtg.word.doc.RangePlex;
import com.quanetro.dxtg.wtg.word.doc.WdATRD;
import com.quanetro.dxtg.wtg.word.doc.WdTXBXS;
import com.quanetro.dxtg.wtg.wtgfile.DataUtils;
import com.quanetro.dxtg.wtg.wtgfile.RowFormat;
import com.quanetro.dxtg.wtg.wtgfile.TransCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.TransParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * 2007 Word document model.
 */
public class Word2007Model
	implements WordModel, XmlStringConstants, TrackChangesIdProvider
{
	/**
	 * Package-level entry names; the first three name the entries written by
	 * createDefaultDocument, and the content types name is also read at open and written first on
	 * save.
	 */
	private static String CONTENT_TYPES_FILENAME 				= "[Content_Types].xml";
	private static String TOP_LEVEL_RELATIONSHIP_FILENAME		= "_rels/.rels";
	private static String DEFAULT_DOCUMENT_PART_FILENAME		= "word/document.xml";
	/**
	 * Bare file names, used only when the document lacks that part: they are registered as
	 * relative targets in the main relationship part and prefixed with its base path, e.g. "word/"
	 * + "numbering.xml".
	 */
	private static String DEFAULT_NUMBERING_PART_FILENAME		= "numbering.xml";
	private static String DEFAULT_FONTS_PART_FILENAME			= "fontTable.xml";
	private static String DEFAULT_COMMENTS_PART_FILENAME		= "comments.xml";
	
	/**
	 * Path of the package currently open; saveDocument writes here, and saveDocumentAs and
	 * repointDocument replace it.
	 */
	private String					mFilePath;
	/**
	 * Character-position bookkeeping shared by every plex and part: maps document CPs to domains
	 * and to domain-relative CPs, and holds per-domain text counts.
	 */
	private	Word2007Fib				mFib;
	/**
	 * The open package; parts are read from it during translation, and the edited parts are handed
	 * back to it on save.
	 */
	private ZipArchive				mZipFile;
		
	/**
	 * One part object per text domain; getDomainPart picks among them by the domain number mFib
	 * reports for a CP.
	 */
	private MainDocPart				mMainDocPart;
	private RefDocPart				mFootnotesPart;
	private RefDocPart				mEndnotesPart;
	private RefDocPart				mCommentsPart;
	private TextboxDocPart			mTextboxesPart;
	/**
	 * Relationship parts for the main document and for the note and comment parts, each editing
	 * its own memory file.
	 */
	private XmlRelationshipPart		mMainRelPart;
	private XmlRelationshipPart		mFootnotesRelPart;
	private XmlRelationshipPart		mEndnotesRelPart;
	private XmlRelationshipPart		mCommentsRelPart;
	private FontsPart				mFontsPart;
	private StylesPart				mStylesPart;
	private NumbersPart				mNumbersPart;
	/**
	 * Text range plexes hold, in domain-relative CPs, where each note, comment or textbox story
	 * starts within its domain.
	 */
	private RangePlex				mFootnoteTextRanges;
	private RangePlex				mEndnoteTextRanges;
	private RangePlex				mCommentTextRanges;
	private TextboxRangePlex		mTextboxTextRanges;
	private XmlContentTypesPart		mContentTypes;
	/**
	 * Reference plexes hold the document CPs of the marks that point into those stories; each is
	 * built over its text range plex and the shared delete queue that propogateEdits drains.
	 */
	private FndRef					mFootnoteRefs;
	private FndRef					mEndnoteRefs;
	private AndRef					mCommentRefs;
	private TextboxPointPlex		mTextboxRefs;
	/**
	 * Holds the paragraph ranges, row and cell bounds and table levels the edit helpers query;
	 * openDocument loads it from the translated file.
	 */
	private Lvc						mLvc;
	private XmlShapeManager			mShapeManager;
	/**
	 * Built for the 2007 format on top of the shape manager, and shifted alongside the reference
	 * plexes on each text edit.
	 */
	private BkmkMgr					mBookmarkManager;
	/**
	 * URLs collected while translating fields; getCustomFieldLink indexes into it.
	 */
	private Vector					mFieldUrls;
	/**
	 * State carried between two removeText calls: set when a two-character deletion lands on a
	 * hyperlink element, with that start CP kept in mFieldCharStartCp, and consumed by the next
	 * removal.
	 */
	private boolean					mNextEditIsToRemoveField;
	private int						mFieldCharStartCp;
	/**
	 * Archive paths of graphics indexed by graphic ID; getGraphic and parseCharts both look
	 * targets up by that index.
	 */
	private Vector					mGraphicTargets;
	
	/**
	 * Part names resolved at open; a null name means the package has no such part, and translation
	 * and save skip it.
	 */
	private SupportingPartNames		mPartNames;
	/**
	 * A single tokenizer and item are reused by every parsing method here, so initializing it in
	 * one method discards the position of any other parse still in progress.
	 */
	private XmlTokenizer			mTokenizer;
	private XmlTokenizer.Item		mParsedItem;

	// Use a single theme part currently used only for charts
	// Use a single font map currently used only for charts 	
	private ThemePart 				mThemePart = null;		
	private Vector					mFontMap = null;		
	
	/**
	 * The main, footnote, endnote, comment, textbox and numbering files are disk-backed files
	 * created in openTempFiles; the content types, relationship, fonts and settings files are
	 * MemoryFile instances.
	 */
	private RAFile					mMainDocFile;
	private RAFile					mFootnotesFile;
	private RAFile					mEndnotesFile;
	private RAFile					mCommentsFile;
	private RAFile					mTextboxesFile;
	private RAFile					mContentTypesFile;
	private RAFile					mMainDocRelFile;
	private RAFile					mFootnotesRelFile;
	private RAFile					mEndnotesRelFile;
	private RAFile					mCommentsRelFile;
	private RAFile					mNumbersFile;
	private RAFile					mFontsFile;
	private RAFile					mStylesFile;
	private RAFile					mSettingsFile;
	/**
	 * True once prepareForEdits has copied the parts into the temp files; openDocument resets it,
	 * and it stops prepareForEdits from copying a second time.
	 */
	private boolean					mSaveFilesPopulated;
		
	/**
	 * Domain ranges queued for deletion; kept sorted by DomainRangeComparator while they are added
	 * and emptied by propogateEdits after each edit.
	 */
	private SimpleSortingVector		mDeleteQueue;
	/**
	 * Run properties captured from a reference CP and applied to inserted text while
	 * mUseBaseOverrideRpr is true; startChange clears them unless the edit continues the previous
	 * typing.
	 */
	private DataBuffer				mBaseOverrideRpr;
	private boolean					mUseBaseOverrideRpr;
	/**
	 * Document CP just past the text last inserted by setText; startChange compares the next
	 * edit's selection end against it.
	 */
	private int						mLeadingChangeOffset;
		
	/**
	 * Largest IDs seen in the document, kept as byte strings and raised with
	 * XmlUtils.incrementIntString to produce new bookmark, comment and tracked-change IDs.
	 */
	private byte[]					mMaxBookmarkID;
	private byte[] 					mMaxCommentID;
	private byte[] 					mMaxTrackChangesId;
	
	/**
	 * Parallel lists: the chart at index i in mCharts was loaded for the graphic ID at index i in
	 * mChartGraphicIDs.
	 */
	private Vector					mCharts;
	private IntVector				mChartGraphicIDs; // to associate with targets	

	/**
	 * Archive paths of the parts found through the main relationship part, plus the relationship
	 * part names derived from them.
	 */
	private static final class SupportingPartNames
	{
		String		mainDocPartName;
		String		mainDocRelPartName;
		String		footnotesPartName;
		String		endnotesPartName;
		String		commentsPartName;
		String		footnotesRelPartName;
		String		endnotesRelPartName;
		String		commentsRelPartName;
		String		fontsPartName;
		String		stylesPartName;
		String		numbersPartName;
		String		settingsPartName;
		String		themePartName;
	}
	
	// Translation Stage Factor holder
	private static final class TransStageFactors
	{
		/**
		 * Each pair holds a part's archive entry size and its whole-percent share of translation
		 * progress; chunkValue is the progress step passed with every stage.
		 */
		int fontsPartFactor;
		int fontsPartSize;
		int stylesPartFactor;
		int stylesPartSize;
		int numbersPartFactor;
		int numbersPartSize;
		int mainDocPartFactor;
		int mainDocPartSize;
		int footnotesPartFactor;
		int footnotesPartSize;
		int endnotesPartFactor;
		int endnotesPartSize;
		int commentsPartFactor;
		int commentsPartSize;
		int chunkValue;
	}
	
	
	/**
	 * Creates only the helpers reused across documents; all document state is built by
	 * openDocument.
	 */
	public Word2007Model()
	{
		mPartNames = new SupportingPartNames();
		mTokenizer = new XmlTokenizer();
		mParsedItem = new XmlTokenizer.Item();
		mDeleteQueue = new SimpleSortingVector();
		mBaseOverrideRpr = new DataBuffer(false);
	}

	/**
	 * Writes a minimal three-entry package to filePath, then opens it like any other file; any
	 * failure is wrapped in WordToGoException.
	 */
	public WordToGoFile createDocument(String filePath, StatusUpdater statusUpdater)
	{
		try
		{	
			createDefaultDocument(filePath);
			return openDocument(filePath, null, statusUpdater);
		}
		catch(Throwable t)
		{
			throw new WordToGoException(t);
		}
	}
	

	/**
	 * The new archive holds the content types, top-level relationships and main document, each
	 * taken from the built-in default byte arrays.
	 */
	private void createDefaultDocument(String filepath)
	{
	    ZipArchive	newFile = new ZipArchive();

		String[] filenames = { CONTENT_TYPES_FILENAME, TOP_LEVEL_RELATIONSHIP_FILENAME, DEFAULT_DOCUMENT_PART_FILENAME };
		InputStream[] streams = { new ByteArrayInputStream(DEFAULT_CONTENT_TYPES_XML_DATA), new ByteArrayInputStream(DEFAULT_RELATIONSHIP_XML_DATA), new ByteArrayInputStream(DEFAULT_DOCUMENT_XML_DATA) };
		newFile.addFiles(filenames, streams, filepath, null);
		newFile.close();
	}


	/**
	 * The archive must open and pass recognition before the temp files are created and
	 * loadFileObjects builds the parts from it. Any failure closes the temp files and is rethrown
	 * wrapped.
	 */
	public WordToGoFile openDocument(String filePath, String password, StatusUpdater statusUpdater)
	{
		try
		{
			mFilePath = filePath;
			try{
				mZipFile = new ZipArchive();
				// An archive that cannot be opened is reported as an unsupported format instead of
				// passing on the underlying error.
				mZipFile.open(mFilePath);
			} catch (Throwable t) {
				throw new WordToGoException(R.string.STR_UNSUPPORTED_FORMAT_WORD_OTHER);
			}
			mFib = new Word2007Fib();
			checkDocumentRecognition();
			checkDocumentProtection(password);
						
			mSaveFilesPopulated = false;
			openTempFiles(true);
			loadFileObjects();
			
			// translate the document
			WordToGoFile wtgFile = null;	
			// translateDocument returns null only when a stage reports cancellation, in which case
			// the temp files are closed here.
			wtgFile = translateDocument(statusUpdater);
		
			if (wtgFile == null)
			{
				closeTempFiles(true);
			}
			else
			{
				// distribute the index to associate ranges with items in the file
				mLvc.load(wtgFile);

				// RegressionTest API's used for the creation of baseline text regression data
				boolean runRegression = false;
				if (runRegression)
				{
	 				DataUtils.createRegressionTest(filePath, wtgFile);
					DataUtils.runRegressionTest(filePath, wtgFile);
				}
			}
			
			return wtgFile;
		}
		catch(Throwable t)
		{
			closeTempFiles(true);
			throw new WordToGoException(t);
		}
	}
	
	
	/**
	 * Saves to the path the document was opened from or last saved to.
	 */
	public void saveDocument(StatusUpdater statusUpdater)
	{
		saveDocumentAs(mFilePath, statusUpdater);
	}


	/**
	 * At most ten parts are written, which is the size of both arrays: content types, main
	 * document, main relationships, footnotes, endnotes, comments, numbering, styles, fonts and
	 * settings. Parts with a null name are skipped, leaving trailing slots null.
	 */
	public void saveDocumentAs(String filePath, StatusUpdater statusUpdater)
	{
		try
		{
			String[] partNames = new String[10];
			InputStream[] streams = new InputStream[10];
			WdTXBXS txbxs = new WdTXBXS();
			
			int		currIndex = 0;
			
			// Before writing, each textbox story edited in the textbox temp file is copied back
			// into the main document at the CP of its reference, matched through the textbox ID.
			for (int i = 0; i < mTextboxRefs.getEntryCount(); ++i)
			{			
				mTextboxRefs.getPointByIndex(i, txbxs);
				int rangeIndex = mTextboxTextRanges.getTextboxIndexByID(txbxs.lid);
				int refCp = mTextboxRefs.getPointByIndex(i, null);
				mMainDocPart.updateTextbox(refCp, mTextboxesPart.getTBStream(rangeIndex));
			}
						
			// Save temp files to new document
			partNames[currIndex] = CONTENT_TYPES_FILENAME;
			streams[currIndex++] = new RAFileInputStream(mContentTypesFile);
						
			if (mPartNames.mainDocPartName != null)
			{
				partNames[currIndex] = mPartNames.mainDocPartName;
				streams[currIndex++] = new RAFileInputStream(mMainDocFile);
			}

			if (mPartNames.mainDocRelPartName != null)
			{
				partNames[currIndex] = mPartNames.mainDocRelPartName;
				streams[currIndex++] = new RAFileInputStream(mMainDocRelFile);
			}

			if (mPartNames.footnotesPartName != null)
			{
				partNames[currIndex] = mPartNames.footnotesPartName;
				streams[currIndex++] = new RAFileInputStream(mFootnotesFile);
			}
			
			if (mPartNames.endnotesPartName != null)
			{
				partNames[currIndex] = mPartNames.endnotesPartName;
				streams[currIndex++] = new RAFileInputStream(mEndnotesFile);
			}
			
			if (mPartNames.commentsPartName != null)
			{
				partNames[currIndex] = mPartNames.commentsPartName;
				streams[currIndex++] = new RAFileInputStream(mCommentsFile);
			}
			
			if (mPartNames.numbersPartName != null)
			{
				partNames[currIndex] = mPartNames.numbersPartName;
				streams[currIndex++] = new RAFileInputStream(mNumbersFile);
			}

			// the styles part is the only one not backed by a temp file
			if (mPartNames.stylesPartName != null)
			{
				partNames[currIndex] = mPartNames.stylesPartName;
				streams[currIndex++] = mStylesPart.getSaveFileStream();
			}
			
			if (mPartNames.fontsPartName != null)
			{
				partNames[currIndex] = mPartNames.fontsPartName;
				streams[currIndex++] = new RAFileInputStream(mFontsFile);
			}

			// The settings part is included only after setTrackChangesMode has copied it into
			// mSettingsFile; otherwise it is not among the parts passed to addFiles.
			if (mSettingsFile != null)
			{
				partNames[currIndex] = mPartNames.settingsPartName;
				streams[currIndex++] = new RAFileInputStream(mSettingsFile);
			}

			statusUpdater.setStageControlValues(100, 5);
			mZipFile.addFiles(partNames, streams, filePath, statusUpdater);

			// Later saveDocument calls then go to the new path.
			mFilePath = filePath;
		}
		catch(Throwable t)
		{
			throw new WordToGoException(t);
		}
	}


	/**
	 * Points the model at another path and reopens the archive there, without rebuilding any
	 * parsed or edited state.
	 */
	public void repointDocument(String filePath)
	{
		mFilePath = filePath;
		mZipFile.close();
		mZipFile.open(mFilePath);
	}
	
	
	/**
	 * Closes the archive and the disk temp files, deleting them, then drops every parsed
	 * structure; openDocument must run again before further use.
	 */
	public void closeDocument()
	{
		closeTempFiles(true);
		
		mFib = null;
		mMainDocPart = null;
		mFootnotesPart = null;
		mEndnotesPart = null;
		mCommentsPart = null;
		mTextboxesPart = null;
		mMainRelPart = null;
		mFootnotesRelPart = null;
		mEndnotesRelPart = null;
		mCommentsRelPart = null;
		mFontsPart = null;
		mStylesPart = null;
		mNumbersPart  = null;
		mFootnoteTextRanges = null;
		mEndnoteTextRanges = null;
		mCommentTextRanges = null;
		mTextboxTextRanges = null;
		mFootnoteRefs = null;
		mEndnoteRefs = null;
		mCommentRefs = null;
		mTextboxRefs = null;
		mLvc = null;
		mFilePath = null;
		mShapeManager = null;
		mBookmarkManager = null;
		mFieldUrls = null;
		mContentTypes = null;
		mGraphicTargets = null;
		mCharts = null;
		mChartGraphicIDs = null;
		
		mThemePart = null;
		mFontMap = null;
	}
	
	
	public String getOpenDocumentPath()
	{
		return mFilePath;
	}
	
	
	/**
	 * Always null; no password is kept for this format.
	 */
	public String getOpenDocumentPassword()
	{
		return null;
	}
	

	/**
	 * Graphic ID -1 means none; any other ID indexes mGraphicTargets, and the archive entry at
	 * that path is returned.
	 */
	public InputStream getGraphic(int graphicID)
	{
		return (graphicID == -1) ? null : mZipFile.getFileBytes((String)mGraphicTargets.elementAt(graphicID));
	}
	

	/**
	 * Link ID -1 means none; any other ID indexes the URLs collected during translation.
	 */
	public String getCustomFieldLink(int fieldLinkID)
	{
		return (fieldLinkID == -1) ? null : (String)mFieldUrls.elementAt(fieldLinkID);
	}
	
	
	/**
	 * On the first call copies the main document, footnotes, endnotes and comments parts from the
	 * archive into their temp files, plus the textbox stories extracted from the main document,
	 * and returns 20, the progress share it used. Later calls do nothing and return 0.
	 */
	public int prepareForEdits(StatusUpdater statusUpdater)
		throws IOException
	{
		if (mSaveFilesPopulated == false)
		{
			final int stage = 20;
			
			byte[] buff = ByteArrayPool.getByteArray(8192, 16384);

			String[] partNames = {
				mPartNames.mainDocPartName,
				mPartNames.footnotesPartName,
				mPartNames.endnotesPartName,
				mPartNames.commentsPartName
			};
			
			statusUpdater.setStageFactor(stage);
			ChunkStatusUpdater chunker = new ChunkStatusUpdater(statusUpdater);

			// totals sizes for parts that need to be unZLibed into their temp files
			int totalBytes = 0;
			// Only named parts count toward the total; the main part name is always set once
			// recognition passes, and each counted part becomes one chunk in the same order it is
			// streamed below.
			for (int i = 0; i < partNames.length; ++i)
			{
				if (partNames[i] != null)
				{
					int numBytes = mZipFile.getEntry(partNames[i]).getSize();
					chunker.addChunk(numBytes);
					totalBytes += numBytes;
				}
			}

			statusUpdater.setStageControlValues(totalBytes, 1024);
			
			InputStream stream = mZipFile.getFileBytes(mPartNames.mainDocPartName);
			streamToFile(stream, mMainDocFile, buff, chunker);
			
			if (mPartNames.footnotesPartName != null)
			{
				stream = mZipFile.getFileBytes(mPartNames.footnotesPartName);
				// Note and comment parts pass through reorderStream first, and the reordered
				// stream is what lands in the temp file.
				stream = mFootnotesPart.reorderStream(stream);
				streamToFile(stream, mFootnotesFile, buff, chunker);
			}
			
			if (mPartNames.endnotesPartName != null)
			{
				stream = mZipFile.getFileBytes(mPartNames.endnotesPartName);
				stream = mEndnotesPart.reorderStream(stream);
				streamToFile(stream, mEndnotesFile, buff, chunker);
			}

			if (mPartNames.commentsPartName != null)
			{
				stream = mZipFile.getFileBytes(mPartNames.commentsPartName);
				stream = mCommentsPart.reorderStream(stream);
				streamToFile(stream, mCommentsFile, buff, chunker);
			}

			// get textbox stream
			{
				// The textbox stream has no chunk of its own, so its progress is reported from the
				// start of the last counted chunk.
				stream = mMainDocPart.getTextboxStream(mTextboxRefs);			
				streamToFile(stream, mTextboxesFile, buff, chunker);
			}

			mSaveFilesPopulated = true;			
			
			// return the stage completion percentage
			return stage;
		}
		
		return 0; // already prepared
	}
	
	
	/**
	 * Writes the whole stream into file from position 0 onward, reporting the bytes written so far
	 * within the current chunk after each read; an empty stream writes nothing.
	 */
	private void streamToFile(InputStream stream, RAFile file, byte[] buffer, ChunkStatusUpdater status)
		throws IOException
	{
		int numBytes;
		int currPos = 0;

		// Advancing first makes progress values start at this chunk's offset within the overall
		// total.
		status.moveToNextChunk();
		
		while (true)
		{
			numBytes = stream.read(buffer);

			if (numBytes == -1)
			{
				break;
			}
			
			file.write(currPos, buffer, 0, numBytes);
			currPos += numBytes;
			
			status.updateStatus(currPos);
		}		
	}

	/**
	 * Turns per-part byte counts into positions in one overall progress range. Example: with
	 * chunks 1000 and 500, the second moveToNextChunk reports 1000, and updateStatus(200) then
	 * reports 1200.
	 */
	private static final class ChunkStatusUpdater 
	{	
		IntVector mChunks = new IntVector();
		int mCurrChunkIndex = 0;
		int mCurrChunkStart = 0;
		int mCurrChunkLen = 0;
		
		StatusUpdater mUpdater;
		
		public ChunkStatusUpdater(StatusUpdater updater)
		{
			mUpdater = updater;
		}
		
		void addChunk(int val)
		{
			mChunks.addElement(val);
		}
		
		void moveToNextChunk()
		{		
			// Once all chunks are consumed, further calls change nothing and progress stays
			// relative to the last chunk.
			if (mChunks.size() > mCurrChunkIndex)
			{
				mCurrChunkStart = mCurrChunkStart + mCurrChunkLen;
				mUpdater.updateStatus(mCurrChunkStart);
				mCurrChunkLen = mChunks.elementAt(mCurrChunkIndex++);
			}
		}
			
		public boolean updateStatus(int newValue) 
		{
			return mUpdater.updateStatus(mCurrChunkStart + newValue);
		}
	}

	
	/**
	 * Adds a list definition built from listFormat to the numbering part; no text changes, so the
	 * plexes are not shifted.
	 */
	public void createAutoNumberFormat(UIListFormat listFormat, int changeFlags)
		throws IOException
	{
		startChange(4, changeFlags, -1);
		mNumbersPart.createListDefinition(listFormat);
		endChange(4, changeFlags);
	}
	

	/**
	 * Copies the list definition at the given override index as a new definition in the numbering
	 * part.
	 */
	public void duplicateAutoNumberFormat(int duplicateListOverrideIndex, int changeFlags)
		throws IOException
	{
		startChange(3, changeFlags, -1);
		mNumbersPart.duplicateListDefinition(duplicateListOverrideIndex);
		endChange(3, changeFlags);
	}
		
	
	/**
	 * Inserts an empty table at selection.start. It adds numRows * (numColumns + 1) characters,
	 * one per cell plus one more per row, so 2 rows of 3 columns add 8, and every reference plex,
	 * the bookmarks and the current domain's text range plex shift by that count.
	 */
	public void insertTable(Range selection, int numRows, int numColumns, int leftColumnStart, int rowWidth, int changeFlags)
		throws IOException
	{
		startChange(5, changeFlags, selection.end);

		// If the insertion point sits on reference characters, the format is borrowed from the
		// nearest other character in the paragraph and applied to the whole new table.
		int overrideCharFormatCP = lookBackForCharacterFormat(selection.start); 
		if (overrideCharFormatCP != selection.start)
		{
			setBaseOverrideFormat(overrideCharFormatCP);
		}
		
		// Domain and domain offset are taken before the insertion, so the range plex shift below
		// uses the position as it was before the insert.
		int domain = mFib.getDomain(selection.start);
		int domainOffset = mFib.documentCP2DomainCP(selection.start);
	
		// add text to all data structures
		getDomainPart(domain).insertTable(selection.start, numRows, numColumns, leftColumnStart, rowWidth);
		if (mUseBaseOverrideRpr)
			getDomainPart(domain).setRawCharFormat(selection.start, selection.start + (numColumns + 1) * numRows, mBaseOverrideRpr);
		int numChars = numRows * (numColumns + 1);
		mFootnoteRefs.addText(selection.start, numChars);
		mEndnoteRefs.addText(selection.start, numChars);
		mCommentRefs.addText(selection.start, numChars);
		mTextboxRefs.addText(selection.start, numChars);
		mBookmarkManager.addText(selection.start, numChars);

		// add text to the domain ranges
		switch (mFib.getDomain(selection.start))
		{
			// The main domain (0) has no text range plex; only the note, comment and textbox
			// domains track story boundaries.
			case 1:
				mFootnoteTextRanges.addText(domainOffset, numChars);
				break;
			
			case 3:
				mCommentTextRanges.addText(domainOffset, numChars);
				break;
	
			case 4:
				mEndnoteTextRanges.addText(domainOffset, numChars);
				break;
			
			case 5:
				mTextboxTextRanges.addText(domainOffset, numChars);
				break;
		}
		
		endChange(5, changeFlags);
	}
	
	
	/**
	 * Works in two phases: first the comment's start and end markers and its one-character
	 * reference at endPos go into the main text, then a two-character comment story is inserted
	 * into the comments domain.
	 */
	public void insertComment(int startPos, int endPos, int date, String initials, String name, int changeFlags)
		throws IOException
	{
		startChange(9, changeFlags, -1);		
		
		// add the comment references in the main document i.e. start and end markers
		mMaxCommentID = XmlUtils.incrementIntString(mMaxCommentID);
		// A new ID one past the largest seen ties the markers in the main document to the comment
		// text.
		mMainDocPart.insertComment(startPos, endPos, mMaxCommentID);
		
		// add a single character in each of the following plexes to prompt null range creation
		mFootnoteRefs.addText(endPos, 1);
		mEndnoteRefs.addText(endPos, 1);
		mCommentRefs.addText(endPos, 1);
		mTextboxRefs.addText(endPos, 1);
		mBookmarkManager.addText(endPos, 1);

		endChange(9, changeFlags);
		// The second phase starts a new change, so startChange can clear the base override again
		// here.
		startChange(9, changeFlags, -1);
		
		// add the comment to the comment plex
		int index;
		WdATRD atrd = new WdATRD();
		atrd.lTagBkmk = -1;

		// With no comments yet, the plex is seeded with the new reference and an end point one
		// past the document text count, and the text range plex gets boundaries 0 and 1 so story 0
		// starts at domain CP 0.
		if (mCommentRefs.getEntryCount() == 0)
		{
			// comment plex currently empty
			mCommentRefs.appendRawData(endPos, atrd);
			mCommentRefs.setPointByIndex(1, mFib.getDocumentTextCount() + 1, null);
			mCommentTextRanges.appendRawData(0, null);
			mCommentTextRanges.appendRawData(1, null);
			index = 0;
		}
		else
		{
			// add the comment to the existing plex
			index = mCommentRefs.getPointIndex(endPos);
			
			if (index < 0)
			{
				// getPointIndex reports a miss as -(insertion point) - 1, so -3 becomes index 2,
				// keeping references in CP order.
				index = (-1 * index) - 1;
			}
			
			mCommentRefs.insertAt(index, endPos, atrd);
		}
		
		// get the domain offset of the start of the comment text
		int cp = mCommentTextRanges.getRangeStartByIndex(index);
		// Adding the comments domain start turns the domain CP into a document CP for the part and
		// the plexes below.
		int domainStart = mFib.getDomainStartCP(Fib.COMMENT_DOMAIN);
	
		// insert the comment text
		mCommentsPart.insertComment(cp + domainStart, index, date, initials, name, mMaxCommentID, changeFlags);
		
		// update the other plexes for the added comment text
		mFootnoteRefs.addText(cp + domainStart, 2);
		mEndnoteRefs.addText(cp + domainStart, 2);
		mCommentRefs.addText(cp + domainStart, 2);
		mTextboxRefs.addText(cp + domainStart, 2);
		mBookmarkManager.addText(cp + domainStart, 2);
		
		// update the comment text plex
		mCommentTextRanges.addText(cp, 2);
		
		// end the range so that the added range contains only two characters
		mCommentTextRanges.createNewRange(cp + 2);
		
		// move all empty bookmarks at the insertion point to be before (not inside) the inserted comment area
		mBookmarkManager.fixBookmarksForCommentInsertion(cp + domainStart);

		endChange(9, changeFlags);
	}
	

	/**
	 * Handles only the comments domain (3). If the main relationships lack a comments part, a
	 * default one is registered in the relationships and content types, written into the archive
	 * at mFilePath, read back through reorderStream and stored in the comments temp file.
	 */
	public void createDomain(int domain, int changeFlags)
		throws IOException
	{
		startChange(10, changeFlags, -1);		
		
		switch (domain)
		{
			case 3:
			{
				// add the comments relationship part if needed
				if (mMainRelPart.getRelationshipPathByType(COMMENTS_PART_TYPE, false) == null)
				{
					mMainRelPart.addRelationship(COMMENTS_PART_TYPE, DEFAULT_COMMENTS_PART_FILENAME, false);
					mPartNames.commentsPartName = getRelationshipPartBasePath(mPartNames.mainDocRelPartName) + DEFAULT_COMMENTS_PART_FILENAME;
					mContentTypes.addOverride(mPartNames.commentsPartName, XmlUtils.getStringFromUTF8Bytes(COMMENTS_CONTENT_TYPE));
					
				    String[] filenames = { mPartNames.commentsPartName };
				    InputStream[] streams = { new ByteArrayInputStream(DEFAULT_COMMENTS_PART) };
				    mZipFile.addFiles(filenames, streams, mFilePath, null);
					InputStream stream = mZipFile.getFileBytes(mPartNames.commentsPartName);
				    stream = mCommentsPart.reorderStream(stream);
					MemUtils.streamToFile(stream, mCommentsFile, 0);
				}
				
				// update the main document
				int cp = mFib.getDomainStartCP(domain);
				// One character is added just before the comments domain start and a new paragraph
				// range begins at that start, so the domain gains its first character.
				mLvc.addText(cp - 1, 1);
				mLvc.createNewRange(cp);
				mFib.adjustDomainTextCount(domain, 1);
				mBookmarkManager.addText(cp - 1, 1);
				
				// update the comment parts structures
				mCommentsPart.mParaOffsets.addElement(0);
				
				break;
			}
		}
		endChange(10, changeFlags);
	}

	
	/**
	 * Adds numRows rows copied from the row at selection.start, placed before it when
	 * insertionLocation is 0 and after it otherwise.
	 */
	public void insertRows(Range selection, int numRows, int baseLevel, int insertionLocation, int changeFlags)
		throws IOException
	{
		startChange(6, changeFlags, selection.end);		
		int domain = mFib.getDomain(selection.start);

		Range baseRowBounds = new Range();
		mLvc.getRowBounds(selection.start, baseLevel, baseRowBounds);
		
		// Counts cells by stepping from cell end to cell end, starting at the row start, until the
		// cell end just before the row mark; a row whose third cell end is row end - 1 gives
		// numCols 3.
		int cellEnd = baseRowBounds.start;
		int numCols = 0;
		
		do
		{
			++numCols;
			cellEnd = mLvc.getCellRangeEnd(cellEnd, baseLevel);
		}
		while (cellEnd != baseRowBounds.end - 1);
	
		// add new rows to the domain with duplicate formatting
		getDomainPart(domain).insertRows(numRows, numCols, baseRowBounds.start, baseRowBounds.end, baseLevel, insertionLocation == 0);
		
		// update the reference plexes
		int insertCp = (insertionLocation == 0) ? baseRowBounds.start : baseRowBounds.end;
		// Same count as insertTable: one character per cell plus the row mark, per row.
		int numChars = numRows * (numCols + 1);
		mFootnoteRefs.addText(insertCp, numChars);
		mEndnoteRefs.addText(insertCp, numChars);
		mCommentRefs.addText(insertCp, numChars);
		mTextboxRefs.addText(insertCp, numChars);
		mBookmarkManager.addText(insertCp, numChars);

		// Domain and offsets use insertCp, which is the row end rather than selection.start when
		// the rows go after the base row.
		int domainInsertCp = mFib.documentCP2DomainCP(insertCp);
		
		switch(mFib.getDomain(insertCp))
		{
			case 1:
				mFootnoteTextRanges.addText(domainInsertCp, numChars);
				break;
			
			case 3:
				mCommentTextRanges.addText(domainInsertCp, numChars);
				break;
	
			case 4:
				mEndnoteTextRanges.addText(domainInsertCp, numChars);
				break;
			
			case 5:
				mTextboxTextRanges.addText(domainInsertCp, numChars);
				break;
		}
		
		endChange(6, changeFlags);
	}
	
	
	/**
	 * A bookmark that already has this name is first deleted from its domain's XML, so names stay
	 * unique; the new bookmark then gets a freshly incremented ID.
	 */
	public void insertBookmark(String name, Range selection, int changeFlags)
		throws IOException
	{
		startChange(7, changeFlags, -1);		

		// remove a bookmark with the same name, then create the new bookmark		
		int existingIndex = mBookmarkManager.getBookmarkIndexByName(name);
		
		if (existingIndex >= 0)
		{
			// remove the bookmark from the xml data structure
			int startCp = mBookmarkManager.getBookmarkStart(existingIndex);
			int endCp = mBookmarkManager.getBookmarkEnd(existingIndex);
			getDomainPart(mFib.getDomain(startCp)).deleteBookmark(startCp, endCp, XmlUtils.getUTF8BytesFromString(name));			
		}
		
		mMaxBookmarkID = XmlUtils.incrementIntString(mMaxBookmarkID);
		getDomainPart(mFib.getDomain(selection.start)).insertBookmark(selection.start, selection.end, XmlUtils.getUTF8BytesFromString(name), mMaxBookmarkID);
		mBookmarkManager.insertBookmark(name, selection);
	
		endChange(7, changeFlags);		
	}

	
	/**
	 * Removes the named bookmark from both the domain XML and the bookmark manager; the name is
	 * expected to exist.
	 */
	public void deleteBookmark(String name, int changeFlags)
		throws IOException
	{
		startChange(7, changeFlags, -1);
		
		int index = mBookmarkManager.getBookmarkIndexByName(name);
		int startCp = mBookmarkManager.getBookmarkStart(index);
		int endCp = mBookmarkManager.getBookmarkEnd(index);
		getDomainPart(mFib.getDomain(startCp)).deleteBookmark(startCp, endCp, XmlUtils.getUTF8BytesFromString(name));
		mBookmarkManager.deleteBookmark(index);
		
		endChange(7, changeFlags);		
	}
	
	
	/**
	 * Renaming onto an existing name first deletes that other bookmark's XML; when old and new
	 * names match only startChange runs.
	 */
	public void renameBookmark(String oldName, String newName, int changeFlags)
		throws IOException
	{
		startChange(7, changeFlags, -1);

		// if the name is not changing, this is a no-op
		if (!oldName.equals(newName))
		{
			// delete the bookmark that has the newName if there is one
			int existingIndex = mBookmarkManager.getBookmarkIndexByName(newName);
			
			if (existingIndex >= 0)
			{
				// remove the bookmark from the xml data structure
				int startCp = mBookmarkManager.getBookmarkStart(existingIndex);
				int endCp = mBookmarkManager.getBookmarkEnd(existingIndex);
				getDomainPart(mFib.getDomain(startCp)).deleteBookmark(startCp, endCp, XmlUtils.getUTF8BytesFromString(newName));			
			}		
		
			// rename the bookmark
			int index = mBookmarkManager.getBookmarkIndexByName(oldName);
			int startCp = mBookmarkManager.getBookmarkStart(index);
			int endCp = mBookmarkManager.getBookmarkEnd(index);
			getDomainPart(mFib.getDomain(startCp)).renameBookmark(startCp, endCp, XmlUtils.getUTF8BytesFromString(oldName), XmlUtils.getUTF8BytesFromString(newName));
			mBookmarkManager.renameBookmark(index, newName);
			
			endChange(7, changeFlags);
		}
	}		
	
	
	/**
	 * Only startChange runs, so the call can still clear the base override format.
	 */
	public void addFieldEntry(byte type, int defOffset, int textOffset, int endOffset, int changeType, int changeFlags)
		throws IOException
	{
		startChange(changeType, changeFlags, -1);
		// NO OP
		endChange(changeType, changeFlags);
	}

	
	/**
	 * Turns track revisions on when author is non-null and off when null, by rewriting the
	 * settings part's track-revisions element. The settings part is copied into a memory file on
	 * the first call and that copy is edited from then on; with no settings part only startChange
	 * runs.
	 */
	public void setTrackChangesMode(String author, int dateTime, int changeFlags)
	{
		startChange(11, changeFlags, -1);
		if ((mPartNames.settingsPartName != null) && (mSettingsFile == null))
		{
			mSettingsFile = new MemoryFile();
			MemUtils.streamToFile(mZipFile.getFileBytes(mPartNames.settingsPartName), mSettingsFile, 0);
		}

		if (mPartNames.settingsPartName != null)
		{
			int insertPos = 0;
			DataBuffer buff = new DataBuffer();
			XmlGenerator gen = new XmlGenerator();
			mTokenizer.initialize(new RAFileInputStream(mSettingsFile));

			// The end of the settings element is remembered as a fallback insert point, but an
			// existing empty track-revisions element found first is removed and its attributes
			// reused, so its old position becomes the insert point.
			while (mTokenizer.parseItem(mParsedItem))
			{
				if (mParsedItem.isEmptyElement(W_TRACK_REVISIONS))
				{
					gen.initialize(mParsedItem);
					insertPos = mParsedItem.startByte;
					mSettingsFile.remove(mParsedItem.startByte, mParsedItem.rawDataLen);
					break;
				}
				else if (mParsedItem.isEndElement(W_SETTINGS))
				{
					insertPos = mParsedItem.startByte;
					gen.initialize(W_TRACK_REVISIONS, XmlTokenizer.Item.EMPTY_ELEMENT);
				}
			}
			
			// set the value
			if (author == null)
			{
				gen.addOrUpdateAttribute(W_VAL, FALSE);
			}
			else
			{
				gen.addOrUpdateAttribute(W_VAL, TRUE);
			}

			// insert the entry
			gen.generateXml(buff, 0);
			
			// An insert position of 0 means neither element was found, so nothing is written.
			if (insertPos > 0)
			{
				mSettingsFile.insert(insertPos, buff.getArray(), buff.getArrayStart(), buff.getLength());
			}
		}
		endChange(11, changeFlags);
	}

	
	/**
	 * Replaces the selection with text, at two bytes per character. Flags can preserve the
	 * paragraph's auto-number formatting across the edit or apply the table start rule, and decide
	 * whether the base override carries over to the next insert.
	 */
	public void setText(Range selection, int numBackspaces, byte[] text, int offset, int numBytes, int changeFlags)
		throws IOException
	{	
		int domain = mFib.getDomain(selection.start);
		int linkStatus = changeFlags & 7;
		
		startChange(0, changeFlags, selection.end);
				
		// if auto numbering is being reset, get the calculated format, then reset it
		DataBuffer autoNumFmt = null;
		// The end-of-paragraph run properties are captured before editing so they can be restored
		// once the text has changed.
		if ((changeFlags & SaveChangeFlags.APPLY_PRESERVE_AUTO_NUMBER_FORMAT_RULE) != 0)
		{
			autoNumFmt = new DataBuffer();
			getDomainPart(domain).getRpr(mLvc.getRangeEndByOffset(selection.start) - 1, autoNumFmt, 0, false, true);
		}

		editText(selection, numBackspaces, text, offset, numBytes);		
		
		// if the apply table start is set, do that, otherwise undo auto numbering reset
		if ((changeFlags & SaveChangeFlags.APPLY_TABLE_START_RULE) != 0)
		{
			getDomainPart(domain).applyTableStartRule(selection.start);
		}
		else if ((changeFlags & SaveChangeFlags.APPLY_PRESERVE_AUTO_NUMBER_FORMAT_RULE) != 0)
		{
			getDomainPart(domain).setEOPRpr(mLvc.getRangeEndByOffset(selection.start) - 1, autoNumFmt);
		}
		
		// Example: inserting 6 bytes at CP 10 sets this to 13; a following edit whose selection
		// ends at 13 can then keep the base override in startChange.
		mLeadingChangeOffset = selection.start + (numBytes >> 1);
		// After inserting text with link status other than 0 or 4, the last inserted character's
		// format becomes the base override if none exists, so further typing keeps it.
		if ((numBytes > 0) && (linkStatus != 0) && (linkStatus != 4))
		{
			if (!doesBaseOverrideFormatExist())
			{
				setBaseOverrideFormat(mLeadingChangeOffset - 1);
			}
		}
		
		endChange(0, changeFlags);
	}
	
	
	/**
	 * A non-empty selection gets the format directly. An insertion point instead merges it into
	 * the base override, seeded from the neighbouring character if none exists, so the next typed
	 * text uses it.
	 */
	public void setCharacterFormat(Range selection, UICharFormat charFormat, int changeFlags)
		throws IOException
	{
		int domain = mFib.getDomain(selection.start);
	
		startChange(1, changeFlags, -1);

		// if the range isn't empty, just do it, no base override. Otherwise check and set overrides
		if (selection.start != selection.end)
		{
			getDomainPart(domain).setCharacterFormat(selection.start, selection.end, charFormat);
		}
		else
		{
			if (!doesBaseOverrideFormatExist())
			{
				int charFormatBaseCP = getCharacterFormatBase(selection);
				setBaseOverrideFormat(charFormatBaseCP);
			}				
		
			getDomainPart(domain).mergeInsertionPointFormat(mBaseOverrideRpr, charFormat);
		}
		
		endChange(1, changeFlags);		
	}


	public void setParagraphFormat(Range selection, UIParaFormat paraFormat, int changeFlags)
		throws IOException
	{
		startChange(2, changeFlags, -1);
		getDomainPart(mFib.getDomain(selection.start)).setParagraphFormat(selection.start, selection.end, paraFormat);
		endChange(2, changeFlags);		
	}

	
	/**
	 * Accepts any of four main-part content types; recognizeOffice2007Document returns the main
	 * part name, or null when the package matches none of them.
	 */
	private void checkDocumentRecognition()
		throws IOException
	{
		byte[][] contentTypes =
		{
			WORD_MAIN_DOCUMENT_TYPE, WORD_MACRO_DOCUMENT_TYPE, WORD_TEMPLATE_DOCUMENT_TYPE, WORD_MACRO_TEMPLATE_DOCUMENT_TYPE			
		};
		
		mPartNames.mainDocPartName = XmlUtils.recognizeOffice2007Document(mZipFile, contentTypes);

		if(mPartNames.mainDocPartName == null)
		{
			// Not an MS Word file
			throw new WordToGoException(R.string.STR_UNSUPPORTED_FORMAT_WORD_OTHER);
		}
	}
	
	
	private void checkDocumentProtection(String password)
	{
		// do nothing for now
	}


	/**
	 * Builds the objects in dependency order: part names, the text range plexes, the reference
	 * plexes wrapping them, Lvc, the shape and bookmark managers, content types, relationship
	 * parts, fonts, styles, numbering and finally the domain parts, which take most of the others.
	 */
	private void loadFileObjects()
		throws IOException
	{
		loadSupportingPartNames();
		
		// create and set the delete queue
		mDeleteQueue.setSort(true);
		// Keeping the queue sorted lets propogateEdits coalesce neighbouring ranges in one pass.
		mDeleteQueue.setSortComparator(new DomainRangeComparator());
		
		// initialize the plexes
		mFootnoteTextRanges = new RangePlex(mFib, Fib.XML_FOOTNOTE_TXT_PLEX, 0);
		mEndnoteTextRanges = new RangePlex(mFib, Fib.XML_ENDNOTE_TXT_PLEX, 0);
		mCommentTextRanges = new RangePlex(mFib, Fib.XML_COMMENT_TXT_PLEX, 0);
		mTextboxTextRanges = new TextboxRangePlex(mFib, Fib.XML_TEXTBOX_TEXT_PLEX, 22);
		
		mFootnoteRefs = new FndRef(mFib, Fib.XML_FOOTNOTE_REF_PLEX, mDeleteQueue, mFootnoteTextRanges);
		mEndnoteRefs = new FndRef(mFib, Fib.XML_ENDNOTE_REF_PLEX, mDeleteQueue, mEndnoteTextRanges);
		mCommentRefs = new AndRef(mFib, Fib.XML_COMMENT_REF_PLEX, mDeleteQueue, mCommentTextRanges);
		mTextboxRefs = new TextboxPointPlex(mFib, Fib.XML_TEXTBOX_REF_PLEX, mDeleteQueue, mTextboxTextRanges);
		
		mGraphicTargets = new Vector();
		mCharts = new Vector();
		mChartGraphicIDs = new IntVector();
				
		// create the Lvc object
		mLvc = new Lvc(mFib, Fib.XML_LVC_PLEX);
		
		// create the shape manager
		mShapeManager = new XmlShapeManager(mTextboxTextRanges);
		mBookmarkManager = new BkmkMgr(mFib, mShapeManager, true); // true for word 2007
		
		// initialize the xml field object
		mFieldUrls = new Vector();

		// set the extra entry counts of the text range plexes
		mFootnoteTextRanges.setExtraEntryCount(1);
		mEndnoteTextRanges.setExtraEntryCount(1);
		mCommentTextRanges.setExtraEntryCount(1);
		
		// get the content types file
		mContentTypesFile = new MemoryFile();
		InputStream partData = mZipFile.getFileBytes(CONTENT_TYPES_FILENAME);
		mContentTypes = new XmlContentTypesPart(partData, mContentTypesFile);

		mMainDocRelFile = new MemoryFile();
		mFootnotesRelFile = new MemoryFile();
		mEndnotesRelFile = new MemoryFile();
		mCommentsRelFile = new MemoryFile();
				
		// A package without a main relationship part gets one named from the main part, e.g.
		// "word/_rels/document.xml.rels", filled from default data.
		if (mPartNames.mainDocRelPartName == null)
		{
			// create the relationship part
			mPartNames.mainDocRelPartName = getRelationshipPartName(mPartNames.mainDocPartName);
			partData = new ByteArrayInputStream(DEFAULT_DOCUMENT_REL_XML_DATA);
		}
		else
		{
			partData = mZipFile.getFileBytes(mPartNames.mainDocRelPartName);
		}
		
		mMainRelPart = new XmlRelationshipPart(partData, getRelationshipPartBasePath(mPartNames.mainDocRelPartName), mMainDocRelFile);
		
		mFootnotesRelPart = loadRelPart(mPartNames.footnotesRelPartName, mFootnotesRelFile);
		mEndnotesRelPart = loadRelPart(mPartNames.endnotesRelPartName, mEndnotesRelFile);
		mCommentsRelPart = loadRelPart(mPartNames.commentsRelPartName, mCommentsRelFile);
		
		// create the fonts part object
		{
			mFontsFile = new MemoryFile();
			partData = null;
			
			// With no fonts part, a relationship and content-type override are added and the part
			// is built from null data; save then writes the fonts file under the new name.
			if (mPartNames.fontsPartName == null)
			{
		        mMainRelPart.addRelationship(FONTS_PART_TYPE, DEFAULT_FONTS_PART_FILENAME, false);
		        mPartNames.fontsPartName = getRelationshipPartBasePath(mPartNames.mainDocRelPartName) + DEFAULT_FONTS_PART_FILENAME;
				mContentTypes.addOverride(mPartNames.fontsPartName, XmlUtils.getStringFromUTF8Bytes(FONT_TABLE_CONTENT_TYPE)); 
			}
			else
			{
				partData = mZipFile.getFileBytes(mPartNames.fontsPartName);
			}
	
			mFontsPart = new FontsPart(partData, mFontsFile);
		}
		
		// create the styles part
		{
			// A missing styles part passes null data, and save skips it because its name stays
			// null.
			partData = (mPartNames.stylesPartName != null) ? mZipFile.getFileBytes(mPartNames.stylesPartName) : null;
			mStylesPart = new StylesPart(partData, mFontsPart);
		}
		
		// create the lists part
		{
			partData = null;
			
			// With no numbering part, default data is used and a relationship and content-type
			// override are added for it, as for fonts.
			if (mPartNames.numbersPartName == null)
			{
				// if there's no numbers part, then use a default file
				partData = new ByteArrayInputStream(DEFAULT_NUMBERING_XML_DATA);
				mMainRelPart.addRelationship(NUMBERS_PART_TYPE, DEFAULT_NUMBERING_PART_FILENAME, false);
				mPartNames.numbersPartName = getRelationshipPartBasePath(mPartNames.mainDocRelPartName) + DEFAULT_NUMBERING_PART_FILENAME;
				mContentTypes.addOverride(mPartNames.numbersPartName, XmlUtils.getStringFromUTF8Bytes(NUMBERING_CONTENT_TYPE));
			}
			else
			{
				partData = mZipFile.getFileBytes(mPartNames.numbersPartName);
			}
			
			mNumbersPart = new NumbersPart(partData, mStylesPart, mFontsPart, mNumbersFile);
			// Styles resolve list IDs through the numbering part, so this link is set before
			// anything is translated.
			mStylesPart.setListIDMapper(mNumbersPart);
		}

		// create the main document part
		mMainDocPart = new MainDocPart(mFib, mMainRelPart, mFontsPart, mStylesPart, mNumbersPart, mLvc, Fib.MAIN_DOMAIN, mMainDocFile, this);
		mFootnotesPart = new RefDocPart(mFib, mFootnotesRelPart, mFontsPart, mStylesPart, mNumbersPart, mLvc, Fib.FOOTNOTE_DOMAIN, mFootnotesFile, this, mFootnoteTextRanges);
		mEndnotesPart = new RefDocPart(mFib, mEndnotesRelPart, mFontsPart, mStylesPart, mNumbersPart, mLvc, Fib.ENDNOTE_DOMAIN, mEndnotesFile, this, mEndnoteTextRanges);
		mCommentsPart = new RefDocPart(mFib, mCommentsRelPart, mFontsPart, mStylesPart, mNumbersPart, mLvc, Fib.COMMENT_DOMAIN, mCommentsFile, this, mCommentTextRanges);
		mTextboxesPart = new TextboxDocPart(mFib, mMainRelPart, mFontsPart, mStylesPart, mNumbersPart, mLvc, Fib.TEXTBOX_DOMAIN, mTextboxesFile, this);
	}
	
	
	/**
	 * Without a relationship part name an empty relationship part is created, so callers always
	 * receive an object.
	 */
	private XmlRelationshipPart loadRelPart(String relPartName, RAFile fileToEdit)
		throws IOException
	{
		return (relPartName != null) ? new XmlRelationshipPart(mZipFile.getFileBytes(relPartName), getRelationshipPartBasePath(relPartName), fileToEdit) : new XmlRelationshipPart(null, null, fileToEdit);
	}
	
	
	/**
	 * Reads the main part's relationships and records the target of each styles, theme, fonts,
	 * numbering, settings, footnotes, endnotes and comments relationship, resolved against the
	 * relationship part's base path. Example: target "styles.xml" in
	 * "word/_rels/document.xml.rels" becomes "word/styles.xml"; a later relationship of the same
	 * type overwrites an earlier one.
	 */
	private void loadSupportingPartNames()
	{
		if (mPartNames.mainDocPartName == null || mPartNames.mainDocPartName.length() == 0)
		{
			throw new WordToGoException(WordToGoErrors.CANNOT_LOAD_SUPPORTING_PART_NAMES);		
		}

		// get the main document relationship part name
		mPartNames.mainDocRelPartName = getExistingRelationshipPartName(mPartNames.mainDocPartName);

		// read the supporting part names from the main document relationship part
		if (mPartNames.mainDocRelPartName != null)
		{
			String prefix = getRelationshipPartBasePath(mPartNames.mainDocRelPartName);
			
			// get the names of the supporting document parts
			mTokenizer.initialize(mZipFile.getFileBytes(mPartNames.mainDocRelPartName));
			
			// move to the start of the relationships element
			while (mTokenizer.parseItem(mParsedItem))
			{
				if (mParsedItem.isStartElement(RELATIONSHIPS)) break;
			}
				
			// search for supporting part relationships
			RELSEARCH_LOOP:
			while (mTokenizer.parseItem(mParsedItem))
			{
				if (mParsedItem.isEmptyElement(RELATIONSHIP))
				{
					int typeAttrIndex = mParsedItem.getAttrIndex(TYPE);
					int targetAttrIndex = mParsedItem.getAttrIndex(TARGET);
					
					// A relationship missing either its type or its target is skipped.
					if (typeAttrIndex == -1 || targetAttrIndex == -1) continue RELSEARCH_LOOP;
					
					if (mParsedItem.isAttrValue(typeAttrIndex, STYLES_PART_TYPE))
					{
						mPartNames.stylesPartName = prefix + XmlUtils.getAttrValueString(mParsedItem, targetAttrIndex);
					}
					else if (mParsedItem.isAttrValue(typeAttrIndex, THEMES_PART_TYPE)) // used just by charts
					{
						mPartNames.themePartName = prefix + XmlUtils.getAttrValueString(mParsedItem, targetAttrIndex);
					}
					else if (mParsedItem.isAttrValue(typeAttrIndex, FONTS_PART_TYPE))
					{
						mPartNames.fontsPartName = prefix + XmlUtils.getAttrValueString(mParsedItem, targetAttrIndex);
					}
					else if (mParsedItem.isAttrValue(typeAttrIndex, NUMBERS_PART_TYPE))
					{
						mPartNames.numbersPartName = prefix + XmlUtils.getAttrValueString(mParsedItem, targetAttrIndex);
					}
					else if (mParsedItem.isAttrValue(typeAttrIndex, SETTINGS_PART_TYPE))
					{
						mPartNames.settingsPartName = prefix + XmlUtils.getAttrValueString(mParsedItem, targetAttrIndex);
					}
					else if (mParsedItem.isAttrValue(typeAttrIndex, FOOTNOTES_PART_TYPE))
					{
						mPartNames.footnotesPartName = prefix + XmlUtils.getAttrValueString(mParsedItem, targetAttrIndex);
					}
					else if (mParsedItem.isAttrValue(typeAttrIndex, ENDNOTES_PART_TYPE))
					{
						mPartNames.endnotesPartName = prefix + XmlUtils.getAttrValueString(mParsedItem, targetAttrIndex);
					}
					else if (mParsedItem.isAttrValue(typeAttrIndex, COMMENTS_PART_TYPE))
					{
						mPartNames.commentsPartName = prefix + XmlUtils.getAttrValueString(mParsedItem, targetAttrIndex);
					}
				}
				else if (mParsedItem.isEndElement(RELATIONSHIPS))
				{			
					break;
				}
			}
			
			// Relationship parts of the note and comment parts are recorded only when the archive
			// actually holds them.
			mPartNames.footnotesRelPartName = getExistingRelationshipPartName(mPartNames.footnotesPartName);
			mPartNames.endnotesRelPartName = getExistingRelationshipPartName(mPartNames.endnotesPartName);
			mPartNames.commentsRelPartName = getExistingRelationshipPartName(mPartNames.commentsPartName);
		}
	}
	
	
	/**
	 * Returns the conventional relationship part name only if the archive has that entry; null
	 * input or a missing entry give null.
	 */
	private String getExistingRelationshipPartName(String docPartName)
	{
		String relPartName = null;
		
		if(null != docPartName)
		{
			relPartName = getRelationshipPartName(docPartName);
			
			if (mZipFile.getEntry(relPartName) == null)
			{
				relPartName = null;
			}
		}
	
		return relPartName;
	}
	
	
	/**
	 * Example: "word/document.xml" gives "word/_rels/document.xml.rels"; a name with no slash
	 * gives "_rels/" plus the name plus ".rels".
	 */
	private String getRelationshipPartName(String docPartName)
	{
		int namePos = docPartName.lastIndexOf('/') + 1;
		return docPartName.substring(0, namePos) + "_rels/" + docPartName.substring(namePos) + ".rels";
	}
	
	
	/**
	 * Drops the file name and the "_rels/" folder. Example: in "word/_rels/document.xml.rels" the
	 * last slash is at 10, so namePos 11 minus 6 gives 5 and the result "word/"; "_rels/.rels"
	 * gives namePos 6, then 0, and an empty prefix.
	 */
	private String getRelationshipPartBasePath(String relPartName)
	{
		int namePos = relPartName.lastIndexOf('/') + 1;
		int relsPathLength = "_rels/".length();
		
		namePos = (namePos < relsPathLength) ? 0 : namePos - relsPathLength;
		
		return relPartName.substring(0, namePos);
	}

	
	/**
	 * Closes the archive and the disk temp files, deleting them when delete is true, then drops
	 * the references; every error, OutOfMemoryError included, is swallowed so this can run from
	 * failure paths.
	 */
	private void closeTempFiles(boolean delete)
	{
		try
		{
			if (mZipFile != null)
			{
				mZipFile.close();
			}
	
			if (mMainDocFile != null)
			{
				((PZFile)mMainDocFile).close(delete);
			}
			
			if (mFootnotesFile != null)
			{
				((PZFile)mFootnotesFile).close(delete);
			}
			
			if (mEndnotesFile != null)
			{
				((PZFile)mEndnotesFile).close(delete);
			}
			
			if (mCommentsFile != null)
			{
				((PZFile)mCommentsFile).close(delete);
			}
			
			if (mTextboxesFile != null)
			{
				((PZFile)mTextboxesFile).close(delete);
			}
			
			if (mNumbersFile != null)
			{
				((PZFile)mNumbersFile).close(delete);
			}		
			
			mZipFile = null;
			mMainDocFile = null;
			mFootnotesFile = null;
			mEndnotesFile = null;
			mCommentsFile = null;
			mTextboxesFile = null;
			mNumbersFile = null;	
		}
		catch(OutOfMemoryError e) { }
		catch(Throwable t) { }
	}
	
	
	/**
	 * Temp files go under the card temp root when a card exists and the device root otherwise; the
	 * main document file is opened with 128 * 1024 as its size argument and the others with 32 *
	 * 1024.
	 */
	private void openTempFiles(boolean createNew)
	{
		String rootDir;

		// open the compressed streams and streams opened read/write
		if (FileUtils.doesCardExist())
		{
			rootDir = FileUtils.getCardDvzTempRoot();
		}
		else
		{
			rootDir = FileUtils.getDeviceDvzTempRoot();
		}
		
		try
		{
			mMainDocFile = new PZFile();
			mFootnotesFile = new PZFile();
			mEndnotesFile = new PZFile();
			mCommentsFile = new PZFile();
			mTextboxesFile = new PZFile();
			mNumbersFile = new PZFile();
			
			((PZFile)mMainDocFile).open(rootDir + "document.pz", createNew, 128 * 1024);
			((PZFile)mFootnotesFile).open(rootDir + "footnotes.pz", createNew, 32 * 1024);
			((PZFile)mEndnotesFile).open(rootDir + "endnotes.pz", createNew, 32 * 1024);
			((PZFile)mCommentsFile).open(rootDir + "comments.pz", createNew, 32 * 1024);
			((PZFile)mTextboxesFile).open(rootDir + "textboxes.pz", createNew, 32 * 1024);
			((PZFile)mNumbersFile).open(rootDir + "numbering.pz", createNew, 32 * 1024);
		}
		catch (Throwable t)
		{
			throw new WordToGoException(t);
		}
	}


	/**
	 * Runs the translation stages in a fixed order, each only if no earlier stage cancelled, with
	 * progress weights from getTranslationStageFactors. Then it records the largest IDs,
	 * translates the plexes and appends end-of-document entries; a cancelled run returns null.
	 */
	private WordToGoFile translateDocument(StatusUpdater statusUpdater)
		throws IOException
	{
		boolean doCancel = false;
		
		int i;
		int totalCharCount;
		WordToGoFile file = new WordToGoFile();
		ParseDataObjects parseDataObjects = new ParseDataObjects();
		
		TransStageFactors stageFactors = getTranslationStageFactors();

		// fill the objects to translate
		parseDataObjects.footnotesRefPlex = mFootnoteRefs;
		parseDataObjects.footnotesTxtPlex = mFootnoteTextRanges;
		parseDataObjects.endnotesRefPlex = mEndnoteRefs;
		parseDataObjects.endnotesTxtPlex = mEndnoteTextRanges;
		parseDataObjects.commentsRefPlex = mCommentRefs;
		parseDataObjects.commentsTxtPlex = mCommentTextRanges;
		parseDataObjects.bookmarkManager  = mBookmarkManager;
		parseDataObjects.fieldOffsets = file.mFieldOffsets;
		parseDataObjects.fieldData = file.mFieldData;
		parseDataObjects.fieldUrls = mFieldUrls;
		parseDataObjects.graphicOffsets = file.mGraphicOffsets;
		parseDataObjects.graphicData = file.mGraphicData;
		parseDataObjects.contentTypes = mContentTypes;
		parseDataObjects.graphicTargets = mGraphicTargets;
		parseDataObjects.textboxesRefPlex = mTextboxRefs;
		parseDataObjects.textboxesTxtPlex = mTextboxTextRanges;
		parseDataObjects.trackDelete = new TrackedText(file.mTrackDeleteOffsets, file.mTrackDeleteData);
		parseDataObjects.trackInsert = new TrackedText(file.mTrackInsertOffsets, file.mTrackInsertData);
		
		// seed data structures that must have an entry in the wtg file regardless of the document's content
		file.mTextBuffers.addElement(new StringBuffer(0x10000));
		file.mParaOffsets.addElement(0);
		file.mCharOffsets.addElement(0);
		file.mEditableOffsets.addElement(0);
		file.mTrackDeleteOffsets.addElement(0);
		file.mTrackInsertOffsets.addElement(0);
		file.mTrackCharFormatOffsets.addElement(0);
		file.mTrackParaFormatOffsets.addElement(0);
		
		// add a default author entry
		DataUtils.addAuthor(file, "Unknown");
		
		// if the document is readonly, set the readonly flag
		if (FileUtils.isFileReadOnly(mFilePath))
		{
			file.mProtectionFlags |= 4;
		}

		translateDocProperties(file);
	
		// translate the fonts and styles
		statusUpdater.setStageFactor(stageFactors.fontsPartFactor);
		statusUpdater.setStageControlValues(stageFactors.fontsPartSize, stageFactors.chunkValue);
		// The theme's major and minor font names are passed along so font translation can use
		// them.
		doCancel = mFontsPart.translateFonts(file, statusUpdater, parseThemePart());
	
		if (!doCancel)
		{
			statusUpdater.setStageFactor(stageFactors.stylesPartFactor);
			statusUpdater.setStageControlValues(stageFactors.stylesPartSize, stageFactors.chunkValue);
			doCancel = mStylesPart.translateStyles(file, statusUpdater);
		}

		// seed the default paragraph and character formats
		if (!doCancel)
		{
			translateDefaultFormatting(file);
		}

		if (!doCancel && mPartNames.numbersPartName != null)
		{
			statusUpdater.setStageFactor(stageFactors.numbersPartFactor);
			statusUpdater.setStageControlValues(stageFactors.numbersPartSize, stageFactors.chunkValue);
			doCancel = mNumbersPart.translateLists(file, statusUpdater);
		}
		
		// translate the main document part
		if (!doCancel)
		{
			statusUpdater.setStageFactor(stageFactors.mainDocPartFactor);
			statusUpdater.setStageControlValues(stageFactors.mainDocPartSize, stageFactors.chunkValue);
			// The main part is read as a plain stream, while the note and comment parts below use
			// SeekableZLibStream, which can seek within the compressed entry.
			InputStream partData = mZipFile.getFileBytes(mPartNames.mainDocPartName);
			doCancel = mMainDocPart.translateDomain(file, partData, parseDataObjects, statusUpdater);
		}

		// parse the charts
		if (!doCancel)
		{
			// Charts come after the main part because the graphic entries and targets they read
			// are those collected while translating it.
			parseCharts(parseDataObjects);
		}
		
		// translate the footnotes part if there is one
		if (!doCancel && mPartNames.footnotesPartName != null)
		{
			statusUpdater.setStageFactor(stageFactors.footnotesPartFactor);
			statusUpdater.setStageControlValues(stageFactors.footnotesPartSize, stageFactors.chunkValue);
			SeekableStream zstream = new SeekableZLibStream(mZipFile, mPartNames.footnotesPartName);
			doCancel = mFootnotesPart.translateDomain(file, zstream, parseDataObjects, statusUpdater);
		}
		
		// translate the comments part if there is one
		if (!doCancel && mPartNames.commentsPartName != null)
		{
			statusUpdater.setStageFactor(stageFactors.commentsPartFactor);
			statusUpdater.setStageControlValues(stageFactors.commentsPartSize, stageFactors.chunkValue);
			SeekableStream zstream = new SeekableZLibStream(mZipFile, mPartNames.commentsPartName);
			doCancel = mCommentsPart.translateDomain(file, zstream, parseDataObjects, statusUpdater);
		}

		// translate the endnotes part if there is one
		if (!doCancel && mPartNames.endnotesPartName != null)
		{
			statusUpdater.setStageFactor(stageFactors.endnotesPartFactor);
			statusUpdater.setStageControlValues(stageFactors.endnotesPartSize, stageFactors.chunkValue);
			SeekableStream zstream = new SeekableZLibStream(mZipFile, mPartNames.endnotesPartName);
			doCancel = mEndnotesPart.translateDomain(file, zstream, parseDataObjects, statusUpdater);
		}
	
		// translate the textboxes from the main doc part
		if (!doCancel)
		{
			// Textbox stories are read from the main part again through a SegmentedStream limited
			// to the byte ranges recorded during the main part's translation; stage factor 0 gives
			// them no progress share.
			statusUpdater.setStageFactor(0);
			statusUpdater.setStageControlValues(stageFactors.mainDocPartSize, stageFactors.chunkValue);		
			InputStream partData = new SegmentedStream(mZipFile.getFileBytes(mPartNames.mainDocPartName), parseDataObjects.textboxStarts.getArray(), parseDataObjects.textboxLens.getArray());
			doCancel = mTextboxesPart.translateDomain(file, partData, parseDataObjects, statusUpdater);
		}
	
		if (!doCancel)
		{
			// get the max bookmark and max comment id's
			for (i = 0; i < parseDataObjects.bookmarkIDs.size(); ++i)
			{
				// Each bookmark ID collected during parsing is compared with the current maximum
				// to pick the base for new bookmark IDs.
				byte[] testVal = (byte[])parseDataObjects.bookmarkIDs.elementAt(i);
				
				if (XmlUtils.isIntValGreaterThan(mMaxBookmarkID, testVal))
				{
					mMaxBookmarkID = testVal;
				}
			}
			
			mMaxCommentID = parseDataObjects.maxCommentId;
			mMaxTrackChangesId = parseDataObjects.maxTrackChangesId;
						
			// set all the last offsets of the plex before they have entries added
			totalCharCount = mFib.getDocumentTextCount() + 1; // fib count doesn't account for last empty entry
			// The reference plexes and the bookmark manager get an end offset one past the
			// document text count before they are translated.
			mFootnoteRefs.setLastOffset(totalCharCount);
			mEndnoteRefs.setLastOffset(totalCharCount);
			mCommentRefs.setLastOffset(totalCharCount);
			mTextboxRefs.setLastOffset(totalCharCount);
			mBookmarkManager.setLastOffset(totalCharCount);
		}
		
		if (!doCancel)
		{
			// translate plex objects.
			mFootnoteRefs.translatePlex(file);
			mEndnoteRefs.translatePlex(file);
			mCommentRefs.translatePlex(file, null);
			mTextboxRefs.translatePlex(file);
			mFootnoteTextRanges.translatePlex(file);
			mEndnoteTextRanges.translatePlex(file);
			mCommentTextRanges.translatePlex(file);
			mTextboxTextRanges.translatePlex(file);
			mBookmarkManager.translateBookmarks(file);
		}
		
		if (!doCancel)
		{
			// seed the bookmarks, fields, fndrefs, commentrefs, footnote ranges, endnotes ranges, and comment ranges
			// with a single entry to signal the end of the document
			totalCharCount = 0;
			
			// The end sentinel is the sum of translated text counts over all domains; each offset
			// vector gets it so its last run ends at the document end.
			for (i = 0; i < Fib.DOMAIN_COUNT; ++i)
			{
				totalCharCount += mFib.getTranslatedDomainTextCount(i);
			}
			
			file.mGraphicOffsets.addElement(totalCharCount);
			file.mFieldOffsets.addElement(totalCharCount);
			file.mFootnoteRefOffsets.addElement(totalCharCount);
			file.mEndnoteRefOffsets.addElement(totalCharCount);
			file.mCommentRefOffsets.addElement(totalCharCount);
			file.mTextboxRefOffsets.addElement(totalCharCount);
			file.mBookmarkStartOffsets.addElement(totalCharCount);
			file.mBookmarkEndOffsets.addElement(totalCharCount);
			
			// check to see if the last offsets equal the document character count,
			// if they don't add the current offsets
			if (file.mEditableOffsets.lastElement() < totalCharCount)
			{
				// Editable and tracked-change vectors are padded only if their last run starts
				// before the end; padding carries -1 and 0, plus a zero short for the two format
				// vectors.
				file.mEditableOffsets.addElement(totalCharCount);
				file.mEditableData.writeByte(1);
			}
			
			if (file.mTrackDeleteOffsets.lastElement() < totalCharCount)
			{
				file.mTrackDeleteOffsets.addElement(totalCharCount);
				file.mTrackDeleteData.writeInt(-1);
				file.mTrackDeleteData.writeInt(0);
			}

			if (file.mTrackInsertOffsets.lastElement() < totalCharCount)
			{
				file.mTrackInsertOffsets.addElement(totalCharCount);
				file.mTrackInsertData.writeInt(-1);
				file.mTrackInsertData.writeInt(0);
			}
			
			if (file.mTrackCharFormatOffsets.lastElement() < totalCharCount)
			{
				file.mTrackCharFormatOffsets.addElement(totalCharCount);
				file.mTrackCharFormatData.writeInt(-1);
				file.mTrackCharFormatData.writeInt(0);
				file.mTrackCharFormatData.writeShort(0);
			}

			if (file.mTrackParaFormatOffsets.lastElement() < totalCharCount)
			{
				file.mTrackParaFormatOffsets.addElement(totalCharCount);
				file.mTrackParaFormatData.writeInt(-1);
				file.mTrackParaFormatData.writeInt(0);
				file.mTrackParaFormatData.writeShort(0);
			}
			
			// if there are no elements in the range offsets, leave them untouched
			if (!file.mFootnoteTextOffsets.isEmpty())
				file.mFootnoteTextOffsets.setElementAt(file.mFootnoteTextOffsets.firstElement() + file.mFootnoteTextCount, file.mFootnoteTextOffsets.size() - 1);
			
			// For each non-empty story offset vector, the last entry becomes its first entry plus
			// the domain text count, e.g. first 120 and count 40 give 160.
			if (!file.mEndnoteTextOffsets.isEmpty())
				file.mEndnoteTextOffsets.setElementAt(file.mEndnoteTextOffsets.firstElement() + file.mEndnoteTextCount, file.mEndnoteTextOffsets.size() - 1);

			if(!file.mCommentTextOffsets.isEmpty())
				file.mCommentTextOffsets.setElementAt(file.mCommentTextOffsets.firstElement() + file.mCommentTextCount, file.mCommentTextOffsets.size() - 1);

			if(!file.mTextboxTextOffsets.isEmpty())
				file.mTextboxTextOffsets.setElementAt(file.mTextboxTextOffsets.firstElement() + file.mTextboxTextCount, file.mTextboxTextOffsets.size() - 1);
		}
		
		return (doCancel) ? null : file;
	}
	
	
	/**
	 * Example: fonts 10 KB, styles 20 KB, no numbering, main 70 KB and no notes give factors 10,
	 * 20, 0 and 70, and chunkValue max(1024, 102400 / 20) = 5120. Integer division can leave the
	 * factors summing below 100; fonts and numbering are looked up in the archive because their
	 * names may have been added when the parts were missing.
	 */
	TransStageFactors getTranslationStageFactors()
	{
		TransStageFactors factors = new TransStageFactors();
		int total = 0;
		
		// get the sizes of the key parts
		if (mZipFile.getEntry(mPartNames.fontsPartName) != null)
		{
			factors.fontsPartSize = mZipFile.getEntry(mPartNames.fontsPartName).getSize();
		}
		if (mPartNames.stylesPartName != null)
		{
			factors.stylesPartSize = mZipFile.getEntry(mPartNames.stylesPartName).getSize();
		}
		if (mZipFile.getEntry(mPartNames.numbersPartName) != null)
		{
			factors.numbersPartSize = mZipFile.getEntry(mPartNames.numbersPartName).getSize();
		}
		if (mPartNames.mainDocPartName != null)
		{
			factors.mainDocPartSize = mZipFile.getEntry(mPartNames.mainDocPartName).getSize();
		}
		if (mPartNames.footnotesPartName != null)
		{
			factors.footnotesPartSize = mZipFile.getEntry(mPartNames.footnotesPartName).getSize();
		}
		if (mPartNames.endnotesPartName != null)
		{
			factors.endnotesPartSize = mZipFile.getEntry(mPartNames.endnotesPartName).getSize();
		}
		if (mPartNames.commentsPartName != null)
		{
			factors.commentsPartSize = mZipFile.getEntry(mPartNames.commentsPartName).getSize();
		}
		
		// get the total size
		total = factors.fontsPartSize + factors.stylesPartSize + factors.numbersPartSize + factors.mainDocPartSize +
				factors.footnotesPartSize + factors.endnotesPartSize + factors.commentsPartSize;

		factors.fontsPartFactor = factors.fontsPartSize * 100 / total;
		factors.stylesPartFactor = factors.stylesPartSize * 100 / total;
		factors.numbersPartFactor = factors.numbersPartSize * 100 / total;
		factors.mainDocPartFactor = factors.mainDocPartSize * 100 / total;
		factors.footnotesPartFactor = factors.footnotesPartSize * 100 / total;
		factors.endnotesPartFactor = factors.endnotesPartSize * 100 / total;
		factors.commentsPartFactor = factors.commentsPartSize * 100 / total;
		factors.chunkValue = Math.max(1024, total / 20);
		
		return factors;
	}
	
	// load document properties defined in the settings part
	private void translateDocProperties(WordToGoFile file)
	{
		// Reads write protection, note numbering settings and the track-revisions setting from the
		// settings part, skipping rsids whole; a track-revisions element without a value counts as
		// on.
		if (mPartNames.settingsPartName != null)
		{
			mTokenizer.initialize(mZipFile.getFileBytes(mPartNames.settingsPartName));
						
			while (mTokenizer.parseItem(mParsedItem))
			{
				if (mParsedItem.isEmptyElement(W_WRITE_PROTECTION))
				{
					file.mProtectionFlags |= 2;
				}
				else if (mParsedItem.isStartElement(W_FOOTNOTE_PR))
				{
					translateFootOrEndNoteSettings(file, mTokenizer, mParsedItem, W_FOOTNOTE_PR);
				}
				else if (mParsedItem.isStartElement(W_ENDNOTE_PR))
				{
					translateFootOrEndNoteSettings(file, mTokenizer, mParsedItem, W_ENDNOTE_PR);
				}
				else if (mParsedItem.isEmptyElement(W_TRACK_REVISIONS))
				{
					int attrIndex = mParsedItem.getAttrIndex(W_VAL);
					if (attrIndex >= 0)
						file.mDocumentProperties.trackRevisions = XmlUtils.parseBooleanAttrValue(mParsedItem, attrIndex);
					else
						file.mDocumentProperties.trackRevisions = true;
				}
				else if (mParsedItem.isStartElement(W_RSIDS))
				{
					mTokenizer.skipElement();
				}
			}
		}

		// hidden text is not displayed
		file.mDocumentProperties.displayHiddenText = false;
	}


	/**
	 * Registers the style defaults as formats in the file and stores their indices as its default
	 * paragraph and character formats.
	 */
	private void translateDefaultFormatting(WordToGoFile file)
	{
		TransParaFormat paraFormat = new TransParaFormat();
		TransCharFormat charFormat = new TransCharFormat();
		
		mStylesPart.getDefaultParaFormat(paraFormat);
		mStylesPart.getDefaultCharFormat(charFormat);

		file.mDefaultParaFormatIndex = DataUtils.addParaFormat(file, paraFormat);
		file.mDefaultCharFormatIndex = DataUtils.addCharFormat(file, charFormat);
	}
	
	
	//Get footnoteformat type, start endnote format, start at values
	private void translateFootOrEndNoteSettings(WordToGoFile file, XmlTokenizer tokenizer, XmlTokenizer.Item parsedItem, byte[] startElementName)
	{
		// Reads until the matching end element; decimal, upper and lower roman, upper and lower
		// letter and ordinal map to 0 to 5, and any other value or a missing element leaves that
		// property unchanged.
		int	attrIndex;
		int format = -1;
		int startAt = -1;

		while (tokenizer.parseItem(parsedItem))
		{
			if (parsedItem.isEmptyElement(W_NUM_FMT))
			{
				attrIndex = parsedItem.getAttrIndex(W_VAL);
									
				if (attrIndex != -1)
				{
					if (parsedItem.isAttrValue(attrIndex, DECIMAL))
						format = 0;
					else if (parsedItem.isAttrValue(attrIndex, UPPER_ROMAN))
						format = 1;
					else if (parsedItem.isAttrValue(attrIndex, LOWER_ROMAN))
						format = 2;
					else if (parsedItem.isAttrValue(attrIndex, UPPER_LETTER))
						format = 3;
					else if (parsedItem.isAttrValue(attrIndex, LOWER_LETTER))
						format = 4;
					else if (parsedItem.isAttrValue(attrIndex, ORDINAL))
						format = 5;
				}
			}
			else if (parsedItem.isEmptyElement(W_NUM_START))
			{
				attrIndex = parsedItem.getAttrIndex(W_VAL);
				
				if (attrIndex != -1)
					startAt = XmlUtils.parseIntAttrValue(parsedItem, attrIndex);
			}
			else if (parsedItem.isEndElement(startElementName))
				break;
		}

		if (Arrays.equals(startElementName, W_FOOTNOTE_PR))
		{
			if (format != -1)
				file.mDocumentProperties.footnoteFormatType = format;

			if (startAt != -1)
				file.mDocumentProperties.footnoteStartAtValue = startAt;
		}
		else if (Arrays.equals(startElementName, W_ENDNOTE_PR))
		{
			if (format != -1)
				file.mDocumentProperties.endnoteFormatType = format;

			if (startAt != -1)
				file.mDocumentProperties.endnoteStartAtValue = startAt;
		}
	}		
	
	/**
	 * Descends theme, theme elements and font scheme, skipping other children whole, and returns
	 * the major and minor Latin typeface names; either entry stays null if absent, and both do
	 * without a theme part.
	 */
	private byte[][] parseThemePart() 
	{ 		
		byte[][] fontNames = new byte[2][];// holds major font name at pos 0; minor at pos 1
		
		if (mPartNames.themePartName == null)
		{
			return fontNames;
		}	
		mTokenizer.initialize(mZipFile.getFileBytes(mPartNames.themePartName));

		MAIN_PARSE_LOOP:
		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isStartElement(A_THEME)) {
				while (mTokenizer.parseItem(mParsedItem)) {
					if (mParsedItem.isStartElement(A_THEME_ELEMENTS)) {
						while (mTokenizer.parseItem(mParsedItem)) {
							if (mParsedItem.isStartElement(A_FONT_SCHEME)) {
								while (mTokenizer.parseItem(mParsedItem)) {
									if (mParsedItem.isStartElement(A_MAJOR_FONT))
										fontNames[0] = parseThemeFont(mTokenizer, mParsedItem, A_MAJOR_FONT);
									else if (mParsedItem.isStartElement(A_MINOR_FONT))
										fontNames[1] = parseThemeFont(mTokenizer, mParsedItem, A_MINOR_FONT);
									else if (mParsedItem.isEndElement(A_FONT_SCHEME))
										break;
									else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
										mTokenizer.skipElement();
								}
							}
							else if (mParsedItem.isEndElement(A_THEME_ELEMENTS))
								break;
							else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
								mTokenizer.skipElement();
						}
					}
					else if (mParsedItem.isEndElement(A_THEME))
						break MAIN_PARSE_LOOP;
					else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
						mTokenizer.skipElement();
				}
			}
			else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
				mTokenizer.skipElement();
		}	
		
	return fontNames; 	
	}
	
	/**
	 * Returns the typeface of the last latin element before the closing element, as raw bytes, or
	 * null if none has one.
	 */
	private byte[] parseThemeFont(XmlTokenizer tokenizer, XmlTokenizer.Item parsedItem, byte[] startElementName) 
	{
		byte[] fontName = null;
		int attrIndex ; 
		while (tokenizer.parseItem(parsedItem))
		{
			if (parsedItem.isEmptyElement(A_LATIN))
			{
				attrIndex = parsedItem.getAttrIndex(TYPEFACE);
				if (attrIndex != -1)
					fontName = Arrays.copy(parsedItem.rawData, parsedItem.attrValuePos[attrIndex], parsedItem.attrValueLen[attrIndex]);
			}
			else if (parsedItem.isEndElement(startElementName))
				break;
		}
		
		return fontName;	
	}	
	
	
	
	/**
	 * Maps the domain numbers mFib reports to part objects; any value other than 0, 1, 3, 4 or 5
	 * gives null.
	 */
	private DomainPart getDomainPart(int domain)
	{
		DomainPart	domainPart;
		
		switch(domain)
		{
			case 0:
				domainPart = mMainDocPart;
				break;
			
			case 1:
				domainPart = mFootnotesPart;
				break;
				
			case 3:
				domainPart = mCommentsPart;
				break;
				
			case 4:
				domainPart = mEndnotesPart;
				break;
				
			case 5:
				domainPart = mTextboxesPart;
				break;
				
			default:
				domainPart = null;
				break;
		}
		
		return domainPart;
	}
	
	
	/**
	 * Picks the format source CP, skips reference characters for an insertion point, seeds the
	 * base override, removes any selected text, inserts the new text, then removes story text
	 * queued by the reference plexes.
	 */
	private void editText(Range selection, int numBackspaces, byte[] text, int offset, int numBytes)
		throws IOException
	{
		int charFormatBaseCP = getCharacterFormatBase(selection);
		
		// check for a field ref
		if ((selection.start == selection.end) && isRefChar(charFormatBaseCP))
		{
			charFormatBaseCP = lookBackForCharacterFormat(charFormatBaseCP);
		}
				
		if (!doesBaseOverrideFormatExist())
		{
			setBaseOverrideFormat(charFormatBaseCP);
		}
		
		// For a replacement the override is always reset to the selection start, even if one
		// already existed.
		if (selection.start != selection.end)
		{
			// text is being removed, so base the formatting on the start of the selection
			setBaseOverrideFormat(charFormatBaseCP);
			removeText(selection.start, selection.end, numBackspaces, false);
		}
		
		if (numBytes > 0)
		{
			addText(selection.start, text, offset, numBytes);
		}
		
		propogateEdits();
	}
	
			
	/**
	 * Example: in a paragraph starting at 100, an insertion point at 100 uses 100, one at 105 uses
	 * 104, and a selection 105-110 uses 105.
	 */
	private int getCharacterFormatBase(Range selection)
	{
		int baseCP;
		
		if (selection.start != selection.end)
		{
			baseCP = selection.start;
		}	
		else if (selection.start == mLvc.getRangeStartByOffset(selection.start))
		{
			// if there is an insertion point at the start of a paragraph,
			// then use formatting of the paragraph start
			baseCP = selection.start;
		}
		else
		{
			// insertion point somewhere after the start of the paragraph
			baseCP = selection.start - 1;
		}
		
		return baseCP;
	}
	
	
	private boolean isRefChar(int cp)
		throws IOException
	{
		int domain = mFib.getDomain(cp);
		return getDomainPart(domain).isRefChar(cp);		
	}
	
	
	/**
	 * Walks back over reference characters within the paragraph; if every character back to its
	 * start is one, it looks ahead instead. Example: paragraph from 50 with references at 53 and
	 * 52, starting at 53, gives 51.
	 */
	private int lookBackForCharacterFormat(int startOffset)
		throws IOException
	{
		int paraIndex	= mLvc.getRangeIndex(startOffset);
		int paraStart	= mLvc.getRangeStartByIndex(paraIndex);
		int cp			= startOffset;

		while ((cp >= paraStart) && isRefChar(cp)) 
		{
			cp--;
		}
		
		if (cp < paraStart)
		{
			cp = lookAheadForCharacterFormat(startOffset);
		}
		
		return cp;
	}


	/**
	 * Walks forward over reference characters, stopping at the last paragraph character (range end
	 * minus 1) even if that is a reference.
	 */
	private int lookAheadForCharacterFormat(int startOffset)
		throws IOException
	{
		int paraIndex	= mLvc.getRangeIndex(startOffset);
		int paraEnd		= mLvc.getRangeEndByIndex(paraIndex) - 1;
		int cp			= startOffset;
		
		while ((cp <= paraEnd) && isRefChar(cp))
		{
			cp++;
		}
		
		if (cp > paraEnd)
		{
			cp = paraEnd;
		}
	
		return cp;
	}


	private void addText(int insertionOffset, byte[] text, int offset, int numBytes)
		throws EOFException
	{
		// numBytes >> 1 is the character count, so 6 bytes add 3 characters; the base override,
		// when active, is applied to the inserted text.
		int totalCharsToAdd = (numBytes >> 1);
		int domain = mFib.getDomain(insertionOffset);
		int domainOffset = mFib.documentCP2DomainCP(insertionOffset);
	
		// add the text or ref char to the domain part
		getDomainPart(domain).addText(insertionOffset, text, offset, numBytes, mUseBaseOverrideRpr ? mBaseOverrideRpr : null);
		
		// add text to the comment refs fndrefs or comment flags if any
		mFootnoteRefs.addText(insertionOffset, totalCharsToAdd);
		mEndnoteRefs.addText(insertionOffset, totalCharsToAdd);
		mCommentRefs.addText(insertionOffset, totalCharsToAdd);
		mTextboxRefs.addText(insertionOffset, totalCharsToAdd);
		mBookmarkManager.addText(insertionOffset, totalCharsToAdd);
		
		// update all other objects that need to know text or ref chars were added
		switch(domain)
		{
			case 1:
				mFootnoteTextRanges.addText(domainOffset, totalCharsToAdd);
				break;
			
			case 3:
				mCommentTextRanges.addText(domainOffset, totalCharsToAdd);
				break;
	
			case 4:
				mEndnoteTextRanges.addText(domainOffset, totalCharsToAdd);
				break;
			
			case 5:
				mTextboxTextRanges.addText(domainOffset, totalCharsToAdd);
				break;
		}
	}
	
	
	private void removeText(int selectionStart, int selectionEnd, int numBackspaces, boolean isPropogatedEdit)
		throws IOException
	{
		int domain = mFib.getDomain(selectionStart);
		int domainOffsetStart = mFib.documentCP2DomainCP(selectionStart);
		// The end is mapped from the last removed character plus one, so a selection ending
		// exactly at a domain boundary still maps inside its own domain.
		int domainOffsetEnd = mFib.documentCP2DomainCP(selectionEnd - 1) + 1;
		
		// Merged cells are checked first, while Lvc still describes the rows as they were before
		// removal.
		checkVerticallyMergedCells(selectionStart, selectionEnd);
	
		// In the plain case text after the backspaced characters goes first, then backspaces one
		// at a time from the end: start 10, end 15 and 2 backspaces remove 12-15, then 11-12, then
		// 10-11, keeping earlier offsets valid.
		boolean removeFieldChars;
		
		// check for this is a field char deletion
		if ((selectionEnd - selectionStart == 2) && getDomainPart(domain).isHyperlinkElementAt(selectionStart))
		{
			// Two characters on a hyperlink element start a field removal instead of a text
			// removal.
			removeFieldChars = true;
		}
		else
		{
			removeFieldChars = false;
		}

		// The next removeText call then removes the field characters from the saved start to its
		// own start plus 2, instead of its own range.
		if (removeFieldChars)
		{
			// if this is a field start character, then prepare the model to remove fields
			mNextEditIsToRemoveField = true;
			mFieldCharStartCp = selectionStart;			
		}
		else if (mNextEditIsToRemoveField)
		{
			// if the prior character was deleted and this is an end character
			getDomainPart(domain).removeFieldChars(mFieldCharStartCp, selectionStart + 2);
			
			// reset for removal, the text edit is already removed
			mNextEditIsToRemoveField = false;
		}
		else
		{
			// remove the text after the backspaced characters
			if (selectionStart + numBackspaces < selectionEnd)
				getDomainPart(domain).removeText(selectionStart + numBackspaces, selectionEnd, 0);
			
			// remove the backspaced characters one at a time
			for (int i = numBackspaces; i > 0; --i)
				getDomainPart(domain).removeText(selectionStart + i - 1, selectionStart + i, 0);	
		}
		
		// always remove the bookmarks passed in
		mBookmarkManager.removeText(selectionStart, selectionEnd, numBackspaces, getDomainPart(domain).mTextPlex);
		
		// remove from the comment refs fndrefs or comment flags if any
		mFootnoteRefs.removeText(selectionStart, selectionEnd);
		mEndnoteRefs.removeText(selectionStart, selectionEnd);
		mCommentRefs.removeText(selectionStart, selectionEnd);
		mTextboxRefs.removeText(selectionStart, selectionEnd);
		
		// update all other objects that need to know text or ref chars were removed
		switch(domain)
		{
			case 1:
				mFootnoteTextRanges.removeText(domainOffsetStart, domainOffsetEnd);
				break;
			
			case 3:
				mCommentTextRanges.removeText(domainOffsetStart, domainOffsetEnd);
				break;
	
			case 4:
				mEndnoteTextRanges.removeText(domainOffsetStart, domainOffsetEnd);
				break;
			
			case 5:
				mTextboxTextRanges.removeText(domainOffsetStart, domainOffsetEnd);
				break;
		}
	}
	
	
	/**
	 * A deletion level above 0 means rows are cut at that edge, so the row before the start and
	 * the row at the end are updated to keep vertical merges consistent.
	 */
	private void checkVerticallyMergedCells(int selectionStart, int selectionEnd)
		throws IOException
	{
		int startLevel = mLvc.getStartRowDeletionLevel(selectionStart, selectionEnd);
		int endLevel = mLvc.getEndRowDeletionLevel(selectionStart, selectionEnd);
	
		if (startLevel > 0)
		{
			checkVerticallyMergedCellsPrevious(selectionStart - 1, startLevel);
		}
	
		if (endLevel > 0)
		{
			checkVerticallyMergedCellsNext(selectionEnd, endLevel);			
		}
	}
	
	
	/**
	 * Walks the 16-byte graphic entries recorded during translation; entries of type 8 are loaded
	 * as charts from the target at their graphic ID, with the theme part loaded once for all
	 * charts.
	 */
	private void parseCharts(ParseDataObjects parseDataObjects)
	{
		try
		{
			parseDataObjects.graphicData.setPosition(0);
	
			// each graphic entry is 16 bytes
			for (int i = 0; i + 16 <= parseDataObjects.graphicData.getLength(); i += 16)
			{	
				int curDataNum = parseDataObjects.graphicData.readInt();
				int curDataType = parseDataObjects.graphicData.readInt();
				// The first int indexes graphicTargets and the second selects the type; the
				// remaining 8 bytes are not used here.
				parseDataObjects.graphicData.skipBytes(8); // rest of the entry
				
				if (curDataType == 8)
				{
					// load the theme part once for use by the charts
		            if((mThemePart == null) && (mPartNames != null) && (mPartNames.themePartName != null) && (mPartNames.themePartName.length() > 0))
	                {
						mThemePart = new ThemePart();
		                SeekableZLibStream inputStream = new SeekableZLibStream(mZipFile, mPartNames.themePartName);
		                if(mFontMap == null)
		                	mFontMap = new Vector();
		                mThemePart.load(inputStream, mPartNames.themePartName, null, null, null, null, mFontMap);	            
	                }
	                
					Chart chart = new Chart(new ShapeRenderData());
					ChartPart chartPart = new ChartPart(chart);
					String path = (String)parseDataObjects.graphicTargets.elementAt(curDataNum);
					InputStream stream = mZipFile.getFileBytes(path);
					String relPartPath = getExistingRelationshipPartName(path);
					// Each chart's own relationship part, when present, is loaded into a fresh
					// memory file.
					XmlRelationshipPart relPart = loadRelPart(relPartPath, new MemoryFile());
					
					chartPart.load(stream, path, relPart, mThemePart, mFontMap, null);
					mCharts.addElement(chart);
					mChartGraphicIDs.addElement(curDataNum);
				}
			}	
		}
		catch (IOException e)
		{
			throw new WordToGoException(e);
		}
	}


	/**
	 * Linear search over the loaded charts; -1, or an ID with no chart, gives null.
	 */
	public Chart getChart(int graphicID)
	{
		if (graphicID > -1)
		{
			for(int i = 0; i < mChartGraphicIDs.size(); i++)
			{
				if (mChartGraphicIDs.elementAt(i) == graphicID)
				{
					return (Chart)mCharts.elementAt(i);
				}
			}
		}
		
		return null;		
	}
	
	
	/**
	 * In the row before the deletion, each cell with flag 2 loses flags 1 and 2, e.g. 3 becomes 0;
	 * the row format is rewritten only if some cell changed.
	 */
	private void checkVerticallyMergedCellsPrevious(int prevCP, int tableLevel)
		throws IOException
	{
		Range rowBounds = new Range();
		RowFormat rowFormat = new RowFormat(63);
		boolean updateNeeded = false;

		// get the row bounds of the row whose preceding end of row character was deleted
		mLvc.getRowBounds(prevCP, tableLevel, rowBounds);
		getDomainPart(mFib.getDomain(prevCP)).getRowFormat(rowBounds.end - 1, rowFormat);
		
		// clear the vertical merge flags of cells that redefine a merge
		for (int iCell = 0; iCell < rowFormat.cellCount; ++iCell)
		{	
			if ((rowFormat.cellFlags[iCell] & 2) != 0)
			{
				updateNeeded = true;
				rowFormat.cellFlags[iCell] &= ~3;
			}
		}
		
		// update the row format
		if (updateNeeded)
		{
			getDomainPart(mFib.getDomain(prevCP)).updateRowFormat(rowBounds.end - 1, rowFormat);			
		}
	}
	
	
	/**
	 * For each cell flagged 1 in the row at the deletion end, finds the cell in the next
	 * same-level row whose position is within 3 units; if that cell has flag 1 without flag 2,
	 * flag 2 is set here, otherwise both flags are cleared. If the next row is at another level,
	 * every flag-1 cell is cleared.
	 */
	private void checkVerticallyMergedCellsNext(int nextCP, int tableLevel)
		throws IOException
	{
		boolean updateNeeded = false;
		RowFormat nextRowFormat = new RowFormat(63);
		RowFormat followRowFormat = new RowFormat(63);
		Range rowBounds = new Range();
		
		// get the row bounds and info for the row being deleted
		mLvc.getRowBounds(nextCP, tableLevel, rowBounds);
		getDomainPart(mFib.getDomain(nextCP)).getRowFormat(rowBounds.end - 1, nextRowFormat);
		// Saved because rowBounds is reused for the following row below.
		int cpToUpdate = rowBounds.end - 1;
		
		// if the next row is at the same level (true end of table cell), then check its info
		if (mLvc.getTableLevel(rowBounds.end) == tableLevel)
		{
			// get the row bounds and info for the row after the row being deleted
			mLvc.getRowBounds(rowBounds.end, tableLevel, rowBounds);
			getDomainPart(mFib.getDomain(nextCP)).getRowFormat(rowBounds.end - 1, followRowFormat);
			
			// for each vertical cell in the row being deleted, compare to see if the follow row has a merged equivalent
			for (int iCell = 0; iCell < nextRowFormat.cellCount; ++iCell)
			{
				if ((nextRowFormat.cellFlags[iCell] & 1) != 0)
				{
					// find the follow row cell at the closest position
					int iFollowCell;
					
					for (iFollowCell = 0; iFollowCell < followRowFormat.cellCount; ++iFollowCell)
					{
						// Positions within 3 units count as the same column, so 1440 and 1442
						// match.
						if (Math.abs(followRowFormat.cellPositions[iFollowCell] - nextRowFormat.cellPositions[iCell]) <= 3)
						{
							break;
						}
					}
					
					if ((iFollowCell < followRowFormat.cellCount) && ((followRowFormat.cellFlags[iFollowCell] & 1) != 0) && ((followRowFormat.cellFlags[iFollowCell] & 2) == 0))
					{
						// row below is merging, set this redefine flag
						updateNeeded = true;
						nextRowFormat.cellFlags[iCell] |= 2;
					}
					else
					{
						// row below does not have corresponding merge, so don't merge top row either
						updateNeeded = true;
						nextRowFormat.cellFlags[iCell] &= ~3;
					}
				}
			}		
		}
		else
		{
			// the row after this row is a new cell in the parent cell, so turn off the vertical flag
			for (int iCell = 0; iCell < nextRowFormat.cellCount; ++iCell)
			{
				if ((nextRowFormat.cellFlags[iCell] & 1) != 0)
				{
					// row below is not a merged cell above, turn off vertical merging
					updateNeeded = true;
					nextRowFormat.cellFlags[iCell] &= ~3;
				}
			}		
		}
		
		// update the row
		if (updateNeeded)
		{
			getDomainPart(mFib.getDomain(nextCP)).updateRowFormat(cpToUpdate, nextRowFormat);			
		}
	}
	
	
	/**
	 * Merges queued deletions that touch in the same domain, then removes them from last to first.
	 * Example: [5-7], [7-9], [12-13] in one domain become [5-9] and [12-13], and 12-13 is removed
	 * first.
	 */
	private void propogateEdits()
		throws IOException
	{
		int numEntries = mDeleteQueue.size();
		
		if (numEntries != 0)
		{
			// Sorting is off while merging so removing entries does not reorder the queue under
			// the loop.
			mDeleteQueue.setSort(false);
			DomainRange prevRange = (DomainRange)mDeleteQueue.firstElement();
			DomainRange range;
			int i;
			
			for (i = 1; i < numEntries; ++i)
			{
				range = (DomainRange)mDeleteQueue.elementAt(i);
				
				if ((range.domain == prevRange.domain) && (range.start == prevRange.end))
				{
					prevRange.end = range.end;
					mDeleteQueue.removeElementAt(i--);
					--numEntries;
				}
				else
				{
					prevRange = range;
				}
			}
			
			// Going from the highest range down keeps the stored positions of the earlier ranges
			// valid.
			for (i = numEntries - 1; i >= 0; --i)
			{
				range = (DomainRange)mDeleteQueue.elementAt(i);
				// Each range is converted to document CPs just before its removal, using the
				// domain layout as it stands after the later ranges were removed.
				range.start = mFib.domainCP2DocumentCP(range.domain, range.start);
				range.end = mFib.domainCP2DocumentCP(range.domain, range.end);
				removeText(range.start, range.end, 0, true);
			}
			
			mDeleteQueue.removeAllElements();
			mDeleteQueue.setSort(true);
		}
	}


	/**
	 * Clears the base override unless bit 8 of changeFlags is set, or the edit is a text change
	 * (type 0) with link status other than 0 or 1 whose selection end equals mLeadingChangeOffset;
	 * other callers pass -1 as the edge.
	 */
	private void startChange(int changeType, int changeFlags, int textEdgeOffset)
	{
		int linkStatus = changeFlags & 7;
		
		if (((changeFlags & 8) == 0) && ((linkStatus == 0) || (linkStatus == 1) || (changeType != 0) || (mLeadingChangeOffset != textEdgeOffset)))
		{
			// clear the base formatting overrides, the selection has explicitly been set
			clearBaseOverrideFormat();
		}
	}
	
	
	private void endChange(int changeType, int changeFlags)
	{
	}


	private boolean doesBaseOverrideFormatExist()
	{
		return mUseBaseOverrideRpr;
	}
	
	
	/**
	 * Reads the run properties at cp from its domain part into the buffer and turns the override
	 * on.
	 */
	private void setBaseOverrideFormat(int cp)
		throws EOFException
	{
		mBaseOverrideRpr.setLength(0);
		int domain = mFib.getDomain(cp);
		getDomainPart(domain).getRpr(cp, mBaseOverrideRpr, 0, true, true);
		mUseBaseOverrideRpr = true;
	}
	
	
	private void clearBaseOverrideFormat()
	{
		mBaseOverrideRpr.setLength(0);
		mUseBaseOverrideRpr = false;
	}

	
	
	/**
	 * Increments the max track changes id and returns it as the next unique id.
	 */
	public byte[] getUniqueTrackChangesId()
	{
		// The stored array is returned as-is, so the next call increments from it.
		mMaxTrackChangesId = XmlUtils.incrementIntString(mMaxTrackChangesId);
		return mMaxTrackChangesId;
	}
	
	/**
	 * Test harness hook for checking model integrity; does nothing here.
	 */
	public void verifyDataIntegrity()
		throws IOException
	{
	}

}

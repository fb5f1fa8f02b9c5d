package com.quanetro.dxtg.wtg.wtgfile;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;

import java.util.Vector;

/**
 * All member variables can be set directly.
 */

public class WordToGoFile {
	
	/**
	 * Every collection starts empty rather than null, so code handling a file with no fields,
	 * graphics or bookmarks can loop over lengths and sizes without null checks.
	 */
	public WordToGoFile()
	{
		mDocumentProperties = new DocumentProperties();
		
		// The value -1 is used because 0 is a valid index into mParaFormats and mCharFormats.
		mDefaultParaFormatIndex = -1;
		mDefaultCharFormatIndex = -1;
		
		mTextBuffers = new Vector();
		// Zero-length arrays keep loops over length safe to run before any styles or formats are
		// loaded.
		mStyles = new Style[0];
	
		mParaOffsets = new IntVector();
		mParaData = new DataBuffer();
		mParaFormats = new SparseParaFormat[0];
		mRowFormats = new RowFormat[0];
		mTabStops = new SparseTabStops[0];
		mListFormats = new ListFormat[0];
		mListOverrides = new ListOverrides[0];
		
		mCharOffsets = new IntVector();
		mCharData = new DataBuffer();
		mCharFormats = new SparseCharFormat[0];
		mFonts = new FontInfo[0];
		
		mFieldOffsets = new IntVector();
		mFieldData = new DataBuffer();
			
		mGraphicOffsets = new IntVector();
		mGraphicData = new DataBuffer();
			
		mFootnoteRefOffsets = new IntVector();
		mEndnoteRefOffsets = new IntVector();
		
		mCommentRefOffsets = new IntVector();
		mCommentRefData = new DataBuffer();
			
		mTextboxRefOffsets = new IntVector();
		mTextboxRefData = new DataBuffer();
	
		mFootnoteTextOffsets = new IntVector();
		mEndnoteTextOffsets = new IntVector();
		mCommentTextOffsets = new IntVector();
			
		mTextboxTextOffsets = new IntVector();
		mTextboxTextData = new DataBuffer();
			
		mBookmarkStartOffsets = new IntVector();
		mBookmarkEndOffsets = new IntVector();
		// A map value of -3 selects mBookmarkEndOffsets entry 2, since 3 - 1 = 2, while a value of
		// 2 selects mBookmarkStartOffsets entry 2.
		mBookmarkOffsetMap = new DataBuffer();
		mBookmarkNames = new Vector();
		mUnsupportedBookmarkNames = new Vector();
			
		mEditableOffsets = new IntVector();
		mEditableData = new DataBuffer();
			
		mTableOfContentsOffsets = new IntVector();
		mTableOfContentsData = new DataBuffer();
			
		mAuthors = new String[0];
		mTrackInsertOffsets = new IntVector();
		mTrackInsertData = new DataBuffer();
		mTrackDeleteOffsets = new IntVector();
		mTrackDeleteData = new DataBuffer();
		mTrackParaFormatOffsets = new IntVector();
		mTrackParaFormatData = new DataBuffer();
		mTrackCharFormatOffsets = new IntVector();
		mTrackCharFormatData = new DataBuffer();
			
		mParaFormatSortOrder = new IntVector();
		mCharFormatSortOrder = new IntVector();
		mRowFormatSortOrder = new IntVector();
		mTabStopSortOrder = new IntVector();
	}

	// Field marker kinds
	static public final byte FIELD_BEGIN = 1;
	static public final byte FIELD_SEPARATOR = 2;
	static public final byte FIELD_END = 3;
	
	// Special value indicating a field type is not supported
	static public final byte FIELD_UNSUPPORTED = 0;
	
	// Types of top-level fields
	static public final byte FIELD_NESTED = 1;
	/**
	 * FIELD_NESTED shares the value 1 with FIELD_BEGIN and FIELD_TOC, so a byte's meaning depends
	 * on which group it is read as.
	 */
	static public final byte FIELD_PAGEREF = 2;
	static public final byte FIELD_HYPERLINK = 3;
	static public final byte FIELD_FLDSIMPLE = 4;
	
	// Types of hyperlink fields
	static public final byte FIELD_INTERNAL_HYPERLINK = 5;
	/**
	 * The values 5 to 7 continue after FIELD_FLDSIMPLE, so they never equal a top-level field
	 * type.
	 */
	static public final byte FIELD_EXTERNAL_HYPERLINK = 6;
	
	static public final byte FIELD_UNKNOWN = 7;
	
	// Types of nested fields
	static public final byte FIELD_TOC = 1;

	// Size of "field data" entries
	static public final int FIELD_DATA_SIZE = 6;
	/**
	 * Each offsets vector runs parallel to its data buffer, and entry i's data starts at byte i
	 * times the size. Paragraph 3 starts at byte 3*12 = 36 of mParaData, and character entry 5's
	 * two-byte formatID sits at byte 10 of mCharData.
	 */
	static public final int CHAR_DATA_SIZE = 2;		// This is the formatID.
	static public final int PARA_DATA_SIZE = 12;
	static public final int GRAPHIC_DATA_SIZE = 16;
	static public final int TEXTBOX_REF_DATA_SIZE = 4;
	static public final int TEXTBOX_TEXT_DATA_SIZE = 5;
	static public final int BOOKMARK_DATA_SIZE = 2;
	/**
	 * Comment entries take 24 bytes, so comment 2's data starts at byte 48 of mCommentRefData.
	 */
	static public final int COMMENT_REF_DATA_SIZE = 24;

	// mProtectionFlags
	static public final int PROT_PASSWORD_TO_OPEN		= 0x00000001;
	/**
	 * Each flag is a separate bit, so they combine with OR. Password to modify plus read-only
	 * gives 0x00000006.
	 */
	static public final int PROT_PASSWORD_TO_MODIFY		= 0x00000002;
	static public final int PROT_READ_ONLY				= 0x00000004;

	// Flags for mEditableData
	static public final int EDITABLE_DATA_SIZE = 1;
	/**
	 * With a one-byte entry size, permission range i is simply byte i of mEditableData.
	 */
	static public final int NON_EDITABLE = 0;
	static public final int EDITABLE = 1;

	static public final int TABLE_OF_CONTENTS_DATA_SIZE = 1;
	/**
	 * The sense is opposite to EDITABLE: here 0 marks a table of contents range and 1 marks a
	 * range that is not one.
	 */
	static public final int TABLE_OF_CONTENTS = 0;
	static public final int NON_TABLE_OF_CONTENTS = 1;
	
	static public final int MAX_BOOKMARK_LENGTH = 40;
	
	// ChartType for GRAPHIC_DATA
	static public final int GRAPHIC_TYPE_UNSUPPORTED = 0;
	/**
	 * These are plain codes, not bits, so compare them with equality rather than masking.
	 */
	static public final int GRAPHIC_TYPE_PICT = 1;
	static public final int GRAPHIC_TYPE_WMF	 = 2;
	static public final int GRAPHIC_TYPE_JPEG = 3;
	static public final int GRAPHIC_TYPE_DIB  = 4;
	static public final int GRAPHIC_TYPE_PNG  = 5;
	static public final int GRAPHIC_TYPE_EMF  = 6;
	static public final int GRAPHIC_TYPE_WORD_ART = 7;
	static public final int GRAPHIC_TYPE_CHART = 8;


	static public final int TRACK_INSERT_DATA_SIZE = 8;
	static public final int TRACK_DELETE_DATA_SIZE = 8;
	/**
	 * Format-change entries take 10 bytes and insert and delete entries take 8, so entry 4 begins
	 * at byte 40 or at byte 32.
	 */
	static public final int TRACK_PARA_FORMAT_DATA_SIZE = 10;
	static public final int TRACK_CHAR_FORMAT_DATA_SIZE = 10;
	
	/**
	 * This is 65536 bytes, the upper bound on each entry of mTextBuffers.
	 */
	static public final int IDEAL_TEXT_BUFFER_SIZE = 64*1024;

	/**
	 * These are single bits and may be set together; a paragraph ending both a cell and a row
	 * carries 0x0003, so test each flag with a mask.
	 */
	static public final short PARA_CELL_END				= 0x0001;
	static public final short PARA_ROW_END				= 0x0002;
	static public final short PARA_STARTS_LIST			= 0x0004;
	static public final short PARA_IS_SECTION_BREAK		= 0x0008;	// The paragraph with this mark ends a section.

	// Character counts of the individual text streams
	public int				mMainTextCount;
	public int				mFootnoteTextCount;
	public int				mEndnoteTextCount;
	public int				mCommentTextCount;
	public int				mTextboxTextCount;

	public int				mProtectionFlags;	// Combination of the PROT_* flags
	
	public DocumentProperties	mDocumentProperties;

	public int				mDefaultParaFormatIndex;	// -1 if no default format
	public int				mDefaultCharFormatIndex;	// -1 if no default format

	public Vector			mTextBuffers;		// The text is broken into buffers of up to
												// IDEAL_TEXT_BUFFER_SIZE bytes.
												// Each entry is an instance of TextBuffer.
	public Style			mStyles[];

	public IntVector		mParaOffsets;		// Entry i is file offset of i-th paragraph.  For the i-th index of
												// each index-sorted IntVector, you need to multiply by the element
												// size to get a parallel index.
	public DataBuffer		mParaData;			// Element i is PARA_DATA_SIZE bytes of data for paragraph i.
												// Its flags are the PARA_* constants.
	public SparseParaFormat	mParaFormats[];
	public RowFormat		mRowFormats[];
	public SparseTabStops	mTabStops[];
	public ListFormat		mListFormats[];
	public ListOverrides	mListOverrides[];
	
	public IntVector		mCharOffsets;		// Entry i is file offset of i-th character.  For the i-th index of
												// charOffsets, you need to multiply by the element
												// size to get a parallel index.
	public DataBuffer		mCharData;			// Element i is formatID for character i.
	public SparseCharFormat	mCharFormats[];
	public FontInfo			mFonts[];
	
	public IntVector		mFieldOffsets;		// Entry i is the file offset of the field character of
												// the i-th field. For the i-th index of fldOffsets,
												// you need to multiply by the element size to get
												// a parallel index.
	public DataBuffer		mFieldData;			// Element i is FIELD_DATA for field character i.

	public IntVector		mGraphicOffsets;	// Entry i is the file offset of the ref character of
												// the i-th graphic. For the i-th index of graphicOffsets,
												// you need to multiply by the element size to get
												// a parallel index.
	public DataBuffer		mGraphicData;		// Element i is GRAPHIC_DATA for graphic character i.
	
	public IntVector		mFootnoteRefOffsets;	// Entry i is the file offset of the ref character of
													// the i-th footnote. For the i-th index of
													// footnoteRefOffsets, you need to multiply by the
													// element size to get a parallel index.

	public IntVector		mEndnoteRefOffsets;		// Entry i is the file offset of the ref char of
													// the i-th endnote.  For i-th endnoteRefOffsets,
													// you need to multiply by the element size to
													// get a parallel index.

	public IntVector		mCommentRefOffsets;	// Entry i is the file offset of the ref character of
												// the i-th comment. For the i-th index of
												// commentRefOffsets, you need to multiply by
												// the element size to get a parallel index.
	public DataBuffer		mCommentRefData;	// The data associated with each comment reference.
	
	/**
	 * Textbox references use 4-byte entries, so textbox 2's reference data starts at byte 8 of
	 * mTextboxRefData. Its text data uses 5-byte entries and starts at byte 10 of
	 * mTextboxTextData.
	 */
	public IntVector		mTextboxRefOffsets;	// Entry i is the file offset of the ref character of
												// the i-th textbox. For the i-th index of
												// textboxRefOffsets, you need to multiply by the
												// element size to get a parallel index.
	public DataBuffer		mTextboxRefData;
	
	public IntVector		mFootnoteTextOffsets;	// Entry i is the file offset of the first character of
													// the i-th footnote. For the i-th index of
													// footnoteTextOffsets, you need to multiply by the
													// element size to get a parallel index.
	public IntVector		mEndnoteTextOffsets;	// Entry i is the file offset of the first char of
													// the i-th endnote.  For i-th endnoteTextOffsets,
													// you need to multiply by the element size to
													// get a parallel index.
	public IntVector		mCommentTextOffsets;	// Entry i is the file offset of the first character of
													// the i-th comment. For the i-th index of
													// commentTextOffsets, you need to multiply by
													// the element size to get a parallel index.
	
	public IntVector		mTextboxTextOffsets;	// Entry i is the file offset of the first character of
													// the i-th textbox. For the i-th index of
													// textboxTextOffsets, you need to multiply by
													// the element size to get a parallel index.
	public DataBuffer		mTextboxTextData;		// See above.

	public IntVector		mBookmarkStartOffsets;	// Entry i is the file offset of the i-th bookmark
													// entry. For the i-th index of bookmark_StartOffsets
													// you need to multiply by one to get a parallel index.

	public IntVector		mBookmarkEndOffsets;	// Entry i is the file offset of the end of
													// the i-th bookmark. For the i-th index of
													// bookmark_EndOffsets you need to multiply by
													// one to get a parallel index.

	public DataBuffer		mBookmarkOffsetMap;		// Each index of bookmarkOffsetMap corresponds
													// to a bookmark in bookmarkNames and its value is
													// an index to either a bookmark_StartOffset or to
													// a bookmark_EndOffset.  If the long is positive,
													// it is an offset to the started bookmark.  If it
													// is negative, multiply by -1 and subtract 1 to get
													// the correct index to the endOffset.
	public Vector			mBookmarkNames;			// Names of each bookmark.
	public Vector			mUnsupportedBookmarkNames;	// Names of each unsupported bookmark.
	
	public IntVector		mEditableOffsets;	// Entry i is the file offset of i-th permission start.  One entry per
	public DataBuffer		mEditableData;		// permission range.

	public IntVector		mTableOfContentsOffsets;	// Entry i is the file offset of i-th table of content start. One entry per
													// table of content field range.
	public DataBuffer		mTableOfContentsData;
		
	public String			mAuthors[];
	
	public IntVector		mTrackInsertOffsets;
	public DataBuffer		mTrackInsertData;
	
	public IntVector		mTrackDeleteOffsets;
	public DataBuffer		mTrackDeleteData;
	
	public IntVector		mTrackParaFormatOffsets;
	public DataBuffer		mTrackParaFormatData;

	public IntVector		mTrackCharFormatOffsets;
	public DataBuffer		mTrackCharFormatData;
	
	public IntVector		mParaFormatSortOrder;
	public IntVector		mCharFormatSortOrder;
	public IntVector		mRowFormatSortOrder;
	public IntVector		mTabStopSortOrder;
}

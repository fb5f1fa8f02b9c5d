package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.wtgfile.DataUtils;
import com.quanetro.dxtg.wtg.wtgfile.Style;
import com.quanetro.dxtg.wtg.wtgfile.TransCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.TransParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

//------------------
// STSH
class Stsh
{
	/**
	 * Base-style indexes are 12 bits wide, so 0x0FFF is the largest value they can hold; it ends
	 * every base-style chain once resolveBaseStyles has run.
	 */
	static final int ISTD_NIL			= 0x0FFF;	// No style
	static final int ISTD_NORMAL_PARA	= 0;// Normal Para Style
	static final int ISTD_NORMAL_CHAR	= 10;// Normal Char Style
	
	// Style Types
	static final int PARA_STYLE		= 0x01;	// Paragraph
	static final int CHAR_STYLE		= 0x02;	// Character
	static final int TABLE_STYLE	= 0x03;	// Table
	static final int LIST_STYLE		= 0x04;	// Numbering

	/**
	 * Style names are stored either as 8-bit characters or as UTF-16 with zero high bytes;
	 * parseStyles compares against the form that matches how it read the name.
	 */
	private final byte[] COMMENT_TEXT_NAME_1 =	{'C', 'o', 'm', 'm', 'e', 'n', 't', ' ', 'T', 'e', 'x', 't'};
	private final byte[] COMMENT_TEXT_NAME_2 =	{'C', 0, 'o', 0, 'm', 0, 'm', 0, 'e', 0, 'n', 0, 't', 0, ' ', 0, 'T', 0, 'e', 0, 'x', 0, 't', 0};
	/**
	 * A complete style record that addStyle appends when the parsed names include no match for the
	 * comment text style.
	 */
	private final byte[] COMMENT_TEXT_STYLE =	{0x1e, 0x40, 1, 0, 2, 1, 0x42, 0, (byte)0x0c, 0x09, 0x11, 0, (byte)0xf3, 0x38, (byte)0xe3, 0, 0x30, 0x06, 0x0c, 0, 0x43, 0, 0x6f, 0, 0x6d, 0, 0x6d, 0, 0x65, 0, 0x6e, 0, 0x74, 0, 0x20, 0, 0x54, 0, 0x65, 0, 0x78, 0, 0x74, 0, 0, 0, 0x8, 0, 0x10, 0, 0x12, 0x64, (byte)0xf0, 0, 0x1, 0, 0x8, 0, 0x43, 0x4a, 20, 0, 0x61, 0x4a, 20, 0};

	private Vector				mCharFormats;
	private Vector				mParaFormats;
	private IntVector			mStyleTypes;
	private IntVector			mBaseStyles;
	private IntVector			mFollowStyles;
	private int					mStyleCount;
	private DataBuffer			mLocalGrpprl = new DataBuffer(false);
	private int					mDefaultChpFtcAscii;
	private int					mCbStdBaseInFile;
	private TransParaFormat		mDefaultParaFormat = new TransParaFormat();
	private TransCharFormat		mDefaultCharFormat = new TransCharFormat();
	private Word97Fib			mFib;
	private DataBuffer			mData;
	private boolean				hasCommentTextStyle = false;
	
	Stsh(Word97Fib fib) throws EOFException
	{
		mFib = fib;
	}

	//------------------------------------------------------------------------
	void load(DataBuffer parseData) throws IOException
	{
		// Reads the header, parses the records, flattens inheritance, then keeps a byte copy for
		// save. Any failure, including runtime errors, becomes WordToGoException(-1028).
		try
		{
			initDefaultParaFormat(mDefaultParaFormat);
			initDefaultCharFormat(mDefaultCharFormat);

			parseStshi(parseData);
			parseStyles(parseData);
			constructFinalStyles();

			// Store all our properties
			// in our temp buffer.
			mData = new DataBuffer(false);
			// The copy is taken after parsing because parseStyles may have appended a style to
			// parseData, and that style must be saved too.
			mData.write(parseData.getArray(), parseData.getArrayStart(), parseData.getLength());
		}
		catch (Throwable e)
		{
			throw new WordToGoException(WordToGoErrors.CORRUPT_STYLE_SHEET);
		}
	}

	//------------------------------------------------------------------------
	void createDefault() throws IOException
	{
		byte[] defaultStshfData = 
			{18, 0, 15, 0, 10, 0, 1, 0, 91, 0, 15, 0, 2, 0, 0, 0, 0, 0, 0, 0, 36, 0, 0, 96, -15, -1, 2, 0, 
			36, 0, 0, 0, 6, 0, 78, 0, 111, 0, 114, 0, 109, 0, 97, 0, 108, 0, 0, 0, 2, 0, 0, 0, 4, 0, 109, 72, 
			9, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 60, 0, 65, 64, -14, -1, -95, 0, 
			60, 0, 0, 0, 22, 0, 68, 0, 101, 0, 102, 0, 97, 0, 117, 0, 108, 0, 116, 0, 32, 0, 80, 0, 97, 0, 114, 0, 
			97, 0, 103, 0, 114, 0, 97, 0, 112, 0, 104, 0, 32, 0, 70, 0, 111, 0, 110, 0, 116, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 0, 0, 0, 0};
		DataBuffer defaultData = new DataBuffer(defaultStshfData, 0, defaultStshfData.length, false);
		// Entry 1 must exist before load, because addStyle updates its length if it appends a
		// style.
		mFib.addDataEntry(Fib.STSHF);
		mFib.setDataLength(Fib.STSHF, defaultStshfData.length);
		mFib.matchStyleSheets();
		load(defaultData);
	}

	//------------------------------------------------------------------------
	void addStyle(DataBuffer parseData, byte[] style) throws IOException
	{
		// Increment count of styles.
		parseData.setPosition(2);
		// The count at offset 2 is the field parseStshi reads. Raising mStyleCount also extends
		// the parseStyles loop, so the appended record gets parsed as the next style.
		parseData.writeShort(++mStyleCount);

		// Set the header field at offset 12.
		parseData.setPosition(12);
		parseData.writeShort(7);

		// Allocate space for new style.
		parseData.setPosition(parseData.getLength());
		// The record goes at the buffer end behind a 2-byte length. stylePos is the first byte
		// after that length.
		parseData.writeShort(mCbStdBaseInFile == 10 ? style.length - 8 : style.length);
		int stylePos = parseData.getPosition();
		MemUtils.bufferInsert(parseData, parseData.getPosition(), style.length);
		parseData.write(style);

		// Alter the style id.
		parseData.setPosition(stylePos + 4);
		// Offset 4 is the word parseStyles splits into the UPX count (low 4 bits) and the follow
		// style (high 12 bits). The count is kept and the follow style becomes the new style's own
		// index, e.g. mStyleCount 16 gives index 15, written as 0xF0 plus the count.
		int packedBits = parseData.readShort();
		packedBits &= 0xf;
		packedBits |= ((mStyleCount - 1) << 4);
		parseData.setPosition(stylePos + 4);
		parseData.writeShort(packedBits);

		// Alter the built-in number.
		parseData.setPosition(stylePos + 48);
		parseData.writeShort(mStyleCount - 1);
		
		// If needed, remove the builtin bytes from the style
		parseData.setPosition(stylePos);
		// Only when the base part is 10 bytes; any other base size keeps the record as inserted.
		if (mCbStdBaseInFile == 10)
			MemUtils.bufferRemove(parseData, stylePos + 10, 8);
		
		mFib.setDataLength(Fib.STSHF, parseData.getLength());
		// Leaves the position on the new record's length word, so the caller's next iteration
		// reads it.
		parseData.setPosition(stylePos - 2);
		
		// The type and format lists get an empty slot for the new style. The base and follow lists
		// grow when the loop reads the record.
		mStyleTypes.setSize(mStyleCount);
		mParaFormats.setSize(mStyleCount);
		mCharFormats.setSize(mStyleCount);
	}
	
	//------------------------------------------------------------------------
	void finalizeThis()
	{
		if (mData != null)
		{
			// Finalize the size.
			mFib.setDataLength(Fib.STSHF, mData.getLength());
		}
	}

	//------------------------------------------------------------------------
	void save(DataBuffer saveData)
	{
		// Save our contents to the output buffer.
		saveData.write(mData.getArray(), mData.getArrayStart(), mData.getLength());
	}

	//------------------------------------------------------------------------
	void translateStyles(WordToGoFile file) throws EOFException
	{
		// Setup the style extruders.
		file.mStyles = new Style[mStyleCount];

		// Types 1 to 4 map to 0 to 3 and anything else to 4. A follow style beyond the sheet falls
		// back to 0. A missing format gives index -1.
		for (int i = 0; i < mStyleCount; i++)
		{
			file.mStyles[i] = new Style();
			
			// Get custom style type.
			switch (mStyleTypes.elementAt(i))
			{
			case PARA_STYLE: // Paragraph
				file.mStyles[i].type = 0;
				break;
			case CHAR_STYLE: // Character
				file.mStyles[i].type = 1;
				break;
			case TABLE_STYLE: // Table
				file.mStyles[i].type = 2;
				break;
			case LIST_STYLE: // Numbering
				file.mStyles[i].type = 3;
				break;
			default: // Unknown
				file.mStyles[i].type = 4;
				break;
			}

			// Get follow style.
			file.mStyles[i].followingStyleIndex = mFollowStyles.elementAt(i);
			if (file.mStyles[i].followingStyleIndex >= mStyleCount)
				file.mStyles[i].followingStyleIndex = 0;

			// Add the style formats to the global lists.
			TransParaFormat paraFormat = (TransParaFormat)mParaFormats.elementAt(i);
			if (paraFormat == null)
				file.mStyles[i].paraFormatIndex = -1;
			else
			{
				// Add tabs and then the para.
				paraFormat.tabStopIndex = paraFormat.sparseTabStopIndex = DataUtils.addTabStops(file, paraFormat.tabStops);
				file.mStyles[i].paraFormatIndex = DataUtils.addParaFormat(file, paraFormat);
			}

			TransCharFormat charFormat = (TransCharFormat)mCharFormats.elementAt(i);
			if (charFormat == null)
				file.mStyles[i].charFormatIndex = -1;
			else
				file.mStyles[i].charFormatIndex = DataUtils.addCharFormat(file, charFormat);
		}

		// Make sure the default para style is set properly.
		Style.NORMAL_PARAGRAPH_STYLE = ISTD_NORMAL_PARA;
	}

	//------------------------------------------------------------------------
	void getDefaultParaFormat(TransParaFormat paraFormat)
	{
		paraFormat.copy(mDefaultParaFormat);
	}

	//------------------------------------------------------------------------
	void getDefaultCharFormat(TransCharFormat charFormat)
	{
		charFormat.copy(mDefaultCharFormat);
	}

	//------------------------------------------------------------------------
	private void parseStshi(DataBuffer parseData) throws EOFException
	{
		// Position at the start of the STSHI record in the STSH.
		parseData.setPosition(0);

		// Read the size of the STSHI record.  It is followed by the
		// STSHI record data itself, which is what we are after.
		int stshiLen = parseData.readUnsignedShort();

		// Store away the total number of styles in this document.
		mStyleCount = parseData.readUnsignedShort();

		// Get the size of the base part of a style record.
		mCbStdBaseInFile = parseData.readUnsignedShort();

		// Skip the fields up to the default font index.
		parseData.skipBytes(8);

		// Read the default font index.
		mDefaultChpFtcAscii = parseData.readUnsignedShort();

		// Skip the next two values.
		parseData.readUnsignedShort();
		// Header layout: length at 0, count at 2, base size at 4, default font at 14. The length
		// excludes its own 2 bytes, so a length of 18 puts the first record at offset 20.
		parseData.readUnsignedShort();

		// Skip the entire STSHI record.
		parseData.setPosition(stshiLen + 2);
	}

	//------------------------------------------------------------------------
	private void parseStyles(DataBuffer parseData) throws IOException
	{
		// The type and format lists are pre-sized and filled by index. Base and follow lists get
		// exactly one element per record, so all stay index-aligned.
		mStyleTypes = new IntVector(mStyleCount);
		mStyleTypes.setSize(mStyleCount);
		mParaFormats = new Vector(mStyleCount);
		mParaFormats.setSize(mStyleCount);
		mCharFormats = new Vector(mStyleCount);
		mCharFormats.setSize(mStyleCount);
		mBaseStyles = new IntVector(mStyleCount);
		mFollowStyles = new IntVector(mStyleCount);
		
		// Go through all of the style records.
		for (int i = 0; i < mStyleCount; i++)
		{
			// Record layout after its length: id at +0, kind/base at +2, UPX count/follow at +4,
			// name at mCbStdBaseInFile. E.g. a 10-byte base skips 4 bytes after the 6 read.
			byte[] name;

			// Get the len of this style def and save current pos.
			int styleLen = parseData.readUnsignedShort();
			// We need to get back to this position for the end of this style.
			int stylePos = parseData.getPosition();

			// Is this style def empty.
			if (styleLen == 0)
			{
				// There is no style information here (Unused
				// style number).
				mBaseStyles.addElement(ISTD_NIL);
				// An empty slot follows itself.
				mFollowStyles.addElement(i);

				// The append check also runs when the last record is empty.
				if (parseData.getPosition() == parseData.getLength() && !hasCommentTextStyle)
				{
					addStyle(parseData, COMMENT_TEXT_STYLE);
				}
				continue;
			}

			// Skip the style id.
			parseData.skipBytes(2);

			// Read the style kind/base style.
			int packedBits = parseData.readUnsignedShort();

			// Get the style type.
			int styleKind = packedBits & 0xf;

			// Get the base style.
			int baseStyle = (packedBits & 0xfff0) >> 4;

			// Read the style kind/follow style.
			packedBits = parseData.readUnsignedShort();

			// Get the number of UPXs.
			int upxCount = packedBits & 0xf;

			// Get the follow style.
			int followStyle = (packedBits & 0xfff0) >> 4;

			// Skip to the style name.
			parseData.skipBytes(mCbStdBaseInFile - 6);
			
			// Save the style def.
			mBaseStyles.addElement(baseStyle);
			mFollowStyles.addElement(followStyle);

			// Read the name length.
			int namePos = parseData.getPosition();
			int nameLen = parseData.readUnsignedShort();

			// If name length is bigger than the style is big, it is probably stored as byte count,
			// whereas we would expect two byte cnt
			if (nameLen > (styleLen - mCbStdBaseInFile))
			{
				parseData.setPosition(namePos);
				int cnt = parseData.readUnsignedByte();
				name = new byte[cnt];
				parseData.read(name);
				// Is this style the comment text style?
				if (Arrays.equals(name, COMMENT_TEXT_NAME_1))
				{
					hasCommentTextStyle = true;
					// The static is overwritten by each sheet loaded, so it holds the index from
					// the latest one.
					Style.COMMENT_TEXT_PARA_STYLE = i;
				}
				
				// Skips the 1-byte terminator after an 8-bit name.
				parseData.skipBytes(1);
			}
			else
			{
				// Store the name.
				name = new byte[nameLen * 2]; // unicode
				parseData.read(name);
				// Is this style the comment text style?
				if (Arrays.equals(name, COMMENT_TEXT_NAME_2))
				{
					hasCommentTextStyle = true;
					Style.COMMENT_TEXT_PARA_STYLE = i;
				}
				
				// Skips the 2-byte terminator after a UTF-16 name.
				parseData.skipBytes(2);
			}

			// Save the style type.
			mStyleTypes.setElementAt(styleKind, i);

			// Now interpret the UPXs based on the style kind.
			int numUpxsParsed = 0;
			
			// Unknown kinds leave both formats null, so constructFinalStyles skips them and
			// translateStyles gives them index -1.
			switch (styleKind)
			{
			case PARA_STYLE:	// Paragraph
				mParaFormats.setElementAt(parseUpxPapx(parseData), i);
				numUpxsParsed++;
				mCharFormats.setElementAt(parseUpxChpx(parseData), i);
				numUpxsParsed++;
				break;
				
			case CHAR_STYLE:	// Character
				mCharFormats.setElementAt(parseUpxChpx(parseData), i);
				numUpxsParsed++;
				break;
				
			case TABLE_STYLE:	// Table
				// This UPX is counted in numUpxsParsed.
				skipUpx(parseData);	// Skip over the Table Style Property Exceptions,
									// we should deal with table items here.
				numUpxsParsed++;
				mParaFormats.setElementAt(parseUpxPapx(parseData), i);
				numUpxsParsed++;
				mCharFormats.setElementAt(parseUpxChpx(parseData), i);
				numUpxsParsed++;
				break;
				
			case LIST_STYLE:	// List
				mParaFormats.setElementAt(parseUpxPapx(parseData), i);
				numUpxsParsed++;
				//TODO: add list def support
				break;
			}

			// any remaining unparsed UPXs are dropped:
			for (int j = 0; j < (upxCount - numUpxsParsed); j++)
			{
				skipUpx(parseData);
			}

			// Skip to the end of this style record...
			parseData.setPosition(stylePos + styleLen);
			
			// Runs only once the position reaches the buffer end with no comment text name seen.
			if (parseData.getPosition() == parseData.getLength() && !hasCommentTextStyle)
			{
				addStyle(parseData, COMMENT_TEXT_STYLE);
			}
		}
	}

	//------------------------------------------------------------------------
	private TransParaFormat parseUpxPapx(DataBuffer parseData) throws IOException
	{
		int upxLen;
		TransParaFormat paraFormat = new TransParaFormat();

		// The UPX length is read only after aligning to an even offset.
		advanceToWordBoundary(parseData);

		// Read the size of the UPX.
		upxLen = parseData.readUnsignedShort();	

		// Copy the grpprl into mLocalGrpprl before we skip past it.
		mLocalGrpprl.setLength(0);
		// mLocalGrpprl is shared scratch; its contents last only until the next UPX is parsed.
		mLocalGrpprl.write(parseData, upxLen);

		// Skip to the next one.
		parseData.skipBytes(upxLen);

		// Apply Sprms to the pap.
		SprmUtils.applyGrpprl(mLocalGrpprl, true, paraFormat, null, null);
		
		return paraFormat;
	}

	//------------------------------------------------------------------------
	private TransCharFormat parseUpxChpx(DataBuffer parseData) throws IOException
	{
		TransCharFormat charFormat = new TransCharFormat();

		advanceToWordBoundary(parseData);
		
		// Read the size of the UPX.
		int upxLen = parseData.readUnsignedShort();	
		
		// Copy the grpprl into mLocalGrpprl before we skip past it.
		mLocalGrpprl.setLength(0);
		mLocalGrpprl.write(parseData, upxLen);

		// Skip to the next one.
		parseData.skipBytes(upxLen);
		
		// Apply Sprms to the chp.
		SprmUtils.applyGrpprl(mLocalGrpprl, false, null, charFormat, null);
		
		return charFormat;
	}

	//------------------------------------------------------------------------
	private void skipUpx(DataBuffer parseData) throws EOFException
	{
		// Skips with the same alignment and length word as the parse methods, so all three stay in
		// step.
		advanceToWordBoundary(parseData);
		int upxLen = parseData.readUnsignedShort();
		parseData.skipBytes(upxLen);
	}

	//------------------------------------------------------------------------
	private void advanceToWordBoundary(DataBuffer parseData) throws EOFException
	{
		if (parseData.getPosition() % 2 != 0)
			parseData.skipBytes(1);
	}

	//------------------------------------------------------------------------
	private void constructFinalStyles()
	{
		// Construct our final styles by applying
		// the inheritance hierarchy.
		TransParaFormat finalParaFormat = new TransParaFormat();
		// Styles are flattened in index order, and each result overwrites the stored format. Once
		// isStyleComplete is set, a style's stored format already includes its ancestors, so
		// recursion stops there. E.g. style 2 based on 0 reuses 0's finished format; style 5 based
		// on 7 walks 7's chain.
		TransCharFormat finalCharFormat = new TransCharFormat();

		// Detach base styles that point outside the sheet or back into their own chain.
		resolveBaseStyles();

		// We keep a list of whether we've ever completely
		// generated the Sprm expansion for the given style.
		boolean[] isStyleComplete = new boolean[mStyleCount];

		// Finalize each style individually.
		for (int i = 0; i < mStyleCount; i++)
		{
			// Fix the paragraph.
			TransParaFormat paraFormat = (TransParaFormat)mParaFormats.elementAt(i);
			if (paraFormat != null)
			{
				// The scratch format is reset for every style so no property carries over from the
				// previous one.
				initDefaultParaFormat(finalParaFormat);
				buildStyleParaFormat(finalParaFormat, i, isStyleComplete);
				// Copied into the stored object rather than replacing it, so the list keeps the
				// same references.
				paraFormat.copy(finalParaFormat);
			}

			// Fix the character.
			TransCharFormat charFormat = (TransCharFormat)mCharFormats.elementAt(i);
			if (charFormat != null)
			{
				initDefaultCharFormat(finalCharFormat);
				buildStyleCharFormat(finalCharFormat, i, isStyleComplete);
				charFormat.copy(finalCharFormat);
			}

			// Mark the style as complete.
			isStyleComplete[i] = true;
		}
	}

	//------------------------------------------------------------------------
	private void resolveBaseStyles()
	{
		// 0 = not visited, 1 = on the chain being walked, 2 = finished.
		int[] state = new int[mStyleCount];
		// State 1 marks the chain being walked. A base outside 0 to mStyleCount-1, or one pointing
		// back into the current chain, is cut to ISTD_NIL, then the chain is marked 2. Afterwards
		// every chain ends in ISTD_NIL, which the build recursion needs in order to stop. E.g.
		// with 0 based on 1 and 1 based on 0, walking from 0 cuts 1's base.
		for (int i = 0; i < mStyleCount; i++)
		{
			int s = i;
			// The walk stops at a finished style, whose chain is already known to end in ISTD_NIL.
			while (s != ISTD_NIL && state[s] == 0)
			{
				state[s] = 1;
				int parent = mBaseStyles.elementAt(s);
				if (parent != ISTD_NIL && (parent < 0 || parent >= mStyleCount || state[parent] == 1))
				{
					mBaseStyles.setElementAt(ISTD_NIL, s);
					parent = ISTD_NIL;
				}
				s = parent;
			}

			s = i;
			// Marks as finished only what this walk marked 1.
			while (s != ISTD_NIL && state[s] == 1)
			{
				state[s] = 2;
				s = mBaseStyles.elementAt(s);
			}
		}
	}

	//------------------------------------------------------------------------
	private void initDefaultParaFormat(TransParaFormat paraFormat)
	{
		// Used for the stored default and before each flattening, so every chain starts from the
		// same values.
		paraFormat.zero();
		paraFormat.styleIndex = 0;
		paraFormat.usedMembers = 256;
		paraFormat.lineSpacing = 240;
	}

	//------------------------------------------------------------------------
	private void initDefaultCharFormat(TransCharFormat charFormat)
	{
		charFormat.zero();
		charFormat.styleIndex = ISTD_NORMAL_CHAR;
		charFormat.doublePointSize = 20;
		// Uses whatever parseStshi last stored. load calls this for mDefaultCharFormat before
		// parseStshi, and constructFinalStyles calls it after.
		charFormat.fontIndex = mDefaultChpFtcAscii;
		charFormat.shadeRGB = 0x00ffffff;
		charFormat.highlightRGB = 0xffffffff;
	}

	//------------------------------------------------------------------------
	private void buildStyleParaFormat(TransParaFormat finalFormat, int styleIndex, boolean[] isStyleComplete)
	{
		// Get the base style index.
		int parentStyleIndex = mBaseStyles.elementAt(styleIndex);

		// Get a pointer to this index's pap.
		TransParaFormat sourceFormat = (TransParaFormat)mParaFormats.elementAt(styleIndex);

		// Apply the pap for the base style before we apply this
		// one's pap.  If this style is completed already, use its pap as is.  
		// Now apply the parent style if it exists.  Otherwise, we should keep the standard 
		// pap that we defaulted to.
		if (parentStyleIndex != ISTD_NIL && !isStyleComplete[styleIndex])
			buildStyleParaFormat(finalFormat, parentStyleIndex, isStyleComplete);

		// Apply this style's pap properties.
		DataUtils.applyUsedParaProperties(finalFormat, sourceFormat, finalFormat.tabStops, sourceFormat.tabStops);
	}

	//------------------------------------------------------------------------
	private void buildStyleCharFormat(TransCharFormat finalFormat, int styleIndex, boolean[] isStyleComplete)
	{
		// Get the parent style index.
		int parentStyleIndex = mBaseStyles.elementAt(styleIndex);

		// If the parent style is the 'nil' style or we've completed this one before,
		// we don't need to apply the parent's formatting.  
		// Otherwise, we'll turn the parent style's char format onto the final one first .
		if ((parentStyleIndex == ISTD_NIL) || (isStyleComplete[styleIndex]))
		{
			// Do nothing.
		}
		else
		{
			// Apply the parent char properties first.
			buildStyleCharFormat(finalFormat, parentStyleIndex, isStyleComplete);
		}

		// Apply this style's char properties.
		TransCharFormat sourceFormat = (TransCharFormat)mCharFormats.elementAt(styleIndex);
		DataUtils.applyUsedCharProperties(finalFormat, sourceFormat);
	}
}

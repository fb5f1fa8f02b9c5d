/*
 * Loads the styles part into a byte buffer and tokenizes it into parallel per-style vectors (type,
 * base ID, next ID, paragraph format, character format). It then resolves each style's base chain
 * on top of the document defaults and stores the results as the file's Style table.
 * translateStyles drives the whole sequence. parseStyles records where the closing styles tag
 * sits, and addStyle uses that offset to splice in a Normal or Comment Text definition when one is
 * absent. The buffer, tokenizer, current item and style ID list are shared by every step, so the
 * steps must run in translateStyles' order.
 */
package com.quanetro.dxtg.wtg.word.docx;

import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.wtgfile.DataUtils;
import com.quanetro.dxtg.wtg.wtgfile.Style;
import com.quanetro.dxtg.wtg.wtgfile.TransCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.TransParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Represents and parses the 'word/styles.xml' part.
 * 
 */
class StylesPart
	implements XmlStringConstants
{
	/**
	 * Passed into paragraph property parsing, so setListIDMapper must run before translateStyles
	 * for the mapper to take part.
	 */
	private ListIDMapper mListIDMapper;
	
	/**
	 * Raw styles part bytes. addStyle inserts into this buffer and getSaveFileStream reads it
	 * back, so saved output includes any added styles.
	 */
	private DataBuffer mData = new DataBuffer();
	/**
	 * Byte offset of the closing </w:styles> tag, where addStyle inserts new definitions. It stays
	 * 0 when parsing never reaches that tag (for example an empty buffer), and addStyle treats 0
	 * as a missing part.
	 */
	private int mNewStyleOffset;
	
	private FontsPart mFontsPart;
	
	private XmlTokenizer mTokenizer = new XmlTokenizer();
	/**
	 * A single reusable item. parseStyle and parseDefaultFormats start from whatever the caller
	 * last parsed into it, so it must hold the opening element when they are entered.
	 */
	private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
	
	private TransParaFormat mDefaultParaFormat = new TransParaFormat();
	private TransCharFormat mDefaultCharFormat = new TransCharFormat();
	/**
	 * Stays -1 until a default paragraph style is seen. Normal becomes the default only while this
	 * is still -1.
	 */
	private int mDefaultParaStyleIndex = -1;
	
	/**
	 * styleId bytes in parse order. A position in this list is the style index that findID returns
	 * and that the parallel vectors are read with.
	 */
	private Vector mStyleIDs = new Vector();
	
	/**
	 * A null stream leaves the buffer empty, so parsing finds no styles and the first addStyle
	 * builds a default part.
	 */
	StylesPart (InputStream data, FontsPart fontsPart)
	{
		if (data != null)
			MemUtils.streamToBuffer(mData, data);
		mFontsPart = fontsPart;
		// initDefaultFormats reads the default font from mFontsPart, so the font part must be
		// assigned first.
		initDefaultFormats();
	}
	
	void setListIDMapper (ListIDMapper listIDMapper)
	{
		mListIDMapper = listIDMapper;
	}
	
	/**
	 * Returns true when the status updater cancels. In that case no styles are added and
	 * file.mStyles is left untouched.
	 */
	boolean translateStyles(WordToGoFile file, StatusUpdater statusUpdater)
	{
		IntVector styleTypes = new IntVector();
		Vector baseStyles = new Vector();
		Vector followStyles = new Vector();
		Vector paraFormats = new Vector();
		Vector charFormats = new Vector();
		
		boolean doCancel = parseStyles(statusUpdater, styleTypes, baseStyles, followStyles,
			paraFormats, charFormats);
		if (!doCancel)
		{
			int styleOffset;
			int normalStyleIndex = findID(NORMAL, 0, NORMAL.length);
			if (normalStyleIndex == -1)
			{
				// need to add the Normal style (which is more of a place-holder than anything)
				styleOffset = addStyle(NORMAL);
				// The tokenizer is restarted over only the inserted bytes. Its first item is the
				// new <w:style> start tag, which parseStyle needs for its attributes; the style is
				// appended at the end of every vector.
				mTokenizer.initialize(new ByteArrayInputStream(mData.getArray(),
					mData.getArrayStart() + styleOffset, mData.getLength() - styleOffset));
				mTokenizer.parseItem(mParsedItem);
				parseStyle(styleTypes, baseStyles, followStyles, paraFormats, charFormats);
				normalStyleIndex = findID(NORMAL, 0, NORMAL.length);
			}
			
			int commentTextStyleIndex = findID(COMMENT_TEXT, 0, COMMENT_TEXT.length);
			if (commentTextStyleIndex == -1)
			{
				// need to add the Comment Text style
				styleOffset = addStyle(COMMENT_TEXT);
				mTokenizer.initialize(new ByteArrayInputStream(mData.getArray(),
					mData.getArrayStart() + styleOffset,
					mData.getLength() - styleOffset));
				mTokenizer.parseItem(mParsedItem);
				parseStyle(styleTypes, baseStyles, followStyles, paraFormats, charFormats);
				commentTextStyleIndex = findID(COMMENT_TEXT, 0, COMMENT_TEXT.length);
			}
			
			// Runs after both optional additions so the added styles also get resolved formats.
			constructFinalStyles(file, styleTypes, baseStyles, paraFormats, charFormats);
			
			int numStyles = styleTypes.size();
			file.mStyles = new Style[numStyles];
			int i;
			for (i = 0; i < numStyles; i++)
			{
				file.mStyles[i] = new Style();
				file.mStyles[i].type = styleTypes.elementAt(i);
				
				byte[] styleID = (byte[]) followStyles.elementAt(i);
				// Without w:next a style follows itself; an unknown next ID maps to style 0
				// through getIndexFromId.
				if (styleID == null)
					file.mStyles[i].followingStyleIndex = i;
				else
					file.mStyles[i].followingStyleIndex =
						getIndexFromId(styleID, 0, styleID.length);
				
				TransParaFormat paraFormat = (TransParaFormat) paraFormats.elementAt(i);
				// After constructFinalStyles this is null only for styles whose type skips
				// paragraph resolution, that is character styles and unrecognized types.
				if (paraFormat == null)
					file.mStyles[i].paraFormatIndex = -1;
				else
				{
					int tabStopIndex;
					// Tab stops are stored first so the format carries their index before it is
					// added.
					tabStopIndex = DataUtils.addTabStops(file, paraFormat.tabStops);
					paraFormat.sparseTabStopIndex = tabStopIndex;
					paraFormat.tabStopIndex = tabStopIndex;
					file.mStyles[i].paraFormatIndex = DataUtils.addParaFormat(file, paraFormat);
				}
				
				TransCharFormat charFormat = (TransCharFormat) charFormats.elementAt(i);
				if (charFormat == null)
					file.mStyles[i].charFormatIndex = -1;
				else
					file.mStyles[i].charFormatIndex =
						DataUtils.addCharFormat(file, charFormat);
			}
			
			// Static fields, so these indexes apply to every Style user until the next translation
			// sets them.
			Style.NORMAL_PARAGRAPH_STYLE = normalStyleIndex;
			Style.COMMENT_TEXT_PARA_STYLE = commentTextStyleIndex;
		}
		
		return doCancel;
	}
	
	void getDefaultParaFormat(TransParaFormat paraFormat)
	{
		paraFormat.copy(mDefaultParaFormat);
	}
	
	void getDefaultCharFormat(TransCharFormat charFormat)
	{
		charFormat.copy(mDefaultCharFormat);
	}
	
	/**
	 * An ID that is not found maps to style 0, so callers get a usable index instead of -1.
	 */
	int getIndexFromId(byte[] data, int offset, int numBytes)
	{
		int styleIndex;
		
		styleIndex = findID(data, offset, numBytes);
		if (styleIndex == -1)
			styleIndex = 0;
		
		return styleIndex;
	}
	
	byte[] getIdFromIndex(int index)
	{
		return (byte[]) mStyleIDs.elementAt(index);
	}
	
	InputStream getSaveFileStream()
	{
		return new ByteArrayInputStream(mData.getArray(), mData.getArrayStart(),
			mData.getLength());
	}
	
	/**
	 * Linear scan that returns the first match or -1. The length check skips the byte comparison
	 * for IDs of a different size.
	 */
	private int findID(byte[] data, int offset, int numBytes)
	{
		int styleIndex = -1;
		int numStyles = mStyleIDs.size();
		int i;
		byte[] styleID;
		
		for (i = 0; i < numStyles; i++)
		{
			styleID = (byte[]) mStyleIDs.elementAt(i);
			if ((styleID.length == numBytes) &&
				(Arrays.equals(data, offset, styleID, 0, numBytes)))
			{
				styleIndex = i;
				break;
			}
		}
		
		return styleIndex;
	}
	
	/**
	 * Starting values used when the document has no docDefaults; parseDefaultFormats and a default
	 * paragraph style can overwrite them.
	 */
	private void initDefaultFormats()
	{
		/* Give default paraFormat and charFormat these default values so
			they more match the behavior of Word.  Lots of files don't
			define docDefaults values. */
		mDefaultParaFormat.spaceAfter = 200;
		mDefaultParaFormat.lineSpacing = 276;
		mDefaultCharFormat.fontIndex = mFontsPart.getDefaultFontIndex();
		mDefaultCharFormat.doublePointSize = 22;
		mDefaultCharFormat.shadeRGB = 0x00FFFFFF;
		mDefaultCharFormat.highlightRGB = -1;
	}
	
	/**
	 * Entered with the item on <w:docDefaults> and reads until its end tag. An empty
	 * <w:pPrDefault/> or <w:rPrDefault/> applies only the resets below. A start element also
	 * merges the properties of its pPr or rPr.
	 */
	private void parseDefaultFormats()
	{	
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isStartOrEmptyElement(W_P_PR_DEFAULT))
			{
				mDefaultParaFormat.spaceAfter = 0;
				// Clear out spaceAfter and lineSpacing in case w:docDefaults has none,
				// otherwise we end up with the hard-coded defaults above for some reason.
				mDefaultParaFormat.flags = 0;
				mDefaultParaFormat.lineSpacing = 240;
				if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
				{
					while (mTokenizer.parseItem(mParsedItem))
					{
						if (mParsedItem.isStartElement(W_P_PR))
							WordXmlUtils.parseParagraphProperties(
								mTokenizer, mParsedItem, mListIDMapper, this,
								mFontsPart, mDefaultParaFormat, null, null);
						else if (mParsedItem.isEndElement(W_P_PR_DEFAULT))
							break;
					}
				}
			}
			else if (mParsedItem.isStartOrEmptyElement(W_R_PR_DEFAULT))
			{
				mDefaultCharFormat.doublePointSize = 20;
				if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
				{
					while (mTokenizer.parseItem(mParsedItem))
					{
						if (mParsedItem.isStartElement(W_R_PR))
							WordXmlUtils.parseCharacterProperties(
								mTokenizer, mParsedItem, this, mFontsPart,
								mDefaultCharFormat, null, null, null);
						else if (mParsedItem.isEndElement(W_R_PR_DEFAULT))
							break;
					}
				}
			}
			else if (mParsedItem.isEndElement(W_DOC_DEFAULTS))
				break;
		}
	}
	
	/**
	 * Progress is reported after each style using the end byte of the last item read, and a cancel
	 * stops parsing at once. Latent style entries are skipped as whole elements.
	 */
	private boolean parseStyles(StatusUpdater statusUpdater,
		IntVector styleTypes, Vector baseStyles, Vector followStyles,
		Vector paraFormats, Vector charFormats)
	{
		boolean doCancel = false;
		ByteArrayInputStream stream = new ByteArrayInputStream(mData.getArray(),
			mData.getArrayStart(), mData.getLength());
		mTokenizer.initialize(stream);
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isStartElement(W_DOC_DEFAULTS))
				parseDefaultFormats();
			else if (mParsedItem.isStartElement(W_STYLE))
			{
				parseStyle(styleTypes, baseStyles, followStyles, paraFormats, charFormats);
				
				if (statusUpdater != null)
				{
					doCancel = statusUpdater.updateStatus(mParsedItem.endByte);
					if (doCancel)
						break;
				}
			}
			else if (mParsedItem.isStartElement(W_LATENT_STYLES))
				mTokenizer.skipElement();
			else if (mParsedItem.isEndElement(W_STYLES))
			{
				// The start byte of the closing tag is the spot just before it, where added styles
				// go.
				mNewStyleOffset = mParsedItem.startByte;
				break;
			}
		}
		
		return doCancel;
	}
	
	/**
	 * Entered with the item on a <w:style> start tag. Types map paragraph 0, character 1, table 2,
	 * numbering 3; a missing or unrecognized type keeps 4.
	 */
	private void parseStyle(IntVector styleTypes,
		Vector baseStyles, Vector followStyles,
		Vector paraFormats, Vector charFormats)
	{
		int i;
		int styleType = 4;
		boolean isDefaultStyle = false;
		boolean isNormalStyle = false;
		byte[] baseStyle = null;
		byte[] followStyle = null;
		TransParaFormat paraFormat = null;
		TransCharFormat charFormat = null;
		
		for (i = 0; i < mParsedItem.attributeCount; i++)
		{
			if (mParsedItem.isAttrName(i, W_STYLE_ID))
			{
				byte[] styleID = Arrays.copy(mParsedItem.rawData,
					mParsedItem.attrValuePos[i], mParsedItem.attrValueLen[i]);
				mStyleIDs.addElement(styleID);
				if ((Arrays.equals(styleID, NORMAL)))
					isNormalStyle = true;
			}
			else if (mParsedItem.isAttrName(i, W_TYPE))
			{
				if (mParsedItem.isAttrValue(i, PARAGRAPH))
					styleType = 0;
				else if (mParsedItem.isAttrValue(i, CHARACTER))
					styleType = 1;
				else if (mParsedItem.isAttrValue(i, TABLE))
					styleType = 2;
				else if (mParsedItem.isAttrValue(i, NUMBERING))
					styleType = 3;
			}
			else if (mParsedItem.isAttrName(i, W_DEFAULT))
			{
				// w:default counts as set for the values ONE, TRUE or ON.
				if (mParsedItem.isAttrValue(i, ONE)
					|| mParsedItem.isAttrValue(i, TRUE)
					|| mParsedItem.isAttrValue(i, ON))
				{
					isDefaultStyle = true;
				}
			}
		}
		
		int attrIndex;
		while (mTokenizer.parseItem(mParsedItem))
		{
			// basedOn and next are read only in empty-element form, from their w:val attribute.
			if (mParsedItem.isEmptyElement(W_BASED_ON))
			{
				attrIndex = mParsedItem.getAttrIndex(W_VAL);
				if (attrIndex != -1)
				{
					baseStyle = Arrays.copy(mParsedItem.rawData,
						mParsedItem.attrValuePos[attrIndex],
						mParsedItem.attrValueLen[attrIndex]);
				}
			}
			else if (mParsedItem.isEmptyElement(W_NEXT))
			{
				attrIndex = mParsedItem.getAttrIndex(W_VAL);
				if (attrIndex != -1)
				{
					followStyle = Arrays.copy(mParsedItem.rawData,
						mParsedItem.attrValuePos[attrIndex],
						mParsedItem.attrValueLen[attrIndex]);
				}
			}
			else if (mParsedItem.isStartElement(W_P_PR))
			{
				// A second pPr in the same style would replace the first rather than merge with
				// it.
				paraFormat = new TransParaFormat();
				WordXmlUtils.parseParagraphProperties(mTokenizer, mParsedItem,
					mListIDMapper, this, mFontsPart, paraFormat, null, null);
			}
			else if (mParsedItem.isStartElement(W_R_PR))
			{
				charFormat = new TransCharFormat();
				WordXmlUtils.parseCharacterProperties(mTokenizer, mParsedItem,
					this, mFontsPart, charFormat, null, null, null);
			}
			else if (mParsedItem.isEndElement(W_STYLE))
				break;
		}
		
		if (styleType == 0)
		{
			// A style marked w:default always takes over the default paragraph format. The Normal
			// ID only does so when no default was seen earlier. copy replaces the
			// docDefaults-derived values instead of merging them.
			if (isDefaultStyle
				|| ((isNormalStyle) && (mDefaultParaStyleIndex == -1)))
			{
				mDefaultParaStyleIndex = mStyleIDs.size();
				if (paraFormat != null)
					mDefaultParaFormat.copy(paraFormat);
			}
		}
		
		// Each call appends exactly one entry to each of the five vectors, keeping them
		// index-aligned.
		styleTypes.addElement(styleType);
		baseStyles.addElement(baseStyle);
		followStyles.addElement(followStyle);
		paraFormats.addElement(paraFormat);
		charFormats.addElement(charFormat);
	}
	
	/**
	 * Only the Normal and Comment Text IDs have built-in definitions; any other ID throws.
	 */
	private int addStyle(byte[] styleID)
	{
		// add the given standard style to the styles.xml data buffer
		byte[] styleDefinition;
		
		if (Arrays.equals(styleID, NORMAL))
			styleDefinition = NORMAL_STYLE_DEFINITION;
		else if (Arrays.equals(styleID, COMMENT_TEXT))
			styleDefinition = COMMENT_TEXT_STYLE_DEFINITION;
		else
			throw new WordToGoException(WordToGoErrors.UNSUPPORTED_STYLE_ADDITION);
		
		if (mNewStyleOffset == 0)
			// "word/styles.xml" part is missing, so build a default part
			mNewStyleOffset = createStylesPart();
		
		int byteOffset = mNewStyleOffset;
		// Opens a gap and writes the definition into it. Advancing mNewStyleOffset makes a second
		// insertion land after the first, still before the closing tag.
		MemUtils.bufferInsert(mData, byteOffset, styleDefinition.length);
		mData.setPosition(byteOffset);
		mData.write(styleDefinition);
		mNewStyleOffset += styleDefinition.length;
		
		return byteOffset;
	}
	
	/**
	 * Paragraph formats are resolved for paragraph, table and numbering styles; character formats
	 * for paragraph, character and table styles. Each resolved copy replaces the raw vector entry.
	 * A style marked complete already holds its resolved chain, so later styles based on it apply
	 * its entry directly instead of walking its bases again.
	 */
	private void constructFinalStyles
		(WordToGoFile file, IntVector styleTypes, Vector baseStyles, Vector paraFormats,
		Vector charFormats)
	{
		int i;
		int styleCount = styleTypes.size();
		TransParaFormat finalParaFormat = new TransParaFormat();
		TransCharFormat finalCharFormat = new TransCharFormat();
		boolean[] isStyleComplete = new boolean[styleCount];
		int styleType;
		
		for (i = 0; i < styleCount; i++)
		{
			styleType = styleTypes.elementAt(i);
			if ((styleType == 0)
				|| (styleType == 2)
				|| (styleType == 3))
			{
				// Every resolution starts from the defaults and then layers the base chain from
				// root to the style itself.
				finalParaFormat.copy(mDefaultParaFormat);
				buildStyleParaFormat(finalParaFormat,
					i, isStyleComplete, baseStyles, paraFormats
					);
				TransParaFormat paraFormat =
					(TransParaFormat) paraFormats.elementAt(i);
				if (paraFormat == null)
					paraFormat = new TransParaFormat();
				paraFormat.copy(finalParaFormat);
				paraFormats.setElementAt(paraFormat, i);
			}
			
			if ((styleType == 0)
				|| (styleType == 1)
				|| (styleType == 2))
			{
				finalCharFormat.copy(mDefaultCharFormat);
				buildStyleCharFormat(finalCharFormat, i, isStyleComplete, baseStyles, charFormats);
				TransCharFormat charFormat =
					(TransCharFormat) charFormats.elementAt(i);
				if (charFormat == null)
					charFormat = new TransCharFormat();
				charFormat.copy(finalCharFormat);
				charFormats.setElementAt(charFormat, i);
			}
			
			isStyleComplete[i] = true;
		}
	}
	
	/**
	 * Applies the base chain first and this style's own properties last, so nearer styles win. A
	 * basedOn naming an unknown ID resolves to style 0. Cycle example: if style 0 is based on 1
	 * and style 1 on 0, then 0 is marked, 1 recurses back to 0, which is marked so it only applies
	 * its own properties; then 1 applies, then 0 again.
	 */
	private void buildStyleParaFormat(TransParaFormat finalFormat,
		int styleIndex,	boolean[] isStyleComplete, Vector baseStyles, Vector paraFormats)
	{
		byte[] baseStyle = (byte[]) baseStyles.elementAt(styleIndex);
		int baseStyleIndex;
		if (baseStyle != null)
			baseStyleIndex = getIndexFromId(baseStyle, 0, baseStyle.length);
		else
			baseStyleIndex = -1;
		TransParaFormat sourceFormat = (TransParaFormat) paraFormats.elementAt(styleIndex);
		
		if ((baseStyleIndex != -1) &&
			(!isStyleComplete[styleIndex]))
		{
			// mark this style while its base chain is walked so a chain that leads
			// back to it ends here
			isStyleComplete[styleIndex] = true;
			buildStyleParaFormat
				(finalFormat, baseStyleIndex, isStyleComplete, baseStyles, paraFormats);
			isStyleComplete[styleIndex] = false;
		}
		if (sourceFormat != null)
		{
			DataUtils.applyUsedParaProperties(
				finalFormat, sourceFormat, finalFormat.tabStops, sourceFormat.tabStops);
		}
	}
	
	/**
	 * Same chain walk and cycle guard as buildStyleParaFormat, for character properties.
	 */
	private void buildStyleCharFormat(TransCharFormat finalFormat,
		int styleIndex,	boolean[] isStyleComplete, Vector baseStyles, Vector charFormats)
	{
		byte[] baseStyle = (byte[]) baseStyles.elementAt(styleIndex);
		int baseStyleIndex;
		if (baseStyle != null)
			baseStyleIndex = getIndexFromId(baseStyle, 0, baseStyle.length);
		else
			baseStyleIndex = -1;
		TransCharFormat sourceFormat = (TransCharFormat) charFormats.elementAt(styleIndex);
		
		if ((baseStyleIndex != -1) &&
			(!isStyleComplete[styleIndex]))
		{
			// mark this style while its base chain is walked so a chain that leads
			// back to it ends here
			isStyleComplete[styleIndex] = true;
			buildStyleCharFormat
				(finalFormat, baseStyleIndex, isStyleComplete, baseStyles, charFormats);
			isStyleComplete[styleIndex] = false;
		}
		if (sourceFormat != null)
			DataUtils.applyUsedCharProperties(finalFormat, sourceFormat);
	}
	
	private int createStylesPart()
	{
		// Creates the StylesPart data buffer (represents the 'word/styles.xml' part of an
		// Open XML file), then returns the offset where the new styles can be added, which
		// will be right before the closing </w:styles> tag.
		//
		mData.setLength(0);
		mData.write(DEFAULT_STYLES_PART);
		// 11 is the length of "</w:styles>", so DEFAULT_STYLES_PART must end with exactly that tag
		// for the offset to land just before it.
		return DEFAULT_STYLES_PART.length - 11;
	}
}

package com.quanetro.dxtg.wtg.word.docx;

import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.wtgfile.FontInfo;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.InputStream;
import java.util.Vector;

/**
 * Holds the font names read from the fonts part in mData. A name's position in mFontNames is the
 * font index handed to callers. Fonts added later are inserted into mData inside the w:fonts
 * element, so the edited part still lists them.
 */
class FontsPart implements XmlStringConstants {
	//
	//	Private Members
	//

	/**	File to add missing fonts to */
	private RAFile mData;

	/**	Input stream over the data in mData */
	private RAFileInputStream mDataStream;

	/**	Index of the minor font designated by the theme */
	private int mMinorFontThemeIndex;

	/**	Index of the major font designated by the theme */
	private int mMajorFontThemeIndex;

	/**	XML Tokenizer for parsing font table */
	private XmlTokenizer mTokenizer = new XmlTokenizer();

	/**	Item parsed from the font table */
	private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();

	/**	Names of the fonts */
	private Vector mFontNames = new Vector();

	/**	Offset in mData at which new fonts are inserted */
	private int mNewFontOffset;

	/**	Index of the default font */
	private int mDefaultFontIndex;

	//
	//	Package Methods
	//

	/**
	 * Constructor.
	 * @param data The font table data, can be null
	 * @param fileToEdit The file holding the font table
	 */
	FontsPart(InputStream data, RAFile fileToEdit) {
		// Initialize members
		mData = fileToEdit;
		mDataStream = new RAFileInputStream(mData);
		if (data != null) {
			// The font table is copied to offset 0. When data is null, mData is left unchanged and
			// mNewFontOffset stays 0, so the first added font creates a default fonts part.
			MemUtils.streamToFile(data, fileToEdit, 0);
		}
	}

	/**
	 * Translates the font information.
	 * @param wtgFile The file receiving the translated fonts
	 * @param statusUpdater Can be null
	 * @param themeFonts Font names, {major font, minor font}. Null means use a default font.
	 * @return true iff the operation was cancelled
	 */
	boolean translateFonts(WordToGoFile wtgFile, StatusUpdater statusUpdater, byte[][] themeFonts) {
		boolean cancel = false;
		mTokenizer.initialize(mDataStream);
		while (!cancel && mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isStartElement(W_FONTS)) {
				// This inner loop consumes the whole w:fonts element, so later w:font elements
				// outside it are never collected.
				while (mTokenizer.parseItem(mParsedItem)) {
					if (mParsedItem.isStartElement(W_FONT)) {
						byte[] newFontName = translateFont(wtgFile);
						mFontNames.addElement(newFontName);
						if (statusUpdater != null) {
							// A true result from updateStatus stops both loops. Theme and default
							// font setup is then skipped, and mDefaultFontIndex keeps its initial
							// 0.
							cancel = statusUpdater.updateStatus(mParsedItem.endByte);
							if (cancel)
								break;
						}
					}
					else if (mParsedItem.isEndElement(W_FONTS)) {
						// New w:font elements are inserted at the start of the closing tag, which
						// puts them inside w:fonts.
						mNewFontOffset = mParsedItem.startByte;
						break;
					}
				}
			}
		}

		if (!cancel) {
			// This must run after the table is fully parsed, because findFont only sees names
			// already in mFontNames.
			setThemeFonts(wtgFile, themeFonts);
			mFontNames.trimToSize();
		}

		// Each fallback font is added only when absent, which prevents duplicate entries. This
		// step runs even after a cancel.
		if (-1 == findFont(ARIAL, 0, ARIAL.length)) {
			addFontForTranslation(wtgFile, ARIAL, 0, ARIAL.length);
		}

		if (-1 == findFont(CALIBRI, 0, CALIBRI.length)) {
			addFontForTranslation(wtgFile, CALIBRI, 0, CALIBRI.length);
		}

		if (-1 == findFont(COURIER_NEW, 0, COURIER_NEW.length)) {
			addFontForTranslation(wtgFile, COURIER_NEW, 0, COURIER_NEW.length);
		}

		if (-1 == findFont(SYMBOL, 0, SYMBOL.length)) {
			addFontForTranslation(wtgFile, SYMBOL, 0, SYMBOL.length);
		}

		if (-1 == findFont(TIMES_NEW_ROMAN, 0, TIMES_NEW_ROMAN.length)) {
			addFontForTranslation(wtgFile, TIMES_NEW_ROMAN, 0, TIMES_NEW_ROMAN.length);
		}

		if (-1 == findFont(WINGDINGS, 0, WINGDINGS.length)) {
			addFontForTranslation(wtgFile, WINGDINGS, 0, WINGDINGS.length);
		}

		return cancel;
	}

	/**
	 * Returns the default font index.
	 * @return the default font index.
	 */
	int getDefaultFontIndex() {
		return mDefaultFontIndex;
	}

	/**
	 * Given a font theme, return the font index.
	 * @param sourceData The bytes holding the theme name.
	 * @param start The start position.
	 * @param length The length.
	 * @return the font index.
	 */
	int getIndexFromThemeName(byte[] sourceData, int start, int length) {
		int fontIndex;
		// Any of the four minor theme names maps to the minor font. Every other name maps to the
		// major font, including names that match no theme. Both indexes are 0 until setThemeFonts
		// sets them.
		if ((length == MINOR_ASCII.length && Arrays.equals(sourceData, start, MINOR_ASCII, 0, length)) ||
				(length == MINOR_BIDI.length && Arrays.equals(sourceData, start, MINOR_BIDI, 0, length)) ||
				(length == MINOR_EAST_ASIA.length && Arrays.equals(sourceData, start, MINOR_EAST_ASIA, 0, length)) ||
				(length == MINOR_H_ANSI.length && Arrays.equals(sourceData, start, MINOR_H_ANSI, 0, length))) {
			fontIndex = mMinorFontThemeIndex;
		}
		else {
			fontIndex = mMajorFontThemeIndex;
		}
		return fontIndex;
	}

	/**
	 * Return the index of the name, or the default font index if it is not found.
	 * @param sourceData The bytes holding the font name.
	 * @param start The start position.
	 * @param length The length.
	 * @return the index of the name
	 */
	int getIndexFromName(byte[] sourceData, int start, int length) {
		int fontIndex = findFont(sourceData, start, length);
		if (-1 == fontIndex) {
			fontIndex = mDefaultFontIndex;
		}
		return fontIndex;
	}

	/**
	 * Get the font index for the name.
	 * @param fontName The font name.
	 * @return the index
	 */
	int getFontIndex(String fontName) {
		byte[] fontNameBytes = XmlUtils.getUTF8BytesFromString(fontName);
		int index = findFont(fontNameBytes, 0, fontNameBytes.length);
		if (index < 0) {
			// The font is currently not present in translated file.
			// Add it and to the internal tracking data so that it gets
			// translated later on when adding runs to the document body.
			index = mFontNames.size();
			addFont(fontNameBytes, 0, fontNameBytes.length);
		}
		return index;
	}

	byte[] getNameFromIndex(int fontIndex) {
		// An index outside 0 to size-1 makes elementAt throw.
		return (byte[])mFontNames.elementAt(fontIndex);
	}

	//
	//	Private Methods
	//

	/**
	 * Add a run of font bytes.
	 * @param sourceString The font name.
	 * @param start The start position.
	 * @param length The length.
	 * @return The offset that the font was added to the create document.
	 */
	private int addFont(byte[] sourceString, int start, int length) {
		DataBuffer newFontText = new DataBuffer();
		
		// Known names get a full predefined definition. Any other name gets a bare w:font carrying
		// only w:name.
		if (length == ARIAL.length && Arrays.equals(sourceString, start, ARIAL, 0, length)) {
			newFontText.write(ARIAL_FONT_DEFINITION);
		}
		else if (length == CALIBRI.length && Arrays.equals(sourceString, start, CALIBRI, 0, length)) {
			newFontText.write(CALIBRI_FONT_DEFINITION);
		}
		else if (length == COURIER_NEW.length && Arrays.equals(sourceString, start, COURIER_NEW, 0, length)) {
			newFontText.write(COURIER_NEW_FONT_DEFINITION);
		}
		else if (length == SYMBOL.length && Arrays.equals(sourceString, start, SYMBOL, 0, length)) {
			newFontText.write(SYMBOL_FONT_DEFINITION);
		}
		else if (length == TIMES_NEW_ROMAN.length && Arrays.equals(sourceString, start, TIMES_NEW_ROMAN, 0, length)) {
			newFontText.write(TIMES_NEW_ROMAN_FONT_DEFINITION);
		}
		else if (length == CAMBRIA.length && Arrays.equals(sourceString, start, CAMBRIA, 0, length)) {
			newFontText.write(CAMBRIA_FONT_DEFINITION);
		}
		else if (length == WINGDINGS.length && Arrays.equals(sourceString, start, WINGDINGS, 0, length)) {
			newFontText.write(WINGDINGS_FONT_DEFINITION);
		}
		else {
			XmlUtils.insertStartElement(W_FONT, W_NAME, sourceString, newFontText, 0);
			XmlUtils.insertEndElement(W_FONT, newFontText, newFontText.getLength());
		}

		// An offset of 0 means no closing w:fonts tag was ever seen.
		if (mNewFontOffset == 0) {
			// The document does not have a fonts part yet, add one.
			mNewFontOffset = createFontsPart();
		}

		int fileOffset = mNewFontOffset;
		// Advancing the offset past the inserted bytes keeps the added fonts in the order they
		// were added.
		mData.insert(mNewFontOffset, newFontText.getArray(), newFontText.getArrayStart(), newFontText.getLength());
		mNewFontOffset += newFontText.getLength();
		// Add it to the internal font names.
		mFontNames.addElement(sourceString);

		return fileOffset;
	}

	/**
	 * Find the index of a font name.
	 * @param sourceData The bytes holding the font name.
	 * @param start The start position.
	 * @param length The length.
	 * @return the index of the font, or -1 if not found
	 */
	private int findFont(byte[] sourceData, int start, int length) {
		int fontIndex = -1;

		// The match must be exact in both length and bytes, and the first match wins.
		for (int i = 0, count = mFontNames.size(); i < count; ++i) {
			byte[] dest = (byte[])mFontNames.elementAt(i);
			if (dest.length == length && Arrays.equals(dest, 0, sourceData, start, length)) {
				fontIndex = i;
				break;
			}
		}

		return fontIndex;
	}

	/**
	 * Translates the current font element and adds it to the file's fonts.
	 * @param wtgFile The file receiving the translated font
	 * @return the font name.
	 */
	private byte[] translateFont(WordToGoFile wtgFile) {
		FontInfo fontInfo = new FontInfo();
		// Get name attribute value.
		byte[] name;
		int index = mParsedItem.getAttrIndex(W_NAME);
		if (index != -1) {
			name = Arrays.copy(mParsedItem.rawData, mParsedItem.attrValuePos[index], mParsedItem.attrValueLen[index]);
		}
		else {
			// For typical documents created by MS Word there should
			// always be a name attribute value.
			name = new byte[0];
		}
		// Get family val attribute value.
		fontInfo.hint = 3;
		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isEmptyElement(W_FAMILY)) {
				index = mParsedItem.getAttrIndex(W_VAL);
				if (index != -1) {
					if (mParsedItem.isAttrValue(index, ROMAN)) {
						fontInfo.hint = 0;
					}
					else if (mParsedItem.isAttrValue(index, SWISS)) {
						fontInfo.hint = 1;
					}
					else if (mParsedItem.isAttrValue(index, MODERN)) {
						fontInfo.hint = 2;
					}
				}
			}
			else if (mParsedItem.isEndElement(W_FONT)) {
				break;
			}
			else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
				mTokenizer.skipElement();
			}
		}
		// Add the font
		fontInfo.name = XmlUtils.getStringFromUTF8Bytes(name);
		// The FontInfo is appended to mFonts. Its position matches mFontNames only while each
		// translateFont call pairs with exactly one mFontNames entry.
		wtgFile.mFonts = (FontInfo[])Arrays.add(wtgFile.mFonts, fontInfo, true);

		return name;
	}

	/**
	 * Set the theme fonts.
	 * @param wtgFile The file receiving the translated fonts
	 * @param themeFonts Font names, {major font, minor font}
	 */
	private void setThemeFonts(WordToGoFile wtgFile, byte[][] themeFonts) {
		// themeFonts itself is dereferenced, so only its entries may be null. A null entry leaves
		// that theme index at its previous value.
		byte[] majorFont = themeFonts[0];
		byte[] minorFont = themeFonts[1];
		if (majorFont != null) {
			mMajorFontThemeIndex = findFont(majorFont, 0, majorFont.length);
			if (-1 == mMajorFontThemeIndex) {
				// The major font theme is missing. Add it to the file
				// for convenience so that we don't have to keep checking later on.
				addFontForTranslation(wtgFile, majorFont, 0, majorFont.length);
				// addFont appended the name, so this lookup now finds it at the last index.
				mMajorFontThemeIndex = findFont(majorFont, 0, majorFont.length);
			}
		}

		if (minorFont != null) {
			mMinorFontThemeIndex = findFont(minorFont, 0, minorFont.length);
			if (-1 == mMinorFontThemeIndex) {
				// The minor font theme is missing. Add it to the file
				// for convenience so that we don't have to keep checking later on.
				addFontForTranslation(wtgFile, minorFont, 0, minorFont.length);
				mMinorFontThemeIndex = findFont(minorFont, 0, minorFont.length);
			}
		}

		chooseDefaultFont(wtgFile, minorFont);
	}

	/**
	 * Adds a missing font that was needed for translation.
	 * The font is then added to <Word>/fonts.xml so that it gets translated
	 * to the list of the WordToGo file
	 * @param wtgFile The file receiving the translated font
	 * @param source The font name.
	 * @param start The start position.
	 * @param length The length.
	 */
	private void addFontForTranslation(WordToGoFile wtgFile, byte[] source, int start, int length) {
		// The tokenizer is restarted at the new w:font element. parseItem loads that start tag
		// into mParsedItem, which translateFont reads for the name attribute. Any earlier parse
		// position is lost.
		int newFontPos = addFont(source, start, length);
		mDataStream.setPosition(newFontPos);
		mTokenizer.initialize(mDataStream);
		mTokenizer.parseItem(mParsedItem);
		translateFont(wtgFile);
	}

	/**
	 * Chooses the default font.
	 * @param wtgFile The file receiving the translated fonts
	 * @param minorFontThemeName The minor theme font name, can be null
	 */
	private void chooseDefaultFont(WordToGoFile wtgFile, byte[] minorFontThemeName) {
		// The default is chosen in this order: the minor theme font, then Calibri, adding Calibri
		// if it is absent.
		if (minorFontThemeName != null) {
			mDefaultFontIndex = findFont(minorFontThemeName, 0, minorFontThemeName.length);
		}
		else
			mDefaultFontIndex = -1;
		if (-1 == mDefaultFontIndex) {
			mDefaultFontIndex = findFont(CALIBRI, 0, CALIBRI.length);
		}
		if (-1 == mDefaultFontIndex) {
			// The document does not use Calibri.
			addFontForTranslation(wtgFile, CALIBRI, 0, CALIBRI.length);
			mDefaultFontIndex = findFont(CALIBRI, 0, CALIBRI.length);
		}

		if (-1 == mDefaultFontIndex) {
			// The font table does not have any fonts.
			mDefaultFontIndex = 0;
		}
	}

	/**
	 * Creates the font table.
	 * It is a tenuous assumption to assume these lengths always match.
	 * @return the location of the font table.
	 */
	private int createFontsPart() {
		mData.setSize(DEFAULT_FONTS_PART.length);
		mData.write(0, DEFAULT_FONTS_PART, 0, DEFAULT_FONTS_PART.length);
		// New fonts go 10 bytes before the end of the template, so the template must end with a
		// closing tag exactly 10 bytes long.
		return DEFAULT_FONTS_PART.length - 10;
	}
}

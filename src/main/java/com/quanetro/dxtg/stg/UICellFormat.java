package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.stg.stgfile.CellFormat;
import com.quanetro.dxtg.stg.stgfile.FontFamily;
import com.quanetro.dxtg.stg.stgfile.FontFormat;

/** The Sheet To Go cell format API*/
public class UICellFormat {
	/** @exclude
	 */
	public static final int FORMAT_FLAG_LOCKED = 1;
	/** @exclude
	 */
	public static final int FORMAT_FLAG_HORIZ_ALIGNMENT = 2;
	/** @exclude
	 */
	public static final int FORMAT_FLAG_VERT_ALIGNMENT = 4;
	/** @exclude
	 */
	public static final int FORMAT_FLAG_SHADE_COLOR = 8;
	/** @exclude
	 */
	public static final int FORMAT_FLAG_FONT_BOLD = 16;
	/** @exclude
	 */
	public static final int FORMAT_FLAG_FONT_ITALIC = 32;
	/** @exclude
	 */
	public static final int FORMAT_FLAG_FONT_UNDERLINE = 64;
	/** @exclude
	 */
	public static final int FORMAT_FLAG_FONT_STRIKETHROUGH = 128;
	/** @exclude
	 */
	public static final int FORMAT_FLAG_FONT_FAMILY = 256;
	/** @exclude
	 */
	public static final int FORMAT_FLAG_FONT_HEIGHT = 512;
	/** @exclude
	 */
	public static final int FORMAT_FLAG_FONT_COLOR = 1024;

	/** STG Extension: Min/max font sizes which can be requested. */
	public static final double MINIMUM_FONT_PS = 1.0;
	/** @exclude
	 */
	public static final double MAXIMUM_FONT_PS = 409.0;
	/** @exclude
	 */
	private CellFormat mCellFormat = new CellFormat();
	/** @exclude
	 */
	private FontFormat mFontFormat = new FontFormat();
	/**
	 * Set by the first mergeFormat call, which copies instead of comparing. Never reset, so a
	 * fresh selection needs a new instance.
	 */
	private boolean mInitialized;
	/**
	 * Properties given through a setter. Only these are written by applyToFormat and serializeOut.
	 */
	private int mAppliedFlags;
	/**
	 * Properties that differed between merged formats. Only mergeFormat adds bits, and only
	 * setters clear them.
	 */
	private int mIndeterminateFlags;
	private String[] mFontNames;
	private int[] mColorPalette;

  	/** A multiplier applied to the font size by Sheet To Go prior to setting STG.
	 */
	public static final double STG_FONT_HEIGHT_HSP_MULT = 20.0;

	/** @exclude
	 */
	public UICellFormat() {
	}
	
	/** @exclude
	 */
	public void setFontNames(FontFamily[] fontTable, int fontTableSize) {
		// fontTableSize must not exceed fontTable.length. Only the first fontTableSize names are
		// kept, and setFontFamilyIndex checks indexes against this length.
		mFontNames = new String[fontTableSize];
		for (int i = 0; i < fontTableSize; i++) {
			mFontNames[i] = fontTable[i].name;
		}
	}
	
	/** Returns a list of font names.
	 * @return A list of font names
	 */
	public String[] getFontNames() {
		// Returns the stored array itself, so changes by the caller change the names used for
		// index checks.
		return mFontNames;
	}

	/** @exclude
	 */
	public void setColorPalette(int[] colorPalette, int numColors) {
		// Copies the first numColors entries; numColors larger than the source array throws
		// ArrayIndexOutOfBoundsException.
		mColorPalette = new int[numColors];
		for (int i = 0; i < numColors; i++) {
			mColorPalette[i] = colorPalette[i];
		}
	}
	
	/** Returns the color palette.
	 * @return The color palette
	 */
	public int[] getColorPalette() {
		return mColorPalette;
	}

	/**
	 * Folds the format of one more cell into the held format. When a property differs from the
	 * held value, it is marked indeterminate. Differing on/off bits are also cleared, so their
	 * getters read false, while fields such as alignment or color keep the first cell's value.
	 */
	public void mergeFormat(CellFormat cellFormat, FontFormat fontFormat) {
		if (!mInitialized) {
			mCellFormat.copy(cellFormat);
			mFontFormat.copy(fontFormat);
			mInitialized = true;
			return;
		}
		
   		// figure out which parts of the cell format are "indeterminate"
		if ((mCellFormat.flags & CellFormat.LOCKED) != (cellFormat.flags & CellFormat.LOCKED)) {
			// Clearing the bit makes getIsLocked report unlocked for a mixed selection.
			mCellFormat.flags &= ~CellFormat.LOCKED;
			mIndeterminateFlags |= FORMAT_FLAG_LOCKED;
		}
		if (mCellFormat.horizAlignment != cellFormat.horizAlignment) {
			mIndeterminateFlags |= FORMAT_FLAG_HORIZ_ALIGNMENT;
		}
		if (mCellFormat.vertAlignment != cellFormat.vertAlignment) {
			mIndeterminateFlags |= FORMAT_FLAG_VERT_ALIGNMENT;
		}
		if (mCellFormat.rgbShadeColor != cellFormat.rgbShadeColor) {
			mIndeterminateFlags |= FORMAT_FLAG_SHADE_COLOR;
		}

		// figure out which parts of the font format are "indeterminate"
		if ((mFontFormat.faceFlags & 1) != (fontFormat.faceFlags & 1)) {
			mFontFormat.faceFlags &= ~1;
			mIndeterminateFlags |= FORMAT_FLAG_FONT_BOLD;
		}
		if ((mFontFormat.faceFlags & 2) != (fontFormat.faceFlags & 2)) {
			mFontFormat.faceFlags &= ~2;
			mIndeterminateFlags |= FORMAT_FLAG_FONT_ITALIC;
		}
		// The underline mask 0x780 covers bits 7 to 10 and is compared as one field. Any
		// difference clears all four bits, so getUnderline returns 0.
		if ((mFontFormat.faceFlags & 0x780) != (fontFormat.faceFlags & 0x780)) {
			mFontFormat.faceFlags &= ~0x780;
			mIndeterminateFlags |= FORMAT_FLAG_FONT_UNDERLINE;
		}
		if ((mFontFormat.faceFlags & 4) != (fontFormat.faceFlags & 4)) {
			mFontFormat.faceFlags &= ~4;
			mIndeterminateFlags |= FORMAT_FLAG_FONT_STRIKETHROUGH;
		}
		if (mFontFormat.familyIndex != fontFormat.familyIndex) {
			mIndeterminateFlags |= FORMAT_FLAG_FONT_FAMILY;
		}
		if (mFontFormat.height != fontFormat.height) {
			mIndeterminateFlags |= FORMAT_FLAG_FONT_HEIGHT;
		}
 		if (mFontFormat.rgbColor != fontFormat.rgbColor) {
			mIndeterminateFlags |= FORMAT_FLAG_FONT_COLOR;
		}
	}
	
	/**
	 * Writes only properties in mAppliedFlags and leaves every other field of the targets as it
	 * was. Values that were only merged, never set, are not spread to other cells.
	 */
	public void applyToFormat(CellFormat cellFormat, FontFormat fontFormat) {
		// cell format
		if ((mAppliedFlags & FORMAT_FLAG_LOCKED) != 0) {
			if ((mCellFormat.flags & CellFormat.LOCKED) != 0) {
				cellFormat.flags |= CellFormat.LOCKED;
			}
			else {
				cellFormat.flags &= ~CellFormat.LOCKED;
			}
		}
		if ((mAppliedFlags & FORMAT_FLAG_HORIZ_ALIGNMENT) != 0) {
			cellFormat.horizAlignment = mCellFormat.horizAlignment;
		}
		if ((mAppliedFlags & FORMAT_FLAG_VERT_ALIGNMENT) != 0) {
			cellFormat.vertAlignment = mCellFormat.vertAlignment;
		}
		if ((mAppliedFlags & FORMAT_FLAG_SHADE_COLOR) != 0) {
			cellFormat.rgbShadeColor = mCellFormat.rgbShadeColor;
		}
		// font format
		if ((mAppliedFlags & FORMAT_FLAG_FONT_BOLD) != 0) {
			if ((mFontFormat.faceFlags & 1) != 0) {
				fontFormat.faceFlags |= 1;
			}
			else {
				fontFormat.faceFlags &= ~1;
			}
		}
		if ((mAppliedFlags & FORMAT_FLAG_FONT_ITALIC) != 0) {
			if ((mFontFormat.faceFlags & 2) != 0) {
				fontFormat.faceFlags |= 2;
			}
			else {
				fontFormat.faceFlags &= ~2;
			}
		}
		if ((mAppliedFlags & FORMAT_FLAG_FONT_UNDERLINE) != 0) {
			// Clears the whole underline field first, so an old style's bits cannot combine with
			// the new one.
			fontFormat.faceFlags &= ~0x780;
			fontFormat.faceFlags |= (mFontFormat.faceFlags & 0x780);
		}
		if ((mAppliedFlags & FORMAT_FLAG_FONT_STRIKETHROUGH) != 0) {
			if ((mFontFormat.faceFlags & 4) != 0) {
				fontFormat.faceFlags |= 4;
			}
			else {
				fontFormat.faceFlags &= ~4;
			}
		}
		if ((mAppliedFlags & FORMAT_FLAG_FONT_FAMILY) != 0) {
			fontFormat.familyIndex = mFontFormat.familyIndex;
		}
		if ((mAppliedFlags & FORMAT_FLAG_FONT_HEIGHT) != 0) {
			fontFormat.height = mFontFormat.height;
		}
		if ((mAppliedFlags & FORMAT_FLAG_FONT_COLOR) != 0) {
			fontFormat.rgbColor = mFontFormat.rgbColor;
		}
	}
	
	/** Determines if the formatFlag is indeterminate.
	 * @param formatFlag Indentifies the desired format property flag
	 * @return If true, formatFlag is indeterminate
	 */
	public boolean isIndeterminate(int formatFlag) {
		// formatFlag may combine several FORMAT_FLAG_ bits; the result is true if any of them is
		// indeterminate.
		return ((mIndeterminateFlags & formatFlag) != 0);
	}
	
	/** Returns true if the cell is locked.
	 * @return True if the cell is locked
	 */
	public boolean getIsLocked() {
		return ((mCellFormat.flags & CellFormat.LOCKED) != 0);
	}

	/** Locks or unlocks the cell.
	 * @param isLocked Sets locked or unlocked
	 */
	public void setIsLocked(boolean isLocked) {
		if (isLocked) {
			mCellFormat.flags |= CellFormat.LOCKED;
		}
		else {
			mCellFormat.flags &= ~CellFormat.LOCKED;
		}
		// An explicit value is no longer indeterminate and must be marked applied, or
		// applyToFormat and serializeOut would skip it. Every setter below follows this pattern.
		mIndeterminateFlags &= ~FORMAT_FLAG_LOCKED;
		mAppliedFlags |= FORMAT_FLAG_LOCKED;
	}

	/** Gets the horizontal alignment.
	 * @return The horizontal alignment setting
	 */
	public int getHorizontalAlignment() {
		return mCellFormat.horizAlignment;
	}

	/** Sets the horizontal alignment contained in value.
	 * @param value The horizontal alignment setting
	 */
	public void setHorizontalAlignment(int value) {
		mCellFormat.horizAlignment = value;
		mIndeterminateFlags &= ~FORMAT_FLAG_HORIZ_ALIGNMENT;
		mAppliedFlags |= FORMAT_FLAG_HORIZ_ALIGNMENT;
	}

	/** Gets the vertical alignment.
	 * @return vertical alignment setting
	 */
	public int getVerticalAlignment() {
		return mCellFormat.vertAlignment;
	}

	/** Sets the vertical alignment contained in the value.
	 * @param value The vertical alignment setting
	 */
	public void setVerticalAlignment(int value) {
		mCellFormat.vertAlignment = value;
		mIndeterminateFlags &= ~FORMAT_FLAG_VERT_ALIGNMENT;
		mAppliedFlags |= FORMAT_FLAG_VERT_ALIGNMENT;
	}

	/** Gets the RGB shade color.
	 * @return The RGB shade color
	 */
	public int getShadeColor() {
		return mCellFormat.rgbShadeColor;
	}

	/** Sets the RGB shade color.
	 * @param rgbColor The RGB shade color
	 */
	public void setShadeColor(int rgbColor) {
		mCellFormat.rgbShadeColor = rgbColor;
		mIndeterminateFlags &= ~FORMAT_FLAG_SHADE_COLOR;
		mAppliedFlags |= FORMAT_FLAG_SHADE_COLOR;
	}
	
	/** Returns true if the cell font is bold.
	 * @return True if the cell font is bold
	 */
	public boolean getIsBold() {
		return ((mFontFormat.faceFlags & 1) != 0); 
	}

	/** Bolds or unbolds the cell font.
	 * @param isBold True sets bold font
	 */
	public void setIsBold(boolean isBold) {
		if (isBold) {
			mFontFormat.faceFlags |= 1;
		}
		else {
			mFontFormat.faceFlags &= ~1;
		}
		mIndeterminateFlags &= ~FORMAT_FLAG_FONT_BOLD;
		mAppliedFlags |= FORMAT_FLAG_FONT_BOLD;
	}

	/** Returns true if the cell font is italic.
	 * @return True if the cell font is italic
	 */
	public boolean getIsItalic() {
		return ((mFontFormat.faceFlags & 2) != 0);
	}

	/** Sets or unsets the italic font attribute.
	 * @param isItalic True for italic font
	 */
	public void setIsItalic(boolean isItalic) {
		if (isItalic) {
			mFontFormat.faceFlags |= 2;
		}
		else {
			mFontFormat.faceFlags &= ~2;
		}
		mIndeterminateFlags &= ~FORMAT_FLAG_FONT_ITALIC;
		mAppliedFlags |= FORMAT_FLAG_FONT_ITALIC;
	}

	/** Gets the underline flags.
	 * @return The underline flags
	 */
	public int getUnderline() {
		return (mFontFormat.faceFlags & 0x780);
	}
	
	/** Sets the underline flags.
	 * @param underlineFlag The underline flags
	 */
	public void setUnderline(int underlineFlag) {
		mFontFormat.faceFlags &= ~0x780;
		// Bits outside the underline mask are dropped, so this cannot change bold, italic or
		// strikethrough.
		mFontFormat.faceFlags |= (underlineFlag & 0x780);
		mIndeterminateFlags &= ~FORMAT_FLAG_FONT_UNDERLINE;
		mAppliedFlags |= FORMAT_FLAG_FONT_UNDERLINE;
	}
	
	/** Returns true if font has strike through.
	 * @return True if font has strike through
	 */
	public boolean getIsStrikethrough() {
		return ((mFontFormat.faceFlags & 4) != 0);
	}

	/** Sets or unsets the font strike through.
	 * @param isStrikethrough If true, sets font strike through
	 */
	public void setIsStrikethrough(boolean isStrikethrough) {
		if (isStrikethrough) {
			mFontFormat.faceFlags |= 4;
		}
		else {
			mFontFormat.faceFlags &= ~4;
		}
		mIndeterminateFlags &= ~FORMAT_FLAG_FONT_STRIKETHROUGH;
		mAppliedFlags |= FORMAT_FLAG_FONT_STRIKETHROUGH;
	}

	/** Returns the font family index.
	 * @return The font family index
	 */
	public int getFontFamilyIndex() {
		return mFontFormat.familyIndex;
	}

	/** Sets the font family index.
	 * @param index The font family index
	 */
	public void setFontFamilyIndex(int index) {
		// The upper bound is checked only once font names are set; before that, any non-negative
		// index is kept.
		if (index < 0 || (mFontNames != null && index >= mFontNames.length)) {
			// Change bad font index to default.
			index = 0;
		}
		mFontFormat.familyIndex = index;
		mIndeterminateFlags &= ~FORMAT_FLAG_FONT_FAMILY;
		mAppliedFlags |= FORMAT_FLAG_FONT_FAMILY;
	}

	/** Returns the font size in points.
	 * @return The font height in points (e.g. 12.5)
	 */
	public double getFontHeight() {
		// Height is stored in twentieths of a point: a stored 250 reads as 250 / 20 = 12.5.
		return mFontFormat.height / STG_FONT_HEIGHT_HSP_MULT;
	}

	/** Sets the font height in points.
	 * @param value The font height in points (e.g. 12.5)
	 */
	public void setFontHeight(double value) {
		// The cast truncates, so 12.53 becomes 250.6, is stored as 250 and reads back as 12.5.
		// MINIMUM_FONT_PS and MAXIMUM_FONT_PS are not enforced here.
		mFontFormat.height = (int)(value * STG_FONT_HEIGHT_HSP_MULT);
		mIndeterminateFlags &= ~FORMAT_FLAG_FONT_HEIGHT;
		mAppliedFlags |= FORMAT_FLAG_FONT_HEIGHT;
	} 
	
	/** Gets the font color.
	 * @return The font color
	 */
	public int getFontColor() {
		return mFontFormat.rgbColor;
	}

	/** Sets the font color.
	 * @param rgbColor The font color
	 */
	public void setFontColor(int rgbColor) {
		mFontFormat.rgbColor = rgbColor;
		mIndeterminateFlags &= ~FORMAT_FLAG_FONT_COLOR;
		mAppliedFlags |= FORMAT_FLAG_FONT_COLOR;
	}
	
	/**
	 * Writes the applied flags, then one value per applied property in flag order. serializeIn
	 * must read the same order and types. Indeterminate flags and merge state are not written, and
	 * height is written as a double in points.
	 */
	public void serializeOut(DataBuffer outBuff) {
		outBuff.writeInt(mAppliedFlags);
		if ((mAppliedFlags & FORMAT_FLAG_LOCKED) != 0) {
			outBuff.writeBoolean(getIsLocked());
		}
		if ((mAppliedFlags & FORMAT_FLAG_HORIZ_ALIGNMENT) != 0) {
			outBuff.writeInt(getHorizontalAlignment());
		}
		if ((mAppliedFlags & FORMAT_FLAG_VERT_ALIGNMENT) != 0) {
			outBuff.writeInt(getVerticalAlignment());
		}
		if ((mAppliedFlags & FORMAT_FLAG_SHADE_COLOR) != 0) {
			outBuff.writeInt(getShadeColor());
		}
		if ((mAppliedFlags & FORMAT_FLAG_FONT_BOLD) != 0) {
			outBuff.writeBoolean(getIsBold());
		}
		if ((mAppliedFlags & FORMAT_FLAG_FONT_ITALIC) != 0) {
			outBuff.writeBoolean(getIsItalic());
		}
		if ((mAppliedFlags & FORMAT_FLAG_FONT_UNDERLINE) != 0) {
			outBuff.writeInt(getUnderline());
		}
		if ((mAppliedFlags & FORMAT_FLAG_FONT_STRIKETHROUGH) != 0) {
			outBuff.writeBoolean(getIsStrikethrough());
		}
		if ((mAppliedFlags & FORMAT_FLAG_FONT_FAMILY) != 0) {
			outBuff.writeInt(getFontFamilyIndex());
		}
		if ((mAppliedFlags & FORMAT_FLAG_FONT_HEIGHT) != 0) {
			outBuff.writeDouble(getFontHeight());
		}
		if ((mAppliedFlags & FORMAT_FLAG_FONT_COLOR) != 0) {
			outBuff.writeInt(getFontColor());
		}
	}
	
	public void serializeIn(DataBuffer inBuff) {
		try {
			// read applied flags; the setters record them in mAppliedFlags
			int appliedFlags = inBuff.readInt();
			// Values go through the setters, so font index clamping, underline masking and height
			// conversion apply again. Font names should therefore be set first. Applied flags
			// already present are kept, not replaced.
			if ((appliedFlags & FORMAT_FLAG_LOCKED) != 0) {
				setIsLocked(inBuff.readBoolean());
			}
			if ((appliedFlags & FORMAT_FLAG_HORIZ_ALIGNMENT) != 0) {
				setHorizontalAlignment(inBuff.readInt());
			}
			if ((appliedFlags & FORMAT_FLAG_VERT_ALIGNMENT) != 0) {
				setVerticalAlignment(inBuff.readInt());
			}
			if ((appliedFlags & FORMAT_FLAG_SHADE_COLOR) != 0) {
				setShadeColor(inBuff.readInt());
			}
			if ((appliedFlags & FORMAT_FLAG_FONT_BOLD) != 0) {
				setIsBold(inBuff.readBoolean());
			}
			if ((appliedFlags & FORMAT_FLAG_FONT_ITALIC) != 0) {
				setIsItalic(inBuff.readBoolean());
			}
			if ((appliedFlags & FORMAT_FLAG_FONT_UNDERLINE) != 0) {
				setUnderline(inBuff.readInt());
			}
			if ((appliedFlags & FORMAT_FLAG_FONT_STRIKETHROUGH) != 0) {
				setIsStrikethrough(inBuff.readBoolean());
			}
			if ((appliedFlags & FORMAT_FLAG_FONT_FAMILY) != 0) {
				setFontFamilyIndex(inBuff.readInt());
			}
			if ((appliedFlags & FORMAT_FLAG_FONT_HEIGHT) != 0) {
				setFontHeight(inBuff.readDouble());
			}
			if ((appliedFlags & FORMAT_FLAG_FONT_COLOR) != 0) {
				setFontColor(inBuff.readInt());
			}
		}
		catch(Throwable t) {
			// Any read failure becomes a SheetToGoException; properties already read stay set.
			throw new SheetToGoException(t);
		}
 	}
}

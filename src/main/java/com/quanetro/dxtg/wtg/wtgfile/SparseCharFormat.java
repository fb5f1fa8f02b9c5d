/*
 * Extends the character format with usedMembers and usedFlags bit sets that record which members
 * and flags a sparse format sets. It also acts as a UniqueFormat, with equals, a cached hash and
 * cloning, and as a SerializableObject. serializeOut writes eleven ints, serializeIn reads them
 * back from a 44-byte block, and dumpChange logs the same layout, so all three must change
 * together.
 */
package com.quanetro.dxtg.wtg.wtgfile;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.UndoFileInfo;
import com.quanetro.dxtg.wtg.WordToGoException;

import java.io.EOFException;

public class SparseCharFormat extends CharFormat implements UniqueFormat,
		SerializableObject {
	// Used Members
	public static final int USE_STYLE_INDEX = 0x1;
	public static final int USE_TEXT_RGB = 0x2;
	public static final int USE_SHADE_RGB = 0x4;
	public static final int USE_HIGHLIGHT_RGB = 0x8;
	public static final int USE_UNDERLINE = 0x10;
	public static final int USE_DOUBLE_POINT_SIZE = 0x20;
	public static final int USE_FONT_INDEX = 0x40;
	public static final int USE_SYMBOL_FONT_INDEX = 0x80;
	public static final int USE_MEMBERS_MASK = 0xFF;

	public static final int FLIP_BOLD = 0x00400000;
	public static final int FLIP_ITALIC = 0x00800000;
	public static final int FLIP_STRIKETHROUGH = 0x01000000;
	public static final int FLIP_DOUBLE_STRIKETHROUGH = 0x02000000;
	public static final int FLIP_OUTLINE = 0x04000000;
	public static final int FLIP_SHADOW = 0x08000000;
	public static final int FLIP_SMALL_CAPS = 0x10000000;
	public static final int FLIP_ALL_CAPS = 0x20000000;
	public static final int FLIP_HIDDEN = 0x40000000;
	public static final int FLIP_MASK = 0x7FC00000;
	/**
	 * Shifting right by FLIP_SHIFT (22) moves each FLIP bit into the low nine bits: FLIP_BOLD
	 * 0x00400000 becomes 0x1, FLIP_HIDDEN 0x40000000 becomes 0x100, and FLIP_MASK becomes 0x1FF.
	 */
	public static final int FLIP_SHIFT = 0x16;

	public int usedFlags;
	public int usedMembers;
	/**
	 * Cached hash, where 0 means not yet computed; any field edit must reset it, as zero() and
	 * clearForStyle() do.
	 */
	private int mHash;

	public SparseCharFormat() {
	} // end constructor

	public void zero() {
		super.zero();
		usedFlags = 0;
		usedMembers = 0;
		mHash = 0;
	}

	/**
	 * Clears the style index, colors, underline, size and font index; in flags and usedFlags only
	 * bit 0x200 survives, and symbolFontIndex keeps its value and its USE_SYMBOL_FONT_INDEX bit.
	 */
	public void clearForStyle() {
		styleIndex = 0;
		flags &= 0x200;
		textRGB = 0;
		shadeRGB = 0;
		highlightRGB = 0;
		underline = 0;
		doublePointSize = 0;
		fontIndex = 0;
		usedFlags &= 0x200;
		usedMembers &= SparseCharFormat.USE_SYMBOL_FONT_INDEX; // Leave symbol
		// font intact
		mHash = 0;
	}

	public void copy(SparseCharFormat otherFormat) {
		super.copy(otherFormat);
		usedFlags = otherFormat.usedFlags;
		usedMembers = otherFormat.usedMembers;
		mHash = otherFormat.mHash;
	}

	// implement UniqueFormat interface

	public boolean equals(UniqueFormat otherFormat) {
		// Throws ClassCastException if a different UniqueFormat is passed.
		SparseCharFormat other = (SparseCharFormat) otherFormat;
		boolean result;

		// Also compares symbolFontIndex, which getHash leaves out, so formats differing only there
		// share a hash but are not equal.
		if (styleIndex != other.styleIndex)
			result = false;
		else if (flags != other.flags)
			result = false;
		else if (textRGB != other.textRGB)
			result = false;
		else if (shadeRGB != other.shadeRGB)
			result = false;
		else if (highlightRGB != other.highlightRGB)
			result = false;
		else if (underline != other.underline)
			result = false;
		else if (doublePointSize != other.doublePointSize)
			result = false;
		else if (fontIndex != other.fontIndex)
			result = false;
		else if (symbolFontIndex != other.symbolFontIndex)
			result = false;
		else if (usedFlags != other.usedFlags)
			result = false;
		else if (usedMembers != other.usedMembers)
			result = false;
		else
			result = true;

		return result;
	} // end equals

	public int calcHash() {
		mHash = 0;
		return (getHash());
	} // end calcHash()

	public int getHash() {
		if (mHash == 0) {
			mHash = flags + (textRGB << 1) + (shadeRGB << 2)
					+ (highlightRGB << 3) + (underline << 4)
					+ (fontIndex << 5) + (usedFlags << 6) + usedMembers
					+ (doublePointSize << 7) + (styleIndex << 8);
			// A computed 0 becomes 1 so that 0 stays the not-cached marker; a fully zeroed format
			// sums to 0 and so hashes to 1.
			if (mHash == 0)
				mHash = 1;
		} // end if
		return (mHash);
	} // end getHash()

	public UniqueFormat cloneThis() {
		SparseCharFormat newFormat = new SparseCharFormat();
		newFormat.copy(this);
		return newFormat;
	} // end cloneThis

	// Serialization

	public void serializeOut(DataBuffer outBuff) {
		outBuff.writeInt(usedFlags);
		outBuff.writeInt(usedMembers);
		outBuff.writeInt(flags);
		outBuff.writeInt(styleIndex);
		outBuff.writeInt(textRGB);
		outBuff.writeInt(shadeRGB);
		outBuff.writeInt(highlightRGB);
		outBuff.writeInt(underline);
		outBuff.writeInt(doublePointSize);
		outBuff.writeInt(fontIndex);
		outBuff.writeInt(symbolFontIndex);
	}

	public void serializeIn(UndoFileInfo fileInfo)
			throws EOFException {
		DataBuffer buffer = new DataBuffer();

		try {
			// zero() first resets inherited fields; 44 bytes holds the eleven 4-byte ints, read in
			// serializeOut order.
			zero();
			fileInfo.readFromFile(buffer, 44, true);
			usedFlags = buffer.readInt();
			usedMembers = buffer.readInt();
			flags = buffer.readInt();
			styleIndex = buffer.readInt();
			textRGB = buffer.readInt();
			shadeRGB = buffer.readInt();
			highlightRGB = buffer.readInt();
			underline = buffer.readInt();
			doublePointSize = buffer.readInt();
			fontIndex = buffer.readInt();
			symbolFontIndex = buffer.readInt();
		} catch (Throwable e) {
			// Any failure, including a short read, is rethrown wrapped in WordToGoException.
			throw new WordToGoException(e);
		} // end catch
	}

	/**
	 * Consumes the eleven ints in serializeOut order and appends one labelled line per value:
	 * masks and colors in hex, the rest in decimal.
	 */
	public static void dumpChange(DataBuffer changeData, StringBuffer logText)
			throws EOFException {
		logText.append("\t\tUsed Flags:\t\t\t0x"
				+ Integer.toHexString(changeData.readInt()) + "\r");
		logText.append("\t\tUsed Members:\t0x"
				+ Integer.toHexString(changeData.readInt()) + "\r");
		logText.append("\t\tFlags:\t\t\t\t\t0x"
				+ Integer.toHexString(changeData.readInt()) + "\r");
		logText.append("\t\tStyle Index:\t\t"
				+ Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tText RGB:\t\t\t0x"
				+ Integer.toHexString(changeData.readInt()) + "\r");
		logText.append("\t\tShade RGB:\t\t0x"
				+ Integer.toHexString(changeData.readInt()) + "\r");
		logText.append("\t\tHighlight RGB:\t0x"
				+ Integer.toHexString(changeData.readInt()) + "\r");
		logText.append("\t\tUnderline:\t\t\t"
				+ Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tDouble Point Size:\t"
				+ Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tFont Index:\t\t\t"
				+ Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tSymbol Font Index:\t"
				+ Integer.toString(changeData.readInt()) + "\r");
	}

} // end class

/*
 * Extends the paragraph format with usedFlags and usedMembers bit sets recording which flags and
 * members a sparse format sets. It adds a sparseTabStopIndex kept beside tabStopIndex, and both
 * start at -1. It serves as a UniqueFormat with field-by-field equals, a lazily cached hash and
 * cloning. As a SerializableObject, its fourteen-int layout is shared by serializeOut, serializeIn
 * and dumpChange.
 */
package com.quanetro.dxtg.wtg.wtgfile;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.UndoFileInfo;
import com.quanetro.dxtg.wtg.WordToGoException;

import java.io.EOFException;

public class SparseParaFormat extends ParaFormat implements UniqueFormat,
		SerializableObject {
	// Used Members
	public static final int USE_LEFT_INDENT = 0x1;
	public static final int USE_RIGHT_INDENT = 0x2;
	public static final int USE_FIRST_LINE_INDENT = 0x4;
	public static final int USE_SPACE_BEFORE = 0x8;
	public static final int USE_SPACE_AFTER = 0x10;
	public static final int USE_LINE_SPACING = 0x20;
	public static final int USE_LIST_INDEX = 0x40;
	public static final int USE_LIST_LEVEL = 0x80;
	public static final int USE_STYLE_INDEX = 0x100;
	public static final int USE_MEMBERS_MASK = 0x3FF;

	public int usedFlags;
	public int usedMembers;
	public int sparseTabStopIndex;
	/**
	 * Cached hash, where 0 means not yet computed; clearForStyle() and zero() reset it whenever
	 * the fields change.
	 */
	private int mHash;

	public SparseParaFormat() {
		sparseTabStopIndex = -1;
	} // end constructor

	public void zero() {
		super.zero();
		usedFlags = 0;
		usedMembers = 0;
		sparseTabStopIndex = -1;
		mHash = 0;
	}

	/**
	 * Gives every field the same value zero() does, including -1 for both tab stop indexes, but
	 * sets them directly rather than through the superclass, and keeps nothing.
	 */
	public void clearForStyle() {
		styleIndex = 0;
		flags = 0;
		leftIndent = 0;
		rightIndent = 0;
		firstLineIndent = 0;
		spaceBefore = 0;
		spaceAfter = 0;
		lineSpacing = 0;
		tabStopIndex = -1;
		listIndex = 0;
		listLevel = 0;
		usedFlags = 0;
		usedMembers = 0;
		sparseTabStopIndex = -1;
		mHash = 0;
	}

	public void copy(SparseParaFormat otherFormat) {
		super.copy(otherFormat);
		usedFlags = otherFormat.usedFlags;
		usedMembers = otherFormat.usedMembers;
		sparseTabStopIndex = otherFormat.sparseTabStopIndex;
		// Copying the cached hash holds because every hashed field was copied as well.
		mHash = otherFormat.mHash;
	}

	// implement UniqueFormat interface

	public boolean equals(UniqueFormat otherFormat) {
		// Throws ClassCastException if a different UniqueFormat is passed.
		SparseParaFormat other = (SparseParaFormat) otherFormat;
		boolean result;

		// equals checks all fourteen fields, while getHash leaves out listIndex and listLevel, so
		// formats differing only in list settings share a hash yet are not equal.
		if (styleIndex != other.styleIndex)
			result = false;
		else if (flags != other.flags)
			result = false;
		else if (leftIndent != other.leftIndent)
			result = false;
		else if (rightIndent != other.rightIndent)
			result = false;
		else if (firstLineIndent != other.firstLineIndent)
			result = false;
		else if (spaceBefore != other.spaceBefore)
			result = false;
		else if (spaceAfter != other.spaceAfter)
			result = false;
		else if (lineSpacing != other.lineSpacing)
			result = false;
		else if (tabStopIndex != other.tabStopIndex)
			result = false;
		else if (listIndex != other.listIndex)
			result = false;
		else if (listLevel != other.listLevel)
			result = false;
		else if (usedFlags != other.usedFlags)
			result = false;
		else if (usedMembers != other.usedMembers)
			result = false;
		else if (sparseTabStopIndex != other.sparseTabStopIndex)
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
			// A freshly zeroed format has every field 0 except the two tab stop indexes at -1,
			// giving (-1 << 6) + (-1 << 10) = -64 - 1024 = -1088. Only a sum of exactly 0 is
			// bumped to 1 to keep 0 as the not-cached marker.
			mHash = flags + (leftIndent << 1) + (rightIndent << 2)
					+ (spaceBefore << 3) + (spaceAfter << 4)
					+ (lineSpacing << 5) + (tabStopIndex << 6)
					+ (usedFlags << 7) + (usedMembers) + (firstLineIndent << 8)
					+ (styleIndex << 9) + (sparseTabStopIndex << 10);
			if (mHash == 0)
				mHash = 1;
		} // end if
		return (mHash);
	} // end getHash()

	public UniqueFormat cloneThis() {
		SparseParaFormat newFormat = new SparseParaFormat();
		newFormat.copy(this);
		return newFormat;
	} // end cloneThis

	// Serialization

	public void serializeOut(DataBuffer outBuff) {
		outBuff.writeInt(usedFlags);
		outBuff.writeInt(usedMembers);
		outBuff.writeInt(flags);
		outBuff.writeInt(sparseTabStopIndex);
		outBuff.writeInt(tabStopIndex);
		outBuff.writeInt(styleIndex);
		outBuff.writeInt(leftIndent);
		outBuff.writeInt(rightIndent);
		outBuff.writeInt(firstLineIndent);
		outBuff.writeInt(spaceBefore);
		outBuff.writeInt(spaceAfter);
		outBuff.writeInt(lineSpacing);
		outBuff.writeInt(listIndex);
		outBuff.writeInt(listLevel);
	}

	public void serializeIn(UndoFileInfo fileInfo)
			throws EOFException {
		DataBuffer buffer = new DataBuffer();

		try {
			zero();
			// 56 bytes is fourteen 4-byte ints in serializeOut order, with sparseTabStopIndex read
			// before tabStopIndex; zero() first resets every field.
			fileInfo.readFromFile(buffer, 56, true);
			usedFlags = buffer.readInt();
			usedMembers = buffer.readInt();
			flags = buffer.readInt();
			sparseTabStopIndex = buffer.readInt();
			tabStopIndex = buffer.readInt();
			styleIndex = buffer.readInt();
			leftIndent = buffer.readInt();
			rightIndent = buffer.readInt();
			firstLineIndent = buffer.readInt();
			spaceBefore = buffer.readInt();
			spaceAfter = buffer.readInt();
			lineSpacing = buffer.readInt();
			listIndex = buffer.readInt();
			listLevel = buffer.readInt();
		} catch (Throwable e) {
			// Any failure, including a short read, is rethrown wrapped in WordToGoException.
			throw new WordToGoException(e);
		} // end catch
	}

	/**
	 * Consumes the fourteen ints in serializeOut order: the two used masks and flags are logged in
	 * hex, and everything else in decimal.
	 */
	public static void dumpChange(DataBuffer changeData, StringBuffer logText)
			throws EOFException {
		logText.append("\t\tUsed Flags:\t\t\t0x"
				+ Integer.toHexString(changeData.readInt()) + "\r");
		logText.append("\t\tUsed Members:\t0x"
				+ Integer.toHexString(changeData.readInt()) + "\r");
		logText.append("\t\tFlags:\t\t\t\t\t0x"
				+ Integer.toHexString(changeData.readInt()) + "\r");
		logText.append("\t\tSparse Tab Stop Index:\t"
				+ Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tTab Stop Index:\t\t"
				+ Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tStyle Index:\t\t\t"
				+ Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tLeft Indent:\t\t\t\t"
				+ Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tRight Indent:\t\t\t"
				+ Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tFirst Line Indent:\t"
				+ Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tSpace Before:\t\t\t"
				+ Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tSpace After:\t\t\t"
				+ Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tLine Spacing:\t\t\t"
				+ Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tList Index:\t\t\t\t"
				+ Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tList Level:\t\t\t\t"
				+ Integer.toString(changeData.readInt()) + "\r");
	}

} // end class

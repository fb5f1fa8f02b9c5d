/*
 * Holds one paragraph's formatting as plain public int fields, with bit constants for packing
 * alignment, line-spacing type and a page-break flag into flags. The constructor and zero() both
 * leave tabStopIndex at -1 rather than 0, and copy() transfers every field one by one.
 */
package com.quanetro.dxtg.wtg.wtgfile;

public class ParaFormat {
	// Flag values
	public static final int ALIGN_LEFT = 0x0;
	public static final int ALIGN_CENTER = 0x1;
	public static final int ALIGN_RIGHT = 0x2;
	public static final int ALIGN_JUSTIFIED = 0x3;
	public static final int ALIGN_DISTRIBUTED = 0x4;
	/**
	 * Alignment sits in the low three bits: for flags 0x42, 0x42 & ALIGN_MASK gives 2
	 * (ALIGN_RIGHT), and 0x42 & LINE_SPACING_TYPE_MASK gives 0x40 (AT_LEAST_SPACING).
	 */
	public static final int ALIGN_MASK = 0x7;
	public static final int LINE_SPACING_TYPE_MASK = 0x60;

	public static final int LINE_SPACING_MULTIPLIER = 0xF0;
	public static final int EXACT_SPACING = 0x20;
	public static final int AT_LEAST_SPACING = 0x40;
	public static final int PAGE_BREAK_BEFORE = 0x80;
	public static final int ALL_FLAGS_MASK = 0xFF;

	public int styleIndex;
	public int flags;
	public int leftIndent;
	public int rightIndent;
	public int firstLineIndent;
	public int spaceBefore;
	public int spaceAfter;
	public int lineSpacing;
	public int tabStopIndex;
	public int listIndex;
	public int listLevel;

	public ParaFormat() {
		// Starts at -1, the same value zero() restores, while every other field defaults to 0.
		tabStopIndex = -1;
	} // end constructor

	public void zero() {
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
	}

	public void copy(ParaFormat otherFormat) {
		styleIndex = otherFormat.styleIndex;
		flags = otherFormat.flags;
		leftIndent = otherFormat.leftIndent;
		rightIndent = otherFormat.rightIndent;
		firstLineIndent = otherFormat.firstLineIndent;
		spaceBefore = otherFormat.spaceBefore;
		spaceAfter = otherFormat.spaceAfter;
		lineSpacing = otherFormat.lineSpacing;
		tabStopIndex = otherFormat.tabStopIndex;
		listIndex = otherFormat.listIndex;
		listLevel = otherFormat.listLevel;
	}

} // end class

package com.quanetro.dxtg.stg.stgfile;

public class FontFormat {
	// formatFlags constants
	public static final int BOLD				= 0x1;
	public static final int ITALIC				= 0x2;
	public static final int STRIKETHROUGH		= 0x4;
	public static final int OUTLINE				= 0x8;
	public static final int SHADOW				= 0x10;
	public static final int SUPERSCRIPT			= 0x20;
	public static final int SUBSCRIPT			= 0x40;
	/**
	 * The four underline bits are 0x80, 0x100, 0x200 and 0x400, which OR to 0x780. Test the style
	 * with (faceFlags & UNDERLINE_MASK) == UNDERLINE_DOUBLE, not with a single bit test.
	 */
	public static final int UNDERLINE_MASK		= 0x780; // 4 bits
	public static final int UNDERLINE_NONE		= 0x0;
	public static final int UNDERLINE_SINGLE	= 0x80;
	public static final int UNDERLINE_DOUBLE	= 0x100;
	public static final int UNDERLINE_SINGLE_ACCOUNTING = 0x200;
	public static final int UNDERLINE_DOUBLE_ACCOUNTING = 0x400;
	
	/** index in StgFile's Format list of this format's parent. */	
	public int parentFormatIndex = -1;
	public int familyIndex;	
	public int height;
	/** or'd together face flag values from this class */
	public int faceFlags;
	public int rgbColor;

	public void copy(FontFormat source) {
		parentFormatIndex = source.parentFormatIndex;
		familyIndex = source.familyIndex;
		height = source.height;
		faceFlags = source.faceFlags;
		rgbColor = source.rgbColor;
	}
	
	/** 
	 * Compares parent index, family index, height, face flags and color.
	 */
	public boolean equals(FontFormat source) {
		// This overloads Object.equals rather than overriding it, so it is used only when the
		// argument's static type is FontFormat. A null source throws NullPointerException.
		return (
				parentFormatIndex == source.parentFormatIndex &&
				familyIndex  == source.familyIndex &&
				height == source.height &&
				faceFlags == source.faceFlags &&
				rgbColor == source.rgbColor
				);
	}
}

package com.quanetro.dxtg.wtg.wtgfile;

public class WtgChars 
{
	// Keys for the special characters in the text.  Note that when you get
	// characters from a DataBuffer, these must be read as unsigned.

	static public final char SPACE = 0x0020;

	/**
	 * Codes 1 to 6 all lie below SPACE, so they can never be mistaken for printable text.
	 */
	static public final char GRAPHIC = 0x0001;

	static public final char FOOTNOTE_REF = 0x0002;

	static public final char ENDNOTE_REF = 0x0003;
	
	static public final char COMMENT_REF = 0x0004;
	
	static public final char TEXTBOX_REF = 0x0005;
	
	static public final char UNSUPPORTED_FEATURE = 0x0006;
	
	static public final char TAB = 0x0009;

	static public final char SOFT_RETURN = 0x000B;
	
	static public final char PAGE_BREAK = 0x000C;

	static public final char END_OF_PARAGRAPH = 0x000D;
	
	static public final char NON_DISPLAYABLE_CHAR = 0x000E;
	
	static public final char ABS_POS_TAB = 0x000F;

	/**
	 * These are the characters stored in the text itself. The FIELD_* bytes in WordToGoFile are
	 * marker kinds in the field data and use different values.
	 */
	static public final char FIELD_BEGIN = 0x0013;

	static public final char FIELD_SEPARATOR = 0x0014;

	static public final char FIELD_END = 0x0015;

}

/*
 * Turns a list template id and a nesting level into the parts of a list's auto-number: the number
 * or bullet text, a format type code, an alignment code, and the paragraph indents and fonts set
 * on the passed UIParaFormat and UICharFormat. Three groups of helpers cover numbered, bulleted
 * and outline lists, and outline template 0 reuses the numbered-list helpers with template 0.
 * Levels 0 to 8 have explicit cases, and several tables repeat every three levels.
 * concatOneAutoNumber renders a counter value in the style picked by a type code, using private
 * Roman, letter and ordinal converters. The class holds no state; every method is static.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;

class AutoNumberUtils {

	/**
	 * Appends the value in the style given by the type code: -1 appends nothing, 1 and 2 give
	 * upper and lower Roman, 3 and 4 give upper and lower letters, 5 gives an ordinal, and any
	 * other code, 0 included, gives plain decimal. For example, value 22 with type 5 appends
	 * "22nd", and with type 2 it appends "xxii".
	 */
	static void concatOneAutoNumber(int autoNumberValue, int autoNumberType,
									StringBuffer sb) {

		String autoNumberString;

		switch (autoNumberType) {

			case -1:
				autoNumberString = "";
				break;

			case 1:
				autoNumberString = convertToRoman( autoNumberValue, true );
				break;

			case 2:
				autoNumberString = convertToRoman( autoNumberValue, false );
				break;

			case 3:
				autoNumberString = convertToLetter( autoNumberValue, true );
				break;

			case 4:
				autoNumberString = convertToLetter( autoNumberValue, false );
				break;

			case 5:
				autoNumberString = convertToOrdinal( autoNumberValue );
				break;

			default:
				autoNumberString = Integer.toString( autoNumberValue );
				break;
		}

		sb.append( autoNumberString );
	}


	/**
	 * The left indent is 720 times (level + 1), so level 3 gives 2880. The first-line offset is
	 * -360, except -180 at levels 2, 5 and 8 and at level 0 under template 2. Levels outside 0 to
	 * 8 take the level 0 values.
	 */
	static void getNumberedListFormatting(int templateId,
										  int listLevel,
										  UIParaFormat uiParaFormat,
										  UICharFormat uiCharFormat) {

		int leftIndentVal;
		int firstIndentOffsetVal;

		switch (listLevel) {

		case 8:
			leftIndentVal = 6480;
			firstIndentOffsetVal = -180;
			break;

		case 7:
			leftIndentVal = 5760;
			firstIndentOffsetVal = -360;
			break;

		case 6:
			leftIndentVal = 5040;
			firstIndentOffsetVal = -360;
			break;

		case 5:
			leftIndentVal = 4320;
			firstIndentOffsetVal = -180;
			break;

		case 4:
			leftIndentVal = 3600;
			firstIndentOffsetVal = -360;
			break;

		case 3:
			leftIndentVal = 2880;
			firstIndentOffsetVal = -360;
			break;

		case 2:
			leftIndentVal = 2160;
			firstIndentOffsetVal = -180;
			break;

		case 1:
			leftIndentVal = 1440;
			firstIndentOffsetVal = -360;
			break;

		case 0:
		default:
			leftIndentVal = 720;
			firstIndentOffsetVal = templateId == 2 ?
				-180 : -360;
			break;
		}

		uiParaFormat.setFileLeftAndFirstLineIndent(leftIndentVal,
												   firstIndentOffsetVal);

//				 TODO: set UICharFormat
	}

	/**
	 * Clears the buffer, then writes the level char followed by ')' for level 0 under templates 1
	 * and 4, and '.' in every other case, so the result is always two chars.
	 */
	static void getNumberedListText(int templateId, int listLevel, StringBuffer autoNumText) {
		final char paraChar = '.';
		final char parenthChar = ')';

		autoNumText.setLength(0);

		// The list level is written as a raw char in place of the number.
		autoNumText.append((char) listLevel);

		if (listLevel == 0) {

			switch (templateId) {

				case 1:
				case 4:
					autoNumText.append(parenthChar);
					break;

				default:	// parens not desired
					autoNumText.append(paraChar);
					break;
			}
		} else {
			autoNumText.append(paraChar);
		}
	}

	/**
	 * Level 0 takes its code from the template: 0 and 1 give 0, 2 gives 1, 3 gives 3 and 4 gives
	 * 4. Deeper levels cycle 4, 2, 0 from level 1 whatever the template. Levels below 0 or above
	 * 8, and level 0 with any other template, return 0.
	 */
	static int getNumberedListNumberFormat(int templateId, int listLevel) {

		int formatType = 0;

		switch (listLevel) {

			case 8:
			case 5:
			case 2:
				formatType = 2;
				break;

			case 7:
			case 4:
			case 1:
				formatType = 4;
				break;

			case 6:
			case 3:
				formatType = 0;
				break;

			case 0:
		
				switch (templateId) {

					case 0:

					case 1:
						formatType = 0;
						break;

					case 3:
						formatType = 3;
						break;

					case 2:
						formatType = 1;
						break;

					case 4:
						formatType = 4;
						break;
				}
				break;

			default:
				break;
		}

		return formatType;
	}

	/**
	 * Returns 2 for type codes 1 and 2 and 0 for all others; getOutlineListNumberAlignment passes
	 * a format type in as autoNumberType.
	 */
	static int getNumberedListAlignmentType(int autoNumberType) {

		int alignment = 0;

		switch (autoNumberType) {

			case 2:
			case 1:
				alignment = 2;
				break;
		}

		return alignment;
	}

	/**
	 * Clears the buffer and appends exactly one glyph. Levels 1 to 8 cycle through the Courier,
	 * Wingdings and Symbol glyphs. Level 0, and any level outside 1 to 8, picks by template, and
	 * template 3 and all other templates get glyphs of their own.
	 */
	static void getBulletedListText(int templateId,	int listLevel, StringBuffer bulletString) {

		char bulletCharWingdings;
		char bulletCharCourier;
		char bulletCharSymbol;
		char bulletChar = 0;

		// Bullet glyphs used with the Wingdings, Courier New and Symbol fonts.
		bulletCharWingdings = '\u00a7';
		bulletCharCourier = 'o';
		bulletCharSymbol = '\u00b7';

		bulletString.setLength(0);

		switch (listLevel) {

			case 1:
			case 4:
			case 7:
				bulletChar = bulletCharCourier;
				break;

			case 2:
			case 5:
			case 8:
				bulletChar = bulletCharWingdings;
				break;

			case 3:
			case 6:
				bulletChar = bulletCharSymbol;
				break;

			default: // case 0
				switch (templateId) {
					case 0:
						bulletChar = bulletCharSymbol;
						break;

					case 1:
						bulletChar = bulletCharCourier;
						break;

					case 2:
						bulletChar = bulletCharWingdings;
						break;

					case 3:
						bulletChar = '\u00d8';
						break;

					default:
						bulletChar = '\u00fc';
						break;
				}
				break;
		}
		bulletString.append( bulletChar );
	}

	/**
	 * The left indent is 720 times (level + 1), so level 2 gives 2160, with a fixed -360
	 * first-line offset. The font groups match the glyph groups in getBulletedListText. The
	 * default label sits before case 0, but Java still matches case 0 first, so level 0 reaches
	 * the template switch; only levels outside 0 to 8 get Symbol through the default.
	 */
	static void getBulletedListFormatting(int templateId, int listLevel,
										   UIParaFormat uiParaFormat,
										   UICharFormat uiCharFormat) {

		int levelSpec = listLevel + 1;
		int levelSpecWidth = 720;

		int leftIndentVal = levelSpec * levelSpecWidth;
		int firstIndentOffsetVal = -360;

		uiParaFormat.setFileLeftAndFirstLineIndent(leftIndentVal,
												   firstIndentOffsetVal);

		switch (listLevel) {
			
			case 1:
			case 4:
			case 7:
				uiCharFormat.setFontByString("Courier New", 2);
				break;

			case 2:
			case 5:
			case 8:
				uiCharFormat.setFontByString("Wingdings", 3);
				break;

			default:
				uiCharFormat.setFontByString("Symbol", 0);
				break;

			case 0:
				switch (templateId) {

					case 0:
						uiCharFormat.setFontByString("Symbol", 0);
						break;

					case 1:
						uiCharFormat.setFontByString("Courier New", 2);
						break;

					default:
						uiCharFormat.setFontByString("Wingdings", 3);
						break;
				}
				break;
		}
	}

	static void getOutlineListText(int templateId, int listLevel, 
								   StringBuffer autoNumText) {
		final char paraChar = '.';
		final char parenthBeginChar = '(';
		final char parenthEndChar = ')';

		autoNumText.setLength(0);

		// Template 0 delegates to the numbered-list form, which clears the buffer again itself.
		if (templateId == 0) {
			getNumberedListText( 0,
								 listLevel, autoNumText);
		} else {

			if (templateId == 1) {

				// The three styles cycle in blocks of three levels; a level outside 0 to 8 matches
				// no case and leaves the buffer empty.
				switch (listLevel) {

					// "A)" case.
					case 0:
					case 1:
					case 2:
						autoNumText.append( (char) listLevel );
						autoNumText.append( parenthEndChar );
						break;

					// "(A)" case.
					case 3:
					case 4:
					case 5:
						autoNumText.append( parenthBeginChar );
						autoNumText.append( (char) listLevel );
						autoNumText.append( parenthEndChar );
						break;

					// "A." case.
					case 6:
					case 7:
					case 8:
						autoNumText.append( (char) listLevel );
						autoNumText.append( paraChar );
						break;
				}

			} else if (templateId == 2) {

				// Writes one level char and a period for every level from 0 through listLevel, so
				// level 2 gives six chars: char 0, '.', char 1, '.', char 2, '.'. A negative level
				// writes nothing.
				for (int i = 0; i <= listLevel; ++i) {
					autoNumText.append( (char) i );
					autoNumText.append( paraChar );
				}

			} else if (templateId == 3) {

				// Template 3 writes a single glyph with no punctuation, and level 0 and levels
				// outside 1 to 8 get 'v'; getOutlineListFormatting picks the font these glyphs are
				// drawn in.
				switch (listLevel) {

					case 1:
						autoNumText.append( '\u00d8' );
						break;

					case 2:
					case 6:
						autoNumText.append( '\u00a7' );
						break;

					case 3:
					case 7:
						autoNumText.append( '\u00b7' );
						break;

					case 4:
					case 8:
						autoNumText.append( '\u00a8' );
						break;

					case 5:
						autoNumText.append( '\u00d8' );
						break;

					default:
						autoNumText.append( 'v' );
						break;
				}

			} else {

				// For the remaining templates, levels 0 to 3 give the level char and '.', except
				// ')' at level 3; every other level, negatives included, gets the form in
				// parentheses.
				switch (listLevel) {

					// "A." case, "A)" at level 3.
					case 0:
					case 1:
					case 2:
					case 3:
						autoNumText.append( (char) listLevel );
						autoNumText.append( listLevel == 3 ? parenthEndChar : paraChar );
						break;

					// "(a)" case.
					default:
						autoNumText.append( parenthBeginChar );
						autoNumText.append( (char) listLevel );
						autoNumText.append( parenthEndChar );
						break;
				}
			}
		}
	}

	/**
	 * Template 0 reuses the numbered-list table. Template 1 cycles 0, 4, 2 in blocks of three
	 * levels and gives 0 outside 0 to 8. Template 2 is always 0 and template 3 is always 23. Other
	 * templates use a per-level table, where, for example, level 1 gives 3 and level 6 falls to
	 * the default and gives 2.
	 */
	static int getOutlineListNumberFormat(int templateId, int listLevel) {

		int formatType = 0;

		if (templateId == 0) {
			formatType = getNumberedListNumberFormat(0, listLevel);
		} else {

			if (templateId == 1) {

				switch (listLevel) {

					case 0:
					case 3:
					case 6:
						formatType = 0;
						break;

					case 1:
					case 4:
					case 7:
						formatType = 4;
						break;

					case 2:
					case 5:
					case 8:
						formatType = 2;
						break;
				}

			} else if (templateId == 2) {
				formatType = 0;
			} else if (templateId == 3) {
				formatType = 23;
			} else {

				switch (listLevel) {

					case 0:
						formatType = 1;
						break;

					case 1:
						formatType = 3;
						break;

					case 2:
					case 4:
						formatType = 0;
						break;

					case 3:
					case 5:
					case 7:
						formatType = 4;
						break;

					default:
						formatType = 2;
						break;
				}
			}
		}

		return formatType;
	}

	/**
	 * Only template 0 works out an alignment, by treating formatType as an autonumber type; every
	 * other template returns 0.
	 */
	static int getOutlineListNumberAlignment(int templateId, int listLevel, int formatType) {

		int alignment = 0;

		if (templateId == 0) {
			alignment = getNumberedListAlignmentType( formatType );
		} else {

			if (templateId == 1) {
			} else if (templateId == 2) {
			} else if (templateId == 3) {
			} else {
			}
		}

		return alignment;
	}

	/**
	 * Sets the indents first, then the fonts, and fonts only for template 3. Templates 1 and 3 use
	 * 360 times (level + 1) with a -360 offset. In template 2's table the first line starts at 360
	 * times the level, for example 2232 - 792 = 1440 at level 4, while the hanging part grows.
	 * Other templates use 720 times the level with no offset, so level 0 starts at 0.
	 */
	static void getOutlineListFormatting(int templateId, int listLevel,
										  UIParaFormat uiParaFormat,
										  UICharFormat uiCharFormat) {

		int leftIndentVal;
		int firstIndentOffsetVal;

		if (templateId == 3 ||
			templateId == 1) {

			int levelSpec = listLevel + 1;
			int levelSpecWidth = 360;

			leftIndentVal = levelSpec * levelSpecWidth;
			firstIndentOffsetVal = -360;
		} else if (templateId == 2) {

			switch (listLevel) {

				case 8:
					leftIndentVal = 4320;
					firstIndentOffsetVal = -1440;
					break;

				case 7:
					leftIndentVal = 3744;
					firstIndentOffsetVal = -1224;
					break;

				case 6:
					leftIndentVal = 3240;
					firstIndentOffsetVal = -1080;
					break;

				case 5:
					leftIndentVal = 2736;
					firstIndentOffsetVal = -936;
					break;

				case 4:
					leftIndentVal = 2232;
					firstIndentOffsetVal = -792;
					break;

				case 3:
					leftIndentVal = 1728;
					firstIndentOffsetVal = -648;
					break;

				case 2:
					leftIndentVal = 1224;
					firstIndentOffsetVal = -504;
					break;

				case 1:
					leftIndentVal = 792;
					firstIndentOffsetVal = -432;
					break;

				case 0:
				default:
					leftIndentVal = 360;
					firstIndentOffsetVal = -360;
					break;
			}
		} else {

			switch (listLevel) {

				case 8:
					leftIndentVal = 5760;
					break;

				case 7:
					leftIndentVal = 5040;
					break;

				case 6:
					leftIndentVal = 4320;
					break;

				case 5:
					leftIndentVal = 3600;
					break;

				case 4:
					leftIndentVal = 2880;
					break;

				case 3:
					leftIndentVal = 2160;
					break;

				case 2:
					leftIndentVal = 1440;
					break;

				case 1:
					leftIndentVal = 720;
					break;

				case 0:
				default:
					leftIndentVal = 0;
					break;
			}

			firstIndentOffsetVal = 0;
		}

		uiParaFormat.setFileLeftAndFirstLineIndent(leftIndentVal,
												   firstIndentOffsetVal);

		// Picks the font for the glyph that getOutlineListText writes under template 3: levels 0,
		// 1, 2, 5 and 6 use Wingdings, and the rest use Symbol.
		if (templateId == 3) {

			switch (listLevel) {
				
				case 0:
				case 1:
				case 2:
				case 5:
				case 6:
					uiCharFormat.setFontByString("Wingdings", 3);
					break;

				default:
					uiCharFormat.setFontByString("Symbol", 0);
					break;
			}
		}
	}

	/**
	 * Subtracts from the largest value to the smallest, emitting the pairs cm, cd, xc, xl, ix and
	 * iv where they fit, so 1994 gives m, cm, xc, iv, or "mcmxciv". Zero or a negative value gives
	 * an empty string. The result is built in lowercase and upper-cased on request.
	 */
	private static String convertToRoman(int autoNumberValue, boolean forcedUpper) {
		StringBuffer str = new StringBuffer();
		int tVal = autoNumberValue;

		while (tVal >= 1000) {
			str.append( 'm' );
			tVal -= 1000;
		}

		if (tVal >= 900) {
			str.append( 'c' );
			str.append( 'm' );
			tVal -= 900;
		}

		if (tVal >= 500) {
			str.append( 'd' );
			tVal -= 500;
		}

		if (tVal >= 400) {
			str.append( 'c' );
			str.append( 'd' );
			tVal -= 400;
		}

		while (tVal >= 100) {
			str.append( 'c' );
			tVal -= 100;
		}

		if (tVal >= 90) {
			str.append( 'x' );
			str.append( 'c' );
			tVal -= 90;
		}

		if (tVal >= 50) {
			str.append( 'l' );
			tVal -= 50;
		}
		if (tVal >= 40) {
			str.append( 'x' );
			str.append( 'l' );
			tVal -= 40;
		}

		while (tVal >= 10) {
			str.append( 'x' );
			tVal -= 10;
		}

		if (tVal >= 9) {
			str.append( 'i' );
			str.append( 'x' );
			tVal -= 9;
		}
		if (tVal >= 5) {
			str.append( 'v' );
			tVal -= 5;
		}
		if (tVal >= 4) {
			str.append( 'i' );
			str.append( 'v' );
			tVal -= 4;
		}

		while (tVal >= 1) {
			str.append( 'i' );
			tVal -= 1;
		}

		return forcedUpper ? str.toString().toUpperCase() : str.toString();
	}

	/**
	 * After the shift to zero-based, the quotient by 26 sets how many times one letter repeats and
	 * the remainder picks the letter, so 28 becomes 27 and gives two copies of 'b', "bb". Zero is
	 * not shifted and gives "a".
	 */
	private static String convertToLetter(int autoNumberValue,
										   boolean forcedUpper) {
		// Maps 1 -> a, ..., 26 -> z, 27 -> aa, ..., 52 -> zz (and so on)

		if (autoNumberValue > 0) {
			autoNumberValue -= 1;
		}

		int numLetters = (autoNumberValue / 26) + 1;
		int theValue = autoNumberValue % 26;
		char basis = 'a';
		StringBuffer str = new StringBuffer();

		for (int i = 0; i < numLetters; ++i) {
			str.append( (char) (basis + theValue) );
		}

		return forcedUpper ? str.toString().toUpperCase() :
			   str.toString();
	}

	/**
	 * The suffix comes from the last digit, but values ending in 11, 12 or 13 take "th": 112 gives
	 * "112th", while 21 gives "21st".
	 */
	private static String convertToOrdinal(int autoNumberValue) {
		String intString = Integer.toString( autoNumberValue );
		StringBuffer str = new StringBuffer( intString );

		switch (autoNumberValue % 10) {
			case 0: {	// 10, 20, ... --> "th"
				str.append( 't' );
				str.append( 'h' );
			}
			break;


			case 1: {	// 1. first  1  --> "1st" 	-- 'st' except 11
				if (11 == autoNumberValue % 100) {
					str.append( 't' );
					str.append( 'h' );
				} else {
					str.append( 's' );
					str.append( 't' );
				}
			}
			break;

			case 2: {	// 2. second 2 --> "2nd"	-- 'nd' except 12
				if (12 == autoNumberValue % 100) {
					str.append( 't' );
					str.append( 'h' );
				} else {
					str.append( 'n' );
					str.append( 'd' );
				}
			}
			break;


			case 3: {	// 3. third 3 --> "3rd"	-- 'rd' except 13
				if (13 == autoNumberValue % 100) {
					str.append( 't' );
					str.append( 'h' );
				} else {
					str.append( 'r' );
					str.append( 'd' );
				}
			}
			break;

			default: {	// 4. fourth 4 --> "4th"
				str.append( 't' );
				str.append( 'h' );
			}
			break;
		}
		return str.toString();
	}
}

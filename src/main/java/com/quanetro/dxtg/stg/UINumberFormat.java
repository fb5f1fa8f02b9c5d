package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.numberformat.FormattedTextInfo;
import com.quanetro.dxtg.common.numberformat.NumberFormat;
import com.quanetro.dxtg.common.numberformat.NumberFormatSection;
import com.quanetro.dxtg.common.numberformat.ParsedNumberFormat;

/**
 * A helper class for the number format dialog. Can store the dialog's state,
 * get sample strings to display, etc.
 */

public class UINumberFormat {
	private char[] mNumberFormat;
	private char[][] mCustomFormats;
	private int mCustomFormatCount;
	private int mSampleCellType;
	private double mSampleCellValue;
	private DataProvider mDataProvider;

	private String mCalendarStrings[];
	private char[][][] mDateFormatStrings;
	private char[][] mTimeFormatStrings;
	private char[][] mSpecialFormatStrings;
	private String[] mSpecialDisplayStrings;

	public static final int CATEGORY_GENERAL = 0;
	public static final int CATEGORY_NUMBER = 1;
	public static final int CATEGORY_CURRENCY = 2;
	public static final int CATEGORY_ACCOUNTING = 3;
	public static final int CATEGORY_DATE = 4;
	public static final int CATEGORY_TIME = 5;
	public static final int CATEGORY_PERCENTAGE = 6;
	public static final int CATEGORY_FRACTION = 7;
	public static final int CATEGORY_SCIENTIFIC = 8;
	public static final int CATEGORY_TEXT = 9;
	public static final int CATEGORY_SPECIAL = 10;
	public static final int CATEGORY_CUSTOM = 11;
	public static final int NUM_CATEGORIES = 12;

	/**
	 * Dialog control values. getDialogState fills one from mNumberFormat, and setDialogState turns
	 * one back into a format.
	 */
	static public class State {
		// the following correspond to the controls in the dialog
		int categoryIndex;		// index of the selected category
		int decimalPlaces;
		boolean useThousandSeparator;
		int currencyIndex;
		int calendarIndex;		// used by date formats only
		boolean useCalendarForInput;	// used by date formats only
		int listIndex;			// index of the selected item in the list box
								// note that this is a 0-based index into the list, which
								//  may not directly correspond to the contents of the
								//  number format record
	}

	UINumberFormat() {
		mCalendarStrings = Locale.getDialogCalendarStrings(Locale.locale);

		mDateFormatStrings = Locale.getDialogDateFormatStrings(Locale.locale);
		mTimeFormatStrings = Locale.getDialogTimeFormatStrings(Locale.locale);
		mSpecialFormatStrings = Locale.getDialogSpecialFormatStrings(Locale.locale);
		mSpecialDisplayStrings = Locale.getDialogSpecialDisplayStrings(Locale.locale);
	}

	/**
	 * Sets our data provider.
	 */
	public void setDataProvider(DataProvider dataProvider) {
		mDataProvider = dataProvider;
	}

	/**
	 * Sets information about the cell whose number format we are editing,
	 * so that we can show a sample cell entry using the format.
	 */
	public void setSampleCellInfo(int sampleCellType, double sampleCellValue) {
		mSampleCellType = sampleCellType;
		mSampleCellValue = sampleCellValue;
	}

	/**
	 * Sets our array of custom number formats.
	 */
	public void setCustomFormats(char[][] customFormats, int customFormatCount) {
		mCustomFormats = customFormats;
		mCustomFormatCount = customFormatCount;
	}

	/**
	 * Sets the number format string that we would display in the edit box
	 */
	public void setNumberFormatString(char[] normalizedNumberFormat) {
		// The argument is copied, so later changes by the caller don't reach the stored format.
		if (normalizedNumberFormat == null) {
			mNumberFormat = null;
		}
		else {
			mNumberFormat = new char[normalizedNumberFormat.length];
			System.arraycopy(normalizedNumberFormat, 0,
							mNumberFormat, 0, normalizedNumberFormat.length);
		}
	}

	/**
	 * Gets the number format string that we would normally display in the edit box
	 */
	public char[] getNumberFormatString() {
		// Returns a copy, since after setDialogState the stored array may be a shared entry of the
		// date, time, special or custom tables.
		char[] normalizedNumberFormat;

		if (mNumberFormat == null) {
			normalizedNumberFormat = null;
		}
		else {
			normalizedNumberFormat = new char[mNumberFormat.length];
			System.arraycopy(mNumberFormat, 0,
							normalizedNumberFormat, 0, mNumberFormat.length);
		}
		return normalizedNumberFormat;
	}

	/** Determines if the given category has a decimal places control */
	public boolean doesCategoryHaveDecimalPlaces(int category) {
		switch (category) {
		case CATEGORY_NUMBER:
		case CATEGORY_CURRENCY:
		case CATEGORY_ACCOUNTING:
		case CATEGORY_PERCENTAGE:
		case CATEGORY_SCIENTIFIC:
			return true;
		}
		return false;
	}

	/** Determines if the given category has a thousands separator control */
	public boolean doesCategoryHaveThousandSeparator(int category) {
		switch (category) {
		case CATEGORY_NUMBER:
			return true;
		}
		return false;
	}

	/** Determines if the given category has a currency list */
	public boolean doesCategoryHaveCurrencyList(int category) {
		switch (category) {
		case CATEGORY_CURRENCY:
		case CATEGORY_ACCOUNTING:
			return true;
		}
		return false;
	}

	/** Gets the number of currencies */
	public int getCurrencyCount() {
		// Must stay equal to the 78 scanned in getCurrencyFromCountryCode, since indices below it
		// are read from Locale.currencyNames and currencyFlags.
		return 78;
	}

	/** Gets a formatted string for the currency at the given index */
	public String getCurrencyString(int currencyIndex) {
		return Locale.currencyNames[currencyIndex];
	}

	/** Gets the number of entries in the list for the given category */
	public int getLocalizedListCount(int category, int calendarIndex) {
		// Number and currency have 4 entries, matching listIndex 0 to 3 in the template and format
		// builders. calendarIndex is read only for dates, so other callers pass -1.
		int listCount;
		switch (category) {
		case CATEGORY_NUMBER:
		case CATEGORY_CURRENCY:
			listCount = 4;
			break;
		case CATEGORY_DATE:
			listCount = mDateFormatStrings[calendarIndex].length;
			break;
		case CATEGORY_TIME:
			listCount = mTimeFormatStrings.length;
			break;
		case CATEGORY_FRACTION:
			listCount = Locale.fractionNames.length;
			break;
		case CATEGORY_SPECIAL:
			listCount = mSpecialFormatStrings.length;
			break;
		case CATEGORY_CUSTOM:
			listCount = mCustomFormatCount;
			break;
		default:
			listCount = 0;
			break;
		}
		return listCount;
	}

	/** Gets the number of date calendars */
	public int getCalendarCount() {
		return mDateFormatStrings.length;
	}

	/** Gets the display names for the calendars */
	public String[] getCalendarNames() {
		return mCalendarStrings;
	}

	/** Gets a formatted string for the given category and list index */
	public String getLocalizedListString(int category, int listIndex,
			int decimalPlaces, boolean useThousandSeparator,
			int currencyIndex, int calendarIndex) {
		String listString = null;
		switch (category) {
		case CATEGORY_GENERAL:
		case CATEGORY_ACCOUNTING:
		case CATEGORY_PERCENTAGE:
		case CATEGORY_SCIENTIFIC:
		case CATEGORY_TEXT:
			listString = "";
			break;
		case CATEGORY_NUMBER:
			listString = getNumberTemplateString(listIndex,
					decimalPlaces, useThousandSeparator);
			break;
		case CATEGORY_CURRENCY:
			listString = getCurrencyTemplateString(listIndex,
					decimalPlaces, currencyIndex);
			break;
		case CATEGORY_DATE:
			listString = getDateTemplateString(listIndex, calendarIndex);
			break;
		case CATEGORY_TIME:
			listString = getTimeTemplateString(listIndex);
			break;
		case CATEGORY_FRACTION:
			listString = Locale.fractionNames[listIndex];
			break;
		case CATEGORY_SPECIAL:
			listString = mSpecialDisplayStrings[listIndex];
			break;
		case CATEGORY_CUSTOM:
			listString = localizeCustomFormatString(mCustomFormats[listIndex]);
			break;
		}
		return listString;
	}

	/**
	 *  Determines the correct dialog state to display, based on
	 *  the current number format string for the cell.
	 */
	public State getDialogState() {
		State state = new State();

		try {
			if (mNumberFormat == null) {
				state.categoryIndex = UINumberFormat.CATEGORY_GENERAL;
				// Defaults for a cell with no format; the catch block below uses the same values.
				state.decimalPlaces = 2;
				state.currencyIndex = 1;
			}
			else {
				ParsedNumberFormat pnf = new ParsedNumberFormat();
				// section is read before parsing, so this relies on parseFormat filling the
				// existing section[0] object in place.
				NumberFormatSection section = pnf.section[0];
				CellDisplay.parseFormat(mNumberFormat, pnf);

				// set the category to match the number format
				state.categoryIndex = -1;
				if (section.isGeneral) {
					state.categoryIndex = UINumberFormat.CATEGORY_GENERAL;
				}
				else if (section.isSpecificCurrency && pnf.sectionCount <= 2) {
					state.categoryIndex = UINumberFormat.CATEGORY_CURRENCY;
				}
				else if (section.isSpecificCurrency) {
					state.categoryIndex = UINumberFormat.CATEGORY_ACCOUNTING;
				}
				else if (section.isDate) {
					state.categoryIndex = UINumberFormat.CATEGORY_DATE;
				}
				else if (section.isTime) {
					state.categoryIndex = UINumberFormat.CATEGORY_TIME;
				}
				else if (section.percentCount != 0) {
					state.categoryIndex = UINumberFormat.CATEGORY_PERCENTAGE;
				}
				else if (section.isFraction) {
					state.categoryIndex = UINumberFormat.CATEGORY_FRACTION;
				}
				else if (section.isScientificNotation) {
					state.categoryIndex = UINumberFormat.CATEGORY_SCIENTIFIC;
				}
				else if (section.isText) {
					state.categoryIndex = UINumberFormat.CATEGORY_TEXT;
				}

				// use the decimal places when they are relevant
				state.decimalPlaces = doesCategoryHaveDecimalPlaces(state.categoryIndex) ?
						section.decimalDigitCount : 2;

				// we recognize the thousands separator flag
				state.useThousandSeparator = section.useThousandsSeparator;

				// select the correct currency from our format record
				state.currencyIndex = getCurrencyFromCountryCode(section.countryCode);

				state.calendarIndex = 0;
				// Bit 0x800000 is the flag injectInputDate sets, so a format built with
				// useCalendarForInput compares equal only when this reads back as true.
				state.useCalendarForInput = (section.localeFlags & 0x800000) != 0;

				// now find the best matching index within the list
				boolean found = false;
				int listCount = 0;
				// Each pass i picks one candidate category, and the inner loop compares every list
				// entry of it. Pass 0 tests the parsed category. Passes 1 to 5 are reached only
				// when nothing was recognized, and try number, currency and accounting with both
				// default currencies. Passes 6 and 7 try special and then custom.
				for (int i = 0; !found && i < 8; i++) {
					switch (i) {
					case 0:
						// no category was recognized; try the other categories
						if (state.categoryIndex == -1) {
							listCount = 0;
							break;
						}
						else {
							// Categories without a list still get one comparison at listIndex 0.
							// There the format is rebuilt from the decimal places, currency and
							// flags taken from the parsed section.
							listCount = Math.max(1, getLocalizedListCount(state.categoryIndex, state.calendarIndex));

							// if the date format string doesn't match, keep trying other date calendars
							if (state.categoryIndex == UINumberFormat.CATEGORY_DATE &&
									state.calendarIndex < mDateFormatStrings.length-1) {
								// Undoing the increment keeps the loop on pass 0, so each date
								// calendar is tried in turn. The calendarIndex++ below advances
								// it, and only the last calendar falls through to the jump.
								i--;
								break;
							}

							// if this doesn't match, only the special and custom categories are tried
							i += 5;
							break;
						}

					case 1:
						state.categoryIndex = UINumberFormat.CATEGORY_NUMBER;
						state.decimalPlaces = section.decimalDigitCount;
						listCount = getLocalizedListCount(state.categoryIndex, -1);
						break;

					case 2:
						state.categoryIndex = UINumberFormat.CATEGORY_CURRENCY;
						state.currencyIndex = 0;
						state.decimalPlaces = section.decimalDigitCount;
						listCount = getLocalizedListCount(state.categoryIndex, -1);
						break;

					case 3:
						// alternate currency
						state.categoryIndex = UINumberFormat.CATEGORY_CURRENCY;
						state.currencyIndex = 1;
						state.decimalPlaces = section.decimalDigitCount;
						listCount = getLocalizedListCount(state.categoryIndex, -1);
						break;

					case 4:
						state.categoryIndex = UINumberFormat.CATEGORY_ACCOUNTING;
						state.currencyIndex = 0;
						state.decimalPlaces = section.decimalDigitCount;
						listCount = 1;
						break;

					case 5:
						// alternate currency
						state.categoryIndex = UINumberFormat.CATEGORY_ACCOUNTING;
						state.currencyIndex = 1;
						state.decimalPlaces = section.decimalDigitCount;
						listCount = 1;
						break;

					case 6:
						state.categoryIndex = UINumberFormat.CATEGORY_SPECIAL;
						state.decimalPlaces = 2;
						listCount = getLocalizedListCount(state.categoryIndex, -1);
						break;

					case 7:
						state.categoryIndex = UINumberFormat.CATEGORY_CUSTOM;
						state.decimalPlaces = 2;
						listCount = getLocalizedListCount(state.categoryIndex, -1);
						break;
					}

					for (int li = 0; li < listCount; li++) {
						state.listIndex = li;

						if (doFormatStringsMatch(mNumberFormat, getDialogStateFormatString(state))) {
							found = true;
							break;
						}
					}

					// if the date format string doesn't match, keep trying other date calendars
					if (!found && state.categoryIndex == UINumberFormat.CATEGORY_DATE &&
							state.calendarIndex < mDateFormatStrings.length-1) {
						state.calendarIndex++;
					}
				}

				if (!found) {
					throw new RuntimeException("Failed to find a matching number format!");
				}
			}
		}
		catch (Exception e) {
			// Any failure, including no match, a bad index or a null custom list, resets to
			// General with the same defaults used for a null format. useThousandSeparator and
			// calendarIndex keep whatever was set before the failure.
			state.categoryIndex = UINumberFormat.CATEGORY_GENERAL;
			state.decimalPlaces = 2;
			state.currencyIndex = 1;
			state.listIndex = 0;
		}
		return state;
	}

	private int getCurrencyFromCountryCode(int countryCode) {
		// An unknown country code gives index 1, the same currency used for a null format, and the
		// first match wins.
		int currencyIndex = 1;
		for (int i = 0; i < 78; i++) {
			if (Locale.countryCodes[i] == countryCode) {
				currencyIndex = i;
				break;
			}
		}
		return currencyIndex;
	}

	private boolean doFormatStringsMatch(char[] f1, char[] f2) {
		boolean matches = false;
		f1 = normalizeFormatStringForCompare(f1);
		f2 = normalizeFormatStringForCompare(f2);
		if (f1.length == f2.length) {
			matches = true;
			int len = f1.length;
			for (int i = 0; i < len; i++) {
				if (f1[i] != f2[i]) {
					return false;
				}
			}
		}
		return matches;
	}

	/**
	 * Rewrites a format so that equivalent spellings compare equal. A backslash before a character
	 * from isUnneededEscapeChar is dropped, a single such character in quotes loses its quotes,
	 * and letters outside quotes are uppercased. For example \$#,##0 and "$"#,##0 both become
	 * $#,##0. Output never grows, so an array of the input length is enough.
	 */
	private char[] normalizeFormatStringForCompare(char[] format) {
		// remove unnecessary escape chars and escape quotes before comparing
		int len = format.length;
		char[] normalizedFormat = new char[len];
		int normalizedLen = 0;
		boolean inQuote = false;
		char ch;
		boolean preserveBackslash;

		for (int i = 0; i < len; i++) {
			ch = format[i];
			if (ch == '\\') {
				preserveBackslash = true;
				if (i + 1 != len) {
					if (isUnneededEscapeChar(format[i+1])) {
						preserveBackslash = false;
					}
				}
				if (preserveBackslash) {
					normalizedFormat[normalizedLen++] = ch;
				}
				// The character after a backslash is copied unchanged, so an escaped quote never
				// toggles inQuote and an escaped letter is not uppercased.
				normalizedFormat[normalizedLen++] = format[++i];
				continue;
			}
			if (ch == '"') {
				if (inQuote) {
					inQuote = false;
				}
				else {
					// check for escaped quote
					if (i + 2 < len && format[i+2] == '"' &&
							isUnneededEscapeChar(format[i+1])) {
						ch = format[i+1];
						i += 2;
					}
					else {
						inQuote = true;
					}
				}
			}

			// preserve case within quotes, but ignore case outside of quotes
			if (!inQuote && ch >= 'a' && ch <= 'z') {
				ch -= 'a' - 'A';	// convert to uppercase
			}
			normalizedFormat[normalizedLen++] = ch;
		}
		char[] returnFormat = new char[normalizedLen];
		System.arraycopy(normalizedFormat, 0, returnFormat, 0, normalizedLen);
		return returnFormat;
	}
	
	private static boolean isUnneededEscapeChar(char ch) {
		boolean isUnneeded = false;
		switch (ch) {
		case ' ':
		case '$':
		case '£':
		case '€':
		case '¥':
		case '(':
		case ')':
			isUnneeded = true;
			break;
		}
		return isUnneeded;
	}

	/**
	 *  Sets the number format string, based on the current dialog state.
	 */
	public void setDialogState(State dialogState) {
		// The array is stored without copying and may be one of the table entries, so it must not
		// be modified in place.
		mNumberFormat = getDialogStateFormatString(dialogState);
	}
	
	/**
	 * Any failure, such as an index outside a table or null custom formats, yields "General", as
	 * does an unknown category.
	 */
	private char[] getDialogStateFormatString(State dialogState) {
		char[] formatString = null;

		try {
			switch (dialogState.categoryIndex) {
			case CATEGORY_NUMBER:
				formatString = getNumberFormatString(dialogState.decimalPlaces,
						dialogState.useThousandSeparator, dialogState.listIndex);
				break;

			case CATEGORY_CURRENCY:
				// the useThousandSeparator flag is not used for currency formats
				formatString = NumberFormat.getCurrencyFormatString(dialogState.decimalPlaces,
						dialogState.listIndex, dialogState.currencyIndex);
				break;

			case CATEGORY_ACCOUNTING:
				formatString = NumberFormat.getAccountingFormatString(dialogState.decimalPlaces,
						dialogState.currencyIndex);
				break;

			case CATEGORY_DATE:
				formatString = mDateFormatStrings
					[dialogState.calendarIndex][dialogState.listIndex];
				if (dialogState.useCalendarForInput) {
					formatString = injectInputDate(formatString);
				}
				break;

			case CATEGORY_TIME:
				formatString = mTimeFormatStrings[dialogState.listIndex];
				break;

			case CATEGORY_PERCENTAGE:
				formatString = NumberFormat.getPercentageFormatString(dialogState.decimalPlaces);
				break;

			case CATEGORY_FRACTION:
				formatString = NumberFormat.getFractionFormatString(dialogState.listIndex);
				break;

			case CATEGORY_SCIENTIFIC:
				formatString = NumberFormat.getScientificFormatString(dialogState.decimalPlaces);
				break;

			case CATEGORY_TEXT:
				formatString = "@".toCharArray();
				break;

			case CATEGORY_SPECIAL:
				formatString = mSpecialFormatStrings[dialogState.listIndex];
				break;

			case CATEGORY_CUSTOM:
				formatString = mCustomFormats[dialogState.listIndex];
				break;

			default:
				formatString = "General".toCharArray();
				break;
			}
		}
		catch (Exception e) {
			formatString = "General".toCharArray();
		}
		return formatString;
	}

	/**
	 * Sets bit 0x800000 in the hex value between the first '-' and the first ']'. For example
	 * [$-1A]d/m/yy becomes [$-80001a]d/m/yy. Integer.toHexString writes lowercase digits, which
	 * still compare equal because comparison uppercases outside quotes. The input comes back
	 * unchanged when either character is missing or the text between them is not hex.
	 */
	private char[] injectInputDate(char[] formatString) {
		int offset, endOffset;
		int value;
		StringBuffer buffer;
		char[] newFormatString;
		
		String tempString = new String(formatString);
		
		// check for the sequence "[$userFormat-HHHH]" or "[$userFormat-HHHHHHHH]"
		// where HHH is a long hexadecimal number indicating the locale name
		offset = tempString.indexOf('-') + 1;
		if (offset == 0) {			// hyphen not found
			return formatString;
		}
		
		endOffset = tempString.indexOf(']');
		if (endOffset == -1) {		// closing bracket not found
			return formatString;
		}
		
		try {
			value = Integer.parseInt(tempString.substring(offset, endOffset), 16);
		}
		catch (NumberFormatException e) {
			return formatString;
		}
		
		// value is now the locale specifier integer from the original format string.
		// we need to set the flag bit (800000) and create a corresponding string.
		value |= 0x800000;

		buffer = new StringBuffer();
		buffer.append(tempString.substring(0, offset));	// append string up to hex value
		buffer.append(Integer.toHexString(value));		// append hex string of new value
		buffer.append(tempString.substring(endOffset, tempString.length()));	// append string from ']' to end
		
		newFormatString = buffer.toString().toCharArray();
		
		return newFormatString;
	}

	/** Gets the sample number format string for the current dialog state. */
	public int getSampleString(State dialogState, StringBuffer sampleStringBuf) {
		FormattedTextInfo formattedTextInfo = new FormattedTextInfo();
		char[] sampleNumberFormatString = getDialogStateFormatString(dialogState);

		CellDisplay.getSampleString(mDataProvider, mSampleCellType,
				mSampleCellValue, sampleNumberFormatString, sampleStringBuf, formattedTextInfo);
		// Returns 0 when the format sets no colour, otherwise the RGB value from the formatted
		// result.
		return (formattedTextInfo.useColor) ? formattedTextInfo.rgbColor : 0;
	}

	/**
	 * Writes our state out to a stream.
	 */
	public void serializeOut(DataBuffer outBuff) {
		// The length goes out as a short. Null and an empty array both write 0, and serializeIn
		// turns 0 back into null.
		int numChars = (mNumberFormat == null) ? 0 : mNumberFormat.length;
		outBuff.writeShort(numChars);

		for (int i = 0; i < numChars; i++) {
			outBuff.writeChar(mNumberFormat[i]);
		}
	}

	/**
	 * Reads our state in from a stream.
	 */
	public void serializeIn(DataBuffer inBuff) {
		try {
			int numChars = inBuff.readShort();
			if (numChars == 0) {
				mNumberFormat = null;
			}
			else {
				mNumberFormat = new char[numChars];
				for (int i = 0; i < numChars; i++) {
					mNumberFormat[i] = inBuff.readChar();
				}
			}
		}
		catch (Throwable e) {
			// Any read failure is rethrown as SheetToGoException, and mNumberFormat may be left
			// partly filled.
			throw new SheetToGoException(e);
		}
	}

	private String getNumberTemplateString(int listIndex,
			int decimalPlaces, boolean useThousandSeparator) {
		StringBuffer sb = new StringBuffer();
		boolean parenNegCurrency;
		boolean showMinus;
		boolean showParens;
		boolean colorNegatives;

		// read the currency formatting flags for the current locale
		parenNegCurrency = (Locale.currencyFlags[Locale.defaultCurrency] & Locale.CURRENCY_FLAG_PAREN_NEG) != 0;
		// listIndex 0 to 3 must mean the same as in getNumberFormatString, since getDialogState
		// finds the entry by rebuilding format strings. Entry 0 shows a minus, 1 red only, 2 a
		// minus or parentheses per bit 1 of the default currency's flags, and 3 that plus red.
		showMinus = listIndex == 0 || (listIndex > 1 && !parenNegCurrency);
		showParens = listIndex > 1 && parenNegCurrency;
		colorNegatives = listIndex == 1 || listIndex == 3;

		// minus sign and parentheses
		if (showMinus) {
			sb.append('-');
		}
		else if (showParens) {
			sb.append('(');
		}

		// number
		appendNumberTemplateChars(sb, decimalPlaces, useThousandSeparator);

		// closing parentheses
		if (showParens) {
			sb.append(')');
		}

		// red color
		if (colorNegatives) {
			sb.append(" [");
			sb.append(Locale.colorRed);
			sb.append("]");
		}

		return sb.toString();
	}

	private String getCurrencyTemplateString(int listIndex, int decimalPlaces, int currencyIndex) {
		StringBuffer sb = new StringBuffer();

		boolean parenNegCurrency;
		boolean showMinusBack, showMinusFront;
		boolean showParens;
		boolean useCurrencySpacing;
		boolean symbolBackOfCurrency, symbolBackOfMinus;
		String symbolString;
		boolean colorNegatives;

		// get all of the currency formatting flags for the given currency
		parenNegCurrency = (Locale.currencyFlags[currencyIndex] & Locale.CURRENCY_FLAG_PAREN_NEG) != 0;
		showMinusBack = (Locale.currencyFlags[currencyIndex] & Locale.CURRENCY_FLAG_OPT_TRAILING_NEG) != 0;
		showMinusFront = listIndex == 0 || (listIndex > 1 &&
			!(parenNegCurrency || showMinusBack));
		// showMinusFront above must read the raw 0x10 flag before this line narrows it to list
		// entries 2 and 3.
		showMinusBack =	listIndex > 1 && showMinusBack;
		showParens = listIndex > 1 && parenNegCurrency;
		useCurrencySpacing = (Locale.currencyFlags[currencyIndex] & Locale.CURRENCY_FLAG_SYMBOL_NEEDS_SPACE) != 0;
		symbolBackOfCurrency = (Locale.currencyFlags[currencyIndex] & Locale.CURRENCY_FLAG_SYMBOL_AT_END) != 0;
		symbolBackOfMinus = listIndex > 1 &&
			(Locale.currencyFlags[currencyIndex] & Locale.CURRENCY_FLAG_OPT_SYMBOL_BEFORE_NEG) != 0;
		symbolString = Locale.getCurrencySymbol(currencyIndex);
		colorNegatives = listIndex == 1 || listIndex == 3;

		if (useCurrencySpacing) {
			if (symbolBackOfCurrency) {
				symbolString = " " + symbolString;
			}
			else {
				symbolString = symbolString + " ";
			}
		}

		// minus sign and parentheses
		if (showMinusFront) {
			if (symbolBackOfMinus) {
				sb.append(symbolString);
			}
			sb.append('-');
		}
		else if (showParens) {
			sb.append('(');
		}

		// symbol in front
		if (!symbolBackOfCurrency && !symbolBackOfMinus) {
			sb.append(symbolString);
		}

		// number
		appendNumberTemplateChars(sb, decimalPlaces, true);

		// symbol in back
		if (symbolBackOfCurrency) {
			sb.append(symbolString);
		}

		// minus sign and parentheses
		if (showMinusBack) {
			sb.append('-');
		}
		else if (showParens) {
			sb.append(')');
		}

		// red color
		if (colorNegatives) {
			sb.append(" [");
			sb.append(Locale.colorRed);
			sb.append("]");
		}

		return sb.toString();
	}

	/**
	 * Builds display digits such as 1,234.10. The thousands separator comes from Locale, but the
	 * decimal point is always '.'. The decimals count down to 0, so 3 places give .210 and 5 give
	 * .43210; values from 0 to 30 give one digit per place.
	 */
	private void appendNumberTemplateChars(StringBuffer sb,
			int decimalPlaces, boolean useThousandSeparator) {
		final int DIGIT_COUNT = 30;

		// write the digits themselves
		sb.append('1');
		if (useThousandSeparator) {
			sb.append(Locale.thousandSeparator);
		}

		sb.append("234");

		if (decimalPlaces > 0) {
			sb.append('.');
		}

		for (int i = DIGIT_COUNT - decimalPlaces; i < DIGIT_COUNT; i++) {
			sb.append(9 - i % 10);
		}
	}

	private String getDateTemplateString(int listIndex, int calendarIndex) {
		// sample date value used for the list entries
		final double sampleDate = 36964.5625;

		StringBuffer displayNumberFormatBuf = new StringBuffer();

		CellDisplay.getSampleString(mDataProvider, 3, sampleDate,
				mDateFormatStrings[calendarIndex][listIndex], displayNumberFormatBuf, null);
		// The first two entries of the last calendar get a '*' prefix, as the first time entry
		// does in getTimeTemplateString.
		if (listIndex < 2 && calendarIndex == mDateFormatStrings.length-1) {
			displayNumberFormatBuf.insert(0, '*');
		}
		return displayNumberFormatBuf.toString();
	}

	private String getTimeTemplateString(int listIndex) {
		final double sampleTime = 36964.5631388888;
		final double sampleTime2 = 1.56313657407407; // one day plus time

		StringBuffer displayNumberFormatBuf = new StringBuffer();

		// Formats starting with "[h" show elapsed hours, so they get a sample over one day. The
		// length check keeps the two index reads in range.
		if (mTimeFormatStrings[listIndex].length > 2 &&
				mTimeFormatStrings[listIndex][0] == '[' && mTimeFormatStrings[listIndex][1] == 'h') {
			CellDisplay.getSampleString(mDataProvider, 3, sampleTime2,
					mTimeFormatStrings[listIndex], displayNumberFormatBuf, null);
		}
		else {
			CellDisplay.getSampleString(mDataProvider, 3, sampleTime,
					mTimeFormatStrings[listIndex], displayNumberFormatBuf, null);
		}

		if (listIndex < 1) {
			displayNumberFormatBuf.insert(0, '*');
		}
		return displayNumberFormatBuf.toString();
	}

	/**
	 * Converts a stored custom format to display form. Text in quotes or brackets is copied as is,
	 * so [Red] or a bracketed locale tag is not localized. A backslash is dropped and its next
	 * character kept. '.' and ',' always become the locale separators, while '/' and ':' do so
	 * only after a date or time letter in the same ';' section. Each input character gives at most
	 * one output character.
	 */
	private String localizeCustomFormatString(char[] customFormatString) {
		int len = customFormatString.length;
		char[] localizedFormatString = new char[len];
		int localizedLen = 0;
		boolean isFormatDateOrTime = false;

		char endQuote;

		for (int i = 0; i < len; i++) {
			// unescape quotes
			if (customFormatString[i] == '"' || customFormatString[i] == '[') {
				endQuote = customFormatString[i] == '"' ? '"' : ']';
				// A single unneeded escape character in quotes, such as "$", is shown without its
				// quotes, as normalizeFormatStringForCompare does.
				if ((i + 3 <= len) && customFormatString[i] == '"' &&
					(customFormatString[i + 2] == '"') &&
						isUnneededEscapeChar(customFormatString[i + 1])) {
					localizedFormatString[localizedLen++] = customFormatString[i + 1];
					i += 2;
				}
				else {
					// copy over everything between the quotes
					localizedFormatString[localizedLen++] = customFormatString[i];
					while (customFormatString[++i] != endQuote) {
						localizedFormatString[localizedLen++] = customFormatString[i];
					}
					localizedFormatString[localizedLen++] = customFormatString[i];
				}
			}
			else if (customFormatString[i] == '\\') {
				localizedFormatString[localizedLen++] = customFormatString[++i];
			}
			else if (customFormatString[i] == '.') {
				localizedFormatString[localizedLen++] = Locale.decimalSeparator;
			}
			else if (customFormatString[i] == ',') {
				localizedFormatString[localizedLen++] = Locale.thousandSeparator;
			}
			else if (customFormatString[i] == '/' && isFormatDateOrTime) {
				localizedFormatString[localizedLen++] = Locale.dateSeparator;
			}
			else if (customFormatString[i] == ':' && isFormatDateOrTime) {
				localizedFormatString[localizedLen++] = Locale.timeSeparator;
			}
			else {
				if (customFormatString[i] == 'M' || customFormatString[i] == 'm' ||
					customFormatString[i] == 'D' || customFormatString[i] == 'd' ||
					customFormatString[i] == 'Y' || customFormatString[i] == 'y' ||
					customFormatString[i] == 'H' || customFormatString[i] == 'h' ||
					customFormatString[i] == 'S' || customFormatString[i] == 's') {
					// we may be entering a date or time code
					isFormatDateOrTime = true;
				}

				if (customFormatString[i] == ';') {
					// a new section starts
					isFormatDateOrTime = false;
				}
				localizedFormatString[localizedLen++] = customFormatString[i];
			}
		}
		return new String(localizedFormatString, 0, localizedLen);
	}

	/**
	 * Builds the stored format for list entry 0 to 3. With parentheses in the locale, entry 3
	 * gives digits, "_);[Red]\(", digits and "\)". "_)" pads positives by the width of ')' so they
	 * line up with bracketed negatives.
	 */
	private char[] getNumberFormatString(int decimalPlaces,
			boolean useThousandSeparator, int listIndex) {
		StringBuffer sb = new StringBuffer();
		boolean parenNegCurrency;

		// read the currency formatting flags for the current locale
		parenNegCurrency = (Locale.currencyFlags[Locale.defaultCurrency] & Locale.CURRENCY_FLAG_PAREN_NEG) != 0;

		// add the number itself
		NumberFormat.appendFormatDigitChars(sb, decimalPlaces, useThousandSeparator);

		// now append the rest of the format string
		if (listIndex > 1) {
			if (parenNegCurrency) {
				sb.append("_)");
			}
			else {
				sb.append("_ ");
			}
		}

		if (listIndex > 0) {
			sb.append(';');

			if (listIndex == 1 || listIndex == 3) {
				sb.append("[Red]");
			}

			if (listIndex > 1) {
				if (parenNegCurrency) {
					sb.append("\\(");
				}
				else {
					sb.append('-');
				}
			}

			// add the number itself
			NumberFormat.appendFormatDigitChars(sb, decimalPlaces, useThousandSeparator);

			if (listIndex > 1 && parenNegCurrency) {
				sb.append("\\)");
			}
		}

		return sb.toString().toCharArray();
	}

}

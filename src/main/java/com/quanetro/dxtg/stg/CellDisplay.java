package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.Canvas;
import com.quanetro.dxtg.common.numberformat.FormattedTextInfo;
import com.quanetro.dxtg.common.numberformat.NumberFormat;
import com.quanetro.dxtg.common.numberformat.NumberFormatSection;
import com.quanetro.dxtg.common.numberformat.ParsedNumberFormat;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellFormat;
import com.quanetro.dxtg.stg.stgfile.CellRef;

public class CellDisplay extends NumberFormat {
	/**
	 * Shared scratch format for every call. Each call fills it before reading it, and
	 * getResultString reads its flags for the entry-field prefix, so it must be filled for the
	 * same cell first.
	 */
	private static CellFormat mLocalCellFormat = new CellFormat();

	private static NumberFormatSection mEntryFieldGeneralFormat = new NumberFormatSection();
	private static NumberFormatSection mEntryFieldDateFormat = new NumberFormatSection();
	private static NumberFormatSection mEntryFieldTimeFormat = new NumberFormatSection();
	private static NumberFormatSection mEntryFieldDateTimeFormat = new NumberFormatSection();
	/**
	 * Compared with Locale.locale so the entry-field formats are rebuilt lazily once the locale
	 * changes.
	 */
	private static int mLastKnownLocale = -1;
	static {
		updateEntryFieldFormats();
	}

	/**
	 * Rebuild the entry field formats from the current locale.
	 */
	private static void updateEntryFieldFormats() {
		// One parsed format is reused: pointing section[0] at each static section makes
		// parseFormat fill that section in place.
		ParsedNumberFormat nf = new ParsedNumberFormat();

		// general format
		nf.section[0] = mEntryFieldGeneralFormat;
		parseFormat(FORMAT_GENERAL, nf);

		// date format
		nf.section[0] = mEntryFieldDateFormat;
		parseFormat(Locale.formulaBarDateFormat, nf);

		// time format
		nf.section[0] = mEntryFieldTimeFormat;
		parseFormat(Locale.formulaBarTimeFormat, nf);

		// date/time format
		String dateTimeString = new StringBuilder((new String(Locale.formulaBarDateFormat))).append(" ").append(
				(new String(Locale.formulaBarTimeFormat))).toString();
		nf.section[0] = mEntryFieldDateTimeFormat;
		parseFormat(dateTimeString.toCharArray(), nf);

		// store the current locale
		mLastKnownLocale = Locale.locale;
	}

	/**
	 * Get a string representation of the cell suitable for editing in the entry field.
	 * 
	 * @param cell
	 *            The cell to parse.
	 * @param text
	 *            The string in which to store the result.
	 */
	static void getEntryFieldString(DataProvider dataProvider, Cell cell, StringBuffer text) {
		try {
			// A formulaIndex of -1 means no formula. Formulas are shown as text relative to the
			// cell's own sheet, row and column.
			if (cell.formulaIndex != -1) {
				CellRef baseCoord = new CellRef();
				baseCoord.sheet = cell.sheet;
				baseCoord.row = cell.row;
				baseCoord.col = cell.column;
				FormulaDisplay
						.getFormulaString(dataProvider, dataProvider.getFormula(cell.formulaIndex), baseCoord, text);
			} else {
				char[] formatString = null;

				// Types 1 and 4 skip the format lookup, so formatString stays null and no format
				// section is chosen for them.
				if (cell.type != Cell.VALUE_TYPE_BLANK && cell.type != Cell.VALUE_TYPE_ERROR) {
					// get the format string since it's used to parse the value
					dataProvider.getCellFormat(cell.formatIndex, mLocalCellFormat);
					formatString = dataProvider.getNumberFormat(mLocalCellFormat.numberFormatIndex);
				}

				getResultString(dataProvider, cell.type, cell.value, formatString, text, true, -1, null, null);
			}
		} catch (Throwable e) {
			// Any failure leaves an empty string rather than partial output.
			text.setLength(0); // remove any partial data just to be safe
		}
	}

	/**
	 * Get a string representation of the cell suitable for insertion into the grid.
	 * 
	 * @param cell
	 *            The cell to render.
	 * @param text
	 *            The string in which to store the result.
	 * @param maxWidth
	 *            maximum width in pixels.
	 * @param canvas
	 *            a common.Canvas
	 * @param truncateLongStrings
	 *            whether to cut the result to 1024 characters.
	 * @param extraInfo
	 *            receives format validity and color information; may be null.
	 */
	static void getGridString(DataProvider dataProvider, Cell cell, StringBuffer text, int maxWidth, Canvas canvas,
			boolean truncateLongStrings, FormattedTextInfo extraInfo) {
		try {
			char[] formatString = null;

			if (cell.type != Cell.VALUE_TYPE_BLANK && cell.type != Cell.VALUE_TYPE_ERROR) {
				// get the format string since it's used to parse the value
				dataProvider.getCellFormat(cell.formatIndex, mLocalCellFormat);
				formatString = dataProvider.getNumberFormat(mLocalCellFormat.numberFormatIndex);
			}

			getResultString(dataProvider, cell.type, cell.value, formatString, text, false, maxWidth, canvas, extraInfo);
			// Truncation happens only after the full string is rendered, so a 1500-character
			// result is cut to its first 1024 characters.
			if (truncateLongStrings && text.length() > 1024)
			{
				text.setLength(1024);
			}
		} catch (Throwable e) {
			text.setLength(0);
			//
			// on an exception, treat it as the format didn't parse for a numeric
			// value.
			//
			if (extraInfo != null) {
				extraInfo.isValidFormat = false;
			}
		}
	}

	/**
	 * Get a string representation of a value and a number format.
	 * 
	 * @param sampleType
	 *            the cell type of the sample value.
	 * @param sampleValue
	 *            a double-precision value corresponding to the sampleType.
	 * @param formatString
	 *            the number format string that corresponds to the format index.
	 * @param text
	 *            The string in which to store the result.
	 */
	static void getSampleString(DataProvider dataProvider, int sampleType, double sampleValue, char[] formatString,
			StringBuffer text, FormattedTextInfo extraInfo) {
		try {
			getResultString(dataProvider, sampleType, sampleValue, formatString, text, false, -1, (Canvas) null,
					extraInfo);

			// A format that does not fit the sample is replaced by "#####" instead of partial
			// output.
			if (extraInfo != null && extraInfo.isValidFormat == false) {
				// invalid formats are shown as "#####"
				text.setLength(0);
				text.append("#####");
			}
		} catch (Throwable e) {
			text.setLength(0);
		}
	}

	/**
	 * Render a double with the general format, without requiring a number format.
	 * 
	 * @param d
	 *            the double value to be converted
	 * @param str
	 *            outparam
	 */
	public static void getFormulaDoubleString(double d, StringBuffer str) {
		// Uses the inherited scratch breakdown and the General entry-field section, so no format
		// string is parsed.
		getDoubleDigits(d, mEntryFieldGeneralFormat, true, mLocalDoubleBreakdown);
		renderGeneralNumber(mLocalDoubleBreakdown, str, -1, null);
	}

	/**
	 * Determine if a given number format is the pure General format.
	 * 
	 * @param numFormat
	 *            a number format.
	 * 
	 * @return true if numFormat is General.
	 */
	static boolean isPureGeneralFormat(char[] numFormat) {
		// This is faster than doing a full string compare, because we
		// already have the string length.
		return numFormat.length == FORMAT_GENERAL.length
				&& caselessStartsWith(numFormat, 0, numFormat.length, FORMAT_GENERAL);
	}

	/**
	 * get the string corresponding to a cell's value
	 * 
	 * @param cellType
	 *            cell type
	 * @param cellValue
	 *            cell value (double)
	 * @param formatString
	 *            use to render the value
	 * @param text
	 *            the name says it
	 * @param isEntryFieldString
	 * @param maxWidth
	 *            maximum width in pixels.
	 * @param canvas
	 *            common.Canvas
	 * @param extraInfo
	 *            receives format validity and color information; may be null.
	 */
	private static void getResultString(DataProvider dataProvider, int cellType, double cellValue,
			char[] formatString, StringBuffer text, boolean isEntryFieldString, int maxWidth, Canvas canvas,
			FormattedTextInfo extraInfo) {
		NumberFormatSection sectionFormat = null;

		//
		// numbers: find the proper section of the format and render
		// strings: find the proper section of the format and render
		// errors: map the error number to its name and render
		// bools: find the proper section of the format and render
		// formulas: not handled by this code
		//

		mLocalPureValue.setLength(0);
		// Both buffers are reused, so they are cleared: the result replaces the old text rather
		// than being appended to it.
		text.setLength(0);
		if (extraInfo != null) {
			extraInfo.reset();
		}

		if (formatString != null) {
			// The localized format is substituted before parsing, and the result goes into the
			// shared parsed format.
			parseFormat(substituteLocalizedFormatString(formatString), mLocalParsedNumberFormat);
			sectionFormat = determineNumberFormatSection(mLocalParsedNumberFormat, cellType, cellValue);
		}

		switch (cellType) {
		case Cell.VALUE_TYPE_STRING:
			// The entry field always shows the raw string and ignores the cell's format.
			if (isEntryFieldString || (sectionFormat == null || sectionFormat.isPureGeneral)) {
				// no special format section, so just copy string value
				text.append(dataProvider.getString((int) cellValue));

				// OK, this is kind of cheesy, but the entry field tracks the state
				// of the prefix character. The prefix character is stored in the
				// cellformat. Grid display ignores this prefix since prefixes
				// just change the alignment but these chars must be added to the
				// entry field string if needed to be stored in the file correctly,
				// since they can change how certain strings (which could normally
				// look like a number or datetime, for instance) are stored and parsed.
				if (isEntryFieldString) {
					if ((mLocalCellFormat.flags & CellFormat.STRING_APOSTROPHE) != 0) {
						// Flag 0x20 puts back the leading apostrophe so the edited text is stored
						// the same way it was read.
						text.insert(0, '\'');
					}
				}
			} else {
				// render string with given format
				mLocalPureValue.append(dataProvider.getString((int) cellValue));
				renderText(mLocalPureValue, sectionFormat, text, extraInfo);
			}
			break;
		case Cell.VALUE_TYPE_DOUBLE:
			//
			// If no format was specified, use General.
			//
			if ((sectionFormat == null) || (!sectionFormat.isValid)) {
				// Only the entry field falls back to General. In the grid, a missing or invalid
				// format leaves the text empty and marks the format invalid.
				if (isEntryFieldString == true) {
					sectionFormat = mEntryFieldGeneralFormat;
				}
			}

			if (sectionFormat != null && sectionFormat.isValid == true) {
				//
				// Get the proper number format depending on whether it
				// is a date or not.
				//
				if (isEntryFieldString == true && (sectionFormat.isDate == true || sectionFormat.isTime == true)) {
					// Dates and times are edited in the locale's formula-bar formats, not in the
					// cell's display format.
					renderNumber(cellValue, getEntryFieldDateTimeFormat(cellValue, sectionFormat), text, extraInfo,
							isEntryFieldString, maxWidth, canvas);
				} else {
					renderNumber(cellValue, sectionFormat, text, extraInfo, isEntryFieldString, maxWidth, canvas);
				}
			} else {
				//
				// return a value that says the format didn't parse.
				// Not necessary to render the number.
				//
				if (extraInfo != null) {
					extraInfo.isValidFormat = false;
				}
			}
			break;

		case Cell.VALUE_TYPE_ERROR:
			text.append(getErrorString((int) cellValue)); // error cell
			break;

		case Cell.VALUE_TYPE_BOOL:
			if (isEntryFieldString || (sectionFormat == null || sectionFormat.isPureGeneral)) {
				// no special format section, so just copy boolean value
				text.append(cellValue == 0.0 ? Locale.falseString : Locale.trueString);
			} else {
				// render a bool with given format
				mLocalPureValue.append(cellValue == 0.0 ? Locale.falseString : Locale.trueString);
				renderText(mLocalPureValue, sectionFormat, text, extraInfo);
			}
			break;

		default:
			break;
		}

		//
		// fill in the color information if extraInfo was provided
		//
		if (extraInfo != null) {
			//
			// The color is an index or RGB, which is stored
			// as a negative in the section color if the color is an
			// index instead of a true RGB.
			//
			if (sectionFormat != null && sectionFormat.color != Integer.MIN_VALUE) {
				extraInfo.useColor = true;
				// Non-negative values are RGB; others index the color table.
				if (sectionFormat.color >= 0) {
					extraInfo.rgbColor = sectionFormat.color;
				} else {
					// Negative values are indexes stored as -(index + 1), so a color of -3
					// maps to index 2.
					extraInfo.rgbColor = dataProvider.mapColorIndex(-sectionFormat.color - 1);
				}
			} else {
				extraInfo.useColor = false;
			}
		}
	}

	/**
	 * Map an error value to its localized name.
	 */
	private static String getErrorString(int errorValue) {
		String errorString;
		switch (errorValue) {
		case ExcelConstants.XLS_BOOLERR_NULL:
			errorString = Locale.errorNames[Locale.ERROR_STR_NULL];
			break;
		case ExcelConstants.XLS_BOOLERR_DIV0:
			errorString = Locale.errorNames[Locale.ERROR_STR_DIV0];
			break;
		case ExcelConstants.XLS_BOOLERR_NAME:
			errorString = Locale.errorNames[Locale.ERROR_STR_NAME];
			break;
		case ExcelConstants.XLS_BOOLERR_NUM:
			errorString = Locale.errorNames[Locale.ERROR_STR_NUM];
			break;
		case ExcelConstants.XLS_BOOLERR_NA:
			errorString = Locale.errorNames[Locale.ERROR_STR_NA];
			break;
		case ExcelConstants.XLS_BOOLERR_REF:
			errorString = Locale.errorNames[Locale.ERROR_STR_REF];
			break;
		default:
			errorString = Locale.errorNames[Locale.ERROR_STR_VALUE];
			break;
		}

		return errorString;
	}

	/**
	 * Choose the entry field format for a date/time value.
	 * 
	 * @param value
	 *            the cell value.
	 * @param sectionFormat
	 *            the cell's format section.
	 * @return the entry field format to render the value with.
	 */
	private static NumberFormatSection getEntryFieldDateTimeFormat(double value, NumberFormatSection sectionFormat) {
		//
		// A date is determined by checking the format string and then
		// by checking if the value is < 1, which then would have to be a time.
		// If the value has a fraction, it also carries a time.
		//
		boolean isDate = (sectionFormat.isDate || value >= 1.0) ? true : false;
		// For example, 0.25 with a date-only format is both date and time. 3.0 with a time-only
		// format counts as a date because it is at least 1.
		boolean isTime = (sectionFormat.isTime || (value != (int) value)) ? true : false;

		//
		// Check to see if the locale has changed. We update the internal
		// date/time formats in order to issue the correct date/time format.
		//
		if (Locale.locale != mLastKnownLocale) {
			updateEntryFieldFormats();
		}

		//
		// Set the format based on whether date/time/general is detected.
		//
		NumberFormatSection ret = null;
		if (isDate == true && isTime == true) {
			ret = mEntryFieldDateTimeFormat;
		} else if (isDate == true) {
			ret = mEntryFieldDateFormat;
		} else if (isTime == true) {
			ret = mEntryFieldTimeFormat;
		}

		// Used only when neither flag applies, for example 0.0 from a format that is neither date
		// nor time.
		if (ret == null) {
			ret = mEntryFieldGeneralFormat;
		} else {
			//
			// We have a date/time. Clear the calendar bits and carry over
			// calendar type 5 from the incoming format.
			//
			ret.localeFlags &= ~0xf0000; // clear calendar bits
			if ((sectionFormat.localeFlags & 0x800000) != 0) {
				int calendarType = NumberFormatSection.getCalendarType(sectionFormat.localeFlags);
				if (calendarType == 5) {
					// 0x50000 stores calendar type 5 in bits 16–19.
					ret.localeFlags |= 0x50000;
				}
			}
		}

		return ret;
	}

	/**
	 * determineNumberFormatSection
	 * 
	 * @param parsedFormat
	 *            an already parsed numberFormat
	 * @param cellType
	 *            cell type
	 * @param cellValue
	 *            actual value of the cell
	 * @return a number format section in the format - may be null
	 * 
	 */
	protected static NumberFormatSection determineNumberFormatSection(ParsedNumberFormat parsedFormat, int cellType,
			double cellValue) {
		// Stays null for types other than 2, 3 and 5, and callers then render without a format
		// section.
		NumberFormatSection section = null;

		switch (cellType) {
		case Cell.VALUE_TYPE_DOUBLE:
			section = determineNumberFormatSectionForDouble(parsedFormat, cellValue);
			break;
		case Cell.VALUE_TYPE_STRING:
		case Cell.VALUE_TYPE_BOOL:
			section = determineNumberFormatSectionForStringOrBool(parsedFormat);
			break;
		default:
			break;
		}
		return section;
	}
}

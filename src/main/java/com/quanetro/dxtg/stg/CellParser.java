package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.DateUtils;
import com.quanetro.dxtg.common.tm;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellRef;

/**
 * Turns the text typed into a cell into a cell value: blank, number (with the number format the
 * typing implies: date, time, percent, currency, thousands or scientific), boolean, error, text,
 * or a formula ('=' first) compiled by FormulaParser. Separators, names and formats come from
 * Locale.
 */
public class CellParser
{
	// error codes in the order of Locale.errorNames (ERROR_STR_*)
	private static final int ERROR_CODES[] = { 7, 42, 29, 0, 36, 23, 15 };

	private static final char[] FORMAT_THOUSANDS = "#,##0".toCharArray();
	private static final char[] FORMAT_THOUSANDS_DECIMALS = "#,##0.00".toCharArray();
	private static final char[] FORMAT_PERCENT = "0%".toCharArray();
	private static final char[] FORMAT_PERCENT_DECIMALS = "0.00%".toCharArray();
	private static final char[] FORMAT_SCIENTIFIC = "0.00E+00".toCharArray();

	/**
	 * Parses a number written with the locale's decimal separator: an optional sign, digits with
	 * at most one separator, and an optional exponent. Anything else throws
	 * NumberFormatException.
	 */
	public static double parseDouble(String s)
	{
		int len = s.length();
		int i = 0;
		int digits = 0;
		StringBuffer plain = new StringBuffer(len);

		if (i < len && (s.charAt(i) == '-' || s.charAt(i) == '+'))
			plain.append(s.charAt(i++));
		while (i < len && Character.isDigit(s.charAt(i))) {
			plain.append(s.charAt(i++));
			digits++;
		}
		if (i < len && s.charAt(i) == Locale.decimalSeparator) {
			plain.append('.');
			i++;
			while (i < len && Character.isDigit(s.charAt(i))) {
				plain.append(s.charAt(i++));
				digits++;
			}
		}
		if (digits > 0 && i < len && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
			plain.append('E');
			i++;
			if (i < len && (s.charAt(i) == '-' || s.charAt(i) == '+'))
				plain.append(s.charAt(i++));
			int expDigits = 0;
			while (i < len && Character.isDigit(s.charAt(i))) {
				plain.append(s.charAt(i++));
				expDigits++;
			}
			if (expDigits == 0)
				digits = 0;
		}
		if (digits == 0 || i != len)
			throw new NumberFormatException(s);

		return Double.parseDouble(plain.toString());
	}

	/**
	 * Parses text into result. A leading apostrophe is taken out of text and marks the text as
	 * forced. Text starting with '=' is a formula and parsed against model at anchor. Returns
	 * false only when a formula does not parse; result then holds the error and its span.
	 */
	public static boolean parseCell(SheetToGoModel model, StringBuffer text, CellRef anchor, CellParseResult result)
	{
		result.reset();
		result.isForcedText = false;

		if (text.length() == 0) {
			result.cellType = Cell.VALUE_TYPE_BLANK;
			return true;
		}

		if (text.charAt(0) == '\'') {
			text.deleteCharAt(0);
			result.isForcedText = true;
			result.cellType = Cell.VALUE_TYPE_STRING;
			return true;
		}

		if (text.charAt(0) == '=')
			return FormulaParser.parseFormula(model, text, anchor, result);

		String s = text.toString().trim();

		if (s.length() == 0) {
			result.cellType = Cell.VALUE_TYPE_STRING;
		} else if (s.equalsIgnoreCase(Locale.trueString)) {
			result.cellType = Cell.VALUE_TYPE_BOOL;
			result.cellValue = 1;
		} else if (s.equalsIgnoreCase(Locale.falseString)) {
			result.cellType = Cell.VALUE_TYPE_BOOL;
			result.cellValue = 0;
		} else if (s.charAt(0) == '#' && parseError(s, result)) {
			result.cellType = Cell.VALUE_TYPE_ERROR;
		} else if (parseNumber(s, result) || parseDateTime(model, s, result)) {
			result.cellType = Cell.VALUE_TYPE_DOUBLE;
		} else {
			result.cellType = Cell.VALUE_TYPE_STRING;
		}

		return true;
	}

	private static boolean parseError(String s, CellParseResult result)
	{
		for (int i = 0; i < Locale.errorNames.length; i++) {
			if (s.equalsIgnoreCase(Locale.errorNames[i])) {
				result.cellValue = ERROR_CODES[i];
				return true;
			}
		}
		return false;
	}

	/**
	 * A number with an optional sign or parentheses for negative, the currency symbol before or
	 * after it, thousands separators between groups of three digits, and a percent sign at the
	 * end.
	 */
	private static boolean parseNumber(String s, CellParseResult result)
	{
		boolean negative = false;
		boolean percent = false;
		boolean currency = false;
		String symbol = (Locale.currencyNames != null && Locale.currencyNames[1] != null) ? Locale.currencyNames[1] : "";

		if (s.length() > 2 && s.charAt(0) == '(' && s.charAt(s.length() - 1) == ')') {
			negative = true;
			s = s.substring(1, s.length() - 1).trim();
		}
		if (s.length() > 0 && (s.charAt(0) == '-' || s.charAt(0) == '+')) {
			negative ^= (s.charAt(0) == '-');
			s = s.substring(1).trim();
		}
		if (symbol.length() > 0 && s.startsWith(symbol)) {
			currency = true;
			s = s.substring(symbol.length()).trim();
		} else if (symbol.length() > 0 && s.endsWith(symbol)) {
			currency = true;
			s = s.substring(0, s.length() - symbol.length()).trim();
		}
		if (s.length() > 0 && (s.charAt(0) == '-') && !negative) {
			negative = true;
			s = s.substring(1).trim();
		}
		if (!currency && s.endsWith("%")) {
			percent = true;
			s = s.substring(0, s.length() - 1).trim();
		}
		if (s.length() == 0 || s.charAt(0) == '-' || s.charAt(0) == '+')
			return false;

		// take out the thousands separators: 1-3 digits, then groups of exactly three
		boolean thousands = false;
		int decimalPos = s.indexOf(Locale.decimalSeparator);
		int exp = s.indexOf('E') >= 0 ? s.indexOf('E') : s.indexOf('e');
		int intEnd = (decimalPos >= 0) ? decimalPos : s.length();
		if (exp >= 0 && exp < intEnd)
			intEnd = exp;
		StringBuffer plain = new StringBuffer(s.length());
		int groupStart = 0;
		for (int i = 0; i <= intEnd; i++) {
			char ch = (i < intEnd) ? s.charAt(i) : Locale.thousandSeparator;
			if (ch == Locale.thousandSeparator || (Locale.thousandSeparator == (char) 160 && ch == ' ')) {
				int groupLen = i - groupStart;
				if (i < intEnd)
					thousands = true;
				if (thousands && (groupLen == 0 || groupLen > 3 || (groupStart > 0 && groupLen != 3)))
					return false;
				plain.append(s, groupStart, i);
				groupStart = i + 1;
			}
		}
		plain.append(s.substring(intEnd));

		double value;
		try {
			value = parseDouble(plain.toString());
		} catch (NumberFormatException e) {
			return false;
		}

		boolean decimals = decimalPos >= 0 && (exp < 0 || decimalPos < exp) && decimalPos < s.length() - 1;
		if (negative)
			value = -value;
		if (percent)
			value /= 100;

		result.cellValue = value;
		if (percent)
			result.formatString = decimals ? FORMAT_PERCENT_DECIMALS : FORMAT_PERCENT;
		else if (currency)
			result.formatString = Locale.intrinsicFormats[decimals ? 2 : 0];
		else if (exp >= 0)
			result.formatString = FORMAT_SCIENTIFIC;
		else if (thousands)
			result.formatString = decimals ? FORMAT_THOUSANDS_DECIMALS : FORMAT_THOUSANDS;

		return true;
	}

	/**
	 * A date (numbers in the locale's order with its date separator or '-', or a day and month
	 * name), a time (hours and minutes, optional seconds, optional AM/PM) or a date followed by a
	 * time. A date without a year takes the current year.
	 */
	private static boolean parseDateTime(SheetToGoModel model, String s, CellParseResult result)
	{
		String datePart = s;
		String timePart = null;
		int space = s.lastIndexOf(' ');

		if (s.indexOf(Locale.timeSeparator) >= 0 || endsWithAmPm(s)) {
			int timeStart = space;
			// "1:30 PM" is a time only; "1/2/2024 1:30 PM" has a date before the time
			if (endsWithAmPm(s) && space > 0)
				timeStart = s.lastIndexOf(' ', space - 1);
			if (timeStart > 0) {
				datePart = s.substring(0, timeStart).trim();
				timePart = s.substring(timeStart + 1).trim();
			} else {
				datePart = null;
				timePart = s;
			}
		}

		tm date = new tm();
		double time = 0;
		int dateFormat = -1;
		boolean seconds = false;
		boolean ampm = false;

		if (datePart != null) {
			dateFormat = parseDate(datePart, date);
			if (dateFormat < 0)
				return false;
		}
		if (timePart != null) {
			String t = timePart;
			int hourOffset = -1;
			if (endsWithAmPm(t)) {
				ampm = true;
				hourOffset = Character.toUpperCase(t.charAt(t.length() - 2)) == 'P' ? 12 : 0;
				t = t.substring(0, t.length() - 2).trim();
			}
			String fields[] = split(t, Locale.timeSeparator);
			if (fields == null || fields.length > 3 || (fields.length == 1 && !ampm))
				return false;
			int h = toInt(fields[0]);
			int m = fields.length > 1 ? toInt(fields[1]) : 0;
			double sec = 0;
			if (fields.length > 2) {
				seconds = true;
				try {
					sec = parseDouble(fields[2]);
				} catch (NumberFormatException e) {
					return false;
				}
			}
			if (h < 0 || m < 0 || m > 59 || sec < 0 || sec >= 60)
				return false;
			if (ampm) {
				if (h < 1 || h > 12)
					return false;
				h = (h % 12) + hourOffset;
			}
			time = (h * 3600 + m * 60 + sec) / 86400.0;
		}

		double serial = 0;
		if (datePart != null) {
			if (!DateUtils.datetime_validate_tm(date))
				return false;
			boolean use1904 = (model != null) && model.use1904Dates();
			serial = DateUtils.datetime_tm_to_serial(date, use1904);
			if (serial < 0)
				return false;
		}
		result.cellValue = serial + time;

		if (datePart != null && timePart != null)
			result.formatString = Locale.intrinsicFormats[10];
		else if (datePart != null)
			result.formatString = Locale.intrinsicFormats[dateFormat];
		else if (ampm)
			result.formatString = (seconds ? "h:mm:ss AM/PM" : "h:mm AM/PM").toCharArray();
		else
			result.formatString = Locale.intrinsicFormats[seconds ? 9 : 8];

		return true;
	}

	/**
	 * Fills date and returns the intrinsic format index the typing implies (4 short date, 5 day
	 * month year, 6 day month, 7 month year), or -1 when s is not a date.
	 */
	private static int parseDate(String s, tm date)
	{
		char sep = (s.indexOf(Locale.dateSeparator) >= 0) ? Locale.dateSeparator : '-';
		String fields[] = split(s, sep);
		if (sep == '-' && (fields == null || fields.length == 1))
			fields = split(s, ' ');
		if (fields == null || fields.length < 2 || fields.length > 3)
			return -1;

		int year = -1, month = -1, day = -1;
		int format;
		int monthField = -1;
		for (int i = 0; i < fields.length; i++) {
			if (monthNumber(fields[i]) >= 0) {
				monthField = i;
				month = monthNumber(fields[i]);
			}
		}

		if (monthField == 2) {
			return -1;
		} else if (monthField >= 0) {
			// a month name: d-mmm-y, mmm-d-y, d-mmm, mmm-d, or mmm-y with a year above 31
			int other = toInt(fields[1 - monthField]);
			if (fields.length == 3) {
				day = other;
				year = toInt(fields[2]);
				if (year < 0)
					return -1;
				format = 5;
			} else if (other <= 31) {
				day = other;
				format = 6;
			} else {
				year = other;
				day = 1;
				format = 7;
			}
		} else {
			int n[] = new int[fields.length];
			for (int i = 0; i < fields.length; i++) {
				n[i] = toInt(fields[i]);
				if (n[i] < 0)
					return -1;
			}
			if (fields.length == 3) {
				// a year above 31 first is year, month, day in any locale
				switch ((n[0] > 31) ? 2 : Locale.dateOrderHint) {
					case 1:
						day = n[0]; month = n[1] - 1; year = n[2];
						break;
					case 2:
						year = n[0]; month = n[1] - 1; day = n[2];
						break;
					default:
						month = n[0] - 1; day = n[1]; year = n[2];
						break;
				}
				format = 4;
			} else {
				// two numbers: month and day in the locale's order, or a month and a year above 31
				int m = (Locale.dateOrderHint == 1) ? n[1] : n[0];
				int d = (Locale.dateOrderHint == 1) ? n[0] : n[1];
				if (d > 31) {
					month = m - 1;
					year = d;
					day = 1;
					format = 7;
				} else {
					month = m - 1;
					day = d;
					format = 6;
				}
			}
		}

		if (day < 1 || month < 0 || month > 11 || (year >= 100 && year < 1900))
			return -1;
		if (year < 0)
			year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
		else
			year = DateUtils.number_to_year(year) + 1900;

		date.tm_year = year - 1900;
		date.tm_mon = month;
		date.tm_mday = day;
		if (day > DateUtils.DAYS_IN_MONTHS[DateUtils.datetime_is_leap_year(year) ? 1 : 0][month])
			return -1;

		return format;
	}

	/**
	 * The month (0-11) whose full or abbreviated name in the current locale is s, or -1.
	 */
	private static int monthNumber(String s)
	{
		if (s.length() == 0 || Character.isDigit(s.charAt(0)))
			return -1;
		for (int i = 0; i < 12; i++) {
			if (s.equalsIgnoreCase(Locale.getMonthAbbreviated(0, i))
					|| s.equalsIgnoreCase(Locale.getMonthFull(0, i)))
				return i;
		}
		return -1;
	}

	private static boolean endsWithAmPm(String s)
	{
		int len = s.length();
		if (len < 3)
			return false;
		char a = Character.toUpperCase(s.charAt(len - 2));
		return (a == 'A' || a == 'P') && Character.toUpperCase(s.charAt(len - 1)) == 'M'
				&& (Character.isDigit(s.charAt(len - 3)) || s.charAt(len - 3) == ' ');
	}

	/**
	 * Splits s at sep; null when a field is empty.
	 */
	private static String[] split(String s, char sep)
	{
		int count = 1;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == sep)
				count++;
		String fields[] = new String[count];
		int start = 0;
		for (int f = 0; f < count; f++) {
			int end = s.indexOf(sep, start);
			if (end < 0)
				end = s.length();
			fields[f] = s.substring(start, end).trim();
			if (fields[f].length() == 0)
				return null;
			start = end + 1;
		}
		return fields;
	}

	/**
	 * A whole number of at most four digits, or -1.
	 */
	private static int toInt(String s)
	{
		if (s.length() == 0 || s.length() > 4)
			return -1;
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch < '0' || ch > '9')
				return -1;
			n = n * 10 + (ch - '0');
		}
		return n;
	}
}

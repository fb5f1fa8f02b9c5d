package com.quanetro.dxtg.common.numberformat;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import com.quanetro.dxtg.common.Canvas;

/**
 * The Excel number-format engine. A format string is parsed into up to four sections
 * (ParsedNumberFormat / NumberFormatSection); a section is chosen for a number or for text, and
 * the value is rendered through it. Everything here is static and shares scratch buffers, so
 * callers must not render from two threads at once.
 *
 * In a section's parsedString, date, time, General and exponent codes are the TOKEN_ chars of
 * NumberFormatSection. Digit placeholders ('0', '#', '?') and the format characters '.', ',',
 * '%', '/', ':', '@' stand as themselves; a literal that could be taken for one of them is stored
 * behind a backslash. '*' and '_' are stored with the character that follows them, and the
 * elapsed-time tokens with the count of their letters.
 */
public class NumberFormat {

	/**
	 * The General format string.
	 */
	public static final char[] FORMAT_GENERAL = { 'G', 'e', 'n', 'e', 'r', 'a', 'l' };

	/**
	 * A number broken into its significant decimal digits: the value is 0.digits * 10^exponent.
	 * getDoubleDigits fills it and renderGeneralNumber renders it.
	 */
	public static final class DoubleBreakdown {
		public boolean isNegative;
		/**
		 * Significant digits without trailing zeros; digitCount 0 means the value is zero.
		 */
		public char[] digits = new char[MAX_SIGNIFICANT_DIGITS + 1];
		public int digitCount;
		public int exponent;
		/**
		 * The entry field shows all 15 significant digits; the grid at most 11 characters.
		 */
		public boolean isEntryField;
	}

	/**
	 * Scratch buffers shared by every caller.
	 */
	protected static StringBuffer mLocalPureValue = new StringBuffer();
	protected static DoubleBreakdown mLocalDoubleBreakdown = new DoubleBreakdown();
	protected static ParsedNumberFormat mLocalParsedNumberFormat = new ParsedNumberFormat();

	private static final int MAX_SIGNIFICANT_DIGITS = 15;
	private static final int GRID_GENERAL_CHARS = 11;
	private static final int ENTRY_GENERAL_CHARS = 20;
	private static final MathContext PRECISION = new MathContext(MAX_SIGNIFICANT_DIGITS, RoundingMode.HALF_UP);

	/**
	 * The last valid date serial, 9999-12-31.
	 */
	private static final double MAX_DATE = 2958466.0;

	private static final String[] COLOR_NAMES = { "black", "white", "red", "green", "blue", "yellow", "magenta",
			"cyan" };

	private static final String[] FRACTION_FORMATS = { "# ?/?", "# ??/??", "# ???/???", "# ?/2", "# ?/4", "# ?/8",
			"# ??/16", "# ?/10", "# ??/100" };

	private static final char[] LOCALE_LONG_DATE = { '[', '$', '-', 'F', '8', '0', '0', ']' };
	private static final char[] LOCALE_LONG_TIME = { '[', '$', '-', 'F', '4', '0', '0', ']' };
	private static final char[] CODE_AM_PM = { 'A', 'M', '/', 'P', 'M' };
	private static final char[] CODE_A_P = { 'A', '/', 'P' };

	/**
	 * Stands in parsedString for a '0' of a fixed denominator such as /10, so it is not taken for
	 * a placeholder. Like the tokens it sits below the printable range.
	 */
	private static final char DENOMINATOR_ZERO = 0x1F;

	private static boolean mUse1904Dates = false;

	private static DoubleBreakdown mLocalGeneralCandidate = new DoubleBreakdown();
	private static StringBuffer mLocalGeneralText = new StringBuffer();
	private static int[] mLocalDate = new int[4];

	/**
	 * Selects the 1900 or the 1904 date system for date and time rendering.
	 */
	public static void setUse1904Dates(boolean use1904Dates) {
		mUse1904Dates = use1904Dates;
	}

	/**
	 * Case-insensitive test whether the len chars of str from offset start with prefix.
	 */
	public static boolean caselessStartsWith(char[] str, int offset, int len, char[] prefix) {
		if (len < prefix.length || offset + prefix.length > str.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (Character.toLowerCase(str[offset + i]) != Character.toLowerCase(prefix[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Replaces a first section that asks for the system long date ([$-F800]) or long time
	 * ([$-F400]) with the current locale's full date or time format. Any other format comes back
	 * unchanged.
	 */
	public static char[] substituteLocalizedFormatString(char[] format) {
		char[] localized = null;
		if (format == null || CommonLocale.intrinsicFormats == null) {
			return format;
		}
		if (caselessStartsWith(format, 0, format.length, LOCALE_LONG_DATE)) {
			localized = CommonLocale.intrinsicFormats[CommonLocale.INTRINSIC_FORMAT_FULL_DATE];
		} else if (caselessStartsWith(format, 0, format.length, LOCALE_LONG_TIME)) {
			localized = CommonLocale.intrinsicFormats[CommonLocale.INTRINSIC_FORMAT_FULL_TIME];
		}
		if (localized == null) {
			return format;
		}
		// keep the other sections, such as a trailing ";@"
		int end = findSectionEnd(format, 0, format.length);
		char[] result = new char[localized.length + format.length - end];
		System.arraycopy(localized, 0, result, 0, localized.length);
		System.arraycopy(format, end, result, localized.length, format.length - end);
		return result;
	}

	// *** format strings for the number format dialog *** //

	/**
	 * Appends "0" or "#,##0" and the given number of decimal zeros.
	 */
	public static void appendFormatDigitChars(StringBuffer sb, int decimalPlaces, boolean useThousandSeparator) {
		sb.append(useThousandSeparator ? "#,##0" : "0");
		if (decimalPlaces > 0) {
			sb.append('.');
			for (int i = 0; i < decimalPlaces; i++) {
				sb.append('0');
			}
		}
	}

	/**
	 * Builds a currency format. negativeStyle 0 shows a minus, 1 red without a minus, 2 a minus or
	 * parentheses as the currency's flags say, 3 that plus red. Currency 0 has no symbol, 1 is the
	 * locale's default currency, and the others name their country in a [$symbol-LCID] code.
	 */
	public static char[] getCurrencyFormatString(int decimalPlaces, int negativeStyle, int currencyIndex) {
		int flags = CommonLocale.currencyFlags[currencyIndex];
		boolean parenNeg = (flags & CommonLocale.CURRENCY_FLAG_PAREN_NEG) != 0;
		boolean trailingNeg = (flags & CommonLocale.CURRENCY_FLAG_OPT_TRAILING_NEG) != 0;
		boolean symbolAtEnd = (flags & CommonLocale.CURRENCY_FLAG_SYMBOL_AT_END) != 0;
		boolean symbolBeforeNeg = negativeStyle > 1 && (flags & CommonLocale.CURRENCY_FLAG_OPT_SYMBOL_BEFORE_NEG) != 0;
		String symbol = getCurrencySymbolCode(currencyIndex, flags);
		StringBuffer sb = new StringBuffer();

		appendCurrencyNumber(sb, decimalPlaces, symbol, symbolAtEnd);
		if (negativeStyle > 1 && parenNeg) {
			sb.append("_)");
		}
		if (negativeStyle > 0) {
			sb.append(';');
			if (negativeStyle == 1 || negativeStyle == 3) {
				sb.append("[Red]");
			}
			if (negativeStyle > 1 && parenNeg) {
				sb.append("\\(");
			} else if (negativeStyle > 1 && !trailingNeg) {
				if (symbolBeforeNeg) {
					sb.append(symbol);
				}
				sb.append('-');
			}
			appendCurrencyNumber(sb, decimalPlaces, symbolBeforeNeg ? "" : symbol, symbolAtEnd);
			if (negativeStyle > 1 && parenNeg) {
				sb.append("\\)");
			} else if (negativeStyle > 1 && trailingNeg) {
				sb.append('-');
			}
		}
		return sb.toString().toCharArray();
	}

	/**
	 * Builds a four-section accounting format: the symbol stays at the edge of the cell, zero
	 * shows a dash and text is indented like the numbers.
	 */
	public static char[] getAccountingFormatString(int decimalPlaces, int currencyIndex) {
		int flags = CommonLocale.currencyFlags[currencyIndex];
		boolean parenNeg = (flags & CommonLocale.CURRENCY_FLAG_PAREN_NEG) != 0;
		boolean symbolAtEnd = (flags & CommonLocale.CURRENCY_FLAG_SYMBOL_AT_END) != 0;
		String symbol = getCurrencySymbolCode(currencyIndex, flags);
		String front = symbolAtEnd ? "" : symbol;
		String back = symbolAtEnd ? symbol : "";
		String pad = parenNeg ? "_)" : "_-";
		StringBuffer sb = new StringBuffer();

		// positive
		sb.append(parenNeg ? "_(" : "_-").append(front).append("* ");
		appendFormatDigitChars(sb, decimalPlaces, true);
		sb.append(back).append(pad).append(';');
		// negative
		sb.append(parenNeg ? "_(" : "-").append(front).append(parenNeg ? "* \\(" : "* ");
		appendFormatDigitChars(sb, decimalPlaces, true);
		sb.append(back).append(parenNeg ? "\\)" : pad).append(';');
		// zero
		sb.append(parenNeg ? "_(" : "_-").append(front).append("* \"-\"");
		for (int i = 0; i < decimalPlaces; i++) {
			sb.append('?');
		}
		sb.append(back).append(pad).append(';');
		// text
		sb.append(parenNeg ? "_(" : "_-").append('@').append(pad);
		return sb.toString().toCharArray();
	}

	public static char[] getPercentageFormatString(int decimalPlaces) {
		StringBuffer sb = new StringBuffer();
		appendFormatDigitChars(sb, decimalPlaces, false);
		sb.append('%');
		return sb.toString().toCharArray();
	}

	/**
	 * Builds the fraction format for one of the CommonLocale.FRACTION_ types.
	 */
	public static char[] getFractionFormatString(int fractionType) {
		return FRACTION_FORMATS[fractionType].toCharArray();
	}

	public static char[] getScientificFormatString(int decimalPlaces) {
		StringBuffer sb = new StringBuffer();
		appendFormatDigitChars(sb, decimalPlaces, false);
		sb.append("E+00");
		return sb.toString().toCharArray();
	}

	/**
	 * The currency symbol as it stands in a format: with its country code for a specific
	 * currency, quoted when it is more than one character, with an escaped space where the
	 * currency asks for one.
	 */
	private static String getCurrencySymbolCode(int currencyIndex, int flags) {
		String symbol = CommonLocale.getCurrencySymbol(currencyIndex);
		if (symbol.length() == 0) {
			return symbol;
		}
		if (currencyIndex > CommonLocale.CURRENCY_DEFAULT) {
			symbol = "[$" + symbol + "-"
					+ Integer.toHexString(CommonLocale.countryCodes[currencyIndex]).toUpperCase() + "]";
		} else if (symbol.length() > 1 || Character.isLetter(symbol.charAt(0))) {
			symbol = "\"" + symbol + "\"";
		}
		if ((flags & CommonLocale.CURRENCY_FLAG_SYMBOL_NEEDS_SPACE) != 0) {
			symbol = ((flags & CommonLocale.CURRENCY_FLAG_SYMBOL_AT_END) != 0) ? "\\ " + symbol : symbol + "\\ ";
		}
		return symbol;
	}

	private static void appendCurrencyNumber(StringBuffer sb, int decimalPlaces, String symbol, boolean symbolAtEnd) {
		if (!symbolAtEnd) {
			sb.append(symbol);
		}
		appendFormatDigitChars(sb, decimalPlaces, true);
		if (symbolAtEnd) {
			sb.append(symbol);
		}
	}

	// *** parsing *** //

	/**
	 * Parses a format string into the sections of parsed, filling the section objects it already
	 * holds. An empty or null format is General.
	 */
	public static void parseFormat(char[] format, ParsedNumberFormat parsed) {
		parsed.reset();
		if (format == null || format.length == 0) {
			format = FORMAT_GENERAL;
		}
		int len = format.length;
		int start = 0;
		while (parsed.sectionCount < 4) {
			int end = findSectionEnd(format, start, len);
			parseSection(format, start, end, parsed.section[parsed.sectionCount]);
			parsed.sectionCount++;
			if (end >= len) {
				break;
			}
			start = end + 1;
		}
		// the negative section shows its own signs, unless a condition gave it another meaning
		if (parsed.sectionCount >= 2 && parsed.section[1].conditionOperator == NumberFormatSection.OPERATOR_NONE
				&& parsed.section[0].conditionOperator == NumberFormatSection.OPERATOR_NONE) {
			parsed.section[1].suppressMinus = true;
		}
	}

	/**
	 * Index of the ';' that ends the section starting at start, or len.
	 */
	private static int findSectionEnd(char[] format, int start, int len) {
		int i = start;
		while (i < len) {
			char c = format[i];
			if (c == ';') {
				return i;
			} else if (c == '\\' || c == '*' || c == '_') {
				i++;
			} else if (c == '"' || c == '[') {
				char close = (c == '"') ? '"' : ']';
				i++;
				while (i < len && format[i] != close) {
					i++;
				}
			}
			i++;
		}
		return len;
	}

	private static void parseSection(char[] f, int start, int end, NumberFormatSection s) {
		s.reset();
		boolean seenDigit = false;
		int i = start;
		while (i < end) {
			char c = f[i];
			switch (c) {
			case '"':
				i++;
				while (i < end && f[i] != '"') {
					appendLiteral(s, f[i++]);
				}
				i++;
				break;
			case '\\':
				if (i + 1 < end) {
					appendLiteral(s, f[i + 1]);
				}
				i += 2;
				break;
			case '[': {
				int close = i + 1;
				while (close < end && f[close] != ']') {
					close++;
				}
				if (close >= end) {
					s.isValid = false;
					return;
				}
				parseBracket(f, i + 1, close, s);
				i = close + 1;
				break;
			}
			case '*':
			case '_':
				appendChar(s, c);
				appendChar(s, (i + 1 < end) ? f[i + 1] : ' ');
				i += 2;
				break;
			case '0':
			case '#':
			case '?':
				seenDigit = true;
				appendChar(s, c);
				i++;
				break;
			case '.':
			case ',':
			case '%':
			case '/':
			case ':':
			case '@':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				appendChar(s, c);
				i++;
				break;
			default:
				i = parseLetters(f, i, end, s, seenDigit);
				break;
			}
		}
		analyzeSection(s);
	}

	/**
	 * Parses General, AM/PM, the exponent and the date and time letters at f[i]; anything else is
	 * a literal. Returns the index after what was read.
	 */
	private static int parseLetters(char[] f, int i, int end, NumberFormatSection s, boolean seenDigit) {
		char c = f[i];
		if (caselessStartsWith(f, i, end - i, FORMAT_GENERAL)) {
			appendChar(s, NumberFormatSection.TOKEN_GENERAL);
			s.isGeneral = true;
			return i + FORMAT_GENERAL.length;
		}
		if (caselessStartsWith(f, i, end - i, CODE_AM_PM)) {
			appendChar(s, NumberFormatSection.TOKEN_AM_PM);
			s.useAMPM = true;
			return i + 5;
		}
		if (caselessStartsWith(f, i, end - i, CODE_A_P)) {
			appendChar(s, NumberFormatSection.TOKEN_A_P);
			s.useAMPM = true;
			return i + 3;
		}
		char lc = Character.toLowerCase(c);
		if (lc == 'e' && seenDigit && i + 1 < end && (f[i + 1] == '+' || f[i + 1] == '-')) {
			appendChar(s, f[i + 1] == '+' ? NumberFormatSection.TOKEN_EXPONENT_PLUS
					: NumberFormatSection.TOKEN_EXPONENT_MINUS);
			return i + 2;
		}
		int n = 1;
		while (i + n < end && Character.toLowerCase(f[i + n]) == lc) {
			n++;
		}
		char token;
		switch (lc) {
		case 'y':
			token = (n <= 2) ? NumberFormatSection.TOKEN_YEAR_YY : NumberFormatSection.TOKEN_YEAR_YYYY;
			break;
		case 'm':
			token = (n == 1) ? NumberFormatSection.TOKEN_MONTH_M : (n == 2) ? NumberFormatSection.TOKEN_MONTH_MM
					: (n == 3) ? NumberFormatSection.TOKEN_MONTH_MMM
							: (n == 4) ? NumberFormatSection.TOKEN_MONTH_MMMM : NumberFormatSection.TOKEN_MONTH_MMMMM;
			break;
		case 'd':
			token = (n == 1) ? NumberFormatSection.TOKEN_DAY_D : (n == 2) ? NumberFormatSection.TOKEN_DAY_DD
					: (n == 3) ? NumberFormatSection.TOKEN_DAY_DDD : NumberFormatSection.TOKEN_DAY_DDDD;
			break;
		case 'h':
			token = (n == 1) ? NumberFormatSection.TOKEN_HOUR_H : NumberFormatSection.TOKEN_HOUR_HH;
			break;
		case 's':
			token = (n == 1) ? NumberFormatSection.TOKEN_SECOND_S : NumberFormatSection.TOKEN_SECOND_SS;
			break;
		case 'g':
			token = (n == 1) ? NumberFormatSection.TOKEN_G : (n == 2) ? NumberFormatSection.TOKEN_GG
					: NumberFormatSection.TOKEN_GGG;
			break;
		case 'e':
			token = (n == 1) ? NumberFormatSection.TOKEN_E : NumberFormatSection.TOKEN_EE;
			break;
		default:
			appendLiteral(s, c);
			return i + 1;
		}
		appendChar(s, token);
		return i + n;
	}

	/**
	 * Reads the text between '[' and ']': a colour, a condition, a currency or locale code, or an
	 * elapsed-time code. Anything else is ignored.
	 */
	private static void parseBracket(char[] f, int from, int to, NumberFormatSection s) {
		if (from >= to) {
			return;
		}
		char c = f[from];
		String text = new String(f, from, to - from);
		String lower = text.toLowerCase();
		if (c == '$') {
			int dash = text.indexOf('-');
			int symbolEnd = (dash < 0) ? text.length() : dash;
			for (int k = 1; k < symbolEnd; k++) {
				appendLiteral(s, text.charAt(k));
			}
			if (symbolEnd > 1) {
				s.isSpecificCurrency = true;
			}
			if (dash >= 0) {
				try {
					int value = (int) Long.parseLong(text.substring(dash + 1), 16);
					s.countryCode = value & 0xFFFF;
					s.localeFlags = value;
				} catch (NumberFormatException e) {
					// a code that is not hex names no locale
				}
			}
		} else if (c == '<' || c == '>' || c == '=') {
			int op;
			int len = 1;
			if (text.startsWith("<=")) {
				op = NumberFormatSection.OPERATOR_LESS_THAN_EQUAL_TO;
				len = 2;
			} else if (text.startsWith(">=")) {
				op = NumberFormatSection.OPERATOR_GREATER_THAN_EQUAL_TO;
				len = 2;
			} else if (text.startsWith("<>")) {
				op = NumberFormatSection.OPERATOR_NOT_EQUAL;
				len = 2;
			} else if (c == '<') {
				op = NumberFormatSection.OPERATOR_LESS_THAN;
			} else if (c == '>') {
				op = NumberFormatSection.OPERATOR_GREATER_THAN;
			} else {
				op = NumberFormatSection.OPERATOR_EQUAL;
			}
			try {
				s.conditionOperand = Double.parseDouble(text.substring(len).trim());
				s.conditionOperator = op;
			} catch (NumberFormatException e) {
				s.isValid = false;
			}
		} else if (isRunOf(lower, 'h') || isRunOf(lower, 'm') || isRunOf(lower, 's')) {
			char lc = lower.charAt(0);
			appendChar(s, lc == 'h' ? NumberFormatSection.TOKEN_HOUR_H_TOTAL
					: (lc == 'm') ? NumberFormatSection.TOKEN_MINUTE_M_TOTAL : NumberFormatSection.TOKEN_SECOND_S_TOTAL);
			appendChar(s, (char) lower.length());
		} else {
			for (int k = 0; k < COLOR_NAMES.length; k++) {
				if (lower.equals(COLOR_NAMES[k])) {
					s.color = -(k + 1);
					return;
				}
			}
			if (lower.startsWith("color")) {
				try {
					int index = Integer.parseInt(lower.substring(5));
					if (index >= 1 && index <= 56) {
						s.color = -index;
					}
				} catch (NumberFormatException e) {
					// not a colour
				}
			}
		}
	}

	private static boolean isRunOf(String text, char c) {
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) != c) {
				return false;
			}
		}
		return text.length() > 0;
	}

	private static boolean isSpecialChar(char c) {
		return c < 32 || (c >= '0' && c <= '9') || c == '#' || c == '?' || c == '.' || c == ',' || c == '%'
				|| c == '/' || c == '@' || c == '*' || c == '_' || c == '\\' || c == ':';
	}

	private static void appendLiteral(NumberFormatSection s, char c) {
		if (isSpecialChar(c)) {
			appendChar(s, '\\');
		}
		appendChar(s, c);
	}

	private static void appendChar(NumberFormatSection s, char c) {
		if (s.stringLen == s.parsedString.length) {
			char[] grown = new char[s.parsedString.length * 2];
			System.arraycopy(s.parsedString, 0, grown, 0, s.stringLen);
			s.parsedString = grown;
		}
		s.parsedString[s.stringLen++] = c;
	}

	/**
	 * Length of the element at position i of parsedString: two for an escaped literal, a '*' or
	 * '_' pair and an elapsed-time token, one otherwise.
	 */
	private static int elementLength(char[] p, int i) {
		char c = p[i];
		if (c == '\\' || c == '*' || c == '_' || c == NumberFormatSection.TOKEN_HOUR_H_TOTAL
				|| c == NumberFormatSection.TOKEN_MINUTE_M_TOTAL || c == NumberFormatSection.TOKEN_SECOND_S_TOTAL) {
			return 2;
		}
		return 1;
	}

	private static boolean isPlaceholder(char c) {
		return c == '0' || c == '#' || c == '?';
	}

	private static boolean isDateTimeToken(char c) {
		return c >= NumberFormatSection.TOKEN_MONTH_M && c <= NumberFormatSection.TOKEN_EE;
	}

	/**
	 * Tells month from minute codes, then sets the section's date, time, text and number flags.
	 */
	private static void analyzeSection(NumberFormatSection s) {
		char[] p = s.parsedString;
		int len = s.stringLen;

		// an m or mm after an hour or before a second is a minute
		int previous = -1;
		for (int i = 0; i < len; i += elementLength(p, i)) {
			char c = p[i];
			if (!isDateTimeToken(c) || c == NumberFormatSection.TOKEN_AM_PM || c == NumberFormatSection.TOKEN_A_P) {
				continue;
			}
			if (c == NumberFormatSection.TOKEN_MONTH_M || c == NumberFormatSection.TOKEN_MONTH_MM) {
				boolean minute = previous >= 0 && (p[previous] == NumberFormatSection.TOKEN_HOUR_H
						|| p[previous] == NumberFormatSection.TOKEN_HOUR_HH
						|| p[previous] == NumberFormatSection.TOKEN_HOUR_H_TOTAL);
				for (int j = i + 1; !minute && j < len; j += elementLength(p, j)) {
					char n = p[j];
					if (n == NumberFormatSection.TOKEN_SECOND_S || n == NumberFormatSection.TOKEN_SECOND_SS
							|| n == NumberFormatSection.TOKEN_SECOND_S_TOTAL) {
						minute = true;
					} else if (isDateTimeToken(n) && n != NumberFormatSection.TOKEN_AM_PM && n != NumberFormatSection.TOKEN_A_P) {
						break;
					}
				}
				if (minute) {
					p[i] = (c == NumberFormatSection.TOKEN_MONTH_M) ? NumberFormatSection.TOKEN_MINUTE_M
							: NumberFormatSection.TOKEN_MINUTE_MM;
				}
			}
			previous = i;
		}

		int placeholdersBefore = 0;
		int runBeforeSlash = 0;
		boolean inDecimals = false;
		boolean inExponent = false;
		boolean afterSlash = false;
		for (int i = 0; i < len; i += elementLength(p, i)) {
			char c = p[i];
			if ((c >= NumberFormatSection.TOKEN_MONTH_M && c <= NumberFormatSection.TOKEN_YEAR_YYYY)
					|| (c >= NumberFormatSection.TOKEN_G && c <= NumberFormatSection.TOKEN_EE)) {
				s.isDate = true;
			} else if (c >= NumberFormatSection.TOKEN_HOUR_H && c <= NumberFormatSection.TOKEN_A_P) {
				s.isTime = true;
			} else if (c == '@') {
				s.isText = true;
			} else if (c == NumberFormatSection.TOKEN_EXPONENT_PLUS || c == NumberFormatSection.TOKEN_EXPONENT_MINUS) {
				s.isScientificNotation = true;
				inExponent = true;
			} else if (c == '%') {
				s.percentCount++;
			} else if (c == '.' && !inDecimals && !inExponent && !afterSlash) {
				inDecimals = true;
			} else if (c == ',' && !inDecimals && !inExponent) {
				int next = i + 1;
				if (placeholdersBefore > 0 && next < len && isPlaceholder(p[next])) {
					s.useThousandsSeparator = true;
				} else if (placeholdersBefore > 0) {
					s.commaCount++;
				}
			} else if (c == ',' && inDecimals && (i + 1 >= len || !isPlaceholder(p[i + 1]))) {
				s.commaCount++;
			} else if (c == '/' && !afterSlash && placeholdersBefore > 0 && !inDecimals) {
				afterSlash = true;
				s.isFraction = true;
				s.numeratorDigitCount = runBeforeSlash;
				s.integerDigitCount = placeholdersBefore - runBeforeSlash;
			} else if (isPlaceholder(c)) {
				if (afterSlash) {
					s.denominatorDigitCount++;
				} else if (inExponent) {
					s.exponentDigitCount++;
				} else if (inDecimals) {
					s.decimalDigitCount++;
				} else {
					placeholdersBefore++;
					runBeforeSlash = (i > 0 && isPlaceholder(p[i - 1])) ? runBeforeSlash + 1 : 1;
				}
			} else if (c >= '1' && c <= '9' && afterSlash && s.denominatorDigitCount == 0) {
				s.denominator = s.denominator * 10 + (c - '0');
				if (i + 1 < len && p[i + 1] == '0') {
					// a fixed denominator such as 10 or 100 carries zeros that look like placeholders
					int j = i + 1;
					while (j < len && p[j] == '0') {
						s.denominator *= 10;
						j++;
					}
					// mark the zeros as part of the denominator
					for (int k = i + 1; k < j; k++) {
						p[k] = DENOMINATOR_ZERO;
					}
				}
			}
		}
		if (s.isFraction && s.denominatorDigitCount == 0 && s.denominator == 0) {
			// a '/' with nothing after it is a literal slash
			s.isFraction = false;
		}
		if (!s.isFraction) {
			s.integerDigitCount = placeholdersBefore;
			s.numeratorDigitCount = 0;
		}
		s.multiplyFactor = Math.pow(0.001, s.commaCount);
		s.isPureGeneral = s.stringLen == 1 && p[0] == NumberFormatSection.TOKEN_GENERAL;
	}

	// *** choosing a section *** //

	/**
	 * Chooses the section that renders the number value: the first two sections may carry
	 * conditions; without them the first is for positive numbers (and zero when there are only
	 * two), the second for negative numbers and the third for zero. A last text section is not
	 * used for numbers.
	 */
	public static NumberFormatSection determineNumberFormatSectionForDouble(ParsedNumberFormat parsed, double value) {
		int count = parsed.sectionCount;
		if (count > 1 && parsed.section[count - 1].isText && !parsed.section[count - 1].isGeneral
				&& parsed.section[count - 1].integerDigitCount == 0) {
			count--;
		}
		if (count > 3) {
			count = 3;
		}
		if (count <= 1) {
			return parsed.section[0];
		}
		NumberFormatSection first = parsed.section[0];
		NumberFormatSection second = parsed.section[1];
		boolean conditional = first.conditionOperator != NumberFormatSection.OPERATOR_NONE
				|| second.conditionOperator != NumberFormatSection.OPERATOR_NONE;
		if (!conditional) {
			if (value > 0 || (value == 0 && count == 2)) {
				return first;
			}
			if (value < 0) {
				return second;
			}
			return parsed.section[2];
		}
		if (matchesCondition(first, value, count == 2 ? NumberFormatSection.OPERATOR_GREATER_THAN_EQUAL_TO
				: NumberFormatSection.OPERATOR_GREATER_THAN)) {
			return first;
		}
		if (count == 2 || matchesCondition(second, value, NumberFormatSection.OPERATOR_LESS_THAN)) {
			return second;
		}
		return parsed.section[2];
	}

	private static boolean matchesCondition(NumberFormatSection s, double value, int defaultOperator) {
		int op = s.conditionOperator;
		double operand = s.conditionOperand;
		if (op == NumberFormatSection.OPERATOR_NONE) {
			op = defaultOperator;
			operand = 0;
		}
		switch (op) {
		case NumberFormatSection.OPERATOR_EQUAL:
			return value == operand;
		case NumberFormatSection.OPERATOR_NOT_EQUAL:
			return value != operand;
		case NumberFormatSection.OPERATOR_LESS_THAN:
			return value < operand;
		case NumberFormatSection.OPERATOR_LESS_THAN_EQUAL_TO:
			return value <= operand;
		case NumberFormatSection.OPERATOR_GREATER_THAN:
			return value > operand;
		default:
			return value >= operand;
		}
	}

	/**
	 * Chooses the section for text or a boolean: the fourth section, or a last section that holds
	 * '@'. Returns null when the format has none, and the text is shown as it is.
	 */
	public static NumberFormatSection determineNumberFormatSectionForStringOrBool(ParsedNumberFormat parsed) {
		if (parsed.sectionCount >= 4) {
			return parsed.section[3];
		}
		NumberFormatSection last = parsed.section[parsed.sectionCount - 1];
		return last.isText ? last : null;
	}

	// *** rendering *** //

	/**
	 * Renders text through a text section: '@' stands for the text.
	 */
	public static void renderText(StringBuffer value, NumberFormatSection section, StringBuffer text,
			FormattedTextInfo extraInfo) {
		char[] p = section.parsedString;
		if (extraInfo != null) {
			extraInfo.isTextFormat = section.isText;
		}
		for (int i = 0; i < section.stringLen; i += elementLength(p, i)) {
			char c = p[i];
			if (c == '@' || c == NumberFormatSection.TOKEN_GENERAL) {
				text.append(value);
			} else if (!appendLayoutElement(p, i, text, extraInfo) && c >= 32) {
				text.append(c);
			}
		}
	}

	/**
	 * Appends an escaped literal, a '_' space or marks a '*' repeat. Returns false for any other
	 * element.
	 */
	private static boolean appendLayoutElement(char[] p, int i, StringBuffer text, FormattedTextInfo extraInfo) {
		switch (p[i]) {
		case '\\':
			text.append(p[i + 1]);
			return true;
		case '_':
			text.append(' ');
			return true;
		case '*':
			if (extraInfo != null && extraInfo.repeatCharPos == -1) {
				extraInfo.repeatCharPos = text.length();
				extraInfo.repeatChar = p[i + 1];
			}
			return true;
		default:
			return false;
		}
	}

	/**
	 * Renders a number through a section. In the grid (not entryField) a canvas and maxWidth
	 * above 0 limit the width: General numbers shrink to fit, anything else that is too wide
	 * marks the format invalid (shown as '#'), as do dates out of range. A text section's number
	 * may overflow like text. The entry field shows the value as General.
	 */
	public static void renderNumber(double value, NumberFormatSection section, StringBuffer text,
			FormattedTextInfo extraInfo, boolean entryField, int maxWidth, Canvas canvas) {
		int start = text.length();
		boolean valid = true;

		if (Double.isNaN(value) || Double.isInfinite(value)) {
			valid = false;
		} else if (section.isDate || section.isTime) {
			valid = renderDateTime(value, section, text, extraInfo);
		} else if (entryField) {
			// the entry field shows the value itself; only a percentage keeps its sign
			getDoubleDigits(section.percentCount > 0 ? value * 100 : value, null, true, mLocalDoubleBreakdown);
			renderGeneralNumber(mLocalDoubleBreakdown, text, -1, null);
			if (section.percentCount > 0) {
				text.append('%');
			}
		} else if (section.isGeneral || (section.isText && section.integerDigitCount == 0)) {
			renderGeneralSection(value, section, text, extraInfo, entryField, maxWidth, canvas);
		} else {
			renderDigits(value, section, text, extraInfo);
		}

		if (extraInfo != null) {
			if (!valid) {
				extraInfo.isValidFormat = false;
			} else if (!entryField && !section.isText && canvas != null && maxWidth > 0
					&& (canvas.getAdvance(text, start, text.length() - start) >> 16) > maxWidth) {
				extraInfo.isValidFormat = false;
			}
			if (section.isText) {
				extraInfo.isTextFormat = true;
			}
		}
	}

	private static void renderGeneralSection(double value, NumberFormatSection section, StringBuffer text,
			FormattedTextInfo extraInfo, boolean entryField, int maxWidth, Canvas canvas) {
		char[] p = section.parsedString;
		for (int i = 0; i < section.stringLen; i += elementLength(p, i)) {
			char c = p[i];
			if (c == NumberFormatSection.TOKEN_GENERAL || c == '@') {
				getDoubleDigits(value, section, entryField, mLocalDoubleBreakdown);
				renderGeneralNumber(mLocalDoubleBreakdown, text, section.isPureGeneral ? maxWidth : -1,
						section.isPureGeneral ? canvas : null);
			} else if (!appendLayoutElement(p, i, text, extraInfo)) {
				appendFormatChar(c, text);
			}
		}
	}

	/**
	 * A format character outside its number: separators are localized, codes are dropped.
	 */
	private static void appendFormatChar(char c, StringBuffer text) {
		if (c == '.') {
			text.append(CommonLocale.decimalSeparator);
		} else if (c >= 32 && c != ',') {
			text.append(c);
		}
	}

	/**
	 * Breaks a number into its significant digits, after the section's percent and thousands
	 * scaling, rounded to 15 significant digits. The sign is dropped where the section shows its
	 * own.
	 */
	public static void getDoubleDigits(double value, NumberFormatSection section, boolean entryField,
			DoubleBreakdown breakdown) {
		if (section != null) {
			for (int i = 0; i < section.percentCount; i++) {
				value *= 100;
			}
			value *= section.multiplyFactor;
		}
		breakdown.isEntryField = entryField;
		breakdown.isNegative = value < 0 && (section == null || !section.suppressMinus);
		breakdown.digitCount = 0;
		breakdown.exponent = 0;
		if (value == 0 || Double.isNaN(value) || Double.isInfinite(value)) {
			breakdown.isNegative = false;
			return;
		}
		BigDecimal rounded = new BigDecimal(Math.abs(value)).round(PRECISION);
		String digits = rounded.unscaledValue().toString();
		int count = digits.length();
		while (count > 1 && digits.charAt(count - 1) == '0') {
			count--;
		}
		digits.getChars(0, count, breakdown.digits, 0);
		breakdown.digitCount = count;
		breakdown.exponent = digits.length() - rounded.scale();
	}

	/**
	 * Renders a broken-down number as General: plain or scientific, whichever shows more of its
	 * digits in 11 characters (20 in the entry field). With a canvas and maxWidth above 0 the
	 * number gives up digits until it fits.
	 */
	public static void renderGeneralNumber(DoubleBreakdown breakdown, StringBuffer text, int maxWidth,
			Canvas canvas) {
		int maxChars = breakdown.isEntryField ? ENTRY_GENERAL_CHARS : GRID_GENERAL_CHARS;
		if (canvas == null || maxWidth <= 0 || breakdown.isEntryField) {
			appendGeneral(breakdown, maxChars, text);
			return;
		}
		for (int chars = maxChars; chars >= 1; chars--) {
			mLocalGeneralText.setLength(0);
			appendGeneral(breakdown, chars, mLocalGeneralText);
			if ((canvas.getAdvance(mLocalGeneralText) >> 16) <= maxWidth || chars == 1) {
				break;
			}
		}
		text.append(mLocalGeneralText);
	}

	private static void appendGeneral(DoubleBreakdown b, int maxChars, StringBuffer text) {
		if (b.isNegative) {
			text.append('-');
		}
		if (b.digitCount == 0) {
			text.append('0');
			return;
		}
		int e = b.exponent;
		int n = b.digitCount;

		// significant digits each form can show
		int plainDigits;
		if (e > 0) {
			plainDigits = (e > maxChars) ? 0 : Math.min(n, Math.max(e, maxChars - 1));
		} else {
			plainDigits = Math.max(0, Math.min(n, maxChars - 2 + e));
		}
		int exponentDigits = (Math.abs(e - 1) >= 100) ? 3 : 2;
		int sciDigits = Math.min(n, Math.max(1, maxChars - 3 - exponentDigits));

		boolean plain;
		if (e > 0 && e > maxChars) {
			plain = false;
		} else if (e > -4 && plainDigits == n) {
			plain = true;
		} else if (e <= -4) {
			plain = plainDigits > sciDigits;
		} else {
			plain = plainDigits >= sciDigits;
		}

		DoubleBreakdown r = mLocalGeneralCandidate;
		if (plain) {
			roundDigits(b, e > 0 ? Math.min(plainDigits, n) : plainDigits, r);
			if (r.digitCount == 0) {
				text.append('0');
				return;
			}
			if (r.exponent > maxChars && r.exponent > e) {
				// rounding carried into one more integer digit than fits
				roundDigits(b, sciDigits, r);
				appendScientificGeneral(r, text);
				return;
			}
			appendPlainGeneral(r, text);
		} else {
			roundDigits(b, sciDigits, r);
			appendScientificGeneral(r, text);
		}
	}

	/**
	 * Rounds b half up to count significant digits into r, dropping trailing zeros.
	 */
	private static void roundDigits(DoubleBreakdown b, int count, DoubleBreakdown r) {
		r.exponent = b.exponent;
		r.isNegative = b.isNegative;
		if (count <= 0) {
			// plain form can show none of the digits unless rounding carries up to one
			r.digitCount = 0;
			if (count == 0 && b.digitCount > 0 && b.digits[0] >= '5') {
				r.digits[0] = '1';
				r.digitCount = 1;
				r.exponent = b.exponent + 1;
			}
			return;
		}
		if (count >= b.digitCount) {
			System.arraycopy(b.digits, 0, r.digits, 0, b.digitCount);
			r.digitCount = b.digitCount;
			return;
		}
		System.arraycopy(b.digits, 0, r.digits, 0, count);
		int n = count;
		if (b.digits[count] >= '5') {
			int i = count - 1;
			while (i >= 0 && r.digits[i] == '9') {
				r.digits[i] = '0';
				i--;
			}
			if (i < 0) {
				r.digits[0] = '1';
				n = 1;
				r.exponent++;
			} else {
				r.digits[i]++;
			}
		}
		while (n > 1 && r.digits[n - 1] == '0') {
			n--;
		}
		r.digitCount = n;
	}

	private static void appendPlainGeneral(DoubleBreakdown r, StringBuffer text) {
		int e = r.exponent;
		if (e <= 0) {
			text.append('0').append(CommonLocale.decimalSeparator);
			for (int i = 0; i < -e; i++) {
				text.append('0');
			}
			text.append(r.digits, 0, r.digitCount);
			return;
		}
		for (int i = 0; i < e; i++) {
			text.append(i < r.digitCount ? r.digits[i] : '0');
		}
		if (r.digitCount > e) {
			text.append(CommonLocale.decimalSeparator);
			text.append(r.digits, e, r.digitCount - e);
		}
	}

	private static void appendScientificGeneral(DoubleBreakdown r, StringBuffer text) {
		text.append(r.digits[0]);
		if (r.digitCount > 1) {
			text.append(CommonLocale.decimalSeparator);
			text.append(r.digits, 1, r.digitCount - 1);
		}
		int exp = r.exponent - 1;
		text.append('E').append(exp < 0 ? '-' : '+');
		exp = Math.abs(exp);
		if (exp < 10) {
			text.append('0');
		}
		text.append(exp);
	}

	/**
	 * Renders fixed, thousands, percent, scientific and fraction formats: the digits are laid into
	 * the section's placeholders, and the literals between them are kept.
	 */
	private static void renderDigits(double value, NumberFormatSection s, StringBuffer text,
			FormattedTextInfo extraInfo) {
		double v = Math.abs(value);
		for (int i = 0; i < s.percentCount; i++) {
			v *= 100;
		}
		v *= s.multiplyFactor;

		String intDigits;
		String fracDigits = "";
		String expDigits = "";
		String numDigits = "";
		String denDigits = "";
		int exponent = 0;
		boolean blankFraction = false;

		if (s.isFraction) {
			long whole = (s.integerDigitCount > 0) ? (long) Math.floor(v) : 0;
			double frac = v - whole;
			long num;
			long den;
			if (s.denominator > 0) {
				den = s.denominator;
				num = Math.round(frac * den);
			} else {
				long maxDen = 1;
				for (int i = 0; i < Math.min(s.denominatorDigitCount, 5); i++) {
					maxDen *= 10;
				}
				maxDen--;
				long wholePart = (long) Math.floor(frac);
				double f = frac - wholePart;
				den = 1;
				num = Math.round(f);
				double bestError = Math.abs(f - num);
				for (long d = 2; d <= maxDen && bestError > 0; d++) {
					long n = Math.round(f * d);
					double error = Math.abs(f - (double) n / d);
					if (error < bestError) {
						bestError = error;
						num = n;
						den = d;
					}
				}
				num += wholePart * den;
			}
			if (s.integerDigitCount > 0 && num >= den) {
				whole += num / den;
				num %= den;
			}
			if (s.integerDigitCount > 0 && num == 0) {
				blankFraction = true;
			}
			intDigits = (whole == 0) ? ((blankFraction) ? "0" : "") : Long.toString(whole);
			numDigits = Long.toString(num);
			denDigits = Long.toString(den);
			if (value < 0 && !s.suppressMinus && (whole != 0 || num != 0)) {
				text.append('-');
			}
		} else {
			BigDecimal number = (v == 0) ? BigDecimal.ZERO : new BigDecimal(v).round(PRECISION);
			if (s.isScientificNotation) {
				int step = Math.max(1, s.integerDigitCount);
				boolean engineering = step > 1 && s.parsedString.length > 0 && hasHashInInteger(s);
				if (v != 0) {
					int e10 = number.precision() - number.scale() - 1;
					exponent = engineering ? Math.floorDiv(e10, step) * step : e10 - (step - 1);
				}
				BigDecimal mantissa = number.movePointLeft(exponent).setScale(s.decimalDigitCount, RoundingMode.HALF_UP);
				if (v != 0 && mantissa.precision() - mantissa.scale() > step) {
					exponent += engineering ? step : 1;
					mantissa = number.movePointLeft(exponent).setScale(s.decimalDigitCount, RoundingMode.HALF_UP);
				}
				number = mantissa;
				expDigits = Integer.toString(Math.abs(exponent));
			} else {
				number = number.setScale(s.decimalDigitCount, RoundingMode.HALF_UP);
			}
			String plain = number.toPlainString();
			int point = plain.indexOf('.');
			intDigits = (point < 0) ? plain : plain.substring(0, point);
			fracDigits = (point < 0) ? "" : plain.substring(point + 1);
			if (intDigits.equals("0")) {
				intDigits = "";
			}
			if (value < 0 && !s.suppressMinus && number.signum() != 0) {
				text.append('-');
			}
		}

		int lastFracDigit = fracDigits.length() - 1;
		while (lastFracDigit >= 0 && fracDigits.charAt(lastFracDigit) == '0') {
			lastFracDigit--;
		}

		// walk the placeholders; group 0 integer, 1 numerator, 2 denominator, 3 decimals, 4 exponent
		char[] p = s.parsedString;
		int group = 0;
		int intIndex = 0;
		int numIndex = 0;
		int denIndex = 0;
		int fracIndex = 0;
		int expIndex = 0;
		boolean intWritten = false;
		for (int i = 0; i < s.stringLen; i += elementLength(p, i)) {
			char c = p[i];
			if (appendLayoutElement(p, i, text, extraInfo)) {
				continue;
			}
			if (isPlaceholder(c)) {
				if (group == 0 && s.isFraction && intIndex >= s.integerDigitCount) {
					group = 1;
				}
				switch (group) {
				case 0:
					appendRightAligned(intDigits, s.integerDigitCount, intIndex++, c, s.useThousandsSeparator, text);
					intWritten = true;
					break;
				case 1:
					if (blankFraction) {
						text.append(c == '#' ? "" : " ");
					} else {
						appendRightAligned(numDigits, s.numeratorDigitCount, numIndex++, c, false, text);
					}
					break;
				case 2:
					if (blankFraction) {
						text.append(c == '#' ? "" : " ");
					} else if (denIndex < denDigits.length()) {
						text.append(denDigits.charAt(denIndex));
						if (denIndex == s.denominatorDigitCount - 1) {
							text.append(denDigits, denIndex + 1, denDigits.length());
						}
					} else if (c != '#') {
						text.append(c == '0' ? '0' : ' ');
					}
					denIndex++;
					break;
				case 3:
					if (fracIndex <= lastFracDigit) {
						text.append(fracDigits.charAt(fracIndex));
					} else if (c != '#') {
						text.append(c == '0' ? '0' : ' ');
					}
					fracIndex++;
					break;
				default:
					appendRightAligned(expDigits, s.exponentDigitCount, expIndex++, c, false, text);
					break;
				}
			} else if (c == '.' && group == 0 && !s.isFraction) {
				if (!intWritten) {
					text.append(intDigits);
					intWritten = true;
				}
				text.append(CommonLocale.decimalSeparator);
				group = 3;
			} else if (c == '/' && s.isFraction && group < 2) {
				text.append(blankFraction ? ' ' : '/');
				group = 2;
			} else if (c == NumberFormatSection.TOKEN_EXPONENT_PLUS || c == NumberFormatSection.TOKEN_EXPONENT_MINUS) {
				if (!intWritten) {
					text.append(intDigits);
					intWritten = true;
				}
				text.append('E');
				if (exponent < 0) {
					text.append('-');
				} else if (c == NumberFormatSection.TOKEN_EXPONENT_PLUS) {
					text.append('+');
				}
				group = 4;
			} else if (c == DENOMINATOR_ZERO || (c >= '1' && c <= '9' && group == 2)) {
				// the digits of a fixed denominator
				text.append(blankFraction ? ' ' : (c == DENOMINATOR_ZERO ? '0' : c));
			} else if (c != ',' && c != '@' && c >= 32) {
				text.append(c);
			}
		}
	}

	private static boolean hasHashInInteger(NumberFormatSection s) {
		char[] p = s.parsedString;
		for (int i = 0; i < s.stringLen; i += elementLength(p, i)) {
			if (p[i] == '#') {
				return true;
			}
			if (p[i] == '.' || p[i] == NumberFormatSection.TOKEN_EXPONENT_PLUS
					|| p[i] == NumberFormatSection.TOKEN_EXPONENT_MINUS) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Writes the digit of digits that falls on placeholder index (of count placeholders, aligned
	 * to the right); the first placeholder also takes the digits that have no placeholder. Missing
	 * digits are '0' for a '0', a space for a '?' and nothing for a '#'.
	 */
	private static void appendRightAligned(String digits, int count, int index, char placeholder, boolean grouping,
			StringBuffer text) {
		int length = digits.length();
		int position = count - 1 - index;
		if (index == 0) {
			for (int k = 0; k < length - count; k++) {
				text.append(digits.charAt(k));
				appendGroupSeparator(length - 1 - k, grouping, text);
			}
		}
		if (position < length) {
			text.append(digits.charAt(length - 1 - position));
			appendGroupSeparator(position, grouping, text);
		} else if (placeholder == '0') {
			text.append('0');
			appendGroupSeparator(position, grouping, text);
		} else if (placeholder == '?') {
			text.append(' ');
		}
	}

	private static void appendGroupSeparator(int position, boolean grouping, StringBuffer text) {
		if (grouping && position > 0 && position % 3 == 0) {
			text.append(CommonLocale.thousandSeparator);
		}
	}

	/**
	 * Renders a date or time serial. Returns false for a value outside the date range.
	 */
	private static boolean renderDateTime(double value, NumberFormatSection s, StringBuffer text,
			FormattedTextInfo extraInfo) {
		if (value < 0 || value >= MAX_DATE) {
			return false;
		}
		char[] p = s.parsedString;

		// fractional seconds: a '.' followed by zeros
		int subDigits = 0;
		for (int i = 0; i < s.stringLen; i += elementLength(p, i)) {
			if (p[i] == '.' && i + 1 < s.stringLen && p[i + 1] == '0') {
				for (int j = i + 1; j < s.stringLen && p[j] == '0'; j++) {
					subDigits++;
				}
				break;
			}
		}
		subDigits = Math.min(subDigits, 3);
		long subScale = 1;
		for (int i = 0; i < subDigits; i++) {
			subScale *= 10;
		}
		long units = Math.round(value * 86400.0 * subScale);
		long days = units / (86400L * subScale);
		long secondsInDay = (units / subScale) % 86400L;
		long subSeconds = units % subScale;
		int hour = (int) (secondsInDay / 3600);
		int minute = (int) ((secondsInDay / 60) % 60);
		int second = (int) (secondsInDay % 60);
		getDateFromSerial(days, mLocalDate);
		int year = mLocalDate[0];
		int month = mLocalDate[1];
		int day = mLocalDate[2];
		int weekday = mLocalDate[3];

		int country = (s.countryCode != 0) ? s.countryCode : CommonLocale.countryCodes[CommonLocale.defaultCurrency];
		int namesLocale = s.countryCode;
		int calendarYear = CommonLocale.getCalendarYear(s.localeFlags, year);

		for (int i = 0; i < s.stringLen; i += elementLength(p, i)) {
			char c = p[i];
			if (appendLayoutElement(p, i, text, extraInfo)) {
				continue;
			}
			switch (c) {
			case NumberFormatSection.TOKEN_YEAR_YY:
				appendPadded(calendarYear % 100, 2, text);
				break;
			case NumberFormatSection.TOKEN_YEAR_YYYY:
				appendPadded(calendarYear, 4, text);
				break;
			case NumberFormatSection.TOKEN_MONTH_M:
				text.append(month);
				break;
			case NumberFormatSection.TOKEN_MONTH_MM:
				appendPadded(month, 2, text);
				break;
			case NumberFormatSection.TOKEN_MONTH_MMM:
				text.append(CommonLocale.getMonthAbbreviated(namesLocale, month - 1));
				break;
			case NumberFormatSection.TOKEN_MONTH_MMMM:
				text.append(CommonLocale.getMonthFull(namesLocale, month - 1));
				break;
			case NumberFormatSection.TOKEN_MONTH_MMMMM:
				text.append(CommonLocale.getMonthOneChar(namesLocale, month - 1));
				break;
			case NumberFormatSection.TOKEN_DAY_D:
				text.append(day);
				break;
			case NumberFormatSection.TOKEN_DAY_DD:
				appendPadded(day, 2, text);
				break;
			case NumberFormatSection.TOKEN_DAY_DDD:
				text.append(CommonLocale.getWeekdayAbbreviated(namesLocale, weekday));
				break;
			case NumberFormatSection.TOKEN_DAY_DDDD:
				text.append(CommonLocale.getWeekdayFull(namesLocale, weekday));
				break;
			case NumberFormatSection.TOKEN_HOUR_H:
			case NumberFormatSection.TOKEN_HOUR_HH: {
				int h = hour;
				if (s.useAMPM) {
					h = hour % 12;
					if (h == 0) {
						h = 12;
					}
				}
				appendPadded(h, c == NumberFormatSection.TOKEN_HOUR_H ? 1 : 2, text);
				break;
			}
			case NumberFormatSection.TOKEN_MINUTE_M:
				text.append(minute);
				break;
			case NumberFormatSection.TOKEN_MINUTE_MM:
				appendPadded(minute, 2, text);
				break;
			case NumberFormatSection.TOKEN_SECOND_S:
				text.append(second);
				break;
			case NumberFormatSection.TOKEN_SECOND_SS:
				appendPadded(second, 2, text);
				break;
			case NumberFormatSection.TOKEN_HOUR_H_TOTAL:
				appendPadded(days * 24 + hour, p[i + 1], text);
				break;
			case NumberFormatSection.TOKEN_MINUTE_M_TOTAL:
				appendPadded((days * 24 + hour) * 60 + minute, p[i + 1], text);
				break;
			case NumberFormatSection.TOKEN_SECOND_S_TOTAL:
				appendPadded(((days * 24 + hour) * 60 + minute) * 60 + second, p[i + 1], text);
				break;
			case NumberFormatSection.TOKEN_AM_PM:
				text.append(CommonLocale.getAMPM(namesLocale, hour < 12 ? CommonLocale.TIME_AM : CommonLocale.TIME_PM));
				break;
			case NumberFormatSection.TOKEN_A_P:
				text.append(CommonLocale.getAMPM(namesLocale, hour < 12 ? CommonLocale.TIME_A : CommonLocale.TIME_P));
				break;
			case NumberFormatSection.TOKEN_G:
			case NumberFormatSection.TOKEN_GG:
			case NumberFormatSection.TOKEN_GGG:
				text.append(CommonLocale.getJapaneseEmperorName(country, year, month, day,
						c - NumberFormatSection.TOKEN_G));
				break;
			case NumberFormatSection.TOKEN_E:
			case NumberFormatSection.TOKEN_EE:
				appendPadded(CommonLocale.getJapaneseEmperorYear(country, year, month, day),
						c == NumberFormatSection.TOKEN_E ? 1 : 2, text);
				break;
			case '/':
				text.append(CommonLocale.dateSeparator);
				break;
			case ':':
				text.append(CommonLocale.timeSeparator);
				break;
			case '.':
				text.append(CommonLocale.decimalSeparator);
				if (i + 1 < s.stringLen && p[i + 1] == '0') {
					appendPadded(subSeconds, subDigits, text);
					while (i + 1 < s.stringLen && p[i + 1] == '0') {
						i++;
					}
				}
				break;
			default:
				if (c >= 32 && c != '@') {
					text.append(c);
				}
				break;
			}
		}
		return true;
	}

	private static void appendPadded(long value, int width, StringBuffer text) {
		String digits = Long.toString(value);
		for (int i = digits.length(); i < width; i++) {
			text.append('0');
		}
		text.append(digits);
	}

	/**
	 * Converts a day serial to {year, month, day, weekday (0 = Sunday)} in the current date
	 * system. The 1900 system counts the 29th of February 1900 as serial 60 and day 0 as the 0th
	 * of January 1900.
	 */
	private static void getDateFromSerial(long serial, int[] date) {
		long epochDay;
		if (mUse1904Dates) {
			epochDay = serial - 24107;
			date[3] = (int) ((serial + 5) % 7);
		} else {
			date[3] = (int) ((serial + 6) % 7);
			if (serial == 0) {
				date[0] = 1900;
				date[1] = 1;
				date[2] = 0;
				return;
			}
			if (serial == 60) {
				date[0] = 1900;
				date[1] = 2;
				date[2] = 29;
				return;
			}
			epochDay = (serial < 60) ? serial - 25568 : serial - 25569;
		}
		// civil date from days since 1970-01-01
		long z = epochDay + 719468;
		long era = Math.floorDiv(z, 146097);
		long doe = z - era * 146097;
		long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
		long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
		long mp = (5 * doy + 2) / 153;
		int d = (int) (doy - (153 * mp + 2) / 5 + 1);
		int m = (int) (mp < 10 ? mp + 3 : mp - 9);
		long y = yoe + era * 400 + (m <= 2 ? 1 : 0);
		date[0] = (int) y;
		date[1] = m;
		date[2] = d;
	}
}

/*
 * Holds global, mutable formatting state for number and date output. Static initializers fill
 * per-language weekday, month and AM/PM name tables once, and loadLocaleBasedDefaults sets
 * separators, date order, clock style, default currency, currency flags and built-in format
 * strings. Three numbering schemes meet here: LOCALE_ indices from parseLocale drive the separator
 * and format switches, currency ids index the parallel currency arrays, and integer country codes
 * passed to the name getters are reduced to a language row by getIndexFromCountryCode. Call
 * loadLocaleBasedDefaults before relying on countryCodes, because name lookups fall back through
 * countryCodes[defaultCurrency].
 */
package com.quanetro.dxtg.common.numberformat;

// Nested holder classes for am/pm, month and weekday names, plus the constants and static
// fields that describe locales, currencies, calendars, fractions, intrinsic formats and
// separators used for number and date formatting.
public class CommonLocale {

	/**
	 * Equals the number of language rows in weekdays, months and ampm. The allocations and fill
	 * loops below spell this count as the literal 27, so the constant and those literals must
	 * change together.
	 */
	private static final int NUM_SUPPORTED_LANGUAGES = 27;

    // Locales
    public static final int LOCALE_EN_US = 0;
	/**
	 * LOCALE_ values are the indices parseLocale returns and the ones loadBasicLocaleData and
	 * getIntrinsicFormats switch on. They are separate from the 27 language rows and from country
	 * codes: LOCALE_DE_DE is 17, while the German names sit in row 1 and are reached from country
	 * codes whose low byte is 7.
	 */
	public static final int LOCALE_EN_GB = 1;
	public static final int LOCALE_EN_AU = 2;
	public static final int LOCALE_EN_CA = 3;
	public static final int LOCALE_EN_NZ = 4;
	public static final int LOCALE_EN_IE = 5;
	public static final int LOCALE_EN_ZA = 6;
	public static final int LOCALE_EN_029 = 7;
	public static final int LOCALE_EN_PH = 8;
	public static final int LOCALE_FR_FR = 9;
	public static final int LOCALE_FR_BE = 10;
	public static final int LOCALE_FR_CA = 11;
	public static final int LOCALE_FR_LU = 12;
	public static final int LOCALE_FR_MC = 13;
	public static final int LOCALE_FR_CH = 14;
	public static final int LOCALE_IT_IT = 15;
	public static final int LOCALE_IT_CH = 16;
	public static final int LOCALE_DE_DE = 17;
	public static final int LOCALE_DE_AT = 18;
	public static final int LOCALE_DE_LI = 19;
	public static final int LOCALE_DE_LU = 20;
	public static final int LOCALE_DE_CH = 21;
	public static final int LOCALE_ES_ES = 22;
	public static final int LOCALE_ES_AR = 23;
	public static final int LOCALE_ES_CL = 24;
	public static final int LOCALE_ES_CO = 25;
	public static final int LOCALE_ES_EC = 26;
	public static final int LOCALE_ES_SV = 27;
	public static final int LOCALE_ES_MX = 28;
	public static final int LOCALE_ES_PR = 29;
	public static final int LOCALE_AF_ZA = 30;
	public static final int LOCALE_EU_ES = 31;
	public static final int LOCALE_CA_ES = 32;
	public static final int LOCALE_CS_CZ = 33;
	public static final int LOCALE_DA_DK = 34;
	public static final int LOCALE_NL_BE = 35;
	public static final int LOCALE_NL_NL = 36;
	public static final int LOCALE_GL_ES = 37;
	public static final int LOCALE_EL_GR = 38;
	public static final int LOCALE_HU_HU = 39;
	public static final int LOCALE_ID_ID = 40;
	public static final int LOCALE_NB_NO = 41;
	public static final int LOCALE_NN_NO = 42;
	public static final int LOCALE_PL_PL = 43;
	public static final int LOCALE_PT_BR = 44;
	public static final int LOCALE_PT_PT = 45;
	public static final int LOCALE_RU_RU = 46;
	public static final int LOCALE_SK_SK = 47;
	public static final int LOCALE_TR_TR = 48;
	public static final int LOCALE_RO_RO = 49;
	public static final int LOCALE_JA_JP = 50;
	public static final int LOCALE_KO_KR = 51;
	public static final int LOCALE_ZH_HK = 52;
	public static final int LOCALE_ZH_MO = 53;
	public static final int LOCALE_ZH_CN = 54;
	public static final int LOCALE_ZH_SG = 55;
	public static final int LOCALE_ZH_TW = 56;
    /**
     * One past the highest LOCALE_ value (56). parseLocale never returns it, and any index of 57
     * or more falls into the default branches of both locale switches.
     */
    public static final int LOCALE_COUNT = 57;

    // Languages
    private static final int LANGUAGE_EN = 0;
    /**
     * LANGUAGE_ values are row numbers in weekdays, months and ampm, and cover the range
     * getIndexFromCountryCode returns. The static initializer fills rows using these numbers as
     * plain literals, for example lang = 13 for the Hungarian block, so renumbering one means
     * editing that block's literal as well.
     */
    private static final int LANGUAGE_DE = 1;
	private static final int LANGUAGE_ES = 2;
	private static final int LANGUAGE_FR = 3;
	private static final int LANGUAGE_IT = 4;
	private static final int LANGUAGE_AF = 5;
	private static final int LANGUAGE_EU = 6;
	private static final int LANGUAGE_CA = 7;
	private static final int LANGUAGE_CS = 8;
	private static final int LANGUAGE_DA = 9;
	private static final int LANGUAGE_NL = 10;
	private static final int LANGUAGE_GL = 11;
	private static final int LANGUAGE_EL = 12;
	private static final int LANGUAGE_HU = 13;
	private static final int LANGUAGE_ID = 14;
	private static final int LANGUAGE_NB = 15;
	private static final int LANGUAGE_PL = 16;
	private static final int LANGUAGE_PT_BR = 17;
	private static final int LANGUAGE_PT_PT = 18;
	private static final int LANGUAGE_RU = 19;
	private static final int LANGUAGE_SK = 20;
	private static final int LANGUAGE_TR = 21;
	private static final int LANGUAGE_RO = 22;
	private static final int LANGUAGE_KO = 23;
	private static final int LANGUAGE_JA = 24;
	private static final int LANGUAGE_ZH_CN = 25;
	private static final int LANGUAGE_ZH_TW = 26;

    /**
     * Names for one weekday in one language. Rows are Sunday-first, so index 0 of each row is
     * Sunday and 6 is Saturday, as the English row shows. Both fields stay null until the static
     * initializer assigns them.
     */
    public static class Weekday {
        public String full;
        public String abbreviated;
    }

    /**
     * Indexed [language row][weekday 0-6]. Creating the array only makes null slots; the second
     * static block puts a Weekday object in each slot before any name is written.
     */
    public static Weekday weekdays[][] = new Weekday[27][7];

    /**
     * oneChar is derived rather than written by hand. After a row's full names are set, oneChar
     * becomes the first character of full, so it is not unique within a row: row 0 gives "J" for
     * January, June and July, and a full name that starts with a digit gives that digit.
     */
    public static class Month {
        public String full;
        public String abbreviated;
        public String oneChar;
    }

    /**
     * Indexed [language row][month 0-11], January first. The slots start null and are populated in
     * the second static block.
     */
    public static Month months[][] = new Month[27][12];

    /**
     * Long (timeAM/timePM) and short (timeA/timeP) markers for one language. getAMPM picks among
     * them with amPmType 0 to 3, which matches TIME_AM through TIME_P.
     */
    public static class Ampm {
        public String timeAM;
        public String timePM;
        public String timeA;
        public String timeP;
    }

    /**
     * Private and read only through getAMPM, with one entry per language row. Several rows reuse
     * the long marker as the short one, so timeA can be the same string as timeAM.
     */
    private static Ampm ampm[] = new Ampm[27];

    /**
     * Current LOCALE_ index. loadLocaleBasedDefaults writes it and loadBasicLocaleData's switch
     * reads it; it is 0 (LOCALE_EN_US) until then. It is not a country code, unlike the locale
     * parameters of the name getters further down.
     */
    public static int locale = 0;

    /**
     * These starting values equal the default branch of loadBasicLocaleData, so code that runs
     * before loadLocaleBasedDefaults sees the LOCALE_EN_US separators.
     */
    public static char decimalSeparator = '.';
    public static char thousandSeparator = ',';

    // Date Order Hint
	public static int dateOrderHint = 0;
	/**
	 * dateOrderHint above holds an XLS_DOI_ value (0 month-day-year, 1 day-month-year, 2
	 * year-month-day) taken from setBasicData's third argument. Depending on the locale branch,
	 * the date separator is '/', '-' or '.'.
	 */
	public static char dateSeparator = '/';
	public static char timeSeparator = ':';
	/**
	 * Not an argument of setBasicData. loadBasicLocaleData derives it afterwards from
	 * decimalSeparator: ';' when the decimal separator is ',' and ',' otherwise.
	 */
	public static char argumentSeparator = ',';

	// 24 hour time format
	public static boolean timeFormat24 = false; // false 12-hour, true 24-hour

    // Default currency
    public static int defaultCurrency = 0;

    // Currencies
    public static final int CURRENCY_COUNT = 78;
    /**
     * CURRENCY_ ids index the parallel arrays currencyNames, currencyFlags and countryCodes, each
     * 78 long (CURRENCY_COUNT). Ids 0 and 1 are special: getCurrencySymbol returns an empty string
     * for 0, loadCurrencyFlags overwrites flags 0 and 1 from the default currency, and
     * loadLocaleBasedDefaults rewrites name 1.
     */
    public static final int CURRENCY_NONE = 0;
	public static final int CURRENCY_DEFAULT = 1;
	public static final int CURRENCY_DOLLAR_SINGAPORE = 2;
	public static final int CURRENCY_DOLLAR_ENGLISH_AUSTRALIA = 3;
	public static final int CURRENCY_DOLLAR_ENGLISH_CANADA = 4;
	public static final int CURRENCY_DOLLAR_ENGLISH_CARIBBEAN = 5;
	public static final int CURRENCY_DOLLAR_ENGLISH_NEW_ZEALAND = 6;
	public static final int CURRENCY_DOLLAR_ENGLISH_UNITED_STATES = 7;
	public static final int CURRENCY_DOLLAR_FRENCH_CANADA = 8;
	public static final int CURRENCY_DOLLAR_MALAY_BRUNEI_DARUSSALAM = 9;
	public static final int CURRENCY_DOLLAR_SPANISH_ARGENTINA = 10;
	public static final int CURRENCY_DOLLAR_SPANISH_CHILE = 11;
	public static final int CURRENCY_DOLLAR_SPANISH_COLUMBIA = 12;
	public static final int CURRENCY_DOLLAR_SPANISH_ECUADOR = 13;
	public static final int CURRENCY_DOLLAR_SPANISH_EL_SALVADOR = 14;
	public static final int CURRENCY_DOLLAR_SPANISH_MEXICO = 15;
	public static final int CURRENCY_DOLLAR_SPANISH_PUERTO_RICO = 16;
	public static final int CURRENCY_GBP_ENGLISH_UNITED_KINGDOM = 17;
	public static final int CURRENCY_GBP_WELSH = 18;
	public static final int CURRENCY_JPY_JAPANESE = 19;
	public static final int CURRENCY_CNY_CHINESE_PRC = 20;
	public static final int CURRENCY_KRW_KOREAN = 21;
	public static final int CURRENCY_EUR_BASQUE = 22;
	public static final int CURRENCY_EUR_CATALAN = 23;
	public static final int CURRENCY_EUR_DUTCH_BELGIUM = 24;
	public static final int CURRENCY_EUR_DUTCH_NETHERLANDS = 25;
	public static final int CURRENCY_EUR_ENGLISH_IRELAND = 26;
	public static final int CURRENCY_EUR_EURO_EUR_123 = 27;
	public static final int CURRENCY_EUR_EURO_123_EUR = 28;
	public static final int CURRENCY_EUR_FINNISH = 29;
	public static final int CURRENCY_EUR_FRENCH_BELGIUM = 30;
	public static final int CURRENCY_EUR_FRENCH_FRANCE = 31;
	public static final int CURRENCY_EUR_FRENCH_LUXEMBOURG = 32;
	public static final int CURRENCY_EUR_FRENCH_MONACO = 33;
	public static final int CURRENCY_EUR_GALICIAN = 34;
	public static final int CURRENCY_EUR_GERMAN_AUSTRIA = 35;
	public static final int CURRENCY_EUR_GERMAN_GERMANY = 36;
	public static final int CURRENCY_EUR_GERMAN_LUXEMBOURG = 37;
	public static final int CURRENCY_EUR_GREEK = 38;
	public static final int CURRENCY_EUR_ITALIAN_ITALY = 39;
	public static final int CURRENCY_EUR_PORTUGUESE_PORTUGAL = 40;
	public static final int CURRENCY_EUR_SAMI_INARI_FINLAND = 41;
	public static final int CURRENCY_EUR_SAMI_NORTHERN_FINLAND = 42;
	public static final int CURRENCY_EUR_SAMI_SKOLT_FINLAND = 43;
	public static final int CURRENCY_EUR_SPANISH_INTERNATIONAL_SORT = 44;
	public static final int CURRENCY_EUR_SPANISH_TRADITIONAL_SORT = 45;
	public static final int CURRENCY_EUR_SWEDISH_FINLAND = 46;
	public static final int CURRENCY_CHF_GERMAN_LIECHTENSTEIN = 47;
	public static final int CURRENCY_FT_HUNGARIAN = 48;
	public static final int CURRENCY_HK_DOLLAR_CHINESE_HONG_KONG = 49;
	public static final int CURRENCY_KC_CZECH = 50;
	public static final int CURRENCY_KR_DANISH = 51;
	public static final int CURRENCY_KR_ESTONIAN = 52;
	public static final int CURRENCY_KR_FAROESE = 53;
	public static final int CURRENCY_KR_NORWEGIAN_BOKMAL = 54;
	public static final int CURRENCY_KR_NORWEGIAN_NYNORSK = 55;
	public static final int CURRENCY_KR_SWEDISH = 56;
	public static final int CURRENCY_KR_ICELANDIC = 57;
	public static final int CURRENCY_LEI_ROMANIAN = 58;
	public static final int CURRENCY_LM_MALTESE = 59;
	public static final int CURRENCY_LS_LATVIAN = 60;
	public static final int CURRENCY_LT_LITHUANIAN = 61;
	public static final int CURRENCY_NT_DOLLAR_CHINESE_TAIWAN = 62;
	public static final int CURRENCY_P_CHINESE_MACAO = 63;
	public static final int CURRENCY_PHP_ENGLISH_PHILIPPINES = 64;
	public static final int CURRENCY_R_AFRIKAANS = 65;
	public static final int CURRENCY_R_ENGLISH_SOUTH_AFRICA = 66;
	public static final int CURRENCY_R_MALAY_MALAYSIA = 67;
	public static final int CURRENCY_R_DOLLAR_PORTUGUESE_BRAZIL = 68;
	public static final int CURRENCY_RP_INDONESIAN = 69;
	public static final int CURRENCY_SFR_FRENCH_SWITZERLAND = 70;
	public static final int CURRENCY_SFR_GERMAN_SWITZERLAND = 71;
	public static final int CURRENCY_SFR_ITALIAN_SWITZERLAND = 72;
	public static final int CURRENCY_SIT_SLOVENIAN = 73;
	public static final int CURRENCY_SK_SLOVAK = 74;
	public static final int CURRENCY_TL_TURKISH = 75;
	public static final int CURRENCY_ZL_POLISH = 76;
	public static final int CURRENCY_P_RUSSIAN = 77;

    /**
     * Only entry 1 is written in this class, by loadLocaleBasedDefaults. getCurrencySymbol
     * searches an entry for a space before anything else, so every entry it is asked about must be
     * non-null.
     */
    public static String currencyNames[] = new String[78];

    // Currency Flags
    public static int currencyFlags[] = new int[78];

    /**
     * Bit masks for currencyFlags; a stored value is an OR of these. For example, 6 is
     * SYMBOL_AT_END | SYMBOL_NEEDS_SPACE, 10 is OPT_SYMBOL_BEFORE_NEG | SYMBOL_NEEDS_SPACE, and 7
     * is SYMBOL_AT_END | SYMBOL_NEEDS_SPACE | PAREN_NEG.
     */
    public static final int CURRENCY_FLAG_PAREN_NEG = 0x1;
	public static final int CURRENCY_FLAG_SYMBOL_NEEDS_SPACE = 0x2;
	public static final int CURRENCY_FLAG_SYMBOL_AT_END = 0x4;
	public static final int CURRENCY_FLAG_OPT_SYMBOL_BEFORE_NEG = 0x8;
	public static final int CURRENCY_FLAG_OPT_TRAILING_NEG = 0x10;

    // Country Codes
    public static int countryCodes[] = new int[78];

    // Weekday and month name constants
    public static final int NUM_DAYS = 7;
    /**
     * NUM_DAYS and NUM_MONTHS size the override arrays. The main tables and their loops use the
     * literals 7 and 12, so these constants must stay equal to those literals.
     */
    public static final int NUM_MONTHS = 12;

    // AMPM TIME constants
    public static final int TIME_AM = 0;
	/**
	 * The values getAMPM accepts as amPmType. Any other value reaches that method's final default
	 * case and yields "AM".
	 */
	public static final int TIME_PM = 1;
	public static final int TIME_A = 2;
	public static final int TIME_P = 3;

    // Intrinisic Formats
    public static final int INTRINSIC_FORMAT_05 = 0;
	/**
	 * Positions in the char[][] that getIntrinsicFormats builds and intrinsicFormats holds. Slots
	 * 0-3 and 11-14 come from NumberFormat.getCurrencyFormatString, 15-18 from
	 * getAccountingFormatString, 4-9 and 19-20 from the per-locale branches, and 10 joins slots 4
	 * and 8.
	 */
	public static final int INTRINSIC_FORMAT_06 = 1;
	public static final int INTRINSIC_FORMAT_07 = 2;
	public static final int INTRINSIC_FORMAT_08 = 3;
	public static final int INTRINSIC_FORMAT_0E = 4;
	public static final int INTRINSIC_FORMAT_0F = 5;
	public static final int INTRINSIC_FORMAT_10 = 6;
	public static final int INTRINSIC_FORMAT_11 = 7;
	public static final int INTRINSIC_FORMAT_14 = 8;
	public static final int INTRINSIC_FORMAT_15 = 9;
	public static final int INTRINSIC_FORMAT_16 = 10;
	public static final int INTRINSIC_FORMAT_25 = 11;
	public static final int INTRINSIC_FORMAT_26 = 12;
	public static final int INTRINSIC_FORMAT_27 = 13;
	public static final int INTRINSIC_FORMAT_28 = 14;
	public static final int INTRINSIC_FORMAT_29 = 15;
	public static final int INTRINSIC_FORMAT_2A = 16;
	public static final int INTRINSIC_FORMAT_2B = 17;
	public static final int INTRINSIC_FORMAT_2C = 18;
	public static final int INTRINSIC_FORMAT_FULL_DATE = 19;
	public static final int INTRINSIC_FORMAT_FULL_TIME = 20;

    /**
     * Matches the 21 slots allocated in getIntrinsicFormats, where the size is written as a
     * literal.
     */
    public static final int INTRINSIC_FORMAT_COUNT = 21;

    /**
     * Null until loadLocaleBasedDefaults runs. Each call replaces the reference with a freshly
     * built table instead of editing the old arrays in place.
     */
    public static char intrinsicFormats[][] = null;

    // Fraction bases
    public static final int FRACTION_ONE_DIGIT = 0;
	public static final int FRACTION_TWO_DIGITS = 1;
	public static final int FRACTION_THREE_DIGITS = 2;
	public static final int FRACTION_HALVES = 3;
	public static final int FRACTION_QUARTERS = 4;
	public static final int FRACTION_EIGHTHS = 5;
	public static final int FRACTION_SIXTEENTHS = 6;
	public static final int FRACTION_TENTHS = 7;
	public static final int FRACTION_HUNDREDTHS = 8;

    /**
     * One past the last FRACTION_ value, so the nine bases run from 0 to 8.
     */
    public static final int FRACTION_COUNT = 9;

    // Calendars
    public static final int CALENDAR_GREGORIAN = 0;
	/**
	 * getInputCalendar returns one of these two values: 1 only when both of its tests pass, and 0
	 * otherwise.
	 */
	public static final int CALENDAR_KOREAN = 1;

    // Date orders
    public static final int XLS_DOI_MDY = 0;
	/**
	 * The values loadBasicLocaleData stores in dateOrderHint through setBasicData's third
	 * argument.
	 */
	public static final int XLS_DOI_DMY = 1;
	public static final int XLS_DOI_YMD = 2;

    // Japanese Emperors
    public static final int JAPANESE_EMPEROR_LATIN = 0;
	/**
	 * Row selectors for JAPANESE_EMPEROR_NAMES, passed as the period argument of
	 * getJapaneseEmperorName. JAPANESE_EMPEROR_TYPES is the row count, not a selector.
	 */
	public static final int JAPANESE_EMPEROR_ABBREVIATED = 1;
	public static final int JAPANESE_EMPEROR_FULL = 2;
	public static final int JAPANESE_EMPEROR_TYPES = 3;

    /**
     * Three rows by five columns. Column 0 of every row is empty, and columns 1-4 line up with the
     * index that getJapaneseEmperorIndex returns.
     */
    private static String JAPANESE_EMPEROR_NAMES[][] = new String[JAPANESE_EMPEROR_TYPES][5];

    /**
     * Four {year, month, day} rows in ascending order. getJapaneseEmperorIndex scans them from row
     * 1 and depends on that order, and getJapaneseEmperorYear subtracts the year of the row just
     * before the index it gets back.
     */
    private static int JAPANESE_EMPEROR_TRANSITIONS[][] = new int[4][];

    /**
     * Shared marker strings. The BIG_ forms fill the default ampm rows and getAMPM's
     * forced-uppercase branches; the SMALL_ forms fill rows 2 and 11 and the branch for country
     * code 5129.
     */
    private static String BIG_AM = "AM";
	private static String BIG_PM = "PM";
	private static String BIG_A = "A";
	private static String BIG_P = "P";
	private static String SMALL_AM = "a.m.";
	private static String SMALL_PM = "p.m.";
	private static String SMALL_A = "a.";
	private static String SMALL_P = "p.";

	// Other symbols
	private static String SMALL_NM = "nm";

	/**
	 * Used as both the long and the short markers of row 12, so that row has no separate
	 * one-letter form.
	 */
	private static String GREEK_AM = "\u03C0\u03BC";
	private static String GREEK_PM = "\u03BC\u03BC";

	/**
	 * Like the Greek pair, the Czech, Hungarian and Chinese pairs below serve as both long and
	 * short markers for their rows: 8, 13, and 25 and 26.
	 */
	private static String CZECH_AM = "dop.";
	private static String CZECH_PM = "odp.";

	private static String HUNGARIAN_AM = "de.";
	private static String HUNGARIAN_PM = "du.";

	private static String CHINESE_AM = "\u4E0A\u5348";
	private static String CHINESE_PM = "\u4E0B\u5348";

    // Month overrides
    private static Month[] HUNGARIAN_INTRINSIC_MONTH_OVERRIDE = new Month[NUM_MONTHS];
	/**
	 * The override arrays hold abbreviations without the trailing period the main rows carry
	 * ("jan" against "jan."). Only their abbreviated field is set, and getMonthAbbreviated and
	 * getWeekdayAbbreviated return them only when called with locale 0.
	 */
	private static Month[] BASQUE_INTRINSIC_MONTH_OVERRIDE = new Month[NUM_MONTHS];

    // Weekday overrides
    private static Weekday[] BASQUE_INTRINSIC_WEEKDAY_OVERRIDE = new Weekday[NUM_DAYS];

    /**
     * Returned by getJapaneseEmperorName for every country code other than 1041.
     */
    private static String JAPANESE_EMPEROR_BLANK = "";

    // default date and time formats
    public static String GENERIC_LONG_DATE_FORMAT = "[$-F800]dddd\\,\\ mmmm\\ dd\\,\\ yyyy";
    /**
     * This and GENERIC_LONG_DATE_FORMAT above equal the default-branch slots 20 and 19 of
     * getIntrinsicFormats, each with a bracketed prefix added in front.
     */
    public static String GENERIC_LONG_TIME_FORMAT = "[$-F400]h:mm:ss\\ AM/PM";

	static {

		// Fills the era tables before any getter can run. Column 0 stays empty in all three rows,
		// and columns 1-4 follow the order of the four transition rows.
		JAPANESE_EMPEROR_NAMES[JAPANESE_EMPEROR_LATIN][0] = "";
		JAPANESE_EMPEROR_NAMES[JAPANESE_EMPEROR_LATIN][1] = "M";
		JAPANESE_EMPEROR_NAMES[JAPANESE_EMPEROR_LATIN][2] = "T";
		JAPANESE_EMPEROR_NAMES[JAPANESE_EMPEROR_LATIN][3] = "S";
		JAPANESE_EMPEROR_NAMES[JAPANESE_EMPEROR_LATIN][4] = "H";

		JAPANESE_EMPEROR_NAMES[JAPANESE_EMPEROR_ABBREVIATED][0] = "";
		JAPANESE_EMPEROR_NAMES[JAPANESE_EMPEROR_ABBREVIATED][1] = "\u660e";
		JAPANESE_EMPEROR_NAMES[JAPANESE_EMPEROR_ABBREVIATED][2] = "\u5927";
		JAPANESE_EMPEROR_NAMES[JAPANESE_EMPEROR_ABBREVIATED][3] = "\u662d";
		JAPANESE_EMPEROR_NAMES[JAPANESE_EMPEROR_ABBREVIATED][4] = "\u5e73";

		JAPANESE_EMPEROR_NAMES[JAPANESE_EMPEROR_FULL][0] = "";
		JAPANESE_EMPEROR_NAMES[JAPANESE_EMPEROR_FULL][1] = "\u660e\u6cbb";
		JAPANESE_EMPEROR_NAMES[JAPANESE_EMPEROR_FULL][2] = "\u5927\u6b63";
		JAPANESE_EMPEROR_NAMES[JAPANESE_EMPEROR_FULL][3] = "\u662d\u548c";
		JAPANESE_EMPEROR_NAMES[JAPANESE_EMPEROR_FULL][4] = "\u5e73\u6210";

		// Each row is {year, month, day}. getJapaneseEmperorIndex compares the fields in that
		// order and breaks at the first row the date has not passed, so the rows must stay
		// ascending for that break to land on the right entry.
		JAPANESE_EMPEROR_TRANSITIONS[0] = new int[] { 1868, 10, 23 };
		JAPANESE_EMPEROR_TRANSITIONS[1] = new int[] { 1912, 7, 29 };
		JAPANESE_EMPEROR_TRANSITIONS[2] = new int[] { 1926, 12, 24 };
		JAPANESE_EMPEROR_TRANSITIONS[3] = new int[] { 1989, 1, 7 };
		
	}
	
	static {

		// Runs after the first static block, in source order. It allocates every holder object,
		// writes the names language by language, derives oneChar, copies row 25 into row 26, and
		// finally assigns the AM/PM markers.
		int i, j;

		// Creating the arrays leaves null slots. Each Weekday, Month and Ampm must exist before
		// the field writes below, which would otherwise throw NullPointerException.
		for (i = 0; i < 27; i++) {
			for (j = 0; j < 7; j++)
				weekdays[i][j] = new Weekday();
		}

		for (i = 0; i < 27; i++) {
			for (j = 0; j < 12; j++)
				months[i][j] = new Month();
		}

		for (i = 0; i < 27; i++) {
			ampm[i] = new Ampm();
		}
		
		// The override arrays get objects of their own, so writing their abbreviated fields never
		// changes the main Hungarian or Basque rows.
		for (i = 0; i < 12; i++) {
			HUNGARIAN_INTRINSIC_MONTH_OVERRIDE[i] = new Month();
			BASQUE_INTRINSIC_MONTH_OVERRIDE[i] = new Month();
		}
		for (i = 0; i < 7; i++) {
			BASQUE_INTRINSIC_WEEKDAY_OVERRIDE[i] = new Weekday();
		}
		
		// English (0)

		int lang = 0;
		
		// Each block resets i to 0 and writes with i++, so the seven weekday lines must run Sunday
		// to Saturday and the twelve month lines January to December. A missing or extra line
		// shifts every later name by one slot and can overrun the row.
		i = 0;
		
		weekdays[lang][i++].abbreviated = "Sun";
		weekdays[lang][i++].abbreviated = "Mon";
		weekdays[lang][i++].abbreviated = "Tue";
		weekdays[lang][i++].abbreviated = "Wed";
		weekdays[lang][i++].abbreviated = "Thu";
		weekdays[lang][i++].abbreviated = "Fri";
		weekdays[lang][i++].abbreviated = "Sat";

		i = 0;

		weekdays[lang][i++].full = "Sunday";
		weekdays[lang][i++].full = "Monday";
		weekdays[lang][i++].full = "Tuesday";
		weekdays[lang][i++].full = "Wednesday";
		weekdays[lang][i++].full = "Thursday";
		weekdays[lang][i++].full = "Friday";
		weekdays[lang][i++].full = "Saturday";

		i = 0;
		months[lang][i++].abbreviated = "Jan";
		months[lang][i++].abbreviated = "Feb";
		months[lang][i++].abbreviated = "Mar";
		months[lang][i++].abbreviated = "Apr";
		months[lang][i++].abbreviated = "May";
		months[lang][i++].abbreviated = "Jun";
		months[lang][i++].abbreviated = "Jul";
		months[lang][i++].abbreviated = "Aug";
		months[lang][i++].abbreviated = "Sep";
		months[lang][i++].abbreviated = "Oct";
		months[lang][i++].abbreviated = "Nov";
		months[lang][i++].abbreviated = "Dec";

		i = 0;

		months[lang][i++].full = "January";
		months[lang][i++].full = "February";
		months[lang][i++].full = "March";
		months[lang][i++].full = "April";
		months[lang][i++].full = "May";
		months[lang][i++].full = "June";
		months[lang][i++].full = "July";
		months[lang][i++].full = "August";
		months[lang][i++].full = "September";
		months[lang][i++].full = "October";
		months[lang][i++].full = "November";
		months[lang][i++].full = "December";
		
		// Must follow the full-name writes, because substring on a still-null full would throw.
		// For this row it gives "J" for January, "F" for February, and so on.
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// German (1)

		lang = 1;

		// Row 1, the row getIndexFromCountryCode returns for low byte 7. Abbreviations here are
		// two letters for weekdays and three for months.
		i = 0;

		weekdays[lang][i++].abbreviated = "So";
		weekdays[lang][i++].abbreviated = "Mo";
		weekdays[lang][i++].abbreviated = "Di";
		weekdays[lang][i++].abbreviated = "Mi";
		weekdays[lang][i++].abbreviated = "Do";
		weekdays[lang][i++].abbreviated = "Fr";
		weekdays[lang][i++].abbreviated = "Sa";

		i = 0;

		weekdays[lang][i++].full = "Sonntag";
		weekdays[lang][i++].full = "Montag";
		weekdays[lang][i++].full = "Dienstag";
		weekdays[lang][i++].full = "Mittwoch";
		weekdays[lang][i++].full = "Donnerstag";
		weekdays[lang][i++].full = "Freitag";
		weekdays[lang][i++].full = "Samstag";

		i = 0;

		months[lang][i++].abbreviated = "Jan";
		months[lang][i++].abbreviated = "Feb";
		months[lang][i++].abbreviated = "Mrz";
		months[lang][i++].abbreviated = "Apr";
		months[lang][i++].abbreviated = "Mai";
		months[lang][i++].abbreviated = "Jun";
		months[lang][i++].abbreviated = "Jul";
		months[lang][i++].abbreviated = "Aug";
		months[lang][i++].abbreviated = "Sep";
		months[lang][i++].abbreviated = "Okt";
		months[lang][i++].abbreviated = "Nov";
		months[lang][i++].abbreviated = "Dez";

		i = 0;

		months[lang][i++].full = "Januar";
		months[lang][i++].full = "Februar";
		months[lang][i++].full = "M\u00e4rz";
		months[lang][i++].full = "April";
		months[lang][i++].full = "Mai";
		months[lang][i++].full = "Juni";
		months[lang][i++].full = "Juli";
		months[lang][i++].full = "August";
		months[lang][i++].full = "September";
		months[lang][i++].full = "Oktober";
		months[lang][i++].full = "November";
		months[lang][i++].full = "Dezember";
		
		// Several months share an initial, so oneChar alone can't tell March from May in this row:
		// both give "M".
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Spanish (2)

		lang = 2;

		// Row 2, reached from low byte 10. getAMPM overrides this row's lowercase markers for
		// country codes 3082, 13322 and 12298.
		i = 0;
		weekdays[lang][i++].abbreviated = "Dom";
		weekdays[lang][i++].abbreviated = "Lun";
		weekdays[lang][i++].abbreviated = "Mar";
		weekdays[lang][i++].abbreviated = "Mi\u00e9";
		weekdays[lang][i++].abbreviated = "Jue";
		weekdays[lang][i++].abbreviated = "Vie";
		weekdays[lang][i++].abbreviated = "S\u00e1b";
		
		i = 0;
		weekdays[lang][i++].full = "Domingo";
		weekdays[lang][i++].full = "Lunes";
		weekdays[lang][i++].full = "Martes";
		weekdays[lang][i++].full = "Mi\u00e9rcoles";
		weekdays[lang][i++].full = "Jueves";
		weekdays[lang][i++].full = "Viernes";
		weekdays[lang][i++].full = "S\u00e1bado";

		i = 0;
		
		months[lang][i++].abbreviated = "Ene";
		months[lang][i++].abbreviated = "Feb";
		months[lang][i++].abbreviated = "Mar";
		months[lang][i++].abbreviated = "Abr";
		months[lang][i++].abbreviated = "May";
		months[lang][i++].abbreviated = "Jun";
		months[lang][i++].abbreviated = "Jul";
		months[lang][i++].abbreviated = "Ago";
		months[lang][i++].abbreviated = "Sep";
		months[lang][i++].abbreviated = "Oct";
		months[lang][i++].abbreviated = "Nov";
		months[lang][i++].abbreviated = "Dic";

		i = 0;
		
		months[lang][i++].full = "Enero";
		months[lang][i++].full = "Febrero";
		months[lang][i++].full = "Marzo";
		months[lang][i++].full = "Abril";
		months[lang][i++].full = "Mayo";
		months[lang][i++].full = "Junio";
		months[lang][i++].full = "Julio";
		months[lang][i++].full = "Agosto";
		months[lang][i++].full = "Septiembre";
		months[lang][i++].full = "Octubre";
		months[lang][i++].full = "Noviembre";
		months[lang][i++].full = "Diciembre";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// French (3)

		lang = 3;

		// Row 3, reached from low byte 12. Its abbreviations keep trailing periods and have
		// lengths of three to five characters.
		i = 0;

		weekdays[lang][i++].abbreviated = "dim.";
		weekdays[lang][i++].abbreviated = "lun.";
		weekdays[lang][i++].abbreviated = "mar.";
		weekdays[lang][i++].abbreviated = "mer.";
		weekdays[lang][i++].abbreviated = "jeu.";
		weekdays[lang][i++].abbreviated = "ven.";
		weekdays[lang][i++].abbreviated = "sam.";

		i = 0;

		weekdays[lang][i++].full = "dimanche";
		weekdays[lang][i++].full = "lundi";
		weekdays[lang][i++].full = "mardi";
		weekdays[lang][i++].full = "mercredi";
		weekdays[lang][i++].full = "jeudi";
		weekdays[lang][i++].full = "vendredi";
		weekdays[lang][i++].full = "samedi";

		i = 0;

		months[lang][i++].abbreviated = "janv.";
		months[lang][i++].abbreviated = "f\u00e9vr.";
		months[lang][i++].abbreviated = "mars";
		months[lang][i++].abbreviated = "avr.";
		months[lang][i++].abbreviated = "mai";
		months[lang][i++].abbreviated = "juin";
		months[lang][i++].abbreviated = "juil.";
		months[lang][i++].abbreviated = "ao\u00fbt";
		months[lang][i++].abbreviated = "sept.";
		months[lang][i++].abbreviated = "oct.";
		months[lang][i++].abbreviated = "nov.";
		months[lang][i++].abbreviated = "d\u00e9c.";

		i = 0;

		months[lang][i++].full = "janvier";
		months[lang][i++].full = "f\u00e9vrier";
		months[lang][i++].full = "mars";
		months[lang][i++].full = "avril";
		months[lang][i++].full = "mai";
		months[lang][i++].full = "juin";
		months[lang][i++].full = "juillet";
		months[lang][i++].full = "ao\u00fbt";
		months[lang][i++].full = "septembre";
		months[lang][i++].full = "octobre";
		months[lang][i++].full = "novembre";
		months[lang][i++].full = "d\u00e9cembre";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Italian (4)

		lang = 4;

		// Row 4, reached from low byte 16.
		i = 0;

		weekdays[lang][i++].abbreviated = "dom";
		weekdays[lang][i++].abbreviated = "lun";
		weekdays[lang][i++].abbreviated = "mar";
		weekdays[lang][i++].abbreviated = "mer";
		weekdays[lang][i++].abbreviated = "gio";
		weekdays[lang][i++].abbreviated = "ven";
		weekdays[lang][i++].abbreviated = "sab";

		i = 0;

		weekdays[lang][i++].full = "domenica";
		weekdays[lang][i++].full = "luned\u00ec";
		weekdays[lang][i++].full = "marted\u00ec";
		weekdays[lang][i++].full = "mercoled\u00ec";
		weekdays[lang][i++].full = "gioved\u00ec";
		weekdays[lang][i++].full = "venerd\u00ec";
		weekdays[lang][i++].full = "sabato";

		i = 0;

		months[lang][i++].abbreviated = "gen";
		months[lang][i++].abbreviated = "feb";
		months[lang][i++].abbreviated = "mar";
		months[lang][i++].abbreviated = "apr";
		months[lang][i++].abbreviated = "mag";
		months[lang][i++].abbreviated = "giu";
		months[lang][i++].abbreviated = "lug";
		months[lang][i++].abbreviated = "ago";
		months[lang][i++].abbreviated = "set";
		months[lang][i++].abbreviated = "ott";
		months[lang][i++].abbreviated = "nov";
		months[lang][i++].abbreviated = "dic";

		i = 0;

		months[lang][i++].full = "gennaio";
		months[lang][i++].full = "febbraio";
		months[lang][i++].full = "marzo";
		months[lang][i++].full = "aprile";
		months[lang][i++].full = "maggio";
		months[lang][i++].full = "giugno";
		months[lang][i++].full = "luglio";
		months[lang][i++].full = "agosto";
		months[lang][i++].full = "settembre";
		months[lang][i++].full = "ottobre";
		months[lang][i++].full = "novembre";
		months[lang][i++].full = "dicembre";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Afrikaans (5)

		lang = 5;

		// Row 5, reached from low byte 54. Its ampm entry pairs an uppercase morning marker with
		// the lowercase SMALL_NM string.
		i = 0;

		weekdays[lang][i++].abbreviated = "Son";
		weekdays[lang][i++].abbreviated = "Maan";
		weekdays[lang][i++].abbreviated = "Dins";
		weekdays[lang][i++].abbreviated = "Woen";
		weekdays[lang][i++].abbreviated = "Dond";
		weekdays[lang][i++].abbreviated = "Vry";
		weekdays[lang][i++].abbreviated = "Sat";

		i = 0;

		weekdays[lang][i++].full = "Sondag";
		weekdays[lang][i++].full = "Maandag";
		weekdays[lang][i++].full = "Dinsdag";
		weekdays[lang][i++].full = "Woensdag";
		weekdays[lang][i++].full = "Donderdag";
		weekdays[lang][i++].full = "Vrydag";
		weekdays[lang][i++].full = "Saterdag";

		i = 0;

		months[lang][i++].abbreviated = "Jan";
		months[lang][i++].abbreviated = "Feb";
		months[lang][i++].abbreviated = "Mar";
		months[lang][i++].abbreviated = "Apr";
		months[lang][i++].abbreviated = "Mei";
		months[lang][i++].abbreviated = "Jun";
		months[lang][i++].abbreviated = "Jul";
		months[lang][i++].abbreviated = "Aug";
		months[lang][i++].abbreviated = "Sep";
		months[lang][i++].abbreviated = "Okt";
		months[lang][i++].abbreviated = "Nov";
		months[lang][i++].abbreviated = "Des";

		i = 0;

		months[lang][i++].full = "Januarie";
		months[lang][i++].full = "Februarie";
		months[lang][i++].full = "Maart";
		months[lang][i++].full = "April";
		months[lang][i++].full = "Mei";
		months[lang][i++].full = "Junie";
		months[lang][i++].full = "Julie";
		months[lang][i++].full = "Augustus";
		months[lang][i++].full = "September";
		months[lang][i++].full = "Oktober";
		months[lang][i++].full = "November";
		months[lang][i++].full = "Desember";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Basque (6)

		lang = 6;

		// Row 6, reached from low byte 45. The main abbreviations end in a period; the period-less
		// variants go into BASQUE_INTRINSIC_WEEKDAY_OVERRIDE just below.
		i = 0;

		weekdays[lang][i++].abbreviated = "ig.";
		weekdays[lang][i++].abbreviated = "al.";
		weekdays[lang][i++].abbreviated = "as.";
		weekdays[lang][i++].abbreviated = "az.";
		weekdays[lang][i++].abbreviated = "og.";
		weekdays[lang][i++].abbreviated = "or.";
		weekdays[lang][i++].abbreviated = "lr.";

		i = 0;

		// Same seven Sunday-first order as the main row, minus the trailing period.
		// getWeekdayAbbreviated returns these only for locale 0 when the default currency's code
		// maps to row 6.
		BASQUE_INTRINSIC_WEEKDAY_OVERRIDE[i++].abbreviated = "ig";
		BASQUE_INTRINSIC_WEEKDAY_OVERRIDE[i++].abbreviated = "al";
		BASQUE_INTRINSIC_WEEKDAY_OVERRIDE[i++].abbreviated = "as";
		BASQUE_INTRINSIC_WEEKDAY_OVERRIDE[i++].abbreviated = "az";
		BASQUE_INTRINSIC_WEEKDAY_OVERRIDE[i++].abbreviated = "og";
		BASQUE_INTRINSIC_WEEKDAY_OVERRIDE[i++].abbreviated = "or";
		BASQUE_INTRINSIC_WEEKDAY_OVERRIDE[i++].abbreviated = "lr";

		i = 0;

		weekdays[lang][i++].full = "igandea";
		weekdays[lang][i++].full = "astelehena";
		weekdays[lang][i++].full = "asteartea";
		weekdays[lang][i++].full = "asteazkena";
		weekdays[lang][i++].full = "osteguna";
		weekdays[lang][i++].full = "ostirala";
		weekdays[lang][i++].full = "larunbata";

		i = 0;

		months[lang][i++].abbreviated = "urt.";
		months[lang][i++].abbreviated = "ots.";
		months[lang][i++].abbreviated = "mar.";
		months[lang][i++].abbreviated = "api.";
		months[lang][i++].abbreviated = "mai.";
		months[lang][i++].abbreviated = "eka.";
		months[lang][i++].abbreviated = "uzt.";
		months[lang][i++].abbreviated = "abu.";
		months[lang][i++].abbreviated = "ira.";
		months[lang][i++].abbreviated = "urr.";
		months[lang][i++].abbreviated = "aza.";
		months[lang][i++].abbreviated = "abe.";

		i = 0;

		// Period-less month abbreviations, returned by getMonthAbbreviated only for locale 0 when
		// the default currency's code maps to row 6.
		BASQUE_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "urt";
		BASQUE_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "ots";
		BASQUE_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "mar";
		BASQUE_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "api";
		BASQUE_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "mai";
		BASQUE_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "eka";
		BASQUE_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "uzt";
		BASQUE_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "abu";
		BASQUE_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "ira";
		BASQUE_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "urr";
		BASQUE_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "aza";
		BASQUE_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "abe";

		i = 0;

		months[lang][i++].full = "urtarrila";
		months[lang][i++].full = "otsaila";
		months[lang][i++].full = "martxoa";
		months[lang][i++].full = "apirila";
		months[lang][i++].full = "maiatza";
		months[lang][i++].full = "ekaina";
		months[lang][i++].full = "uztaila";
		months[lang][i++].full = "abuztua";
		months[lang][i++].full = "iraila";
		months[lang][i++].full = "urria";
		months[lang][i++].full = "azaroa";
		months[lang][i++].full = "abendua";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Catalan (7)

		lang = 7;

		// Row 7, reached from low byte 3.
		i = 0;

		weekdays[lang][i++].abbreviated = "dg.";
		weekdays[lang][i++].abbreviated = "dl.";
		weekdays[lang][i++].abbreviated = "dt.";
		weekdays[lang][i++].abbreviated = "dc.";
		weekdays[lang][i++].abbreviated = "dj.";
		weekdays[lang][i++].abbreviated = "dv.";
		weekdays[lang][i++].abbreviated = "ds.";

		i = 0;

		weekdays[lang][i++].full = "diumenge";
		weekdays[lang][i++].full = "dilluns";
		weekdays[lang][i++].full = "dimarts";
		weekdays[lang][i++].full = "dimecres";
		weekdays[lang][i++].full = "dijous";
		weekdays[lang][i++].full = "divendres";
		weekdays[lang][i++].full = "dissabte";

		i = 0;

		months[lang][i++].abbreviated = "gen";
		months[lang][i++].abbreviated = "feb";
		months[lang][i++].abbreviated = "mar\u00e7";
		months[lang][i++].abbreviated = "abr";
		months[lang][i++].abbreviated = "maig";
		months[lang][i++].abbreviated = "juny";
		months[lang][i++].abbreviated = "jul";
		months[lang][i++].abbreviated = "ag";
		months[lang][i++].abbreviated = "set";
		months[lang][i++].abbreviated = "oct";
		months[lang][i++].abbreviated = "nov";
		months[lang][i++].abbreviated = "des";

		i = 0;

		months[lang][i++].full = "gener";
		months[lang][i++].full = "febrer";
		months[lang][i++].full = "mar\u00e7";
		months[lang][i++].full = "abril";
		months[lang][i++].full = "maig";
		months[lang][i++].full = "juny";
		months[lang][i++].full = "juliol";
		months[lang][i++].full = "agost";
		months[lang][i++].full = "setembre";
		months[lang][i++].full = "octubre";
		months[lang][i++].full = "novembre";
		months[lang][i++].full = "desembre";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Czech (8)

		lang = 8;

		// Row 8, reached from low byte 5. getAMPM reads the Czech marker pair for this row.
		i = 0;

		weekdays[lang][i++].abbreviated = "ne";
		weekdays[lang][i++].abbreviated = "po";
		weekdays[lang][i++].abbreviated = "\u00fat";
		weekdays[lang][i++].abbreviated = "st";
		weekdays[lang][i++].abbreviated = "\u010dt";
		weekdays[lang][i++].abbreviated = "p\u00e1";
		weekdays[lang][i++].abbreviated = "so";

		i = 0;

		weekdays[lang][i++].full = "ned\u011ble";
		weekdays[lang][i++].full = "pond\u011bl\u00ed";
		weekdays[lang][i++].full = "\u00fater\u00fd";
		weekdays[lang][i++].full = "st\u0159eda";
		weekdays[lang][i++].full = "\u010dtvrtek";
		weekdays[lang][i++].full = "p\u00e1tek";
		weekdays[lang][i++].full = "sobota";

		i = 0;

		// Month abbreviations in this row are Roman numerals. oneChar is still derived from the
		// full names below, not from these.
		months[lang][i++].abbreviated = "I";
		months[lang][i++].abbreviated = "II";
		months[lang][i++].abbreviated = "III";
		months[lang][i++].abbreviated = "IV";
		months[lang][i++].abbreviated = "V";
		months[lang][i++].abbreviated = "VI";
		months[lang][i++].abbreviated = "VII";
		months[lang][i++].abbreviated = "VIII";
		months[lang][i++].abbreviated = "IX";
		months[lang][i++].abbreviated = "X";
		months[lang][i++].abbreviated = "XI";
		months[lang][i++].abbreviated = "XII";

		i = 0;

		months[lang][i++].full = "leden";
		months[lang][i++].full = "\u00fanor";
		months[lang][i++].full = "b\u0159ezen";
		months[lang][i++].full = "duben";
		months[lang][i++].full = "kv\u011bten";
		months[lang][i++].full = "\u010derven";
		months[lang][i++].full = "\u010dervenec";
		months[lang][i++].full = "srpen";
		months[lang][i++].full = "z\u00e1\u0159\u00ed";
		months[lang][i++].full = "\u0159\u00edjen";
		months[lang][i++].full = "listopad";
		months[lang][i++].full = "prosinec";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Danish (9)

		lang = 9;

		// Row 9, reached from low byte 6.
		i = 0;

		weekdays[lang][i++].abbreviated = "s\u00f8";
		weekdays[lang][i++].abbreviated = "ma";
		weekdays[lang][i++].abbreviated = "ti";
		weekdays[lang][i++].abbreviated = "on";
		weekdays[lang][i++].abbreviated = "to";
		weekdays[lang][i++].abbreviated = "fr";
		weekdays[lang][i++].abbreviated = "l\u00f8";

		i = 0;

		weekdays[lang][i++].full = "s\u00f8ndag";
		weekdays[lang][i++].full = "mandag";
		weekdays[lang][i++].full = "tirsdag";
		weekdays[lang][i++].full = "onsdag";
		weekdays[lang][i++].full = "torsdag";
		weekdays[lang][i++].full = "fredag";
		weekdays[lang][i++].full = "l\u00f8rdag";

		i = 0;

		months[lang][i++].abbreviated = "jan";
		months[lang][i++].abbreviated = "feb";
		months[lang][i++].abbreviated = "mar";
		months[lang][i++].abbreviated = "apr";
		months[lang][i++].abbreviated = "maj";
		months[lang][i++].abbreviated = "jun";
		months[lang][i++].abbreviated = "jul";
		months[lang][i++].abbreviated = "aug";
		months[lang][i++].abbreviated = "sep";
		months[lang][i++].abbreviated = "okt";
		months[lang][i++].abbreviated = "nov";
		months[lang][i++].abbreviated = "dec";

		i = 0;

		months[lang][i++].full = "januar";
		months[lang][i++].full = "februar";
		months[lang][i++].full = "marts";
		months[lang][i++].full = "april";
		months[lang][i++].full = "maj";
		months[lang][i++].full = "juni";
		months[lang][i++].full = "juli";
		months[lang][i++].full = "august";
		months[lang][i++].full = "september";
		months[lang][i++].full = "oktober";
		months[lang][i++].full = "november";
		months[lang][i++].full = "december";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Dutch (10)

		lang = 10;

		// Row 10, reached from low byte 19.
		i = 0;

		weekdays[lang][i++].abbreviated = "zo";
		weekdays[lang][i++].abbreviated = "ma";
		weekdays[lang][i++].abbreviated = "di";
		weekdays[lang][i++].abbreviated = "wo";
		weekdays[lang][i++].abbreviated = "do";
		weekdays[lang][i++].abbreviated = "vr";
		weekdays[lang][i++].abbreviated = "za";

		i = 0;

		weekdays[lang][i++].full = "zondag";
		weekdays[lang][i++].full = "maandag";
		weekdays[lang][i++].full = "dinsdag";
		weekdays[lang][i++].full = "woensdag";
		weekdays[lang][i++].full = "donderdag";
		weekdays[lang][i++].full = "vrijdag";
		weekdays[lang][i++].full = "zaterdag";

		i = 0;

		months[lang][i++].abbreviated = "jan";
		months[lang][i++].abbreviated = "feb";
		months[lang][i++].abbreviated = "mrt";
		months[lang][i++].abbreviated = "apr";
		months[lang][i++].abbreviated = "mei";
		months[lang][i++].abbreviated = "jun";
		months[lang][i++].abbreviated = "jul";
		months[lang][i++].abbreviated = "aug";
		months[lang][i++].abbreviated = "sep";
		months[lang][i++].abbreviated = "okt";
		months[lang][i++].abbreviated = "nov";
		months[lang][i++].abbreviated = "dec";

		i = 0;

		months[lang][i++].full = "januari";
		months[lang][i++].full = "februari";
		months[lang][i++].full = "maart";
		months[lang][i++].full = "april";
		months[lang][i++].full = "mei";
		months[lang][i++].full = "juni";
		months[lang][i++].full = "juli";
		months[lang][i++].full = "augustus";
		months[lang][i++].full = "september";
		months[lang][i++].full = "oktober";
		months[lang][i++].full = "november";
		months[lang][i++].full = "december";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Galician (11)

		lang = 11;

		// Row 11, reached from low byte 86. It shares the lowercase dotted AM/PM markers with row
		// 2.
		i = 0;

		weekdays[lang][i++].abbreviated = "dom";
		weekdays[lang][i++].abbreviated = "luns";
		weekdays[lang][i++].abbreviated = "mar";
		weekdays[lang][i++].abbreviated = "m\u00e9r";
		weekdays[lang][i++].abbreviated = "xov";
		weekdays[lang][i++].abbreviated = "ven";
		weekdays[lang][i++].abbreviated = "sab";

		i = 0;

		weekdays[lang][i++].full = "domingo";
		weekdays[lang][i++].full = "luns";
		weekdays[lang][i++].full = "martes";
		weekdays[lang][i++].full = "m\u00e9rcores";
		weekdays[lang][i++].full = "xoves";
		weekdays[lang][i++].full = "venres";
		weekdays[lang][i++].full = "s\u00e1bado";

		i = 0;

		months[lang][i++].abbreviated = "xan";
		months[lang][i++].abbreviated = "feb";
		months[lang][i++].abbreviated = "mar";
		months[lang][i++].abbreviated = "abr";
		months[lang][i++].abbreviated = "maio";
		months[lang][i++].abbreviated = "xu\u00f1";
		months[lang][i++].abbreviated = "xull";
		months[lang][i++].abbreviated = "ago";
		months[lang][i++].abbreviated = "set";
		months[lang][i++].abbreviated = "out";
		months[lang][i++].abbreviated = "nov";
		months[lang][i++].abbreviated = "dec";

		i = 0;

		months[lang][i++].full = "xaneiro";
		months[lang][i++].full = "febreiro";
		months[lang][i++].full = "marzo";
		months[lang][i++].full = "abril";
		months[lang][i++].full = "maio";
		months[lang][i++].full = "xu\u00f1o";
		months[lang][i++].full = "xullo";
		months[lang][i++].full = "agosto";
		months[lang][i++].full = "setembro";
		months[lang][i++].full = "outubro";
		months[lang][i++].full = "novembro";
		months[lang][i++].full = "decembro";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Greek (12)

		lang = 12;

		// Row 12, reached from low byte 8.
		i = 0;
		// Built from char arrays instead of string literals. The result is an ordinary String, so
		// the oneChar derivation further down treats it the same way.
		weekdays[lang][i++].abbreviated = new String(new char[]{'\u039A','\u03C5','\u03C1'});
		weekdays[lang][i++].abbreviated = new String(new char[]{'\u0394','\u03B5','\u03C5'});
		weekdays[lang][i++].abbreviated = new String(new char[]{'\u03A4','\u03C1','\u03B9'});
		weekdays[lang][i++].abbreviated = new String(new char[]{'\u03A4','\u03B5','\u03C4'});
		weekdays[lang][i++].abbreviated = new String(new char[]{'\u03A0','\u03B5','\u03BC'});
		weekdays[lang][i++].abbreviated = new String(new char[]{'\u03A0','\u03B1','\u03C1'});
		weekdays[lang][i++].abbreviated = new String(new char[]{'\u03A3','\u03B1','\u03B2'});

		i = 0;

		weekdays[lang][i++].full = new String(new char[]{'\u039A','\u03C5','\u03C1','\u03B9','\u03B1','\u03BA','\u03AE'});
		weekdays[lang][i++].full = new String(new char[]{'\u0394','\u03B5','\u03C5','\u03C4','\u03AD','\u03C1','\u03B1'});
		weekdays[lang][i++].full = new String(new char[]{'\u03A4','\u03C1','\u03AF','\u03C4','\u03B7'});
		weekdays[lang][i++].full = new String(new char[]{'\u03A4','\u03B5','\u03C4','\u03AC','\u03C1','\u03C4','\u03B7'});
		weekdays[lang][i++].full = new String(new char[]{'\u03A0','\u03AD','\u03BC','\u03C0','\u03C4','\u03B7'}); 
		weekdays[lang][i++].full = new String(new char[]{'\u03A0','\u03B1','\u03C1','\u03B1','\u03C3','\u03BA','\u03B5','\u03C5','\u03AE'});
		weekdays[lang][i++].full = new String(new char[]{'\u03A3','\u03AC','\u03B2','\u03B2','\u03B1','\u03C4','\u03BF'});

		i = 0;

		months[lang][i++].abbreviated = new String(new char[]{'\u0399','\u03B1','\u03BD'});
		months[lang][i++].abbreviated = new String(new char[]{'\u03A6','\u03B5','\u03B2'});
		months[lang][i++].abbreviated = new String(new char[]{'\u039C','\u03B1','\u03C1'});
		months[lang][i++].abbreviated = new String(new char[]{'\u0391','\u03C0','\u03C1'});
		months[lang][i++].abbreviated = new String(new char[]{'\u039C','\u03B1','\u03CA'});
		months[lang][i++].abbreviated = new String(new char[]{'\u0399','\u03BF','\u03C5','\u03BD'});
		months[lang][i++].abbreviated = new String(new char[]{'\u0399','\u03BF','\u03C5','\u03BB'});
		months[lang][i++].abbreviated = new String(new char[]{'\u0391','\u03C5','\u03B3'});
		months[lang][i++].abbreviated = new String(new char[]{'\u03A3','\u03B5','\u03C0'});
		months[lang][i++].abbreviated = new String(new char[]{'\u039F','\u03BA','\u03C4'});
		months[lang][i++].abbreviated = new String(new char[]{'\u039D','\u03BF','\u03B5'});
		months[lang][i++].abbreviated = new String(new char[]{'\u0394','\u03B5','\u03BA'}); 

		i = 0;

		months[lang][i++].full = new String(new char[]{'\u0399','\u03B1','\u03BD','\u03BF','\u03C5','\u03AC','\u03C1','\u03B9','\u03BF','\u03C2'});
		months[lang][i++].full = new String(new char[]{'\u03A6','\u03B5','\u03B2','\u03C1','\u03BF','\u03C5','\u03AC','\u03C1','\u03B9','\u03BF','\u03C2'});
		months[lang][i++].full = new String(new char[]{'\u039C','\u03AC','\u03C1','\u03C4','\u03B9','\u03BF','\u03C2'});
		months[lang][i++].full = new String(new char[]{'\u0391','\u03C0','\u03C1','\u03AF','\u03BB','\u03B9','\u03BF','\u03C2'});
		months[lang][i++].full = new String(new char[]{'\u039C','\u03AC','\u03B9','\u03BF','\u03C2'});
		months[lang][i++].full = new String(new char[]{'\u0399','\u03BF','\u03CD','\u03BD','\u03B9','\u03BF','\u03C2'});
		months[lang][i++].full = new String(new char[]{'\u0399','\u03BF','\u03CD','\u03BB','\u03B9','\u03BF','\u03C2'});
		months[lang][i++].full = new String(new char[]{'\u0391','\u03CD','\u03B3','\u03BF','\u03C5','\u03C3','\u03C4','\u03BF','\u03C2'});
		months[lang][i++].full = new String(new char[]{'\u03A3','\u03B5','\u03C0','\u03C4','\u03AD','\u03BC','\u03B2','\u03C1','\u03B9','\u03BF','\u03C2'});
		months[lang][i++].full = new String(new char[]{'\u039F','\u03BA','\u03C4','\u03CE','\u03B2','\u03C1','\u03B9','\u03BF','\u03C2'});
		months[lang][i++].full = new String(new char[]{'\u039D','\u03BF','\u03AD','\u03BC','\u03B2','\u03C1','\u03B9','\u03BF','\u03C2'});
		months[lang][i++].full = new String(new char[]{'\u0394','\u03B5','\u03BA','\u03AD','\u03BC','\u03B2','\u03C1','\u03B9','\u03BF','\u03C2'});
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Hungarian (13)

		lang = 13;

		// Row 13, reached from low byte 14. Some weekday abbreviations here are a single letter,
		// so abbreviated and oneChar-style output can coincide.
		i = 0;

		weekdays[lang][i++].abbreviated = "V";
		weekdays[lang][i++].abbreviated = "H";
		weekdays[lang][i++].abbreviated = "K";
		weekdays[lang][i++].abbreviated = "Sze";
		weekdays[lang][i++].abbreviated = "Cs";
		weekdays[lang][i++].abbreviated = "P";
		weekdays[lang][i++].abbreviated = "Szo";

		i = 0;

		weekdays[lang][i++].full = "vas\u00e1rnap";
		weekdays[lang][i++].full = "h\u00e9tf\u0151";
		weekdays[lang][i++].full = "kedd";
		weekdays[lang][i++].full = "szerda";
		weekdays[lang][i++].full = "cs\u00fct\u00f6rt\u00f6k";
		weekdays[lang][i++].full = "p\u00e9ntek";
		weekdays[lang][i++].full = "szombat";

		i = 0;

		months[lang][i++].abbreviated = "jan.";
		months[lang][i++].abbreviated = "febr.";
		months[lang][i++].abbreviated = "m\u00e1rc.";
		months[lang][i++].abbreviated = "\u00e1pr.";
		months[lang][i++].abbreviated = "m\u00e1j.";
		months[lang][i++].abbreviated = "j\u00fan.";
		months[lang][i++].abbreviated = "j\u00fal.";
		months[lang][i++].abbreviated = "aug.";
		months[lang][i++].abbreviated = "szept.";
		months[lang][i++].abbreviated = "okt.";
		months[lang][i++].abbreviated = "nov.";
		months[lang][i++].abbreviated = "dec.";  
		
		i = 0;
		
		// Period-less month abbreviations. getMonthAbbreviated returns them only for locale 0 when
		// the default currency's code maps to row 13; for example, currency 48's code 1038 has low
		// byte 14.
		HUNGARIAN_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "jan";
		HUNGARIAN_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "febr";
		HUNGARIAN_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "m\u00e1rc";
		HUNGARIAN_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "\u00e1pr";
		HUNGARIAN_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "m\u00e1j";
		HUNGARIAN_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "j\u00fan";
		HUNGARIAN_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "j\u00fal";
		HUNGARIAN_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "aug";
		HUNGARIAN_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "szept";
		HUNGARIAN_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "okt";
		HUNGARIAN_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "nov";
		HUNGARIAN_INTRINSIC_MONTH_OVERRIDE[i++].abbreviated = "dec";
		
		i = 0;

		months[lang][i++].full = "janu\u00e1r";
		months[lang][i++].full = "febru\u00e1r";
		months[lang][i++].full = "m\u00e1rcius";
		months[lang][i++].full = "\u00e1prilis";
		months[lang][i++].full = "m\u00e1jus";
		months[lang][i++].full = "j\u00fanius";
		months[lang][i++].full = "j\u00falius";
		months[lang][i++].full = "augusztus";
		months[lang][i++].full = "szeptember";
		months[lang][i++].full = "okt\u00f3ber";
		months[lang][i++].full = "november";
		months[lang][i++].full = "december";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Indonesian (14)

		lang = 14;

		// Row 14, reached from low byte 33. For Sunday and Wednesday through Saturday the
		// abbreviation is the same text as the full name.
		i = 0;

		weekdays[lang][i++].abbreviated = "Minggu";
		weekdays[lang][i++].abbreviated = "Sen";
		weekdays[lang][i++].abbreviated = "Sel";
		weekdays[lang][i++].abbreviated = "Rabu";
		weekdays[lang][i++].abbreviated = "Kamis";
		weekdays[lang][i++].abbreviated = "Jumat";
		weekdays[lang][i++].abbreviated = "Sabtu";

		i = 0;

		weekdays[lang][i++].full = "Minggu";
		weekdays[lang][i++].full = "Senin";
		weekdays[lang][i++].full = "Selasa";
		weekdays[lang][i++].full = "Rabu";
		weekdays[lang][i++].full = "Kamis";
		weekdays[lang][i++].full = "Jumat";
		weekdays[lang][i++].full = "Sabtu";

		i = 0;

		months[lang][i++].abbreviated = "Jan"; 
		months[lang][i++].abbreviated = "Feb"; 
		months[lang][i++].abbreviated = "Mar"; 
		months[lang][i++].abbreviated = "Apr"; 
		months[lang][i++].abbreviated = "Mei"; 
		months[lang][i++].abbreviated = "Jun"; 
		months[lang][i++].abbreviated = "Jul"; 
		months[lang][i++].abbreviated = "Agust"; 
		months[lang][i++].abbreviated = "Sep"; 
		months[lang][i++].abbreviated = "Okt";
		months[lang][i++].abbreviated = "Nop"; 
		months[lang][i++].abbreviated = "Des"; 
		
		i = 0;

		months[lang][i++].full = "Januari";
		months[lang][i++].full = "Februari";
		months[lang][i++].full = "Maret";
		months[lang][i++].full = "April";
		months[lang][i++].full = "Mei";
		months[lang][i++].full = "Juni";
		months[lang][i++].full = "Juli";
		months[lang][i++].full = "Agustus";
		months[lang][i++].full = "September";
		months[lang][i++].full = "Oktober";
		months[lang][i++].full = "Nopember";
		months[lang][i++].full = "Desember";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Norwegian (15)

		lang = 15;

		// Row 15, reached from low byte 20.
		i = 0;

		weekdays[lang][i++].abbreviated = "s\u00f8";
		weekdays[lang][i++].abbreviated = "ma";
		weekdays[lang][i++].abbreviated = "ti";
		weekdays[lang][i++].abbreviated = "on";
		weekdays[lang][i++].abbreviated = "to";
		weekdays[lang][i++].abbreviated = "fr";
		weekdays[lang][i++].abbreviated = "l\u00f8";

		i = 0;

		weekdays[lang][i++].full = "s\u00f8ndag";
		weekdays[lang][i++].full = "mandag";
		weekdays[lang][i++].full = "tirsdag";
		weekdays[lang][i++].full = "onsdag";
		weekdays[lang][i++].full = "torsdag";
		weekdays[lang][i++].full = "fredag";
		weekdays[lang][i++].full = "l\u00f8rdag";

		i = 0;

		months[lang][i++].abbreviated = "jan"; 
		months[lang][i++].abbreviated = "feb"; 
		months[lang][i++].abbreviated = "mar"; 
		months[lang][i++].abbreviated = "apr"; 
		months[lang][i++].abbreviated = "mai"; 
		months[lang][i++].abbreviated = "jun"; 
		months[lang][i++].abbreviated = "jul"; 
		months[lang][i++].abbreviated = "aug";
		months[lang][i++].abbreviated = "sep";
		months[lang][i++].abbreviated = "okt"; 
		months[lang][i++].abbreviated = "nov"; 
		months[lang][i++].abbreviated = "des"; 

		i = 0;

		months[lang][i++].full = "januar";
		months[lang][i++].full = "februar";
		months[lang][i++].full = "mars";
		months[lang][i++].full = "april";
		months[lang][i++].full = "mai";
		months[lang][i++].full = "juni";
		months[lang][i++].full = "juli";
		months[lang][i++].full = "august";
		months[lang][i++].full = "september";
		months[lang][i++].full = "oktober";
		months[lang][i++].full = "november";
		months[lang][i++].full = "desember";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Polish (16)

		lang = 16;

		// Row 16, reached from low byte 21.
		i = 0;

		weekdays[lang][i++].abbreviated = "N";
		weekdays[lang][i++].abbreviated = "Pn";
		weekdays[lang][i++].abbreviated = "Wt";
		weekdays[lang][i++].abbreviated = "\u015ar";
		weekdays[lang][i++].abbreviated = "Cz";
		weekdays[lang][i++].abbreviated = "Pt";
		weekdays[lang][i++].abbreviated = "So";

		i = 0;

		weekdays[lang][i++].full = "niedziela";
		weekdays[lang][i++].full = "poniedzia\u0142ek";
		weekdays[lang][i++].full = "wtorek";
		weekdays[lang][i++].full = "\u015broda";
		weekdays[lang][i++].full = "czwartek";
		weekdays[lang][i++].full = "pi\u0105tek";
		weekdays[lang][i++].full = "sobota";

		i = 0;

		months[lang][i++].abbreviated = "sty"; 
		months[lang][i++].abbreviated = "lut"; 
		months[lang][i++].abbreviated = "mar"; 
		months[lang][i++].abbreviated = "kwi"; 
		months[lang][i++].abbreviated = "maj"; 
		months[lang][i++].abbreviated = "cze"; 
		months[lang][i++].abbreviated = "lip"; 
		months[lang][i++].abbreviated = "sie"; 
		months[lang][i++].abbreviated = "wrz"; 
		months[lang][i++].abbreviated = "pa\u017a"; 
		months[lang][i++].abbreviated = "lis"; 
		months[lang][i++].abbreviated = "gru"; 

		i = 0;

		months[lang][i++].full = "stycze\u0144";
		months[lang][i++].full = "luty";
		months[lang][i++].full = "marzec";
		months[lang][i++].full = "kwiecie\u0144";
		months[lang][i++].full = "maj";
		months[lang][i++].full = "czerwiec";
		months[lang][i++].full = "lipiec";
		months[lang][i++].full = "sierpie\u0144";
		months[lang][i++].full = "wrzesie\u0144";
		months[lang][i++].full = "pa\u017adziernik";
		months[lang][i++].full = "listopad";
		months[lang][i++].full = "grudzie\u0144";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Brazilian Portuguese (17)

		lang = 17;

		// Row 17, chosen for low byte 22 only when the high byte is 0x04, such as code 1046
		// (0x416).
		i = 0;

		weekdays[lang][i++].abbreviated = "dom";
		weekdays[lang][i++].abbreviated = "seg";
		weekdays[lang][i++].abbreviated = "ter";
		weekdays[lang][i++].abbreviated = "qua";
		weekdays[lang][i++].abbreviated = "qui";
		weekdays[lang][i++].abbreviated = "sex";
		weekdays[lang][i++].abbreviated = "s\u00e1b";

		i = 0;

		weekdays[lang][i++].full = "domingo";
		weekdays[lang][i++].full = "segunda-feira";
		weekdays[lang][i++].full = "ter\u00e7a-feira";
		weekdays[lang][i++].full = "quarta-feira";
		weekdays[lang][i++].full = "quinta-feira";
		weekdays[lang][i++].full = "sexta-feira";
		weekdays[lang][i++].full = "s\u00e1bado";

		i = 0;

		months[lang][i++].abbreviated = "jan";
		months[lang][i++].abbreviated = "fev";
		months[lang][i++].abbreviated = "mar";
		months[lang][i++].abbreviated = "abr";
		months[lang][i++].abbreviated = "mai";
		months[lang][i++].abbreviated = "jun";
		months[lang][i++].abbreviated = "jul";
		months[lang][i++].abbreviated = "ago";
		months[lang][i++].abbreviated = "set";
		months[lang][i++].abbreviated = "out";
		months[lang][i++].abbreviated = "nov";
		months[lang][i++].abbreviated = "dez";

		i = 0;

		months[lang][i++].full = "janeiro";
		months[lang][i++].full = "fevereiro";
		months[lang][i++].full = "mar\u00e7o";
		months[lang][i++].full = "abril";
		months[lang][i++].full = "maio";
		months[lang][i++].full = "junho";
		months[lang][i++].full = "julho";
		months[lang][i++].full = "agosto";
		months[lang][i++].full = "setembro";
		months[lang][i++].full = "outubro";
		months[lang][i++].full = "novembro";
		months[lang][i++].full = "dezembro";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Portuguese (18)

		lang = 18;

		// Row 18, chosen for low byte 22 with any other high byte, such as code 2070 (0x816). It
		// has the same weekday names as row 17 but capitalised month names.
		i = 0;

		weekdays[lang][i++].abbreviated = "dom";
		weekdays[lang][i++].abbreviated = "seg";
		weekdays[lang][i++].abbreviated = "ter";
		weekdays[lang][i++].abbreviated = "qua";
		weekdays[lang][i++].abbreviated = "qui";
		weekdays[lang][i++].abbreviated = "sex";
		weekdays[lang][i++].abbreviated = "s\u00e1b";

		i = 0;

		weekdays[lang][i++].full = "domingo";
		weekdays[lang][i++].full = "segunda-feira";
		weekdays[lang][i++].full = "ter\u00e7a-feira";
		weekdays[lang][i++].full = "quarta-feira";
		weekdays[lang][i++].full = "quinta-feira";
		weekdays[lang][i++].full = "sexta-feira";
		weekdays[lang][i++].full = "s\u00e1bado";

		i = 0;

		months[lang][i++].abbreviated = "Jan";
		months[lang][i++].abbreviated = "Fev";
		months[lang][i++].abbreviated = "Mar";
		months[lang][i++].abbreviated = "Abr";
		months[lang][i++].abbreviated = "Mai";
		months[lang][i++].abbreviated = "Jun";
		months[lang][i++].abbreviated = "Jul";
		months[lang][i++].abbreviated = "Ago";
		months[lang][i++].abbreviated = "Set";
		months[lang][i++].abbreviated = "Out";
		months[lang][i++].abbreviated = "Nov";
		months[lang][i++].abbreviated = "Dez";

		i = 0;

		months[lang][i++].full = "Janeiro";
		months[lang][i++].full = "Fevereiro";
		months[lang][i++].full = "Mar\u00e7o";
		months[lang][i++].full = "Abril";
		months[lang][i++].full = "Maio";
		months[lang][i++].full = "Junho";
		months[lang][i++].full = "Julho";
		months[lang][i++].full = "Agosto";
		months[lang][i++].full = "Setembro";
		months[lang][i++].full = "Outubro";
		months[lang][i++].full = "Novembro";
		months[lang][i++].full = "Dezembro";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Russian (19)

		lang = 19;

		// Row 19, reached from low byte 25.
		i = 0;

		weekdays[lang][i++].abbreviated = "\u0412\u0441";
		weekdays[lang][i++].abbreviated = "\u041f\u043D";
		weekdays[lang][i++].abbreviated = "\u0412\u0442";
		weekdays[lang][i++].abbreviated = "\u0421\u0440";
		weekdays[lang][i++].abbreviated = "\u0427\u0442";
		weekdays[lang][i++].abbreviated = "\u041F\u0442";
		weekdays[lang][i++].abbreviated = "\u0421\u0431";

		i = 0;

		weekdays[lang][i++].full = "\u0432\u043E\u0441\u043A\u0440\u0435\u0441\u0435\u043D\u044C\u0435";
		weekdays[lang][i++].full = "\u043F\u043E\u043D\u0435\u0434\u0435\u043B\u044C\u043D\u0438\u043A";
		weekdays[lang][i++].full = "\u0432\u0442\u043E\u0440\u043D\u0438\u043A";
		weekdays[lang][i++].full = "\u0441\u0440\u0435\u0434\u0430";
		weekdays[lang][i++].full = "\u0447\u0435\u0442\u0432\u0435\u0440\u0433";
		weekdays[lang][i++].full = "\u043F\u044F\u0442\u043D\u0438\u0446\u0430";
		weekdays[lang][i++].full = "\u0441\u0443\u0431\u0431\u043E\u0442\u0430";

		i = 0;

		months[lang][i++].abbreviated = "\u044F\u043D\u0432";
		months[lang][i++].abbreviated = "\u0444\u0435\u0432";
		months[lang][i++].abbreviated = "\u043C\u0430\u0440";
		months[lang][i++].abbreviated = "\u0430\u043F\u0440";
		months[lang][i++].abbreviated = "\u043C\u0430\u0439";
		months[lang][i++].abbreviated = "\u0438\u044E\u043D";
		months[lang][i++].abbreviated = "\u0438\u044E\u043B";
		months[lang][i++].abbreviated = "\u0430\u0432\u0433";
		months[lang][i++].abbreviated = "\u0441\u0435\u043D";
		months[lang][i++].abbreviated = "\u043E\u043A\u0442";
		months[lang][i++].abbreviated = "\u043D\u043E\u044F";
		months[lang][i++].abbreviated = "\u0434\u0435\u043A";

		i = 0;

		months[lang][i++].full = "\u042F\u043D\u0432\u0430\u0440\u044C";
		months[lang][i++].full = "\u0424\u0435\u0432\u0440\u0430\u043B\u044C";
		months[lang][i++].full = "\u041C\u0430\u0440\u0442";
		months[lang][i++].full = "\u0410\u043F\u0440\u0435\u043B\u044C";
		months[lang][i++].full = "\u041C\u0430\u0439";
		months[lang][i++].full = "\u0418\u044E\u043D\u044C";
		months[lang][i++].full = "\u0418\u044E\u043B\u044C";
		months[lang][i++].full = "\u0410\u0432\u0433\u0443\u0441\u0442";
		months[lang][i++].full = "\u0421\u0435\u043D\u0442\u044F\u0431\u0440\u044C";
		months[lang][i++].full = "\u041E\u043A\u0442\u044F\u0431\u0440\u044C";
		months[lang][i++].full = "\u041D\u043E\u044F\u0431\u0440\u044C";
		months[lang][i++].full = "\u0414\u0435\u043A\u0430\u0431\u0440\u044C";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Slovakian (20)

		lang = 20;

		// Row 20, reached from low byte 27. As in row 8, the month abbreviations are Roman
		// numerals.
		i = 0;

		weekdays[lang][i++].abbreviated = "ne";
		weekdays[lang][i++].abbreviated = "po";
		weekdays[lang][i++].abbreviated = "ut";
		weekdays[lang][i++].abbreviated = "st";
		weekdays[lang][i++].abbreviated = "\u0161t";
		weekdays[lang][i++].abbreviated = "pi";
		weekdays[lang][i++].abbreviated = "so";

		i = 0;

		weekdays[lang][i++].full = "nede\u013ea";
		weekdays[lang][i++].full = "pondelok";
		weekdays[lang][i++].full = "utorok";
		weekdays[lang][i++].full = "streda";
		weekdays[lang][i++].full = "\u0161tvrtok";
		weekdays[lang][i++].full = "piatok";
		weekdays[lang][i++].full = "sobota";

		i = 0;

		months[lang][i++].abbreviated = "I";
		months[lang][i++].abbreviated = "II";
		months[lang][i++].abbreviated = "III";
		months[lang][i++].abbreviated = "IV";
		months[lang][i++].abbreviated = "V";
		months[lang][i++].abbreviated = "VI";
		months[lang][i++].abbreviated = "VII";
		months[lang][i++].abbreviated = "VIII";
		months[lang][i++].abbreviated = "IX";
		months[lang][i++].abbreviated = "X";
		months[lang][i++].abbreviated = "XI";
		months[lang][i++].abbreviated = "XII";

		i = 0;

		months[lang][i++].full = "janu\u00e1r";
		months[lang][i++].full = "febru\u00e1r";
		months[lang][i++].full = "marec";
		months[lang][i++].full = "apr\u00edl";
		months[lang][i++].full = "m\u00e1j";
		months[lang][i++].full = "j\u00fan";
		months[lang][i++].full = "j\u00fal";
		months[lang][i++].full = "august";
		months[lang][i++].full = "september";
		months[lang][i++].full = "okt\u00f3ber";
		months[lang][i++].full = "november";
		months[lang][i++].full = "december";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Turkish (21)

		lang = 21;

		// Row 21, reached from low byte 31.
		i = 0;

		weekdays[lang][i++].abbreviated = "Paz";
		weekdays[lang][i++].abbreviated = "Pzt";
		weekdays[lang][i++].abbreviated = "Sal";
		weekdays[lang][i++].abbreviated = "\u00c7ar";
		weekdays[lang][i++].abbreviated = "Per";
		weekdays[lang][i++].abbreviated = "Cum";
		weekdays[lang][i++].abbreviated = "Cmt";

		i = 0;

		weekdays[lang][i++].full = "Pazar";
		weekdays[lang][i++].full = "Pazartesi";
		weekdays[lang][i++].full = "Sal\u0131";
		weekdays[lang][i++].full = "\u00c7ar\u015famba";
		weekdays[lang][i++].full = "Per\u015fembe";
		weekdays[lang][i++].full = "Cuma";
		weekdays[lang][i++].full = "Cumartesi";

		i = 0;

		months[lang][i++].abbreviated = "Oca";
		months[lang][i++].abbreviated = "\u015eub";
		months[lang][i++].abbreviated = "Mar";
		months[lang][i++].abbreviated = "Nis";
		months[lang][i++].abbreviated = "May";
		months[lang][i++].abbreviated = "Haz";
		months[lang][i++].abbreviated = "Tem";
		months[lang][i++].abbreviated = "A\u011fu";
		months[lang][i++].abbreviated = "Eyl";
		months[lang][i++].abbreviated = "Eki";
		months[lang][i++].abbreviated = "Kas";
		months[lang][i++].abbreviated = "Ara";

		i = 0;

		months[lang][i++].full = "Ocak";
		months[lang][i++].full = "\u015eubat";
		months[lang][i++].full = "Mart";
		months[lang][i++].full = "Nisan";
		months[lang][i++].full = "May\u0131s";
		months[lang][i++].full = "Haziran";
		months[lang][i++].full = "Temmuz";
		months[lang][i++].full = "A\u011fustos";
		months[lang][i++].full = "Eyl\u00fcl";
		months[lang][i++].full = "Ekim";
		months[lang][i++].full = "Kas\u0131m";
		months[lang][i++].full = "Aral\u0131k";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Romanian (22)

		lang = 22;

		// Row 22, reached from low byte 24.
		i = 0;

		weekdays[lang][i++].abbreviated = "D";
		weekdays[lang][i++].abbreviated = "L";
		weekdays[lang][i++].abbreviated = "Ma";
		weekdays[lang][i++].abbreviated = "Mi";
		weekdays[lang][i++].abbreviated = "J";
		weekdays[lang][i++].abbreviated = "V";
		weekdays[lang][i++].abbreviated = "S";

		i = 0;

		weekdays[lang][i++].full = "duminic\u0103";
		weekdays[lang][i++].full = "luni";
		weekdays[lang][i++].full = "mar\u021bi";
		weekdays[lang][i++].full = "miercuri";
		weekdays[lang][i++].full = "joi";
		weekdays[lang][i++].full = "vineri";
		weekdays[lang][i++].full = "s\u00e2mb\u0103t\u0103";

		i = 0;

		months[lang][i++].abbreviated = "ian.";
		months[lang][i++].abbreviated = "feb.";
		months[lang][i++].abbreviated = "mar.";
		months[lang][i++].abbreviated = "apr.";
		months[lang][i++].abbreviated = "mai.";
		months[lang][i++].abbreviated = "iun.";
		months[lang][i++].abbreviated = "iul.";
		months[lang][i++].abbreviated = "aug.";
		months[lang][i++].abbreviated = "sep.";
		months[lang][i++].abbreviated = "oct.";
		months[lang][i++].abbreviated = "nov.";
		months[lang][i++].abbreviated = "dec.";

		i = 0;

		months[lang][i++].full = "ianuarie";
		months[lang][i++].full = "februarie";
		months[lang][i++].full = "martie";
		months[lang][i++].full = "aprilie";
		months[lang][i++].full = "mai";
		months[lang][i++].full = "iunie";
		months[lang][i++].full = "iulie";
		months[lang][i++].full = "august";
		months[lang][i++].full = "septembrie";
		months[lang][i++].full = "octombrie";
		months[lang][i++].full = "noiembrie";
		months[lang][i++].full = "decembrie";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Japanese (24)

		lang = 24;

		// Row 24, reached from low byte 17. It is filled before row 23, but the rows are
		// independent, so the order of these two blocks does not matter.
		i = 0;

		weekdays[lang][i++].abbreviated = "\u65E5"; 
		weekdays[lang][i++].abbreviated = "\u6708";
		weekdays[lang][i++].abbreviated = "\u706B";
		weekdays[lang][i++].abbreviated = "\u6C34";
		weekdays[lang][i++].abbreviated = "\u6728";
		weekdays[lang][i++].abbreviated = "\u91D1";
		weekdays[lang][i++].abbreviated = "\u571F";

		i = 0;

		weekdays[lang][i++].full = "\u65E5\u66DC\u65E5";
		weekdays[lang][i++].full = "\u6708\u66DC\u65E5";
		weekdays[lang][i++].full = "\u706B\u66DC\u65E5";
		weekdays[lang][i++].full = "\u6C34\u66DC\u65E5";
		weekdays[lang][i++].full = "\u6728\u66DC\u65E5";
		weekdays[lang][i++].full = "\u91D1\u66DC\u65E5";
		weekdays[lang][i++].full = "\u571F\u66DC\u65E5";

		i = 0;

		// Numeric month abbreviations. oneChar comes from the full names below, so January,
		// October, November and December all get "1".
		months[lang][i++].abbreviated = "1";
		months[lang][i++].abbreviated = "2";
		months[lang][i++].abbreviated = "3";
		months[lang][i++].abbreviated = "4";
		months[lang][i++].abbreviated = "5";
		months[lang][i++].abbreviated = "6";
		months[lang][i++].abbreviated = "7";
		months[lang][i++].abbreviated = "8";
		months[lang][i++].abbreviated = "9";
		months[lang][i++].abbreviated = "10";
		months[lang][i++].abbreviated = "11";
		months[lang][i++].abbreviated = "12";

		i = 0;

		months[lang][i++].full = "1\u6708";
		months[lang][i++].full = "2\u6708";
		months[lang][i++].full = "3\u6708";
		months[lang][i++].full = "4\u6708";
		months[lang][i++].full = "5\u6708";
		months[lang][i++].full = "6\u6708";
		months[lang][i++].full = "7\u6708";
		months[lang][i++].full = "8\u6708";
		months[lang][i++].full = "9\u6708";
		months[lang][i++].full = "10\u6708";
		months[lang][i++].full = "11\u6708";
		months[lang][i++].full = "12\u6708";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Korean (23)

		lang = 23;

		// Row 23, reached from low byte 18. Its month full names also begin with digits, so
		// oneChar repeats "1" for four months.
		i = 0;

		weekdays[lang][i++].abbreviated = "\uc77c";
		weekdays[lang][i++].abbreviated = "\uc6d4";
		weekdays[lang][i++].abbreviated = "\ud654";
		weekdays[lang][i++].abbreviated = "\uc218";
		weekdays[lang][i++].abbreviated = "\ubaa9";
		weekdays[lang][i++].abbreviated = "\uae08";
		weekdays[lang][i++].abbreviated = "\ud1a0";

		i = 0;

		weekdays[lang][i++].full = "\uc77c\uc694\uc77c";
		weekdays[lang][i++].full = "\uc6d4\uc694\uc77c";
		weekdays[lang][i++].full = "\ud654\uc694\uc77c";
		weekdays[lang][i++].full = "\uc218\uc694\uc77c";
		weekdays[lang][i++].full = "\ubaa9\uc694\uc77c";
		weekdays[lang][i++].full = "\uae08\uc694\uc77c";
		weekdays[lang][i++].full = "\ud1a0\uc694\uc77c";

		i = 0;

		months[lang][i++].abbreviated = "1";
		months[lang][i++].abbreviated = "2";
		months[lang][i++].abbreviated = "3";
		months[lang][i++].abbreviated = "4";
		months[lang][i++].abbreviated = "5";
		months[lang][i++].abbreviated = "6";
		months[lang][i++].abbreviated = "7";
		months[lang][i++].abbreviated = "8";
		months[lang][i++].abbreviated = "9";
		months[lang][i++].abbreviated = "10";
		months[lang][i++].abbreviated = "11";
		months[lang][i++].abbreviated = "12";

		i = 0;

		months[lang][i++].full = "1\uc6d4";
		months[lang][i++].full = "2\uc6d4";
		months[lang][i++].full = "3\uc6d4";
		months[lang][i++].full = "4\uc6d4";
		months[lang][i++].full = "5\uc6d4";
		months[lang][i++].full = "6\uc6d4";
		months[lang][i++].full = "7\uc6d4";
		months[lang][i++].full = "8\uc6d4";
		months[lang][i++].full = "9\uc6d4";
		months[lang][i++].full = "10\uc6d4";
		months[lang][i++].full = "11\uc6d4";
		months[lang][i++].full = "12\uc6d4";
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Traditional Chinese (25)

		lang = 25;

		// Row 25, reached from low byte 4 when the high byte is 0x08, such as code 2052 (0x804).
		i = 0;

		weekdays[lang][i++].abbreviated = "\u65E5";
		weekdays[lang][i++].abbreviated = "\u4E00";
		weekdays[lang][i++].abbreviated = "\u4E8C";
		weekdays[lang][i++].abbreviated = "\u4E09";
		weekdays[lang][i++].abbreviated = "\u56DB";
		weekdays[lang][i++].abbreviated = "\u4E94";
		weekdays[lang][i++].abbreviated = "\u516D";

		i = 0;

		weekdays[lang][i++].full = "\u661F\u671F\u65E5";
		weekdays[lang][i++].full = "\u661F\u671F\u4E00";
		weekdays[lang][i++].full = "\u661F\u671F\u4E8C";
		weekdays[lang][i++].full = "\u661F\u671F\u4E09";
		weekdays[lang][i++].full = "\u661F\u671F\u56DB";
		weekdays[lang][i++].full = "\u661F\u671F\u4E94";
		weekdays[lang][i++].full = "\u661F\u671F\u516D";

		i = 0;

		months[lang][i++].abbreviated = "\u4E00\u6708";
		months[lang][i++].abbreviated = "\u4E8C\u6708";
		months[lang][i++].abbreviated = "\u4E09\u6708";
		months[lang][i++].abbreviated = "\u56DB\u6708";
		months[lang][i++].abbreviated = "\u4E94\u6708";
		months[lang][i++].abbreviated = "\u516D\u6708";
		months[lang][i++].abbreviated = "\u4E03\u6708";
		months[lang][i++].abbreviated = "\u516B\u6708";
		months[lang][i++].abbreviated = "\u4E5D\u6708";
		months[lang][i++].abbreviated = "\u5341\u6708";
		months[lang][i++].abbreviated = "\u5341\u4E00\u6708";
		months[lang][i++].abbreviated = "\u5341\u4E8C\u6708";

		i = 0;

		// Full month names are the same as the abbreviated ones
		months[lang][i].full = months[lang][i++].abbreviated;
		// In each line the left-hand array element is evaluated first with the old i, then i++ on
		// the right reads that same slot and advances. As a result full and abbreviated hold the
		// same String object.
		months[lang][i].full = months[lang][i++].abbreviated;
		months[lang][i].full = months[lang][i++].abbreviated;
		months[lang][i].full = months[lang][i++].abbreviated;
		months[lang][i].full = months[lang][i++].abbreviated;
		months[lang][i].full = months[lang][i++].abbreviated;
		months[lang][i].full = months[lang][i++].abbreviated;
		months[lang][i].full = months[lang][i++].abbreviated;
		months[lang][i].full = months[lang][i++].abbreviated;
		months[lang][i].full = months[lang][i++].abbreviated;
		months[lang][i].full = months[lang][i++].abbreviated;
		months[lang][i].full = months[lang][i++].abbreviated;
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Locales that copy from other locales

		// (26) uses the full Traditional Chinese (25) names for both forms

		lang = 26;

		// Both weekday loops copy row 25's full names, so row 26's abbreviations equal its full
		// names. These loops must run after row 25 is filled, or they would copy nulls.
		for (i = 0; i < 7; i = i + 1) {
			weekdays[lang][i].abbreviated = weekdays[25][i].full;
		}
		for (i = 0; i < 7; i = i + 1) {
			weekdays[lang][i].full = weekdays[25][i].full;
		}
		for (i = 0; i < 12; i = i + 1) {
			months[lang][i].abbreviated = months[25][i].full;
		}
		for (i = 0; i < 12; i = i + 1) {
			months[lang][i].full = months[25][i].full;
		}
		
		// Row 26 needs its own derivation because the loop for row 25 only touched row 25's Month
		// objects.
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);
		
		// Every one of the 27 rows falls into some case, so no ampm entry keeps null fields. Rows
		// not listed, including row 0, get the uppercase defaults.
		for (i = 0; i < 27; i++) {
			
			switch (i) {
			
			// Greek AM/PM, 12
			case 12:
				ampm[i].timeAM = GREEK_AM;
				ampm[i].timePM = GREEK_PM;
				ampm[i].timeA = GREEK_AM;
				ampm[i].timeP = GREEK_PM;
				break;
			
			// Hungarian AM/PM, 13
			case 13:
				ampm[i].timeAM = HUNGARIAN_AM;
				ampm[i].timePM = HUNGARIAN_PM;
				ampm[i].timeA = HUNGARIAN_AM;
				ampm[i].timeP = HUNGARIAN_PM;
				break;
			
			// Korean AM/PM, 23
			case 23:
				// The short markers reuse the long ones, so a one-letter request still returns the
				// full marker.
				ampm[i].timeAM = "\uc624\uc804";
				ampm[i].timePM = "\uc624\ud6c4";
				ampm[i].timeA = ampm[i].timeAM;
				ampm[i].timeP = ampm[i].timePM;
				break;
			
			// Japanese AM/PM, 24
			case 24:
				ampm[i].timeAM = "\u5348\u524D";
				ampm[i].timePM = "\u5348\u5F8C";
				ampm[i].timeA = ampm[i].timeAM;
				ampm[i].timeP = ampm[i].timePM;
				break;

			// Traditional Chinese AM/PM, 25
			case 25: 	
			// Rows 25 and 26 share the same pair for both long and short markers.
			case 26:
				ampm[i].timeAM = CHINESE_AM;
				ampm[i].timePM = CHINESE_PM;
				ampm[i].timeA = CHINESE_AM;
				ampm[i].timeP = CHINESE_PM;
				break;
				
			// Rows 11 and 2 use the lowercase dotted forms, so their short markers are "a." and
			// "p.".
			case 11: // Galician
			case 2:  // Spanish
				ampm[i].timeAM = SMALL_AM;
				ampm[i].timePM = SMALL_PM;
				ampm[i].timeA = SMALL_A;
				ampm[i].timeP = SMALL_P;
				break;
				
			// Afrikaans
			case 5:
				// Mixes the uppercase "AM" with lowercase SMALL_NM for the afternoon, and uses the
				// same strings for the short forms.
				ampm[i].timeAM = BIG_AM;
				ampm[i].timePM = SMALL_NM;
				ampm[i].timeA = BIG_AM;
				ampm[i].timeP = SMALL_NM;
				break;
				
			// Czech AM/PM, 8
			case 8:
				// Same string for long and short markers, like rows 12 and 13.
				ampm[i].timeAM = CZECH_AM;
				ampm[i].timePM = CZECH_PM;
				ampm[i].timeA = CZECH_AM;
				ampm[i].timeP = CZECH_PM;
				break;
			
			// Default AM/PM - English and everything else
			default:
				// Covers row 0 and every row without a case above: 1, 3, 4, 6, 7, 9, 10 and 14
				// through 22.
				ampm[i].timeAM = BIG_AM;
				ampm[i].timePM = BIG_PM;
				ampm[i].timeA = BIG_A;
				ampm[i].timeP = BIG_P;
				break;
			}
		}		
	}

	/**
	 * Maps a language tag such as "en-gb" to a locale index.
	 * Unrecognised tags map to 0.
	 */
	public static int parseLocale(String loc) {
		// idx starts at 0, so a tag that matches nothing, including an empty string, returns
		// LOCALE_EN_US. loc must be non-null, because toLowerCase is called on it directly.
		int idx = 0;
		// Lower-casing first makes every comparison case-insensitive: "EN-GB" and "en-GB" both
		// give 1.
		String locs = loc.toLowerCase();
		
		// The five largest groups match only the bare code or the code plus a hyphen, so an
		// unlisted region picks the group's base index. English leaves idx at 0 rather than
		// setting it; for example "en-us" and "en-xx" both give 0.
		if (locs.equals("en") || locs.startsWith("en-")) {
			if (locs.equals("en-gb")) idx = 1;
			else if (locs.equals("en-au")) idx = 2;
			else if (locs.equals("en-ca")) idx = 3;
			else if (locs.equals("en-nz")) idx = 4;
			else if (locs.equals("en-ie")) idx = 5;
			else if (locs.equals("en-za")) idx = 6;
			else if (locs.equals("en-029")) idx = 7;
			else if (locs.equals("en-ph")) idx = 8;
			// Any other English variant keeps the base index 0
		} else if (locs.equals("fr") || locs.startsWith("fr-")) {
			// French tags not listed, including "fr-fr" and bare "fr", fall to the else and get 9.
			if (locs.equals("fr-be")) idx = 10;
			else if (locs.equals("fr-ca")) idx = 11;
			else if (locs.equals("fr-lu")) idx = 12;
			else if (locs.equals("fr-mc")) idx = 13;
			else if (locs.equals("fr-ch")) idx = 14;
			else idx = 9;
		} else if (locs.equals("it") || locs.startsWith("it-")) {
			// Only "it-ch" is distinct; every other Italian tag gives 15.
			if (locs.equals("it-ch")) idx = 16;
			else idx = 15;
		} else if (locs.equals("de") || locs.startsWith("de-")) {
			// "de-de", bare "de" and unknown German regions all give 17.
			if (locs.equals("de-at")) idx = 18;
			else if (locs.equals("de-li")) idx = 19;
			else if (locs.equals("de-lu")) idx = 20;
			else if (locs.equals("de-ch")) idx = 21;
			else idx = 17;
		} else if (locs.equals("es") || locs.startsWith("es-")) {
			// Seven regions are listed. "es-es", bare "es" and every other Spanish tag give 22.
			if (locs.equals("es-ar")) idx = 23;
			else if (locs.equals("es-cl")) idx = 24;
			else if (locs.equals("es-co")) idx = 25;
			else if (locs.equals("es-ec")) idx = 26;
			else if (locs.equals("es-sv")) idx = 27;
			else if (locs.equals("es-mx")) idx = 28;
			else if (locs.equals("es-pr")) idx = 29;
			else idx = 22;
		} else if (locs.startsWith("af")) idx = 30;
		else if (locs.startsWith("eu")) idx = 31;
		else if (locs.startsWith("ca")) idx = 32;
		else if (locs.startsWith("cs")) idx = 33;
		else if (locs.startsWith("da")) idx = 34;
		else if (locs.startsWith("nl")) {
			// The remaining languages match by prefix alone with no hyphen check, so any tag that
			// begins with these letters is caught: "nl-nl" and "nlx" both give 36. Only "nl-be" is
			// singled out.
			if (locs.equals("nl-be")) idx = 35;
			else idx = 36;
		} else if (locs.startsWith("gl")) idx = 37;
		else if (locs.startsWith("el")) idx = 38;
		else if (locs.startsWith("hu")) idx = 39;
		else if (locs.startsWith("id")) idx = 40;
		else if (locs.startsWith("nb")) idx = 41;
		else if (locs.startsWith("nn")) idx = 42;
		else if (locs.startsWith("pl")) idx = 43;
		else if (locs.startsWith("pt")) {
			// Prefix match as well: "pt-br" gives 44, while "pt", "pt-pt" and anything else
			// starting with pt gives 45.
			if (locs.equals("pt-br")) idx = 44;
			else idx = 45;
		}
		else if (locs.startsWith("ru")) idx = 46;
		else if (locs.startsWith("sk")) idx = 47;
		else if (locs.startsWith("tr")) idx = 48;
		else if (locs.startsWith("ro")) idx = 49;
		else if (locs.startsWith("ko")) idx = 51;
		else if (locs.startsWith("ja")) idx = 50;
		else if (locs.startsWith("zh")) {
			// Four regions are named. "zh-tw", bare "zh" and any other tag starting with zh give
			// 56.
			if (locs.equals("zh-hk")) idx = 52;
			else if (locs.equals("zh-mo")) idx = 53;
			else if (locs.equals("zh-cn")) idx = 54;
			else if (locs.equals("zh-sg")) idx = 55;
			else idx = 56; // zh-tw and all other Chinese variants
		}
		// The result is always in 0-56 and is meant to be passed to loadLocaleBasedDefaults.
		return idx;
	}

	/**
	 * Order matters. loadBasicLocaleData sets defaultCurrency, which loadCurrencyFlags,
	 * getCurrencySymbol and later countryCodes lookups read, so running the later steps first
	 * would use the previous locale's currency. Example: loc 17 sets defaultCurrency 36, so
	 * currencyFlags[0] and [1] both become 6.
	 */
	public static void loadLocaleBasedDefaults(int loc) {
		// No range check is made. A value outside 0-56 reaches the default branches of both locale
		// switches and behaves like LOCALE_EN_US.
		locale = loc;
		loadBasicLocaleData();
		loadCurrencyFlags(defaultCurrency);
		loadCountryCodes();

		// Slot 1 (CURRENCY_DEFAULT) gets the default currency's symbol. If that currency's name
		// has no space, getCurrencySymbol returns currencyNames[1] itself, so the slot keeps its
		// old value.
		currencyNames[1] = getCurrencySymbol(defaultCurrency);
		
		// Set date format strings and the like:
		intrinsicFormats = getIntrinsicFormats(locale);

	}
	
	/**
	 * Turns the current LOCALE_ index into separators, date order, clock style and default
	 * currency with one setBasicData call per case, then derives argumentSeparator. Example:
	 * locale 17 gives thousand '.', decimal ',', hint 1, date separator '.', time ':', 24-hour and
	 * currency 36, and so argument separator ';'.
	 */
	private static void loadBasicLocaleData() {
		final char com = ',';
		final char per = '.';
		final char esl = '/';
		final char ddt = '-';
		final char spa = (char)160; // non-breaking space
		final char quo = '\'';
		final char cln = ':';
		
		// Arguments: thousand sep, decimal sep, date order hint, date sep, time sep, 24-hour time, default currency
		switch (locale) {
		// In each call the hint argument is an XLS_DOI_ value and the last argument is a CURRENCY_
		// id. Locale 0 and any unlisted value take the default case.
		case 1: setBasicData(com,per,1, esl,cln, true, 17); break; // en-gb
		case 2: setBasicData(com,per,1, esl,cln, false, 3); break; // en-au
		case 3: setBasicData(com,per,1, esl,cln, false, 4); break; // en-ca
		case 4: setBasicData(com,per,1, esl,cln, false, 6); break; // en-nz
		case 5: setBasicData(com,per,1, esl,cln, true, 26); break; // en-ie
		case 6: setBasicData(com,per,2, esl,cln, false, 66); break; // en-za
		case 7: setBasicData(com,per,0, esl,cln, false, 5); break; // en-029
		case 8: setBasicData(com,per,0, esl,cln, false, 64); break; // en-ph
		case 9: setBasicData(spa,com,1, esl,cln, true, 31); break; // fr
		case 10: setBasicData(per,com,1, esl,cln, true, 30); break; // fr-be
		case 11: setBasicData(spa,com,2, ddt,cln, true, 8); break; // fr-ca
		case 12: setBasicData(spa,com,1, esl,cln, true, 32); break; // fr-lu
		case 13: setBasicData(spa,com,1, esl,cln, true, 33); break; // fr-mc
		// The cases with an apostrophe for thousands (14, 16, 19, 21) use '.' as decimal
		// separator, so they keep ',' as the argument separator.
		case 14: setBasicData(quo,per,1, per,cln, true, 70); break; // fr-ch
		// Locale 15 is the only case with '.' as time separator, and it also uses '.' for
		// thousands, so the two share a character.
		case 15: setBasicData(per,com,1, esl,per, true, 39); break; // it
		case 16: setBasicData(quo,per,1, per,cln, true, 72); break; // it-ch
		case 17: setBasicData(per,com,1, per,cln, true, 36); break; // de
		case 18: setBasicData(per,com,1, per,cln, true, 35); break; // de-at
		case 19: setBasicData(quo,per,1, per,cln, true, 47); break; // de-li
		case 20: setBasicData(per,com,1, per,cln, true, 37); break; // de-lu
		case 21: setBasicData(quo,per,1, per,cln, true, 71); break; // de-ch
		case 22: setBasicData(per,com,1, esl,cln, true, 44); break; // es
		case 23: setBasicData(per,com,1, esl,cln, false, 10); break; // es-ar
		case 24: setBasicData(per,com,1, ddt,cln, true, 11); break; // es-cl
		case 25: setBasicData(per,com,1, esl,cln, false, 12); break; // es-co
		case 26: setBasicData(per,com,1, esl,cln, true, 13); break; // es-ec
		case 27: setBasicData(com,per,1, esl,cln, false, 14); break; // es-sv
		case 28: setBasicData(com,per,1, esl,cln, false, 15); break; // es-mx
		case 29: setBasicData(com,per,1, esl,cln, false, 16); break; // es-pr
		case 30: setBasicData(com,per,2, esl,cln, false, 65); break; // af
		case 31: setBasicData(per,com,2, esl,cln, true, 22); break; // eu
		case 32: setBasicData(per,com,1, esl,cln, true, 23); break; // ca
		case 33: setBasicData(spa,com,1, per,cln, true, 50); break; // cs
		case 34: setBasicData(per,com,1, ddt,cln, true, 51); break; // da
		case 35: setBasicData(per,com,1, esl,cln, true, 24); break; // nl-be
		case 36: setBasicData(per,com,1, ddt,cln, true, 25); break; // nl
		case 37: setBasicData(per,com,1, esl,cln, true, 34); break; // gl
		case 38: setBasicData(per,com,1, esl,cln, false, 38); break; // el
		case 39: setBasicData(spa,com,2, per,cln, true, 48); break; // hu
		case 40: setBasicData(per,com,1, esl,cln, true, 69); break; // id
		case 41: setBasicData(spa,com,1, per,cln, true, 54); break; // nb
		case 42: setBasicData(spa,com,1, per,cln, true, 55); break; // nn
		case 43: setBasicData(spa,com,2, ddt,cln, true, 76); break; // pl
		case 44: setBasicData(per,com,1, esl,cln, true, 68); break; // pt-br
		case 45: setBasicData(per,com,1, ddt,cln, true, 40); break; // pt
		case 46: setBasicData(spa,com,1, per,cln, true, 77); break; // ru
		case 47: setBasicData(spa,com,1, per,cln, true, 74); break; // sk
		case 48: setBasicData(per,com,1, per,cln, true, 75); break; // tr
		case 49: setBasicData(per,com,1, per,cln, true, 58); break; // ro
		case 50: setBasicData(com,per,2, esl,cln, true, 19); break; // ja
		case 51: setBasicData(com,per,2, ddt,cln, false, 21); break; // ko
		case 52: setBasicData(com,per,1, esl,cln, true, 49); break; // zh-hk
		case 53: setBasicData(com,per,1, esl,cln, true, 63); break; // zh-mo
		case 54: setBasicData(com,per,2, ddt,cln, true, 20); break; // zh-cn
		case 55: setBasicData(com,per,1, esl,cln, false, 2); break; // zh-sg
		case 56: setBasicData(com,per,2, esl,cln, false, 62); break; // zh-tw and other Chinese
		default: setBasicData(com,per,0, esl,cln, false, 7); break; // en and unrecognised
		}

		// Function arguments use ';' where ',' is the decimal separator
		if (decimalSeparator == ',') {
				// Reached by every case whose second argument is ',': locales 9-13, 15, 17, 18,
				// 20, 22-26 and 31-49.
				argumentSeparator = ';';
		} else {
				argumentSeparator = ',';
		}

	}

	/**
	 * Copies its arguments into the shared fields. The parameters come thousand before decimal,
	 * and both are chars, so swapping them still compiles and silently inverts the separators.
	 * argumentSeparator is left alone here; the caller recomputes it.
	 */
	private static void setBasicData(char thousandSep, char radixOrDecimalSep,
			int shortDateStart, char shortDateSepChar, char timeSepChar,
			boolean use24Hour, int currencyId) {
		thousandSeparator = thousandSep;
		decimalSeparator = radixOrDecimalSep;
		dateOrderHint = shortDateStart;
		dateSeparator = shortDateSepChar;
		timeSeparator = timeSepChar;
		defaultCurrency = currencyId;

		timeFormat24 = use24Hour;
	}
	
	/**
	 * Rewrites the whole 78-entry table on every call, then points entries 0 and 1 at the default
	 * currency's flags. defaultCurr must be 0-77, or the final reads throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void loadCurrencyFlags(int defaultCurr) {
		currencyFlags[0] = 0;
		currencyFlags[1] = 0;
		// Values are OR-ed CURRENCY_FLAG_ bits: 1 is PAREN_NEG, 3 is PAREN_NEG |
		// SYMBOL_NEEDS_SPACE, 18 is OPT_TRAILING_NEG | SYMBOL_NEEDS_SPACE, and 4 is SYMBOL_AT_END.
		currencyFlags[2] = 1;
		currencyFlags[3] = 0;
		currencyFlags[4] = 0;
		currencyFlags[5] = 0;
		currencyFlags[6] = 0;
		currencyFlags[7] = 1;
		currencyFlags[8] = 7;
		currencyFlags[9] = 1;
		currencyFlags[10] = 10;
		currencyFlags[11] = 2;
		currencyFlags[12] = 3;
		currencyFlags[13] = 3;
		currencyFlags[14] = 1;
		currencyFlags[15] = 0;
		currencyFlags[16] = 3;
		currencyFlags[17] = 0;
		currencyFlags[18] = 0;
		currencyFlags[19] = 0;
		// Entries 20 and 21 are written out of index order. Every slot from 0 to 77 is still
		// assigned exactly once before the two final overwrites.
		currencyFlags[21] = 0;
		currencyFlags[20] = 8;
		currencyFlags[22] = 6;
		currencyFlags[23] = 6;
		currencyFlags[24] = 6;
		currencyFlags[25] = 18;
		currencyFlags[26] = 0;
		currencyFlags[27] = 3;
		currencyFlags[28] = 7;
		currencyFlags[29] = 6;
		currencyFlags[30] = 6;
		currencyFlags[31] = 6;
		currencyFlags[32] = 6;
		currencyFlags[33] = 6;
		currencyFlags[34] = 2;
		currencyFlags[35] = 2;
		currencyFlags[36] = 6;
		currencyFlags[37] = 6;
		currencyFlags[38] = 6;
		currencyFlags[39] = 2;
		currencyFlags[40] = 6;
		currencyFlags[41] = 6;
		currencyFlags[42] = 6;
		currencyFlags[43] = 6;
		currencyFlags[44] = 6;
		currencyFlags[45] = 6;
		currencyFlags[46] = 6;
		currencyFlags[47] = 10;
		currencyFlags[48] = 6;
		currencyFlags[49] = 1;
		currencyFlags[50] = 6;
		currencyFlags[51] = 10;
		currencyFlags[52] = 6;
		currencyFlags[53] = 10;
		currencyFlags[54] = 10;
		currencyFlags[55] = 10;
		currencyFlags[56] = 6;
		currencyFlags[57] = 6;
		currencyFlags[58] = 6;
		currencyFlags[59] = 0;
		currencyFlags[60] = 2;
		currencyFlags[61] = 6;
		currencyFlags[62] = 0;
		currencyFlags[63] = 1;
		currencyFlags[64] = 1;
		currencyFlags[65] = 10;
		currencyFlags[66] = 10;
		currencyFlags[67] = 1;
		currencyFlags[68] = 3;
		currencyFlags[69] = 0;
		currencyFlags[70] = 10;
		currencyFlags[71] = 10;
		currencyFlags[72] = 10;
		currencyFlags[73] = 6;
		currencyFlags[74] = 6;
		currencyFlags[75] = 6;
		currencyFlags[76] = 6;
		currencyFlags[77] = 4;

		// Entries 0 and 1 take the flags of the default currency:
		currencyFlags[0] = currencyFlags[defaultCurr];
		// Runs after the full table is written, so the copy reads the fixed value. Example:
		// defaultCurr 51 has 10, which lands in both slots. If defaultCurr is 0 or 1, both slots
		// stay 0.
		currencyFlags[1] = currencyFlags[defaultCurr];	
	}

	/**
	 * Fills the integer code for each currency id, using the same index as currencyNames and
	 * currencyFlags. getAMPM and getIndexFromCountryCode read countryCodes[defaultCurrency] to
	 * turn locale 0 or an unknown code into a language row. Until this runs, every entry is 0.
	 */
	private static void loadCountryCodes() {
		// Ids 0 and 1 have no code of their own. -1 & 0xFF is 255, which getIndexFromCountryCode
		// does not recognise, so with a default currency of 0 or 1 any unknown lookup ends at row
		// 0.
		countryCodes[0] = -1;
		countryCodes[1] = -1;
		countryCodes[2] = 4100;
		countryCodes[3] = 3081;
		countryCodes[4] = 4105;
		countryCodes[5] = 9225;
		countryCodes[6] = 5129;
		countryCodes[7] = 1033;
		countryCodes[8] = 3084;
		countryCodes[9] = 2110;
		countryCodes[10] = 11274;
		countryCodes[11] = 13322;
		countryCodes[12] = 9226;
		countryCodes[13] = 12298;
		countryCodes[14] = 17418;
		countryCodes[15] = 2058;
		countryCodes[16] = 20490;
		countryCodes[17] = 2057;
		countryCodes[18] = 1106;
		countryCodes[19] = 1041;
		countryCodes[21] = 1042;
		countryCodes[20] = 2052;
		countryCodes[22] = 1069;
		countryCodes[23] = 1027;
		countryCodes[24] = 2067;
		countryCodes[25] = 1043;
		countryCodes[26] = 6153;
		// Entries 27 and 28 hold 2 and 1, whose low bytes match no case in
		// getIndexFromCountryCode. When one of them is the default currency's code, fallback
		// lookups miss twice and return row 0.
		countryCodes[27] = 2;
		countryCodes[28] = 1;
		countryCodes[29] = 1035;
		countryCodes[30] = 2060;
		countryCodes[31] = 1036;
		countryCodes[32] = 5132;
		countryCodes[33] = 6156;
		countryCodes[34] = 1110;
		countryCodes[35] = 3079;
		countryCodes[36] = 1031;
		countryCodes[37] = 4103;
		countryCodes[38] = 1032;
		countryCodes[39] = 1040;
		countryCodes[40] = 2070;
		countryCodes[41] = 9275;
		countryCodes[42] = 3131;
		countryCodes[43] = 8251;
		countryCodes[44] = 3082;
		countryCodes[45] = 1034;
		countryCodes[46] = 2077;
		countryCodes[47] = 5127;
		countryCodes[48] = 1038;
		countryCodes[49] = 3076;
		countryCodes[50] = 1029;
		countryCodes[51] = 1030;
		countryCodes[52] = 1061;
		countryCodes[53] = 1080;
		countryCodes[54] = 1044;
		countryCodes[55] = 2068;
		countryCodes[56] = 1053;
		countryCodes[57] = 1039;
		countryCodes[58] = 1048;
		countryCodes[59] = 1082;
		countryCodes[60] = 1062;
		countryCodes[61] = 1063;
		countryCodes[62] = 1028;
		countryCodes[63] = 5124;
		countryCodes[64] = 13321;
		countryCodes[65] = 1078;
		countryCodes[66] = 7177;
		countryCodes[67] = 1086;
		countryCodes[68] = 1046;
		countryCodes[69] = 1057;
		countryCodes[70] = 4108;
		countryCodes[71] = 2055;
		countryCodes[72] = 2064;
		countryCodes[73] = 1060;
		countryCodes[74] = 1051;
		countryCodes[75] = 1055;
		countryCodes[76] = 1045;
		countryCodes[77] = 1049;
	}


    /**
     * Builds the table of built-in number and date format strings for a locale index,
     * and fills in the currency and accounting entries.
     */
    public static char[][] getIntrinsicFormats(int localeID) {
        // Builds a new 21-slot table on each call. The branches fill only slots 4-9, 19 and 20;
        // slot 10 joins 4 and 8, and the currency and accounting slots come from NumberFormat
        // afterwards. Locale 0, locale 8 and any unlisted index take the final else branch.
        char[][] formatstrings;
        formatstrings = new char[21][];

        // In these format codes a backslash makes the next character literal and double quotes
        // wrap literal text, so dd\-mmm\-yy prints day, '-', month abbreviation, '-', year. In
        // every branch the field order of slot 4 matches the dateOrderHint loadBasicLocaleData
        // gives that locale; keep the two in step when editing.
        if (localeID == 1 || localeID == 5) {
            // toCharArray returns a new array on each call, so each table built here has arrays of
            // its own, separate from tables built by other calls.
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("dd\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("dd\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            formatstrings[19] = new String("dd\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("hh:mm:ss").toCharArray();
        } else if (localeID == 2 || localeID == 4) {
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("d\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("d\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("dddd\\,\\ d\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("h:mm:ss\\ AM/PM").toCharArray();
        } else if (localeID == 3) {
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("dd\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("dd\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("mmmm\\ d\\,\\ yyyy").toCharArray();
            formatstrings[20] = new String("h:mm:ss\\ AM/PM").toCharArray();
        } else if (localeID == 6) {
            // Year-first short date, matching hint 2 for locale 6. The same holds for locales 11,
            // 30, 31, 39, 43, 50, 51, 54 and 56, the only ones with hint 2.
            formatstrings[4] = new String("yyyy/mm/dd").toCharArray();
            formatstrings[5] = new String("dd\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("dd\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            formatstrings[19] = new String("dd\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("hh:mm:ss").toCharArray();
        } else if (localeID == 7) {
            formatstrings[4] = new String("mm/dd/yyyy").toCharArray();
            formatstrings[5] = new String("dd\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("dd\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("dddd\\,\\ mmmm\\ dd\\,\\ yyyy").toCharArray();
            formatstrings[20] = new String("h:mm:ss\\ AM/PM").toCharArray();
        } else if (localeID == 9 || localeID == 12 || localeID == 13) {
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("dd\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("dd\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            formatstrings[19] = new String("dddd\\ d\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("hh:mm:ss").toCharArray();
        } else if (localeID == 10) {
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("d\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("d\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("dddd\\ d\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("h:mm:ss").toCharArray();
        } else if (localeID == 11) {
            formatstrings[4] = new String("yyyy/mm/dd").toCharArray();
            formatstrings[5] = new String("dd\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("dd\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            formatstrings[19] = new String("d\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("hh:mm:ss").toCharArray();
        } else if (localeID == 14 || localeID == 16 || localeID == 20 || localeID == 21) {
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("dd/mmm/yy").toCharArray();
            formatstrings[6] = new String("dd/mmm").toCharArray();
            formatstrings[7] = new String("mmm/yy").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            formatstrings[19] = new String("dddd\\,\\ d/\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("hh:mm:ss").toCharArray();
        } else if (localeID == 15) {
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("dd\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("dd\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("dddd\\ d\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("h:mm:ss").toCharArray();
        } else if (localeID == 17 || localeID == 19) {
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("dd/\\ mmm\\ yy").toCharArray();
            formatstrings[6] = new String("dd/\\ mmm").toCharArray();
            formatstrings[7] = new String("mmm\\ yy").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            formatstrings[19] = new String("dddd\\,\\ d/\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("hh:mm:ss").toCharArray();
        } else if (localeID == 18) {
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("dd/mmm/yy").toCharArray();
            formatstrings[6] = new String("dd/mmm").toCharArray();
            formatstrings[7] = new String("mmm/yy").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            formatstrings[19] = new String("dddd\\,\\ dd/\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("hh:mm:ss").toCharArray();
        } else if (localeID == 22 || localeID == 24 || localeID == 26) {
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("dd\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("dd\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            // Quoted "de" is literal text placed between the day, the month name and the year.
            formatstrings[19] = new String("dddd\\,\\ dd\\ \"de\"\\ mmmm\\ \"de\"\\ yyyy").toCharArray();
            formatstrings[20] = new String("h:mm:ss").toCharArray();
        } else if (localeID == 23) {
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("dd\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("dd\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            formatstrings[19] = new String("dddd\\,\\ dd\\ \"de\"\\ mmmm\\ \"de\"\\ yyyy").toCharArray();
            formatstrings[20] = new String("hh:mm:ss\\ AM/PM").toCharArray();
        } else if (localeID == 25 || localeID == 27 || localeID == 28 || localeID == 29) {
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("dd\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("dd\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            formatstrings[19] = new String("dddd\\,\\ dd\\ \"de\"\\ mmmm\\ \"de\"\\ yyyy").toCharArray();
            formatstrings[20] = new String("hh:mm:ss\\ AM/PM").toCharArray();
        } else if (localeID == 30) {
            formatstrings[4] = new String("yyyy/mm/dd").toCharArray();
            formatstrings[5] = new String("dd\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("dd\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            formatstrings[19] = new String("dd\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("hh:mm:ss\\ AM/PM").toCharArray();
        } else if (localeID == 31) {
            formatstrings[4] = new String("yyyy/mm/dd").toCharArray();
            formatstrings[5] = new String("dd\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("dd\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-y").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            // Year-first long date: weekday, year with a quoted suffix, month name followed by an
            // escaped k, then the day.
            formatstrings[19] = new String("dddd\\,\\ yyyy\\.\"eko\"\\ mmmm\\k\\ d").toCharArray();
            formatstrings[20] = new String("hh:mm:ss").toCharArray();
        } else if (localeID == 32) {
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("dd\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("dd\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            formatstrings[19] = new String("dddd\\,\\ d\\ /\\ mmmm\\ /\\ yyyy").toCharArray();
            formatstrings[20] = new String("hh:mm:ss").toCharArray();
        } else if (localeID == 33) {
            formatstrings[4] = new String("d/m/yyyy").toCharArray();
            formatstrings[5] = new String("d/mmm/yy").toCharArray();
            formatstrings[6] = new String("d/mmm").toCharArray();
            formatstrings[7] = new String("mmm/yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("d/\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("h:mm:ss").toCharArray();
        } else if (localeID == 34) {
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("dd/mmm/yy").toCharArray();
            formatstrings[6] = new String("dd/mmm").toCharArray();
            formatstrings[7] = new String("mmm/yy").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            formatstrings[19] = new String("d\\.\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("hh:mm:ss").toCharArray();
        } else if (localeID == 35) {
            formatstrings[4] = new String("d/mm/yyyy").toCharArray();
            formatstrings[5] = new String("d/mmm/yy").toCharArray();
            formatstrings[6] = new String("d/mmm").toCharArray();
            formatstrings[7] = new String("mmm/yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("dddd\\ d\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("h:mm:ss").toCharArray();
        } else if (localeID == 36) {
            formatstrings[4] = new String("d/m/yyyy").toCharArray();
            formatstrings[5] = new String("d/mmm/yy").toCharArray();
            formatstrings[6] = new String("d/mmm").toCharArray();
            formatstrings[7] = new String("mmm/yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("dddd\\ d\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("h:mm:ss").toCharArray();
        } else if (localeID == 37) {
            formatstrings[4] = new String("dd/mm/yy").toCharArray();
            formatstrings[5] = new String("dd\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("dd\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("dddd\\,\\ dd\\ \"de\"\\ mmmm\\ \"de\"\\ yyyy").toCharArray();
            formatstrings[20] = new String("h:mm:ss").toCharArray();
        } else if (localeID == 38) {
            formatstrings[4] = new String("d/m/yyyy").toCharArray();
            formatstrings[5] = new String("d\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("d\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("dddd\\,\\ d\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("h:mm:ss\\ AM/PM").toCharArray();
        } else if (localeID == 39) {
            formatstrings[4] = new String("yyyy/mm/dd").toCharArray();
            formatstrings[5] = new String("dd/mmm/yy").toCharArray();
            formatstrings[6] = new String("dd/mmm").toCharArray();
            formatstrings[7] = new String("mmm/yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("yyyy/\\ mmmm\\ d/").toCharArray();
            formatstrings[20] = new String("h:mm:ss").toCharArray();
        } else if (localeID == 40) {
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("dd\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("dd\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("dd\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("h:mm:ss").toCharArray();
        } else if (localeID == 41) {
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("dd/mmm/yy").toCharArray();
            formatstrings[6] = new String("dd/mmm").toCharArray();
            formatstrings[7] = new String("mmm/yy").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            formatstrings[19] = new String("d/\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("hh:mm:ss").toCharArray();
        } else if (localeID == 42) {
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("dd/mmm/yy").toCharArray();
            formatstrings[6] = new String("dd/mmm").toCharArray();
            formatstrings[7] = new String("mmm/yy").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            formatstrings[19] = new String("d/\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("hh:mm:ss").toCharArray();
        } else if (localeID == 43) {
            formatstrings[4] = new String("yyyy/mm/dd").toCharArray();
            formatstrings[5] = new String("dd/mmm/yy").toCharArray();
            formatstrings[6] = new String("dd/mmm").toCharArray();
            formatstrings[7] = new String("mmm/yy").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            formatstrings[19] = new String("d\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("hh:mm:ss").toCharArray();
        } else if (localeID == 44) {
            formatstrings[4] = new String("d/m/yyyy").toCharArray();
            formatstrings[5] = new String("d/mmm/yy").toCharArray();
            formatstrings[6] = new String("d/mmm").toCharArray();
            formatstrings[7] = new String("mmm/yy").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            formatstrings[19] = new String("dddd\\,\\ d\\ \"de\"\\ mmmm\\ \"de\"\\ yyyy").toCharArray();
            formatstrings[20] = new String("hh:mm:ss").toCharArray();
        } else if (localeID == 45) {
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("dd/mmm/yy").toCharArray();
            formatstrings[6] = new String("dd/mmm").toCharArray();
            formatstrings[7] = new String("mmm/yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("dddd\\,\\ d\\ \"de\"\\ mmmm\\ \"de\"\\ yyyy").toCharArray();
            formatstrings[20] = new String("h:mm:ss").toCharArray();
        } else if (localeID == 46) {
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("dd/mmm/yy").toCharArray();
            formatstrings[6] = new String("dd/mmm").toCharArray();
            formatstrings[7] = new String("mmm/yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("d\\ mmmm\\ yyyy\\ \\r\\.").toCharArray();
            formatstrings[20] = new String("h:mm:ss").toCharArray();
        } else if (localeID == 47) {
            formatstrings[4] = new String("d/m/yyyy").toCharArray();
            formatstrings[5] = new String("d/mmm/yy").toCharArray();
            formatstrings[6] = new String("d/mmm").toCharArray();
            formatstrings[7] = new String("mmm/yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("d/\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("h:mm:ss").toCharArray();
        } else if (localeID == 48) {
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("dd/mmm/yy").toCharArray();
            formatstrings[6] = new String("dd/mmm").toCharArray();
            formatstrings[7] = new String("mmm/yy").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            formatstrings[19] = new String("dd\\ mmmm\\ yyyy\\ dddd").toCharArray();
            formatstrings[20] = new String("hh:mm:ss").toCharArray();
        } else if (localeID == 49) {
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("dd/mmm/yy").toCharArray();
            formatstrings[6] = new String("dd/mmm").toCharArray();
            formatstrings[7] = new String("mmm/yy").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            formatstrings[19] = new String("d\\ mmmm\\ yyyy").toCharArray();
            formatstrings[20] = new String("hh:mm:ss").toCharArray();
        } else if (localeID == 50) {
            formatstrings[4] = new String("yyyy/mm/dd").toCharArray();
            // Dashes are quoted here instead of backslash-escaped, which is another way of making
            // them literal. These medium forms use the numeric month m instead of mmm.
            formatstrings[5] = new String("dd\"-\"m\"-\"yy").toCharArray();
            formatstrings[6] = new String("dd\"-\"m").toCharArray();
            formatstrings[7] = new String("m\"-\"yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("yyyy\"年\"m\"月\"d\"日\"").toCharArray();
            formatstrings[20] = new String("h:mm:ss").toCharArray();
        } else if (localeID == 51) {
            formatstrings[4] = new String("yyyy/mm/dd").toCharArray();
            formatstrings[5] = new String("dd/m/yy").toCharArray();
            formatstrings[6] = new String("dd/m").toCharArray();
            formatstrings[7] = new String("mmm/yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("yyyy\"년 \"m\"월 \"d\"일 \"dddd").toCharArray();
            // Locales 51, 55 and 56 put the AM/PM marker before the time in slot 20.
            formatstrings[20] = new String("AM/PM\\ h:mm:ss").toCharArray();
        } else if (localeID == 52 || localeID == 53) {
            formatstrings[4] = new String("d/m/yyyy").toCharArray();
            formatstrings[5] = new String("d\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("d\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("dddd\\,\\ d\\ mmmm\\,\\ yyyy").toCharArray();
            formatstrings[20] = new String("h:mm:ss").toCharArray();
        } else if (localeID == 54) {
            formatstrings[4] = new String("yyyy\\-m\\-d").toCharArray();
            formatstrings[5] = new String("d\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("d\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("yyyy\"年\"m\"月\"d\"日\"").toCharArray();
            formatstrings[20] = new String("h:mm:ss").toCharArray();
        } else if (localeID == 55) {
            formatstrings[4] = new String("d/m/yyyy").toCharArray();
            formatstrings[5] = new String("d\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("d\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("dddd\\,\\ d\\ mmmm\\,\\ yyyy").toCharArray();
            formatstrings[20] = new String("AM/PM\\ h:mm:ss").toCharArray();
        } else if (localeID == 56) {
            formatstrings[4] = new String("yyyy/m/d").toCharArray();
            formatstrings[5] = new String("d\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("d\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            formatstrings[19] = new String("yyyy\"年\"m\"月\"d\"日\"").toCharArray();
            formatstrings[20] = new String("AM/PM\\ hh:mm:ss").toCharArray();

        } else {
            // Month-first forms matching hint 0. Slots 19 and 20 here equal
            // GENERIC_LONG_DATE_FORMAT and GENERIC_LONG_TIME_FORMAT without their bracketed
            // prefix.
            formatstrings[4] = new String("m/d/yyyy").toCharArray();
            formatstrings[5] = new String("d\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("d\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("dddd\\,\\ mmmm\\ dd\\,\\ yyyy").toCharArray();
            formatstrings[20] = new String("h:mm:ss\\ AM/PM").toCharArray();
        }

        // Combined date and time format: short date followed by short time.
        if (formatstrings[10] == null) {
            // Slot 10 is the short date, one space, and the short time. The else branch gives
            // "m/d/yyyy h:mm" and locale 17 gives "dd/mm/yyyy hh:mm".
            formatstrings[10] = new String(new String(formatstrings[4]) + " " + new String(formatstrings[8])).toCharArray();

        }

        // The arguments are passed through unchanged: the pairs (0 or 2, 2 or 3) with final
        // argument 1 fill slots 0-3 and with final argument 0 fill 11-14, and the four accounting
        // pairs fill 15-18.
        formatstrings[0] = NumberFormat.getCurrencyFormatString(0, 2, 1);
        formatstrings[1] = NumberFormat.getCurrencyFormatString(0, 3, 1);
        formatstrings[2] = NumberFormat.getCurrencyFormatString(2, 2, 1);
        formatstrings[3] = NumberFormat.getCurrencyFormatString(2, 3, 1);
        formatstrings[11] = NumberFormat.getCurrencyFormatString(0, 2, 0);
        formatstrings[12] = NumberFormat.getCurrencyFormatString(0, 3, 0);
        formatstrings[13] = NumberFormat.getCurrencyFormatString(2, 2, 0);
        formatstrings[14] = NumberFormat.getCurrencyFormatString(2, 3, 0);
        formatstrings[15] = NumberFormat.getAccountingFormatString(0, 0);
        formatstrings[16] = NumberFormat.getAccountingFormatString(0, 1);
        formatstrings[17] = NumberFormat.getAccountingFormatString(2, 0);
        formatstrings[18] = NumberFormat.getAccountingFormatString(2, 1);
        return formatstrings;
    }

    /**
     * Returns the text before the first space of a currency name. Index 0 gives an empty string,
     * and a name with no space gives entry 1's text instead. The space search runs before the
     * index check, so currencyNames[currencyIndex] must be non-null for every index, 0 included.
     * Example: a name "X Y" gives "X".
     */
    public static String getCurrencySymbol(int currencyIndex)
    {
        int indx = currencyNames[currencyIndex].indexOf(' ');
        String value;

        if (currencyIndex == 0)
            value = "";
        else if (indx == -1)
            value = currencyNames[1];
        else
            value = currencyNames[currencyIndex].substring(0,indx);


        return value;
    }

    /**
     * Returns 1 only when bit 0x800000 is set in lidApp and NumberFormatSection reports calendar
     * type 5; otherwise 0. The results equal CALENDAR_GREGORIAN and CALENDAR_KOREAN.
     */
    public static int getInputCalendar(int lidApp)
    {
        int inCalType = 0;

        if ((0x800000 & lidApp) != 0)
            if (NumberFormatSection.getCalendarType(lidApp) == 5)
                inCalType = 1;

        return (inCalType);
    }

    /**
     * Unlike getInputCalendar, this does not test bit 0x800000; only the calendar type decides.
     * Example: type 5 with year 100 gives 2433, and other types return the year unchanged.
     */
    public static int getCalendarYear(int lidApp, int year)
    {
        if (NumberFormatSection.getCalendarType(lidApp) == 5)
            year += 2333;   //  Calendar type 5 counts years offset by 2333
        return (year);
    }

    /**
     * For country code 1041, counts years from the start of the current period by subtracting the
     * year of the transition before the returned index and adding 1. Example: (1912, 7, 30) gives
     * index 2, so 1912 - 1912 + 1 = 1; (1912, 7, 29) gives index 1, so 1912 - 1868 + 1 = 45. Other
     * codes get the year back unchanged.
     */
    public static int getJapaneseEmperorYear(int country , int year, int month, int day)
    {
        if (country == 1041)
        {
           int emperorIndex = getJapaneseEmperorIndex(year, month, day);

           // The index is at least 1, so index-1 never goes below row 0. A year earlier than the
           // first row's year still gets index 1 and yields zero or a negative number; eight years
           // earlier gives -7.
           year -= JAPANESE_EMPEROR_TRANSITIONS[emperorIndex-1][0];
           year++;     //  There is no year 0 (0.m.d = 1.m.d.)
        }
        return (year);
    }

    /**
     * The period argument selects the row (LATIN, ABBREVIATED or FULL) and the era index selects
     * the column. Example: (1989, 1, 8) passes the last transition day, gets index 4, and reads
     * column 4 of the chosen row. Other codes return JAPANESE_EMPEROR_BLANK without touching the
     * table, so an out-of-range period only throws for 1041.
     */
    public static String getJapaneseEmperorName(int country, int year, int month, int day, int period)
    {
        String value = null;

        if (country == 1041)
        {
            int emperorIndex = getJapaneseEmperorIndex(year, month, day);

            value = JAPANESE_EMPEROR_NAMES[period][emperorIndex];
        }
        return (country == 1041) ? value : JAPANESE_EMPEROR_BLANK;
    }

    //  Returns the index of the first transition that the given date has not passed;
    //  a date on a transition day itself has not passed it.
    private static int getJapaneseEmperorIndex(int year, int month, int day)
    {
        // Starts at row 1 and moves forward while the date is past that row. Finishing the loop
        // leaves index at 4, the row count, for dates after the last transition day. Examples:
        // (1926, 12, 24) breaks at index 2, while (1926, 12, 25) moves on and breaks at 3 because
        // 1926 < 1989. Row 0 is never compared here.
        int index;
        for (index = 1;
             index < JAPANESE_EMPEROR_TRANSITIONS.length;
             index++)
        {
            if (year <  JAPANESE_EMPEROR_TRANSITIONS[index][0])
                break;
            else if (year == JAPANESE_EMPEROR_TRANSITIONS[index][0])
            {
                if (month <  JAPANESE_EMPEROR_TRANSITIONS[index][1])
                    break;

                else if (month == JAPANESE_EMPEROR_TRANSITIONS[index][1])
                {
                    if (day <= JAPANESE_EMPEROR_TRANSITIONS[index][2])
                        break;
                }
            }
        }
        return (index);
    }

    /**
     * locale here is a country code, not a LOCALE_ index; getMonth reduces it to a language row.
     * Example: code 1031 (0x407) has low byte 7, so it reads row 1, and monthIndex 2 gives "M".
     */
    public static String getMonthOneChar(int locale, int monthIndex)
    {
        return(getMonth(locale, monthIndex).oneChar);
    }

    /**
     * Only locale 0 can reach the period-less override rows. getIndexFromCountryCode(0) falls back
     * to countryCodes[defaultCurrency], and if that lands on row 6 or 13 the override is returned.
     * Example: defaultCurrency 48 has code 1038, low byte 14, row 13, so month 0 gives "jan"
     * instead of "jan.".
     */
    public static String getMonthAbbreviated(int locale, int monthIndex)
    {
        if (locale == 0)
        {
            int languageID = getIndexFromCountryCode(locale);

            if (languageID == 6)
                return BASQUE_INTRINSIC_MONTH_OVERRIDE[monthIndex].abbreviated;
            else if (languageID == 13)
                return HUNGARIAN_INTRINSIC_MONTH_OVERRIDE[monthIndex].abbreviated;
        }

        // Any nonzero code, or locale 0 resolving to another row, reads the main table. monthIndex
        // must be 0-11, or the array access throws.
        return(getMonth(locale, monthIndex).abbreviated);
    }

    /**
     * monthIndex 0 is January. The code passes through the same low-byte mapping and fallback as
     * the other getters.
     */
    public static String getMonthFull(int locale, int monthIndex)
    {
        return(getMonth(locale, monthIndex).full);
    }

    /**
     * Locale 0 can reach the Basque override: defaultCurrency 22 has code 1069, low byte 45, row
     * 6, so weekday 0 gives "ig". A nonzero code that maps to row 26 returns the full name, but
     * row 26's abbreviations were already copied from row 25's full names, so both paths give the
     * same text.
     */
    public static String getWeekdayAbbreviated(int locale, int weekdayIndex)
    {
        if (locale == 0)
        {
            int languageID = getIndexFromCountryCode(locale);

            if (languageID == 6)
                return BASQUE_INTRINSIC_WEEKDAY_OVERRIDE[weekdayIndex].abbreviated;
        }
        else
        {
            if (getIndexFromCountryCode(locale) == 26)
                return getWeekday(locale, weekdayIndex).full;
        }

        return(getWeekday(locale, weekdayIndex).abbreviated);
    }

    /**
     * weekdayIndex 0 is Sunday and 6 is Saturday; other values throw.
     */
    public static String getWeekdayFull(int locale, int weekdayIndex)
    {
        return(getWeekday(locale, weekdayIndex).full);
    }

    /**
     * Receives a country code. An unknown low byte is retried with the default currency's code
     * before the lookup settles on row 0.
     */
    private static Weekday getWeekday(int locale, int weekdayIndex)
    {
        return (weekdays[CommonLocale.getIndexFromCountryCode(locale)][weekdayIndex]);
    }

    private static Month getMonth(int locale, int monthIndex)
    {
        return(months[CommonLocale.getIndexFromCountryCode(locale)][monthIndex]);
    }

    /**
     * Resolves locale 0 to the default currency's country code, then checks a few codes that force
     * a fixed style regardless of their language row, and otherwise reads the ampm row. Example:
     * 3082 has low byte 10 and maps to row 2, whose markers are "a.m."/"p.m.", but the explicit
     * branch returns "AM"/"PM".
     */
    public static String getAMPM(int locale, int amPmType)
    {
        String amPm = null;

        if (locale == 0)
            locale = countryCodes[defaultCurrency];
        // Computed up front but read only by the fallback switch at the end.
        int languageID = CommonLocale.getIndexFromCountryCode(locale);

        // 5129 (0x1409) has low byte 9 and maps to row 0, whose markers are uppercase. This branch
        // returns the lowercase dotted forms instead, including "a." and "p." for the short types.
        if (locale == 5129)
        {
            switch (amPmType)
            {
                case 0:
                    amPm = SMALL_AM;
                    break;
                case 1:
                    amPm = SMALL_PM;
                    break;
                case 2:
                    amPm = SMALL_A;
                    break;
                case 3:
                    amPm = SMALL_P;
                    break;
            }

        }
        else if ((locale == 3082)       ||
                 (locale == 13322)      ||
                 (locale == 12298))
        {
            switch (amPmType)
            {
                case 0:
                    amPm = BIG_AM;
                    break;
                case 1:
                    amPm = BIG_PM;
                    break;
                case 2:
                    amPm = BIG_A;
                    break;
                case 3:
                     amPm = BIG_P;
                    break;
            }

        }
        else if ((locale == 5124)       ||
                 (locale == 4100))
        {
            // 5124 (0x1404) and 4100 (0x1004) both map to row 26, whose markers are the row 25/26
            // pair. Here the uppercase long forms are returned, even for the short types 2 and 3.
            switch (amPmType)
            {
                case 0:
                    amPm = BIG_AM;
                    break;
                case 1:
                    amPm = BIG_PM;
                    break;
                case 2:
                    amPm = BIG_AM;
                    break;
                case 3:
                     amPm = BIG_PM;
                    break;
            }
        }

        // If a special code comes with an amPmType outside 0-3, amPm is still null and control
        // ends up here, where the default case gives "AM". Every ampm field is set, so the method
        // never returns null.
        if(amPm == null)
        {
            switch (amPmType)
            {
                case 0:
                    amPm = ampm[languageID].timeAM;
                    break;
                case 1:
                    amPm = ampm[languageID].timePM;
                    break;
                case 2:
                    amPm = ampm[languageID].timeA;
                    break;
                case 3:
                    amPm = ampm[languageID].timeP;
                    break;
                default:
                    amPm = BIG_AM;
                    break;
            }
        }

        return(amPm);
    }

    //  Maps the primary language (low byte) of a country code to a locale table index.
    //  An unknown language is retried with the default currency's country code; if that
    //  is unknown too, index 0 is used.
    private static int getIndexFromCountryCode(int locale)
    {
        // Only the low byte picks the language; the high byte matters just for low bytes 4 and 22.
        // There are at most two passes: the default case swaps in countryCodes[defaultCurrency]
        // and retries, and a second miss ends the loop with index still 0. Example: 1033 (0x409)
        // gives row 0, and 3082 (0xC0A) gives row 2.
        int index = 0;
        int id = locale & 0xFF;

        for (int tries = 0; tries < 2; tries ++)
        {
            switch(id)
            {
                case 3:
                    index = 7;
                    break;
                case 4:
                    // For low byte 4, high byte 0x08 gives row 25, 0x0C gives row 0, and anything
                    // else gives row 26. Examples: 2052 (0x804) gives row 25, 3076 (0xC04) row 0,
                    // and 1028 (0x404) and 5124 (0x1404) row 26.
                    index = ((locale & 0xFF00) == 0x0800) ? 25 : ((locale & 0xFF00) == 0x0C00) ? 0 : 26;
                    break;
                case 5:
                    index = 8;
                    break;
                case 6:
                    index = 9;
                    break;
                case 7:
                    index = 1;
                    break;
                case 8:
                    index = 12;
                    break;
                case 9:
                    index = 0;
                    break;
                case 10:
                    index = 2;
                    break;
                case 12:
                    index = 3;
                    break;
                case 14:
                    index = 13;
                    break;
                case 16:
                    index = 4;
                    break;
                case 17:
                    index = 24;
                    break;
                case 18:
                    index = 23;
                    break;
                case 19:
                    index = 10;
                    break;
                case 20:
                    index = 15;
                    break;
                case 21:
                    index = 16;
                    break;
                case 22:
                    // For low byte 22, high byte 0x04 gives row 17 and any other gives row 18; for
                    // example, 1046 (0x416) gives 17 and 2070 (0x816) gives 18.
                    index = ((locale & 0xFF00) == 0x0400) ? 17 : 18;
                    break;
                case 24:
                    index = 22;
                    break;
                case 25:
                    index = 19;
                    break;
                case 27:
                    index = 20;
                    break;
                case 31:
                    index = 21;
                    break;
                case 33:
                    index = 14;
                    break;
                case 45:
                    index = 6;
                    break;
                case 54:
                    index = 5;
                    break;
                case 86:
                    index = 11;
                    break;
                default:
                    // locale is reassigned so that the cases for 4 and 22 test the fallback code's
                    // high byte on the retry. continue skips the break below and starts the second
                    // pass.
                    locale = countryCodes[defaultCurrency];
                    id = locale & 0xFF;
                    continue;
            }

            // Reached only when a case matched, so the loop ends after the first successful pass.
            break;
        }

        // If countryCodes has not been loaded yet, its entries are 0, so an unknown code falls
        // back to low byte 0, misses again, and returns 0.
        return (index);
    }

}

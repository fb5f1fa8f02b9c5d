package com.quanetro.dxtg.common.numberformat;

// Nested holder classes for am/pm, month and weekday names, plus the constants and static
// fields that describe locales, currencies, calendars, fractions, intrinsic formats and
// separators used for number and date formatting.
public class CommonLocale {

	/**
	 * Must equal the number of LANGUAGE_ ids below, which run 0..26. A new language needs both a
	 * new id and a larger count.
	 */
	private static final int NUM_SUPPORTED_LANGUAGES = 27;

    // Locales
    public static final int LOCALE_EN_US = 0;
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
     * This is one past LOCALE_ZH_TW (56). Locale ids run 0..56 with no gaps, so this count can
     * size a table with one entry per locale. A new locale has to take id 57 and raise this to 58.
     */
    public static final int LOCALE_COUNT = 57;

    // Languages
    private static final int LANGUAGE_EN = 0;
    /**
     * Language ids are numbered apart from locale ids. LANGUAGE_DE is 1 while LOCALE_DE_DE is 17.
     * Korean and Japanese also come in the other order here (23, 24 against 51, 50). So a locale
     * id must never be used directly as a language index.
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
     * A plain holder with public fields and no constructor, so both names stay null until
     * assigned.
     */
    public static class Weekday {
        public String full;
        public String abbreviated;
    }

    public static Weekday[][] weekdays;

    /**
     * As with Weekday, all three names stay null until assigned.
     */
    public static class Month {
        public String full;
        public String abbreviated;
        public String oneChar;
    }

    public static Month[][] months;

    /**
     * The TIME_AM..TIME_P constants (0..3) list the same four values in the same order as these
     * fields.
     */
    public static class Ampm {
        public String timeAM;
        public String timePM;
        public String timeA;
        public String timeP;
    }

    private static Ampm[] ampm;

    /**
     * An unassigned static int is 0, so until set this reads as LOCALE_EN_US.
     */
    public static int locale;

    public static char decimalSeparator;
    public static char thousandSeparator;

    // Date Order Hint
	public static int dateOrderHint;
	public static char dateSeparator;
	public static char timeSeparator;
	public static char argumentSeparator;

	// 24 hour time format
	public static boolean timeFormat24;

    // Default currency
    public static int defaultCurrency;

    // Currencies
    public static final int CURRENCY_COUNT = 78;
    /**
     * Ids 0 and 1 mark "no currency" and "the default" rather than a real currency. Concrete
     * currencies run 2..77, so CURRENCY_COUNT (78) is one past the last id.
     */
    public static final int CURRENCY_NONE = 0;
	public static final int CURRENCY_DEFAULT = 1;
	/**
	 * Currency ids are not locale ids. CURRENCY_DOLLAR_ENGLISH_UNITED_STATES is 7, while
	 * LOCALE_EN_US is 0.
	 */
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

    public static String[] currencyNames;

    // Currency Flags
    public static int[] currencyFlags;

    /**
     * Each flag is a single bit (1, 2, 4, 8, 16), so flags combine with | and are tested with &.
     * For example, PAREN_NEG | SYMBOL_AT_END is 0x5.
     */
    public static final int CURRENCY_FLAG_PAREN_NEG = 0x1;
	public static final int CURRENCY_FLAG_SYMBOL_NEEDS_SPACE = 0x2;
	public static final int CURRENCY_FLAG_SYMBOL_AT_END = 0x4;
	public static final int CURRENCY_FLAG_OPT_SYMBOL_BEFORE_NEG = 0x8;
	public static final int CURRENCY_FLAG_OPT_TRAILING_NEG = 0x10;

    // Country Codes
    public static int[] countryCodes;

    // Weekday and month name constants
    public static final int NUM_DAYS = 7;
    /**
     * Month and weekday counts are fixed. The override arrays below are sized from them.
     */
    public static final int NUM_MONTHS = 12;

    // AMPM TIME constants
    public static final int TIME_AM = 0;
	public static final int TIME_PM = 1;
	public static final int TIME_A = 2;
	public static final int TIME_P = 3;

    // Intrinisic Formats
    public static final int INTRINSIC_FORMAT_05 = 0;
	/**
	 * The suffix in each name is not its value: INTRINSIC_FORMAT_14 is 8 and INTRINSIC_FORMAT_2C
	 * is 18. The values are dense 0..20, so they can index a table with one row per format.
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
     * One past INTRINSIC_FORMAT_FULL_TIME (20). A new intrinsic format must take 21 and raise this
     * count.
     */
    public static final int INTRINSIC_FORMAT_COUNT = 21;

    public static char[][] intrinsicFormats;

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
     * One past FRACTION_HUNDREDTHS (8). The fraction ids run 0..8 with no gaps.
     */
    public static final int FRACTION_COUNT = 9;

    // Calendars
    public static final int CALENDAR_GREGORIAN = 0;
	/**
	 * Calendar ids are separate from locale ids: 1 here means Korean, while locale id 1 is
	 * LOCALE_EN_GB.
	 */
	public static final int CALENDAR_KOREAN = 1;

    // Date orders
    public static final int XLS_DOI_MDY = 0;
	public static final int XLS_DOI_DMY = 1;
	public static final int XLS_DOI_YMD = 2;

    // Japanese Emperors
    public static final int JAPANESE_EMPEROR_LATIN = 0;
	public static final int JAPANESE_EMPEROR_ABBREVIATED = 1;
	public static final int JAPANESE_EMPEROR_FULL = 2;
	/**
	 * This is the count of the three styles above (0..2), not a style itself.
	 */
	public static final int JAPANESE_EMPEROR_TYPES = 3;

    private static String[][] JAPANESE_EMPEROR_NAMES;

    private static int[][] JAPANESE_EMPEROR_TRANSITIONS;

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

	private static String GREEK_AM = "\u03C0\u03BC";
	private static String GREEK_PM = "\u03BC\u03BC";

	private static String CZECH_AM = "dop.";
	private static String CZECH_PM = "odp.";

	private static String HUNGARIAN_AM = "de.";
	private static String HUNGARIAN_PM = "du.";

	private static String CHINESE_AM = "\u4E0A\u5348";
	private static String CHINESE_PM = "\u4E0B\u5348";

    // Month overrides
    private static Month[] HUNGARIAN_INTRINSIC_MONTH_OVERRIDE = new Month[NUM_MONTHS];
	/**
	 * Like the Hungarian array above, this holds NUM_MONTHS (12) null slots. A Month must be
	 * stored in each slot before its fields are read.
	 */
	private static Month[] BASQUE_INTRINSIC_MONTH_OVERRIDE = new Month[NUM_MONTHS];

    // Weekday overrides
    private static Weekday[] BASQUE_INTRINSIC_WEEKDAY_OVERRIDE = new Weekday[NUM_DAYS];

    private static String JAPANESE_EMPEROR_BLANK = "";

    // default date and time formats
    public static String GENERIC_LONG_DATE_FORMAT = "[$-F800]dddd\\,\\ mmmm\\ dd\\,\\ yyyy";
    /**
     * In these Java literals each \\ yields one backslash. In the format code that backslash makes
     * the next comma or space literal text rather than a format character.
     */
    public static String GENERIC_LONG_TIME_FORMAT = "[$-F400]h:mm:ss\\ AM/PM";

}

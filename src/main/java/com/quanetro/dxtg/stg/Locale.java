/*
 * Adds the spreadsheet side of locale handling on top of CommonLocale. It holds tables of
 * localized names, the default formats used by the formula bar and by the date, time, currency and
 * percent functions, and the date, time and special number formats offered in format dialogs. The
 * static block allocates the name arrays once, and loadStrings fills them from string resources.
 * loadLocaleBasedDefaults lets CommonLocale load the chosen locale, then derives the formula bar
 * and function formats from its intrinsicFormats table. The dialog getters keep no state: each
 * call switches on a locale index (the positions of LOCALE_NAME_IDS) and builds fresh arrays of
 * format-code literals, and since every member is static all callers share one set of tables.
 */
package com.quanetro.dxtg.stg;

import android.content.res.Resources;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.numberformat.CommonLocale;
import com.quanetro.dxtg.common.numberformat.NumberFormat;

/**
 * Declares only static members, so it works as a holder of shared tables rather than as an object
 * to create. Java initializes the class before any of its static methods runs, so the static block
 * near the end has allocated the arrays before loadStrings writes into them; loadStrings never
 * allocates them itself.
 */
public class Locale extends CommonLocale
{

	// number of intrinsic function ID's that we support, used to size the functionNames[] array below
	public static final int XLS_NUM_FUNCTIONS = 380;


	// number of error ID's that we support, used to size the errorNames[] array below
	public static final int XLS_NUM_ERRORS = 7;


	// *** defined names for each of the valid string ID's we support ***

	// Locale Tables
	public static String[] localeNames;

	// Default Sheet Names
	public static final int NUM_DEF_SHEETS = 3;
	/**
	 * Holds NUM_DEF_SHEETS (3) names and stays filled with nulls until loadStrings runs. Each name
	 * is the STR_EXCEL_SHEET text followed directly by 1, 2 or 3, with no separator added by this
	 * code.
	 */
	public static String[] defaultSheetNames;
	public static String defaultNewSheetName = "";
	public static String defaultNewChartName = "";

	// Function Names
	public static char[][] functionNames;

	// Error Names
	public static String[] errorNames;
	/**
	 * Indexes into errorNames. The seven values 0 through 6 are each used exactly once, so
	 * together they cover every slot of the XLS_NUM_ERRORS array. loadStrings reads
	 * STR_EXCEL_ERROR_DIV0 + i into errorNames[i], so ERROR_STR_DIV0 = 0 names the entry from
	 * STR_EXCEL_ERROR_DIV0 itself. The other constants only name the right text while the resource
	 * ids keep that relative order; for example ERROR_STR_NA = 1 reads STR_EXCEL_ERROR_DIV0 + 1.
	 */
	public final static int ERROR_STR_NULL = 3;
	public final static int ERROR_STR_DIV0 = 0;
	public final static int ERROR_STR_VALUE = 6;
	public final static int ERROR_STR_REF = 5;
	public final static int ERROR_STR_NAME = 2;
	public final static int ERROR_STR_NUM = 4;
	public final static int ERROR_STR_NA = 1;

	// Additional Intrinsic Strings
	public static String trueString = "";
	public static String falseString = "";

	// Default Fraction Strings
	public static String fractionNames[];

	// Default Color Strings
	public static String colorRed = "";

	// cell formats for the formulabar
	public static char[] formulaBarDateFormat = null;
	/**
	 * Null until loadLocaleBasedDefaults has run. After that it is the same array object as
	 * intrinsicFormats[20], not a copy, so writing into either array changes both.
	 */
	public static char[] formulaBarTimeFormat = null;

	// cell formats for the functions TEXT, DATE, TIME, DATEVALUE, TIMEVALUE
	public static char[] defaultFunctionDateFormat = null;
	/**
	 * After a locale load this is either the very array at intrinsicFormats[8] or a new array with
	 * " AM/PM" appended. Which one depends on timeFormat24 at the moment loadSecondaryLocaleData
	 * ran.
	 */
	public static char[] defaultFunctionTimeFormat = null;
	/**
	 * Shares its array with intrinsicFormats[10] once a locale has been loaded.
	 */
	public static char[] defaultFunctionDateTimeFormat = null;
	/**
	 * Replaced by a newly built currency format string on every locale load.
	 */
	public static char[] defaultFunctionCurrencyFormat = null;
	/**
	 * Set to the same percent literal whatever the locale, as a new array on each load.
	 */
	public static char[] defaultFunctionPercentFormat = null;


	// *** - *** - *** static methods *** - *** - *** //

	/**
	 * Override the static method called to load the data specific to
	 * the current locale index. Call the super class method and then
	 * add code to load the secondary locale data.
	 */
	public static void loadLocaleBasedDefaults(int localeIndex)
	{
		// let super do the main work
		CommonLocale.loadLocaleBasedDefaults(localeIndex);

		// load secondary locale data
		loadSecondaryLocaleData();
	}

	/**
	 * This private method is called by loadLocaleBasedDefaults() and
	 * is used to load all those locale specific data that were not loaded
	 * by the super class's method.
	 */
	private static void loadSecondaryLocaleData()
	{
		// initialize the formats (by this point, the loadLocaleBasedDefaults() should have assigned the correct format)
		Locale.formulaBarDateFormat = intrinsicFormats[4];
		// Positions 4 and 20 are taken as they stand. The fields then refer to the table's own
		// arrays, so a change made in place through one of them shows up in the other.
		Locale.formulaBarTimeFormat = intrinsicFormats[20];

		// defaultFunctionDateFormat and formulaBarDateFormat end up pointing at one array object,
		// intrinsicFormats[4]. The table read here is whatever
		// CommonLocale.loadLocaleBasedDefaults left in intrinsicFormats, so the super call has to
		// finish before this method runs or the previous locale's formats would be picked up.
		Locale.defaultFunctionDateFormat = intrinsicFormats[4];
		// When timeFormat24 is false, the pattern at position 8 is turned into a String, " AM/PM"
		// with its leading space is appended, and the result becomes a fresh char array. A
		// hypothetical entry h:mm:ss would become h:mm:ss AM/PM. When timeFormat24 is true the
		// table entry itself is shared rather than copied.
		Locale.defaultFunctionTimeFormat = timeFormat24 ? intrinsicFormats[8] : new StringBuilder(String.valueOf(new String(intrinsicFormats[8]))).append( " AM/PM" ).toString().toCharArray();
		// Position 10 is used as it stands for the combined date and time format. Unlike the time
		// format above, timeFormat24 does not alter it.
		Locale.defaultFunctionDateTimeFormat = intrinsicFormats[10];
		// Rebuilt on every locale load by NumberFormat.getCurrencyFormatString, always with the
		// fixed arguments 2, 3 and 1 whatever the locale index.
		Locale.defaultFunctionCurrencyFormat = NumberFormat.getCurrencyFormatString(2, 3, 1);
		// The only format here that does not depend on the loaded locale.
		Locale.defaultFunctionPercentFormat = "0%".toCharArray();
	}

	/**
	 * Returns the calendar strings offered in the dialog for the given
	 * locale index: the Japanese or Korean calendar followed by the
	 * Western calendar, or an empty array for any other locale.
	 */
	public static String[] getDialogCalendarStrings(int localeIndex)
	{
		// One of the three branches below always assigns this, so the method never returns null.
		String[] list;

		// Only indexes 50 and 51 produce entries. They are the positions of STR_EXCEL_LOCALE_JA_JP
		// and STR_EXCEL_LOCALE_KO_KR in LOCALE_NAME_IDS, and they are also the only indexes for
		// which getDialogDateFormatStrings returns two rows instead of one.
		switch ( localeIndex )
		{
			// Index 51 puts the locale-specific calendar first and the Western one second. For the
			// same index getDialogDateFormatStrings builds row 0 as a short list of its own and
			// row 1 as the list that receives the intrinsic short date, so the positions line up.
			case 51:
				list = new String[2];
				// The strings come from the static SheetToGo.mResources, not from a Resources
				// argument as in loadStrings. That field has to be set before this is called, or
				// the call throws NullPointerException.
				list[0] = SheetToGo.mResources.getString( R.string.STR_EXCEL_CALENDAR_KOREAN );
				list[1] = SheetToGo.mResources.getString( R.string.STR_EXCEL_CALENDAR_WESTERN );

				break;

			// Index 50 follows the same two-entry layout as index 51: the locale calendar at 0 and
			// the Western calendar at 1.
			case 50:
				list = new String[2];
				list[0] = SheetToGo.mResources.getString( R.string.STR_EXCEL_CALENDAR_JAPANESE );
				list[1] = SheetToGo.mResources.getString( R.string.STR_EXCEL_CALENDAR_WESTERN );

				break;

			// Every other index gets an empty array rather than null, including negative and
			// out-of-range values, so callers can loop over the result without a null check.
			default:
				list = new String[0];
		}

		return list;
	}

	// Locale names in the order of CommonLocale.LOCALE_*
	private static final int LOCALE_NAME_IDS[] = {
		R.string.STR_EXCEL_LOCALE_EN_US, R.string.STR_EXCEL_LOCALE_EN_GB,
		R.string.STR_EXCEL_LOCALE_EN_AU, R.string.STR_EXCEL_LOCALE_EN_CA,
		R.string.STR_EXCEL_LOCALE_EN_NZ, R.string.STR_EXCEL_LOCALE_EN_IE,
		R.string.STR_EXCEL_LOCALE_EN_ZA, R.string.STR_EXCEL_LOCALE_EN_029,
		R.string.STR_EXCEL_LOCALE_EN_PH, R.string.STR_EXCEL_LOCALE_FR_FR,
		R.string.STR_EXCEL_LOCALE_FR_BE, R.string.STR_EXCEL_LOCALE_FR_CA,
		R.string.STR_EXCEL_LOCALE_FR_LU, R.string.STR_EXCEL_LOCALE_FR_MC,
		R.string.STR_EXCEL_LOCALE_FR_CH, R.string.STR_EXCEL_LOCALE_IT_IT,
		R.string.STR_EXCEL_LOCALE_IT_CH, R.string.STR_EXCEL_LOCALE_DE_DE,
		R.string.STR_EXCEL_LOCALE_DE_AT, R.string.STR_EXCEL_LOCALE_DE_LI,
		R.string.STR_EXCEL_LOCALE_DE_LU, R.string.STR_EXCEL_LOCALE_DE_CH,
		R.string.STR_EXCEL_LOCALE_ES_ES, R.string.STR_EXCEL_LOCALE_ES_AR,
		R.string.STR_EXCEL_LOCALE_ES_CL, R.string.STR_EXCEL_LOCALE_ES_CO,
		R.string.STR_EXCEL_LOCALE_ES_EC, R.string.STR_EXCEL_LOCALE_ES_SV,
		R.string.STR_EXCEL_LOCALE_ES_MX, R.string.STR_EXCEL_LOCALE_ES_PR,
		R.string.STR_EXCEL_LOCALE_AF_ZA, R.string.STR_EXCEL_LOCALE_EU_ES,
		R.string.STR_EXCEL_LOCALE_CA_ES, R.string.STR_EXCEL_LOCALE_CS_CZ,
		R.string.STR_EXCEL_LOCALE_DA_DK, R.string.STR_EXCEL_LOCALE_NL_BE,
		R.string.STR_EXCEL_LOCALE_NL_NL, R.string.STR_EXCEL_LOCALE_GL_ES,
		R.string.STR_EXCEL_LOCALE_EL_GR, R.string.STR_EXCEL_LOCALE_HU_HU,
		R.string.STR_EXCEL_LOCALE_ID_ID, R.string.STR_EXCEL_LOCALE_NB_NO,
		R.string.STR_EXCEL_LOCALE_NN_NO, R.string.STR_EXCEL_LOCALE_PL_PL,
		R.string.STR_EXCEL_LOCALE_PT_BR, R.string.STR_EXCEL_LOCALE_PT_PT,
		R.string.STR_EXCEL_LOCALE_RU_RU, R.string.STR_EXCEL_LOCALE_SK_SK,
		R.string.STR_EXCEL_LOCALE_TR_TR, R.string.STR_EXCEL_LOCALE_RO_RO,
		R.string.STR_EXCEL_LOCALE_JA_JP, R.string.STR_EXCEL_LOCALE_KO_KR,
		R.string.STR_EXCEL_LOCALE_ZH_HK, R.string.STR_EXCEL_LOCALE_ZH_MO,
		R.string.STR_EXCEL_LOCALE_ZH_CN, R.string.STR_EXCEL_LOCALE_ZH_SG,
		R.string.STR_EXCEL_LOCALE_ZH_TW
	};

	// Currency names in the order of the currency indexes (CommonLocale.defaultCurrency)
	private static final int CURRENCY_NAME_IDS[] = {
		R.string.STR_EXCEL_CURRENCY_NONE, R.string.STR_EXCEL_CURRENCY_DOLLAR,
		R.string.STR_EXCEL_CURRENCY_SINGAPORE, R.string.STR_EXCEL_CURRENCY_ENGLISH_AUSTRALIA,
		R.string.STR_EXCEL_CURRENCY_ENGLISH_CANADA, R.string.STR_EXCEL_CURRENCY_ENGLISH_CARIBBEAN,
		R.string.STR_EXCEL_CURRENCY_ENGLISH_NEW_ZEALAND, R.string.STR_EXCEL_CURRENCY_ENGLISH_US,
		R.string.STR_EXCEL_CURRENCY_FRENCH_CANADA, R.string.STR_EXCEL_CURRENCY_MALAY_BD,
		R.string.STR_EXCEL_CURRENCY_SPANISH_ARGENTINA, R.string.STR_EXCEL_CURRENCY_SPANISH_CHILE,
		R.string.STR_EXCEL_CURRENCY_SPANISH_COLOMBIA, R.string.STR_EXCEL_CURRENCY_SPANISH_ECUADOR,
		R.string.STR_EXCEL_CURRENCY_SPANISH_EL_SALVADOR, R.string.STR_EXCEL_CURRENCY_SPANISH_MEXICO,
		R.string.STR_EXCEL_CURRENCY_SPANISH_PUERTO_RICO, R.string.STR_EXCEL_CURRENCY_ENGLISH_UK,
		R.string.STR_EXCEL_CURRENCY_WELSH, R.string.STR_EXCEL_CURRENCY_JAPANESE,
		R.string.STR_EXCEL_CURRENCY_CHINESE_PRC, R.string.STR_EXCEL_CURRENCY_KOREAN,
		R.string.STR_EXCEL_CURRENCY_BASQUE, R.string.STR_EXCEL_CURRENCY_CATALAN,
		R.string.STR_EXCEL_CURRENCY_DUTCH_BELGIUM, R.string.STR_EXCEL_CURRENCY_DUTCH_NETHERLANDS,
		R.string.STR_EXCEL_CURRENCY_ENGLISH_IRELAND, R.string.STR_EXCEL_CURRENCY_EURO_EUR_123,
		R.string.STR_EXCEL_CURRENCY_EURO_123_EUR, R.string.STR_EXCEL_CURRENCY_FINNISH,
		R.string.STR_EXCEL_CURRENCY_FRENCH_BELGIUM, R.string.STR_EXCEL_CURRENCY_FRENCH_FRANCE,
		R.string.STR_EXCEL_CURRENCY_FRENCH_LUXEMBOURG, R.string.STR_EXCEL_CURRENCY_FRENCH_MONACO,
		R.string.STR_EXCEL_CURRENCY_GALICIAN, R.string.STR_EXCEL_CURRENCY_GERMAN_AUSTRIA,
		R.string.STR_EXCEL_CURRENCY_GERMAN_GERMANY, R.string.STR_EXCEL_CURRENCY_GERMAN_LUXEMBOURG,
		R.string.STR_EXCEL_CURRENCY_GREEK, R.string.STR_EXCEL_CURRENCY_ITALIAN_ITALY,
		R.string.STR_EXCEL_CURRENCY_PORTUGUESE_PORTUGAL, R.string.STR_EXCEL_CURRENCY_SAMI_INARI_FINLAND,
		R.string.STR_EXCEL_CURRENCY_SAMI_NORTHERN_FINLAND,
		R.string.STR_EXCEL_CURRENCY_SAMI_SKOLT_FINLAND, R.string.STR_EXCEL_CURRENCY_SPANISH_INT_SORT,
		R.string.STR_EXCEL_CURRENCY_SPANISH_TRAD_SORT, R.string.STR_EXCEL_CURRENCY_SWEDISH_FINLAND,
		R.string.STR_EXCEL_CURRENCY_GERMAN_LIECHTENSTEIN, R.string.STR_EXCEL_CURRENCY_HUNGARIAN,
		R.string.STR_EXCEL_CURRENCY_CHINESE_HONG_KONG, R.string.STR_EXCEL_CURRENCY_CZECH,
		R.string.STR_EXCEL_CURRENCY_DANISH, R.string.STR_EXCEL_CURRENCY_ESTONIAN,
		R.string.STR_EXCEL_CURRENCY_FAROESE, R.string.STR_EXCEL_CURRENCY_NORWEGIAN_BOKMAL,
		R.string.STR_EXCEL_CURRENCY_NORWEGIAN_NYNORSK, R.string.STR_EXCEL_CURRENCY_SWEDISH,
		R.string.STR_EXCEL_CURRENCY_ICELANDIC, R.string.STR_EXCEL_CURRENCY_ROMANIAN,
		R.string.STR_EXCEL_CURRENCY_MALTESE, R.string.STR_EXCEL_CURRENCY_LATVIAN,
		R.string.STR_EXCEL_CURRENCY_LITHUANIAN, R.string.STR_EXCEL_CURRENCY_CHINESE_TAIWAN,
		R.string.STR_EXCEL_CURRENCY_CHINESE_MACAO, R.string.STR_EXCEL_CURRENCY_ENGLISH_PHILIPPINES,
		R.string.STR_EXCEL_CURRENCY_AFRIKAANS, R.string.STR_EXCEL_CURRENCY_ENGLISH_SOUTH_AFRICA,
		R.string.STR_EXCEL_CURRENCY_MALAY_MALAYSIA, R.string.STR_EXCEL_CURRENCY_PORTUGUESE_BRAZIL,
		R.string.STR_EXCEL_CURRENCY_INDONESIAN, R.string.STR_EXCEL_CURRENCY_FRENCH_SWITZERLAND,
		R.string.STR_EXCEL_CURRENCY_GERMAN_SWITZERLAND, R.string.STR_EXCEL_CURRENCY_ITALIAN_SWITZERLAND,
		R.string.STR_EXCEL_CURRENCY_SLOVENIAN, R.string.STR_EXCEL_CURRENCY_SLOVAK,
		R.string.STR_EXCEL_CURRENCY_TURKISH, R.string.STR_EXCEL_CURRENCY_POLISH,
		R.string.STR_EXCEL_CURRENCY_RUSSIAN
	};

	/**
	 * Fills the name tables from the STR_EXCEL_* string resources. The sheet screen calls this at
	 * startup with its Resources, before loadLocaleBasedDefaults() and before any cell is shown.
	 * Function, error and fraction names have contiguous ids in the order of their tables.
	 */
	public static void loadStrings(Resources res)
	{
		// Function names are stored as char arrays, unlike the other names. The loop writes
		// exactly XLS_NUM_FUNCTIONS (380) entries, reading ids STR_EXCEL_FUNC_COUNT through
		// STR_EXCEL_FUNC_COUNT + 379. Slot 0 therefore holds the text of STR_EXCEL_FUNC_COUNT
		// itself.
		for (int i = 0; i < XLS_NUM_FUNCTIONS; i++)
			functionNames[i] = res.getString(R.string.STR_EXCEL_FUNC_COUNT + i).toCharArray();

		// errorNames[i] comes from STR_EXCEL_ERROR_DIV0 + i for i = 0..6, which is what ties each
		// ERROR_STR_* constant to one resource text.
		for (int i = 0; i < XLS_NUM_ERRORS; i++)
			errorNames[i] = res.getString(R.string.STR_EXCEL_ERROR_DIV0 + i);

		// Bounded by the array length (9, set in the static block) rather than by a named
		// constant. Changing the size in the static block alone therefore changes how many
		// consecutive ids after STR_EXCEL_FRACTION_ONE_DIGIT are read.
		for (int i = 0; i < fractionNames.length; i++)
			fractionNames[i] = res.getString(R.string.STR_EXCEL_FRACTION_ONE_DIGIT + i);

		// Replaces the initial values of trueString and falseString. Code that reads them before
		// loadStrings runs sees the field initializers' values instead.
		trueString = res.getString(R.string.STR_EXCEL_BOOLEAN_TRUE);
		falseString = res.getString(R.string.STR_EXCEL_BOOLEAN_FALSE);
		// colorRed comes from STR_COLOR_RED, the one id read here that lies outside the
		// STR_EXCEL_* group.
		colorRed = res.getString(R.string.STR_COLOR_RED);

		// The loop runs over localeNames (57 slots) but indexes LOCALE_NAME_IDS, so the two must
		// keep the same length; today both have 57 entries. A shorter id table would throw
		// ArrayIndexOutOfBoundsException here, and a longer one would leave its trailing names
		// unread.
		for (int i = 0; i < localeNames.length; i++)
			localeNames[i] = res.getString(LOCALE_NAME_IDS[i]);

		// Here the bound is the id table and the target is currencyNames from CommonLocale. That
		// array needs at least as many slots as CURRENCY_NAME_IDS, and its positions follow the
		// currency indexes named above the table.
		for (int i = 0; i < CURRENCY_NAME_IDS.length; i++)
			currencyNames[i] = res.getString(CURRENCY_NAME_IDS[i]);

		// Each name is the resource text plus the 1-based sheet number, so with NUM_DEF_SHEETS = 3
		// the suffixes are 1, 2 and 3. The resource is looked up again on every pass.
		for (int i = 0; i < NUM_DEF_SHEETS; i++)
			defaultSheetNames[i] = res.getString(R.string.STR_EXCEL_SHEET) + (i + 1);
	}

	// *** - *** - *** STATIC INITIALIZER *** - *** - *** //

	static
	{
		// create the localeNames array
		localeNames = new String[ 57 ];

		// create the defaultSheetNames array
		defaultSheetNames = new String[ NUM_DEF_SHEETS ];

		// create the functionNames array
		functionNames = new char[ XLS_NUM_FUNCTIONS ][];

		// create the errorNames array
		errorNames = new String[ XLS_NUM_ERRORS ];

		// create the fractionNames array
		fractionNames = new String[9];
	}

    /**
     * Builds the date formats the format dialog lists for one locale index. The result holds one
     * row for most indexes and two rows for indexes 50 and 51; for those two, row 0 is a short
     * list starting at slot 0 and row 1 is laid out like the single row of the other indexes. In
     * the last row slots 0 and 1 are reserved and filled after the switch, and the locale's
     * literals start at slot plainDateFormatsBegins. Each call allocates new arrays, so the caller
     * owns what it gets.
     */
    public static char[][][] getDialogDateFormatStrings(int locIndex)
    {
        char[][][] dateFormatStrings;
        // The number of reserved slots at the front of the last row. Every row size below is
        // written as plainDateFormatsBegins + n, so its n literals land at slots 2 through n + 1.
        // The fill after the switch writes exactly slots 0 and 1, so this value and that code must
        // agree.
        int plainDateFormatsBegins = 2;

        // Any index without its own case lands in default, which shares the case 0 list. Every
        // branch therefore assigns dateFormatStrings before the code after the switch reads it.
        switch (locIndex)
        {
        // default and case 0 are stacked. Index 0 (the STR_EXCEL_LOCALE_EN_US position in
        // LOCALE_NAME_IDS) and any unlisted index, negative ones included, get the same list: 2
        // reserved slots plus 15 literals.
        default:
        case 0:
            // Worked sizing: plainDateFormatsBegins + 15 = 17 slots. The literals below fill slots
            // 2 through 16, and slots 0 and 1 stay null until the end of the method.
            dateFormatStrings = new char[1][plainDateFormatsBegins + 15][];
            // Each doubled backslash in these Java literals becomes one backslash in the stored
            // format code. In format codes a backslash makes the next character literal, so the
            // hyphen in d\-mmm prints as a hyphen rather than being read as a code. Every date
            // literal in this method ends in ;@, unlike the special formats further down.
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "m/d;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "m/d/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "mm/dd/yy;@".toCharArray();
            // The bracketed [$-…] prefix in spreadsheet format codes tags the locale used for
            // month and day names. Numeric-only entries such as m/d/yy carry no prefix.
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-409]d\\-mmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-409]d\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-409]dd\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-409]mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-409]mmmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-409]mmmm\\ d\\,\\ yyyy;@".toCharArray();
            // A date-time code sitting in the date list. The same [$-409]-prefixed 12-hour
            // pattern, adapted to each locale's date order, recurs in many lists below even where
            // the locale's other entries use a different prefix.
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-409]m/d/yy\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "m/d/yy\\ h:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "[$-409]mmmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "[$-409]mmmmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 13] = "m/d/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 14] = "[$-409]d\\-mmm\\-yyyy;@".toCharArray();
            break;
        // Index 1: 2 + 7 = 9 slots. This list has no month-only or time entries, and d\.m\.yy
        // escapes its dots as literal separators.
        case 1:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 7][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "d\\.m\\.yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-809]dd\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-809]d\\ mmmm\\ yyyy;@".toCharArray();
            break;
        // Index 2: 2 + 13 = 15 slots. Day-first slashed forms come first, then yyyy-mm-dd and two
        // year-first slashed forms, and the long forms carry this locale's own prefix.
        case 2:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 13][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "d/m/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-C09]dd\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-C09]dd\\-mmmm\\-yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "yy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "yyyy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "[$-C09]dddd\\,\\ d\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "[$-C09]d\\ mmmm\\ yyyy;@".toCharArray();
            break;
        // Index 3: 10 slots. The one month-first entry, m/dd/yy, sits among day-first forms at
        // slot 7.
        case 3:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 8][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "yy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "m/dd/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-1009]mmmm\\ d\\,\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-1009]d\\-mmm\\-yy;@".toCharArray();
            break;
        // Index 4: 9 slots, with escaped dots in d\.mm\.yy.
        case 4:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 7][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "d\\.mm\\.yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-1409]dddd\\,\\ d\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-1409]d\\ mmmm\\ yyyy;@".toCharArray();
            break;
        // Index 5: 9 slots, the same seven literals as index 1 except for the prefix on the two
        // long forms.
        case 5:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 7][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "d\\.m\\.yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-1809]dd\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-1809]d\\ mmmm\\ yyyy;@".toCharArray();
            break;
        // Index 6: the smallest single row, 2 + 4 = 6 slots. It therefore sets the lower bound
        // checked after the switch.
        case 6:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 4][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "yyyy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "yy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-1C09]dd\\ mmmm\\ yyyy;@".toCharArray();
            break;
        // Index 7: 9 slots, month-first numeric forms, with commas escaped with a backslash in the
        // long forms.
        case 7:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 7][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "mm/dd/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "mm/dd/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-2409]dddd\\,\\ mmmm\\ dd\\,\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-2409]mmmm\\ dd\\,\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-2409]dddd\\,\\ dd\\ mmmm\\,\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-2409]dd\\ mmmm\\,\\ yyyy;@".toCharArray();
            break;
        // Index 8: 13 slots, mixing month-first numeric forms with long month-name forms.
        case 8:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 11][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "m/d/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "m/d/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "mm/dd/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "mm/dd/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "yy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-3409]dd\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-3409]dddd\\,\\ mmmm\\ dd\\,\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-3409]mmmm\\ dd\\,\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-3409]dddd\\,\\ dd\\ mmmm\\,\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "[$-3409]dd\\ mmmm\\,\\ yyyy;@".toCharArray();
            break;
        // Index 9: 17 slots, the same 15-entry layout as case 0 with day-first ordering and this
        // locale's prefix. The 12-hour date-time entry at slot 11 keeps the [$-409] prefix.
        case 9:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 15][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d/m;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-40C]d\\-mmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-40C]d\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-40C]dd\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-40C]mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-40C]mmmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-40C]d\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-409]d/m/yy\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "d/m/yy\\ h:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "[$-40C]mmmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "[$-40C]mmmmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 13] = "m/d/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 14] = "[$-40C]d\\-mmm\\-yyyy;@".toCharArray();
            break;
        // Index 10: 12 slots, with dot, hyphen and slash separators all offered.
        case 10:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 10][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd\\.mm\\.yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "yy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "dd\\-mm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-80C]dddd\\ d\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-80C]d\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-80C]dd\\-mmm\\-yy;@".toCharArray();
            break;
        // Index 11: 9 slots. yy\ mm\ dd separates the parts with escaped spaces.
        case 11:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 7][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "yyyy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "yy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "yy\\ mm\\ dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-C0C]d\\ mmmm\\,\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-C0C]d\\ mmm\\ yyyy;@".toCharArray();
            break;
        // Index 12: 10 slots. Index 13 repeats the same eight literals with a different prefix on
        // its long forms.
        case 12:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 8][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd\\.mm\\.yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "dd\\-mm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-140C]dddd\\ d\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-140C]d\\ mmm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-140C]d\\ mmmm\\ yyyy;@".toCharArray();
            break;
        // Index 13: same shape as index 12, 10 slots.
        case 13:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 8][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd\\.mm\\.yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "dd\\-mm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-180C]dddd\\ d\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-180C]d\\ mmm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-180C]d\\ mmmm\\ yyyy;@".toCharArray();
            break;
        // Index 14: 10 slots. Forms such as dd/\ m/\ yy follow each slash with an escaped space.
        case 14:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 8][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/\\ m/\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-100C]dddd\\,\\ d/\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-100C]d/\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-100C]d\\ mmm\\ yy;@".toCharArray();
            break;
        // Index 15: 17 slots in the same 15-entry layout as cases 0 and 9. Slot 15 is d/m/yyyy.
        case 15:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 15][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d/m;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-410]d\\-mmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-410]d\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-410]dd\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-410]mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-410]mmmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-410]d\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-409]d/m/yy\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "d/m/yy\\ h:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "[$-410]mmmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "[$-410]mmmmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 13] = "d/m/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 14] = "[$-410]d\\-mmm\\-yyyy;@".toCharArray();
            break;
        // Index 16: 11 slots, including a dddd long form with slash-and-space separators.
        case 16:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 9][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/\\ mm/\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "dd/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-810]dddd\\,\\ d/\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-810]d\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-810]d\\ mmmm\\ yyyy;@".toCharArray();
            break;
        // Index 17: 17 slots. Month-name forms put a slash after the day and month with escaped
        // spaces, as in d/\ mmm/\ yy.
        case 17:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 15][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d/m;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-407]d/\\ mmm/;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-407]d/\\ mmm/\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-407]d/\\ mmm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-407]mmm/\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-407]mmmm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-407]d/\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-409]d/m/yy\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "d/m/yy\\ h:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "[$-407]mmmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "[$-407]mmmmm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 13] = "d/m/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 14] = "[$-407]d/\\ mmm/\\ yyyy;@".toCharArray();
            break;
        // Index 18: 10 slots. d/mmmyyyy joins month name and year without any separator.
        case 18:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 8][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/m/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-C07]dddd\\,\\ dd/\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-C07]d/mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-C07]d/mmmyyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-C07]d\\ mmm\\ yyyy;@".toCharArray();
            break;
        // Index 19: 12 slots. Index 21 repeats these literals with a different prefix on the last
        // three.
        case 19:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 10][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "d/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "dd/\\ m/\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-1407]dddd\\,\\ d/\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-1407]d/\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-1407]d/\\ mmm\\ yy;@".toCharArray();
            break;
        // Index 20: 11 slots.
        case 20:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 9][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "d/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "d/m/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-1007]dddd\\,\\ d/\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-1007]d/\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-1007]d/\\ mmm\\ yyyy;@".toCharArray();
            break;
        // Index 21: 12 slots, same shape as index 19.
        case 21:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 10][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "d/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "dd/\\ m/\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-807]dddd\\,\\ d/\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-807]d/\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-807]d/\\ mmm\\ yy;@".toCharArray();
            break;
        // Index 22: 17 slots in the 15-entry layout, using hyphens instead of slashes throughout.
        // In the long form, \"de\" in Java becomes quoted literal text in the stored code, with
        // escaped spaces around it.
        case 22:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 15][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d\\-m;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d\\-m\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd\\-mm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-C0A]d\\-mmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-C0A]d\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-C0A]dd\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-C0A]mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-C0A]mmmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-C0A]d\\ \"de\"\\ mmmm\\ \"de\"\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-409]d\\-m\\-yy\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "d\\-m\\-yy\\ h:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "[$-C0A]mmmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "[$-C0A]mmmmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 13] = "d\\-m\\-yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 14] = "[$-C0A]d\\-mmm\\-yyyy;@".toCharArray();
            break;
        // Index 23: 10 slots. Here the literal text is quoted together with its spaces (" de ")
        // instead of using escaped spaces.
        case 23:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 8][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "dd\\-mm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-2C0A]dddd\\,\\ dd\" de \"mmmm\" de \"yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-2C0A]dddd\\ d\" de \"mmmm\" de \"yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-2C0A]d\" de \"mmmm\" de \"yyyy;@".toCharArray();
            break;
        // Index 24: 10 slots. Its long forms use the same quoted " de " pattern as index 23.
        case 24:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 8][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "yyyy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-340A]dddd\\,\\ dd\" de \"mmmm\" de \"yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-340A]dddd\\ d\" de \"mmmm\" de \"yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-340A]d\" de \"mmmm\" de \"yyyy;@".toCharArray();
            break;
        // Index 25: 11 slots.
        case 25:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 9][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "d/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "dd\\-mm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-240A]dddd\\,\\ dd\" de \"mmmm\" de \"yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-240A]dddd\\ d\" de \"mmmm\" de \"yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-240A]d\" de \"mmmm\" de \"yyyy;@".toCharArray();
            break;
        // Index 26: 10 slots.
        case 26:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 8][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "dd\\-mm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-300A]dddd\\,\\ dd\" de \"mmmm\" de \"yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-300A]dddd\\ d\" de \"mmmm\" de \"yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-300A]d\" de \"mmmm\" de \"yyyy;@".toCharArray();
            break;
        // Index 27: 7 slots. Index 29 has the same five literals with another prefix on the last
        // one.
        case 27:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 5][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "mm\\-dd\\-yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-440A]dddd\\,\\ dd\" de \"mmmm\" de \"yyyy;@".toCharArray();
            break;
        // Index 28: 11 slots.
        case 28:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 9][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "d/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "dd\\-mm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-80A]dddd\\,\\ dd\" de \"mmmm\" de \"yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-80A]dddd\\ d\" de \"mmmm\" de \"yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-80A]d\" de \"mmmm\" de \"yyyy;@".toCharArray();
            break;
        // Index 29: 7 slots, same shape as index 27.
        case 29:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 5][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "mm\\-dd\\-yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-500A]dddd\\,\\ dd\" de \"mmmm\" de \"yyyy;@".toCharArray();
            break;
        // Index 30: 6 slots, the other row of minimum size besides index 6.
        case 30:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 4][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "yyyy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "yy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-436]dd\\ mmmm\\ yyyy;@".toCharArray();
            break;
        // Index 31: 21 slots, the largest single row before the two-row cases. Year-first forms
        // dominate, and literal word parts are quoted between the date codes.
        case 31:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 19][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "m/d;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "yy/m/d;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "yy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-42D]mmm\\-d;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-42D]yy\\-mmm\\-d;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-42D]yy\\-mmm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-42D]yy\\-mmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-42D]yy\\-mmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-42D]yyyy\"(e)ko\"\\ mmmm\"ren\"\\ d\"a\";@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-42D]yy/m/d/\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "yy/m/d/\\ h:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "[$-42D]mmmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "[$-42D]yy\\-mmmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 13] = "yyyy/m/d;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 14] = "[$-42D]yyyy\\-mmm\\-d;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 15] = "yyyy\\.mm\\.dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 16] = "[$-42D]yyyy\"ko\"\\ mmmm\"ren\"\\ d\"a\";@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 17] = "[$-42D]yyyy\"ko\"\\ mmmm\"k\"\\ d\"a\";@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 18] = "[$-42D]yyyy\"ko\"\\ mmmm;@".toCharArray();
            break;
        // Index 32: 8 slots. Its long forms quote the separators themselves, as in
        // d"/"mmmm"/"yyyy.
        case 32:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 6][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-403]dddd\\,\\ d\" / \"mmmm\" / \"yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-403]d\"/\"mmmm\"/\"yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-403]d\" \"mmmm\" \"yyyy;@".toCharArray();
            break;
        // Index 33: 17 slots in the 15-entry layout with day-first ordering.
        case 33:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 15][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d/m;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-405]d\\-mmm\\.;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-405]d/mmm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-405]dd\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-405]mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-405]mmmm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-405]d\\.\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-409]d/m/yy\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "d/m/yy\\ h:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "[$-405]mmmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "[$-405]mmmmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 13] = "d/m/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 14] = "[$-405]d\\-mmm\\-yyyy;@".toCharArray();
            break;
        // Index 34: 22 slots. The list includes date-time entries with hh:mm and hh:mm:ss, and
        // both escaped-dot and slash forms.
        case 34:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 20][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "[$-406]d\\.\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "yyyy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "yyyy\\.mm\\.dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "yy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-406]mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "d\\.m\\.yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "d/m\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "dd/mm/yy\\ hh:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "dd/mm/yy\\ hh:mm:ss;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "yyyy/mm/dd\\ hh:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "[$-406]mmmm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "dd\\.mm\\.yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 13] = "d\\.m\\.yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 14] = "dd\\.mm\\.yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 15] = "dd/mm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 16] = "dd/mm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 17] = "d/m\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 18] = "[$-406]mmmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 19] = "[$-406]mmmmm/yy;@".toCharArray();
            break;
        // Index 35: 11 slots.
        case 35:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 9][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd\\-mm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "dd\\.mm\\.yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-813]dddd\\ d\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-813]dd\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-813]d\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-813]dd\\ mmm\\ yy;@".toCharArray();
            break;
        // Index 36: 17 slots. Month-name forms keep unescaped slashes, as in d/mmm/yy.
        case 36:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 15][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d/m;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-413]d/mmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-413]d/mmm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-413]dd/mmm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-413]mmm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-413]mmmm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-413]d\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-409]d/mm/yy\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "d/mm/yy\\ h:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "[$-413]mmmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "[$-413]mmmmm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 13] = "m/d/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 14] = "[$-413]d/mmm/yyyy;@".toCharArray();
            break;
        // Index 37: 11 slots, with quoted " de " long forms like the Spanish-named indexes.
        case 37:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 9][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "dd\\-mm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "dd\\.mm\\.yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-456]dddd\\,\\ dd\" de \"mmmm\" de \"yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-456]dddd\\ d\" de \"mmmm\" de \"yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-456]d\" de \"mmmm\" de \"yyyy;@".toCharArray();
            break;
        // Index 38: 16 slots, 14 literals. Unlike most neighbours, its 12-hour date-time entry
        // uses this locale's own prefix.
        case 38:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 14][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d/m;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "d/m/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-408]d\\-mmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-408]d\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-408]dd\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-408]mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-408]d\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-408]d/m/yy\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "d/m/yy\\ h:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "[$-408]mmmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "[$-408]mmmmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 13] = "[$-408]d\\-mmm\\-yyyy;@".toCharArray();
            break;
        // Index 39: 20 slots. Year-first forms end the day with an escaped dot, as in yyyy/\ m/\
        // d\.
        case 39:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 18][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "m\\.\\ d\\.;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "yyyy/\\ m/\\ d\\.;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "yyyy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-40E]yyyy/\\ mmm/\\ d\\.;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-40E]yy/\\ mmmm\\ d\\.;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-40E]mmmm\\ d\\.;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-40E]yyyy/\\ mmm\\.;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-40E]yyyy/\\ mmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-40E]yyyy/\\ mmmm\\ d\\.;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-40E]yyyy/\\ m/\\ d\\.\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "yyyy/\\ m/\\ d\\.\\ h:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "[$-40E]mmm/\\ d\\.;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 13] = "yyyy\\ mm\\ dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 14] = "yyyy\\.mm\\.dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 15] = "[$-40E]mmmmm\\.;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 16] = "[$-40E]yy\\-mmmmm\\.;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 17] = "[$-40E]yy/\\ mmmm;@".toCharArray();
            break;
        // Index 40: 6 slots, one of the smallest lists.
        case 40:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 4][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-421]dd\\ mmmm\\ yyyy;@".toCharArray();
            break;
        // Index 41: 18 slots. The first literal, d/m/, ends in a slash.
        case 41:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 16][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d/m/;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "d/m/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-414]d/\\ mmm\\.;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-414]d/\\ mmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-414]d/\\ mmm\\.\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-414]d/\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-414]mmm\\.\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "[$-414]mmmm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "[$-414]mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 13] = "dd/mm/yy\\ h:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 14] = "[$-409]m/d/yy\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 15] = "m/d/yy\\ h:mm;@".toCharArray();
            break;
        // Index 42: 8 slots, using dotted day-month-year forms.
        case 42:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 6][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd\\.mm\\.yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "dd\\.mm\\.yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "d\\.m\\.yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-814]d\\.\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-814]dd\\.\\ mmmm\\ yyyy;@".toCharArray();
            break;
        // Index 43: 17 slots. The month-only-with-year form mmmmm\.yy escapes its dot.
        case 43:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 15][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d/mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "yyyy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "yy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-415]d\\ mmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-415]d\\ mmm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-415]dd\\ mmm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-415]mmm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-415]mmmm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-415]d\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-409]dd/mm/yy\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "dd/mm/yy\\ h:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "[$-415]mmmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "[$-415]mmmmm\\.yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 13] = "d/m/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 14] = "[$-415]d/mmm/yyyy;@".toCharArray();
            break;
        // Index 44: 13 slots, 11 literals. The long form has two escaped spaces after the day.
        case 44:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 11][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d/m;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-416]d\\-mmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-416]d\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-416]dd\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-416]mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-416]mmmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-416]d\\ \\ mmmm\\,\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-409]d/m/yy\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "d/m/yy\\ h:mm;@".toCharArray();
            break;
        // Index 45: 17 slots in the 15-entry layout.
        case 45:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 15][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-816]d/mmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-816]d/mmm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-816]dd/mmm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-816]mmm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-816]mmmm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-816]d\\ \"de\"\\ mmmm\\ \"de\"\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-409]d/m/yy\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "d/m/yy\\ h:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "[$-816]mmmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "[$-816]mmmmm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 13] = "d/m/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 14] = "[$-816]d/mmm/yyyy;@".toCharArray();
            break;
        case 46:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 15][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d/m;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-419]d\\ mmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-419]d\\ mmm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-419]dd\\ mmm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-F419]yyyy\\,\\ mmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-419]mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-FC19]dd\\ mmmm\\ yyyy\\ \\\u0433\\.;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-409]dd/mm/yy\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "dd/mm/yy\\ h:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "[$-419]mmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "[$-FC19]yyyy\\,\\ dd\\ mmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 13] = "d/m/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 14] = "[$-419]d\\-mmm\\-yyyy;@".toCharArray();
            break;
        // Index 47: 17 slots, laid out like index 33 with its own prefix.
        case 47:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 15][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d/m;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-41B]d\\-mmm\\.;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-41B]d/mmm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-41B]dd\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-41B]mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-41B]mmmm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-41B]d\\.\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-409]d/m/yy\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "d/m/yy\\ h:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "[$-41B]mmmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "[$-41B]mmmmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 13] = "d/m/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 14] = "[$-41B]d/mmm/yyyy;@".toCharArray();
            break;
        // Index 48: 17 slots. Unlike its neighbours, it lists a date-time with a long month name
        // and no AM/PM variant.
        case 48:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 15][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d/m;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-41F]d\\ mmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-41F]d\\ mmmm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-41F]dd\\ mmmm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "dd/mm/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-41F]mmmm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-41F]d\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "d/m/yy\\ h:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "[$-41F]d\\ mmmm\\ yyyy\\ h:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "[$-41F]mmmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "[$-41F]mmmmm\\ yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 13] = "m/d/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 14] = "[$-41F]d\\ mmm\\ yyyy;@".toCharArray();
            break;
        // Index 49: 17 slots in the 15-entry layout.
        case 49:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 15][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d/m;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-418]d\\-mmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "[$-418]d\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[$-418]dd\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-418]mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-418]mmmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-418]d\\ mmmm\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-409]d/m/yy\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "d/m/yy\\ h:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "[$-418]mmmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "[$-418]mmmmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 13] = "d/m/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 14] = "[$-418]d\\-mmm\\-yyyy;@".toCharArray();
            break;
        // Index 50: the first two-row result, matching the two calendar strings for this index.
        case 50:
            // Only the outer size is fixed here. The rows are allocated separately because they
            // differ in length: 18 for row 1 and 2 for row 0.
            dateFormatStrings = new char[2][][];
            // Row 1 is the last row, so the code after the switch writes its slots 0 and 1. Its
            // literals therefore start at plainDateFormatsBegins like the single row of other
            // indexes.
            dateFormatStrings[1] = new char[plainDateFormatsBegins + 16][];
            dateFormatStrings[1][plainDateFormatsBegins + 0] = "yyyy\"\u5e74\"m\"\u6708\"d\"\u65e5\";@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 1] = "yyyy\"\u5e74\"m\"\u6708\";@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 2] = "m\"\u6708\"d\"\u65e5\";@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 3] = "yyyy/m/d;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 4] = "[$-409]yyyy/m/d\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 5] = "yyyy/m/d\\ h:mm;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 6] = "m/d;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 7] = "m/d/yy;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 8] = "mm/dd/yy;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 9] = "[$-409]d\\-mmm;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 10] = "[$-409]d\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 11] = "[$-409]dd\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 12] = "[$-409]mmm\\-yy;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 13] = "[$-409]mmmm\\-yy;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 14] = "[$-409]mmmmm;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 15] = "[$-409]mmmmm\\-yy;@".toCharArray();
            // Row 0 has no reserved slots. Its two literals sit at 0 and 1, and the fill after the
            // switch never touches them because it only writes the last row.
            dateFormatStrings[0] = new char[2][];
            dateFormatStrings[0][0] = "[$-411]ge\\.m\\.d;@".toCharArray();
            dateFormatStrings[0][1] = "[$-411]ggge\"\u5e74\"m\"\u6708\"d\"\u65e5\";@".toCharArray();
            break;
        // Index 51: two rows again, with row 1 at 2 + 20 = 22 slots and row 0 at 6.
        case 51:
            dateFormatStrings = new char[2][][];
            dateFormatStrings[1] = new char[plainDateFormatsBegins + 20][];
            dateFormatStrings[1][plainDateFormatsBegins + 0] = "yyyy\"\ub144\"\\ m\"\uc6d4\"\\ d\"\uc77c\";@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 1] = "yy\"\u5e74\"\\ m\"\u6708\"\\ d\"\u65e5\";@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 2] = "yyyy\"\ub144\"\\ m\"\uc6d4\";@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 3] = "m\"\uc6d4\"\\ d\"\uc77c\";@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 4] = "yy\"-\"m\"-\"d;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 5] = "yy\"-\"m\"-\"d\\ h:mm;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 6] = "[$-412]yy\"-\"m\"-\"d\\ AM/PM\\ h:mm;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 7] = "[$-409]yy\"-\"m\"-\"d\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 8] = "yy\"/\"m\"/\"d;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 9] = "yyyy\"-\"m\"-\"d;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 10] = "yyyy\"/\"m\"/\"d;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 11] = "m\"/\"d;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 12] = "m\"/\"d\"/\"yy;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 13] = "mm\"/\"dd\"/\"yy;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 14] = "[$-409]d\"-\"mmm;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 15] = "[$-409]d\"-\"mmm\"-\"yy;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 16] = "[$-409]mmm\"-\"yy;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 17] = "[$-409]mmmm\"-\"yy;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 18] = "[$-409]mmmmm;@".toCharArray();
            dateFormatStrings[1][plainDateFormatsBegins + 19] = "[$-409]mmmmm/yy;@".toCharArray();
            // Six entries at 0 through 5 with no reserved slots. The [$-5…] prefixes are kept
            // verbatim.
            dateFormatStrings[0] = new char[6][];
            dateFormatStrings[0][0] = "[$-50000]yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][1] = "[$-50000]yy/m/d;@".toCharArray();
            dateFormatStrings[0][2] = "[$-50412]yyyy\"\ub144\"\\ m\"\uc6d4\"\\ d\"\uc77c\"\\ dddd;@".toCharArray();
            dateFormatStrings[0][3] = "[$-50000]yyyy\"\ub144\"\\ m\"\uc6d4\"\\ d\"\uc77c\";@".toCharArray();
            dateFormatStrings[0][4] = "[$-50412]yyyy\"\ub144\"\\ mm\"\uc6d4\"\\ dd\"\uc77c\"\\ dddd;@".toCharArray();
            dateFormatStrings[0][5] = "[$-50000]yyyy\"\ub144\"\\ mm\"\uc6d4\"\\ dd\"\uc77c\";@".toCharArray();
            break;
        // Index 52: 14 slots. Indexes 53 and 55 repeat the same twelve literals with their own
        // prefix on the three long forms.
        case 52:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 12][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d/m/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "yy/m/d;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "yy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "yyyy/m/d;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "yyyy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-C04]dddd\\,\\ d\\ mmmm\\,\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-C04]d\\ mmmm\\,\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "[$-C04]dddd\\ yyyy\\ mm\\ dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "yyyy\\ mm\\ dd;@".toCharArray();
            break;
        // Index 53: same shape as index 52.
        case 53:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 12][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d/m/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "yy/m/d;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "yy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "yyyy/m/d;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "yyyy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-1404]dddd\\,\\ d\\ mmmm\\,\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-1404]d\\ mmmm\\,\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "[$-1404]dddd\\ yyyy\\ mm\\ dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "yyyy\\ mm\\ dd;@".toCharArray();
            break;
        // Index 54: 24 slots. Several codes stack two bracketed prefixes, [DBNum1] and then
        // [$-804], ahead of the date codes.
        case 54:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 22][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "[DBNum1][$-804]yyyy\"\u5e74\"m\"\u6708\"d\"\u65e5\";@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "[DBNum1][$-804]yyyy\"\u5e74\"m\"\u6708\";@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "[DBNum1][$-804]m\"\u6708\"d\"\u65e5\";@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "yyyy\"\u5e74\"m\"\u6708\"d\"\u65e5\";@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "yyyy\"\u5e74\"m\"\u6708\";@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "m\"\u6708\"d\"\u65e5\";@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[$-804]dddd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[$-804]ddd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "yyyy/m/d;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-409]yyyy/m/d\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "yyyy/m/d\\ h:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "yy/m/d;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "m/d;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 13] = "m/d/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 14] = "mm/dd/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 15] = "[$-409]d/mmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 16] = "[$-409]d/mmm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 17] = "[$-409]dd/mmm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 18] = "[$-409]mmm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 19] = "[$-409]mmmm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 20] = "[$-409]mmmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 21] = "[$-409]mmmmm/yy;@".toCharArray();
            break;
        // Index 55: same shape as index 52.
        case 55:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 12][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "d/m/yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "d/m/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "dd/mm/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "yy/m/d;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "yy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "yyyy/m/d;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "yyyy/mm/dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "yyyy\\-mm\\-dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[$-1004]dddd\\,\\ d\\ mmmm\\,\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[$-1004]d\\ mmmm\\,\\ yyyy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "[$-1004]dddd\\ yyyy\\ mm\\ dd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "yyyy\\ mm\\ dd;@".toCharArray();
            break;
        // Index 56: 25 slots, the largest single row. It mixes [DBNum1]-prefixed, plain prefixed
        // and unprefixed forms.
        case 56:
            dateFormatStrings = new char[1][plainDateFormatsBegins + 23][];
            dateFormatStrings[0][plainDateFormatsBegins + 0] = "yyyy\"\u5e74\"m\"\u6708\"d\"\u65e5\";@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 1] = "[$-404]ggge\"\u5e74\"m\"\u6708\"d\"\u65e5\";@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 2] = "[$-404]gge\"\u5e74\"m\"\u6708\"d\"\u65e5\";@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 3] = "[$-404]e\"\u5e74\"m\"\u6708\"d\"\u65e5\";@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 4] = "m\"\u6708\"d\"\u65e5\";@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 5] = "[DBNum1][$-404]ggge\"\u5e74\"m\"\u6708\"d\"\u65e5\";@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 6] = "[DBNum1][$-404]gge\"\u5e74\"m\"\u6708\"d\"\u65e5\";@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 7] = "[DBNum1][$-404]e\"\u5e74\"m\"\u6708\"d\"\u65e5\";@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 8] = "[DBNum1][$-404]yyyy\"\u5e74\"m\"\u6708\"d\"\u65e5\";@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 9] = "[DBNum1][$-404]m\"\u6708\"d\"\u65e5\";@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 10] = "[$-404]dddd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 11] = "[$-404]ddd;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 12] = "yyyy/m/d;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 13] = "[$-404]e/m/d;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 14] = "yyyy/m/d\\ h:mm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 15] = "[$-409]yyyy/m/d\\ h:mm\\ AM/PM;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 16] = "m/d;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 17] = "m/d/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 18] = "mm/dd/yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 19] = "[$-409]d\\-mmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 20] = "[$-409]d\\-mmm\\-yy;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 21] = "[$-409]mmmmm;@".toCharArray();
            dateFormatStrings[0][plainDateFormatsBegins + 22] = "[$-409]mmmmm\\-yy;@".toCharArray();
            break;
        } // end switch


        // Every row the cases above leave last has at least 6 slots (indexes 6 and 30), so this
        // test passes for all of them and slots 0 and 1 are always filled. For indexes 50 and 51
        // the last row is row 1, so row 0's own entries at 0 and 1 are left as they are.
        if (dateFormatStrings[dateFormatStrings.length - 1].length >= 2)
        {
            // the first two slots hold the locale's intrinsic short date and the generic long date
            dateFormatStrings[dateFormatStrings.length - 1][0] = getIntrinsicFormats(locIndex)[4];
            // Slot 0 gets getIntrinsicFormats(locIndex)[4], the same position that
            // loadSecondaryLocaleData uses for the formula bar date, and it is that table's array
            // rather than a copy. Slot 1 gets GENERIC_LONG_DATE_FORMAT as a new char array, the
            // same text for every index.
            dateFormatStrings[dateFormatStrings.length - 1][1] = GENERIC_LONG_DATE_FORMAT
                .toCharArray();
        }

        // For index 0 the caller receives 17 entries: the intrinsic date format, the generic long
        // date, then the 15 literals.
        return dateFormatStrings;
    }

    /**
     * Builds the time format list for one locale index as a single flat array. Slot 0 receives the
     * generic long time format after the switch, and slots 1 onward hold that locale's literals.
     * Unlike the date method, index 0 has no case here and takes default.
     */
    public static char[][] getDialogTimeFormatStrings(int localeIndex)
    {
        // slot 0 is reserved for the generic long time format
        int index = 1;
        // Assigned in every branch, default included, so it is never null after the switch.
        char[][] timeFormatStrings;
        // Each case sizes the array as index + n and then writes n entries with index++. Checked
        // case by case, this leaves index equal to the array length, with no slot after 0 left
        // null, so adding an entry to a case means raising n as well.
        switch (localeIndex)
        {
            // Index 1: 1 + 4 = 5 slots. The post-increment writes slot 1 first, then 2, 3 and 4.
            case 1:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                break;
            // Index 2: 4 slots. The AM/PM form comes first here, whereas index 1 lists the 24-hour
            // forms first.
            case 2:
                timeFormatStrings = new char[index + 3][];
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            // Index 3: 5 slots, both AM/PM variants before the 24-hour ones.
            case 3:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                break;
            // Index 4: 5 slots, like index 3 but with this locale's own prefix on the AM/PM forms.
            case 4:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "[$-1409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "[$-1409]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                break;
            // Index 5: 3 slots, the minimum any case allocates, with 24-hour forms only.
            case 5:
                timeFormatStrings = new char[index + 2][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                break;
            // Index 6: 3 slots, one AM/PM form and one 24-hour form.
            case 6:
                timeFormatStrings = new char[index + 2][];
                timeFormatStrings[index++] = "[$-409]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            // Indexes 7 and 8 fall through to one shared 5-slot list.
            case 7:
            case 8:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            // Index 9: 9 slots. [h]:mm:ss counts elapsed hours past 24, so 1.5 days displays as
            // 36:00:00, and mm:ss.0 shows minutes, seconds and tenths. The last two entries are
            // date-time formats placed in the time list.
            case 9:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "mm:ss.0;@".toCharArray();
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]d/m/yy\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "d/m/yy\\ h:mm;@".toCharArray();
                break;
            // Index 10: 6 slots. Literal words appear in escaped double quotes in these Java
            // strings, so the stored codes quote them; the dot in h\.mm is escaped with a
            // backslash instead.
            case 10:
                timeFormatStrings = new char[index + 5][];
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h\\.mm;@".toCharArray();
                timeFormatStrings[index++] = "h\" h \"mm;@".toCharArray();
                timeFormatStrings[index++] = "h\" h \"m\" min \"s\" s \";@".toCharArray();
                break;
            // Index 11: 5 slots, mixing colon forms with a quoted-literal hour form.
            case 11:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h\" h \"mm;@".toCharArray();
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                break;
            // Indexes 12 and 13 share one 5-slot list, with escaped-dot and quoted-literal forms.
            case 12:
            case 13:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh\\.mm;@".toCharArray();
                timeFormatStrings[index++] = "hh\" h \"mm;@".toCharArray();
                break;
            // Index 14: 4 slots. hh/mm" h" uses an unescaped slash and a quoted suffix.
            case 14:
                timeFormatStrings = new char[index + 3][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh/mm\" h\";@".toCharArray();
                break;
            // Index 15: 9 slots, the same list as index 9 except that the colon in mm\:ss.0 is
            // escaped.
            case 15:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "mm\\:ss.0;@".toCharArray();
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]d/m/yy\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "d/m/yy\\ h:mm;@".toCharArray();
                break;
            // Index 16: 4 slots.
            case 16:
                timeFormatStrings = new char[index + 3][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h/mm\" h\";@".toCharArray();
                break;
            // Index 17: 9 slots, the same eight literals as index 9.
            case 17:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "mm:ss.0;@".toCharArray();
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]d/m/yy\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "d/m/yy\\ h:mm;@".toCharArray();
                break;
            // Index 18: 5 slots, the last with a quoted word after the time.
            case 18:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm\" Uhr\";@".toCharArray();
                break;
            // Index 19: 6 slots. Index 21 has the same five literals.
            case 19:
                timeFormatStrings = new char[index + 5][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h/mm\" h\";@".toCharArray();
                timeFormatStrings[index++] = "hh/mm\" h\";@".toCharArray();
                timeFormatStrings[index++] = "h/mm\" Uhr\";@".toCharArray();
                break;
            // Index 20: 5 slots. The quoted suffix in the last entry includes a trailing space.
            case 20:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h/mm;@".toCharArray();
                timeFormatStrings[index++] = "h/mm\" Uhr \";@".toCharArray();
                break;
            // Index 21: same list as index 19.
            case 21:
                timeFormatStrings = new char[index + 5][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h/mm\" h\";@".toCharArray();
                timeFormatStrings[index++] = "hh/mm\" h\";@".toCharArray();
                timeFormatStrings[index++] = "h/mm\" Uhr\";@".toCharArray();
                break;
            // Index 22: 9 slots, the index 9 pattern with hyphens in the date-time pair.
            case 22:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "mm:ss.0;@".toCharArray();
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]d\\-m\\-yy\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "d\\-m\\-yy\\ h:mm;@".toCharArray();
                break;
            // Index 23: 5 slots, with AM/PM forms under this locale's own prefix.
            case 23:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "[$-2C0A]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "[$-2C0A]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                break;
            // Index 24: 3 slots. Index 26 is identical.
            case 24:
                timeFormatStrings = new char[index + 2][];
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            // Index 25: 5 slots.
            case 25:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "[$-240A]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "[$-240A]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            // Index 26: same as index 24.
            case 26:
                timeFormatStrings = new char[index + 2][];
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            // Index 27: 3 slots. Index 29 differs only in the prefix.
            case 27:
                timeFormatStrings = new char[index + 2][];
                timeFormatStrings[index++] = "[$-440A]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            // Index 28: 5 slots.
            case 28:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "[$-80A]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "[$-80A]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            // Index 29: 3 slots.
            case 29:
                timeFormatStrings = new char[index + 2][];
                timeFormatStrings[index++] = "[$-500A]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            // Index 30: 3 slots, both of them AM/PM forms.
            case 30:
                timeFormatStrings = new char[index + 2][];
                timeFormatStrings[index++] = "[$-409]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                break;
            // Index 31: 9 slots, the index 9 pattern with a year-first date in the date-time pair.
            case 31:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "mm:ss.0;@".toCharArray();
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]yy/m/d\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "yy/m/d\\ h:mm;@".toCharArray();
                break;
            // Index 32: 3 slots, 24-hour only.
            case 32:
                timeFormatStrings = new char[index + 2][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm;@".toCharArray();
                break;
            // Index 33: 9 slots, same literals as index 9.
            case 33:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "mm:ss.0;@".toCharArray();
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]d/m/yy\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "d/m/yy\\ h:mm;@".toCharArray();
                break;
            // Index 34: 9 slots. Two-digit hours throughout, and four of the entries are
            // date-times.
            case 34:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "hh:mm;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]hh:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "dd/mm/yy\\ hh:mm;@".toCharArray();
                timeFormatStrings[index++] = "mm/dd/yy\\ hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "dd/mm/yy\\ hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "yyyy/mm/dd\\ hh:mm;@".toCharArray();
                break;
            // Index 35: 5 slots. h\.mm" u." escapes the dot and quotes the suffix.
            case 35:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h\\.mm\" u.\";@".toCharArray();
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                break;
            // Index 36: 9 slots, the index 9 pattern with d/mm/yy in the date-time pair.
            case 36:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "mm:ss.0;@".toCharArray();
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]d/mm/yy\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "d/mm/yy\\ h:mm;@".toCharArray();
                break;
            // Index 37: 5 slots, with the one AM/PM form listed last.
            case 37:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-456]hh:mm:ss\\ AM/PM;@".toCharArray();
                break;
            // Index 38: 9 slots. The AM/PM and date-time entries use this locale's prefix instead
            // of [$-409].
            case 38:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-408]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-408]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "mm:ss.0;@".toCharArray();
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-408]d/m/yy\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "d/m/yy\\ h:mm;@".toCharArray();
                break;
            case 39:
                timeFormatStrings = new char[index + 11][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-40E]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-40E]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "mm:ss.0;@".toCharArray();
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-40E]yyyy\\.\\ m\\.\\ d\\.\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "yyyy\\.\\ m\\.\\ d\\.\\ h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-40E]h\\ \"\u00f3ra\"\\ m\\ \"perc\"\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h\\ \"\u00f3ra\"\\ m\\ \"perc\";@".toCharArray();
                timeFormatStrings[index++] = "[$-40E]h\\ \"\u00f3ra\"\\ m\\ \"perckor\"\\ AM/PM;@".toCharArray();
                break;
            // Index 40: 3 slots.
            case 40:
                timeFormatStrings = new char[index + 2][];
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            // Index 41: 9 slots. In the fifth entry each character of the leading text is escaped
            // one by one rather than quoted.
            case 41:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "hh:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "\\'\\k\\l\\ \\'hh\\.mm;@".toCharArray();
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]m/d/yy\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "m/d/yy\\ hh:mm;@".toCharArray();
                break;
            // Index 42: 5 slots. It quotes a leading word and escapes the dots between fields.
            case 42:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "\"kl \"hh\\.mm;@".toCharArray();
                timeFormatStrings[index++] = "hh\\.mm\\.ss;@".toCharArray();
                break;
            // Index 43: 9 slots, the index 9 pattern with a year-first date-time pair.
            case 43:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "mm:ss.0;@".toCharArray();
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]yy/mm/dd\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "yy/mm/dd\\ h:mm;@".toCharArray();
                break;
            // Indexes 44, 45, 47 and 49 each build this same eight-literal list; it differs from
            // default only in the d/m/yy date-time pair.
            case 44:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "mm:ss.0;@".toCharArray();
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]d/m/yy\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "d/m/yy\\ h:mm;@".toCharArray();
                break;
            case 45:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "mm:ss.0;@".toCharArray();
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]d/m/yy\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "d/m/yy\\ h:mm;@".toCharArray();
                break;
            // Index 46: 9 slots, like index 44 but with dd/mm/yy in the date-time pair.
            case 46:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "mm:ss.0;@".toCharArray();
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]dd/mm/yy\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "dd/mm/yy\\ h:mm;@".toCharArray();
                break;
            case 47:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "mm:ss.0;@".toCharArray();
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]d/m/yy\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "d/m/yy\\ h:mm;@".toCharArray();
                break;
            // Index 48: 8 slots, 7 literals, with no AM/PM forms and three day-first date-times.
            case 48:
                timeFormatStrings = new char[index + 7][];
                timeFormatStrings[index++] = "hh:mm;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "mm:ss.0;@".toCharArray();
                timeFormatStrings[index++] = "d/m/yy\\ hh:mm;@".toCharArray();
                timeFormatStrings[index++] = "dd/mm/yy\\ hh:mm;@".toCharArray();
                timeFormatStrings[index++] = "d/m/yyyy\\ hh:mm;@".toCharArray();
                timeFormatStrings[index++] = "m/d/yy\\ hh:mm;@".toCharArray();
                break;
            case 49:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "mm:ss.0;@".toCharArray();
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]d/m/yy\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "d/m/yy\\ h:mm;@".toCharArray();
                break;
            case 50:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]yyyy/m/d\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "yyyy/m/d\\ h:mm;@".toCharArray();
                timeFormatStrings[index++] = "h\"\u6642\"mm\"\u5206\";@".toCharArray();
                timeFormatStrings[index++] = "h\"\u6642\"mm\"\u5206\"ss\"\u79d2\";@".toCharArray();
                break;
            // Index 51: 13 slots. AM/PM is placed before the hour in the forms under the [$-412]
            // prefix and after it in those under [$-409].
            case 51:
                timeFormatStrings = new char[index + 12][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-412]AM/PM\\ h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-412]AM/PM\\ h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "yyyy\"-\"m\"-\"d\\ h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-412]yyyy\"-\"m\"-\"d\\ AM/PM\\ h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]yyyy\"-\"m\"-\"d\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h\"\uc2dc\"\\ mm\"\ubd84\";@".toCharArray();
                timeFormatStrings[index++] = "h\"\uc2dc\"\\ mm\"\ubd84\"\\ ss\"\ucd08\";@".toCharArray();
                timeFormatStrings[index++] = "[$-412]AM/PM\\ h\"\uc2dc\"\\ mm\"\ubd84\";@".toCharArray();
                break;
            case 52:
                timeFormatStrings = new char[index + 2][];
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            case 53:
                timeFormatStrings = new char[index + 2][];
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            // Index 54: 11 slots. AM/PM runs straight into the hour with no separator, and two
            // entries carry [DBNum1] as well.
            case 54:
                timeFormatStrings = new char[index + 10][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h\"\u65f6\"mm\"\u5206\";@".toCharArray();
                timeFormatStrings[index++] = "h\"\u65f6\"mm\"\u5206\"ss\"\u79d2\";@".toCharArray();
                timeFormatStrings[index++] = "AM/PMh\"\u65f6\"mm\"\u5206\";@".toCharArray();
                timeFormatStrings[index++] = "AM/PMh\"\u65f6\"mm\"\u5206\"ss\"\u79d2\";@".toCharArray();
                timeFormatStrings[index++] = "[DBNum1][$-804]h\"\u65f6\"mm\"\u5206\";@".toCharArray();
                timeFormatStrings[index++] = "[DBNum1][$-804]AM/PMh\"\u65f6\"mm\"\u5206\";@".toCharArray();
                break;
            // Index 55: 5 slots, with AM/PM placed before the time.
            case 55:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "[$-409]AM/PM\\ h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]AM/PM\\ hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            // Index 56: 11 slots, with the same 24-hour, AM/PM and date-time entries as index 50
            // in its first six slots.
            case 56:
                timeFormatStrings = new char[index + 10][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]yyyy/m/d\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "yyyy/m/d\\ h:mm;@".toCharArray();
                timeFormatStrings[index++] = "h\"?\"mm\"?\";@".toCharArray();
                timeFormatStrings[index++] = "h\"?\"mm\"?\"ss\"?\";@".toCharArray();
                timeFormatStrings[index++] = "AM/PMh\"?\"mm\"?\";@".toCharArray();
                timeFormatStrings[index++] = "AM/PMh\"?\"mm\"?\"ss\"?\";@".toCharArray();
                break;
            // Index 0 and any index without its own case, negative ones included, get this 9-slot
            // list.
            default:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "mm:ss.0;@".toCharArray();
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]m/d/yy\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "m/d/yy\\ h:mm;@".toCharArray();
                break;
        }

        // Always true, since every case allocates at least 3 slots. Slot 0 receives a new char
        // array of GENERIC_LONG_TIME_FORMAT, the same text for every locale.
        if (timeFormatStrings.length >= 1)
            timeFormatStrings[0] = GENERIC_LONG_TIME_FORMAT.toCharArray();

        // For index 2 the caller gets 4 entries: the generic long time, then the three literals.
        return timeFormatStrings;
    }

    /**
     * Returns the special format codes offered for the given locale index,
     * or an empty array when the locale has none.
     */
    public static char[][] getDialogSpecialFormatStrings(int localeIndex)
    {
        // Stays null for the indexes that break without assigning. The check after the switch
        // turns that into an empty array.
        char[][] rtn = null;
        // Counts the entries written. The test after the switch relies on it, since only the
        // no-format branch leaves it at 0.
        int index = 0;
        
        // For every index, this result has the same length as getDialogSpecialDisplayStrings
        // returns. Both switches list the same no-format indexes, and every other case, default
        // included, writes the same number of entries in both, so a caller can pair code i with
        // label i.
        switch (localeIndex) {
	        // These indexes have no special formats, the same set as in
	        // getDialogSpecialDisplayStrings. Index 0 is not among them and takes default.
	        case 1:
	        case 2:
	        case 4:
	        case 5:
	        case 6:
	        case 7:
	        case 8:
	        case 10:
	        case 12:
	        case 13:
	        case 14:
	        case 16:
	        case 18:
	        case 19:
	        case 20:
	        case 21:
	        case 23:
	        case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 32:
			case 35:
			case 37:
			case 40:
			case 42:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
				// Leaves rtn null and index at 0.
				break;	// no special formats
	            
	        // Index 3: 1234567 is within [<=9999999], so the first section prints it as 123-4567.
	        // 1234567890 exceeds that bound and the second section prints it as 123-456-7890. The
	        // second code pads with zeros, so 12345678 prints as 012 345 678.
	        case 3:
	            rtn = new char[2][];
	            rtn[index++] = "[<=9999999]###\\-####;###\\-###\\-####".toCharArray();
	            rtn[index++] = "000\\ 000\\ 000".toCharArray();
	            break;
	            
	        // Index 9: 8 entries, matching its 8 labels. 00000 pads short values, so 123 prints as
	        // 00123.
	        case 9:
	        	rtn = new char[8][];
	        	rtn[index++] = "00000".toCharArray();
				// Spaces and the | separator are quoted literal text here. The first section
				// applies from 3000000000000 up, and smaller values use the second.
				rtn[index++] = "[>=3000000000000]#\" \"##\" \"##\" \"##\" \"###\" \"###\" | \"##;#\" \"##\" \"##\" \"##\" \"###\" \"###".toCharArray();
				rtn[index++] = "0#\" \"##\" \"##\" \"##\" \"##".toCharArray();
				rtn[index++] = "0##\\-000\" \"00\" \"00".toCharArray();
				// Conditions are tested left to right. Values from 10000000000 up take the first
				// section, values from 10000000 up take the second (1234567890 prints as (123)
				// 456-7890), and anything smaller falls to 000-0000, so 1234567 prints as
				// 123-4567.
				rtn[index++] = "[>=10000000000]#\\-###\\-###\\-###;[>=10000000]\\(###\\)\" \"###\\-####;000\\-0000".toCharArray();
				rtn[index++] = "##\" \"00\" \"00".toCharArray();
				rtn[index++] = "#\" \"00\" \"00\" \"00".toCharArray();
				rtn[index++] = "0##\"/\"000\" \"00\" \"00".toCharArray();     	
				break;
				
	        // Index 11 returns the same two codes as index 3 in reverse order. Its two labels are
	        // likewise in reverse order relative to index 3.
	        case 11:
	            rtn = new char[2][];
	            rtn[index++] = "000\\ 000\\ 000".toCharArray();
	            rtn[index++] = "[<=9999999]###\\-####;###\\-###\\-####".toCharArray();
	            break;
				
	        // Index 15: ############ shows up to twelve digits with no padding, so 123 stays 123,
	        // while 00000 turns 123 into 00123.
	        case 15:
	            rtn = new char[4][];
	            rtn[index++] = "00000".toCharArray();
	            rtn[index++] = "############".toCharArray();
	            rtn[index++] = "[<=9999999]####\\-####;\\(0###\\)\\ ####\\-####".toCharArray();
	            rtn[index++] = "000\\-00\\-0000".toCharArray();
	            break;
				
	        // Index 17: 11 entries, matching the 11 labels for the same index.
	        case 17:
	        	rtn = new char[11][];
	        	rtn[index++] = "00000".toCharArray();
				// The escaped prefix prints as text before a zero-padded number, so 1234 prints as
				// A-01234.
				rtn[index++] = "\\A\\-00000".toCharArray();
				rtn[index++] = "\\C\\H\\-00000".toCharArray();
				rtn[index++] = "\\D\\-00000".toCharArray();
				rtn[index++] = "\\L\\-00000".toCharArray();
				// @ is the text placeholder and the square brackets are escaped, so a text value
				// is shown wrapped in literal brackets.
				rtn[index++] = "\\[@\\]".toCharArray();
				rtn[index++] = "0000\\-00\\ 00\\ 00".toCharArray();
				rtn[index++] = "000\\.00\\.000\\.000".toCharArray();
				// Each letter of the ISBN prefix is escaped one by one. Digits fill the # groups
				// from the right, so a ten-digit value fills all four groups.
				rtn[index++] = "\\I\\S\\B\\N\\ #\\-###\\-#####\\-#".toCharArray();
				rtn[index++] = "\\I\\S\\B\\N\\ #\\-####\\-####\\-#".toCharArray();
				rtn[index++] = "\\I\\S\\B\\N\\ #\\-#####\\-###\\-#".toCharArray();
				break;

	        // Index 22 returns the same four codes as default.
	        case 22:
	            rtn = new char[4][];
	            rtn[index++] = "00000".toCharArray();
	            rtn[index++] = "00000\\-0000".toCharArray();
	            rtn[index++] = "[<=9999999]###\\-####;\\(###\\)\\ ###\\-####".toCharArray();
	            rtn[index++] = "000\\-00\\-0000".toCharArray();
	            break;

	        // Index 31: the default four codes, then two plain number codes under the [$-42D]
	        // prefix. 0 rounds to a whole number and 0.00 to two decimals, so 3.456 shows as 3 and
	        // as 3.46.
	        case 31:
	        	rtn = new char[6][];
	        	rtn[index++] = "00000".toCharArray();
				rtn[index++] = "00000\\-0000".toCharArray();
				rtn[index++] = "[<=9999999]###\\-####;\\(###\\)\\ ###\\-####".toCharArray();
				rtn[index++] = "000\\-00\\-0000".toCharArray();
				rtn[index++] = "[$-42D]0".toCharArray();
	            rtn[index++] = "[$-42D]0.00".toCharArray();
				break;
	        // Index 33 (and index 47, which has the same four codes): 000\ 00 prints 12345 as 123
	        // 45. The third code prints 12345 as 123 45 and, above 99999, prints 123456 as 12 34
	        // 56.
	        case 33:
	        	rtn = new char[4][];
	        	rtn[index++] = "000\\ 00".toCharArray();
				rtn[index++] = "00000".toCharArray();
				rtn[index++] = "[<=99999]###\\ ##;##\\ ##\\ ##".toCharArray();
				rtn[index++] = "[<=9999999]###\\ ##\\ ##;##\\ ##\\ ##\\ ##".toCharArray();
				break;
	        // Index 34: 3 entries, matching its 3 labels. ##\ ##\ ##\ ## prints 12345678 as 12 34
	        // 56 78, and #### shows up to four digits without padding.
	        case 34:
	            rtn =  new char[3][];
	            rtn[index++] = "####".toCharArray();
	            rtn[index++] = "##\\ ##\\ ##\\ ##".toCharArray();
	            rtn[index++] = "##\\ ##\\ ##\\-####".toCharArray(); 
	            break;
	        // Index 36: 6 entries. The forced leading 0 in 0#\-####### prints 12345678 as
	        // 01-2345678.
	        case 36:
	        	rtn = new char[6][];
	        	rtn[index++] = "00.00.00.000".toCharArray();
				rtn[index++] = "0#########".toCharArray();
				rtn[index++] = "####\\-##\\-###".toCharArray();
				rtn[index++] = "0#\\-#######".toCharArray();
				rtn[index++] = "0##\\-#######".toCharArray();
				rtn[index++] = "0###\\-######".toCharArray();
				break;
	        // Index 38: 4 entries. Values up to 999999 print plainly through the first section of
	        // the second code, and 00000000 pads 1234 to 00001234.
	        case 38:
	        	rtn = new char[4][];
	        	rtn[index++] = "00000".toCharArray();
				rtn[index++] = "[<=999999]######;\\(0##\\)\\ ######".toCharArray();
				rtn[index++] = "[<=9999999]#######;\\(\\+###\\)\\ #######".toCharArray();
				rtn[index++] = "00000000".toCharArray();
				break;
			// Index 39: 6 entries. "H-"0000 prints 123 as H-0123. The third code picks one of
			// three sections with two lower bounds, the first two sharing one pattern.
			case 39:
				rtn = new char[6][];
	            rtn[index++] = "\"H-\"0000".toCharArray();
				rtn[index++] = "00000000\\-0\\-00".toCharArray();
				rtn[index++] = "[>=3620000000]#\\ \\(##\\)\\ ###\\-###;[>=20000000]#\\ \\(##\\)\\ ###\\-###;#\\ \\(#\\)\\ ###\\-##\\-##".toCharArray();
				rtn[index++] = "000000\\-0\\-00".toCharArray();
				rtn[index++] = "0000\\ 0000\\ 0000\\ 0000".toCharArray();
				rtn[index++] = "[<=999999999]\\(##\\)\\ ###\\-##\\-##;[<=6999999999]0#\\ \\(##\\)###\\-##\\-##;#\\ \\(##\\)\\ ###\\-##\\-##".toCharArray();
				break;
			// Index 41: 4 entries. [<=9999]0000 prints 123 as 0123, while 12345 exceeds the bound
			// and falls to General. In the third code, _ followed by a space leaves a gap the
			// width of a space instead of printing a character.
			case 41:
				rtn = new char[4][];
	            rtn[index++] = "[<=9999]0000;General".toCharArray();
				rtn[index++] = "[<=9999]\"N-\"0000;General".toCharArray();
				rtn[index++] = "[<=99999999]##_ ##_ ##_ ##;\\(\\+##\\)_ ##_ ##_ ##_ ##".toCharArray();
				rtn[index++] = "000000\\-00000".toCharArray();
				break;
			// Index 43: 5 entries. 00\-000 prints 12345 as 12-345, and 000\-000\-00\-00 prints
			// 1234567890 as 123-456-78-90.
			case 43:
				rtn = new char[5][];
	            rtn[index++] = "00\\-000".toCharArray();
				rtn[index++] = "[<=999999]###\\-###;\\(###\\)\\ ###\\-###".toCharArray();
				rtn[index++] = "[<=9999999]###\\-##\\-##;\\(###\\)\\ ###\\-##\\-##".toCharArray();
				rtn[index++] = "00000000000".toCharArray();
				rtn[index++] = "000\\-000\\-00\\-00".toCharArray();
				break;
	        // Index 44: 4 entries. 00000\-000 prints 12345678 as 12345-678, and 000000000\-00
	        // prints 12345678901 as 123456789-01.
	        case 44:
	            rtn =  new char[4][];
	            rtn[index++] = "00000".toCharArray();
	            rtn[index++] = "00000\\-000".toCharArray(); 
	            rtn[index++] = "[<=9999999]###\\-####;\\(###\\)\\ ###\\-####".toCharArray();
	            rtn[index++] = "000000000\\-00".toCharArray(); 
	            break;
	        // Index 45: 4 entries. 0000\-000 prints 1234567 as 1234-567, and 0000 pads 12 to 0012.
	        case 45:
	        	rtn = new char[4][];
	        	rtn[index++] = "0000".toCharArray();
				rtn[index++] = "0000\\-000".toCharArray();
				rtn[index++] = "[<=999999999]###\\ ###\\ ###;\\(###\\)\\ ###\\ ###\\ ###".toCharArray();
				rtn[index++] = "000000000".toCharArray();
				break;
			// Index 46: 4 entries. 000000 pads 1234 to 001234.
			case 46:
				rtn = new char[4][];
	            rtn[index++] = "000000".toCharArray();
				rtn[index++] = "00000\\-0000".toCharArray();
				rtn[index++] = "[<=9999999]###\\-####;\\(###\\)\\ ###\\-####".toCharArray();
				rtn[index++] = "0000".toCharArray();
				break;
	        // Index 47 uses the same four codes as index 33.
	        case 47:
	        	rtn = new char[4][];
	        	rtn[index++] = "000\\ 00".toCharArray();
				rtn[index++] = "00000".toCharArray();
				rtn[index++] = "[<=99999]###\\ ##;##\\ ##\\ ##".toCharArray();
				rtn[index++] = "[<=9999999]###\\ ##\\ ##;##\\ ##\\ ##\\ ##".toCharArray();
				break;
	        // Index 48: 5 entries. After three general codes come 0 and 0.00 under the [$-41F]
	        // prefix, rounding 3.456 to 3 and to 3.46.
	        case 48:
	        	rtn = new char[5][];
	        	rtn[index++] = "00000".toCharArray();
				rtn[index++] = "[<=9999999]###\\-####;\\(###\\)\\ ###\\-####".toCharArray();
				rtn[index++] = "00000000".toCharArray();
				rtn[index++] = "[$-41F]0".toCharArray();
	            rtn[index++] = "[$-41F]0.00".toCharArray();
				break;
			// Index 49 uses the same four codes as default.
			case 49:
				rtn = new char[4][];
	            rtn[index++] = "00000".toCharArray();
				rtn[index++] = "00000\\-0000".toCharArray();
				rtn[index++] = "[<=9999999]###\\-####;\\(###\\)\\ ###\\-####".toCharArray();
				rtn[index++] = "000\\-00\\-0000".toCharArray();
				break;
			// Index 0 and any index not listed, negative ones included. 00000\-0000 prints
			// 123456789 as 12345-6789, and 000\-00\-0000 prints it as 123-45-6789.
			default:
				rtn = new char[4][];
	            rtn[index++] = "00000".toCharArray();
				rtn[index++] = "00000\\-0000".toCharArray();
				rtn[index++] = "[<=9999999]###\\-####;\\(###\\)\\ ###\\-####".toCharArray();
				rtn[index++] = "000\\-00\\-0000".toCharArray();
				break;  
		}
        
        // Only the no-format indexes get here with index still 0, since every other case wrote at
        // least two entries. The method therefore never returns null.
        if (index == 0) {
        	rtn = new char[0][];
        }
        
		return rtn;
    }

	/**
	 * Returns the labels shown with getDialogSpecialFormatStrings for the same index, as text
	 * literals written in the code rather than read from resources. For every index the label
	 * count equals the format count, and the same indexes yield empty arrays.
	 */
	public static String[] getDialogSpecialDisplayStrings( int ivalue )
	{
		// Left null by the no-format branch at the end of the switch, then replaced by an empty
		// array after it.
		String[] strings = null;
		// Counts the labels written. Only the no-format branch leaves it at 0.
		int i = 0;

		// Case order does not matter in a Java switch. default sits in the middle and ends with
		// break, still runs only for indexes no case names (index 0 among them), and case 41 after
		// it is reached only through its own label.
		switch ( ivalue )
		{
			// Index 17: eleven labels, one per code in the matching format list. The three ISBN
			// labels spell out the digit grouping of their codes.
			case 17:
				strings = new String[ 11 ];
				strings[ i++ ] = "Postleitzahl";
				strings[ i++ ] = "Postleitzahl (A)";
				strings[ i++ ] = "Postleitzahl (CH)";
				strings[ i++ ] = "Postleitzahl (D)";
				strings[ i++ ] = "Postleitzahl (L)";
				strings[ i++ ] = "Versicherungsnachweis-Nr. (D)";
				strings[ i++ ] = "Sozialversicherungsnummer (A)";
				strings[ i++ ] = "Sozialversicherungsnummer (CH)";
				strings[ i++ ] = "ISBN-Format (ISBN x-xxx-xxxxx-x)";
				strings[ i++ ] = "ISBN-Format (ISBN x-xxxx-xxxx-x)";
				strings[ i++ ] = "ISBN-Format (ISBN x-xxxxx-xxx-x)";
				break;

			case 9:
				strings = new String[ 8 ];
				strings[ i++ ] = "Code postal";
				strings[ i++ ] = "Num\u00E9ro de s\u00E9curit\u00E9 sociale";
				strings[ i++ ] = "Num\u00E9ro de t\u00E9l\u00E9phone";
				strings[ i++ ] = "Num\u00E9ro de t\u00E9l\u00E9phone (Belgique)";
				strings[ i++ ] = "Num\u00E9ro de t\u00E9l\u00E9phone (Canada)";
				strings[ i++ ] = "Num\u00E9ro de t\u00E9l\u00E9phone (Luxembourg)";
				strings[ i++ ] = "Num\u00E9ro de t\u00E9l\u00E9phone (Maroc)";
				strings[ i++ ] = "Num\u00E9ro de t\u00E9l\u00E9phone (Suisse)";
				break;

			// Index 11: two labels, reversed relative to index 3, matching the reversed codes.
			case 11:
				strings = new String[ 2 ];
				strings[ i++ ] = "Num\u00E9ro de s\u00E9curit\u00E9 sociale";
				strings[ i++ ] = "Num\u00E9ro de t\u00E9l\u00E9phone";
				break;

			// Index 15: four labels for four codes.
			case 15:
				strings = new String[ 4 ];
				strings[ i++ ] = "C.A.P.";
				strings[ i++ ] = "Codice fiscale";
				strings[ i++ ] = "Numero telefonico";
				strings[ i++ ] = "Numero Previdenza Sociale";
				break;

			// Index 3: two labels, the phone label first, matching the conditional phone code at
			// position 0.
			case 3:
				strings = new String[ 2 ];
				strings[ i++ ] = "Phone Number";
				strings[ i++ ] = "Social Insurance Number";
				break;

			// Index 0 and every index not listed: four labels for the four default codes.
			default:
				strings = new String[ 4 ];
				strings[ i++ ] = "Zip Code";
				strings[ i++ ] = "Zip Code + 4";
				strings[ i++ ] = "Phone Number";
				strings[ i++ ] = "Social Security Number";
				break;

			// Index 41: four labels for four codes.
			case 41:
				strings = new String[ 4 ];
				strings[ i++ ] = "Postnummer";
				strings[ i++ ] = "N-Postnummer";
				strings[ i++ ] = "Telefonnummer";
				strings[ i++ ] = "Personnummer";
				break;

			// Index 34: three labels, the only three-entry list, matching its three codes.
			case 34:
				strings = new String[ 3 ];
				strings[ i++ ] = "Postnummer";
				strings[ i++ ] = "Telefonnummer";
				strings[ i++ ] = "Personnummer";
				break;

			// Index 22: four labels for the default-like four codes.
			case 22:
				strings = new String[ 4 ];
				strings[ i++ ] = "C\u00F3digo postal";
				strings[ i++ ] = "C\u00F3digo postal + 4";
				strings[ i++ ] = "N\u00FAmero de tel\u00E9fono";
				strings[ i++ ] = "N\u00FAmero del seguro social";
				break;

			// Index 31: six labels. The last two go with the two [$-42D] number codes.
			case 31:
				strings = new String[ 6 ];
				strings[ i++ ] = "Posta-kodea";
				strings[ i++ ] = "Posta-kodea + 4";
				strings[ i++ ] = "Telefono-zenbakia";
				strings[ i++ ] = "Gizarte-segurantzako zenbakia";
				strings[ i++ ] = "Ehunekoa 0";
				strings[ i++ ] = "Ehunekoa 0,00";
				break;

			// Index 45: four labels for four codes.
			case 45:
				strings = new String[ 4 ];
				strings[ i++ ] = "C\u00F3digo Postal";
				strings[ i++ ] = "C\u00F3digo Postal + 3";
				strings[ i++ ] = "N\u00FAmero de Telefone";
				strings[ i++ ] = "N\u00FAmero de Seguran\u00E7a Social";
				break;

			// Index 44: four labels for four codes.
			case 44:
				strings = new String[ 4 ];
				strings[ i++ ] = "CEP";
				strings[ i++ ] = "CEP + 3";
				strings[ i++ ] = "Telefone";
				strings[ i++ ] = "CIC";
				break;

			case 46:
				strings = new String[ 4 ];
				strings[ i++ ] = "\u041B\u043E\u0447\u0442\u043E\u0432\u044B\u0439 \u0438\u043D\u0434\u0435\u043A\u0441";
				strings[ i++ ] = "\u0418\u043D\u0434\u0435\u043A\u0441 + 4";
				strings[ i++ ] = "\u041D\u043E\u043C\u0435\u0440 \u0442\u0435\u043B\u0435\u0444\u043E\u0430";
				strings[ i++ ] = "\u0422\u0430\u0431\u0435\u043B\u044C\u043D\u044B\u0439 \u043D\u043E\u043C\u0435\u0440";
				break;

			// Index 33: four labels for four codes.
			case 33:
				strings = new String[ 4 ];
				strings[ i++ ] = "PS\u010C";
				strings[ i++ ] = "PS\u010C (bez mezery)";
				strings[ i++ ] = "telefonn\u00ED \u010D\u00EDslo";
				strings[ i++ ] = "telefonn\u00ED \u010D\u00EDslo (dlouh\u00E9)";
				break;

			// Index 47: four labels for the same four codes as index 33.
			case 47:
				strings = new String[ 4 ];
				strings[ i++ ] = "PS\u010C";
				strings[ i++ ] = "PS\u010C (bez medzery)";
				strings[ i++ ] = "Telef\u00F3nne \u010D\u00EDslo";
				strings[ i++ ] = "Telef\u00F3nne \u010D\u00EDslo (dlh\u00E9)";
				break;

			// Index 43: five labels for five codes.
			case 43:
				strings = new String[ 5 ];
				strings[ i++ ] = "Kod pocztowy";
				strings[ i++ ] = "Numer telefonu - 6 cyfr";
				strings[ i++ ] = "Numer telefonu - 7 cyfr";
				strings[ i++ ] = "Numer PESEL";
				strings[ i++ ] = "Numer NIP";
				break;

			// Index 48: five labels. The last two go with the [$-41F] number codes.
			case 48:
				strings = new String[ 5 ];
				strings[ i++ ] = "Posta Kodu";
				strings[ i++ ] = "Telefon Numaras\u0131";
				strings[ i++ ] = "(Sosyal) Sigorta Numaras\u0131";
				strings[ i++ ] = "Y\u00FCzde Oran\u0131 0";
				strings[ i++ ] = "Y\u00FCzde Oran\u0131 0,00";
				break;

			// Index 49: four labels for the default-like codes.
			case 49:
				strings = new String[ 4 ];
				strings[ i++ ] = "Cod Po\u015Ftal";
				strings[ i++ ] = "Cod Po\u015Ftal + 4";
				strings[ i++ ] = "Num\u0103r de telefon";
				strings[ i++ ] = "Cod numeric personal";
				break;

			case 38:
				strings = new String[ 4 ];
				strings[ i++ ] = "\u03A4\u03B1\u03C7\u03C5\u03B4\u03C1\u03BF\u03BC\u03B9\u03BA\u03CC\u03C2 \u03BA\u03CE\u03B4\u03B9\u03BA\u03B1\u03C2"; // Postal Zone number
				strings[ i++ ] = "\u0391\u03C1\u03B9\u03B8\u03BC\u03CC\u03C2 \u03BA\u03B9\u03BD\u03B7\u03C4\u03BF\u03CD";
				strings[ i++ ] = "\u0391\u03C1\u03B9\u03B8\u03BC\u03CC\u03C2 \u03C4\u03B7\u03BB\u03B5\u03C6\u03CE\u03BD\u03BF\u03C5";
				strings[ i++ ] = "\u0391\u03A6\u039C";
				break;

			// Index 39: six labels for six codes.
			case 39:
				strings = new String[ 6 ];
				strings[ i++ ] = "Ir\u00E1ny\u00EDt\u00F3sz\u00E1m";
				strings[ i++ ] = "Ad\u00F3sz\u00E1m";
				strings[ i++ ] = "Telefonsz\u00E1m";
				strings[ i++ ] = "T\u00E1rsadalombiztos\u00EDt\u00E1si sz\u00E1m";
				strings[ i++ ] = "Bankk\u00E1rtya";
				strings[ i++ ] = "Mobilsz\u00E1m";
				break;

			// Index 36: six labels for six codes.
			case 36:
				strings = new String[ 6 ];
				strings[ i++ ] = "Rekeningnummer";
				strings[ i++ ] = "Telefoonnummer";
				strings[ i++ ] = "Sofi-nummer";
				strings[ i++ ] = "Gratis telefoonnummer";
				strings[ i++ ] = "Plaats";
				strings[ i++ ] = "Regionaal";
				break;

			// locales without special formats
			case 1:
			// Same index set as the no-format list in getDialogSpecialFormatStrings. Keeping the
			// two lists equal is what keeps both results empty together.
			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
			case 12:
			case 13:
			case 14:
			case 16:
			case 18:
			case 19:
			case 20:
			case 21:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 32:
			case 35:
			case 37:
			case 40:
			case 42:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
				// Leaves strings null and i at 0, so the check below returns an empty array.
				break;
		}

		// Only the no-format indexes get here with i at 0, so the method never returns null.
		if ( i == 0 )
		{
			strings = new String[ 0 ];
		}

		return strings;
	}
}

package com.quanetro.dxtg.stg;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.numberformat.CommonLocale;
import com.quanetro.dxtg.common.numberformat.NumberFormat;

/**
 * All state here is static and shared; loadLocaleBasedDefaults() must run before the format fields
 * are read.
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
	public static String[] defaultSheetNames;
	public static String defaultNewSheetName = "";
	public static String defaultNewChartName = "";

	// Function Names
	public static char[][] functionNames;

	// Error Names
	public static String[] errorNames;
	/**
	 * These are indexes into errorNames and must stay within 0..XLS_NUM_ERRORS-1; they are listed
	 * out of numeric order.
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
	 * These format fields stay null until loadLocaleBasedDefaults() has run.
	 */
	public static char[] formulaBarTimeFormat = null;

	// cell formats for the functions TEXT, DATE, TIME, DATEVALUE, TIMEVALUE
	public static char[] defaultFunctionDateFormat = null;
	public static char[] defaultFunctionTimeFormat = null;
	public static char[] defaultFunctionDateTimeFormat = null;
	public static char[] defaultFunctionCurrencyFormat = null;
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
		Locale.formulaBarTimeFormat = intrinsicFormats[20];

		// This is the same array object as formulaBarDateFormat, so editing one in place changes
		// the other.
		Locale.defaultFunctionDateFormat = intrinsicFormats[4];
		// In 12-hour mode this builds a new array with " AM/PM" appended, so the shared
		// intrinsicFormats[8] entry is never altered.
		Locale.defaultFunctionTimeFormat = timeFormat24 ? intrinsicFormats[8] : new StringBuilder(String.valueOf(new String(intrinsicFormats[8]))).append( " AM/PM" ).toString().toCharArray();
		Locale.defaultFunctionDateTimeFormat = intrinsicFormats[10];
		Locale.defaultFunctionCurrencyFormat = NumberFormat.getCurrencyFormatString(2, 3, 1);
		Locale.defaultFunctionPercentFormat = "0%".toCharArray();
	}

	/**
	 * Returns the calendar strings offered in the dialog for the given
	 * locale index: the Japanese or Korean calendar followed by the
	 * Western calendar, or an empty array for any other locale.
	 */
	public static String[] getDialogCalendarStrings(int localeIndex)
	{
		String[] list;

		// Only locale indexes 50 and 51 offer a calendar choice, and the Western calendar is
		// always the second entry.
		switch ( localeIndex )
		{
			case 51:
				list = new String[2];
				list[0] = SheetToGo.mResources.getString( R.string.STR_EXCEL_CALENDAR_KOREAN );
				list[1] = SheetToGo.mResources.getString( R.string.STR_EXCEL_CALENDAR_WESTERN );

				break;

			case 50:
				list = new String[2];
				list[0] = SheetToGo.mResources.getString( R.string.STR_EXCEL_CALENDAR_JAPANESE );
				list[1] = SheetToGo.mResources.getString( R.string.STR_EXCEL_CALENDAR_WESTERN );

				break;

			// An empty array rather than null, so callers can loop over the result without a null
			// check.
			default:
				list = new String[0];
		}

		return list;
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
}

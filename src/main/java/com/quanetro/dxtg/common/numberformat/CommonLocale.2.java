package com.quanetro.dxtg.common.numberformat;

/*
 * The run-time locale definitions consist of the following:
 * 
 *   - weekday and month names
 *   - AM/PM indicators
 *   - decimal and thousands separators
 *   - date order hint
 *   - date separator
 *   - time separator
 *   - argument separator
 *   - flag for whether the locale uses a 12-hour or 24-hour clock
 *   - the default currency
 *   - currency names
 *   - intrinsic formats dictionary
 *   
 */
public class CommonLocale {

	/**
	 * One day's names for one locale. Both fields are null until the static block runs, and every
	 * locale slot from 0 to 26 sets both.
	 */
	public static class Weekday {
		public String abbreviated;
		public String full;
	}
	
	/**
	 * One month's names for one locale. In the per-locale tables, oneChar is always the first
	 * character of full. It is never typed in.
	 */
	public static class Month {
		public String abbreviated;
		public String full;
		/**
		 * One character long. It is taken from full, so it can differ from the first letter of
		 * abbreviated.
		 */
		public String oneChar;
	}

	/**
	 * AM/PM markers for one locale. timeA and timeP are the short forms. For Latin-letter default
	 * locales they are one letter, but elsewhere they can equal the full marker.
	 */
	public static class Ampm {
		public String timeAM;
		public String timePM;
		public String timeA;
		public String timeP;
	}
	
	/**
	 * Shared marker strings for the AM/PM switch at the end of the static block. Several locales
	 * point at the same String instance.
	 */
	private static String BIG_AM	 = "AM";
	private static String BIG_PM	 = "PM";
	private static String BIG_A		 = "A";
	private static String BIG_P		 = "P";
	/**
	 * The SMALL_ strings go only to Spanish and Galician, and SMALL_NM only to Afrikaans.
	 */
	private static String SMALL_AM   = "a.m.";
	private static String SMALL_PM   = "p.m.";
	private static String SMALL_A    = "a.";
	private static String SMALL_P    = "p.";
	private static String SMALL_NM   = "nm";
	private static String GREEK_AM	 = "\u03c0\u03bc"; // Lowercase Greek letters "pi" and "mu"
	private static String GREEK_PM	 = "\u03bc\u03bc"; // Lowercase Greek letters "mu" and "mu"
	/**
	 * The Czech and Hungarian markers serve both the full and the short slot of their locale.
	 */
	private static String CZECH_AM	 = "dop.";
	private static String CZECH_PM	 = "odp.";
	private static String HUNGARIAN_AM	= "de.";
	private static String HUNGARIAN_PM	= "du.";
	private static String CHINESE_AM	= "\u4e0a\u5348";
	private static String CHINESE_PM	= "\u4e0b\u5348";
	   
	/**
	 * Twelve-month and seven-day rows shaped like one locale's row, but not indexed by locale.
	 * Only the Basque and Hungarian blocks fill them, and only their abbreviated field.
	 */
	private static Month[] HUNGARIAN_INTRINSIC_MONTH_OVERRIDE = new Month[12];
	private static Month[] BASQUE_INTRINSIC_MONTH_OVERRIDE = new Month[12];
	private static Weekday[] BASQUE_INTRINSIC_WEEKDAY_OVERRIDE = new Weekday[7]; 
	   
	/**
	 * Indexed as weekdays[locale][day], where day 0 is Sunday and 6 is Saturday. The 27 locale
	 * slots must match months, ampm and every loop bound of 27 in the static block.
	 */
	public static Weekday weekdays[][] = new Weekday[27][7];
	
    /**
     * Indexed as months[locale][month], where month 0 is January and 11 is December.
     */
    public static Month months[][] = new Month[27][12];
    
	/**
	 * One entry per locale slot, 0 to 26, all filled by the switch at the end of the static block.
	 */
	private static Ampm ampm[] = new Ampm[27];

	/**
	 * Starts at slot 0, the slot the English block fills. It must stay below 27 to index weekdays,
	 * months or ampm.
	 */
	public static int locale = 0;

	// Punctuation characters

	public static char decimalSeparator = '.';
	/**
	 * These are public, mutable statics. Reassigning one changes it for every caller in the same
	 * class loader, and no synchronization guards them.
	 */
	public static char thousandSeparator = ',';
	public static int dateOrderHint = 0;
	public static char dateSeparator = '/';
	public static char timeSeparator = ':';
	public static char argumentSeparator = ',';
	
	public static boolean timeFormat24 = false; // false 12-hour, true 24-hour

	public static int defaultCurrency = 0;

	/**
	 * currencyNames, currencyFlags and countryCodes all have length 78. Nothing here fills them:
	 * names stay null, and flags and codes stay 0.
	 */
	public static String currencyNames[] = new String[78];

	// Intrinsic formats

	public static char intrinsicFormats[][] = null;

	public static int currencyFlags[] = new int[78];

	public static int countryCodes[] = new int[78];

	private static String JAPANESE_EMPEROR_NAMES[][] = new String[3][5];
	/**
	 * Each transition is {year, month, day}. The month runs from 1 to 12, since {1926, 12, 24}
	 * uses 12. This differs from the 0-based month index of months[][]. There are four
	 * transitions, one fewer than the five name slots per row.
	 */
	private static int JAPANESE_EMPEROR_TRANSITIONS[][] = new int[4][];
	static {

		// Each of the three rows has five slots, and slot 0 holds an empty string in every row.
		// Row 0 holds single ASCII letters, row 1 one escaped character per name, and row 2 two
		// escaped characters per name. All rows use the same column order.
		JAPANESE_EMPEROR_NAMES[0][0] = "";
		JAPANESE_EMPEROR_NAMES[0][1] = "M";
		JAPANESE_EMPEROR_NAMES[0][2] = "T";
		JAPANESE_EMPEROR_NAMES[0][3] = "S";
		JAPANESE_EMPEROR_NAMES[0][4] = "H";

		JAPANESE_EMPEROR_NAMES[1][0] = "";
		JAPANESE_EMPEROR_NAMES[1][1] = "\u660e";
		JAPANESE_EMPEROR_NAMES[1][2] = "\u5927";
		JAPANESE_EMPEROR_NAMES[1][3] = "\u662d";
		JAPANESE_EMPEROR_NAMES[1][4] = "\u5e73";

		JAPANESE_EMPEROR_NAMES[2][0] = "";
		JAPANESE_EMPEROR_NAMES[2][1] = "\u660e\u6cbb";
		JAPANESE_EMPEROR_NAMES[2][2] = "\u5927\u6b63";
		JAPANESE_EMPEROR_NAMES[2][3] = "\u662d\u548c";
		JAPANESE_EMPEROR_NAMES[2][4] = "\u5e73\u6210";

		JAPANESE_EMPEROR_TRANSITIONS[0] = new int[] { 1868, 10, 23 };
		JAPANESE_EMPEROR_TRANSITIONS[1] = new int[] { 1912, 7, 29 };
		JAPANESE_EMPEROR_TRANSITIONS[2] = new int[] { 1926, 12, 24 };
		JAPANESE_EMPEROR_TRANSITIONS[3] = new int[] { 1989, 1, 7 };
		
	}
	
	static {

		// i is reused as the cursor for every list in every locale and must be reset to 0 before
		// each one. A missed reset would start the next list at 7 or 12 and fail on its first
		// assignment.
		int i, j;

		// Every Weekday, Month and Ampm object is created here, before any field is set. This
		// block must stay ahead of the locale blocks. The array fields it fills must stay declared
		// above it, because static initializers run in textual order.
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
		
		// The override arrays are separate from the per-locale tables, so they need their own
		// objects before the Basque and Hungarian blocks write to them.
		for (i = 0; i < 12; i++) {
			HUNGARIAN_INTRINSIC_MONTH_OVERRIDE[i] = new Month();
			BASQUE_INTRINSIC_MONTH_OVERRIDE[i] = new Month();
		}
		for (i = 0; i < 7; i++) {
			BASQUE_INTRINSIC_WEEKDAY_OVERRIDE[i] = new Weekday();
		}
		
		// English (0)

		int lang = 0;
		
		// Each list fills its slots by position through i++. The seven weekdays start at Sunday
		// and the twelve months at January. A skipped or extra line shifts every later name by
		// one, and an eighth weekday or thirteenth month assignment throws
		// ArrayIndexOutOfBoundsException.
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
		
		// oneChar is derived from the full name, never from the abbreviation. For example,
		// "January" gives "J". This loop must run after the full names are assigned: a null full
		// name throws NullPointerException, and an empty one throws
		// StringIndexOutOfBoundsException.
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// German (1)

		lang = 1;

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
		
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Spanish (2)

		lang = 2;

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

		i = 0;

		weekdays[lang][i++].abbreviated = "ig.";
		weekdays[lang][i++].abbreviated = "al.";
		weekdays[lang][i++].abbreviated = "as.";
		weekdays[lang][i++].abbreviated = "az.";
		weekdays[lang][i++].abbreviated = "og.";
		weekdays[lang][i++].abbreviated = "or.";
		weekdays[lang][i++].abbreviated = "lr.";

		i = 0;

		// This override holds the Basque abbreviations without the trailing period: "ig." here
		// becomes "ig". Only abbreviated is set, so full stays null in these seven objects.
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

		// Each abbreviation ends with a period. The override array below holds the same names
		// without it.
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

		// Same as the weekday override: "urt." becomes "urt". full and oneChar are never set in
		// this array and stay null.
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

		// Roman numerals in abbreviated; full keeps the Czech month words.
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
		
		// The Czech abbreviations are Roman numerals, but oneChar still comes from the full names.
		// For example, "leden" gives "l", not "I".
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Danish (9)

		lang = 9;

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

		i = 0;
		// Building the name from a char array gives the same text as a literal with the same
		// escapes. Each abbreviated weekday here is three characters long.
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

		i = 0;

		// Abbreviations vary in length from one to three letters, so callers cannot assume a fixed
		// width.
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

		// The periods are part of the abbreviation. The override array below holds the same names
		// without them.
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

		i = 0;

		// Sunday's abbreviation is the whole word, the same as its full name.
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

		// Unlike the other months, August is abbreviated to five letters here.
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

		i = 0;

		// Sunday is a single letter while the other days use two.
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

		// As in Czech, the abbreviations are Roman numerals while oneChar comes from the Slovak
		// full names.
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

		i = 0;

		// Abbreviations run from one to two letters.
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

		// The Japanese block fills slot 24 before the Korean block fills slot 23. This order is
		// harmless because every block sets lang itself and no two blocks share data. The one
		// ordering rule between locales is 25 before 26.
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

		// Abbreviations are the month numbers as digits, from "1" to "12".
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

		// Same digit abbreviations as the Japanese block.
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
		
		// As in the Japanese block, the months 10, 11 and 12 start with the digit '1', so their
		// oneChar equals January's.
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);

		// Traditional Chinese (25)

		lang = 25;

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

		// These month names are two or three characters long, so they are not one-character forms.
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

		// Each line below reads and writes the same element. Java evaluates the left-hand array
		// reference, including its index i, before the right-hand side runs i++. So element i gets
		// its own abbreviation, and i moves on only afterwards.
		i = 0;

		// Full month names are the same as the abbreviated ones
		months[lang][i].full = months[lang][i++].abbreviated;
		// The same pattern repeats for the remaining eleven months, so full and abbreviated are
		// the same String instance in this locale.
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

		// Locale 26 copies String references out of locale 25, so it must stay after the whole
		// Traditional Chinese block. If it ran earlier, it would copy nulls, and the oneChar loop
		// below would then throw NullPointerException.
		for (i = 0; i < 7; i = i + 1) {
			weekdays[lang][i].abbreviated = weekdays[25][i].full;
		}
		// Locale 26's weekday abbreviation and full name both come from locale 25's full name, so
		// both hold the same reference.
		for (i = 0; i < 7; i = i + 1) {
			weekdays[lang][i].full = weekdays[25][i].full;
		}
		for (i = 0; i < 12; i = i + 1) {
			months[lang][i].abbreviated = months[25][i].full;
		}
		for (i = 0; i < 12; i = i + 1) {
			months[lang][i].full = months[25][i].full;
		}
		
		// This loop relies on the full names just copied from locale 25. It needs locale 25's own
		// month block to have run first.
		for (i = 0; i < 12; i++)
			months[lang][i].oneChar = months[lang][i].full.substring(0, 1);
		
		for (i = 0; i < 27; i++) {
			
			// Every slot from 0 to 26 gets a value, either from an explicit case or from default.
			// Greek, Hungarian, Czech and the two Chinese slots reuse the full AM/PM string as the
			// short form. For those locales, timeA equals timeAM.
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
				ampm[i].timeAM = "\uc624\uc804";
				ampm[i].timePM = "\uc624\ud6c4";
				// timeA and timeP copy the values just stored in timeAM and timePM. If these lines
				// moved above the two before them, they would copy null.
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
			// Slot 26 falls through to share slot 25's strings, just as it copies slot 25's names
			// above.
			case 26:
				ampm[i].timeAM = CHINESE_AM;
				ampm[i].timePM = CHINESE_PM;
				ampm[i].timeA = CHINESE_AM;
				ampm[i].timeP = CHINESE_PM;
				break;
				
			// For Spanish and Galician the short forms are two characters with a period, "a." and
			// "p.", not single letters.
			case 11: // Galician
			case 2:  // Spanish
				ampm[i].timeAM = SMALL_AM;
				ampm[i].timePM = SMALL_PM;
				ampm[i].timeA = SMALL_A;
				ampm[i].timeP = SMALL_P;
				break;
				
			// Afrikaans
			case 5:
				// Afrikaans pairs the uppercase "AM" with a lowercase "nm". Its short forms are
				// the same strings, so timeA is two characters long.
				ampm[i].timeAM = BIG_AM;
				ampm[i].timePM = SMALL_NM;
				ampm[i].timeA = BIG_AM;
				ampm[i].timeP = SMALL_NM;
				break;
				
			// Czech AM/PM, 8
			case 8:
				ampm[i].timeAM = CZECH_AM;
				ampm[i].timePM = CZECH_PM;
				ampm[i].timeA = CZECH_AM;
				ampm[i].timeP = CZECH_PM;
				break;
			
			// Default AM/PM - English and everything else
			default:
				// This branch covers slots 0, 1, 3, 4, 6, 7, 9, 10 and 14 to 22. Adding a case
				// above for any of these takes it out of the default.
				ampm[i].timeAM = BIG_AM;
				ampm[i].timePM = BIG_PM;
				ampm[i].timeA = BIG_A;
				ampm[i].timeP = BIG_P;
				break;
			}
		}		
	}
}

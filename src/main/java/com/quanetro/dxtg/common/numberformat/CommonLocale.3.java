package com.quanetro.dxtg.common.numberformat;

/**
 * <p>
 * This class is used to encapsulate the different lang/country
 * styles used in number formatting.
 * </p>
 */
public class CommonLocale {
	/**
	 * Index returned by parseLocale; loadLocaleBasedDefaults stores it here, and all the fields
	 * below are global state that each load call overwrites.
	 */
	public static int locale;
	
	public static char decimalSeparator;
	public static char thousandSeparator;
	public static int dateOrderHint;
	public static char dateSeparator;
	public static char timeSeparator;
	public static char argumentSeparator;
	public static boolean timeFormat24;
	public static int defaultCurrency;
	
	/**
	 * Not allocated in this class, so it must exist with at least two entries before
	 * loadLocaleBasedDefaults runs, because slot 1 gets the default currency's symbol.
	 */
	public static String[] currencyNames;
	
	public static char[][] intrinsicFormats;
	/**
	 * Indexed by currency id; the loaders write slots 0 to 77, so this and countryCodes must each
	 * be allocated with at least 78 entries beforehand.
	 */
	public static int[] currencyFlags;
	public static int[] countryCodes;

	/**
	 * Maps a language tag such as "en-gb" to a locale index.
	 * Unrecognised tags map to 0.
	 */
	public static int parseLocale(String loc) {
		// A null tag throws NullPointerException from toLowerCase.
		int idx = 0;
		String locs = loc.toLowerCase();
		
		// en, fr, it, de and es match only the bare code or a "xx-" prefix, so "english" falls
		// through to 0. The later languages use a bare startsWith, so "nlx" still gives 36.
		if (locs.equals("en") || locs.startsWith("en-")) {
			// Other English tags, such as "en-us", keep index 0, which loadBasicLocaleData treats
			// like an unrecognised tag.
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
			if (locs.equals("fr-be")) idx = 10;
			else if (locs.equals("fr-ca")) idx = 11;
			else if (locs.equals("fr-lu")) idx = 12;
			else if (locs.equals("fr-mc")) idx = 13;
			else if (locs.equals("fr-ch")) idx = 14;
			else idx = 9;
		} else if (locs.equals("it") || locs.startsWith("it-")) {
			if (locs.equals("it-ch")) idx = 16;
			else idx = 15;
		} else if (locs.equals("de") || locs.startsWith("de-")) {
			if (locs.equals("de-at")) idx = 18;
			else if (locs.equals("de-li")) idx = 19;
			else if (locs.equals("de-lu")) idx = 20;
			else if (locs.equals("de-ch")) idx = 21;
			else idx = 17;
		} else if (locs.equals("es") || locs.startsWith("es-")) {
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
			if (locs.equals("zh-hk")) idx = 52;
			else if (locs.equals("zh-mo")) idx = 53;
			else if (locs.equals("zh-cn")) idx = 54;
			else if (locs.equals("zh-sg")) idx = 55;
			else idx = 56; // zh-tw and all other Chinese variants
		}
		return idx;
	}

	public static void loadLocaleBasedDefaults(int loc) {
		// The order matters: loadBasicLocaleData sets defaultCurrency, and the flag table, the
		// currency symbol and the formats all depend on it.
		locale = loc;
		loadBasicLocaleData();
		loadCurrencyFlags(defaultCurrency);
		loadCountryCodes();

		// Slot 1 of currencyNames follows the locale's default currency, matching slot 1 of
		// currencyFlags.
		currencyNames[1] = getCurrencySymbol(defaultCurrency);
		
		// Set date format strings and the like:
		intrinsicFormats = getIntrinsicFormats(locale);

	}
	
	private static void loadBasicLocaleData() {
		final char com = ',';
		final char per = '.';
		final char esl = '/';
		final char ddt = '-';
		// Character 160 is a no-break space, so digit groups are not split across lines.
		final char spa = (char)160; // non-breaking space
		final char quo = '\'';
		final char cln = ':';
		
		// Arguments: thousand sep, decimal sep, date order hint, date sep, time sep, 24-hour time, default currency
		switch (locale) {
		// Argument order is thousand separator first, then decimal separator. In this table the
		// date order hint is always 0, 1 or 2.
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
		// The Swiss locales group digits with an apostrophe and use '.' as the date separator, as
		// in 1'234.5.
		case 14: setBasicData(quo,per,1, per,cln, true, 70); break; // fr-ch
		// Italian is the only locale here whose time separator is '.' rather than ':'.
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
		// Index 0 and any index without a case get the base English settings, so an out-of-range
		// locale never fails.
		default: setBasicData(com,per,0, esl,cln, false, 7); break; // en and unrecognised
		}

		// Function arguments use ';' where ',' is the decimal separator
		if (decimalSeparator == ',') {
				argumentSeparator = ';';
		} else {
				argumentSeparator = ',';
		}

	}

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
	
	private static void loadCurrencyFlags(int defaultCurr) {
		// Slots 0 and 1 are cleared first and then overwritten at the end. The default currencies
		// in the table above are never 0 or 1, so the copy reads a real entry.
		currencyFlags[0] = 0;
		currencyFlags[1] = 0;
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
		currencyFlags[1] = currencyFlags[defaultCurr];	
	}

	/**
	 * Uses the same currency-id indexing as currencyFlags. Slots 0 and 1 stay -1 because they
	 * stand for the locale's default currency, not a fixed country.
	 */
	private static void loadCountryCodes() {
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
		// Slot 21 is written before slot 20. The order has no effect because each slot is set only
		// once.
		countryCodes[21] = 1042;
		countryCodes[20] = 2052;
		countryCodes[22] = 1069;
		countryCodes[23] = 1027;
		countryCodes[24] = 2067;
		countryCodes[25] = 1043;
		countryCodes[26] = 6153;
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

}

package com.quanetro.dxtg.common.numberformat;

public class CommonLocale
{
    //  Japanese era transitions, one row per era start: { year, month, day },
    //  in ascending order. Row 0 covers dates before the first listed era.
    private static int[][] JAPANESE_EMPEROR_TRANSITIONS;

    //  Japanese era names, indexed by [name type][era index]
    private static String JAPANESE_EMPEROR_NAMES[][];

    private static String BIG_AM="AM";
    private static String BIG_PM="PM";
    private static String BIG_A="A";
    private static String BIG_P="P";
    private static String SMALL_AM="a.m.";
    private static String SMALL_PM="p.m.";
    private static String SMALL_A="a.";
    private static String SMALL_P="p.";

    //  Weekday name table
    //
    public static Weekday weekdays[][];



    //  Month name table
    //
    public static Month months[][];

    //  Month names used instead of the default tables for the current locale.
    //
    private static Month HUNGARIAN_INTRINSIC_MONTH_OVERRIDE[] = new Month[12];
    private static Month BASQUE_INTRINSIC_MONTH_OVERRIDE[] = new Month[12];

    //  AM/PM constants
    //
    private static Ampm ampm[];

    // Currency
    public static int defaultCurrency;
    public static String currencyNames[];
    public static int countryCodes[];
    private static String JAPANESE_EMPEROR_BLANK = "";

    public static class Weekday
    {
        public String abbreviated = null;
        public String full = null;
    }

    public static class Month
    {
        public String abbreviated = null;
        public String full = null;
        public String oneChar = null;
    }

    public static class Ampm
    {
        public String timeAM = null;
        public String timePM = null;
        public String timeA = null;
        public String timeP = null;
    }

    /**
     * Index 0 gives an empty symbol; otherwise the symbol is the text before the first space in
     * the currency name. The lookup runs before the index-0 check, so currencyNames[0] must exist
     * and be non-null.
     */
    public static String getCurrencySymbol(int valferr)
    {
        int indx = currencyNames[valferr].indexOf(' ');
        String value;

        if (valferr == 0)
            value = "";
        else if (indx == -1)
            value = currencyNames[1];
        else
            value = currencyNames[valferr].substring(0,indx);


        return value;
    }

    public static int getInputCalendar(int lidApp)
    {
        int inCalType = 0;

        // Yields 1 only when bit 0x800000 is set and the calendar type is 5; any other combination
        // gives 0.
        if ((0x800000 & lidApp) != 0)
            if (NumberFormatSection.getCalendarType(lidApp) == 5)
                inCalType = 1;

        return (inCalType);
    }

    public static int getCalendarYear(int lidApp, int year)
    {
        // For example, year 2000 becomes 4333.
        if (NumberFormatSection.getCalendarType(lidApp) == 5)
            year += 2333;   //  Calendar type 5 counts years offset by 2333
        return (year);
    }

    public static int getJapaneseEmperorYear(int country , int year, int month, int day)
    {
        if (country == 1041)
        {
           // The index is always at least 1, so index-1 is a valid row: the start of the era
           // containing the date.
           int emperorIndex = getJapaneseEmperorIndex(year, month, day);

           // Era years count from 1. For example, a date in year 102 of an era starting in year
           // 100 gives 102 - 100 + 1 = 3.
           year -= JAPANESE_EMPEROR_TRANSITIONS[emperorIndex-1][0];
           year++;     //  There is no year 0 (0.m.d = 1.m.d.)
        }
        return (year);
    }

    public static String getJapaneseEmperorName(int country, int year, int month, int day, int period)
    {
        String value = null;

        if (country == 1041)
        {
            // Names use the returned index itself, not index-1 as the year calculation does.
            // period selects the name type.
            int emperorIndex = getJapaneseEmperorIndex(year, month, day);

            value = JAPANESE_EMPEROR_NAMES[period][emperorIndex];
        }
        // Any country code other than 1041 gets the blank name, never null.
        return (country == 1041) ? value : JAPANESE_EMPEROR_BLANK;
    }

    //  Returns the index of the first transition that the given date has not passed;
    //  a date on a transition day itself has not passed it.
    private static int getJapaneseEmperorIndex(int year, int month, int day)
    {
        int index;
        // Row 0 is never compared. A date past every transition returns the table length.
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

    public static String getMonthOneChar(int locale, int monthIndex)
    {
        return(getMonth(locale, monthIndex).oneChar);
    }

    public static String getMonthAbbreviated(int locale, int monthIndex)
    {
        // Only an unspecified locale (0) resolves through the default currency's country code and
        // may take the override arrays. An explicit locale always uses the shared tables.
        if (locale == 0)
        {
            int languageID = getIndexFromCountryCode(locale);

            if (languageID == 6)
                return BASQUE_INTRINSIC_MONTH_OVERRIDE[monthIndex].abbreviated;
            else if (languageID == 13)
                return HUNGARIAN_INTRINSIC_MONTH_OVERRIDE[monthIndex].abbreviated;
        }

        return(getMonth(locale, monthIndex).abbreviated);
    }

    public static String getMonthFull(int locale, int monthIndex)
    {
        return(getMonth(locale, monthIndex).full);
    }

    public static String getWeekdayAbbreviated(int locale, int weekdayIndex)
    {
        if (locale == 0)
        {
            int languageID = getIndexFromCountryCode(locale);

            if (languageID == 6)
                return HUNGARIAN_INTRINSIC_MONTH_OVERRIDE[weekdayIndex].abbreviated;
        }
        else
        {
            // For table index 26 the full weekday name is returned as the abbreviation.
            if (getIndexFromCountryCode(locale) == 26)
                return getWeekday(locale, weekdayIndex).full;
        }

        return(getWeekday(locale, weekdayIndex).abbreviated);
    }

    public static String getWeekdayFull(int locale, int weekdayIndex)
    {
        return(getWeekday(locale, weekdayIndex).full);
    }

    private static Weekday getWeekday(int locale, int weekdayIndex)
    {
        // Both indexes must be in range of the tables, or Java throws
        // ArrayIndexOutOfBoundsException.
        return (weekdays[CommonLocale.getIndexFromCountryCode(locale)][weekdayIndex]);
    }

    private static Month getMonth(int locale, int monthIndex)
    {
        return(months[CommonLocale.getIndexFromCountryCode(locale)][monthIndex]);
    }

    public static String getAMPM(int locale, int amPmType)
    {
        String amPm = null;

        // Resolved here so the locale-specific checks below also apply to the default locale.
        if (locale == 0)
            locale = countryCodes[defaultCurrency];
        int languageID = CommonLocale.getIndexFromCountryCode(locale);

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
            // These locales have no short form; types 2 and 3 return the full AM and PM.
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

        // Reached when no override applies, or when an override locale gets an amPmType outside
        // 0..3. Such a type ends up as BIG_AM.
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
        int index = 0;
        int id = locale & 0xFF;

        // At most two passes: the caller's code, then the default currency's code. If both are
        // unknown, the loop ends with index 0.
        for (int tries = 0; tries < 2; tries ++)
        {
            switch(id)
            {
                case 3:
                    index = 7;
                    break;
                case 4:
                    // The sublanguage (high byte) splits language 4. For example, 0x0804 gives 25,
                    // 0x0C04 gives 0 and 0x0404 gives 26.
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
                    // For example, 0x0416 gives 17; any other sublanguage of 22 gives 18.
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
                    // The locale is replaced as well as id, so the sublanguage checks on the
                    // second pass read the default code.
                    locale = countryCodes[defaultCurrency];
                    id = locale & 0xFF;
                    continue;
            }

            break;
        }

        return (index);
    }


}

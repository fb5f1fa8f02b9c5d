package com.quanetro.dxtg.stg;
import com.quanetro.dxtg.common.numberformat.CommonLocale;

/**
 * Named Locale, this class shadows java.util.Locale for code in this package. Such code must
 * import or fully qualify the JDK class to reach it. The generic format constant used below is
 * inherited, not declared here.
 */
public class Locale extends CommonLocale
{
    /**
     * Returns time format codes for the locale at localeIndex as char arrays. Slot 0 holds the
     * generic long time format and slots 1 onward hold the locale's own list in written order.
     * Result lengths run from 3 (two entries) to 13 (twelve entries).
     */
    public static char[][] getDialogTimeFormatStrings(int localeIndex)
    {
        // slot 0 is reserved for the generic long time format
        int index = 1;
        // Every branch, the default included, assigns this before the switch ends. Without the
        // default branch it could stay unassigned, and the return statement would not compile.
        char[][] timeFormatStrings;
        // Values 1 to 56 each have a branch, some shared through fall-through. Any other value,
        // including 0 and negatives, takes the default list, so no localeIndex throws here.
        switch (localeIndex)
        {
            case 1:
                // An allocation must be at least index plus the number of writes that follow. With
                // index at 1 and four writes, length 5 holds slots 1 to 4. One write too many
                // throws ArrayIndexOutOfBoundsException at run time, not at compile time.
                timeFormatStrings = new char[index + 4][];
                // Post-increment stores at the current slot and then advances, so the first entry
                // lands in slot 1. The order written here is the order in the returned array, and
                // reordering these lines moves formats to other positions.
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                // In these codes a bracketed [$-...] prefix tags the locale used for the AM/PM
                // text, and AM/PM switches the hour to twelve-hour display. A backslash makes the
                // next character a literal, here a space, and the trailing ;@ adds a section that
                // shows text values as entered. The Java source doubles each backslash so the
                // format itself holds one.
                timeFormatStrings[index++] = "[$-409]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                break;
            case 2:
                timeFormatStrings = new char[index + 3][];
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            case 3:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                break;
            case 4:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "[$-1409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "[$-1409]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                break;
            case 5:
                // Two entries give a length of 3, the shortest list returned.
                timeFormatStrings = new char[index + 2][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                break;
            case 6:
                timeFormatStrings = new char[index + 2][];
                timeFormatStrings[index++] = "[$-409]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            case 7:
            // Cases 7 and 8 fall through to one shared list. Giving either its own entries means
            // splitting them into separate branches.
            case 8:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            case 9:
                // Eight entries give a length of 9. The same eight-entry pattern recurs in many
                // branches and in the default. Each copy is separate, so a change in one does not
                // carry to the others.
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                // mm:ss.0 shows minutes and seconds with tenths of a second. Standing next to ss,
                // the mm is read as minutes, not months.
                timeFormatStrings[index++] = "mm:ss.0;@".toCharArray();
                // [h] shows elapsed hours, so a duration past 24 hours keeps counting instead of
                // wrapping to 0.
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]d/m/yy\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "d/m/yy\\ h:mm;@".toCharArray();
                break;
            case 10:
                timeFormatStrings = new char[index + 5][];
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h\\.mm;@".toCharArray();
                // Text between escaped double quotes is printed literally, so the h inside the
                // quotes is not read as an hour code and the spaces around it are kept.
                timeFormatStrings[index++] = "h\" h \"mm;@".toCharArray();
                timeFormatStrings[index++] = "h\" h \"m\" min \"s\" s \";@".toCharArray();
                break;
            case 11:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h\" h \"mm;@".toCharArray();
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                break;
            case 12:
            // Cases 12 and 13 share this list through fall-through, as 7 and 8 do above.
            case 13:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh\\.mm;@".toCharArray();
                timeFormatStrings[index++] = "hh\" h \"mm;@".toCharArray();
                break;
            case 14:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh/mm\" h\";@".toCharArray();
                break;
            case 15:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                // Unlike the matching entry in the other eight-entry lists, the colon here is
                // escaped as a literal character.
                timeFormatStrings[index++] = "mm\\:ss.0;@".toCharArray();
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]d/m/yy\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "d/m/yy\\ h:mm;@".toCharArray();
                break;
            case 16:
                timeFormatStrings = new char[index + 3][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h/mm\" h\";@".toCharArray();
                break;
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
            case 18:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm\" Uhr\";@".toCharArray();
                break;
            case 19:
                timeFormatStrings = new char[index + 5][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h/mm\" h\";@".toCharArray();
                timeFormatStrings[index++] = "hh/mm\" h\";@".toCharArray();
                timeFormatStrings[index++] = "h/mm\" Uhr\";@".toCharArray();
                break;
            case 20:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h/mm;@".toCharArray();
                timeFormatStrings[index++] = "h/mm\" Uhr \";@".toCharArray();
                break;
            case 21:
                timeFormatStrings = new char[index + 5][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h/mm\" h\";@".toCharArray();
                timeFormatStrings[index++] = "hh/mm\" h\";@".toCharArray();
                timeFormatStrings[index++] = "h/mm\" Uhr\";@".toCharArray();
                break;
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
            case 23:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "[$-2C0A]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "[$-2C0A]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                break;
            case 24:
                timeFormatStrings = new char[index + 2][];
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            case 25:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "[$-240A]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "[$-240A]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            case 26:
                timeFormatStrings = new char[index + 2][];
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            case 27:
                timeFormatStrings = new char[index + 2][];
                timeFormatStrings[index++] = "[$-440A]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            case 28:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "[$-80A]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "[$-80A]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            case 29:
                timeFormatStrings = new char[index + 2][];
                timeFormatStrings[index++] = "[$-500A]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            case 30:
                timeFormatStrings = new char[index + 2][];
                timeFormatStrings[index++] = "[$-409]hh:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                break;
            case 31:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "mm:ss.0;@".toCharArray();
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                // This list puts the year first in both date-and-time entries. The rest of its
                // entries match the other eight-entry lists.
                timeFormatStrings[index++] = "[$-409]yy/m/d\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "yy/m/d\\ h:mm;@".toCharArray();
                break;
            case 32:
                timeFormatStrings = new char[index + 2][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm;@".toCharArray();
                break;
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
            case 35:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h\\.mm\" u.\";@".toCharArray();
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                break;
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
            case 37:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-456]hh:mm:ss\\ AM/PM;@".toCharArray();
                break;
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
                // Eleven entries give a length of 12. The quoted words after h and m are literal
                // text, and the escaped dots and spaces in the date entries are printed as is.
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
            case 40:
                timeFormatStrings = new char[index + 2][];
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
            case 41:
                timeFormatStrings = new char[index + 8][];
                timeFormatStrings[index++] = "hh:mm;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]h:mm:ss\\ AM/PM;@".toCharArray();
                // Each literal character is escaped one by one, the apostrophes included, so each
                // is printed as is, followed by the escaped dot between hours and minutes.
                timeFormatStrings[index++] = "\\'\\k\\l\\ \\'hh\\.mm;@".toCharArray();
                timeFormatStrings[index++] = "[h]:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]m/d/yy\\ h:mm\\ AM/PM;@".toCharArray();
                timeFormatStrings[index++] = "m/d/yy\\ hh:mm;@".toCharArray();
                break;
            case 42:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                // The quoted prefix, including its trailing space, is printed before the time, and
                // the escaped dot separates hours from minutes.
                timeFormatStrings[index++] = "\"kl \"hh\\.mm;@".toCharArray();
                timeFormatStrings[index++] = "hh\\.mm\\.ss;@".toCharArray();
                break;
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
            case 51:
                // Twelve entries give a length of 13, the longest list returned. The date entries
                // quote each hyphen so it prints as a literal separator.
                timeFormatStrings = new char[index + 12][];
                timeFormatStrings[index++] = "h:mm;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                // Codes are read left to right, so placing AM/PM before the hour puts the marker
                // first in the output.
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
            case 54:
                // Ten entries give a length of 11. The bracketed modifiers at the start of the
                // last two entries stand before the pattern they apply to.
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
            case 55:
                timeFormatStrings = new char[index + 4][];
                timeFormatStrings[index++] = "[$-409]AM/PM\\ h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "[$-409]AM/PM\\ hh:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "h:mm:ss;@".toCharArray();
                timeFormatStrings[index++] = "hh:mm:ss;@".toCharArray();
                break;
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
            // Reached for every value outside 1 to 56. Its list matches the eight-entry branches
            // except for the m/d/yy date order in the last two entries.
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

        // Slot 0 is filled only here, after the switch, so the branches write from 1 up and never
        // repeat the generic entry. Every allocation above is at least 1 + 2 long, so slot 0
        // always exists when this runs.
        if (timeFormatStrings.length >= 1)
            timeFormatStrings[0] = GENERIC_LONG_TIME_FORMAT.toCharArray();

        // Each call builds a new outer array and new char arrays through toCharArray, so a caller
        // may change the result without affecting later calls.
        return timeFormatStrings;
    }
}

package com.quanetro.dxtg.common.numberformat;

/**
 * The table is rebuilt on every call, and no field of this class is read or written while it is
 * built.
 */
public class CommonLocale {

    /**
     * Builds the table of built-in number and date format strings for a locale index,
     * and fills in the currency and accounting entries.
     */
    public static char[][] getIntrinsicFormats(int localeID) {
        // The returned layout puts currency entries in slots 0 to 3 and 11 to 14, per-locale date
        // and time patterns in 4 to 9, 19 and 20, the combined date-time pattern in 10, and
        // accounting entries in 15 to 18. Every index from 0 to 20 is assigned before return, so
        // using a new slot index means raising the size below.
        char[][] formatstrings;
        // Every slot starts as null until a branch or a later step assigns it.
        formatstrings = new char[21][];

        // Branches are tested in order and the first match wins, so an ID listed in two conditions
        // only ever reaches the earlier branch. Every branch must set the same eight slots: 4 to
        // 9, 19 and 20. Slots 4 and 8 are read again below to build slot 10, and new String on a
        // null char array throws, so a branch that skips either one makes the whole call fail.
        if (localeID == 1 || localeID == 5) {
            // In the Java literal "\\-", the doubled backslash is only Java escaping, so the
            // stored pattern has one backslash before the hyphen. toCharArray returns a new array,
            // so each entry can be changed without touching any other entry or table.
            formatstrings[4] = new String("dd/mm/yyyy").toCharArray();
            formatstrings[5] = new String("dd\\-mmm\\-yy").toCharArray();
            formatstrings[6] = new String("dd\\-mmm").toCharArray();
            formatstrings[7] = new String("mmm\\-yy").toCharArray();
            formatstrings[8] = new String("hh:mm").toCharArray();
            formatstrings[9] = new String("hh:mm:ss").toCharArray();
            formatstrings[19] = new String("dd\\ mmmm\\ yyyy").toCharArray();
            // Slots 9 and 20 hold the same pattern text in this branch, but they are still
            // separate arrays.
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
            // Literal words here are wrapped in double quotes, written as \" in the Java literal,
            // rather than escaped one character at a time.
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
            // This pattern mixes both literal styles: quoted text, plus a single backslash before
            // the letter k.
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
            // This is the only branch whose slot 4 pattern uses a two-digit year.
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
            // Because the backslash is doubled, the stored pattern holds a backslash followed by
            // the letter r, not a carriage-return character.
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
            // In this branch the hyphens are quoted instead of backslash-escaped, and the month
            // uses a single m where most branches use mmm.
            formatstrings[5] = new String("dd\"-\"m\"-\"yy").toCharArray();
            formatstrings[6] = new String("dd\"-\"m").toCharArray();
            formatstrings[7] = new String("m\"-\"yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            formatstrings[19] = new String("yyyy\"年\"m\"月\"d日\"").toCharArray();
            formatstrings[20] = new String("h:mm:ss").toCharArray();
        } else if (localeID == 51) {
            formatstrings[4] = new String("yyyy/mm/dd").toCharArray();
            formatstrings[5] = new String("dd/m/yy").toCharArray();
            formatstrings[6] = new String("dd/m").toCharArray();
            formatstrings[7] = new String("mmm/yy").toCharArray();
            formatstrings[8] = new String("h:mm").toCharArray();
            formatstrings[9] = new String("h:mm:ss").toCharArray();
            // The spaces sit inside the quoted text, so they need no backslash.
            formatstrings[19] = new String("yyyy\"년 \"m\"월 \"d\"일 \"dddd").toCharArray();
            // The AM/PM marker comes before the time here, as it does in branches 55 and 56. Every
            // other 12-hour branch puts it after.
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
            // This is the fallback for every ID not matched above, including 0, 8, negative values
            // and anything above 56.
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
            // No branch above sets slot 10, so this test always passes and slot 10 is always slots
            // 4 and 8 joined by one space. With the fallback patterns, "m/d/yyyy" and "h:mm" give
            // "m/d/yyyy h:mm". For ID 6 they give "yyyy/mm/dd hh:mm". A branch that set slot 10
            // itself would keep its own value. The result is a new array and shares no storage
            // with slots 4 or 8.
            formatstrings[10] = new String(new String(formatstrings[4]) + " " + new String(formatstrings[8])).toCharArray();

        }

        // None of the currency or accounting calls receives localeID, so these twelve slots get
        // the same arguments whichever branch ran. Slots 0 to 3 pass 1 as the last argument.
        formatstrings[0] = NumberFormat.getCurrencyFormatString(0, 2, 1);
        formatstrings[1] = NumberFormat.getCurrencyFormatString(0, 3, 1);
        formatstrings[2] = NumberFormat.getCurrencyFormatString(2, 2, 1);
        formatstrings[3] = NumberFormat.getCurrencyFormatString(2, 3, 1);
        // Slots 11 to 14 repeat the first two arguments of slots 0 to 3, in the same order, with 0
        // as the last argument.
        formatstrings[11] = NumberFormat.getCurrencyFormatString(0, 2, 0);
        formatstrings[12] = NumberFormat.getCurrencyFormatString(0, 3, 0);
        formatstrings[13] = NumberFormat.getCurrencyFormatString(2, 2, 0);
        formatstrings[14] = NumberFormat.getCurrencyFormatString(2, 3, 0);
        // Slots 15 to 18 pair first arguments 0, 0, 2, 2 with second arguments 0, 1, 0, 1.
        formatstrings[15] = NumberFormat.getAccountingFormatString(0, 0);
        formatstrings[16] = NumberFormat.getAccountingFormatString(0, 1);
        formatstrings[17] = NumberFormat.getAccountingFormatString(2, 0);
        formatstrings[18] = NumberFormat.getAccountingFormatString(2, 1);
        // Each call builds a new table, so a caller may keep or change it without affecting what
        // later calls return.
        return formatstrings;
    }

}

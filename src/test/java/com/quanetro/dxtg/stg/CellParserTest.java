/*
 * Checks how CellParser.parseCell turns typed text into a cell type, a value and an implied format
 * string. All parses share one CellParseResult and a StringBuffer that the parser may rewrite in
 * place. Each test starts from US English defaults. Because Locale keeps its defaults in static
 * state, resetLocale restores them so the German case cannot carry over into later tests.
 * assertNumber expects type 3 for numbers, dates and times alike, and rejected input ends up as
 * type 2, the same type as forced text.
 */
package com.quanetro.dxtg.stg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Typed cell input: its value, type and the number format it implies. */
@RunWith(RobolectricTestRunner.class)
public class CellParserTest {
    /**
     * Every parse reuses this object, so an assertion only sees the most recent parse.
     */
    private final CellParseResult r = new CellParseResult();
    private StringBuffer text;

    @Before
    public void loadLocale() {
        Locale.loadStrings(RuntimeEnvironment.getApplication().getResources());
        Locale.loadLocaleBasedDefaults(Locale.LOCALE_EN_US);
    }

    @After
    public void resetLocale() {
        Locale.loadLocaleBasedDefaults(Locale.LOCALE_EN_US);
    }

    /**
     * Passes null for the first and third arguments and fails the test unless parseCell returns
     * true, which holds even for input that stays text.
     */
    private CellParseResult parse(String s) {
        text = new StringBuffer(s);
        assertTrue(CellParser.parseCell(null, text, null, r));
        return r;
    }

    private void assertNumber(String s, double value, String format) {
        parse(s);
        assertEquals(s, 3, r.cellType);
        assertEquals(s, value, r.cellValue, 1e-9);
        // A null format string means the input implies no format, so it is compared as null rather
        // than turned into a string.
        assertEquals(s, format, r.formatString == null ? null : new String(r.formatString));
    }

    @Test
    public void numbersImplyTheirFormats() {
        assertNumber(" 42 ", 42, null);
        // Parentheses mark a negative: (50) becomes -50, with no implied format.
        assertNumber("(50)", -50, null);
        assertNumber("1,234.5", 1234.5, "#,##0.00");
        // The percent value is stored divided by 100, so 12.5% becomes 0.125 with a two-decimal
        // percent format.
        assertNumber("12.5%", 0.125, "0.00%");
        assertNumber("1E5", 100000, "0.00E+00");
        assertNumber("-$1,234", -1234, new String(Locale.intrinsicFormats[0]));
        assertEquals(2, parse("12,34").cellType);   // thousands must come in threes
        assertEquals(2, parse("1.2.3").cellType);
    }

    @Test
    public void datesAndTimes() {
        assertNumber("3/15/2024", 45366, new String(Locale.intrinsicFormats[4]));
        assertNumber("15-Mar-2024", 45366, new String(Locale.intrinsicFormats[5]));
        assertNumber("1/1/30", 10959, new String(Locale.intrinsicFormats[4]));   // two-digit years from 30 are 19xx
        // 13:30 is 13.5 of 24 hours, which is 0.5625 of a day. The next case adds that fraction to
        // the date serial, giving 45366 + 0.5625.
        assertNumber("13:30", 0.5625, new String(Locale.intrinsicFormats[8]));
        assertNumber("3/15/2024 1:30 PM", 45366.5625, new String(Locale.intrinsicFormats[10]));
        assertEquals(2, parse("2/29/2023").cellType);  // no such day
        assertEquals(2, parse("1:75").cellType);
        assertEquals(2, parse("15-Mar-soon").cellType);   // a word where the year goes stays text
    }

    @Test
    public void booleansErrorsAndText() {
        assertEquals(5, parse("true").cellType);
        assertEquals(1, r.cellValue, 0);
        assertEquals(4, parse("#div/0!").cellType);
        assertEquals(7, r.cellValue, 0);
        // Empty input gives type 1, different from the text type 2.
        assertEquals(1, parse("").cellType);
        assertEquals(2, parse("'123").cellType);
        assertTrue(r.isForcedText);
        // The leading apostrophe is removed from the caller's buffer in place.
        assertEquals("123", text.toString());
    }

    @Test
    public void localeSeparators() {
        Locale.loadLocaleBasedDefaults(Locale.LOCALE_DE_DE);
        assertNumber("1.234,5", 1234.5, "#,##0.00");
        assertNumber("15.3.2024", 45366, new String(Locale.intrinsicFormats[4]));
        // parseDouble follows the loaded German separators: the comma is the decimal point, and a
        // dot, a suffix, NaN, a bare exponent and empty input all throw.
        assertEquals(1.5, CellParser.parseDouble("1,5"), 0);
        for (String bad : new String[] { "1.5", "1d", "NaN", "1e", "" }) {
            try {
                CellParser.parseDouble(bad);
                fail(bad);
            } catch (NumberFormatException expected) {
            }
        }
    }
}

/*
 * Each render parses a format string, chooses the section for the value, and renders into a fresh
 * buffer. The chosen section and the shared FormattedTextInfo stay in fields, so tests can check
 * color, validity and repeat position after the call. Locale strings and en-US defaults are loaded
 * before each test, and some tests switch locale partway through. The static 1904-date setting is
 * reset after each test so it cannot carry into the next.
 */
package com.quanetro.dxtg.common.numberformat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quanetro.dxtg.common.android.AndroidCanvas;
import com.quanetro.dxtg.stg.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The number-format engine, driven as stg.CellDisplay drives it: substitute, parse, choose the
 * section, render; the locale tables loaded as the sheet loads them.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberFormatTest {
    /**
     * Reset before every render, so its flags describe only the most recent one.
     */
    private final FormattedTextInfo info = new FormattedTextInfo();
    private NumberFormatSection section;

    @Before
    public void loadLocale() {
        Locale.loadStrings(RuntimeEnvironment.getApplication().getResources());
        Locale.loadLocaleBasedDefaults(CommonLocale.LOCALE_EN_US);
    }

    @After
    public void reset() {
        NumberFormat.setUse1904Dates(false);
    }

    private String render(String format, double value, boolean entryField) {
        ParsedNumberFormat parsed = new ParsedNumberFormat();
        // Localized substitution runs before parsing here; renderInWidth and the text-section test
        // parse their strings directly.
        NumberFormat.parseFormat(NumberFormat.substituteLocalizedFormatString(format.toCharArray()), parsed);
        section = NumberFormat.determineNumberFormatSectionForDouble(parsed, value);
        StringBuffer text = new StringBuffer();
        info.reset();
        // -1 and null pass no column width and no canvas, unlike renderInWidth.
        NumberFormat.renderNumber(value, section, text, info, entryField, -1, null);
        return text.toString();
    }

    private String render(String format, double value) {
        return render(format, value, false);
    }

    @Test
    public void generalAndFixedDecimals() {
        assertEquals("1234.5", render("General", 1234.5));
        assertEquals("1.23457E+11", render("General", 123456789012.0));
        // 0.1 + 0.2 is 0.30000000000000004 as a double, yet General shows 0.3.
        assertEquals("0.3", render("General", 0.1 + 0.2));
        assertEquals("1E-05", render("General", 0.00001));
        // 2.675 is stored slightly below 2.675 in binary, yet it renders as 2.68.
        assertEquals("2.68", render("0.00", 2.675));
        assertEquals("1,234,568", render("#,##0", 1234567.8));
        assertEquals("-1,234.50", render("#,##0.00", -1234.5));
        // Each trailing comma divides by 1000: 12345678 becomes 12.345678, shown as 12.3 with the
        // literal M.
        assertEquals("12.3M", render("0.0,,\"M\"", 12345678));
        assertEquals("123-45-6789", render("000\\-00\\-0000", 123456789));
    }

    private String renderInWidth(String format, double value, int width) {
        AndroidCanvas canvas = new AndroidCanvas(480, 800);
        ParsedNumberFormat parsed = new ParsedNumberFormat();
        NumberFormat.parseFormat(format.toCharArray(), parsed);
        StringBuffer text = new StringBuffer();
        info.reset();
        // the width of seven characters of the canvas font
        NumberFormat.renderNumber(value, parsed.section[0], text, info, false, width * (canvas.getAdvance("0000000") >> 16) / 7, canvas);
        return text.toString();
    }

    @Test
    public void gridWidthShrinksGeneralAndHidesOtherNumbers() {
        // General drops decimals to fit seven characters, while 0.00 would need the nine
        // characters of 123456.79 and is marked invalid instead.
        assertEquals("1234.57", renderInWidth("General", 1234.56789, 7));
        assertTrue(info.isValidFormat);
        renderInWidth("0.00", 123456.789, 7);
        assertFalse(info.isValidFormat);
    }

    @Test
    public void percentScientificAndFractions() {
        assertEquals("-50.00%", render(new String(NumberFormat.getPercentageFormatString(2)), -0.5));
        assertEquals("1.23E+04", render(new String(NumberFormat.getScientificFormatString(2)), 12345));
        // With ##0 in front of the exponent, the exponent is a multiple of 3: 12345 is 12.345E+3.
        assertEquals("12.3E+3", render("##0.0E+0", 12345));
        assertEquals("1 1/2", render(new String(NumberFormat.getFractionFormatString(CommonLocale.FRACTION_ONE_DIGIT)), 1.5));
        // A two-digit denominator allows up to 99: 0.14159 is closest to 14/99.
        assertEquals("3 14/99", render("# ??/??", 3.14159));
        assertEquals(" 25/100", render("# ??/100", 0.25));
        // A whole number keeps the width of " ?/4" as spaces after the 2.
        assertEquals("2    ", render("# ?/4", 2));
    }

    @Test
    public void currencyWithRedNegativeSection() {
        String format = new String(NumberFormat.getCurrencyFormatString(2, 3, CommonLocale.CURRENCY_DEFAULT));
        assertEquals("$#,##0.00_);[Red]\\($#,##0.00\\)", format);
        assertEquals("($1,234.50)", render(format, -1234.5));
        assertEquals(-3, section.color); // palette index 2, red
        // The positive section's "_)" pads with a space as wide as ")" so it lines up with
        // negatives.
        assertEquals("$1,234.50 ", render(format, 1234.5));
        // A section without a color tag reports Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, section.color);
        String accounting = new String(NumberFormat.getAccountingFormatString(2, CommonLocale.CURRENCY_DEFAULT));
        assertEquals(" $(1,234.00)", render(accounting, -1234));
        // The repeat-fill position is index 2, between "$" and "(", where column padding goes.
        assertEquals(2, info.repeatCharPos);
        assertEquals(" $-   ", render(accounting, 0));
    }

    @Test
    public void datesAndTimesIn1900And1904Systems() {
        assertEquals("3/15/2023", render("m/d/yyyy", 45000));
        assertEquals("Wednesday, March 15, 2023", render("[$-F800]dddd\\,\\ mmmm\\ dd\\,\\ yyyy", 45000));
        // Serial 60 in the 1900 system renders as 29 February 1900.
        assertEquals("29-Feb-00", render("d-mmm-yy", 60));
        assertEquals("6:00 PM", render("h:mm AM/PM", 0.75));
        // [h] counts elapsed hours: 1.5 days is 36 hours, plus 5 seconds.
        assertEquals("36:00:05.0", render("[h]:mm:ss.0", 1.5 + 5 / 86400.0));
        assertEquals("2023-03-15 18:00", render("yyyy-mm-dd hh:mm", 45000.75));
        // A negative serial has no date, so the result is marked invalid.
        render("m/d/yyyy", -1);
        assertFalse(info.isValidFormat);
        NumberFormat.setUse1904Dates(true);
        // In the 1904 system, serial 0 is 1 January 1904, a Friday.
        assertEquals("1/1/1904 Friday", render("m/d/yyyy dddd", 0));
    }

    @Test
    public void japaneseLongDateQuotesItsDayCharacter() {
        Locale.loadLocaleBasedDefaults(CommonLocale.LOCALE_JA_JP);
        // Under ja-JP defaults the same [$-F800] format renders the Japanese long date, with no
        // weekday and no English words.
        assertEquals("2023\u5e743\u670815\u65e5", render("[$-F800]dddd\\,\\ mmmm\\ dd\\,\\ yyyy;@", 45000));
    }

    @Test
    public void textSectionsAndConditions() {
        ParsedNumberFormat parsed = new ParsedNumberFormat();
        // Four sections: positive, negative, zero, and text, where @ stands for the string between
        // literal brackets.
        NumberFormat.parseFormat("0;-0;0;\"<\"@\">\"".toCharArray(), parsed);
        StringBuffer text = new StringBuffer();
        NumberFormat.renderText(new StringBuffer("abc"), NumberFormat.determineNumberFormatSectionForStringOrBool(parsed), text, info);
        assertEquals("<abc>", text.toString());
        NumberFormat.parseFormat("0.00".toCharArray(), parsed);
        // A format without a text section gives no section for strings.
        assertNull(NumberFormat.determineNumberFormatSectionForStringOrBool(parsed));
        assertEquals("-3.00", render("0.00;@", -3));
        assertEquals("zero", render("0;-0;\"zero\"", 0));
        // 12 meets [<=9999] and takes the zero-padded section; 123456 fails it and falls to
        // General.
        assertEquals("0012", render("[<=9999]0000;General", 12));
        assertEquals("123456", render("[<=9999]0000;General", 123456));
    }

    @Test
    public void entryFieldShowsTheValueAndLocaleSeparators() {
        // In the entry field, grouping and fixed decimals are dropped, though the percent form
        // stays.
        assertEquals("1234.5", render("#,##0.00", 1234.5, true));
        assertEquals("25%", render("0%", 0.25, true));
        assertEquals("0.123456789012345", render("General", 0.123456789012345, true));
        Locale.loadLocaleBasedDefaults(CommonLocale.LOCALE_DE_DE);
        // de-DE swaps the group and decimal separators and localizes month names and the currency
        // symbol's place.
        assertEquals("1.234,50", render("#,##0.00", 1234.5));
        assertEquals("15.03.2023 M\u00e4rz", render("dd/mm/yyyy mmmm", 45000));
        assertEquals("-1.234,50 \u20ac", render(new String(NumberFormat.getCurrencyFormatString(2, 2, 1)), -1234.5));
    }
}

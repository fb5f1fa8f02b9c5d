/*
 * Formats a cell through UINumberFormat, the state behind the format dialog. getUINumberFormat
 * loads the active cell's format into it, getDialogState and setDialogState read and change the
 * dialog choices, and setUINumberFormat applies them to the cell. Each step is checked against the
 * grid string. A second test switches to Swiss French and checks that every time format in the
 * list produces a non-empty sample, restoring US English afterwards.
 */
package com.quanetro.dxtg.stg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.quanetro.dxtg.common.android.ToGoActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The number format of a cell, chosen through UINumberFormat (the format dialog's state) and
 * applied with stg.ActionManager, then shown in the grid.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberFormatDialogTest {
    @Test
    public void dialogStateFormatsTheSelectedCell() throws Exception {
        SheetSession screen = new SheetSession();
        ActionManager am = screen.am;
        am.createDocument(new File(ToGoActivity.context.getCacheDir(), "nf.xls").getPath(), 12, false);
        assertEquals("ok", screen.await());
        screen.edit();
        screen.type(0, 0, "-1234.5");
        am.gotoCell(0, 0, false);

        // Typed plain, the cell starts in the General category.
        UINumberFormat format = new UINumberFormat();
        am.getUINumberFormat(format);
        UINumberFormat.State state = format.getDialogState();
        assertEquals(UINumberFormat.CATEGORY_GENERAL, state.categoryIndex);

        // currency, two decimals, red parentheses for negatives
        state.categoryIndex = UINumberFormat.CATEGORY_CURRENCY;
        state.decimalPlaces = 2;
        state.currencyIndex = 1;
        state.listIndex = 3;
        StringBuffer sample = new StringBuffer();
        // getSampleString fills the buffer with -1234.5 as the chosen format shows it and returns
        // the color used, here red for a negative.
        assertEquals(0xff0000, format.getSampleString(state, sample));
        assertEquals("($1,234.50)", sample.toString());
        // The new state must be stored in the format before setUINumberFormat applies it to the
        // active cell.
        format.setDialogState(state);
        am.setUINumberFormat(format);
        assertEquals("($1,234.50)", am.getActiveCellContents());

        // read back, the dialog finds the same choice
        am.getUINumberFormat(format);
        state = format.getDialogState();
        assertEquals(UINumberFormat.CATEGORY_CURRENCY, state.categoryIndex);
        assertEquals(1, state.currencyIndex);
        assertEquals(3, state.listIndex);

        // Only the category changes; the two decimal places stay, so -1234.5 shows as -1.23E+03.
        state.categoryIndex = UINumberFormat.CATEGORY_SCIENTIFIC;
        format.setDialogState(state);
        am.setUINumberFormat(format);
        assertEquals("-1.23E+03", am.getActiveCellContents());
        am.getUINumberFormat(format);
        assertEquals(UINumberFormat.CATEGORY_SCIENTIFIC, format.getDialogState().categoryIndex);
    }

    @Test
    public void everySwissFrenchTimeFormatHasASample() throws Exception {
        SheetSession screen = new SheetSession();
        ActionManager am = screen.am;
        am.createDocument(new File(ToGoActivity.context.getCacheDir(), "fr.xls").getPath(), 12, false);
        assertEquals("ok", screen.await());
        // changeLocale alters Locale's static defaults, so the finally block restores US English
        // for other tests.
        am.changeLocale(Locale.LOCALE_FR_CH);
        try {
            UINumberFormat format = new UINumberFormat();
            am.getUINumberFormat(format);
            for (int i = 0; i < format.getLocalizedListCount(UINumberFormat.CATEGORY_TIME, -1); i++) {
                assertNotEquals("", format.getLocalizedListString(UINumberFormat.CATEGORY_TIME, i, 0, false, 0, -1));
            }
        } finally {
            Locale.loadLocaleBasedDefaults(Locale.LOCALE_EN_US);
        }
    }
}

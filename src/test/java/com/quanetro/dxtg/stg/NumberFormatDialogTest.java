package com.quanetro.dxtg.stg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.ModelStatusCallback;
import com.quanetro.dxtg.common.android.AndroidCanvas;
import com.quanetro.dxtg.common.android.ToGoActivity;
import com.quanetro.dxtg.stg.recalc.RecalcStatusCallback;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The number format of a cell, chosen through UINumberFormat (the format dialog's state) and
 * applied with stg.ActionManager, then shown in the grid.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberFormatDialogTest {
    private final StringBuffer entry = new StringBuffer();

    @Test
    public void dialogStateFormatsTheSelectedCell() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ToGoActivity.context = activity;
        SheetToGo.mResources = activity.getResources();
        Locale.loadStrings(activity.getResources());
        Locale.loadLocaleBasedDefaults(0);
        final CountDownLatch opened = new CountDownLatch(1);
        ModelStatusCallback status = new ModelStatusCallback() {
            public void onOpenCompletion(Throwable t) { opened.countDown(); }
            public void onSaveCompletion(Throwable t) {}
            public void onModelProgress() {}
        };
        RecalcStatusCallback recalc = new RecalcStatusCallback() {
            public boolean updateRecalcStatus(int s, float pct) { return false; }
            public void passException(Throwable e) {}
        };
        ResourceManager rm = new ResourceManager() {
            public void displayMessageLater(int messageId) {}
            public int displayCustomMessage(int iconId, String title, String message, int buttonOptions) { return 0; }
            public void displayCustomMessageLater(int iconId, String title, String message, int buttonOptions) {}
            public String loadString(int id) { return ""; }
        };
        ActionManager am = new ActionManager(new ListenerManager(), rm, status, recalc, new EntryField());
        am.createView(new AndroidCanvas(480, 800), 1200, 1f, false);
        am.createDocument(new File(activity.getCacheDir(), "nf.xls").getPath(), 12, false);
        assertTrue(opened.await(10, TimeUnit.SECONDS));
        am.enableEditing(true);
        entry.append("-1234.5");
        am.commitCellEntryField();
        am.gotoCell(0, 0, false);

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
        assertEquals(0xff0000, format.getSampleString(state, sample));
        assertEquals("($1,234.50)", sample.toString());
        format.setDialogState(state);
        am.setUINumberFormat(format);
        assertEquals("($1,234.50)", am.getActiveCellContents());

        // read back, the dialog finds the same choice
        am.getUINumberFormat(format);
        state = format.getDialogState();
        assertEquals(UINumberFormat.CATEGORY_CURRENCY, state.categoryIndex);
        assertEquals(1, state.currencyIndex);
        assertEquals(3, state.listIndex);

        state.categoryIndex = UINumberFormat.CATEGORY_SCIENTIFIC;
        format.setDialogState(state);
        am.setUINumberFormat(format);
        assertEquals("-1.23E+03", am.getActiveCellContents());
        am.getUINumberFormat(format);
        assertEquals(UINumberFormat.CATEGORY_SCIENTIFIC, format.getDialogState().categoryIndex);
    }

    private class EntryField implements ActiveCellCallback {
        public void setEntryFieldString(StringBuffer s) { entry.setLength(0); entry.append(s); }
        public void getEntryFieldString(StringBuffer text) { text.setLength(0); text.append(entry); }
        public int getEntryFieldStringLength() { return entry.length(); }
        public void insertEntryFieldString(StringBuffer s, int index, int length) { entry.insert(index, s.toString(), 0, length); }
        public void insertEntryFieldFunction(String s) { entry.append(s); }
        public int getEntryFieldInsertionPos() { return entry.length(); }
        public void deleteEntryFieldSelection() {}
        public void setEntryFieldSelection(int start, int end) {}
        public void setCoordinateString(StringBuffer s) {}
        public void setEntryFieldDisplayString(StringBuffer s) {}
    }
}

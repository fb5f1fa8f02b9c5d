package com.quanetro.dxtg.stg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;

import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.ModelStatusCallback;
import com.quanetro.dxtg.common.android.AndroidCanvas;
import com.quanetro.dxtg.common.android.ToGoActivity;
import com.quanetro.dxtg.stg.recalc.RecalcStatusCallback;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A new workbook edited through stg.ActionManager, as the sheet screen joins it. */
@RunWith(RobolectricTestRunner.class)
public class SheetToGoTest {
    private ActionManager am;
    private final StringBuffer entry = new StringBuffer();
    private final CountDownLatch opened = new CountDownLatch(1);
    private int message = -1;

    @Before
    public void newWorkbook() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ToGoActivity.context = activity;
        Resources res = activity.getResources();
        SheetToGo.mResources = res;
        Locale.loadStrings(res);
        Locale.loadLocaleBasedDefaults(0);

        ResourceManager rm = new ResourceManager() {
            public void displayMessageLater(int messageId) { message = messageId; }
            public int displayCustomMessage(int iconId, String title, String message, int buttonOptions) { return 0; }
            public void displayCustomMessageLater(int iconId, String title, String message, int buttonOptions) {}
            public String loadString(int id) { return ""; }
        };
        ModelStatusCallback status = new ModelStatusCallback() {
            public void onOpenCompletion(Throwable t) { opened.countDown(); }
            public void onSaveCompletion(Throwable t) {}
            public void onModelProgress() {}
        };
        RecalcStatusCallback recalc = new RecalcStatusCallback() {
            public boolean updateRecalcStatus(int s, float pct) { return false; }
            public void passException(Throwable e) { throw new RuntimeException(e); }
        };
        am = new ActionManager(new ListenerManager(), rm, status, recalc, new EntryField());
        am.createView(new AndroidCanvas(480, 800), 1200, 1f, false);
        File file = new File(activity.getCacheDir(), "new.xls");
        am.createDocument(file.getPath(), 12, false);
        assertTrue(opened.await(10, TimeUnit.SECONDS));
        // editing waits for the calculation chain, as the screen's edit command does
        for (int i = 0; i < 200 && am.isGeneratingCalcChain(); i++) {
            Thread.sleep(25);
        }
    }

    @After
    public void close() {
        am.closeDocument();
    }

    /** Types text into a cell and commits it, as the active cell field does. */
    private void type(int row, int col, String text) {
        am.gotoCell(row, col, false);
        am.enableEditing(true);
        entry.setLength(0);
        entry.append(text);
        am.commitCellEntryField();
    }

    /** The grid string of a cell, once recalculation has given it the expected value. */
    private String shown(int row, int col, String expected) throws InterruptedException {
        am.gotoCell(row, col, false);
        String s = am.getActiveCellContents();
        for (int i = 0; i < 100 && !expected.equals(s); i++) {
            Thread.sleep(50);
            s = am.getActiveCellContents();
        }
        return s;
    }

    @Test
    public void cellsRecalculateAndUndo() throws Exception {
        type(0, 0, "Rent");
        type(1, 0, "1,200");
        type(2, 0, "3/15/2024");
        type(3, 0, "=SUM(A2,5)");
        type(4, 0, "=IF(A4>1000,\"high\",\"low\")");
        type(5, 0, "=PMT(0.05/12,12,1000)");
        type(6, 0, "=A2/0");
        type(7, 0, "=SUM(1,");
        assertEquals(ResourceManager.MESSAGE_INVALID_FORMULA_INCOMPLETE, message);
        type(0, 1, "-100");
        type(1, 1, "60");
        type(2, 1, "60");
        type(3, 1, "=IRR(B1:B3)");
        assertEquals("Rent", shown(0, 0, "Rent"));
        assertEquals("1,200", shown(1, 0, "1,200"));
        assertEquals("3/15/2024", shown(2, 0, "3/15/2024"));
        assertEquals("1,205", shown(3, 0, "1,205"));
        assertEquals("high", shown(4, 0, "high"));
        assertEquals("($85.61)", shown(5, 0, "($85.61)"));
        assertEquals("#DIV/0!", shown(6, 0, "#DIV/0!"));
        assertEquals("", shown(7, 0, ""));
        assertEquals("13%", shown(3, 1, "13%"));

        type(1, 0, "7");
        assertEquals("12", shown(3, 0, "12"));
        assertEquals("low", shown(4, 0, "low"));

        am.undo();
        assertEquals("1,205", shown(3, 0, "1,205"));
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

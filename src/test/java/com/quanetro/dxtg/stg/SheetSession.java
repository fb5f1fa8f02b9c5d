package com.quanetro.dxtg.stg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.ModelStatusCallback;
import com.quanetro.dxtg.common.android.AndroidCanvas;
import com.quanetro.dxtg.common.android.ToGoActivity;
import com.quanetro.dxtg.stg.recalc.RecalcStatusCallback;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;

/**
 * The sheet screen's side of stg.ActionManager for tests: entry field, messages and completions,
 * with the start-up the screen does (resources, locale tables, view).
 */
final class SheetSession extends ResourceManager
        implements ModelStatusCallback, RecalcStatusCallback, ActiveCellCallback {
    final StringBuffer entry = new StringBuffer();
    final LinkedBlockingQueue<Object> done = new LinkedBlockingQueue<>();
    final ActionManager am;

    SheetSession() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ToGoActivity.context = activity;
        SheetToGo.mResources = activity.getResources();
        Locale.loadStrings(activity.getResources());
        Locale.loadLocaleBasedDefaults(0);
        am = new ActionManager(new ListenerManager(), this, this, this, this);
        am.createView(new AndroidCanvas(480, 640), 1200, 1f, false);
        am.setExtent(480, 640);
    }

    public void onOpenCompletion(Throwable t) { done.add(t == null ? "ok" : t); }
    public void onSaveCompletion(Throwable t) { done.add(t == null ? "ok" : t); }
    public void onModelProgress() { }
    public boolean updateRecalcStatus(int status, float pct) { return false; }
    public void passException(Throwable e) { done.add(e); }
    public void setEntryFieldString(StringBuffer s) { entry.setLength(0); entry.append(s); }
    public void getEntryFieldString(StringBuffer t) { t.setLength(0); t.append(entry); }
    public int getEntryFieldStringLength() { return entry.length(); }
    public void insertEntryFieldString(StringBuffer s, int i, int n) { entry.insert(i, s.substring(0, n)); }
    public void insertEntryFieldFunction(String s) { entry.append(s); }
    public int getEntryFieldInsertionPos() { return entry.length(); }
    public void deleteEntryFieldSelection() { }
    public void setEntryFieldSelection(int start, int end) { }
    public void setCoordinateString(StringBuffer s) { }
    public void setEntryFieldDisplayString(StringBuffer s) { setEntryFieldString(s); }
    public void displayMessageLater(int id) { done.add("message " + id); }
    public int displayCustomMessage(int icon, String title, String msg, int buttons) { return BUTTON_OKAY; }
    public void displayCustomMessageLater(int icon, String title, String msg, int buttons) { }
    public String loadString(int id) { return ""; }

    /** The next completion, exception or message. */
    Object await() throws InterruptedException {
        Object r = done.poll(60, TimeUnit.SECONDS);
        assertTrue("no completion", r != null);
        return r;
    }

    /** Turns editing on; it is refused (message 9) while the calc chain is built after opening. */
    void edit() throws InterruptedException {
        am.enableEditing(true);
        for (int i = 0; i < 500 && am.getMode() != 4; i++) {
            Thread.sleep(20);
            am.enableEditing(true);
        }
        done.removeIf("message 9"::equals);
    }

    /** Types text into a cell and commits it, as the active cell field does. */
    void type(int row, int col, String text) {
        am.gotoCell(row, col, false);
        entry.setLength(0);
        entry.append(text);
        assertTrue(am.commitCellEntryField());
    }

    String cell(int row, int col) {
        am.gotoCell(row, col, false);
        return am.getActiveCellContents();
    }

    /** The grid string of a cell, once recalculation has given it the expected value. */
    String shown(int row, int col, String expected) throws InterruptedException {
        am.gotoCell(row, col, false);
        String s = am.getActiveCellContents();
        for (int i = 0; i < 100 && !expected.equals(s); i++) {
            Thread.sleep(50);
            s = am.getActiveCellContents();
        }
        return s;
    }

    /** Saves (to path, or in place if null), again while a recalculation refuses it (message 10), and closes. */
    void save(String path) throws InterruptedException {
        Object saved;
        do {
            Thread.sleep(20);
            if (path == null) am.saveDocument(); else am.saveDocumentAs(path);
            saved = await();
        } while (("message " + ResourceManager.MESSAGE_CANNOT_SAVE_DURING_RECALC).equals(saved));
        assertEquals("ok", saved);
        am.closeDocument();
    }
}

package com.quanetro.dxtg.stg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.stg.ActionManager;
import com.quanetro.dxtg.stg.Cells;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The sheet screen as the launcher starts it, with a new workbook from the welcome screen. */
abstract class SheetScreen {
    ActivityController<SheetToGoActivity> controller;
    SheetToGoActivity activity;
    ActionManager am;

    /** Starts the screen and answers its welcome screen with "new" (5) or "open" (4). */
    void start(String openPath) {
        start(new Intent(Intent.ACTION_MAIN), openPath);
    }

    /** Starts the screen from the given intent and answers its welcome screen with "new". */
    void startFrom(Intent intent) {
        start(intent, null);
    }

    private void start(Intent intent, String openPath) {
        controller = Robolectric.buildActivity(SheetToGoActivity.class, intent).setup();
        activity = controller.get();
        am = (ActionManager) activity.getActionManager();
        ShadowActivity.IntentForResult welcome = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = openPath == null ? null : new Intent().setData(android.net.Uri.fromFile(new java.io.File(openPath)));
        shadowOf(activity).receiveResult(welcome.intent, openPath == null ? 5 : 4, data);
        waitFor(() -> am.getMode() == 3);
    }

    /** Runs the main looper until the condition holds; the engine thread works meanwhile. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void key(View v, int keyCode) {
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** Types into the active cell field and presses Enter, as a user does. */
    void type(int row, int col, String text) {
        am.gotoCell(row, col, false);
        idle();
        enter(text);
        key(activity.mActiveCellField, KeyEvent.KEYCODE_ENTER);
    }

    /** Types into the active cell field, with the cursor at the end as after typing. */
    void enter(String text) {
        activity.mActiveCellField.requestFocus();
        activity.mActiveCellField.setText(text);
        activity.mActiveCellField.setSelection(text.length());
        idle();
    }

    /** The cell's shown value, once recalculation has given it the expected one. */
    void assertShown(String expected, int row, int col) {
        String[] shown = new String[1];
        try {
            waitFor(() -> expected.equals(shown[0] = Cells.shown(am, row, col)));
        } catch (AssertionError e) {
            assertEquals(expected, shown[0]);
        }
    }

    Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    void click(int buttonId) {
        ((Button) dialog().findViewById(buttonId)).performClick();
        idle();
    }

    /** Picks a row of the latest list dialog. */
    void choose(int position) {
        ListView list = dialog().findViewById(R.id.list_dialog_list_id);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Fills the latest CustomInputDialog and presses OK. */
    void input(String text) {
        ((EditText) dialog().findViewById(R.id.custom_input_input_id)).setText(text);
        click(R.id.custom_input_ok_button_id);
    }

    String alertText() {
        return ((android.widget.TextView) dialog().findViewById(R.id.simple_dialog_message_id)).getText().toString();
    }
}

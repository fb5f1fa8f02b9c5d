package com.quanetro.dxtg.wtg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.StoredZip;
import com.quanetro.dxtg.wtg.ActionManager;
import com.quanetro.dxtg.wtg.WordToGoModel;

import com.quanetro.dxtg.wtg.word.WordEngine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The word screen as the launcher's Word button starts it (an ACTION_MAIN intent), driven as a user
 * does: the welcome screen's answer, the real options menu, dialogs, keys and the soft keyboard's
 * edits. Waits for the engine and pagination threads through the main looper, as the screen itself
 * receives their completion messages.
 */
class WordScreen {
    final WordToGoActivity activity;
    private final ShadowActivity.IntentForResult welcome;

    /** Spinners report a selection when laid out, as on a device, not from within setSelection. */
    static final TestRule REAL_SPINNERS = new ExternalResource() {
        @Override
        protected void before() {
            System.setProperty("robolectric.useRealSpinnerSelection", "true");
        }

        @Override
        protected void after() {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    };

    WordScreen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent main = new Intent(RuntimeEnvironment.getApplication(), WordToGoActivity.class).setAction(Intent.ACTION_MAIN);
        activity = Robolectric.buildActivity(WordToGoActivity.class, main).setup().get();
        welcome = shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Welcome screen: New. */
    WordScreen newDocument() {
        shadowOf(activity).receiveResult(welcome.intent, 5, null);
        return editing();
    }

    /** Welcome screen: a file picked (recent list or its browser). */
    WordScreen open(File file) {
        return choose(file).editing();
    }

    /** Welcome screen: a file picked; the screen starts opening it. */
    WordScreen choose(File file) {
        shadowOf(activity).receiveResult(welcome.intent, 4, new Intent().setData(Uri.fromFile(file)));
        return this;
    }

    ActionManager am() {
        return (ActionManager) activity.getActionManager();
    }

    WordToGoModel model() {
        return am().getModel();
    }

    /** Waits (bounded) until the document is open, paginated and editable. */
    WordScreen editing() {
        for (int i = 0; i < 1000 && am().getMode() != 4; i++) {
            idle();
            sleep();
        }
        assertEquals("editing mode", 4, am().getMode());
        idle();
        return this;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the options menu (the activity prepares it) and performs one of its items. */
    boolean menu(int id) {
        activity.invalidateOptionsMenu();
        idle();
        boolean done = activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        idle();
        return done;
    }

    Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Picks an entry of a dialog's spinner; the spinner reports it on the next layout. */
    void choose(Dialog d, int spinner, int position) {
        ((Spinner) d.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }

    /** Picks a row of the latest list choice dialog. */
    void pick(int row) {
        ListView list = dialog().findViewById(R.id.list_dialog_list_id);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    /** Opens the latest dialog's color button, picks a color in the picker; whether the button was redrawn. */
    boolean pickColorRedraws(int button) {
        View b = dialog().findViewById(button);
        b.performClick();
        shadowOf(b).clearWasInvalidated();
        ((ViewGroup) ((ViewGroup) dialog().findViewById(R.id.color_picker_colorgrid_id)).getChildAt(0)).getChildAt(1).performClick();
        return shadowOf(b).wasInvalidated();
    }

    WordToGoActivity.MainField field() {
        return activity.findViewById(R.id.wtg_main_field_id);
    }

    /** Soft keyboard input into the main field. */
    WordScreen type(String s) {
        field().append(s);
        idle();
        return this;
    }

    WordScreen key(int keyCode, int meta) {
        field().onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        idle();
        return this;
    }

    /** Shift+left n times: selects the n characters before the insertion point. */
    WordScreen selectBack(int n) {
        for (int i = 0; i < n; i++) {
            key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_SHIFT_ON);
        }
        return this;
    }

    /** The document's text, from the model. */
    String text() {
        int n = model().getTotalNumChars();
        char[] c = new char[n];
        model().getText(0, n, c, 0);
        return new String(c);
    }

    /** File > Save As into the card's documents folder; returns the file once the save completes. */
    File saveAs(String name) {
        menu(R.id.file_submenu_saveas_id);
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.save_as_name_edit_id)).setText(name);
        String dir = ((android.widget.TextView) d.findViewById(R.id.save_as_browse_path_id)).getText().toString();
        click(d, R.id.save_as_save_button_id);
        editing();
        File saved = new File(dir, name);
        assertTrue(saved.getPath(), saved.length() > 0);
        return saved;
    }

    /** Insert > Comment, answering the user name prompt. */
    WordScreen comment(String name, String initials) {
        menu(R.id.insert_submenu_comment_id);
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.user_name_name_id)).setText(name);
        ((EditText) d.findViewById(R.id.user_name_initials_id)).setText(initials);
        click(d, R.id.user_name_ok_button_id);
        return this;
    }

    /** A .docx from the app's own new-document template with the given body paragraphs. */
    static File docx(File file, String paragraphs) throws IOException {
        File blank = new File(file.getPath() + ".new");
        new WordEngine().createDocument(blank.getPath(), 1, done -> false);
        StoredZip.write(new FileInputStream(blank), file, (name, data) -> !name.equals("word/document.xml") ? data :
                new String(data, StandardCharsets.UTF_8).replace("<w:body><w:p/>", "<w:body>" + paragraphs).getBytes(StandardCharsets.UTF_8));
        return file;
    }
}

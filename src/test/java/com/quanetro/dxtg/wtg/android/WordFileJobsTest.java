package com.quanetro.dxtg.wtg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.android.FileBrowserActivity;
import com.quanetro.dxtg.common.android.ToGoActivity;
import com.quanetro.dxtg.wtg.Docs;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** New, open, save, save as, close and file properties, read back from the saved files. */
@RunWith(RobolectricTestRunner.class)
public class WordFileJobsTest {
    @ClassRule
    public static final TestRule SPINNERS = WordScreen.REAL_SPINNERS;

    @Test
    public void newSaveAsAndOpenDoc() {
        WordScreen s = new WordScreen().newDocument();
        assertTrue(s.am().isNewDocument());
        File doc = s.type("Hello").saveAs("hello.doc");

        assertEquals("Hello\r", new WordScreen().open(doc).text());
    }

    @Test
    public void newDocxThroughPreferencesThenOpenFromBrowser() {
        WordScreen s = new WordScreen().newDocument();
        s.menu(R.id.preferences_menu_id);
        Dialog prefs = s.dialog();
        s.choose(prefs, R.id.wtg_pref_format_for_new_files_spinner_id, 1);
        s.click(prefs, R.id.wtg_preferences_ok_button_id);
        s.menu(R.id.file_submenu_new_id);
        File docx = s.editing().type("Docx").saveAs("new.docx");

        WordScreen t = new WordScreen().newDocument();
        t.menu(R.id.file_submenu_open_id);
        ShadowActivity.IntentForResult browse = shadowOf(t.activity).getNextStartedActivityForResult();
        assertEquals(ToGoActivity.ACTION_BROWSE, browse.intent.getAction());
        shadowOf(t.activity).receiveResult(browse.intent, 2, new Intent().setData(Uri.fromFile(docx)));
        assertEquals("Docx\r", t.editing().text());
    }

    @Test
    public void aTrackChangeColorPickedInPreferencesIsRedrawnOnItsButton() {
        WordScreen s = new WordScreen().newDocument();
        s.menu(R.id.preferences_menu_id);
        assertTrue(s.pickColorRedraws(R.id.wtg_pref_insertion_color_button_id));
    }

    @Test
    public void saveInPlace() {
        File doc = new WordScreen().newDocument().type("one").saveAs("save.doc");
        WordScreen s = new WordScreen().open(doc).type("two");
        s.menu(R.id.file_submenu_save_id);
        s.editing();
        assertEquals("twoone\r", new WordScreen().open(doc).text());
    }

    @Test
    public void closeWithChangesAsksToSave() throws Exception {
        File doc = new WordScreen().newDocument().type("x").saveAs("close.doc");
        WordScreen s = new WordScreen().open(doc).type("y");
        s.menu(R.id.file_submenu_close_id);
        s.click(s.dialog(), R.id.changes_made_save_button_id);
        for (int i = 0; i < 1000 && s.am().isOpenDocument(); i++) {
            s.idle();
            Thread.sleep(10);
        }
        assertFalse(s.am().isOpenDocument());
        assertEquals(ToGoActivity.ACTION_WELCOME, shadowOf(s.activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals("yx\r", new WordScreen().open(doc).text());
    }

    @Test
    public void saveAsIntoAMissingFolderKeepsTheDocumentToSaveElsewhere() throws Exception {
        WordScreen s = new WordScreen().newDocument().type("kept");
        s.menu(R.id.file_submenu_saveas_id);
        ((EditText) s.dialog().findViewById(R.id.save_as_name_edit_id)).setText("no/such");
        s.click(s.dialog(), R.id.save_as_save_button_id);
        s.click(shown(s, R.id.simple_dialog_ok_button_id), R.id.simple_dialog_ok_button_id); // "No such file or directory"
        assertEquals("kept\r", s.text());
        assertEquals("kept\r", new WordScreen().open(s.saveAs("elsewhere.doc")).text()); // the edits written once
    }

    @Test
    public void fileProperties() {
        File doc = new WordScreen().newDocument().type("p").saveAs("props.doc");
        WordScreen s = new WordScreen().open(doc);
        s.menu(R.id.fileproperties_menu_id);
        assertEquals("props.doc", ((TextView) s.dialog().findViewById(R.id.file_properties_name_field_id)).getText().toString());
    }

    @Test
    public void saveAsIntoAFolderChosenInTheBrowserThenRecentDocuments() {
        File doc = new WordScreen().newDocument().type("a").saveAs("first.doc");
        new File(doc.getParentFile(), "sub").mkdir();
        WordScreen s = new WordScreen().open(doc).type("b");
        s.menu(R.id.file_submenu_saveas_id);
        Dialog d = s.dialog();
        ((EditText) d.findViewById(R.id.save_as_name_edit_id)).setText("moved.doc");
        d.findViewById(R.id.save_as_browse_link_id).performClick();
        ShadowActivity.IntentForResult browse = shadowOf(s.activity).getNextStartedActivityForResult();
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, browse.intent).setup().get();
        ((ListView) browser.findViewById(android.R.id.list)).performItemClick(null, 1, 1); // "up", then "sub"
        browser.findViewById(R.id.browser_folder_select_id).performClick();
        shadowOf(s.activity).receiveResult(browse.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        s.click(s.dialog(), R.id.save_as_save_button_id);
        s.editing();
        File moved = new File(new File(doc.getParentFile(), "sub"), "moved.doc");
        assertEquals("ba\r", new WordScreen().open(moved).text());

        s.menu(R.id.file_submenu_close_id);
        Intent welcome = shadowOf(s.activity).getNextStartedActivityForResult().intent;
        assertEquals(moved.getPath(), welcome.getStringExtra("RECENTDOC0"));
        assertEquals(doc.getPath(), welcome.getStringExtra("RECENTDOC1"));
    }

    @Test
    public void commentInsertedIntoADocSurvivesSaveAndReopen() {
        File doc = new WordScreen().newDocument().type("Note").selectBack(4).comment("Ada", "AL").saveAs("note.doc");
        String text = new WordScreen().open(doc).text();
        assertTrue(text, text.startsWith("Note\u0004\r")); // the comment's mark, not "_"
    }

    @Test
    @Config(shadows = FontMetricsPaint.class) // lines have a height, so the view draws the comment mark
    public void linkBookmarkAndCommentInOneParagraphThenSaveAs() {
        WordScreen s = new WordScreen().newDocument().type("Mark").selectBack(4);
        s.menu(R.id.insert_submenu_hyperlink_id);
        ((EditText) s.dialog().findViewById(R.id.insert_hyperlink_address_id)).setText("http://example.org/");
        s.click(s.dialog(), R.id.insert_hyperlink_ok_button_id);
        s.type(" here").selectBack(4).menu(R.id.insert_submenu_bookmark_id);
        ((EditText) s.dialog().findViewById(R.id.insert_bookmark_name_id)).setText("here");
        s.click(s.dialog(), R.id.insert_bookmark_ok_button_id);
        s.key(KeyEvent.KEYCODE_DPAD_RIGHT, 0).type(" Note me").selectBack(7).comment("Ada", "AL");
        WordScreen saved = new WordScreen().open(s.saveAs("three.doc"));
        assertEquals(1, saved.am().getNumBookmarks());
        assertTrue(saved.model().checkForComments());
    }

    @Test
    public void passwordProtectedDocAsksForItsPasswordAgainUntilRight() throws Exception {
        File locked = Docs.doc(File.createTempFile("locked", ".doc"), "Locked", false, "pw");
        WordScreen s = new WordScreen().choose(locked);
        password(s, "wrong");
        s.click(shown(s, R.id.simple_dialog_ok_button_id), R.id.simple_dialog_ok_button_id); // "invalid password"
        password(s, "pw");
        assertEquals("Locked\r", s.editing().text());
    }

    private static void password(WordScreen s, String password) throws InterruptedException {
        Dialog d = shown(s, R.id.password_dialog_input_id);
        ((EditText) d.findViewById(R.id.password_dialog_input_id)).setText(password);
        s.click(d, R.id.password_dialog_ok_button_id);
    }

    /** The dialog holding a view, once the open's answer has shown it. */
    private static Dialog shown(WordScreen s, int viewId) throws InterruptedException {
        for (int i = 0; i < 1000 && !(s.dialog() != null && s.dialog().isShowing() && s.dialog().findViewById(viewId) != null); i++) {
            s.idle();
            Thread.sleep(10);
        }
        return s.dialog();
    }
}

package com.quanetro.dxtg.wtg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.wtg.HyperlinkInfo;
import com.quanetro.dxtg.wtg.UIAutoNumberFormat;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Editing jobs on a new document, each through the screen's keys, menu and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class WordEditJobsTest {
    @ClassRule
    public static final TestRule SPINNERS = WordScreen.REAL_SPINNERS;
    private final WordScreen s = new WordScreen().newDocument();

    private UICharFormat charFormat() {
        UICharFormat f = new UICharFormat();
        s.am().getCharacterFormat(f);
        return f;
    }

    private UIParaFormat paraFormat() {
        UIParaFormat f = new UIParaFormat();
        s.am().getParagraphFormat(f);
        return f;
    }

    @Test
    public void typeAndDelete() {
        s.type("Hello").key(KeyEvent.KEYCODE_DEL, 0);
        assertEquals("Hell\r", s.text());
    }

    @Test
    public void pageBreak() {
        s.type("a");
        s.menu(R.id.insert_submenu_pagebreak_id);
        assertEquals("a\f\r", s.text());
    }

    @Test
    public void cutCopyPaste() {
        s.type("abc").selectBack(3);
        s.menu(R.id.edit_submenu_copy_id);
        s.menu(R.id.edit_submenu_cut_id);
        assertEquals("\r", s.text());
        ClipboardManager cbm = (ClipboardManager) s.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("abc", cbm.getText().toString());
        s.menu(R.id.edit_submenu_paste_id);
        s.menu(R.id.edit_submenu_paste_id);
        assertEquals("abcabc\r", s.text());
    }

    @Test
    public void undoRedo() {
        s.type("ab");
        s.menu(R.id.edit_submenu_undo_id);
        assertEquals("a\r", s.text());
        s.menu(R.id.edit_submenu_redo_id);
        assertEquals("ab\r", s.text());
    }

    @Test
    public void boldItalicUnderline() {
        s.type("abc").selectBack(3);
        s.menu(R.id.format_submenu_bold_id);
        s.menu(R.id.format_submenu_italic_id);
        s.menu(R.id.format_submenu_underline_id);
        UICharFormat f = charFormat();
        assertTrue(f.getBold());
        assertTrue(f.getItalic());
        assertEquals(1, f.getUnderline());
    }

    @Test
    public void formatFont() {
        s.type("abc").selectBack(3);
        s.menu(R.id.format_submenu_font_id);
        Dialog d = s.dialog();
        s.click(d, R.id.format_font_strikethrough_checkbox_id);
        s.click(d, R.id.format_font_ok_button_id);
        assertTrue(charFormat().getStrikethrough());
    }

    @Test
    public void aTextColorPickedInFormatFontIsRedrawnOnItsButton() {
        s.type("abc").selectBack(3);
        s.menu(R.id.format_submenu_font_id);
        assertTrue(s.pickColorRedraws(R.id.format_font_textcolor_button_id));
    }

    @Test
    public void formatParagraph() {
        s.type("abc");
        s.menu(R.id.format_submenu_paragraph_id);
        Dialog d = s.dialog();
        s.choose(d, R.id.format_paragraph_alignment_spinner_id, 1);
        s.click(d, R.id.format_paragraph_ok_button_id);
        assertEquals(1, paraFormat().getAlignment());
    }

    @Test
    public void specialIndentAndAChangeOfItsTypeAreSaved() {
        s.type("abc");
        s.menu(R.id.format_submenu_paragraph_id);
        Dialog d = s.dialog();
        s.choose(d, R.id.format_paragraph_specialindent_spinner_id, 1); // First line
        s.choose(d, R.id.format_paragraph_specialby_spinner_id, 2); // 0.5"
        s.click(d, R.id.format_paragraph_ok_button_id);
        assertEquals(720, paraFormat().getUIFirstLineIndent());

        s.menu(R.id.format_submenu_paragraph_id);
        d = s.dialog();
        s.choose(d, R.id.format_paragraph_specialindent_spinner_id, 2); // Hanging, by the same 0.5"
        s.click(d, R.id.format_paragraph_ok_button_id);
        assertEquals(720, paraFormat().getUIHangingIndent());
    }

    @Test
    public void anEmptyCustomIndentIsRefused() {
        s.type("abc");
        s.menu(R.id.format_submenu_paragraph_id);
        Dialog d = s.dialog();
        s.choose(d, R.id.format_paragraph_leftindent_spinner_id, 10); // Custom...
        s.click(s.dialog(), R.id.custom_input_ok_button_id); // nothing typed
        s.click(d, R.id.format_paragraph_ok_button_id);
        assertEquals(0, paraFormat().getUILeftIndent());
    }

    @Test
    public void indent() {
        s.type("abc");
        s.menu(R.id.format_submenu_increaseindent_id);
        assertEquals(720, paraFormat().getUILeftIndent());
        s.menu(R.id.format_submenu_decreaseindent_id);
        assertEquals(0, paraFormat().getUILeftIndent());
    }

    @Test
    public void bulletsAndNumbering() {
        s.type("abc");
        s.menu(R.id.format_submenu_bulletsandnumbering_id);
        ShadowActivity.IntentForResult request = shadowOf(s.activity).getNextStartedActivityForResult();
        assertEquals(512, request.requestCode);
        Activity bullets = Robolectric.buildActivity(FormatBulletsActivity.class, request.intent).setup().get();
        ViewGroup rows = bullets.findViewById(R.id.format_bullets_button_list_layout_id);
        ((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
        bullets.findViewById(R.id.format_bullets_ok_button_id).performClick();
        shadowOf(s.activity).receiveResult(request.intent, shadowOf(bullets).getResultCode(), shadowOf(bullets).getResultIntent());
        s.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(bullets).getResultCode());
        UIAutoNumberFormat f = new UIAutoNumberFormat();
        s.am().getUIAutoNumberFormat(f);
        assertNotNull(f.listFormat);
    }

    @Test
    public void insertTable() {
        s.menu(R.id.insert_submenu_table_id);
        s.click(s.dialog(), R.id.insert_table_ok_button_id);
        int marks = s.text().replaceAll("[^\r\u0007]", "").length();
        assertTrue(s.text(), marks >= 7);
    }

    @Test
    public void insertBookmark() {
        s.type("abc").selectBack(3);
        s.menu(R.id.insert_submenu_bookmark_id);
        Dialog d = s.dialog();
        ((EditText) d.findViewById(R.id.insert_bookmark_name_id)).setText("Intro");
        s.click(d, R.id.insert_bookmark_ok_button_id);
        assertEquals(1, s.am().getNumBookmarks());
        assertEquals("Intro", s.am().getBookmarkName(0));
    }

    @Test
    public void insertAndFollowHyperlink() {
        s.type("site").selectBack(4);
        s.menu(R.id.insert_submenu_hyperlink_id);
        Dialog d = s.dialog();
        ((EditText) d.findViewById(R.id.insert_hyperlink_address_id)).setText("http://example.org/");
        s.click(d, R.id.insert_hyperlink_ok_button_id);
        s.key(KeyEvent.KEYCODE_DPAD_LEFT, 0);
        HyperlinkInfo info = new HyperlinkInfo();
        s.am().getHyperlink(info);
        assertEquals("http://example.org/", info.url);

        for (int i = 0; i < 4; i++) {
            s.key(KeyEvent.KEYCODE_DPAD_LEFT, 0); // to the field's start
        }
        s.key(KeyEvent.KEYCODE_DPAD_CENTER, 0);
        Intent view = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org/", view.getDataString());
    }

    @Test
    public void hyperlinkOverTwoParagraphsKeepsTheirText() {
        s.type("one").key(KeyEvent.KEYCODE_ENTER, 0).type("two").selectBack(5);
        s.menu(R.id.insert_submenu_hyperlink_id);
        Dialog d = s.dialog();
        ((EditText) d.findViewById(R.id.insert_hyperlink_address_id)).setText("http://example.org/");
        s.click(d, R.id.insert_hyperlink_ok_button_id);
        assertEquals("on\u0013 HYPERLINK \"http://example.org/\" \u0014e\rtwo\u0015\r", s.text());
    }

    @Test
    public void enterRightAfterANewCommentMakesAParagraph() {
        s.type("abc").comment("Ada Lovelace", "AL").key(KeyEvent.KEYCODE_ENTER, 0);
        assertEquals("abc\u0004\r\r\u0004\r\r", s.text()); // then the comment's text
    }

    @Test
    public void newCommentsMarkOpensItsTextToWriteAndSave() {
        s.type("abc").comment("Ada Lovelace", "AL").key(KeyEvent.KEYCODE_DPAD_LEFT, 0); // on the new mark
        s.key(KeyEvent.KEYCODE_DPAD_CENTER, 0).type("Hi"); // opens the comment; typed before its mark
        assertEquals("abc\u0004\rHi\u0004\r\r", new WordScreen().open(s.saveAs("note.doc")).text());
    }

    @Test
    public void undoAndRedoANewComment() {
        s.type("abc").comment("Ada Lovelace", "AL");
        s.menu(R.id.edit_submenu_undo_id);
        assertEquals("abc\r", s.text());
        s.menu(R.id.edit_submenu_redo_id);
        assertEquals("abc\u0004\r\u0004\r\r", s.text());
        assertEquals(3, s.model().getCommentReferenceOffset(5)); // its text refers to its mark
    }

    @Test
    public void insertCommentAsksTheUserName() {
        s.type("abc").selectBack(3).comment("Ada Lovelace", "AL");
        WordScreen saved = new WordScreen().open(s.saveAs("comment.doc"));
        assertTrue(saved.model().checkForComments());
    }
}

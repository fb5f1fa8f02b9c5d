package com.quanetro.dxtg.wtg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.wtg.DataRange;
import com.quanetro.dxtg.wtg.Docs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.FieldsDocumentPart;
import org.apache.poi.hwpf.model.GenericPropertyNode;
import org.apache.poi.hwpf.model.PlexOfCps;
import org.apache.poi.hwpf.sprm.SprmBuffer;
import org.apache.poi.hwpf.usermodel.Range;

import org.junit.Rule;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Viewing jobs: scroll, zoom, go to, sub-documents, preferences. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FontMetricsPaint.class)
public class WordViewJobsTest {
    @ClassRule
    public static final TestRule SPINNERS = WordScreen.REAL_SPINNERS;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final WordScreen s = new WordScreen();

    private int selectionStart() {
        DataRange r = new DataRange();
        s.model().getSelection(r);
        return Math.min(r.startOffset, r.endOffset);
    }

    private String message() {
        return ((TextView) s.dialog().findViewById(R.id.simple_dialog_message_id)).getText().toString();
    }

    /** 80 short paragraphs, several screens tall. */
    private WordScreen longDocument() throws IOException {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 80; i++) {
            b.append("<w:p><w:r><w:t>Line ").append(i).append("</w:t></w:r></w:p>");
        }
        return s.open(WordScreen.docx(tmp.newFile("long.docx"), b.toString()));
    }

    /** On a device the platform holds the canvas to the rules of the app's target SDK from its start, as here. */
    @Test
    public void aDocumentIsDrawnUnderTheCanvasRulesOfTheTargetSdk() throws Exception {
        Method compatibility = Canvas.class.getDeclaredMethod("setCompatibilityVersion", int.class);
        compatibility.setAccessible(true);
        compatibility.invoke(null, s.activity.getApplicationInfo().targetSdkVersion);
        try {
            assertEquals("Hello\r", s.newDocument().type("Hello").text());
        } finally {
            compatibility.invoke(null, 0); // as the test runner leaves it
        }
    }

    @Test
    public void dragScrollsTheView() throws Exception {
        longDocument().field().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        int top = s.am().getSelectionTop(); // the tap put the insertion point under the finger
        s.field().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        s.field().dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(top - 200, s.am().getSelectionTop());
        // a scroll of more than the window, down and back, draws the whole window anew
        int far = s.field().getHeight() + 50;
        assertEquals(far, s.am().pixelScroll(true, far));
        assertEquals(-far, s.am().pixelScroll(true, -far));
        assertEquals(top - 200, s.am().getSelectionTop());
    }

    @Test
    public void dpadDownPastTheScreenScrollsTheViewAndUpComesBack() throws Exception {
        longDocument();
        for (int i = 0; i < 20; i++) {
            s.key(KeyEvent.KEYCODE_DPAD_DOWN, 0);
        }
        assertEquals(s.text().indexOf("Line 20"), selectionStart());
        assertEquals(-1, s.am().pixelScroll(true, -1)); // the view has left the top
        s.key(KeyEvent.KEYCODE_DPAD_UP, 0).key(KeyEvent.KEYCODE_DPAD_UP, 0);
        assertEquals(s.text().indexOf("Line 18"), selectionStart());
    }

    @Test
    public void goToBottomAndTop() throws Exception {
        longDocument().menu(R.id.view_submenu_go_id);
        s.pick(1);
        assertEquals(s.text().length() - 1, selectionStart());
        assertEquals(-1, s.am().pixelScroll(true, -1)); // scrolled down to the end
        s.menu(R.id.view_submenu_go_id);
        s.pick(0);
        assertEquals(0, selectionStart());
        assertEquals(0, s.am().pixelScroll(true, -1)); // back at the top
    }

    @Test
    public void zoom() {
        s.newDocument().menu(R.id.view_submenu_zoom_id);
        s.pick(4);
        assertEquals(WordToGoPrefs.ZOOM_LEVEL_50_PERCENT, s.am().getZoom());
        WordToGoPrefs saved = new WordToGoPrefs(s.activity);
        saved.load();
        assertEquals(WordToGoPrefs.ZOOM_LEVEL_50_PERCENT, saved.zoomLevel);
    }

    @Test
    public void goToBookmark() {
        s.newDocument().type("abc").selectBack(3);
        s.menu(R.id.insert_submenu_bookmark_id);
        Dialog d = s.dialog();
        ((TextView) d.findViewById(R.id.insert_bookmark_name_id)).setText("Start");
        s.click(d, R.id.insert_bookmark_ok_button_id);
        s.key(KeyEvent.KEYCODE_DPAD_RIGHT, 0).key(KeyEvent.KEYCODE_ENTER, 0).type("more");
        s.menu(R.id.view_submenu_go_id);
        s.pick(2);
        s.pick(0);
        assertEquals(0, selectionStart());
    }

    @Test
    public void viewCommentsFootnotesEndnotes() {
        s.newDocument().menu(R.id.view_submenu_footnotes_id);
        assertEquals(s.activity.getString(R.string.STR_NO_FOOTNOTES), message());
        s.menu(R.id.view_submenu_endnotes_id);
        assertEquals(s.activity.getString(R.string.STR_NO_ENDNOTES), message());
        WordScreen t = new WordScreen().open(s.type("abc").selectBack(3).comment("Ada", "A").saveAs("notes.doc"));
        t.menu(R.id.view_submenu_comments_id);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(t.field().onKeyDown(KeyEvent.KEYCODE_BACK, back)); // closes the comments pane
        assertFalse(t.field().onKeyDown(KeyEvent.KEYCODE_BACK, back));
    }

    @Test
    public void preferences() {
        s.newDocument();
        WordToGoPrefs saved = new WordToGoPrefs(s.activity);
        saved.load();
        boolean compress = saved.compressTables;
        s.menu(R.id.preferences_menu_id);
        Dialog d = s.dialog();
        s.click(d, R.id.wtg_pref_compress_tables_checkbox_id);
        assertEquals(!compress, ((CheckBox) d.findViewById(R.id.wtg_pref_compress_tables_checkbox_id)).isChecked());
        s.click(d, R.id.wtg_preferences_ok_button_id);
        saved.load();
        assertEquals(!compress, saved.compressTables);
    }

    @Test
    public void tableOfContentsNoneInANewDocument() {
        s.newDocument().menu(R.id.view_submenu_tableofcontents_id);
        assertEquals(s.activity.getString(R.string.STR_NO_TABLE_OF_CONTENTS), message());
    }

    @Test
    public void tableOfContentsEntryGoesToItsHeading() throws Exception {
        String toc = "<w:p><w:r><w:fldChar w:fldCharType=\"begin\"/></w:r>"
                + "<w:r><w:instrText xml:space=\"preserve\"> TOC \\o \"1-3\" \\h \\z \\u </w:instrText></w:r>"
                + "<w:r><w:fldChar w:fldCharType=\"separate\"/></w:r>" + entry(1, "One")
                + "</w:p><w:p>" + entry(2, "Two") + "<w:r><w:fldChar w:fldCharType=\"end\"/></w:r></w:p>";
        File doc = WordScreen.docx(tmp.newFile("toc.docx"), toc + heading(1, "One") + heading(2, "Two"));
        s.open(doc).menu(R.id.view_submenu_tableofcontents_id);
        ListView list = s.dialog().findViewById(R.id.list_dialog_list_id);
        assertEquals(2, list.getAdapter().getCount());
        s.pick(1);
        assertEquals(s.text().indexOf("Two", s.text().indexOf("Two") + 1), selectionStart());
    }

    private static String entry(int n, String text) {
        return "<w:r><w:fldChar w:fldCharType=\"begin\"/></w:r><w:r><w:instrText xml:space=\"preserve\">"
                + " HYPERLINK \\l \"_Toc" + n + "\" </w:instrText></w:r><w:r><w:fldChar w:fldCharType=\"separate\"/></w:r>"
                + "<w:r><w:t>" + text + "</w:t></w:r><w:r><w:tab/></w:r><w:r><w:t>" + n + "</w:t></w:r>"
                + "<w:r><w:fldChar w:fldCharType=\"end\"/></w:r>";
    }

    private static String heading(int n, String text) {
        return "<w:p><w:bookmarkStart w:id=\"" + n + "\" w:name=\"_Toc" + n + "\"/><w:r><w:t>" + text
                + "</w:t></w:r><w:bookmarkEnd w:id=\"" + n + "\"/></w:p>";
    }

    @Test
    public void docTableOfContentsEntryGoesToItsHeading() throws Exception {
        s.open(contentsDoc(tmp.newFile("toc.doc"))).menu(R.id.view_submenu_tableofcontents_id);
        s.pick(0);
        assertEquals(s.text().lastIndexOf("One"), selectionStart());
    }

    /**
     * A .doc whose contents entry is a HYPERLINK field as Word writes it, its code holding a link
     * object (a 0x01 placed at a data stream position, 99), and the bookmark it names on the heading.
     */
    private static File contentsDoc(File file) throws Exception {
        String fields = "\u0013 TOC \\o \u0014\u0013 HYPERLINK \\l _Toc1 \u0001\u0014One\u0015\u0015";
        try (HWPFDocument doc = new HWPFDocument(new FileInputStream(Docs.doc(file, " One", false, null)))) {
            Range all = doc.getRange();
            all.numCharacterRuns(); // finds its runs before the fields' own run goes in at 0
            doc.getCharacterTable().insert(0, 0, new SprmBuffer(new byte[] {0x55, 0x08, 1, 0x03, 0x6A, 99, 0, 0, 0}, 0));
            all.insertBefore(fields); // in a run with CFSpec and CPicLocation 99
            PlexOfCps plex = new PlexOfCps(2);
            for (int i = 0; i < fields.length(); i++) {
                char c = fields.charAt(i);
                if (c >= 0x13 && c <= 0x15) { // field types: 13 TOC, 88 HYPERLINK
                    plex.addProperty(new GenericPropertyNode(i, i + 1, new byte[] {(byte) c, (byte) (c > 0x13 ? 0 : i == 0 ? 13 : 88)}));
                }
            }
            ((Map<FieldsDocumentPart, PlexOfCps>) get(get(doc, "_fieldsTables"), "_tables")).put(FieldsDocumentPart.MAIN, plex);
            Object bookmarks = get(doc, "_bookmarksTables");
            ((List<String>) get(bookmarks, "names")).add("_Toc1");
            ((PlexOfCps) get(bookmarks, "descriptorsFirst")).addProperty(new GenericPropertyNode(fields.length() + 1, fields.length() + 4, new byte[4]));
            ((PlexOfCps) get(bookmarks, "descriptorsLim")).addProperty(new GenericPropertyNode(fields.length() + 4, fields.length() + 5, new byte[0]));
            try (OutputStream out = new FileOutputStream(file)) {
                doc.write(out);
            }
        }
        return file;
    }

    private static Object get(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void tapOnLinkTextOpensItsAddress() throws Exception {
        String link = "<w:p><w:r><w:fldChar w:fldCharType=\"begin\"/></w:r><w:r><w:instrText> HYPERLINK \"https://example.com/beta\" "
                + "</w:instrText></w:r><w:r><w:fldChar w:fldCharType=\"separate\"/></w:r><w:r><w:t>Beta site</w:t></w:r>"
                + "<w:r><w:fldChar w:fldCharType=\"end\"/></w:r></w:p>";
        shadowOf(s.open(WordScreen.docx(tmp.newFile("link.docx"), link)).activity).clearNextStartedActivities();
        s.field().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 3, 5, 0));
        s.field().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 3, 5, 0));
        s.idle();
        Intent view = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/beta", view.getDataString());
    }

    @Test
    public void trackedChangesShowNextPreviousHide() throws Exception {
        String date = " w:date=\"2020-01-01T00:00:00Z\">";
        File doc = WordScreen.docx(tmp.newFile("tracked.docx"), "<w:p><w:r><w:t>Old </w:t></w:r>"
                + "<w:ins w:id=\"1\" w:author=\"Ada\"" + date + "<w:r><w:t>new</w:t></w:r></w:ins></w:p>"
                + "<w:p><w:del w:id=\"2\" w:author=\"Bob\"" + date + "<w:r><w:delText>gone</w:delText></w:r></w:del></w:p>");
        s.open(doc);
        assertTrue(s.am().hasTrackedChange());
        assertTrue(s.menu(R.id.view_submenu_show_changes_id));
        s.editing();
        assertTrue(s.am().showTrackChangeBalloons());
        s.menu(R.id.view_submenu_next_change_id);
        assertEquals("Ada", s.am().getCurrentRevision().author);
        s.menu(R.id.view_submenu_next_change_id);
        assertEquals("Bob", s.am().getCurrentRevision().author);
        s.menu(R.id.view_submenu_prev_change_id);
        assertEquals("Ada", s.am().getCurrentRevision().author);
        assertTrue(s.menu(R.id.view_submenu_hide_changes_id));
        s.editing();
        assertFalse(s.am().showTrackChangeBalloons());
    }
}

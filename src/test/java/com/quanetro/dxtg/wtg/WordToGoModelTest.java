package com.quanetro.dxtg.wtg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.quanetro.dxtg.common.DocsToGoDefs;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.ModelStatusCallback;
import com.quanetro.dxtg.common.PasswordProtectedException;
import com.quanetro.dxtg.common.StoredZip;
import com.quanetro.dxtg.common.android.AndroidCanvas;
import com.quanetro.dxtg.common.android.ToGoActivity;
import com.quanetro.dxtg.wtg.android.AndroidCanvasManager;
import com.quanetro.dxtg.wtg.wtgfile.CharFormat;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The word model's jobs through wtg.ActionManager, joined as WordToGoActivity.init joins it. */
@RunWith(RobolectricTestRunner.class)
public class WordToGoModelTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final LinkedBlockingQueue<Object> done = new LinkedBlockingQueue<>();
    private ActionManager am;

    private final ModelStatusCallback callback = new ModelStatusCallback() {
        public void onOpenCompletion(Throwable t) { done.add(t == null ? "opened" : t); }
        public void onSaveCompletion(Throwable t) { done.add(t == null ? "saved" : t); }
        public void onModelProgress() { }
    };

    @Before
    public void setUp() {
        ToGoActivity.context = Robolectric.buildActivity(Activity.class).get();
        WordToGo.mResources = DocsToGoDefs.mResources = ToGoActivity.context.getResources();
        ListenerManager lm = new ListenerManager();
        am = new ActionManager(lm, new WordToGoObjectPool(), null, callback, true);
        am.createView(new AndroidCanvasManager(new AndroidCanvas(320, 480), lm, 1000),
                new AndroidCanvasManager(new AndroidCanvas(10, 10), null, 1000), 1000, false,
                new TrackChangeOptions());
    }

    @After
    public void tearDown() {
        am.closeDocument();
    }

    private Object await() throws Exception {
        Object result = done.poll(30, TimeUnit.SECONDS);
        if (result instanceof Throwable) throw new AssertionError((Throwable) result);
        return result;
    }

    /** A .docx holding one paragraph, rezipped with sizes in the headers as the app's reader wants. */
    private File makeDocx(String text) throws Exception {
        File file = tmp.newFile("in.docx");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (XWPFDocument doc = new XWPFDocument()) {
            doc.createParagraph().createRun().setText(text);
            doc.write(bytes);
        }
        StoredZip.write(bytes.toByteArray(), file);
        return file;
    }

    /** Opens, waits for pagination and enters text editing, as the activity does at 100 %. */
    private void openForEditing(String path, String password) throws Exception {
        openForEditing(path, false, password);
    }

    private void openForEditing(String path, boolean suspended, String password) throws Exception {
        am.openDocument(path, suspended, password);
        assertEquals("opened", await());
        for (int i = 0; i < 300 && am.getMode() != 3; i++) Thread.sleep(100);
        am.enableEditing(true);
        assertEquals(4, am.getMode());
    }

    private String text() {
        WordToGoModel model = am.getModel();
        char[] chars = new char[model.getTotalNumChars()];
        return new String(chars, 0, model.getText(0, chars.length, chars, 0));
    }

    private void select(int start, int end) {
        DataRange range = new DataRange();
        range.startOffset = start;
        range.endOffset = end;
        am.setSelection(range);
    }

    private boolean isBold(int offset) {
        CharFormat format = new CharFormat();
        am.getModel().getCharRunInfo(offset, null, format);
        return (format.flags & CharFormat.BOLD) != 0;
    }

    @Test
    public void typingUndoRedoAndBoldAreSavedToTheDocx() throws Exception {
        File file = makeDocx("Hello World");
        openForEditing(file.getPath(), null);
        select(5, 5);
        am.enterText(new StringBuffer(", dear"));
        assertEquals("Hello, dear World\r", text());
        assertTrue(am.isDocumentChanged());
        am.undo();
        assertEquals("Hello World\r", text());
        assertFalse(am.isDocumentChanged());
        am.redo();
        assertEquals("Hello, dear World\r", text());
        select(11, 11);
        am.enterBackspace();
        assertEquals("Hello, dea World\r", text());

        select(0, 5);
        am.toggleCharFormat(1);
        assertTrue(isBold(0));
        assertFalse(isBold(6));
        am.undo();
        assertFalse(isBold(0));
        am.redo();
        assertTrue(isBold(0));
        am.saveDocument();
        assertEquals("saved", await());
        assertFalse(am.isDocumentChanged());
        am.closeDocument();

        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(file))) {
            XWPFParagraph p = doc.getParagraphs().get(0);
            assertEquals("Hello, dea World", p.getText());
            assertTrue(p.getRuns().get(0).isBold());
            assertEquals("Hello", p.getRuns().get(0).text());
        }
        openForEditing(file.getPath(), null);
        assertEquals("Hello, dea World\r", text());
        assertTrue(isBold(0));
    }

    @Test
    public void tableAndBookmarkAreSavedAndUndoable() throws Exception {
        File file = makeDocx("Title");
        openForEditing(file.getPath(), null);
        assertTrue(am.isValidBookmarkName("top"));
        assertFalse(am.isValidBookmarkName("1st place"));
        select(0, 5);
        am.insertBookmark("top");
        assertEquals(1, am.getNumBookmarks());
        assertTrue(am.isBookmarkNameInUse("top"));

        select(5, 5);
        am.insertTable(2, 3);
        assertEquals("Title\r\r\r\r\r\r\r\r\r\r", text());
        am.undo();
        assertEquals("Title\r", text());
        am.redo();
        File saved = new File(tmp.getRoot(), "out.docx");
        am.saveDocumentAs(saved.getPath());
        assertEquals("saved", await());
        am.closeDocument();

        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(saved))) {
            XWPFTable table = doc.getTables().get(0);
            assertEquals(2, table.getNumberOfRows());
            assertEquals(3, table.getRow(0).getTableCells().size());
            assertEquals("top", doc.getParagraphs().get(0).getCTP().getBookmarkStartArray(0).getName());
        }
        openForEditing(saved.getPath(), null);
        assertEquals(1, am.getNumBookmarks());
        assertEquals("top", am.getBookmarkName(0));
    }

    @Test
    public void cutCopyAndPasteGoThroughTheClipboardFiles() throws Exception {
        openForEditing(makeDocx("Hello World").getPath(), null);
        Clipboard text = new Clipboard(), rtf = new Clipboard();
        text.setFileName("testText.dvz");
        rtf.setFileName("testRTF.dvz");
        rtf.type = Clipboard.CLIPBOARD_RTF;
        java.util.Vector<Object> clipboards = new java.util.Vector<>();
        clipboards.add(text);
        clipboards.add(rtf);

        select(0, 5);
        am.toggleCharFormat(1);
        am.copy(clipboards);
        select(11, 11);
        am.paste(rtf);
        assertEquals("Hello WorldHello\r", text());
        assertTrue(isBold(11));
        assertFalse(isBold(6));
        select(6, 11);
        am.cut(clipboards);
        assertEquals("Hello Hello\r", text());
        select(0, 0);
        am.paste(text);
        assertEquals("WorldHello Hello\r", text());
    }

    @Test
    public void aSuspendedDocumentReopensWithItsEdits() throws Exception {
        File file = makeDocx("Draft");
        openForEditing(file.getPath(), null);
        select(5, 5);
        am.enterText(new StringBuffer(" two"));
        am.terminateDocumentConnection();
        ActionManager first = am;
        setUp();
        try {
            openForEditing(file.getPath(), true, null);
            assertEquals("Draft two\r", text());
            assertTrue(am.isDocumentChanged());
            am.undo();
            assertEquals("Draft\r", text());
        } finally {
            first.closeDocument();
        }
    }

    @Test
    public void indentFindReplaceAllAndHyperlinkAreSaved() throws Exception {
        File file = makeDocx("Hello World");
        openForEditing(file.getPath(), null);
        am.increaseIndent();
        assertEquals(0, am.find("world", 0, null));
        DataRange found = new DataRange();
        am.getModel().getSelection(found);
        assertEquals(6, found.startOffset);
        assertEquals(11, found.endOffset);
        assertEquals(2, am.replaceAll("o", "0", 0, null));
        select(0, 5);
        am.setHyperlink("http://example.com/", "Hell0");
        HyperlinkInfo link = new HyperlinkInfo();
        select(2, 2);
        am.getHyperlink(link);
        assertEquals("http://example.com/", link.url);
        assertEquals("Hell0", link.text);
        am.saveDocument();
        assertEquals("saved", await());
        am.closeDocument();

        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(file))) {
            XWPFParagraph p = doc.getParagraphs().get(0);
            assertEquals(720, p.getIndentationLeft());
            assertTrue(p.getCTP().xmlText().contains("HYPERLINK \"http://example.com/\""));
        }
        openForEditing(file.getPath(), null);
        select(2, 2);
        am.getHyperlink(link);
        assertEquals("http://example.com/", link.url);
    }

    @Test
    public void commentAndBulletsAreSavedAndInsertionsTracked() throws Exception {
        File file = makeDocx("One two");
        openForEditing(file.getPath(), null);
        select(0, 3);
        assertTrue(am.isEditTypePossible(9));
        am.insertComment("Ann Author", "AA");
        assertEquals("One\u0004 two\r\u0004\r\r", text()); // then the comment's text
        assertEquals("AA1", am.getModel().getCommentReferenceText(3));
        select(0, 8);
        WordToGoUIListManager lists = (WordToGoUIListManager) am.getListManager();
        am.setAutoNumberFormat(lists.getDefaultListFormat(0), lists, false);
        assertEquals("\u00b7", am.getModel().getAutoNumberString(0));

        am.setAuthor("Ann Author");
        am.setTrackChangesMode(true);
        select(0, 0);
        am.enterText(new StringBuffer("X"));
        assertTrue(am.hasTrackedChange());
        select(0, 0);
        Revision revision = am.getNextRevision();
        assertEquals(Revision.TRACK_INSERT, revision.type);
        assertEquals("Ann Author", revision.author);
        am.saveDocument();
        assertEquals("saved", await());
        am.closeDocument();

        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(file))) {
            assertEquals("Ann Author", doc.getComments()[0].getAuthor());
            XWPFParagraph p = doc.getParagraphs().get(0);
            assertTrue(p.getNumID() != null);
        }
        // Tracking starts off again with the next document, which is not changed by that.
        openForEditing(file.getPath(), null);
        assertFalse(am.getTrackChangesMode());
        assertFalse(am.isDocumentChanged());
    }

    @Test
    public void typingInACellAndRowsAddedOrRemovedAreSaved() throws Exception {
        File file = makeDocx("Title");
        openForEditing(file.getPath(), null);
        select(5, 5);
        am.insertTable(2, 2);
        select(6, 6);
        am.enterText(new StringBuffer("a"));
        am.enterReturn();
        am.enterText(new StringBuffer("b"));
        am.insertRows(1);
        String edited = text();
        am.saveDocument();
        assertEquals("saved", await());
        am.closeDocument();
        openForEditing(file.getPath(), null);
        assertEquals(edited, text());
        select(7, 7);
        am.deleteRows();
        am.saveDocument();
        assertEquals("saved", await());
        am.closeDocument();

        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(file))) {
            assertEquals(2, doc.getTables().get(0).getNumberOfRows());
        }
    }

    @Test
    public void aNewDocIsEditedAndSavedAs() throws Exception {
        File created = tmp.newFile("new.doc"), saved = new File(tmp.getRoot(), "saved.doc");
        am.createDocument(created.getPath(), 2, false);
        assertEquals("opened", await());
        for (int i = 0; i < 300 && am.getMode() != 4; i++) Thread.sleep(100);
        assertEquals(4, am.getMode());
        am.enterText(new StringBuffer("Bold plain"));
        select(0, 4);
        am.toggleCharFormat(1);
        am.saveDocumentAs(saved.getPath());
        assertEquals("saved", await());
        am.closeDocument();
        openForEditing(saved.getPath(), null);
        assertEquals("Bold plain\r", text());
        assertTrue(isBold(0));
        assertFalse(isBold(5));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        File file = Docs.doc(tmp.newFile("secret.doc"), "Secret", false, "secret");
        am.openDocument(file.getPath(), false, "wrong");
        Object result = done.poll(30, TimeUnit.SECONDS);
        assertTrue(result instanceof PasswordProtectedException);
        assertTrue(((PasswordProtectedException) result).isInvalidPassword());
        assertEquals(0, am.getMode());
        openForEditing(file.getPath(), "secret");
        assertEquals("Secret\r", text());
    }
}

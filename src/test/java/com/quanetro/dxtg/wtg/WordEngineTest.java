/*
 * Drives WordEngine directly under Robolectric, checking the text and character runs it loads from
 * .docx and .doc files built with POI, the parts it writes when saving, and the errors it raises
 * for passwords and unsupported formats. Tests open or create a document, read the resulting
 * WordToGoFile through text and isBold, and close the engine before the same engine opens another
 * file. Edits reach the engine only as a SaveChangeLog journal from journalTyping, handed over by
 * file path to saveDocument or saveDocumentAs and closed after the save returns. setUp replaces
 * the static activity context before every test.
 */
package com.quanetro.dxtg.wtg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.DocsToGoException;
import com.quanetro.dxtg.common.PasswordProtectedException;
import com.quanetro.dxtg.common.ProgressCallback;
import com.quanetro.dxtg.common.StoredZip;
import com.quanetro.dxtg.common.ZipArchive;
import com.quanetro.dxtg.common.android.ToGoActivity;
import com.quanetro.dxtg.common.drawing.xml.ThemePartTest;
import com.quanetro.dxtg.wtg.word.WordEngine;
import com.quanetro.dxtg.wtg.wtgfile.CharFormat;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.zip.ZipFile;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.util.LittleEndian;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

/** Word documents through WordEngine, as the model's engine thread drives it. */
@RunWith(RobolectricTestRunner.class)
public class WordEngineTest {
    /**
     * Every input and saved file lives under this folder, which JUnit deletes after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final WordEngine engine = new WordEngine();
    /**
     * Answers false to every progress report and is passed to each engine call that takes a
     * callback.
     */
    private final ProgressCallback progress = done -> false;

    @Before
    public void setUp() {
        // ToGoActivity.context is static, so each test replaces it with a fresh Robolectric
        // activity before any engine call.
        ToGoActivity.context = Robolectric.buildActivity(Activity.class).get();
    }

    /**
     * Joins all text buffers and keeps only the first mMainTextCount characters, so anything
     * stored after the main text is dropped; "Hello World" gives 12 characters ending in the
     * paragraph mark \r.
     */
    private static String text(WordToGoFile f) {
        StringBuilder sb = new StringBuilder();
        for (Object b : f.mTextBuffers) sb.append(b);
        return sb.substring(0, f.mMainTextCount);
    }

    /**
     * Finds the run holding cp by advancing while the next run starts at or before cp, then reads
     * that run's unsigned-short format index from mCharData and tests BOLD in the format it
     * selects. With run starts 0 and 6, cp 5 gives run 0 and cp 6 gives run 1. The position is set
     * on every call, so calls don't depend on each other.
     */
    private static boolean isBold(WordToGoFile f, int cp) throws Exception {
        int run = 0;
        while (run + 1 < f.mCharOffsets.size() && f.mCharOffsets.elementAt(run + 1) <= cp) run++;
        f.mCharData.setPosition(run * WordToGoFile.CHAR_DATA_SIZE);
        return (f.mCharFormats[f.mCharData.readUnsignedShort()].flags & CharFormat.BOLD) != 0;
    }

    @Test
    public void opensDocxWithTextAndBold() throws Exception {
        File file = tmp.newFile("in.docx");
        try (XWPFDocument doc = new XWPFDocument()) {
            XWPFParagraph p = doc.createParagraph();
            p.createRun().setText("Hello ");
            p.createRun().setBold(true);
            p.getRuns().get(1).setText("World");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            doc.write(bytes);
            // The engine opens the archive StoredZip writes, not POI's bytes directly.
            StoredZip.write(bytes.toByteArray(), file);
        }
        WordToGoFile f = engine.openDocument(file.getPath(), null, progress);
        // The run boundary falls at offset 6, after "Hello ", so offset 0 reads plain and offset 6
        // bold.
        assertEquals("Hello World\r", text(f));
        assertFalse(isBold(f, 0));
        assertTrue(isBold(f, 6));
        engine.closeDocument();
    }

    @Test
    public void opensDocxWithAChartThatHasNoRelationshipPart() throws Exception {
        File file = tmp.newFile("chart.docx");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (XWPFDocument doc = new XWPFDocument()) {
            doc.createParagraph().createRun().setText("Sales");
            doc.createChart(); // no data, so no word/charts/_rels/chart1.xml.rels
            // the app styles charts from the document's theme
            PackagePart theme = doc.getPackage().createPart(PackagingURIHelper.createPartName("/word/theme/theme1.xml"),
                    XWPFRelation.THEME.getContentType());
            try (OutputStream out = theme.getOutputStream()) {
                out.write(ThemePartTest.THEME.getBytes(StandardCharsets.UTF_8));
            }
            // The theme part is only created above, so the document part needs this relationship
            // to reach it.
            doc.getPackagePart().addRelationship(theme.getPartName(), TargetMode.INTERNAL, XWPFRelation.THEME.getRelation());
            doc.write(bytes);
        }
        StoredZip.write(bytes.toByteArray(), file);
        WordToGoFile f = engine.openDocument(file.getPath(), null, progress);
        assertTrue(text(f).startsWith("Sales\r"));
        // The chart must load even though it has no relationship part.
        assertNotNull(engine.getChart(0));
        engine.closeDocument();
    }

    /** A .docx whose document part has no relationships yet; opening it adds the font table and numbering parts. */
    @Test
    public void partsAddedToASelfClosedRelationshipPartGoInsideItsRoot() throws Exception {
        File file = tmp.newFile("norels.docx"), saved = new File(tmp.getRoot(), "saved.docx");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (XWPFDocument doc = new XWPFDocument()) {
            doc.createParagraph();
            doc.createStyles(); // gives the document part a relationship part
            doc.write(bytes);
        }
        // Only the document's relationship part is replaced, by a self-closed empty Relationships
        // root; every other entry passes through unchanged.
        StoredZip.write(new ByteArrayInputStream(bytes.toByteArray()), file, (name, data) -> !name.equals("word/_rels/document.xml.rels") ? data
                : ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
                + "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"/>").getBytes(StandardCharsets.UTF_8));
        engine.openDocument(file.getPath(), null, progress);
        SaveChangeLog journal = journalTyping(0, "Typed");
        // The journal is read by path during the save, so it stays open until saveDocumentAs
        // returns.
        engine.saveDocumentAs(saved.getPath(), journal.getFilePath(), progress);
        journal.close();
        engine.closeDocument();
        try (ZipFile zip = new ZipFile(saved)) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(zip.getInputStream(zip.getEntry("word/_rels/document.xml.rels"))).getDocumentElement();
            // getElementsByTagName counts only elements inside the root, so 2 shows both added
            // relationships landed inside it rather than after the self-closed tag.
            assertEquals(2, root.getElementsByTagName("Relationship").getLength());
        }
        // Reopening shows the text journaled at offset 0 of the empty paragraph reached the saved
        // file.
        assertEquals("Typed\r", text(engine.openDocument(saved.getPath(), null, progress)));
        engine.closeDocument();
    }

    /** Names are written as UTF-8 with the flag that says so, so other programs and the app read them back alike. */
    @Test
    public void aNameBeyondAsciiIsStoredAsGiven() throws Exception {
        File out = new File(tmp.getRoot(), "out.zip");
        // addFiles writes out.zip with an extra PNG entry whose name goes beyond ASCII.
        ThemePartTest.zip(tmp.newFile("in.zip"), "a.xml", "<a/>").addFiles(new String[] {"word/media/bild_\u00e4.png"},
                new InputStream[] {new ByteArrayInputStream(new byte[] {1, 2})}, out.getPath(), null);
        // IBM437 is ZipFile's fallback for names without the UTF-8 flag; finding the name anyway
        // shows the flag is set, since flagged names are decoded as UTF-8.
        try (ZipFile zip = new ZipFile(out, Charset.forName("IBM437"))) {
            assertNotNull(zip.getEntry("word/media/bild_\u00e4.png"));
        }
        // The app's own reader must find the same name.
        ZipArchive reread = new ZipArchive();
        reread.open(out.getPath());
        assertNotNull(reread.getEntry("word/media/bild_\u00e4.png"));
    }

    /** A .doc from the app's own new-document path, with a bold text added by POI. */
    private File makeDoc(String password) throws Exception {
        return Docs.doc(tmp.newFile(), "Hello World", true, password);
    }

    @Test
    public void opensDocWithTextAndBold() throws Exception {
        WordToGoFile f = engine.openDocument(makeDoc(null).getPath(), null, progress);
        assertEquals("Hello World\r", text(f));
        // All of the inserted text is bold, so offset 0 falls in a bold run.
        assertTrue(isBold(f, 0));
        engine.closeDocument();
    }

    /** The new .doc's style sheet has 10-byte style bases; the Comment Text style is appended to it. */
    @Test
    public void aNewDocsStyleRecordsFillItsStyleSheet() throws Exception {
        File created = new File(tmp.getRoot(), "styles.doc");
        new WordEngine().createDocument(created.getPath(), 2, progress);
        try (HWPFDocument doc = new HWPFDocument(new FileInputStream(created))) {
            byte[] table = doc.getTableStream();
            // The style sheet starts with a 2-byte STSHI length followed by the style count, read
            // two bytes later.
            int start = doc.getFileInformationBlock().getFcStshf();
            int count = LittleEndian.getUShort(table, start + 2);
            int end = start + 2 + LittleEndian.getUShort(table, start); // past the STSHI
            // Each STD is a 2-byte length followed by that many bytes. For example, start 100 and
            // STSHI length 18 give end 120, and STDs of 30 and 40 bytes add 32 and 42 to reach
            // 194, so lcbStshf must be 94; a record sized wrongly moves end off that value.
            for (int i = 0; i < count; i++) {
                end += 2 + LittleEndian.getUShort(table, end); // each STD behind its length
            }
            assertEquals(doc.getFileInformationBlock().getLcbStshf(), end - start);
            // The last index holds Comment Text, showing it was appended after the existing
            // styles.
            assertEquals("Comment Text", doc.getStyleSheet().getStyleDescription(count - 1).getName());
        }
    }

    /** One typed text change journaled as the model journals it. */
    private static SaveChangeLog journalTyping(int offset, String typed) throws Exception {
        SaveChangeLog journal = new SaveChangeLog();
        journal.open();
        TextSaveChange change = new TextSaveChange();
        // Inserts typed at offset; offset 11 in the password test puts "!" right after "Hello
        // World".
        change.addText(0, offset, typed.toCharArray());
        Vector changes = new Vector();
        changes.addElement(change);
        // The journal is left open, because callers pass getFilePath() to the engine and close it
        // only after saving.
        journal.writeChangesToLog(changes);
        return journal;
    }

    @Test
    public void passwordProtectedDocOpensOnlyWithItsPasswordAndStaysProtectedWhenSaved() throws Exception {
        String path = makeDoc("secret").getPath();
        assertEquals("Hello World\r", text(engine.openDocument(path, "secret", progress)));
        SaveChangeLog journal = journalTyping(11, "!");
        // The document is saved in place, then reopened three ways.
        engine.saveDocument(journal.getFilePath(), progress);
        journal.close();
        engine.closeDocument();
        try {
            // Without a password the exception reports isInvalidPassword false, while a wrong
            // password reports true, which separates asking for a password from rejecting one.
            engine.openDocument(path, null, progress);
            fail();
        } catch (PasswordProtectedException e) {
            assertFalse(e.isInvalidPassword());
        }
        try {
            engine.openDocument(path, "wrong", progress);
            fail();
        } catch (PasswordProtectedException e) {
            assertTrue(e.isInvalidPassword());
        }
        // The "!" after the original text, read back through the same password, shows saveDocument
        // rewrote the file still encrypted.
        assertEquals("Hello World!\r", text(engine.openDocument(path, "secret", progress)));
        engine.closeDocument();
    }

    /**
     * Writes raw bytes to a fresh file and expects openDocument to throw DocsToGoException with
     * the given string resource id; fail() fires if the file opens.
     */
    private void assertRefused(byte[] content, int message) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), content);
        try {
            engine.openDocument(file.getPath(), null, progress);
            fail();
        } catch (DocsToGoException e) {
            assertEquals(message, e.getResourceId());
        }
    }

    @Test
    public void otherFormatsAreRefusedWithTheirMessages() throws Exception {
        assertRefused("{\\rtf1 x}".getBytes(), R.string.STR_UNSUPPORTED_FORMAT_RTF);
        assertRefused("<?xml version=\"1.0\"?><?mso-application progid=\"Word.Document\"?>".getBytes(),
                R.string.STR_UNSUPPORTED_FORMAT_WORD_XML);
        assertRefused("<html><body>x</body></html>".getBytes(), R.string.STR_UNSUPPORTED_FORMAT_HTML);
        assertRefused("%PDF-1.4".getBytes(), R.string.STR_UNSUPPORTED_FORMAT_PDF);
        assertRefused("plain words\r\n".getBytes(), R.string.STR_UNSUPPORTED_FORMAT_TEXT);
        // Bytes of none of the kinds above expect the generic other-format message.
        assertRefused(new byte[] {1, 2, 3, 4, 5}, R.string.STR_UNSUPPORTED_FORMAT_WORD_OTHER);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        try (POIFSFileSystem fs = new POIFSFileSystem()) { // an encrypted .docx package
            // An OLE2 container holding EncryptionInfo and EncryptedPackage streams must be
            // refused with the encrypted-XML message rather than read as a .doc.
            fs.createDocument(new ByteArrayInputStream(new byte[64]), "EncryptionInfo");
            fs.createDocument(new ByteArrayInputStream(new byte[64]), "EncryptedPackage");
            fs.writeFilesystem(encrypted);
        }
        assertRefused(encrypted.toByteArray(), R.string.STR_PASSWORD_UNSUPPORTED_XML);
    }

    /** New document, a journaled text change, Save As (the new file is dropped on close), reopened. */
    private void assertNewDocumentSavesJournaledText(int format, String name) throws Exception {
        File created = tmp.newFile(), saved = new File(tmp.getRoot(), name);
        // A new document's main text is a single paragraph mark.
        assertEquals("\r", text(engine.createDocument(created.getPath(), format, progress)));
        SaveChangeLog journal = journalTyping(0, "Typed");
        engine.saveDocumentAs(saved.getPath(), journal.getFilePath(), progress);
        journal.close();
        engine.closeDocument();
        // After Save As and close, the file createDocument made no longer exists, so only the
        // saved copy remains.
        assertFalse(created.exists());
        WordToGoFile f = engine.openDocument(saved.getPath(), null, progress);
        assertEquals("Typed\r", text(f));
        // Journaled text carries no bold, so offset 0 reads a plain format.
        assertFalse(isBold(f, 0));
        engine.closeDocument();
    }

    @Test
    public void newDocAndDocxSaveAJournaledTextChange() throws Exception {
        // Format code 2 is paired with a .doc name and 1 with a .docx name.
        assertNewDocumentSavesJournaledText(2, "new.doc");
        assertNewDocumentSavesJournaledText(1, "new.docx");
    }
}

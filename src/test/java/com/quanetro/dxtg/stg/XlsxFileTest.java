package com.quanetro.dxtg.stg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.DocsToGoException;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.ModelStatusCallback;
import com.quanetro.dxtg.common.android.AndroidCanvas;
import com.quanetro.dxtg.common.android.ToGoActivity;
import com.quanetro.dxtg.stg.recalc.RecalcStatusCallback;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Excel 2007 (.xlsx) files through the sheet's ActionManager: new, edit, save, reopen, open. */
@RunWith(RobolectricTestRunner.class)
public class XlsxFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The screen's side of the ActionManager: entry field, messages and completions. */
    static final class Screen extends ResourceManager
            implements ModelStatusCallback, RecalcStatusCallback, ActiveCellCallback {
        final StringBuffer entry = new StringBuffer();
        final LinkedBlockingQueue<Object> done = new LinkedBlockingQueue<>();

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

        Object await() throws InterruptedException {
            Object r = done.poll(60, TimeUnit.SECONDS);
            assertTrue("no completion", r != null);
            return r;
        }
    }

    private final Screen screen = new Screen();
    private ActionManager am;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ToGoActivity.context = activity;
        SheetToGo.mResources = activity.getResources();
        Locale.loadStrings(activity.getResources());
        Locale.loadLocaleBasedDefaults(0);
        am = new ActionManager(new ListenerManager(), screen, screen, screen, screen);
        am.createView(new AndroidCanvas(480, 640), 1200, 1f, false);
        am.setExtent(480, 640);
    }

    private void open(File f) throws Exception {
        am.openDocument(f.getPath(), false, null);
        assertEquals("ok", screen.await());
    }

    /** Editing is refused (message 9) while the calc chain is built after opening: retry. */
    private void edit() throws InterruptedException {
        am.enableEditing(true);
        for (int i = 0; i < 500 && am.getMode() != 4; i++) {
            Thread.sleep(20);
            am.enableEditing(true);
        }
        screen.done.removeIf("message 9"::equals);
    }

    private void enter(int row, int col, String text) {
        am.gotoCell(row, col, false);
        screen.entry.setLength(0);
        screen.entry.append(text);
        assertTrue(am.commitCellEntryField());
    }

    private String cell(int row, int col) {
        am.gotoCell(row, col, false);
        return am.getActiveCellContents();
    }

    /** Saves (to path, or in place if null), retrying while a recalculation refuses it (message 10). */
    private void save(String path) throws Exception {
        Object saved;
        do {
            Thread.sleep(20);
            if (path == null) am.saveDocument(); else am.saveDocumentAs(path);
            saved = screen.await();
        } while ("message 10".equals(saved));
        assertEquals("ok", saved);
        am.closeDocument();
    }

    /** The archive re-packed with stored entries: the app's ZipArchive reads no data descriptors. */
    private File stored(File f) throws Exception {
        File out = new File(f.getPath() + ".xlsx");
        try (ZipFile in = new ZipFile(f); ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                byte[] data = in.getInputStream(e).readAllBytes();
                CRC32 crc = new CRC32();
                crc.update(data);
                ZipEntry s = new ZipEntry(e.getName());
                s.setMethod(ZipEntry.STORED);
                s.setSize(data.length);
                s.setCrc(crc.getValue());
                zos.putNextEntry(s);
                zos.write(data);
            }
        }
        return out;
    }

    @Test
    public void newWorkbookSavedAndReopened() throws Exception {
        File out = new File(tmp.getRoot(), "out.xlsx");
        am.createDocument(new File(tmp.getRoot(), "new.xlsx").getPath(), 11, false);
        assertEquals("ok", screen.await());
        edit();
        enter(0, 0, "12");
        enter(0, 1, "text");
        enter(1, 0, "=A1*2");
        save(out.getPath());

        open(out);
        assertEquals("12", cell(0, 0));
        assertEquals("text", cell(0, 1));
        assertEquals("24", cell(1, 0));
        assertEquals("=A1*2", am.getActiveCellFormula());
    }

    @Test
    public void opensWorkbookWithSheetsSharedStringCommentAndChart() throws Exception {
        File f = new File(tmp.getRoot(), "poi.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream os = new FileOutputStream(f)) {
            wb.getStylesSource().ensureThemesTable(); // a chart reads the theme; Excel always writes one
            XSSFSheet one = wb.createSheet("One");
            one.createRow(0).createCell(0).setCellValue("shared");
            one.getRow(0).createCell(1).setCellValue(3.5);
            XSSFDrawing drawing = one.createDrawingPatriarch();
            XSSFChart chart = drawing.createChart(drawing.createAnchor(0, 0, 0, 0, 3, 0, 8, 10));
            XDDFChartData bars = chart.createData(ChartTypes.BAR,
                    chart.createCategoryAxis(AxisPosition.BOTTOM), chart.createValueAxis(AxisPosition.LEFT));
            bars.addSeries(XDDFDataSourcesFactory.fromStringCellRange(one, new CellRangeAddress(0, 0, 0, 0)),
                    XDDFDataSourcesFactory.fromNumericCellRange(one, new CellRangeAddress(0, 0, 1, 1)));
            chart.plot(bars);
            XSSFSheet two = wb.createSheet("Two");
            two.createRow(2).createCell(1).setCellValue("shared");
            Drawing<?> d = two.createDrawingPatriarch();
            ClientAnchor a = wb.getCreationHelper().createClientAnchor();
            a.setCol1(1); a.setRow1(2); a.setCol2(3); a.setRow2(5);
            Comment c = d.createCellComment(a);
            c.setString(wb.getCreationHelper().createRichTextString("a note"));
            c.setAuthor("me");
            two.getRow(2).getCell(1).setCellComment(c);
            wb.write(os);
        }
        File xlsx = stored(f);
        for (int pass = 0; pass < 2; pass++) { // as written, then after an edit saved in place
            open(xlsx);
            am.setActiveSheetIndex(0);
            assertEquals(2, am.getSheetCount());
            assertEquals("Two", am.getSheetName(1));
            assertEquals("shared", cell(0, 0));
            assertEquals("3.5", cell(0, 1));
            assertEquals(1, am.getSheetCharts(0).size());
            am.setActiveSheetIndex(1);
            assertEquals("shared", cell(2, 1));
            assertTrue(am.doesActiveCellHaveComment());
            assertTrue(am.getActiveCellComment().contains("a note"));
            if (pass == 0) {
                edit();
                enter(4, 0, "shared");
                save(null);
            }
        }
        assertEquals("shared", cell(4, 0));
    }

    @Test
    public void protectedWorkbookIsRefused() throws Exception {
        File f = new File(tmp.getRoot(), "locked.xlsx");
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            Encryptor enc = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
            enc.confirmPassword("secret");
            try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream os = enc.getDataStream(fs)) {
                wb.createSheet("S").createRow(0).createCell(0).setCellValue(1);
                wb.write(os);
            }
            try (OutputStream os = new FileOutputStream(f)) { fs.writeFilesystem(os); }
        }
        am.openDocument(f.getPath(), false, null);
        Object r = screen.await();
        assertEquals(R.string.STR_PASSWORD_UNSUPPORTED_XML, ((DocsToGoException) r).getResourceId());
    }
}

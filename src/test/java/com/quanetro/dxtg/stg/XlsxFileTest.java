/*
 * Drives .xlsx workbooks through ActionManager and a SheetSession: creating, editing, saving in
 * place and reopening. It also opens files written by POI, some rewritten entry by entry through
 * StoredZip.write into shapes that other writers produce. Those shapes are absolute relationship
 * targets, a namespace declared only on each sheet element, and chart references with no cached
 * values. Further checks cover saved entry timestamps and the refusal of an agile-encrypted
 * package. Each open waits for its completion through the shared await queue.
 */
package com.quanetro.dxtg.stg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.DocsToGoException;
import com.quanetro.dxtg.common.StoredZip;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.xml.parsers.DocumentBuilderFactory;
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
import org.robolectric.RobolectricTestRunner;

/** Excel 2007 (.xlsx) files through the sheet's ActionManager: new, edit, save, reopen, open. */
@RunWith(RobolectricTestRunner.class)
public class XlsxFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private SheetSession screen;
    private ActionManager am;

    @Before
    public void setUp() {
        screen = new SheetSession();
        am = screen.am;
    }

    /**
     * Fails the test unless the open completes with "ok".
     */
    private void open(File f) throws Exception {
        am.openDocument(f.getPath(), false, null);
        assertEquals("ok", screen.await());
    }

    @Test
    public void newWorkbookSavedAndReopened() throws Exception {
        File out = new File(tmp.getRoot(), "out.xlsx");
        am.createDocument(new File(tmp.getRoot(), "new.xlsx").getPath(), 11, false);
        assertEquals("ok", screen.await());
        screen.edit();
        screen.type(0, 0, "12");
        screen.type(0, 1, "text");
        screen.type(1, 0, "=A1*2");
        // Saving to another path also closes the document, so the file is reopened to check it.
        screen.save(out.getPath());

        open(out);
        assertEquals("12", screen.cell(0, 0));
        assertEquals("text", screen.cell(0, 1));
        assertEquals("24", screen.cell(1, 0));
        // The active cell is still A2 from the last cell call, so this reads the formula with its
        // leading equals sign.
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
            // Anchors the chart from column 3, row 0 to column 8, row 10, clear of the data in
            // A1:B1.
            XSSFChart chart = drawing.createChart(drawing.createAnchor(0, 0, 0, 0, 3, 0, 8, 10));
            XDDFChartData bars = chart.createData(ChartTypes.BAR,
                    chart.createCategoryAxis(AxisPosition.BOTTOM), chart.createValueAxis(AxisPosition.LEFT));
            // One series: its category is A1 and its value is B1.
            bars.addSeries(XDDFDataSourcesFactory.fromStringCellRange(one, new CellRangeAddress(0, 0, 0, 0)),
                    XDDFDataSourcesFactory.fromNumericCellRange(one, new CellRangeAddress(0, 0, 1, 1)));
            chart.plot(bars);
            XSSFSheet two = wb.createSheet("Two");
            two.createRow(2).createCell(1).setCellValue("shared");
            Drawing<?> d = two.createDrawingPatriarch();
            ClientAnchor a = wb.getCreationHelper().createClientAnchor();
            a.setCol1(1); a.setRow1(2); a.setCol2(3); a.setRow2(5);
            // The comment box spans B3 to D6, and the comment is then attached to cell B3.
            Comment c = d.createCellComment(a);
            c.setString(wb.getCreationHelper().createRichTextString("a note"));
            c.setAuthor("me");
            two.getRow(2).getCell(1).setCellComment(c);
            wb.write(os);
        }
        File xlsx = new File(f.getPath() + ".xlsx");
        // The rewritten copy is the file both passes open; the POI original is not used again.
        StoredZip.write(java.nio.file.Files.readAllBytes(f.toPath()), xlsx);
        for (int pass = 0; pass < 2; pass++) { // as written, then after an edit saved in place
            open(xlsx);
            // The second pass reopens a file saved while sheet Two was active, so it selects sheet
            // 0 before checking.
            am.setActiveSheetIndex(0);
            assertEquals(2, am.getSheetCount());
            assertEquals("Two", am.getSheetName(1));
            assertEquals("shared", screen.cell(0, 0));
            assertEquals("3.5", screen.cell(0, 1));
            assertEquals(1, am.getSheetCharts(0).size());
            am.setActiveSheetIndex(1);
            assertEquals("shared", screen.cell(2, 1));
            // Asked of B3, the active cell after cell(2, 1).
            assertTrue(am.doesActiveCellHaveComment());
            assertTrue(am.getActiveCellComment().contains("a note"));
            if (pass == 0) {
                screen.edit();
                screen.type(4, 0, "shared");
                // Saves in place and closes, so the second pass reopens the edited file.
                screen.save(null);
            }
        }
        // After the loop, sheet Two is active, so this checks that the typed text survived the
        // in-place save.
        assertEquals("shared", screen.cell(4, 0));
    }

    @Test
    public void absoluteTargetsOpenAndSaveWellFormed() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            wb.createSheet("S").createRow(0).createCell(0).setCellValue("x");
            wb.createSheet("T");
            wb.write(bytes);
        }
        // as openpyxl writes them: absolute targets, xmlns:r only on each <sheet>
        File f = new File(tmp.getRoot(), "abs.xlsx");
        // The relationships namespace declaration, including its leading space, to move from the
        // workbook root onto each sheet element.
        String r = " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"";
        StoredZip.write(new ByteArrayInputStream(bytes.toByteArray()), f, (name, data) -> {
            String x = new String(data);
            // Prefixes every relationship target with /xl/, making the targets absolute.
            if (name.equals("xl/_rels/workbook.xml.rels")) x = x.replace("Target=\"", "Target=\"/xl/");
            // Removes the declaration from the workbook root and adds it to each sheet element
            // instead.
            if (name.equals("xl/workbook.xml")) x = x.replace(r, "").replace("<sheet ", "<sheet" + r + " ");
            return x.getBytes();
        });
        open(f);
        assertEquals("x", screen.cell(0, 0));
        am.insertComment("a note", "me"); // the sheet's root lacks xmlns:r too
        screen.edit();
        screen.type(1, 0, "y");
        // Deletes sheet T, the second sheet.
        am.deleteSheet(1); // its relationship goes with it
        screen.save(null);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // A namespace-aware parse fails on an undeclared prefix, so parsing each part shows the
        // saved XML is well formed.
        factory.setNamespaceAware(true);
        try (ZipFile zip = new ZipFile(f)) {
            for (String part : new String[] { "xl/workbook.xml", "xl/worksheets/sheet1.xml" })
                factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry(part)));
            // The deleted sheet's relationship must be gone from the saved workbook relationships.
            assertFalse(new String(zip.getInputStream(zip.getEntry("xl/_rels/workbook.xml.rels")).readAllBytes()).contains("sheet2"));
        }
    }

    @Test
    public void aPieChartWithoutCachedValuesOpens() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            wb.getStylesSource().ensureThemesTable();
            XSSFSheet sheet = wb.createSheet("S");
            sheet.createRow(0).createCell(0).setCellValue("a");
            sheet.getRow(0).createCell(1).setCellValue(2);
            XSSFDrawing drawing = sheet.createDrawingPatriarch();
            XSSFChart chart = drawing.createChart(drawing.createAnchor(0, 0, 0, 0, 3, 0, 8, 10));
            // A pie chart has no axes, so both axis arguments are null.
            XDDFChartData pie = chart.createData(ChartTypes.PIE, null, null);
            pie.setVaryColors(true);
            pie.addSeries(XDDFDataSourcesFactory.fromStringCellRange(sheet, new CellRangeAddress(0, 0, 0, 0)),
                    XDDFDataSourcesFactory.fromNumericCellRange(sheet, new CellRangeAddress(0, 0, 1, 1)));
            chart.plot(pie);
            wb.write(bytes);
        }
        // as openpyxl writes charts: references without cached values
        File f = new File(tmp.getRoot(), "pie.xlsx");
        // Leaves every other entry untouched and strips each numCache and strCache element from
        // chart parts, keeping only the cell references.
        StoredZip.write(new ByteArrayInputStream(bytes.toByteArray()), f, (name, data) -> !name.startsWith("xl/charts/") ? data
                : new String(data).replaceAll("<c:(num|str)Cache>.*?</c:(num|str)Cache>", "").getBytes());
        open(f);
        assertEquals("a", screen.cell(0, 0));
        assertEquals(1, am.getSheetCharts(0).size());
    }

    @Test
    public void savedEntriesAreDatedNow() throws Exception {
        File out = new File(tmp.getRoot(), "dated.xlsx");
        am.createDocument(new File(tmp.getRoot(), "new.xlsx").getPath(), 11, false);
        assertEquals("ok", screen.await());
        screen.edit();
        screen.type(0, 0, "1");
        screen.save(out.getPath());
        try (ZipFile zip = new ZipFile(out)) {
            for (ZipEntry e : Collections.list(zip.entries()))
                assertTrue(e.getName(), Math.abs(e.getTime() - System.currentTimeMillis()) < 3600000);
        }
    }

    @Test
    public void protectedWorkbookIsRefused() throws Exception {
        File f = new File(tmp.getRoot(), "locked.xlsx");
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            // Sets up agile encryption with a password, as opposed to the binary RC4 used for
            // .xls.
            Encryptor enc = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
            enc.confirmPassword("secret");
            try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream os = enc.getDataStream(fs)) {
                wb.createSheet("S").createRow(0).createCell(0).setCellValue(1);
                wb.write(os);
            }
            // The inner try closes the encrypting stream first, which finishes the encrypted
            // package before the container is written to the file.
            try (OutputStream os = new FileOutputStream(f)) { fs.writeFilesystem(os); }
        }
        am.openDocument(f.getPath(), false, null);
        Object r = screen.await();
        // The open completes with a DocsToGoException whose resource id names unsupported
        // password-protected XML, not with a password prompt.
        assertEquals(R.string.STR_PASSWORD_UNSUPPORTED_XML, ((DocsToGoException) r).getResourceId());
    }
}

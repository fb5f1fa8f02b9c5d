/*
 * Drives .xls workbooks through ActionManager and a SheetSession, which reports each open or save
 * completion through await. The files are then checked both by reopening them in the app and by
 * reading them independently with Apache POI. Files written by POI stand in for another program's
 * output. One of them is RC4-encrypted to check password handling. The last test checks that a
 * conditional format's range survives row and column insertions that fall just outside it.
 */
package com.quanetro.dxtg.stg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanetro.dxtg.common.PasswordProtectedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.poi.hssf.record.FilePassRecord;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.ComparisonOperator;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Excel 97 (.xls) files: new, save, reopen, password, and files written by another program. */
@RunWith(RobolectricTestRunner.class)
public class Excel97FilesTest {
    /**
     * Gives each test a fresh directory for the files it writes and reopens.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private SheetSession screen;
    private ActionManager am;

    @Before
    public void setUp() {
        screen = new SheetSession();
        am = screen.am;
    }

    /**
     * Returns "ok", the Throwable passed to a completion, or a queued message string, whichever
     * SheetSession records next.
     */
    private Object await() throws InterruptedException {
        return screen.await();
    }

    /**
     * The second argument is false for a normal open; the password is null when none is given.
     */
    private void open(File f, String password) {
        am.openDocument(f.getPath(), false, password);
    }

    /**
     * null saves in place. SheetSession.save also waits out recalculation refusals and closes the
     * document.
     */
    private void saveAs(File f) throws InterruptedException {
        screen.save(f == null ? null : f.getPath());
    }

    @Test
    public void newWorkbookKeepsValuesNoteAndAddedSheetAfterSaveAsAndReopen() throws Exception {
        am.createDocument(new File(tmp.getRoot(), "untitled.xls").getPath(), 12, false);
        assertEquals("ok", await());
        // A new workbook starts with three sheets, so the added sheet makes four after reopening.
        assertEquals(3, am.getSheetCount());
        screen.edit();
        screen.type(0, 0, "Total");
        screen.type(1, 0, "12.5");
        screen.type(2, 0, "=A2*2");
        am.gotoCell(1, 0, false);
        // Puts the note on A2, the active cell after gotoCell(1, 0); reopening checks both its
        // text and its author.
        am.insertComment("Checked", "Ann");
        am.insertSheet("Extra", 2);
        // The file check below finds the text typed here in the sheet named Extra.
        am.setActiveSheetIndex(3);
        screen.type(4, 1, "new sheet");
        File f = new File(tmp.getRoot(), "book.xls");
        saveAs(f);

        open(f, null);
        assertEquals("ok", await());
        assertEquals(4, am.getSheetCount());
        // The active sheet index survives the save and reopen.
        assertEquals(3, am.getActiveSheetIndex());
        assertEquals("new sheet", screen.cell(4, 1));
        am.setActiveSheetIndex(0);
        assertEquals("Total", screen.cell(0, 0));
        assertEquals("12.5", screen.cell(1, 0));
        // The formula =A2*2 evaluates to 12.5 * 2 = 25.
        assertEquals("25", screen.cell(2, 0));
        am.gotoCell(1, 0, false);
        assertEquals("Checked", am.getActiveCellComment());
        // Reading the file with POI confirms that the saved bytes, not just the app's own reader,
        // hold the edits.
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(f))) {
            assertEquals(am.getSheetName(2), wb.getSheetName(2));
            assertEquals("new sheet", wb.getSheet("Extra").getRow(4).getCell(1).getStringCellValue());
            // POI reports the formula without its leading equals sign.
            assertEquals("A2*2", wb.getSheetAt(0).getRow(2).getCell(0).getCellFormula());
            Comment note = wb.getSheetAt(0).getCellComment(new CellAddress(1, 0));
            assertEquals("Checked", note.getString().getString());
            assertEquals("Ann", note.getAuthor());
        }
    }

    /**
     * Writes a two-sheet workbook with the same text on both sheets, a number, and a formula B1+4.
     * When a password is given, the workbook is also encrypted.
     */
    private File poiWorkbook(String name, String password) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
            Sheet first = wb.createSheet("First");
            first.createRow(0).createCell(0).setCellValue("shared");
            first.getRow(0).createCell(1).setCellValue(3);
            first.getRow(0).createCell(2).setCellFormula("B1+4");
            wb.createSheet("Second").createRow(2).createCell(1).setCellValue("shared");
            // Inserts an RC4 FilePassRecord after the first workbook record. With a password set,
            // POI then encrypts the stream as that record says.
            if (password != null) // RC4 as Excel 97-2003 writes it (POI's default is CryptoAPI)
                wb.getInternalWorkbook().getWorkbookRecordList().add(1, new FilePassRecord(EncryptionMode.binaryRC4));
            // POI keeps this password per thread, so the finally block clears it after writing;
            // otherwise later reads and writes on this thread would also be encrypted.
            Biff8EncryptionKey.setCurrentUserPassword(password);
            try {
                wb.write(out);
            } finally {
                Biff8EncryptionKey.setCurrentUserPassword(null);
            }
        }
        return f;
    }

    @Test
    public void readsSheetsStringsNumbersAndFormulasWrittenByAnotherProgram() throws Exception {
        File f = poiWorkbook("poi.xls", null);
        open(f, null);
        assertEquals("ok", await());
        assertEquals(2, am.getSheetCount());
        assertEquals("Second", am.getSheetName(1));
        assertEquals("shared", screen.cell(0, 0));
        assertEquals("3", screen.cell(0, 1));
        // shown polls until recalculation produces 3 + 4 = 7.
        assertEquals("7", screen.shown(0, 2, "7")); // recalculated: the writer stored no result
        am.setActiveSheetIndex(1);
        assertEquals("shared", screen.cell(2, 1));
        screen.edit();
        screen.type(3, 1, "added");
        saveAs(null);
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(f))) {
            assertEquals("added", wb.getSheet("Second").getRow(3).getCell(1).getStringCellValue());
            // After the in-place save, the formula cell holds the computed 7 as its stored value.
            assertEquals(7, wb.getSheet("First").getRow(0).getCell(2).getNumericCellValue(), 0);
        }
    }

    @Test
    public void encryptedWorkbookOpensOnlyWithItsPasswordAndStaysEncryptedOnSave() throws Exception {
        File f = poiWorkbook("secret.xls", "pass");
        open(f, null);
        // Without a password, the open completes with a PasswordProtectedException. A wrong
        // password gives the same exception with isInvalidPassword set.
        assertTrue(await() instanceof PasswordProtectedException);
        open(f, "wrong");
        assertTrue(((PasswordProtectedException) await()).isInvalidPassword());
        open(f, "pass");
        assertEquals("ok", await());
        assertEquals("3", screen.cell(0, 1));
        screen.edit();
        screen.type(5, 5, "more");
        saveAs(null);
        // POI can only read the saved file with the password set, which shows that saving kept the
        // encryption.
        Biff8EncryptionKey.setCurrentUserPassword("pass");
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(f))) {
            assertEquals("more", wb.getSheet("First").getRow(5).getCell(5).getStringCellValue());
        } finally {
            Biff8EncryptionKey.setCurrentUserPassword(null);
        }
    }

    @Test
    public void conditionalFormatKeepsItsRangeWhenRowsAndColumnsAreInsertedJustPastIt() throws Exception {
        File f = new File(tmp.getRoot(), "cf.xls");
        try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
            Sheet first = wb.createSheet("First");
            // Values go in column C, outside the formatted range A1:B3.
            for (int r = 0; r < 5; r++)
                first.createRow(r).createCell(2).setCellValue(r);
            SheetConditionalFormatting cf = first.getSheetConditionalFormatting();
            cf.addConditionalFormatting(new CellRangeAddress[] {CellRangeAddress.valueOf("A1:B3")},
                    cf.createConditionalFormattingRule(ComparisonOperator.GT, "1"));
            wb.write(out);
        }
        open(f, null);
        assertEquals("ok", await());
        screen.edit();
        am.gotoCell(3, 0, false);
        // Inserts a row at row index 3, just below row 3, the last row of A1:B3.
        am.insertRows();
        am.gotoCell(0, 2, false);
        // Inserts a column at column C, just right of B, the last column of the range. Neither
        // insertion touches A1:B3, so the range must stay as it was.
        am.insertColumns();
        saveAs(null);
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(f))) {
            SheetConditionalFormatting cf = wb.getSheetAt(0).getSheetConditionalFormatting();
            assertEquals("A1:B3", cf.getConditionalFormattingAt(0).getFormattingRanges()[0].formatAsString());
        }
    }
}

package com.quanetro.dxtg.stg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.ModelStatusCallback;
import com.quanetro.dxtg.common.PasswordProtectedException;
import com.quanetro.dxtg.common.android.AndroidCanvas;
import com.quanetro.dxtg.common.android.ToGoActivity;
import com.quanetro.dxtg.common.numberformat.CommonLocale;
import com.quanetro.dxtg.stg.recalc.RecalcStatusCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.poi.hssf.record.FilePassRecord;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellAddress;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Excel 97 (.xls) files: new, save, reopen, password, and files written by another program. */
@RunWith(RobolectricTestRunner.class)
public class Excel97FilesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final LinkedBlockingQueue<Object> done = new LinkedBlockingQueue<>();
    private final StringBuffer entry = new StringBuffer();
    private ActionManager am;
    private volatile boolean refused;

    @Before
    public void setUp() {
        ToGoActivity.context = Robolectric.buildActivity(Activity.class).create().get();
        SheetToGo.mResources = ToGoActivity.context.getResources();
        Locale.loadStrings(SheetToGo.mResources);
        Locale.loadLocaleBasedDefaults(CommonLocale.LOCALE_EN_US);
        am = new ActionManager(new ListenerManager(), new ResourceManager() {
            public void displayMessageLater(int id) { refused = id == MESSAGE_CANNOT_SAVE_DURING_RECALC; }
            public int displayCustomMessage(int icon, String title, String message, int buttons) { return BUTTON_OKAY; }
            public void displayCustomMessageLater(int icon, String title, String message, int buttons) {}
            public String loadString(int id) { return ""; }
        }, new ModelStatusCallback() {
            public void onOpenCompletion(Throwable t) { done.add(t == null ? "ok" : t); }
            public void onSaveCompletion(Throwable t) { done.add(t == null ? "ok" : t); }
            public void onModelProgress() {}
        }, new RecalcStatusCallback() {
            public boolean updateRecalcStatus(int status, float pct) { return false; }
            public void passException(Throwable e) { done.add(e); }
        }, new ActiveCellCallback() {
            public void setEntryFieldString(StringBuffer s) { entry.setLength(0); entry.append(s); }
            public void getEntryFieldString(StringBuffer text) { text.setLength(0); text.append(entry); }
            public int getEntryFieldStringLength() { return entry.length(); }
            public void insertEntryFieldString(StringBuffer s, int index, int length) { entry.insert(index, s.toString(), 0, length); }
            public void insertEntryFieldFunction(String s) { entry.append(s); }
            public int getEntryFieldInsertionPos() { return entry.length(); }
            public void deleteEntryFieldSelection() {}
            public void setEntryFieldSelection(int start, int end) {}
            public void setCoordinateString(StringBuffer s) {}
            public void setEntryFieldDisplayString(StringBuffer s) {}
        });
        am.createView(new AndroidCanvas(480, 640), 1200, 1.0f, false);
    }

    private Object await() throws InterruptedException {
        Object r = done.poll(30, TimeUnit.SECONDS);
        assertTrue("no completion", r != null);
        return r;
    }

    private void open(File f, String password) {
        am.openDocument(f.getPath(), false, password);
    }

    private String cell(int row, int col) {
        am.gotoCell(row, col, false);
        return am.getActiveCellContents();
    }

    private void type(int row, int col, String text) {
        am.gotoCell(row, col, false);
        entry.setLength(0);
        entry.append(text);
        assertTrue(am.commitCellEntryField());
    }

    private void saveAs(File f) throws InterruptedException {
        do { // the user saves again once the recalculation is over
            refused = false;
            Thread.sleep(20);
            if (f == null)
                am.saveDocument();
            else
                am.saveDocumentAs(f.getPath());
        } while (refused);
        assertEquals("ok", await());
        am.closeDocument();
    }

    @Test
    public void newWorkbookKeepsValuesNoteAndAddedSheetAfterSaveAsAndReopen() throws Exception {
        am.createDocument(new File(tmp.getRoot(), "untitled.xls").getPath(), 12, false);
        assertEquals("ok", await());
        assertEquals(3, am.getSheetCount());
        am.enableEditing(true);
        type(0, 0, "Total");
        type(1, 0, "12.5");
        type(2, 0, "=A2*2");
        am.gotoCell(1, 0, false);
        am.insertComment("Checked", "Ann");
        am.insertSheet("Extra", 2);
        am.setActiveSheetIndex(3);
        type(4, 1, "new sheet");
        File f = new File(tmp.getRoot(), "book.xls");
        saveAs(f);

        open(f, null);
        assertEquals("ok", await());
        assertEquals(4, am.getSheetCount());
        assertEquals(3, am.getActiveSheetIndex());
        assertEquals("new sheet", cell(4, 1));
        am.setActiveSheetIndex(0);
        assertEquals("Total", cell(0, 0));
        assertEquals("12.5", cell(1, 0));
        assertEquals("25", cell(2, 0));
        am.gotoCell(1, 0, false);
        assertEquals("Checked", am.getActiveCellComment());
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(f))) {
            assertEquals(am.getSheetName(2), wb.getSheetName(2));
            assertEquals("new sheet", wb.getSheet("Extra").getRow(4).getCell(1).getStringCellValue());
            assertEquals("A2*2", wb.getSheetAt(0).getRow(2).getCell(0).getCellFormula());
            Comment note = wb.getSheetAt(0).getCellComment(new CellAddress(1, 0));
            assertEquals("Checked", note.getString().getString());
            assertEquals("Ann", note.getAuthor());
        }
    }

    private File poiWorkbook(String name, String password) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
            Sheet first = wb.createSheet("First");
            first.createRow(0).createCell(0).setCellValue("shared");
            first.getRow(0).createCell(1).setCellValue(3);
            first.getRow(0).createCell(2).setCellFormula("B1+4");
            wb.createSheet("Second").createRow(2).createCell(1).setCellValue("shared");
            if (password != null) // RC4 as Excel 97-2003 writes it (POI's default is CryptoAPI)
                wb.getInternalWorkbook().getWorkbookRecordList().add(1, new FilePassRecord(EncryptionMode.binaryRC4));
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
        assertEquals("shared", cell(0, 0));
        assertEquals("3", cell(0, 1));
        assertEquals("7", cell(0, 2));
        am.setActiveSheetIndex(1);
        assertEquals("shared", cell(2, 1));
        am.enableEditing(true);
        type(3, 1, "added");
        saveAs(null);
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(f))) {
            assertEquals("added", wb.getSheet("Second").getRow(3).getCell(1).getStringCellValue());
            assertEquals(7, wb.getSheet("First").getRow(0).getCell(2).getNumericCellValue(), 0);
        }
    }

    @Test
    public void encryptedWorkbookOpensOnlyWithItsPasswordAndStaysEncryptedOnSave() throws Exception {
        File f = poiWorkbook("secret.xls", "pass");
        open(f, null);
        assertTrue(await() instanceof PasswordProtectedException);
        open(f, "wrong");
        assertTrue(((PasswordProtectedException) await()).isInvalidPassword());
        open(f, "pass");
        assertEquals("ok", await());
        assertEquals("3", cell(0, 1));
        am.enableEditing(true);
        type(5, 5, "more");
        saveAs(null);
        Biff8EncryptionKey.setCurrentUserPassword("pass");
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(f))) {
            assertEquals("more", wb.getSheet("First").getRow(5).getCell(5).getStringCellValue());
        } finally {
            Biff8EncryptionKey.setCurrentUserPassword(null);
        }
    }
}

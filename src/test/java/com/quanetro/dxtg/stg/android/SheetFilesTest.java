/*
 * Opens, saves and closes workbooks through the sheet screen. POI builds real xls and xlsx files
 * in a temporary folder, and the tests feed their URIs back as activity results, the way the
 * welcome and browse screens would. Engine work runs on another thread, so each file step polls
 * with waitFor before asserting. Other tests walk through the launcher's first-use screens, the
 * close and changes dialogs, and the locale setting in the preferences dialog.
 */
package com.quanetro.dxtg.stg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.StoredZip;
import com.quanetro.dxtg.common.android.JumpScreenActivity;
import com.quanetro.dxtg.common.android.RegistrationUserInfoScreenActivity;
import com.quanetro.dxtg.common.numberformat.CommonLocale;
import com.quanetro.dxtg.stg.Locale;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Workbooks opened, saved and closed through the sheet screen, and its file-wide dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SheetFilesTest extends SheetScreen {
    /**
     * Each test gets its own empty folder, which is removed afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A workbook made by POI: A1 "Hello", B1 2.5, A2 =B1*2. */
    private File workbook(Workbook wb, String name) throws Exception {
        Row row = wb.createSheet("First").createRow(0);
        row.createCell(0).setCellValue("Hello");
        row.createCell(1).setCellValue(2.5);
        wb.getSheetAt(0).createRow(1).createCell(0).setCellFormula("B1*2");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        wb.write(bytes);
        wb.close();
        File file = new File(tmp.getRoot(), name);
        // xlsx bytes go through StoredZip.write, while any other name is written exactly as POI
        // produced it.
        if (name.endsWith(".xlsx")) {
            StoredZip.write(bytes.toByteArray(), file);
        } else {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes.toByteArray());
            }
        }
        return file;
    }

    @Test
    public void launcherStartsTheSheetScreen() {
        JumpScreenActivity jump = Robolectric.buildActivity(JumpScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // first use: getting started, licence, register later
        ShadowActivity.IntentForResult gate = shadowOf(jump).getNextStartedActivityForResult();
        Activity regi = Robolectric.buildActivity(RegistrationUserInfoScreenActivity.class, gate.intent).setup().get();
        regi.findViewById(R.id.first_use_wizard_welcome_screen_next_button_id).performClick();
        regi.findViewById(R.id.license_agreement_accept_button_id).performClick();
        regi.findViewById(R.id.registration_register_later_button_id).performClick();
        // Registration's result is passed back to the jump screen before its sheet button is
        // clicked.
        shadowOf(jump).receiveResult(gate.intent, shadowOf(regi).getResultCode(), shadowOf(regi).getResultIntent());
        idle();
        jump.findViewById(R.id.jump_screen_stg_button_id).performClick();
        Intent started;
        // The jump screen may start other activities first, so started intents are skipped until
        // one names SheetToGoActivity.
        do {
            started = shadowOf(jump).getNextStartedActivity();
        } while (!SheetToGoActivity.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        startFrom(started);
        // A new workbook's first sheet is named from the sheet string plus 1.
        assertEquals(activity.getString(R.string.STR_EXCEL_SHEET) + "1", am.getSheetName(0));
    }

    @Test
    public void opensXls() throws Exception {
        File file = workbook(new HSSFWorkbook(), "in.xls");
        start(file.getPath());
        assertEquals("First", am.getSheetName(0));
        assertShown("Hello", 0, 0);
        assertShown("2.5", 0, 1);
        // A2's formula B1*2 works out to 2.5 * 2 and shows 5.
        assertShown("5", 1, 0);
        menu(R.id.fileproperties_menu_id);
        assertEquals("in.xls", ((TextView) dialog().findViewById(R.id.file_properties_name_field_id)).getText().toString());
    }

    @Test
    public void opensXlsx() throws Exception {
        start(workbook(new XSSFWorkbook(), "in.xlsx").getPath());
        assertShown("Hello", 0, 0);
        assertShown("5", 1, 0);
    }

    @Test
    public void textFileNamedXlsGivesTheUnsupportedFormatMessage() throws Exception {
        File notes = tmp.newFile("notes.xls");
        // The file has an xls name but holds plain text.
        java.nio.file.Files.write(notes.toPath(), "just some notes\n".getBytes());
        start(null);
        menu(R.id.file_submenu_close_id);
        ShadowActivity.IntentForResult welcome = shadowOf(activity).getNextStartedActivityForResult();
        // Result code 4 is the one start uses for opening; here it answers the welcome screen that
        // Close started.
        shadowOf(activity).receiveResult(welcome.intent, 4, new Intent().setData(Uri.fromFile(notes)));
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals(activity.getString(R.string.STR_UNSUPPORTED_FORMAT_EXCEL_OTHER), alertText());
    }

    @Test
    public void newWorkbookSavedAsThenSavedAndReopened() throws Exception {
        start(null);
        type(0, 0, "42");
        // A new document has no path, so Save opens the save-as dialog.
        menu(R.id.file_submenu_save_id);
        ((EditText) dialog().findViewById(R.id.save_as_name_edit_id)).setText("book");
        ((TextView) dialog().findViewById(R.id.save_as_browse_path_id)).setText(tmp.getRoot().getPath() + "/");
        click(R.id.save_as_save_button_id);
        File saved = new File(tmp.getRoot(), "book.xls");
        // Saving finishes off the main thread, so the test polls until the file exists and the
        // document is neither changed nor new.
        waitFor(() -> saved.exists() && !am.isDocumentChanged() && !am.isNewDocument());
        type(0, 0, "43");
        // The document now has a path, so Save writes in place without a dialog.
        menu(R.id.file_submenu_save_id);
        waitFor(() -> !am.isDocumentChanged());
        // Nothing has changed since the save, so Close closes at once, unlike in
        // closeWithChangesAsksFirst.
        menu(R.id.file_submenu_close_id);
        assertFalse(am.isOpenDocument());
        ShadowActivity.IntentForResult welcome = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(welcome.intent, 4, new Intent().setData(Uri.fromFile(saved)));
        // Mode 3 is the same state start waits for once a document is ready.
        waitFor(() -> am.isOpenDocument() && am.getMode() == 3);
        // Seeing 43 proves the second save reached the file.
        assertShown("43", 0, 0);
    }

    @Test
    public void closeWithChangesAsksFirst() {
        start(null);
        type(0, 0, "1");
        menu(R.id.file_submenu_close_id);
        // Close only raises the changes dialog, and the document stays open until a button is
        // pressed.
        assertTrue(am.isOpenDocument());
        click(R.id.changes_made_discard_button_id);
        assertFalse(am.isOpenDocument());
        assertEquals("com.quanetro.dxtg.common.android.WelcomeScreenActivity", shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void changesMadeDialogAsksItsQuestion() {
        start(null);
        type(0, 0, "1");
        menu(R.id.file_submenu_close_id);
        assertEquals(activity.getString(R.string.STR_CHANGES_MADE), ((TextView) dialog().findViewById(R.id.changes_made_layout_id)).getText().toString());
    }

    @Test
    public void failedOpenReturnsToTheWelcomeScreen() throws Exception {
        File broken = new File(tmp.getRoot(), "broken.xlsx");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write(new byte[] {'P', 'K', 3, 4, 0, 0}); // a zip cut short
        }
        start(null);
        menu(R.id.file_submenu_open_id);
        ShadowActivity.IntentForResult browse = shadowOf(activity).getNextStartedActivityForResult();
        // The open browser is answered with result code 2 and the broken file's URI.
        shadowOf(activity).receiveResult(browse.intent, 2, new Intent().setData(Uri.fromFile(broken)));
        waitFor(() -> dialog() != null);
        // Dismissing the error leaves no document open and sends the user back to the welcome
        // screen.
        click(R.id.simple_dialog_ok_button_id);
        assertEquals(0, am.getMode());
        assertEquals("com.quanetro.dxtg.common.android.WelcomeScreenActivity", shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void preferencesChangeTheLocale() {
        start(null);
        menu(R.id.preferences_menu_id);
        Spinner locales = dialog().findViewById(R.id.stg_locale_spinner_id);
        String german = activity.getString(R.string.STR_EXCEL_LOCALE_DE_DE);
        // Each spinner item is compared with the German locale's display string to find its
        // position.
        for (int i = 0; i < locales.getCount(); i++) {
            if (german.equals(locales.getItemAtPosition(i))) {
                locales.setSelection(i);
            }
        }
        // idle lets the spinner's selection reach its listener before OK reads it.
        idle();
        click(R.id.stg_preferences_ok_button_id);
        SheetToGoPrefs prefs = new SheetToGoPrefs(activity);
        prefs.load();
        assertEquals(CommonLocale.LOCALE_DE_DE, prefs.locale);
        // The decimal separator follows the locale at once, so 1,5 parses as one and a half, and
        // doubling it shows 3.
        assertEquals(',', Locale.decimalSeparator);
        type(0, 0, "=1,5*2");
        assertShown("3", 0, 0);
    }
}

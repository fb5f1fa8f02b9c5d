package com.quanetro.dxtg.common.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another app picks a document (GET_CONTENT) in the file browser and reads it through the provider. */
@RunWith(RobolectricTestRunner.class)
public class DocumentContentProviderTest {
    /**
     * Each test gets a fresh folder, removed afterwards, so files from one test never show up in
     * the other's listing.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aDocumentChosenForAnotherAppIsServedByTheProvider() throws Exception {
        // The browser's card root is /sdcard/, which the host lacks: point it at a folder.
        Field root = FileBrowserActivity.class.getDeclaredField("ROOT");
        // getDeclaredField with setAccessible lets the test write the field whatever its access
        // modifier; set(null, ...) works only because ROOT is static.
        root.setAccessible(true);
        root.set(null, folder.getRoot().getPath() + "/");
        byte[] content = { 1, 2, 3, 4, 5 };
        File doc = folder.newFile("budget.xls");
        Files.write(doc.toPath(), content);

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("application/*");
        // setup() runs the create, start and resume steps, so the list is filled before it is
        // clicked.
        Activity browser = Robolectric.buildActivity(FileBrowserActivity.class, pick).setup().get();
        ListView list = browser.findViewById(android.R.id.list);
        // The folder holds only budget.xls, so row 0 is expected to be that file.
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        Uri uri = shadowOf(browser).getResultIntent().getData();

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // These literal names are the values of OpenableColumns.DISPLAY_NAME and SIZE, so the
        // values come back at indices 0 and 1 in projection order.
        Cursor cursor = resolver.query(uri, new String[] { "_display_name", "_size" }, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("budget.xls", cursor.getString(0));
        assertEquals(content.length, cursor.getLong(1));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(content, in.readAllBytes());
        }
    }

    @Test
    public void aSentDocumentGivesItsNameAndSizeWhenAllColumnsAreAskedFor() throws Exception {
        // Send puts this uri in EXTRA_STREAM; a receiving app may query it with no projection.
        File doc = folder.newFile("letter.doc");
        Files.write(doc.toPath(), new byte[] { 1, 2, 3 });
        Uri uri = DocumentContentProvider.CONTENT_URI.buildUpon().appendPath("file://" + doc.getPath()).build();
        // With a null projection the column order is not fixed by the caller, so the test looks
        // each index up by name.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("letter.doc", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
        assertEquals(3, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
    }
}

/*
 * Follows the Open path end to end. The test builds the welcome screen from an intent carrying
 * serialized WelcomeScreenParams, clicks Open, and builds the file browser from the recorded
 * browse intent. It then picks the document row and replays the browser's result into the welcome
 * screen, checking each hop's result code and that the chosen file's path comes back as the result
 * data.
 */
package com.quanetro.dxtg.common.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.quanetro.docstogoapp.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** Welcome screen -> Open -> file browser -> a file: the welcome screen hands the file back. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void openingAFileFromTheBrowserReturnsItToTheDocumentScreen() throws Exception {
        // Reports external storage as mounted for code that checks its state before listing files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File doc = folder.newFile("report.doc");
        folder.newFile("notes.txt");
        Intent welcomeIntent = new Intent(RuntimeEnvironment.getApplication(), WelcomeScreenActivity.class);
        welcomeIntent.setAction(ToGoActivity.ACTION_WELCOME);
        // The extension list makes the browser show report.doc and hide notes.txt; the last
        // argument is the folder the browser lists.
        new WelcomeScreenParams("Word", null, new String[] { ".doc", ".docx" }, folder.getRoot().getPath())
                .serializeToIntent(welcomeIntent);
        Activity welcome = Robolectric.buildActivity(WelcomeScreenActivity.class, welcomeIntent).setup().get();

        welcome.findViewById(R.id.welcome_screen_open_file_button_id).performClick();
        ShadowActivity.IntentForResult browse = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(ToGoActivity.ACTION_BROWSE, browse.intent.getAction());
        Activity browser = Robolectric.buildActivity(FileBrowserActivity.class, browse.intent).setup().get();
        ListView list = browser.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount()); // "up" and the .doc; the .txt is filtered out
        // Position 1 is the .doc, because position 0 is the "up" row.
        list.performItemClick(null, 1, 1);

        // Picking a file finishes the browser with code 2. The welcome screen, given that result,
        // finishes with code 4 and the same file as its data.
        assertEquals(2, shadowOf(browser).getResultCode());
        // Robolectric does not deliver results between activities, so the browser's result is
        // replayed with the browse intent as the request.
        shadowOf(welcome).receiveResult(browse.intent, 2, shadowOf(browser).getResultIntent());
        assertEquals(4, shadowOf(welcome).getResultCode());
        assertEquals(doc.getPath(), shadowOf(welcome).getResultIntent().getData().getPath());
    }
}

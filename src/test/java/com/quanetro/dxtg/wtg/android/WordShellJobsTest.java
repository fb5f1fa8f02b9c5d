/*
 * Drives a word screen through jobs outside editing and checks what the activity shows or starts.
 * Card removal looks up the receiver this screen registered for ACTION_MEDIA_REMOVED, calls it
 * directly, then reads the message of the dialog it shows; only the dialog's OK finishes the
 * activity. Help items start browser intents with fixed query strings, or the registration and
 * About screens, and About's result is handed back through receiveResult. Send starts an intent
 * that carries an ACTION_SEND intent in EXTRA_INTENT, and its stream is read back through
 * DocumentContentProvider.
 */
package com.quanetro.dxtg.wtg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.android.AboutScreenActivity;
import com.quanetro.dxtg.common.android.BrowserLaunch;
import com.quanetro.dxtg.common.android.DocumentContentProvider;
import com.quanetro.dxtg.common.android.RegistrationUserInfoScreenActivity;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/** The shell's jobs in a document screen: the SD card removed under an open document, the Help menu, Send. */
@RunWith(RobolectricTestRunner.class)
public class WordShellJobsTest {
    /**
     * The card goes: the receiver the screen registered at run time gets the broadcast. Robolectric
     * hands run-time receivers the application, not the activity, so it is called as Android calls it.
     */
    private static Dialog removeCard(WordScreen screen) {
        // If no registration matches, receiver stays null and the call below fails the test with a
        // NullPointerException.
        BroadcastReceiver receiver = null;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Matching on the base context picks this screen's own registration, since every
            // WordScreen's activity registers on the same application; if several match, the last
            // one wins.
            if (w.context == screen.activity.getBaseContext() && w.intentFilter.hasAction(Intent.ACTION_MEDIA_REMOVED)) {
                receiver = w.broadcastReceiver;
            }
        }
        receiver.onReceive(screen.activity, new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///sdcard")));
        // Runs the posted work so the removal dialog is shown before it is read.
        screen.idle();
        Dialog d = screen.dialog();
        // The screen must stay open while the dialog is up; it finishes only after OK.
        assertFalse(screen.activity.isFinishing());
        return d;
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(R.id.file_removed_message_id)).getText().toString();
    }

    @Test
    public void cardRemovedClosesTheUneditedDocumentAndKeepsTheEditedOnesChanges() {
        WordScreen screen = new WordScreen().newDocument();
        Dialog d = removeCard(screen);
        // An unedited new document is closed as soon as the card goes.
        assertFalse(screen.am().isOpenDocument());
        assertEquals(screen.activity.getString(R.string.STR_CARD_REMOVED_WITH_DOCUMENT), message(d));
        screen.click(d, R.id.file_removed_ok_button_id);
        assertTrue(screen.activity.isFinishing());

        screen = new WordScreen().newDocument().type("kept");
        d = removeCard(screen);
        // The edited document still counts as changed, so the message differs from the unedited
        // case.
        assertTrue(screen.am().isDocumentChanged());
        assertEquals(screen.activity.getString(R.string.STR_CARD_REMOVED_WITH_EDITED_DOCUMENT), message(d));
        screen.click(d, R.id.file_removed_ok_button_id);
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void helpMenuOpensHelpUpdatesAboutAndRegistration() {
        WordScreen screen = new WordScreen().newDocument();
        ShadowActivity shadow = shadowOf(screen.activity);
        // Without this, the next started activity read below could be one started before the menu
        // was used.
        shadow.clearNextStartedActivities();
        // Both URLs share this tail but put their trailing parameters in different orders, e.g.
        // help ends "&hh_platform=AND&version=1.0&lang=EN" and updates ends
        // "&version=1.0&lang=EN&hh_platform=AND".
        String tail = "?rgfull=4234440-9582&prodcode=DXTG-STD-AND-ANDMKT";
        assertTrue(screen.menu(R.id.help_submenu_help_id));
        assertEquals(BrowserLaunch.mBaseURL + "dtgandroidstdhelp" + tail + "&hh_platform=AND&version=1.0&lang=EN",
                shadow.getNextStartedActivity().getDataString());
        assertTrue(screen.menu(R.id.help_submenu_checkforupdates_id));
        assertEquals(BrowserLaunch.mBaseURL + "versioncheckerDTGAndroidMarketStd" + tail + "&version=1.0&lang=EN&hh_platform=AND",
                shadow.getNextStartedActivity().getDataString());

        assertTrue(screen.menu(R.id.help_submenu_register_id));
        // Kept so the component that About's link leads to can be compared with it.
        Intent register = shadow.getNextStartedActivityForResult().intent;
        assertEquals(RegistrationUserInfoScreenActivity.class.getName(), register.getComponent().getClassName());

        // About's register link (result 10) leads to registration too.
        assertTrue(screen.menu(R.id.help_submenu_about_id));
        ShadowActivity.IntentForResult about = shadow.getNextStartedActivityForResult();
        Activity aboutScreen = Robolectric.buildActivity(AboutScreenActivity.class, about.intent).setup().get();
        aboutScreen.findViewById(R.id.about_screen_link_text_id).performClick();
        // Hands back the result code About set when its link was clicked, with no data.
        shadow.receiveResult(about.intent, shadowOf(aboutScreen).getResultCode(), null);
        assertEquals(register.getComponent(), shadow.getNextStartedActivityForResult().intent.getComponent());
    }

    @Test
    public void sendOfANewDocumentAsksToSaveItFirst() {
        WordScreen screen = new WordScreen().newDocument().type("unsaved");
        // A never-saved document is not sent yet; a message dialog asks to save it first.
        assertTrue(screen.menu(R.id.file_submenu_send_id));
        assertEquals(screen.activity.getString(R.string.STR_MUST_SAVE_BEFORE_SEND),
                ((TextView) screen.dialog().findViewById(R.id.simple_dialog_message_id)).getText().toString());
        screen.click(screen.dialog(), R.id.simple_dialog_yes_button_id);
        File saved = screen.saveAs("sent.doc");
        // The document is still open here because the send runs from the save's completion, which
        // is posted; the idle below runs it.
        assertTrue(screen.am().isOpenDocument()); // locked: the save's completion, which sends, is posted
        screen.idle();
        Intent send = shadowOf(screen.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("file://" + saved.getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void sendOffersTheDocumentThroughTheDocumentProvider() throws Exception {
        File doc = new WordScreen().newDocument().type("sent").saveAs("send.doc");
        WordScreen screen = new WordScreen().open(doc);
        assertTrue(screen.menu(R.id.file_submenu_send_id));
        Intent send = shadowOf(screen.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/msword", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Registers the provider under the stream URI's authority so the content resolver can open
        // that URI.
        Robolectric.setupContentProvider(DocumentContentProvider.class, stream.getAuthority());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(stream)) {
            // The bytes read through the provider must equal the saved file's length.
            assertEquals(doc.length(), in.readAllBytes().length);
        }
    }
}

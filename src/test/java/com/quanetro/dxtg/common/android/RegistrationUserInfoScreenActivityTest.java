/*
 * Drives the registration activity in Robolectric with the intent extras the launcher sets: the
 * register action, a first-use state, the generic registration number and the auto-launch flag.
 * The tests then click through the getting-started, licence and registration screens, and check
 * the result code and result intent the activity finishes with. The refused-registration test
 * points a system property at the address returned by stub.RegistrationServer.start. It then polls
 * the main looper until the newest dialog shows the expected message, which latestMessage reads
 * from that dialog.
 */
package com.quanetro.dxtg.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.DocsToGoDefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The first-use gate and the registration form, started as the launcher starts them. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationUserInfoScreenActivityTest {
    @Before
    public void setUp() {
        // Runs before every test so that code reading the static DocsToGoDefs.mResources gets this
        // run's application resources instead of an unset field.
        DocsToGoDefs.mResources = RuntimeEnvironment.getApplication().getResources();
    }

    /**
     * The only thing that varies between tests is the first-use state; every other extra matches
     * what the launcher passes.
     */
    private Activity start(int firstUseState) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RegistrationUserInfoScreenActivity.class);
        i.setAction(ToGoActivity.ACTION_REGISTER);
        i.putExtra("FIRST_USE_CHECK", firstUseState);
        i.putExtra("REGISTRATION_NUMBER", ToGoPrefs.GENERIC_REGI_NUMBER);
        i.putExtra("IS_REGI_SCREEN_AUTO_LAUNCH", true);
        // setup() takes the activity through create, start and resume, so its first screen is laid
        // out and clickable on return.
        return Robolectric.buildActivity(RegistrationUserInfoScreenActivity.class, i).setup().get();
    }

    @Test
    public void firstUsePassesGettingStartedAndLicenceThenRegisterLaterEndsTheGate() {
        Activity a = start(ToGoPrefs.FIRST_USE_STATE_BEGINNING);
        assertTrue(((TextView) a.findViewById(R.id.first_use_wizard_welcome_screen_version_id)).getText().toString().endsWith("1.0 (1)"));
        a.findViewById(R.id.first_use_wizard_welcome_screen_next_button_id).performClick();
        a.findViewById(R.id.license_agreement_accept_button_id).performClick();
        a.findViewById(R.id.registration_register_later_button_id).performClick();
        assertTrue(a.isFinishing());
        // Register later finishes with result code 8; the result intent reports the gate as done
        // and keeps the auto-launch flag it was started with.
        assertEquals(8, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(ToGoPrefs.FIRST_USE_STATE_DONE, result.getIntExtra("FIRST_USE_CHECK", -1));
        assertTrue(result.getBooleanExtra("IS_REGI_SCREEN_AUTO_LAUNCH", false));
    }

    @Test
    public void decliningTheLicenceLeavesTheGateClosed() {
        Activity a = start(ToGoPrefs.FIRST_USE_STATE_BEGINNING);
        a.findViewById(R.id.first_use_wizard_welcome_screen_next_button_id).performClick();
        a.findViewById(R.id.license_agreement_cancel_button_id).performClick();
        // Declining finishes with result code 9, and the state stays at the beginning, so the gate
        // is still closed.
        assertEquals(9, shadowOf(a).getResultCode());
        assertEquals(ToGoPrefs.FIRST_USE_STATE_BEGINNING, shadowOf(a).getResultIntent().getIntExtra("FIRST_USE_CHECK", -1));
    }

    @Test
    public void registrationRefusedByTheServerIsShown() throws Exception {
        // Set before the activity starts, so the register click sends its request to the address
        // the stub returned.
        System.setProperty("registration.server", stub.RegistrationServer.start(0));
        Activity a = start(ToGoPrefs.FIRST_USE_STATE_DONE);
        ((EditText) a.findViewById(R.id.registration_first_name_id)).setText("Ada");
        ((EditText) a.findViewById(R.id.registration_last_name_id)).setText("Lovelace");
        ((EditText) a.findViewById(R.id.registration_email_id)).setText("ada@example.org");
        a.findViewById(R.id.registration_register_button_id).performClick();
        // The refusal is expected to show the internet-connection error text.
        String expected = a.getString(R.string.STR_INTERNET_CONNECTION_ERROR);
        // Gives the request up to 100 rounds of 100 ms (about 10 s), idling the main looper each
        // round so posted work such as showing the dialog can run. It stops early once the message
        // matches.
        for (int i = 0; i < 100 && !expected.equals(latestMessage()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, latestMessage());
        // A refused registration leaves the form open rather than finishing.
        assertFalse(a.isFinishing());
    }

    /**
     * Returns null when there is no dialog yet or the newest one has no message view, so the
     * polling loop keeps waiting instead of throwing.
     */
    private static String latestMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null ? null : (TextView) d.findViewById(R.id.simple_dialog_message_id);
        return message == null ? null : message.getText().toString();
    }
}

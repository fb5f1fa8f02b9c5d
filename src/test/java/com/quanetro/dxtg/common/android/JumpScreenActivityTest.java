/*
 * The launcher is started the way Android would start it, by resolving the MAIN/LAUNCHER intent
 * through the package manager. The first-use gate it starts for request 130 is then answered by
 * clicking through RegistrationUserInfoScreenActivity and passing that screen's result back. If
 * the licence is declined, the launcher finishes and shows no buttons, and the next start asks
 * again. If it is accepted, the buttons appear, and each one is checked through the intent it
 * starts: the Word activity, the update-check and feedback urls, and About with its register link.
 * The final check relies on the passed gate still holding for a later launch() in the same test.
 */
package com.quanetro.dxtg.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.wtg.android.WordToGoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The launcher as Android starts it (the manifest's MAIN/LAUNCHER), through its first-use gate. */
@RunWith(RobolectricTestRunner.class)
public class JumpScreenActivityTest {
    /**
     * Asserting the resolved component first proves the manifest maps the launcher intent to
     * JumpScreenActivity; setting it explicitly then gives the built activity that same intent.
     */
    private Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals(JumpScreenActivity.class.getName(), launcher.activityInfo.name);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        return Robolectric.buildActivity(JumpScreenActivity.class, main).setup().get();
    }

    /** The gate the launcher started (request 130), answered by the registration screen's buttons. */
    private void gate(Activity jump, boolean acceptLicence) {
        // This pops the earliest recorded start-for-result, so the launcher's first such start
        // must be the gate.
        ShadowActivity.IntentForResult gate = shadowOf(jump).getNextStartedActivityForResult();
        assertEquals(130, gate.requestCode);
        assertEquals(RegistrationUserInfoScreenActivity.class.getName(), gate.intent.getComponent().getClassName());
        Activity regi = Robolectric.buildActivity(RegistrationUserInfoScreenActivity.class, gate.intent).setup().get();
        // The welcome page's next button leads to the licence page; there, accept followed by
        // register-later completes the wizard, while cancel ends it declined.
        regi.findViewById(R.id.first_use_wizard_welcome_screen_next_button_id).performClick();
        if (acceptLicence) {
            regi.findViewById(R.id.license_agreement_accept_button_id).performClick();
            regi.findViewById(R.id.registration_register_later_button_id).performClick();
        } else {
            regi.findViewById(R.id.license_agreement_cancel_button_id).performClick();
        }
        // This delivers the registration screen's result code and intent to the launcher under the
        // gate's request, as Android does when the started screen returns.
        shadowOf(jump).receiveResult(gate.intent, shadowOf(regi).getResultCode(), shadowOf(regi).getResultIntent());
    }

    /**
     * The intent is popped from the shadow's queue of started activities, so any start still
     * queued before the click would be returned instead.
     */
    private static Intent click(Activity jump, int button) {
        jump.findViewById(button).performClick();
        return shadowOf(jump).getNextStartedActivity();
    }

    @Test
    public void declinedLicenceClosesTheLauncherWithoutButtons() {
        Activity jump = launch();
        // While the gate is unanswered, the button is not in the launcher's layout at all.
        assertNull(jump.findViewById(R.id.jump_screen_wtg_button_id));
        gate(jump, false);
        assertTrue(jump.isFinishing());
        assertNull(jump.findViewById(R.id.jump_screen_wtg_button_id));
        // Still not past the gate: the next start asks again.
        assertEquals(130, shadowOf(launch()).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void passedGateOffersTheButtons() {
        Activity jump = launch();
        gate(jump, true);
        // A start-for-result is also recorded in the plain started queue; popping it here lets
        // click() read the intent the button itself starts.
        shadowOf(jump).getNextStartedActivity(); // the gate itself
        assertEquals(View.VISIBLE, jump.findViewById(R.id.jump_screen_register_button_id).getVisibility());
        // After register-later, the register button stays visible and the feedback button stays
        // hidden.
        assertEquals(View.GONE, jump.findViewById(R.id.jump_screen_feedback_button_id).getVisibility());

        Intent word = click(jump, R.id.jump_screen_wtg_button_id);
        assertEquals(WordToGoActivity.class.getName(), word.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, word.getAction());

        // Both page urls share this prefix; they are compared as whole strings, so any change to
        // the query order fails the test.
        String base = BrowserLaunch.mBaseURL;
        assertEquals(base + "versioncheckerDTGAndroidMarketStd?rgfull=" + ToGoPrefs.GENERIC_REGI_NUMBER
                + "&prodcode=DXTG-STD-AND-ANDMKT&version=1.0&lang=EN&hh_platform=AND",
                click(jump, R.id.jump_screen_check_for_updates_button_id).getDataString());
        // Feedback shows once registered; its button opens the feedback page.
        assertEquals(base + "DTGAndrodMktStdFeedback", click(jump, R.id.jump_screen_feedback_button_id).getDataString());

        // About (request 131); its register link (result 10) opens registration, not auto-launched.
        jump.findViewById(R.id.jump_screen_about_button_id).performClick();
        // About is started for result with request 131, separate from the gate's 130.
        ShadowActivity.IntentForResult about = shadowOf(jump).getNextStartedActivityForResult();
        assertEquals(131, about.requestCode);
        Activity aboutScreen = Robolectric.buildActivity(AboutScreenActivity.class, about.intent).setup().get();
        aboutScreen.findViewById(R.id.about_screen_link_text_id).performClick();
        assertEquals(10, shadowOf(aboutScreen).getResultCode());
        // Result 10 with no data makes the launcher start registration again under the gate's
        // request.
        shadowOf(jump).receiveResult(about.intent, 10, null);
        ShadowActivity.IntentForResult regi = shadowOf(jump).getNextStartedActivityForResult();
        assertEquals(130, regi.requestCode);
        // The default passed here is true, so this fails unless the launcher explicitly sets the
        // extra to false.
        assertEquals(false, regi.intent.getBooleanExtra("IS_REGI_SCREEN_AUTO_LAUNCH", true));

        // The next start, within the reminder interval, goes straight to the buttons.
        shadowOf(jump).clearNextStartedActivities();
        Activity again = launch();
        // A null here means the second launcher started nothing for result, so the gate was
        // skipped.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        assertTrue(again.findViewById(R.id.jump_screen_wtg_button_id) != null);
    }
}

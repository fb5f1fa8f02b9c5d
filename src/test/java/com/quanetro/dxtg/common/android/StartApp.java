/*
 * Robolectric does not launch the activities an activity starts, so each step takes the intent the
 * previous activity recorded on its shadow and builds that activity itself. Results are handed
 * back by hand with receiveResult. Every start, every named click and every picture writes a PNG
 * of a window's decor view under the screens folder. Names are numbered by the shared count, so
 * files sort in the order the screens were reached. The document helper repeats one pattern per
 * button: open the screen, open its welcome screen, optionally open the browser, create a new
 * document, then wait for the editing mode.
 */
package com.quanetro.dxtg.common.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.quanetro.docstogoapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command (no test; surefire's default includes leave it out): runs the app in
 * Robolectric from the launcher activity the manifest names, as Android starts it, with the
 * registration server stand-in, and saves a picture of each screen it shows under target/screens/:
 * the first-use gate, the buttons, About, then the Word and Sheet screens each with its welcome
 * screen and a new document.
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=NATIVE (x86-64; LEGACY on Arm)
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Relative to the working directory the build runs in.
     */
    private final File screens = new File("target/screens");
    /**
     * Incremented before each file is named, so the first picture is 01.
     */
    private int count;

    @Test
    public void run() throws Exception {
        // Set before any activity exists, so the registration form sends its request to the
        // address the stub returned.
        System.setProperty("registration.server", stub.RegistrationServer.start(0));
        // Reports external storage as mounted for code that checks its state before touching
        // files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File card = new File("target/sdcard");
        card.mkdirs();
        // Replaces the file browser's private static ROOT by reflection with the absolute path of
        // target/sdcard plus a trailing slash, so browsing starts in a folder under target.
        Field root = FileBrowserActivity.class.getDeclaredField("ROOT");
        root.setAccessible(true);
        root.set(null, card.getAbsolutePath() + "/");
        screens.mkdirs();

        // Resolves the start activity as Android does, from an ACTION_MAIN, CATEGORY_LAUNCHER
        // intent limited to this package; if the manifest named no launcher, launcher would be
        // null and the next line would throw.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // Making the intent explicit lets start load the activity class from its component name.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity jump = start(main);

        // First use: getting started, licence, registration form (refused by the stand-in), later.
        ShadowActivity.IntentForResult gate = shadowOf(jump).getNextStartedActivityForResult();
        // The launcher activity started the registration screen for a result; building it from
        // that recorded intent keeps the launcher's extras.
        Activity regi = start(gate.intent);
        click(regi, R.id.first_use_wizard_welcome_screen_next_button_id, "licence");
        click(regi, R.id.license_agreement_accept_button_id, "registration");
        ((EditText) regi.findViewById(R.id.registration_first_name_id)).setText("Ada");
        ((EditText) regi.findViewById(R.id.registration_last_name_id)).setText("Lovelace");
        ((EditText) regi.findViewById(R.id.registration_email_id)).setText("ada@example.org");
        regi.findViewById(R.id.registration_register_button_id).performClick();
        // Polls up to 50 rounds of 100 ms until the newest dialog is exactly Dialog, not a
        // subclass. A dialog must already exist here, or getClass throws.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog().getClass() != Dialog.class; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Pictures the dialog's own window, which is separate from the activity's decor view.
        picture(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "registration-refused");
        // Dismissed before register later is pressed on the form underneath.
        ShadowDialog.getLatestDialog().dismiss();
        regi.findViewById(R.id.registration_register_later_button_id).performClick();
        // Replays the form's result code and intent to the launcher as the answer to the gate
        // request, so the launcher goes on to its buttons screen.
        shadowOf(jump).receiveResult(gate.intent, shadowOf(regi).getResultCode(), shadowOf(regi).getResultIntent());
        picture(jump, "buttons");

        click(jump, R.id.jump_screen_check_for_updates_button_id, null);
        // The update check's intent is only printed, not started.
        System.out.println("check for updates opens " + shadowOf(jump).getNextStartedActivity().getData());
        click(jump, R.id.jump_screen_about_button_id, null);
        // About is started for a result; it is built only to be pictured.
        start(shadowOf(jump).getNextStartedActivityForResult().intent);
        // Each document screen counts as open once its action manager reaches the given mode: 4
        // for the Word button, 3 for Sheet. Only Word also visits the file browser.
        document(jump, R.id.jump_screen_wtg_button_id, 4, true);
        document(jump, R.id.jump_screen_stg_button_id, 3, false);
    }

    /** A document screen from its launcher button: its welcome screen (and browser), then New. */
    private void document(Activity jump, int button, int editingMode, boolean browse) throws Exception {
        click(jump, button, null);
        // The document activity starts its welcome screen for a result as soon as it is set up.
        ToGoActivity screen = (ToGoActivity) start(shadowOf(jump).getNextStartedActivity());
        ShadowActivity.IntentForResult welcome = shadowOf(screen).getNextStartedActivityForResult();
        Activity welcomeScreen = start(welcome.intent);
        if (browse) {
            click(welcomeScreen, R.id.welcome_screen_open_file_button_id, null);
            // The browser is only pictured; the welcome screen goes on to New without a result
            // from it.
            start(shadowOf(welcomeScreen).getNextStartedActivityForResult().intent);
        }
        click(welcomeScreen, R.id.welcome_screen_create_file_button_id, null);
        // The welcome screen's result for New is passed back to the document activity, which then
        // opens the new document.
        shadowOf(screen).receiveResult(welcome.intent, shadowOf(welcomeScreen).getResultCode(), shadowOf(welcomeScreen).getResultIntent());
        // Waits up to 500 rounds of 20 ms (about 10 s) for the mode to change.
        for (int i = 0; i < 500 && screen.getActionManager().getMode() != editingMode; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails loudly rather than saving a picture of a screen that never opened the document.
        if (screen.getActionManager().getMode() != editingMode) {
            throw new IllegalStateException(screen.getClass().getSimpleName() + ": the new document did not open");
        }
        picture(screen, screen.getClass().getSimpleName() + "-new");
    }

    private Activity start(Intent intent) throws Exception {
        // The intent must carry an explicit component; asSubclass throws if the named class is not
        // an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        picture(activity, type.getSimpleName());
        return activity;
    }

    private void click(Activity activity, int id, String screen) throws Exception {
        activity.findViewById(id).performClick();
        // Idling lets work posted by the click handler run before the picture or the next step.
        shadowOf(Looper.getMainLooper()).idle();
        if (screen != null) {
            picture(activity, screen);
        }
    }

    private void picture(Activity activity, String name) throws Exception {
        picture(activity.getWindow().getDecorView(), name);
    }

    private void picture(View view, String name) throws Exception {
        // Advances the main looper's clock by 100 ms so pending and short-delayed work, such as
        // layout, runs before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // createBitmap rejects a zero width or height, so a view that was never laid out gives a
        // 1×1 image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For example, the third picture is the licence click after the launcher and registration
        // starts, so it is saved as 03-licence.png.
        File file = new File(screens, String.format("%02d-%s.png", ++count, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + file);
    }
}

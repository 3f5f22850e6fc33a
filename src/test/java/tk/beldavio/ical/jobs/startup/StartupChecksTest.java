/*
 * Launches the app through AppTestBase and checks what the start-up checks lead to. These are the
 * changelog and about dialogs on a first start, the calendar permission and provider checks that
 * end the app, a stored crash offered for e-mailing once, and taking over the free edition's
 * settings. Dialogs are found by their title and their buttons pressed. Counting dialogs by title
 * after a second launch shows what that start added.
 */
package tk.beldavio.ical.jobs.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import tk.beldavio.ical.AppTestBase;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.tools.checks.CipherStreams;
import tk.beldavio.icalimportexport.premium.R;

/** The checks BootinUpTask makes at each start, and the dialogs they lead to. */
public class StartupChecksTest extends AppTestBase {

    /**
     * The package name of the free edition, installed on the fake package manager in the takeover
     * test.
     */
    private static final String FREE_EDITION = "tk.beldavio.icalimportexport";

    @Test
    public void changelogAndAboutShowOnTheFirstStartOnly() throws Exception {
        launch();
        dialog(R.string.dialog_changelog_title).dismiss();
        press(R.string.dialog_about_title, DialogInterface.BUTTON_POSITIVE);

        launch();
        // Each count stays at one, so the second start opened neither dialog again.
        assertEquals(1, dialogsTitled(R.string.dialog_changelog_title).size());
        assertEquals(1, dialogsTitled(R.string.dialog_about_title).size());
    }

    @Test
    public void refusedCalendarPermissionIsExplainedAndEndsTheApp() throws Exception {
        // With the permission denied, the start-up has to ask for WRITE_CALENDAR.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        StartActivity activity = launch().get();
        // Gives the main looper half a second so the permission request has been made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_CALENDAR), Arrays.asList(request.requestedPermissions));
        // The user's refusal is handed back as the result of that request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();

        // The start-up went no further than the permission.
        assertTrue(dialogsTitled(R.string.license_error_title).isEmpty());
        // A refusal leads to the same dialog as a missing calendar provider, and its negative
        // button finishes the activity.
        press(R.string.activity_choose_no_provider_title, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingCalendarProviderIsReported() throws Exception {
        // A device without calendar storage: no provider answers for com.android.calendar.
        ShadowContentResolver.reset();
        StartActivity activity = launch().get();

        // The license check is not reached here either.
        assertTrue(dialogsTitled(R.string.license_error_title).isEmpty());
        press(R.string.activity_choose_no_provider_title, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void crashOfTheLastRunIsOfferedForReporting() throws Exception {
        // The last run crashed: the application's crash handler kept the exception.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("Calendar 7 vanished during the import"));
        // The crash handler wrote the exception to exception.bak in the cache directory.
        File stored = new File(app.getCacheDir(), "exception.bak");
        assertTrue(stored.exists());
        launch();
        // The start reads and deletes the file, which is why the crash is offered only once.
        assertFalse(stored.exists());

        press(R.string.dialog_appcrash_title, DialogInterface.BUTTON_POSITIVE);
        // Accepting starts an ACTION_SEND e-mail whose subject is the app name plus App Crash and
        // whose text holds the exception message.
        Intent email = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(app.getString(R.string.app_name) + " App Crash", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Calendar 7 vanished during the import"));

        // Reported once: the next start offers nothing.
        launch();
        assertEquals(1, dialogsTitled(R.string.dialog_appcrash_title).size());
    }

    @Test
    public void settingsOfTheInstalledFreeEditionAreTakenOver() throws Exception {
        // A fake free edition package plus its settings activity, so the package manager can
        // resolve the component the app asks for.
        PackageInfo freeEdition = new PackageInfo();
        freeEdition.packageName = FREE_EDITION;
        freeEdition.applicationInfo = new ApplicationInfo();
        freeEdition.applicationInfo.packageName = FREE_EDITION;
        shadowOf(app.getPackageManager()).installPackage(freeEdition);
        ComponentName settingsScreen = new ComponentName(FREE_EDITION, "tk.beldavio.ical.SettingsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settingsScreen);

        StartActivity activity = launch().get();
        press(R.string.dialog_migrate_title, DialogInterface.BUTTON_POSITIVE);

        // Accepting the migration starts the free edition's settings screen for a result.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(settingsScreen, asked.intent.getComponent());

        // The free edition's settings screen answers with its settings, encrypted with a password.
        ByteArrayOutputStream settings = new ByteArrayOutputStream();
        // The JSON is encrypted with the password that travels with it in the pwd extra, while the
        // data extra carries the bytes.
        try (OutputStream out = CipherStreams.encryptStream("from-free", settings)) {
            out.write("{\"preferences\":{\"connectTimeout\":7000}}".getBytes(StandardCharsets.UTF_8));
        }
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", settings.toByteArray()).putExtra("pwd", "from-free"));
        idle();

        // The value 7000 from the free edition's settings replaces the connect timeout.
        assertEquals(7000, Preferences.getInstance(app).getConnectTimeout());
        // Once the success dialog is dismissed, the app shows that the migration is complete.
        dialog(R.string.dialog_settings_import_success_title).dismiss();
        idle();
        assertNotNull(dialog(R.string.dialog_migrate_complete_title));
    }
}

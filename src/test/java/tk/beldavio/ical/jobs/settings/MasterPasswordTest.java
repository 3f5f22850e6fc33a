/*
 * Drives the encryption screen, reached from the dashboard's security button, and checks the raw
 * storage behind it. The first test turns the master password on and off. It reads the preferences
 * file and the schedule table directly to see the FTP password stored encrypted or plain, and
 * confirms that a new process still decrypts it. A wrong password changes nothing. The second test
 * removes the account that holds the stored key, so the screen offers to re-enable; only the right
 * password unlocks, and reset turns encryption off and drops the saved locations.
 */
package tk.beldavio.ical.jobs.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.fragments.settings.EncryptionFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.icalimportexport.premium.R;

/** The master password encrypts the stored credentials. */
public class MasterPasswordTest extends SettingsScreens {

    /**
     * Turned on from the dashboard's security button: the saved location's password is stored
     * encrypted, reads back in a new process, and turning it off (after a wrong password was
     * refused) stores it plain again.
     */
    @Test
    public void turnOnReadBackAfterRestartTurnOff() throws Exception {
        Fixtures.saveFtpLocation(app);
        Fixtures.saveImportSchedule(app, createCalendar("Personal"));
        StartActivity activity = openEncryption();
        TextView activate = activity.findViewById(R.id.fragment_encryption_activate_deactivate);
        assertEquals(app.getString(R.string.activity_start_encryption_enable), activate.getText().toString());
        // Before encryption, the password appears as plain text in both stores.
        assertTrue(storedLocations().contains("ftp-secret"));
        assertTrue(storedSchedule().contains("ftp-secret"));

        click(activate);
        enterNewPassword(R.string.dialog_encryption_title, "secret1");
        assertEquals(app.getString(R.string.activity_start_encryption_disable), activate.getText().toString());
        // Once encryption is on, neither the password nor the user name appears in the stored
        // locations, and the schedule's password is gone from the database row.
        assertFalse(storedLocations().contains("ftp-secret"));
        assertFalse(storedLocations().contains("alice"));
        assertFalse(storedSchedule().contains("ftp-secret"));

        // A new process reads the location back without asking.
        endProcess();
        activity = openEncryption();
        activate = activity.findViewById(R.id.fragment_encryption_activate_deactivate);
        assertEquals(app.getString(R.string.activity_start_encryption_disable), activate.getText().toString());
        // Reading through Preferences decrypts, so the same URL, user and password come back.
        CredentialInputAdapter location = Preferences.getInstance(app).getInputAdapters().get(0);
        assertEquals(Fixtures.FTP_URL, location.getResource().toString());
        assertEquals("alice", location.getUsername());
        assertEquals("ftp-secret", location.getPassword());
        // The schedule's copy decrypts as well.
        assertEquals("ftp-secret", Database.getInstance(app).getSchedulesOfType(null, true).get(0).getAdapter().getPassword());

        // Turning it off asks for the master password; a wrong one changes nothing.
        click(activate);
        enter(R.string.dialog_master_password_title, "secret2");
        assertEquals(app.getString(R.string.error_encryption), message(dialog(R.string.dialog_error_title)));
        // After the refused password, the stored locations are still encrypted.
        assertFalse(storedLocations().contains("ftp-secret"));
        click(activate);
        enter(R.string.dialog_master_password_title, "secret1");
        assertEquals(app.getString(R.string.activity_start_encryption_enable), activate.getText().toString());
        // Turned off with the right password, both stores hold the password as plain text again.
        assertTrue(storedLocations().contains("ftp-secret"));
        assertTrue(storedSchedule().contains("ftp-secret"));
    }

    /**
     * Without its stored key (the local "Settings" account is gone) the app asks for the master
     * password: a wrong one raises EncryptionWrongPasswordException, the right one unlocks. Reset
     * turns encryption off and drops the credentials it can no longer read.
     */
    @Test
    public void lostKeyUnlocksOnlyWithTheRightPasswordOrIsReset() throws Exception {
        Fixtures.saveFtpLocation(app);
        StartActivity activity = openEncryption();
        click(activity.findViewById(R.id.fragment_encryption_activate_deactivate));
        enterNewPassword(R.string.dialog_encryption_title, "secret1");

        endProcess();
        AccountManager accountManager = AccountManager.get(app);
        // The local account is dropped while the app's data stays, so the encrypted locations
        // remain.
        accountManager.removeAccountExplicitly(new Account("Settings", AppConstants.localPackage));
        activity = openEncryption();
        TextView activate = activity.findViewById(R.id.fragment_encryption_activate_deactivate);
        // Without it, the screen offers to re-enable instead of to disable.
        assertEquals(app.getString(R.string.activity_start_encryption_reenable), activate.getText().toString());

        click(activate);
        enter(R.string.dialog_master_password_title, "secret2");
        String error = ((TextView) dialog(R.string.dialog_error_title).findViewById(R.id.dialog_error_exception_text)).getText().toString();
        // The error dialog's text begins with the exception's class name.
        assertTrue(error, error.startsWith("tk.beldavio.ical.exceptions.EncryptionWrongPasswordException"));
        // The app is still locked after the wrong password.
        assertEquals(app.getString(R.string.activity_start_encryption_reenable), activate.getText().toString());

        click(activate);
        enter(R.string.dialog_master_password_title, "secret1");
        assertEquals(app.getString(R.string.activity_start_encryption_disable), activate.getText().toString());
        // The right password unlocks, and the location decrypts again.
        assertEquals("ftp-secret", Preferences.getInstance(app).getInputAdapters().get(0).getPassword());

        View reset = activity.findViewById(R.id.fragment_encryption_reset);
        click(reset);
        // Reset is confirmed in its own dialog.
        press(R.string.dialog_encryption_reset_title, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.activity_start_encryption_enable), activate.getText().toString());
        // Afterwards encryption is off, the reset button is hidden, the locations are empty and
        // the preference key is removed entirely.
        assertEquals(View.GONE, reset.getVisibility());
        assertTrue(Preferences.getInstance(app).getInputAdapters().isEmpty());
        assertNull(storedLocationsOrNull());
    }

    /**
     * Starts the app and taps the security button, failing unless the encryption screen is the one
     * shown.
     */
    private StartActivity openEncryption() throws Exception {
        StartActivity activity = start();
        click(activity.findViewById(R.id.fragment_dashboard_security));
        assertTrue(currentFragment(activity) instanceof EncryptionFragment);
        return activity;
    }

    /** The saved locations as the preferences file holds them. */
    private String storedLocations() {
        String stored = storedLocationsOrNull();
        // Fails the test when the key is missing, so the contains checks never run on null.
        assertNotNull(stored);
        return stored;
    }

    /** The planned import's location as the database holds it. */
    private String storedSchedule() {
        // Opens the app's database file read-only. The first row's adapter column is the one
        // schedule Fixtures saved.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(app.getPackageName()).getPath(), null,
                SQLiteDatabase.OPEN_READONLY); Cursor cursor = db.rawQuery("SELECT adapter FROM schedule", null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    private String storedLocationsOrNull() {
        // The saved locations live under the key "input" in the shared preferences file named
        // after the package, and this is null when the key is absent.
        return app.getSharedPreferences(app.getPackageName(), 0).getString("input", null);
    }
}

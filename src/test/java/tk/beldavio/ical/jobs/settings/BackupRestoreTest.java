/*
 * Checks that one password-encrypted backup carries each kind of saved state across a reinstall: a
 * saved FTP location, a planned import, a CalDAV account with its calendar and periodic sync, and
 * a preference. The first test backs up, wipes the app, shows that a wrong password restores
 * nothing, then restores with the right one and checks each item, including the restored
 * schedule's alarm. The second shows that while the master password is on, backing up asks for it
 * first. The clicking, typing and dialog-answering steps come from SettingsScreens.
 */
package tk.beldavio.ical.jobs.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.PeriodicSync;
import android.database.Cursor;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.List;

import org.junit.Test;

import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.checks.EncryptionManager;
import tk.beldavio.icalimportexport.premium.R;

/** Settings backed up to a password-encrypted .bak and restored into a wiped app. */
public class BackupRestoreTest extends SettingsScreens {

    @Test
    public void backupIsRestoredIntoWipedAppWithItsPassword() throws Exception {
        // Each fixture is one part of the backup that the checks after the restore look for: the
        // location, the schedule, the account and the read timeout.
        Fixtures.saveFtpLocation(app);
        Schedule schedule = Fixtures.saveImportSchedule(app, createCalendar("Personal"));
        Fixtures.createCalDavAccount(app);
        Preferences.getInstance(app).setReadTimeout(20000);

        StartActivity activity = openBackup();
        click(activity.findViewById(R.id.fragment_settings_backup_restore_backup));
        // This password encrypts the .bak, and the restore must be given the same one later.
        enterNewPassword(R.string.dialog_settings_export_title, "backup1");
        assertNotNull(dialog(R.string.dialog_settings_export_success_title));
        // Exactly one file lands in the app's external folder, and restore() depends on this when
        // it expects a single entry in the file chooser.
        File[] backups = new File(Environment.getExternalStorageDirectory(), "icalimportexport").listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().endsWith(".bak"));

        // After the wipe, only the .bak and the calendars outside the app's account type are left.
        wipe();
        activity = openBackup();
        // A wrong password is refused and restores nothing.
        restore(activity, "wrong1");
        // restore() only presses the button, so idling lets the background restore reach its error
        // dialog.
        idle();
        assertNotNull(dialog(R.string.dialog_error_title));
        // The wrong password wrote nothing, so the saved locations are still empty.
        assertTrue(Preferences.getInstance(app).getInputAdapters().isEmpty());

        restore(activity, "backup1");
        // The planned import asks for its calendar; the matching one is offered.
        press(awaitDialog(R.string.dialog_settings_import_schedule_title), DialogInterface.BUTTON_NEUTRAL);
        assertNotNull(dialog(R.string.dialog_settings_import_success_title));

        List<CredentialInputAdapter> favourites = Preferences.getInstance(app).getInputAdapters();
        assertEquals(1, favourites.size());
        // The location comes back with its URL, user and password readable.
        assertEquals(Fixtures.FTP_URL, favourites.get(0).getResource().toString());
        assertEquals("alice", favourites.get(0).getUsername());
        assertEquals("ftp-secret", favourites.get(0).getPassword());

        List<Schedule> schedules = Database.getInstance(app).getSchedulesOfType(null, true);
        assertEquals(1, schedules.size());
        assertEquals("Hourly FTP", schedules.get(0).getName());
        // The calendar id is the one from before the wipe: wipe() kept that calendar, and the
        // restore tied the schedule back to it.
        assertEquals(schedule.getCalendarId(), schedules.get(0).getCalendarId());
        // The schedule's own copy of the credentials is restored as well.
        assertEquals("ftp-secret", schedules.get(0).getAdapter().getPassword());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The restore set the schedule's alarm again, and its action is the prefix followed by the
        // restored id, e.g. maumauSchedule1 for id 1.
        assertEquals("maumauSchedule" + schedules.get(0).getId(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());

        AccountHelper accountHelper = new AccountHelper(app);
        Account[] accounts = accountHelper.getAccounts();
        assertEquals(1, accounts.length);
        assertEquals("dav-secret", accountHelper.getPassword(accounts[0]));
        // The account's one calendar is back in the calendar provider.
        assertEquals(1, calDavCalendars());
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(accounts[0], "com.android.calendar");
        assertEquals(1, syncs.size());
        // PeriodicSync.period is in seconds, so 7200 is a sync every two hours.
        assertEquals(7200, syncs.get(0).period);

        // The read timeout set at the start comes back, so plain preferences are restored too.
        assertEquals(20000, Preferences.getInstance(app).getReadTimeout());
    }

    /** While the master password is on, backing up asks for it first; a wrong one is refused. */
    @Test
    public void backupAsksForTheMasterPassword() throws Exception {
        Fixtures.saveFtpLocation(app);
        // With the master password on, the backup cannot be written until it is entered.
        EncryptionManager.getInstance(app).enableEncryption(app, "secret1");

        StartActivity activity = openBackup();
        click(activity.findViewById(R.id.fragment_settings_backup_restore_backup));
        // A wrong master password shows the encryption error and never reaches the export dialog.
        enter(R.string.dialog_master_password_title, "secret2");
        assertEquals(app.getString(R.string.error_encryption), message(dialog(R.string.dialog_error_title)));
        assertNull(dialog(R.string.dialog_settings_export_title));

        click(activity.findViewById(R.id.fragment_settings_backup_restore_backup));
        enter(R.string.dialog_master_password_title, "secret1");
        // The right one opens the export dialog, where the backup's own password is chosen.
        assertNotNull(dialog(R.string.dialog_settings_export_title));
    }

    /**
     * Opens the settings and then the backup-and-restore screen, returning the activity for
     * further clicks.
     */
    private StartActivity openBackup() throws Exception {
        StartActivity activity = openSettings();
        click(activity.findViewById(R.id.fragment_settings_backup_restore_button));
        return activity;
    }

    /**
     * Restore: the .bak picked in the file chooser, then its password. The restore then runs in the
     * background, and may wait for the user's answer to a dialog.
     */
    private void restore(StartActivity activity, String password) throws Exception {
        click(activity.findViewById(R.id.fragment_settings_backup_restore_restore));
        ListView files = dialog(R.string.dialog_choose_file_title).findViewById(R.id.dialog_file_listview);
        // wipe() left the single .bak, so the chooser lists one entry.
        assertEquals(1, files.getAdapter().getCount());
        files.performItemClick(null, 0, 0);
        idle();
        AlertDialog passwordDialog = dialog(R.string.dialog_settings_password_title);
        ((EditText) passwordDialog.findViewById(R.id.dialog_input_edittext)).setText(password);
        // There is no idle here: callers wait for the background restore themselves, either by
        // idling or by awaiting a dialog.
        passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Uninstalled and installed again: the app's preferences, database and accounts are gone, and
     * with its account the calendar provider dropped the account's calendars. The backup stays on
     * external storage.
     */
    private void wipe() throws Exception {
        // The process ends before the stored data is cleared and again after the checks, so the
        // restore begins in a new process that reads only what is left.
        endProcess();
        app.getSharedPreferences(app.getPackageName(), 0).edit().clear().commit();
        app.deleteDatabase(app.getPackageName());
        AccountManager accountManager = AccountManager.get(app);
        for (Account account : accountManager.getAccounts()) {
            accountManager.removeAccountExplicitly(account);
        }
        // Only rows of the app's account type are deleted, as the provider does when the app's
        // account goes; other calendars keep their ids.
        app.getContentResolver().delete(AndroidCalendar.CONTENT_URI, "account_type=?", new String[]{AppConstants.packagePrefix});
        assertEquals(0, calDavCalendars());
        assertTrue(Preferences.getInstance(app).getInputAdapters().isEmpty());
        endProcess();
    }

    private int calDavCalendars() {
        // try-with-resources closes the cursor, and the count is the number of calendars of the
        // app's account type.
        try (Cursor cursor = app.getContentResolver().query(AndroidCalendar.CONTENT_URI, null, "account_type=?",
                new String[]{AppConstants.packagePrefix}, null)) {
            return cursor.getCount();
        }
    }
}

package tk.beldavio.ical.jobs.settings;

import android.content.Context;
import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.checks.EncryptionManager;

/** The saved state the settings jobs work on, stored the way the app's own screens store it. */
final class Fixtures {

    static final String FTP_URL = "ftp://127.0.0.1:2121/cal/two.ics";

    private Fixtures() {
    }

    /** A saved FTP location with user and password. */
    static CredentialInputAdapter ftpLocation(String url) {
        CredentialInputAdapter adapter = new CredentialInputAdapter(new Resource(Uri.parse(url)), "alice", "ftp-secret",
                CredentialInputAdapter.TYPE.FTP);
        adapter.setProfileName("Calendar FTP");
        return adapter;
    }

    /** Locations saved before on other screens: a WebDAV folder and, for exports, an e-mail target. */
    static void saveWebDavAndMailLocations(Context context) {
        CredentialInputAdapter webdav = new CredentialInputAdapter(new Resource(Uri.parse("http://127.0.0.1:8080/dav/cal/team.ics")),
                "alice", "dav-secret", CredentialInputAdapter.TYPE.WEBDAV);
        webdav.setProfileName("Team WebDAV");
        CredentialInputAdapter mail = new CredentialInputAdapter(new Resource(Uri.parse("content://calendar.ics")),
                "me@example.org", "My calendar", CredentialInputAdapter.TYPE.EMAIL);
        mail.setProfileName("Mail to me");
        Preferences.getInstance(context).setInputAdapters(Arrays.asList(webdav, mail));
    }

    static void saveFtpLocation(Context context) {
        Preferences.getInstance(context).setInputAdapters(Collections.singletonList(ftpLocation(FTP_URL)));
    }

    /**
     * An hourly planned import from the FTP location into the calendar, stored as
     * FinishImportScheduleFragment stores it.
     */
    static Schedule saveImportSchedule(Context context, long calendarId) {
        EncryptionManager.obtain(context);
        Schedule schedule = new Schedule(true, true, false, false);
        schedule.setCalendarId(calendarId);
        schedule.setConfiguration(new ImportConfiguration(0));
        schedule.setAdapter(ftpLocation(FTP_URL));
        schedule.setType(Schedule.TYPE.IMPORT);
        schedule.setInterval(Interval.forInterval(3600000L));
        schedule.setName("Hourly FTP");
        return Database.getInstance(context).saveSchedule(schedule);
    }

    /** A CalDAV account with one calendar, created as CalDavSettingsFragment creates it. */
    static void createCalDavAccount(Context context) throws Exception {
        new AccountHelper(context).createAccount("http://127.0.0.1:8008/", "alice", "dav-secret",
                Collections.singletonList(CalendarInfo.parse("#FF0000>|<Work>|<http://127.0.0.1:8008/calendars/alice/work/>|<>|<true", ">\\|<")));
    }
}

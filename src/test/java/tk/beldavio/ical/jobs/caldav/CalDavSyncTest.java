/*
 * Runs whole CalDAV syncs against CalDavServer. Each test seeds the server, connects the Work
 * calendar through the app's screens, and then syncs by pulling the history down and running the
 * requested sync adapter by hand. Assertions compare the server's stored events and request log,
 * the device's calendar rows read through the content resolver, and the texts the history and
 * error report show. connectAndSync sets the paid licence answer before the first sync; connecting
 * through connectAccount alone leaves it unset.
 */
package tk.beldavio.ical.jobs.caldav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.text.Html;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.Policy;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.icalimportexport.premium.R;

/**
 * Each test assigns the inherited server field, which the base class stops after the test.
 */
public class CalDavSyncTest extends CalDavTestBase {

    /** With the store answering paid: down, an unchanged CTag, then new, changed and deleted events both ways. */
    @Test
    public void syncsBothWays() throws Exception {
        // Digest here puts the challenge and response check under every request of the two-way
        // sync.
        server = new CalDavServer(CalDavServer.Auth.DIGEST);
        server.put("planning.ics");
        server.put("review.ics");
        StartActivity activity = start();
        Account account = connectAndSync(activity);
        assertEquals(map("Planning", CalDavServer.CALENDAR + "planning.ics", "Review", CalDavServer.CALENDAR + "review.ics"), deviceEvents(account));

        // Counting before the sync isolates the requests this sync makes.
        int before = server.requests().size();
        pullToSync(activity, account);
        // With nothing changed the CTag is the same, so the sync ends after discovery: entry URL,
        // principal and home, with no REPORT, GET or PUT.
        assertEquals("calendar list only", Arrays.asList("PROPFIND /remote.php/dav/", "PROPFIND /principals/alice/",
                "PROPFIND /calendars/alice/"), server.requests().subList(before, server.requests().size()));

        // A new device event and a server-side deletion come before the same sync, so both
        // directions run at once.
        long lunchId = insertEvent(calendarId(account), "Lunch", 1893672000000L);
        server.delete("review.ics");
        pullToSync(activity, account);
        // The upload is the last logged request, so the text after "PUT " is the href the app
        // chose for Lunch.
        String lunchHref = server.requests().get(server.requests().size() - 1).substring("PUT ".length());
        assertTrue(server.events().get(lunchHref).contains("SUMMARY:Lunch"));
        // Review is gone and Lunch follows Planning, since the server keeps insertion order.
        assertEquals(Arrays.asList(CalDavServer.CALENDAR + "planning.ics", lunchHref), new ArrayList<>(server.events().keySet()));
        assertEquals(map("Lunch", lunchHref, "Planning", CalDavServer.CALENDAR + "planning.ics"), deviceEvents(account));
        String history = texts(activity.getWindow().getDecorView());
        assertTrue(history, history.contains("Uploaded: 1 " + app.getString(R.string.status_inserted)));

        ContentValues moved = new ContentValues();
        moved.put(CalendarContract.Events.TITLE, "Planning moved");
        // The rename and the deletion both happen on the device, so this sync must upload one
        // change and one deletion.
        app.getContentResolver().update(CalendarContract.Events.CONTENT_URI, moved, "title = ?", new String[] {"Planning"});
        app.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, lunchId), null, null);
        pullToSync(activity, account);
        assertEquals(Arrays.asList(CalDavServer.CALENDAR + "planning.ics"), new ArrayList<>(server.events().keySet()));
        assertTrue(server.events().get(CalDavServer.CALENDAR + "planning.ics").contains("SUMMARY:Planning moved"));
        // No " dirty" suffix shows that the device rows were marked clean after the upload.
        assertEquals(map("Planning moved", CalDavServer.CALENDAR + "planning.ics"), deviceEvents(account));
    }

    /**
     * Changes on the server to an event and, next, to a recurring event with a moved occurrence
     * both reach the phone in one sync; neither overwrites the other.
     */
    @Test
    public void changedEventAndChangedRecurringEventSyncDown() throws Exception {
        server = new CalDavServer(CalDavServer.Auth.BASIC);
        server.put("planning.ics");
        server.put("standup.ics");
        StartActivity activity = start();
        Account account = connectAndSync(activity);
        String planning = CalDavServer.CALENDAR + "planning.ics", standup = CalDavServer.CALENDAR + "standup.ics";
        // The recurring event gives two rows with the same href: the series and its moved
        // occurrence.
        assertEquals(map("Planning", planning, "Standup", standup, "Standup moved", standup), deviceEvents(account));

        // Replacing both resources gives them new ETags and moves the CTag, as another client's
        // edit would.
        server.put("planning.ics", "planning-changed.ics");
        server.put("standup.ics", "standup-changed.ics");
        pullToSync(activity, account);
        assertEquals(map("Planning changed", planning, "Standup changed", standup, "Standup moved later", standup),
                deviceEvents(account));
    }

    /**
     * With the store answering unpaid, the sync ends in LicenseException before it asks the
     * server: the history and the notification's report show it.
     */
    @Test
    public void syncWithoutLicenceEndsInLicenseException() throws Exception {
        server = new CalDavServer(CalDavServer.Auth.BASIC);
        server.put("planning.ics");
        StartActivity activity = start();
        // connectAccount alone, so the paid answer of connectAndSync is never set.
        Account account = connectAccount(activity);
        openCalendar(activity);
        int before = server.requests().size();
        pullToSync(activity, account);
        // An unchanged count shows that the sync failed before any request reached the server.
        assertEquals(before, server.requests().size());
        assertEquals(map(), deviceEvents(account));
        String licence = app.getString(R.string.license_invalid);
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Error: " + licence));
        String report = texts(openSyncNotification(account).getWindow().getDecorView());
        // The report puts a line break after the global errors heading, with the licence message
        // among them.
        assertTrue(report, report.contains(app.getString(R.string.list_item_syncerreport_global_errors) + "\n")
                && report.contains(licence));
    }

    /**
     * An event the app cannot read is reported in the notification's report; the user deletes it
     * on the server from there and syncs again, which ends without errors.
     */
    @Test
    public void reportShowsFailingEvent() throws Exception {
        server = new CalDavServer(CalDavServer.Auth.BASIC);
        server.put("planning.ics");
        server.put("broken.ics");
        StartActivity activity = start();
        Account account = connectAndSync(activity);
        // Only the readable event reaches the device; the broken one is reported, not imported.
        assertEquals(map("Planning", CalDavServer.CALENDAR + "planning.ics"), deviceEvents(account));

        Activity report = openSyncNotification(account);
        String shown = texts(report.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Work\n") && shown.contains(CalDavServer.CALENDAR + "broken.ics")
                && shown.contains("Unparseable date: \"20301399T250000Z\""));
        // The link text is HTML in the resources, so it is turned into plain text to match the
        // shown view.
        click(report, Html.fromHtml(app.getString(R.string.list_item_syncerreport_delete_remote)).toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        // Confirming deletes the resource on the server at once, before any sync.
        assertEquals(Arrays.asList(CalDavServer.CALENDAR + "planning.ics"), new ArrayList<>(server.events().keySet()));
        assertTrue(!texts(report.getWindow().getDecorView()).contains("broken.ics"));

        report.findViewById(R.id.activity_syncerreport_syncagain).performClick();
        runStartedServices();
        runRequestedSync(account);
        // No error notification after the new sync, since the broken event is gone.
        assertTrue(syncNotifications().isEmpty());
        assertEquals(map("Planning", CalDavServer.CALENDAR + "planning.ics"), deviceEvents(account));
    }

    /** Turned while it shows, the report is read again and stays on screen. */
    @Test
    public void reportStaysWhenTurned() throws Exception {
        server = new CalDavServer(CalDavServer.Auth.BASIC);
        server.put("broken.ics");
        StartActivity activity = start();
        Account account = connectAndSync(activity);

        // recreate rebuilds the report activity, which must load its report again.
        openSyncNotification(account).recreate();
        idle();
        assertNull("the report could not be read again", shadowOf(app).getNextStartedActivity());
    }

    /** With the store answering paid: the account connected in the started app, its calendar open and synced once. */
    private Account connectAndSync(StartActivity activity) throws Exception {
        Account account = connectAccount(activity);
        // The paid answer is set after connecting and before the first sync.
        LicenseChecker.setTestAnswer(Policy.LICENSED);
        openCalendar(activity);
        pullToSync(activity, account);
        return account;
    }

    private void pullToSync(StartActivity activity, Account account) throws Exception {
        pullToSync(activity);
        // pullToSync only asks for a sync; runRequestedSync runs it and fails unless exactly one
        // sync was requested.
        runRequestedSync(account);
    }

    /**
     * Takes a title, then its href, repeated; a TreeMap makes comparisons ignore row order. An odd
     * count fails on the missing href, and a repeated title keeps its last href.
     */
    private static TreeMap<String, String> map(String... titlesAndHrefs) {
        TreeMap<String, String> map = new TreeMap<>();
        for (int i = 0; i < titlesAndHrefs.length; i += 2) {
            map.put(titlesAndHrefs[i], titlesAndHrefs[i + 1]);
        }
        return map;
    }

    /**
     * The first calendar row of the account; the test fails if there is none.
     */
    private long calendarId(Account account) {
        try (Cursor cursor = app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[] {"_id"},
                "account_name = ?", new String[] {account.name}, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(0);
        }
    }

    /** Title and server address of each event in the account's calendar that is neither deleted nor changed. */
    private TreeMap<String, String> deviceEvents(Account account) {
        TreeMap<String, String> events = new TreeMap<>();
        try (Cursor cursor = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] {"title", "sync_data2", "dirty", "deleted"},
                "calendar_id = ?", new String[] {Long.toString(calendarId(account))}, null)) {
            while (cursor.moveToNext()) {
                // sync_data2 holds the event's href; a dirty or deleted row gets " dirty"
                // appended, e.g. "/calendars/alice/work/planning.ics dirty" while an edit waits
                // for upload. Rows sharing a title collapse into one entry.
                events.put(cursor.getString(0), cursor.getString(1) + (cursor.getInt(2) + cursor.getInt(3) > 0 ? " dirty" : ""));
            }
        }
        return events;
    }
}

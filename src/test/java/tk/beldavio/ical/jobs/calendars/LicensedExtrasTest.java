/*
 * Drives the dashboard extras, purge and archive, as a user would, over calendar rows seeded
 * through CalendarRows, and checks the calendar contents afterwards. Each paid test goes through
 * openExtra, which sets the licence answer before launch, opens the extra and picks the calendar.
 * A job's work happens only when runStartedServices runs the services that the tap started.
 * Archive tests first check the written .ics file and the untouched calendar. They then answer the
 * result dialog and two confirmations, and run the services again before checking what was
 * deleted.
 */
package tk.beldavio.ical.jobs.calendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.widget.DatePicker;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.Policy;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tk.beldavio.ical.fragments.archive.ArchiveFragment;
import tk.beldavio.ical.fragments.extras.PurgeFragment;
import tk.beldavio.icalimportexport.premium.R;

/** Dashboard "extras": purge a calendar and archive its old events, both behind the licence. */
public class LicensedExtrasTest extends CalendarJobsBase {

    /** 2024-01-01 10:00 UTC. */
    private static final long JANUARY = 1704103200000L;

    /** 2024-03-01 10:00 UTC. */
    private static final long MARCH = 1709287200000L;

    /**
     * One week in milliseconds, 604800000; it starts the weekly series one week after the single
     * event.
     */
    private static final long WEEK = 7 * 86400000L;

    /** With the store answering unpaid, both extras stay disabled. */
    @Test
    public void extrasStayDisabledUnpaid() throws Exception {
        // No test answer is set here, unlike in openExtra, so the licence check runs with whatever
        // answer the checker gives by default.
        activity = launch().get();
        tap(R.id.fragment_dashboard_extras);

        // Both buttons are looked up after the extras screen is open, so a disabled state comes
        // from the licence answer and not from a missing view.
        assertFalse(activity.findViewById(R.id.fragment_extras_purge).isEnabled());
        assertFalse(activity.findViewById(R.id.fragment_extras_archive).isEnabled());
    }

    /** Paid: purge empties the chosen calendar only, and goes on after the user leaves the screen. */
    @Test
    public void purgeEmptiesOnlyThatCalendar() throws Exception {
        // Calendar B holds an event that must survive, which shows the purge is limited to the
        // picked calendar.
        long a = addCalendar("A");
        long b = addCalendar("B");
        rows.event(a, "Meeting", JANUARY, null);
        // A recurring row with four weekly instances, so the purge must remove series rows as well
        // as single events.
        rows.event(a, "Weekly", JANUARY + WEEK, "FREQ=WEEKLY;COUNT=4");
        rows.event(b, "Other", JANUARY, null);
        openExtra(R.id.fragment_extras_purge, a);
        // Proves the purge button led to the purge screen before its start button is tapped.
        assertTrue(currentFragment(activity) instanceof PurgeFragment);

        // The confirmation dialog names the calendar, formatted from the string resource with "A".
        tap(R.id.fragment_purge_start);
        assertEquals(app.getString(R.string.activity_purge_dialog_message, "A"), message(latestDialog()));
        confirm();
        // The activity is left before the started service runs, so the deletion must not depend on
        // the screen still being open.
        activity.onBackPressed();
        idle();
        // Only now does the purge service run; before this call the rows of A are still there.
        runStartedServices();

        assertEquals(Collections.emptyList(), titles(a));
        assertEquals(Arrays.asList("Other"), titles(b));
    }

    /** Paid, the app closed and opened again within two days: the store's kept answer holds, a purge runs. */
    @Test
    public void paidAnswerHoldsWhenTheAppOpensAgain() throws Exception {
        long a = addCalendar("A");
        rows.event(a, "Meeting", JANUARY, null);
        // The licensed answer is given before the first launch, and that launch ends with the full
        // lifecycle and the process end, before the extra is opened in a new launch.
        LicenseChecker.setTestAnswer(Policy.LICENSED);
        launch().pause().stop().destroy();
        endProcess();

        openExtra(R.id.fragment_extras_purge, a);
        tap(R.id.fragment_purge_start);
        confirm();
        // Runs the purge that the confirmation started, so the check below sees its result.
        runStartedServices();

        assertEquals(Collections.emptyList(), titles(a));
    }

    /**
     * Paid: archive up to 2024-02-01 writes only the events that end before that day (a series
     * that goes on stays), and after both confirmations deletes only those.
     */
    @Test
    public void archiveWritesAndDeletesOnlyOldEvents() throws Exception {
        // Two calendars again, so the archive's deletion can be shown to leave calendar B alone.
        long a = addCalendar("A");
        long b = addCalendar("B");
        rows.event(a, "Old", JANUARY, null);
        // Two weekly instances, one day and eight days after JANUARY, both before the cut-off, so
        // the whole series is old.
        rows.event(a, "Old series", JANUARY + 86400000L, "FREQ=WEEKLY;COUNT=2");
        // Twenty weekly instances run on for about nineteen weeks, past the cut-off, so this
        // series stays and is not archived.
        rows.event(a, "Going on", JANUARY + 86400000L, "FREQ=WEEKLY;COUNT=20");
        ContentValues attendee = new ContentValues();
        // The attendee belongs to the event at MARCH, after the cut-off; the dialog checks below
        // show it is not counted.
        attendee.put(Attendees.EVENT_ID, rows.event(a, "New", MARCH, null));
        attendee.put(Attendees.ATTENDEE_EMAIL, "anna@example.org");
        app.getContentResolver().insert(Attendees.CONTENT_URI, attendee);
        rows.event(b, "Other", JANUARY, null);
        // The target folder is created up front so the file chooser can point at an existing
        // directory.
        File folder = new File(app.getExternalCacheDir(), "archive");
        folder.mkdirs();
        openExtra(R.id.fragment_extras_archive, a);
        assertTrue(currentFragment(activity) instanceof ArchiveFragment);

        // Base name "old" becomes the file old.ics that the assertions below expect.
        chooseFileTarget(activity, folder, "old");
        ((DatePicker) activity.findViewById(R.id.fragment_archive_datepicker)).updateDate(2024, 1, 1);
        tap(R.id.fragment_archive_start);
        // Runs the archive export; no deletion happens in this step.
        runStartedServices();
        // The attendee of the event that stays is not counted as archived.
        String shown = message(latestDialog());
        assertFalse(shown, shown.contains(app.getString(R.string.pretty_print_attendees, "")));
        // Formatting the label resources with an empty argument gives their fixed text, so any
        // mention of attendees or reminders in the dialog would match.
        assertFalse(shown, shown.contains(app.getString(R.string.pretty_print_reminders, "")));

        // The folder holds just the one file, so the archive wrote nothing else there.
        assertEquals(Arrays.asList("old.ics"), Arrays.asList(folder.list()));
        assertEquals(Arrays.asList("Old", "Old series"), summaries(new File(folder, "old.ics")));
        List<String> all = Arrays.asList("Going on", "New", "Old", "Old series");
        // All four events of A are still there after the export, before any confirmation.
        assertEquals(all, titles(a));

        // The neutral button of the result dialog leads on to deleting the archived events.
        answer(DialogInterface.BUTTON_NEUTRAL);
        confirm();
        // After the first confirmation nothing is deleted yet; a second one is needed.
        assertEquals(all, titles(a));
        confirm();
        // The delete service runs here, after the second confirmation.
        runStartedServices();

        // Only the two archived events are gone; the ongoing series and the later event stay.
        assertEquals(Arrays.asList("Going on", "New"), titles(a));
        assertEquals(Arrays.asList("Other"), titles(b));
    }

    /** Paid: an event before the archive date with an extra date (RDATE) after it stays in the calendar, unarchived. */
    @Test
    public void archiveKeepsEventWithLaterExtraDate() throws Exception {
        long a = addCalendar("A");
        // A plain old event that the archive should write and delete.
        rows.event(a, "Old", JANUARY, null);
        ContentValues later = new ContentValues();
        later.put(Events.RDATE, "20240401T100000Z");
        // The RDATE is set by an update on the inserted row, whose id comes from rows.event, since
        // CalendarRows.event takes no RDATE.
        app.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI,
                rows.event(a, "Again in April", JANUARY, null)), later, null, null);
        File folder = new File(app.getExternalCacheDir(), "archive");
        folder.mkdirs();
        openExtra(R.id.fragment_extras_archive, a);

        chooseFileTarget(activity, folder, "old");
        ((DatePicker) activity.findViewById(R.id.fragment_archive_datepicker)).updateDate(2024, 1, 1);
        tap(R.id.fragment_archive_start);
        runStartedServices();
        // Only "Old" is written; the event with the later extra date is left out of the file.
        assertEquals(Arrays.asList("Old"), summaries(new File(folder, "old.ics")));

        answer(DialogInterface.BUTTON_NEUTRAL);
        confirm();
        confirm();
        runStartedServices();
        // After both confirmations only the event with the later extra date remains.
        assertEquals(Arrays.asList("Again in April"), titles(a));
    }

    /** Starts paid, opens the extra from the dashboard and picks the calendar it works on. */
    private void openExtra(int button, long calendarId) throws Exception {
        // The answer must be set before launch so the extras screen starts with the licensed
        // state.
        LicenseChecker.setTestAnswer(Policy.LICENSED);
        activity = launch().get();
        tap(R.id.fragment_dashboard_extras);
        // Fails early if the licence did not enable the button, rather than tapping a disabled
        // view.
        assertTrue(activity.findViewById(button).isEnabled());
        tap(button);
        // Picks the calendar in the chooser that opens after the extra's button.
        pickCalendar(calendarId);
    }

    /**
     * Reads the written file with ical4j and returns the SUMMARY of every VEVENT, sorted so the
     * checks do not depend on the order in the file.
     */
    private static List<String> summaries(File file) throws Exception {
        List<String> summaries = new ArrayList<>();
        try (InputStream in = new FileInputStream(file)) {
            for (Object event : new CalendarBuilder().build(in).getComponents(Component.VEVENT)) {
                summaries.add(((VEvent) event).getSummary().getValue());
            }
        }
        Collections.sort(summaries);
        return summaries;
    }
}

package tk.beldavio.ical.jobs.calendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.provider.CalendarContract.Events;

import host.calendar.CalendarProviderStub;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;

import tk.beldavio.ical.fragments.extras.TransferFragment;
import tk.beldavio.ical.views.CalendarView;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.icalimportexport.premium.R;

/** Dashboard "transfer": copy the events of one calendar into another, and move them. */
public class TransferTest extends CalendarJobsBase {

    /** 2024-01-01 10:00 UTC. */
    private static final long DAY = 1704103200000L;

    @Test
    public void copyThenMove() throws Exception {
        long a = addCalendar("A");
        long b = addCalendar("B");
        rows.event(a, "Meeting", DAY, null);
        rows.event(a, "Weekly", DAY + 86400000L, "FREQ=WEEKLY;COUNT=4");
        openTransfer(a, b);

        tap(R.id.fragment_transfer_start);
        runStartedServices();
        assertEquals(Arrays.asList("Meeting", "Weekly"), titles(a));
        assertEquals(Arrays.asList("Meeting", "Weekly"), titles(b));
        assertEquals("FREQ=WEEKLY;COUNT=4", rows.eventValue(b, "Weekly", Events.RRULE));
        assertEquals(String.valueOf(DAY + 3600000L), rows.eventValue(b, "Meeting", Events.DTEND));

        // Move: the source is emptied once all its events are in the destination (already there
        // from the copy, so none is added twice).
        moveAndStart();
        assertEquals(Collections.emptyList(), titles(a));
        assertEquals(Arrays.asList("Meeting", "Weekly"), titles(b));
    }

    @After
    public void emptyStorage() {
        FullCalendarStorage.full = false;
    }

    /** An event the destination could not store keeps the whole source as it was. */
    @Test
    public void moveLeavesSourceWhenAnEventFails() throws Exception {
        Robolectric.setupContentProvider(FullCalendarStorage.class, "com.android.calendar");
        long a = addCalendar("A");
        long b = addCalendar("B");
        rows.event(a, "Meeting", DAY, null);
        rows.event(a, "Too much", DAY + 86400000L, null);
        FullCalendarStorage.full = true;
        openTransfer(a, b);

        moveAndStart();
        assertEquals(Arrays.asList("Meeting", "Too much"), titles(a));
        assertEquals(Arrays.asList("Meeting"), titles(b));
    }

    private void openTransfer(long source, long destination) throws Exception {
        activity = launch().get();
        tap(R.id.fragment_dashboard_transfer);
        assertTrue(currentFragment(activity) instanceof TransferFragment);
        assertEquals(source, ((CalendarView) activity.findViewById(R.id.fragment_transfer_source)).getCalendar().getId());
        assertEquals(destination, ((CalendarView) activity.findViewById(R.id.fragment_transfer_destination)).getCalendar().getId());
    }

    private void moveAndStart() throws Exception {
        ((HelpCheckBox) activity.findViewById(R.id.view_export_settings_purge_calendar_after_transfer)).getCheckBox().performClick();
        idle();
        assertEquals(app.getString(R.string.dialog_export_settings_really_delete_message), message(latestDialog()));
        confirm();
        tap(R.id.fragment_transfer_start);
        runStartedServices();
    }

    /**
     * Stand-in for the phone's calendar provider once its storage is full: it refuses to store
     * the event titled "Too much", as SQLite refuses a write then; all else as CalendarProviderStub.
     */
    public static class FullCalendarStorage extends CalendarProviderStub {
        static boolean full;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (full && "Too much".equals(values.getAsString(Events.TITLE))) {
                throw new SQLiteFullException("database or disk is full");
            }
            return super.insert(uri, values);
        }
    }
}

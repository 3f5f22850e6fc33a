/*
 * One test walks the insert screen, opened on the three-event file, two ways in turn. The view
 * button starts EventDisplayActivity, which only shows the events. The filter checkbox with the
 * start button swaps EventDisplayFragment into StartActivity, with a ticked box on each row. The
 * calendar is checked empty after the first step, so the titles at the end come only from the
 * filtered import.
 */
package tk.beldavio.ical.jobs.importing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import tk.beldavio.ical.EventDisplayActivity;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.icalimportexport.premium.R;

/** The file's events are shown before the import, and only those the user leaves selected are imported. */
public class PreviewSelectTest extends ImportingBase {

    @Test
    public void previewsThenImportsOnlyTheSelection() throws Exception {
        long calendarId = createCalendar("Import");
        StartActivity activity = openInsertOfFile();

        // "View": the events in a screen of their own, nothing imported.
        activity.findViewById(R.id.fragment_insert_viewinsert).performClick();
        idle();
        // The view button launches a separate activity; its rows are read from that activity, not
        // from StartActivity.
        EventDisplayActivity display = startNextActivity(EventDisplayActivity.class);
        List<String> shown = new ArrayList<>();
        for (View row : rows(display.findViewById(R.id.fragment_event_display_list))) {
            shown.add(((TextView) row.findViewById(R.id.list_item_vevent_vevent)).getText().toString());
            // In this view each row's checkbox is GONE, unlike the filter list below, where the
            // same row ids carry a ticked box.
            assertEquals(View.GONE, row.findViewById(R.id.list_item_vevent_checkbox).getVisibility());
        }
        assertEquals(3, shown.size());
        // Contains checks on the joined text, so row order and any text around a title don't
        // matter; the message shows the list.
        assertTrue(shown.toString(), shown.toString().contains("Weekly meeting") && shown.toString().contains("Dentist")
                && shown.toString().contains("Concert in Berlin"));
        // Viewing writes nothing: the calendar is still empty.
        assertEquals(Collections.emptyList(), titles(calendarId));

        // "Filter" and insert: the events to choose from, one unticked, then only the others imported.
        ((CheckBox) activity.findViewById(R.id.fragment_insert_filter)).setChecked(true);
        activity.findViewById(R.id.fragment_insert_startinserting).performClick();
        idle();
        assertTrue(currentFragment(activity) instanceof EventDisplayFragment);
        for (View row : rows(activity.findViewById(R.id.fragment_event_display_list))) {
            CheckBox box = row.findViewById(R.id.list_item_vevent_checkbox);
            assertTrue(box.isChecked());
            // Clicking the row's container, not the box, unticks Dentist; the other two rows stay
            // ticked.
            if (((TextView) row.findViewById(R.id.list_item_vevent_vevent)).getText().toString().contains("Dentist")) {
                row.findViewById(R.id.list_item_vevent_container).performClick();
            }
        }
        activity.findViewById(R.id.fragment_event_display_continue).performClick();
        idle();
        runStartedServices();
        assertNotNull(dialog(R.string.dialog_import_success_title));
        // Two of three imported, Dentist left out.
        assertEquals(Arrays.asList("Concert in Berlin", "Weekly meeting"), titles(calendarId));
    }
}

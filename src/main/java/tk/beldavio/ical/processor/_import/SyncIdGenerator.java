package tk.beldavio.ical.processor._import;

import android.content.ContentValues;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;

/**
 * SyncID generation logic.
 */
public class SyncIdGenerator {

    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.processor._import.SyncIdGenerator");

    /**
     * Fills or clears SYNC_ID in eventValues in place. androidCalendar is only read when
     * SYNC_DATA2 is absent.
     */
    public static void assignSyncId(ContentValues eventValues,
                                    AndroidCalendar androidCalendar) {


        // Check if an event from caldav is imported

        if (eventValues.containsKey(EventColumns.SYNC_DATA2)) {

            if (eventValues.containsKey(EventColumns.ORIGINAL_INSTANCE_TIME)) {
                // Event is a caldav child, combine caldav href and original instance time.
                String syncId = eventValues.getAsString(EventColumns.SYNC_DATA2) + eventValues.getAsString(EventColumns.ORIGINAL_INSTANCE_TIME);
                // Plain concatenation, e.g. href "/c/e1.ics" and instance time 1700000000000 give
                // "/c/e1.ics1700000000000".
                eventValues.put(EventColumns.SYNC_ID, syncId);
                log.debug("Added caldav child sync id: {}", syncId);

            } else {
                // Event is a caldav parent, use SYNC_DATA2 from where the event has been imported

                String syncId = eventValues.getAsString(EventColumns.SYNC_DATA2);
                eventValues.put(EventColumns.SYNC_ID, syncId);
                log.debug("Added caldav parent sync id: {}", syncId);
            }
        } else {

            // The import does not originate from caldav, check if the calendar is a local calendar
            if (androidCalendar.isLocalAccount()) {
                // Use local id
                if (!eventValues.containsKey(EventColumns.SYNC_ID)) {
                    // An existing SYNC_ID is kept; only a missing one gets the current nanoTime as
                    // a decimal string.
                    String syncId = Long.toString(System.nanoTime());
                    eventValues.put(EventColumns.SYNC_ID, syncId);
                    log.debug("Added sync id for local calendar: {}", syncId);
                }

            } else {

                // The import does not originate from caldav and the calendar is synced, so remove the sync id
                if (eventValues.containsKey(EventColumns.SYNC_ID)) {
                    eventValues.remove(EventColumns.SYNC_ID);
                }
                log.debug("Creating event for synced calendar, won't add syncid.");
            }
        }

    }
}

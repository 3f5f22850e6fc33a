/*
 * Defines the callbacks a processing run reports to: free status text, per-item outcomes for
 * events, alarms and attendees, a cancellation query and a completion signal. The nested enums
 * classify those outcomes and pick a string resource for their wording according to a StatusObject
 * direction.
 */
package tk.beldavio.ical.processor;

import android.content.ContentValues;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;

import tk.beldavio.icalimportexport.premium.R;

public interface ProcessListener {

    /**
     * The throttled listeners here pass important to their throttle, and the broadcasting ones use
     * advance to decide whether to send the success tally.
     */
    void onStatus(String status, boolean important, boolean advance);

    /**
     * eventId points to an event reported earlier through onEventChanged; CountingProcessListener
     * attaches the alarm only when that event is indexed.
     */
    void onAlarm(OPERATION op, STATE outcome, long eventId, VAlarm eventChanged,
                 ContentValues values, int count, Exception exc);

    /**
     * In CountingProcessListener, non-null values cause the VEvent to be dropped, and an eventId
     * of 0 keeps the entry out of the index.
     */
    void onEventChanged(OPERATION op, STATE outcome, long eventId,
                        VEvent eventChanged, ContentValues values, int count, Exception exc);

    /**
     * Attendee updates triggered
     */
    void onAttendee(OPERATION op, STATE outcome, long eventId, Attendee attendee,
                    ContentValues values, int count, Exception exc);

    /**
     * Status: Some event got progressed.
     */
    void onEvent(OPERATION op, STATE outcome, String id, String rawEvent, int count, Exception exc);

    /**
     * CountingProcessListener answers false whenever it has no listener to ask.
     */
    boolean isCancelled();

    void notifyDone();

    /**
     * Passed to recordStatus together with the operation and state, naming the kind of item the
     * outcome belongs to.
     */
    enum TYPE {
        EVENT, REMINDER, ATTENDEE
    }

    enum STATE {
        /**
         * SUCCESS carries no string resources, so stringResFor returns 0 for it in every
         * direction.
         */
        SUCCESS(0, 0, 0),
        FAILED(R.string.status_failed, R.string.status_failed_server, R.string.status_failed_local),
        /**
         * Shares all three resources with FAILED, so both read the same to the user.
         */
        QUITE_FAILED(R.string.status_failed, R.string.status_failed_server, R.string.status_failed_local),
        SKIPPED(R.string.status_skipped, R.string.status_skipped_server, R.string.status_skipped_local);

        /**
         * The string resource if the direction is NONE
         */
        private int stringResNone;

        /**
         * The string resource if the direction is TO_SERVER
         */
        private int stringResServer;
        /**
         * The string resource for any other direction
         */
        private int stringResLocal;

        STATE(int stringResNone, int stringResServer, int stringResLocal) {
            this.stringResNone = stringResNone;
            this.stringResServer = stringResServer;
            this.stringResLocal = stringResLocal;
        }

        /**
         * A null direction counts as NONE. For example, FAILED with TO_SERVER gives
         * status_failed_server, and with any other non-null direction it gives
         * status_failed_local.
         */
        public int stringResFor(StatusObject.DIRECTION direction) {
            if (direction == null || direction == StatusObject.DIRECTION.NONE)
                return stringResNone;
            else if (direction == StatusObject.DIRECTION.TO_SERVER)
                return stringResServer;
            return stringResLocal;
        }
    }

    enum OPERATION {
        INSERT(R.string.status_inserted, R.string.status_inserted_server, R.string.status_inserted_local),
        UPDATE(R.string.status_updated, R.string.status_updated_server, R.string.status_updated_local),
        DELETE(R.string.status_deleted, R.string.status_deleted_server, R.string.status_deleted_local),
        SAVE(R.string.status_saved, R.string.status_saved_server, R.string.status_saved_local);

        /**
         * The string resource if the direction is NONE
         */
        private int stringResNone;

        /**
         * The string resource if the direction is TO_SERVER
         */
        private int stringResServer;
        /**
         * The string resource for any other direction
         */
        private int stringResLocal;

        OPERATION(int stringResNone, int stringResServer, int stringResLocal) {
            this.stringResNone = stringResNone;
            this.stringResServer = stringResServer;
            this.stringResLocal = stringResLocal;
        }

        /**
         * Makes the same choice as STATE.stringResFor: DELETE with null gives status_deleted, and
         * with TO_SERVER gives status_deleted_server.
         */
        public int stringResFor(StatusObject.DIRECTION direction) {
            if (direction == null || direction == StatusObject.DIRECTION.NONE)
                return stringResNone;
            else if (direction == StatusObject.DIRECTION.TO_SERVER)
                return stringResServer;
            return stringResLocal;
        }
    }

}

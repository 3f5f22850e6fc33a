/*
 * Stamps each imported event's content values with the entity tag and relative href of the CalDAV
 * event given to setCalDavEvent, a fixed sync marker, cleared dirty and deleted flags, and the
 * event's URL when non-empty. setCalDavEvent must run before onEvent.
 */
package tk.beldavio.ical.processor._import;

import android.content.ContentValues;
import android.text.TextUtils;

import de.ralrenor.sardine.model.caldav.CalDavEvent;

import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.model.models.EventColumns;

public class CalDavEventMapper implements ImportListener {


    private CalDavEvent calDavEvent;

    public void setCalDavEvent(CalDavEvent calDavEvent) {
        this.calDavEvent = calDavEvent;
    }

    @Override
    public void onEvent(VEvent event, ContentValues eventValues) {
        // The href in SYNC_DATA2 is the key SyncIdGenerator checks to treat these values as a
        // CalDAV import and to build their sync id.
        eventValues.put(EventColumns.SYNC_DATA1, calDavEvent.geteTag());
        eventValues.put(EventColumns.SYNC_DATA2, calDavEvent.getRelativeHref());

        eventValues.put(EventColumns.SYNC_DATA3, "keep");
        eventValues.put(EventColumns.DIRTY, 0);
        eventValues.put(EventColumns.DELETED, 0);

        if(event.getUrl() != null && !TextUtils.isEmpty(event.getUrl().getValue())) {
            eventValues.put("customAppUri", event.getUrl().getValue());
        }

    }

    @Override
    public void onEvent(VEvent event) {

    }
}

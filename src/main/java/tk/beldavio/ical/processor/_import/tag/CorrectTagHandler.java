/*
 * Tag handler for calendars that use correct tags. Its start, delete and update hooks do nothing,
 * so all of its work is the shared tag sync in TagHandler running in correct mode.
 */
package tk.beldavio.ical.processor._import.tag;

import android.content.ContentProviderOperation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.provider.ProviderAccessor;

public class CorrectTagHandler extends TagHandler {

    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.processor._import.tag.CorrectTagHandler");

    protected CorrectTagHandler(ImportConfiguration configuration, AndroidCalendar calendar, ProviderAccessor resolver) {
        super(configuration, calendar, resolver);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onEventDeleted(long eventId) {
    }

    @Override
    public void onEventUpdated(long id, List<ContentProviderOperation> operations) {
    }

    @Override
    protected boolean isCorrectMode() {
        // Returning true makes syncTagsWith read event ids from the event-id column and skip both
        // the explicit tag-row deletes for removed events and the orphan cleanup.
        return true;
    }

    @Override
    protected Logger getLogger() {
        return log;
    }


}

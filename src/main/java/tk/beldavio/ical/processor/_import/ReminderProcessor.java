/*
 * Writes reminder rows through the shared provider accessor. An insert returns the new row id
 * parsed from the returned URI, and an update targets one row by id and returns the provider's
 * count.
 */
package tk.beldavio.ical.processor._import;

import android.content.ContentValues;
import android.net.Uri;

import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.tools.CalendarUris;
import tk.beldavio.ical.tools.provider.ProviderAccessor;

public class ReminderProcessor extends AbstractMicroProcessor {

    public ReminderProcessor(ProviderAccessor resolver, EventBatch eventBatch, ImportConfiguration configuration) {
        super(resolver, eventBatch, configuration);
    }

    public long insertReminder(long id, ContentValues values) {
        Uri uri = getResolver().insert(Reminder.CONTENT_URI, values);
        if (uri != null) {
            return CalendarUris.parseId(uri);
        }
        // 0 signals that the insert returned no URI.
        return 0;
    }

    public int updateReminder(long id, ContentValues values) {
        return getResolver().update(CalendarUris.appendId(Reminder.CONTENT_URI, id), values, null, null);
    }
}

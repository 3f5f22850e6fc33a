package tk.beldavio.ical.tools.release;

import android.content.Context;

import tk.beldavio.ical.tools.calendar.CalendarManager;

/**
 * Called after the app changed the calendar provider's calendar list: hands the change on, so
 * that the cached calendar list is loaded again.
 */
public class ProviderReleaser {

    public static void release(Context context) {
        CalendarManager.notifyChanged(context);
    }
}

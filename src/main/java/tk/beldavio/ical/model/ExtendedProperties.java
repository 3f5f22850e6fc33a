package tk.beldavio.ical.model;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.ical.tools.provider.ProviderAccessor;

/**
 * Class for handling the extended properties table.
 */
public class ExtendedProperties {
    /**
     * The id column
     */
    public static String idColumn = (isBeforeApi14()) ? "_id" : "_id";
    /**
     * The calendar id column
     */
    public static String calendarIdColumn = (isBeforeApi14()) ? "calendar_id" : "calendar_id";
    /**
     * The event id column
     */
    public static String eventIdColumn = (isBeforeApi14()) ? "event_id" : "event_id";
    /**
     * The name column
     */
    public static String nameColumn = (isBeforeApi14()) ? "name" : "name";
    /**
     * The value column
     */
    public static String valueColumn = (isBeforeApi14()) ? "value" : "value";
    /**
     * The content uri
     */
    public static Uri contentUri = null;
    /**
     * Selects the content uri depending on the sdk version.
     */
    static {
        // Before Froyo the calendar provider authority is "calendar", up to Ice Cream Sandwich it
        // is "com.android.calendar", and later the CalendarContract constant is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            contentUri = Uri.parse("content://calendar/extendedproperties");
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            contentUri = Uri.parse("content://com.android.calendar/extendedproperties");
        } else {
            contentUri = CalendarContract.ExtendedProperties.CONTENT_URI;
        }
    }

    /**
     * Checks if the given android api version is before 14 (ICE_CREAM_SANDWICH)
     *
     * @return Returns true, if the android sdk is less than 14.
     */
    private static boolean isBeforeApi14() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Returns the tag of the given calendar.
     *
     * @param androidCalendar the calendar
     * @return Returns the tag
     */
    public static String getCalendarTag(AndroidCalendar androidCalendar) {
        // Each calendar gets its own name value, so extended property rows of different calendars
        // never share a tag.
        return "icalimportexport_tag" + androidCalendar.getId();
    }

    /**
     * Builds a signature on a given key and the event id.
     *
     * @param key       the uid
     * @param androidId the event id
     * @return Returns the uid joined with the event id
     */
    public static String buildKey(String key, long androidId) {
        // For example, buildKey("abc", 42) gives "abc>:<42". splitKey reverses this.
        return key + ">:<" + androidId;
    }

    /**
     * Split a signature to its uid and id components
     *
     * @param key the signature
     * @return Returns the uid and id parts
     */
    public static String[] splitKey(String key) {
        // If the uid itself contains the separator, part [0] holds only the text before its first
        // occurrence.
        return key.split(">:<");
    }

    /**
     * Returns the uids of all events tagged with the given calendar.
     *
     * @param providerAccessor    the provider accessor
     * @param androidCalendar the android calendar
     * @return Returns a list of event uids of the given calendar
     */
    public static List<String> queryEventIds(ProviderAccessor providerAccessor, AndroidCalendar androidCalendar) {
        Set<String> set = new HashSet<String>();
        Cursor cursor = null;
        try {
            // Selects the value of every row whose name is this calendar's tag, and keeps only the
            // uid part of each key.
            cursor = new QueryBuilder().setUri(ExtendedProperties.contentUri).setProjection(new String[]{ExtendedProperties.valueColumn}).where(ExtendedProperties.nameColumn, (Object) ExtendedProperties.getCalendarTag(androidCalendar)).build().query(providerAccessor);
            while (cursor.moveToNext()) {
                set.add(ExtendedProperties.splitKey(cursor.getString(0))[0]);
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }

        // The set drops a uid stored under several event ids. The order of the returned list is
        // not defined.
        return new ArrayList<String>(set);
    }

}

package tk.beldavio.ical.tools.timezone;

import android.content.Context;
import android.text.TextUtils;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.UtcOffset;
import net.fortuna.ical4j.model.component.Standard;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.TzId;
import net.fortuna.ical4j.model.property.TzOffsetFrom;
import net.fortuna.ical4j.model.property.TzOffsetTo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.model.Preferences;

/**
 * The calendar provider only stores time zones the device knows. This maps the zone of an event,
 * which may be one of its own (for example "W. Europe Standard Time" or a VTIMEZONE with a
 * prefixed ID), to a device zone with the same offsets all year from the event's time. A zone
 * mapped once is kept in the preferences' timezone mappings and used again.
 */
public class TimeZoneHelper {
    private static final Logger LOG = LoggerFactory.getLogger(TimeZoneHelper.class);

    private static final List<String> UTC_IDS = Arrays.asList("UTC", "Etc/UTC", "GMT", "Etc/GMT", "UCT", "Etc/UCT",
            "Universal", "Etc/Universal", "Zulu", "Etc/Zulu", "Z", "GMT0", "Etc/GMT0", "GMT+0", "GMT-0");

    private static final long DAY = 86400000L;

    private final TimeZoneRegistry registry;
    private final Preferences preferences;
    private final List<String> deviceTimeZoneIds;
    /**
     * The calendar's own default zone, from the VCALENDAR text a CalDAV server gives as its
     * calendar-timezone; null without one.
     */
    private TimeZone calendarTimeZone;

    public TimeZoneHelper(TimeZoneRegistry registry, Context context) {
        this(registry, context, null);
    }

    public TimeZoneHelper(TimeZoneRegistry registry, Context context, String defaultVTimezone) {
        this.registry = registry;
        this.preferences = Preferences.getInstance(context);
        this.deviceTimeZoneIds = Arrays.asList(java.util.TimeZone.getAvailableIDs());

        if (!TextUtils.isEmpty(defaultVTimezone)) {
            try {
                Calendar calendar = new CalendarBuilder().build(new StringReader(defaultVTimezone));
                VTimeZone vTimeZone = (VTimeZone) calendar.getComponent(Component.VTIMEZONE);
                if (vTimeZone != null) {
                    calendarTimeZone = new TimeZone(vTimeZone);
                }
            } catch (Exception e) {
                LOG.error("Default time zone of the calendar could not be read.", e);
            }
        }
    }

    /**
     * Null or empty gives false.
     */
    public static boolean isUtc(String timeZoneId) {
        if (TextUtils.isEmpty(timeZoneId)) {
            return false;
        }
        for (String utcId : UTC_IDS) {
            if (utcId.equalsIgnoreCase(timeZoneId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A device zone for the given one at the given time. A zone the device knows comes back as it
     * is; null stands for the device's own zone.
     */
    public TimeZone matchTimeZone(TimeZone timeZone, long time) throws TimeZoneNotFoundException {
        if (timeZone == null) {
            return deviceTimeZone();
        }

        String id = timeZone.getID();
        if (deviceTimeZoneIds.contains(id)) {
            return timeZone;
        }

        Map<String, String> mappings = preferences.getTimezoneMappings();
        if (mappings.containsKey(id)) {
            TimeZone mapped = registry.getTimeZone(mappings.get(id));
            if (mapped != null) {
                return mapped;
            }
        }

        String matchedId = findDeviceTimeZoneId(timeZone, time);
        TimeZone matched = matchedId == null ? null : registry.getTimeZone(matchedId);
        if (matched == null) {
            throw new TimeZoneNotFoundException(id);
        }

        LOG.info("Time zone {} mapped to {}.", id, matchedId);
        preferences.putTimezoneMapping(id, matchedId);
        return matched;
    }

    /**
     * The calendar's own default zone, matched to a device zone, or else the device's zone.
     */
    public TimeZone getDefaultTimeZone() throws TimeZoneNotFoundException {
        if (calendarTimeZone != null) {
            return matchTimeZone(calendarTimeZone, System.currentTimeMillis());
        }
        return deviceTimeZone();
    }

    private TimeZone deviceTimeZone() throws TimeZoneNotFoundException {
        String id = java.util.TimeZone.getDefault().getID();
        TimeZone timeZone = isUtc(id) ? utcTimeZone() : registry.getTimeZone(id);
        if (timeZone == null) {
            throw new TimeZoneNotFoundException(id);
        }
        return timeZone;
    }

    /**
     * ical4j's alias table maps the UTC IDs to Europe/London, so a device in UTC gets this zone:
     * UTC all year.
     */
    private static TimeZone utcTimeZone() {
        Standard standard = new Standard();
        standard.getProperties().add(new DtStart(new DateTime(0)));
        standard.getProperties().add(new TzOffsetFrom(new UtcOffset(0)));
        standard.getProperties().add(new TzOffsetTo(new UtcOffset(0)));
        VTimeZone vTimeZone = new VTimeZone();
        vTimeZone.getProperties().add(new TzId("UTC"));
        vTimeZone.getObservances().add(standard);
        return new TimeZone(vTimeZone);
    }

    /**
     * Among the device zones with the same standard offset and the same offset on each day of the
     * year from that time (summer time included), the one whose ID the given ID contains (as in
     * "/mozilla.org/20050126_1/Europe/Berlin") wins, then the device's own zone, then the first.
     */
    private String findDeviceTimeZoneId(TimeZone timeZone, long time) {
        int[] offsets = new int[366];
        for (int day = 0; day < offsets.length; day++) {
            offsets[day] = timeZone.getOffset(time + day * DAY);
        }
        String defaultId = java.util.TimeZone.getDefault().getID();
        String first = null;
        String defaultMatch = null;

        for (String deviceId : deviceTimeZoneIds) {
            java.util.TimeZone candidate = java.util.TimeZone.getTimeZone(deviceId);
            if (candidate.getRawOffset() != timeZone.getRawOffset() || !sameOffsets(candidate, time, offsets)) {
                continue;
            }
            if (timeZone.getID().contains(deviceId) && deviceId.contains("/")) {
                return deviceId;
            }
            if (deviceId.equals(defaultId)) {
                defaultMatch = deviceId;
            } else if (first == null) {
                first = deviceId;
            }
        }
        return defaultMatch != null ? defaultMatch : first;
    }

    private static boolean sameOffsets(java.util.TimeZone candidate, long time, int[] offsets) {
        for (int day = 0; day < offsets.length; day++) {
            if (candidate.getOffset(time + day * DAY) != offsets[day]) {
                return false;
            }
        }
        return true;
    }
}

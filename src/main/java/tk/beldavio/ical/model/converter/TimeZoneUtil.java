/*
 * Static helpers that set time zones on ical4j date properties and format recurrence date lists as
 * comma-separated UTC text. applyTimeZone resolves a zone for a date-time through TimeZoneHelper
 * and applies it with applyZone, which keeps the written wall-clock text. It also reports the
 * change to an optional listener. formatDateList is independent of the other two and builds the
 * text from a DateList.
 */
package tk.beldavio.ical.model.converter;

import com.google.common.base.Joiner;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DateProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.ical.tools.timezone.TimeZoneHelper;
import tk.beldavio.ical.tools.timezone.TimeZoneNotFoundException;

public class TimeZoneUtil {

    private final static Logger LOG = LoggerFactory
            .getLogger("tk.beldavio.ical.model.TimeZoneUtil");

    public static void applyTimeZone(TimeZoneHelper helper,
            VEvent event,
            DateProperty property, InsertProcessor.TimeZoneListener listener,
            boolean usePlatformTimeZone)
            throws TimeZoneNotFoundException {
        // UTC, date-only and null properties are left untouched.
        if (property != null && !property.isUtc() &&
                !EventTools.isDateOnly(property)) {
            TimeZone timeZone = property.getTimeZone();
            // A zoned property is matched by the helper at its own instant. The listener is told
            // only when the matched id differs from the original one.
            if (timeZone != null) {
                TimeZone nTimeZone = helper
                        .matchTimeZone(timeZone,
                                property.getDate().getTime());

                applyZone(property, nTimeZone);
                if (listener != null && nTimeZone != null
                        && !timeZone.getID().equals(nTimeZone.getID())) {
                    listener.onTimeZoneChanged(event, timeZone, nTimeZone);
                }
            } else {
                // A floating time gets the platform match when usePlatformTimeZone is set,
                // otherwise the helper's default zone. The listener is always told here, with null
                // as the old zone.
                TimeZone nTimeZone;
                if (usePlatformTimeZone) {
                    nTimeZone = helper.matchTimeZone(null, property.getDate().getTime());
                } else {
                    nTimeZone = null;
                }

                if (nTimeZone == null) {
                    nTimeZone = helper.getDefaultTimeZone();
                }
                if (listener != null) {
                    listener.onTimeZoneChanged(event, null, nTimeZone);
                }
                applyZone(property, nTimeZone);
            }
        }
    }

    /**
     * Setting a zone can keep the instant and change the text. Re-setting the saved text reparses
     * it in the new zone, so a floating 10:00 stays 10:00 local in that zone and the instant moves
     * instead.
     */
    public static void applyZone(DateProperty property, TimeZone timeZone) {
        String value = property.getValue();

        property.setTimeZone(timeZone);

        // Restore the original local time if setting the zone changed it
        if (!value.equals(property.getValue())) {
            LOG.debug("Values differ: {} -> {}", value,
                    property.getValue());
            try {
                property.setValue(value);
            } catch (ParseException e) {
                LOG.error("This should never happen.", e);
            }
        }
    }

    /**
     * Returns null for a null or empty list. Date-times are written as UTC, date-only values as
     * formatted text plus "Z", and any other entry is skipped with a warning. The results are
     * joined with commas.
     */
    public static String formatDateList(boolean seconds, DateList dates) {
        String journalText = null;
        if (dates != null && dates.size() != 0) {
            List<String> datetimes = new LinkedList<String>();
            for (int i = 0; i < dates.size(); i++) {
                String added;
                Object dateObject = dates.get(i);
                // DateTime is tested before Date because it is a subclass of Date.
                if (dateObject instanceof DateTime) {
                    DateTime datetime = (DateTime) dates.get(i);
                    // With seconds set, a floating time's text is reparsed into a new UTC
                    // DateTime. If that parse fails, the original text is kept.
                    if (seconds && !datetime.isUtc()
                            && datetime.getTimeZone() == null) {
                        DateTime normalizedTime = new DateTime(true);
                        try {
                            normalizedTime.setTime(EventTools.getDateFormat()
                                    .parse(datetime.toString())
                                    .getTime());
                            LOG.debug("DATETIME: {}", normalizedTime);
                            datetime = normalizedTime;
                        } catch (ParseException e) {
                            LOG.error("exdate/rdate could not be fixed: {}",
                                    e.getMessage());
                        }
                    } else {
                        // This flags the list's own entry as UTC in place, so the caller's
                        // DateList is changed.
                        datetime.setUtc(true);
                    }
                    added = datetime.toString();
                } else if (dateObject instanceof Date) {
                    added = EventTools.getDateFormat().format((Date) dateObject)
                            + "Z";
                } else {
                    LOG.warn(
                            "Rdate/Exdate could not be converted to utc: {}, {}",
                            dateObject, dateObject.getClass());
                    continue;
                }

                datetimes.add(added);

            }
            journalText = Joiner.on(",").join(datetimes);
            LOG.debug("Converted to reocurring date: {}", journalText);
        }
        return journalText;
    }

}

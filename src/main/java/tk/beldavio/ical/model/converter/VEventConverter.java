/*
 * Maps one VEvent onto content values for an Android calendar event row, covering text fields,
 * times and zones, recurrence, access, availability, UID and status. convert first decides whether
 * the event recurs, because the end, end-zone, duration and time-zone steps branch on that flag.
 * It then fills the shared values field step by step. Start, end and recurrence-ID dates pass
 * through TimeZoneUtil.applyTimeZone before their milliseconds are stored, and zone choices for
 * floating times can be reported to the InsertProcessor.TimeZoneListener. A missing DTSTART, or a
 * missing DTEND on a non-recurring event, aborts the conversion with an exception.
 */
package tk.beldavio.ical.model.converter;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.os.Build;
import android.text.TextUtils;

import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Encoding;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.ExRule;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.RecurrenceId;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Transp;
import net.fortuna.ical4j.util.DecoderFactory;

import tk.beldavio.ical.exceptions.missingproperty.DtEndMissing;
import tk.beldavio.ical.exceptions.missingproperty.DtStartMissing;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor.InsertProcessor;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.ical.tools.timezone.TimeZoneHelper;
import tk.beldavio.ical.tools.timezone.TimeZoneNotFoundException;

public class VEventConverter {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(
            "tk.beldavio.ical.model.converter.VEventConverter");

    /**
     * Set by each convert call together with values. The put steps read and write these two
     * fields, so a converter instance only describes the latest event.
     */
    private VEvent event;

    private ContentValues values;

    /**
     * True when the event has no RRULE, EXRULE, RDATE or EXDATE with a non-empty value; it is
     * computed before any put step.
     */
    private boolean singleInstance;

    private TimeZoneHelper timeZoneProvider;

    private InsertProcessor.TimeZoneListener zoneAdjuster;

    private AndroidCalendar calendar;

    private ImportConfiguration importConfiguration;

    public VEventConverter(ImportConfiguration importConfiguration,
            AndroidCalendar calendar,
            TimeZoneHelper timeZoneProvider,
            InsertProcessor.TimeZoneListener zoneAdjuster) {
        this.calendar = calendar;
        this.timeZoneProvider = timeZoneProvider;
        this.zoneAdjuster = zoneAdjuster;
        this.importConfiguration = importConfiguration;
    }

    /**
     * Returns null for a null property or an empty value. With an ENCODING parameter, the value is
     * decoded by ical4j's decoder for that encoding. If that fails, the value is re-read as bytes
     * in the charset named by the parameter's value and rebuilt with the platform default charset.
     * If that fails too, the undecoded value is returned.
     */
    public static String getDecodedValue(Property property) {
        String rawValue = null;

        if (property != null) {
            rawValue = property.getValue();
            if (!TextUtils.isEmpty(rawValue)) {
                Parameter encodingParam = property.getParameter(Parameter.ENCODING);
                if (encodingParam != null) {
                    try {
                        rawValue = DecoderFactory.getInstance()
                                                 .createStringDecoder((Encoding) encodingParam)
                                                 .decode(rawValue);
                    } catch (Exception e) {
                        try {
                            rawValue = new String(rawValue.getBytes(encodingParam.getValue()));
                        } catch (Exception e2) {
                            // keep the raw value
                        }
                    }
                }
            } else {
                rawValue = null;
            }
        }

        return rawValue;
    }

    public ContentValues convert(VEvent vEvent) throws DtEndMissing,
            DtStartMissing,
            TimeZoneNotFoundException {
        values = new ContentValues();
        this.event = vEvent;

        // Must run before the put steps, since putEnd, putTimeZone, putEndTimeZone and putDuration
        // branch on it.
        singleInstance = isSingleInstance();

        putCalendarId();
        putOrganizer();
        putSummary();
        putLocation();
        putDescription();

        // The order matters. putStart runs applyTimeZone on the start before putTimeZone reads the
        // start's zone, and putEnd throws for a non-recurring event without DTEND before
        // putEndTimeZone reads the end date.
        putStart();
        putEnd();
        putTimeZone();
        putEndTimeZone();
        putAllDay();
        putDuration();
        putRRule();
        putRDate();
        putExRule();
        putExDate();
        putRecurrenceId();

        putClassification();
        putTransparency();
        putVisibleFlag();

        putUid();
        putEventStatus();


        return values;
    }

    private boolean isSingleInstance() {
        // Any one of the four properties makes the event recurring. An event with only EXDATE is
        // therefore treated as recurring and gets a duration instead of an end time.
        return !(hasProperty(Property.RRULE) || hasProperty(Property.EXRULE) || hasProperty(
                Property.RDATE) || hasProperty(Property.EXDATE));
    }

    private boolean hasProperty(String property) {
        Property prop = event.getProperty(property);
        if (prop != null && !TextUtils.isEmpty(prop.getValue())) {
            return true;
        } else {
            return false;
        }
    }

    private void putCalendarId() {
        values.put(EventColumns.CALENDAR_ID, calendar.getId());
    }

    @SuppressLint("DefaultLocale")
    private void putOrganizer() {
        Organizer organizer;

        // The organizer's address, the part after the scheme, is used unless the configuration
        // discards organizers or the address is missing or empty. In those cases the calendar's
        // owner account is written instead, so ORGANIZER is put on both branches.
        if (!importConfiguration.isDiscardOrganizer() && (organizer = event.getOrganizer()) != null && organizer
                .getCalAddress() != null && !TextUtils.isEmpty(organizer.getCalAddress()
                                                                        .getSchemeSpecificPart())) {
            logger.trace("Organizer: {}",
                     organizer.getCalAddress()
                              .getSchemeSpecificPart());
            values.put(EventColumns.ORGANIZER,
                       organizer.getCalAddress()
                                .getSchemeSpecificPart());
        } else {
            values.put(EventColumns.ORGANIZER, calendar.getOwnerAccount());
        }
    }

    private void putSummary() {
        // Title, location and description are only put when the decoded value is non-empty;
        // otherwise the column is left unset.
        String title = getDecodedValue(event.getSummary());

        if (!TextUtils.isEmpty(title)) {
            values.put(EventColumns.TITLE, title);
        }
    }

    private void putLocation() {
        String location = getDecodedValue(event.getLocation());

        if (!TextUtils.isEmpty(location)) {
            values.put(EventColumns.EVENT_LOCATION, location);
        }
    }

    private void putDescription() {
        String description = getDecodedValue(event.getDescription());

        if (!TextUtils.isEmpty(description)) {
            values.put(EventColumns.DESCRIPTION, description);
        }
    }

    private void putStart() throws DtStartMissing, TimeZoneNotFoundException {
        DtStart dtStart = event.getStartDate();

        if (dtStart == null) {
            throw new DtStartMissing();
        }
        // The start is passed to applyTimeZone, together with the configuration's floating-time
        // choice, before its milliseconds are read.
        TimeZoneUtil.applyTimeZone(timeZoneProvider,
                                   event,
                                   dtStart,
                                   zoneAdjuster,
                                   importConfiguration.isChooseFloatingTZ());
        values.put(EventColumns.DTSTART, EventTools.getDateMillis(dtStart));
    }

    private void putEnd() throws DtEndMissing, TimeZoneNotFoundException {
        DtEnd dtEnd = event.getEndDate();

        if (singleInstance) { // only non-recurring events get an end date
            // DtEndMissing is raised only for non-recurring events; recurring ones may omit DTEND.
            if (dtEnd == null) {
                throw new DtEndMissing();
            }
            TimeZoneUtil.applyTimeZone(timeZoneProvider,
                                       event,
                                       dtEnd,
                                       zoneAdjuster,
                                       importConfiguration.isChooseFloatingTZ());
            values.put(EventColumns.DTEND, EventTools.getDateMillis(dtEnd));
        }
    }

    private void putTimeZone() throws TimeZoneNotFoundException {
        // A start without a zone is stored as UTC. The exception is a non-recurring event under
        // the forced-local setting, which takes the provider's default zone and reports the change
        // from UTC to that zone to the listener. If no default zone is available in that case, no
        // event zone is written.
        if (event.getStartDate()
                 .getTimeZone() == null) {
            if (importConfiguration.isForcedLocalTimezone() && singleInstance) {
                TimeZone tz = timeZoneProvider.getDefaultTimeZone();
                if (tz != null) {
                    if (zoneAdjuster != null) {
                        zoneAdjuster.onTimeZoneChanged(event,
                                                       java.util.TimeZone.getTimeZone("UTC"),
                                                       tz);
                    }

                    values.put(EventColumns.EVENT_TIMEZONE, tz.getID());
                }
            } else {
                values.put(EventColumns.EVENT_TIMEZONE, "UTC");
            }
        } else {
            values.put(EventColumns.EVENT_TIMEZONE,
                       event.getStartDate()
                            .getTimeZone()
                            .getID());
        }

    }

    private void putEndTimeZone() throws TimeZoneNotFoundException {
        if (singleInstance) {
            // The end-zone column is only written on API 14 and later, and only for non-recurring
            // events, whose DTEND putEnd has already checked. A floating end stays unset unless
            // forced-local is on and a default zone exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                if (event.getEndDate()
                         .getTimeZone() != null) {
                    values.put(EventColumns.EVENT_END_TIMEZONE,
                               event.getEndDate()
                                    .getTimeZone()
                                    .getID());
                } else {
                    if (importConfiguration.isForcedLocalTimezone()) {
                        TimeZone tz = timeZoneProvider.getDefaultTimeZone();
                        if (tz != null) {
                            if (zoneAdjuster != null) {
                                zoneAdjuster.onTimeZoneChanged(event,
                                                               java.util.TimeZone.getTimeZone(
                                                                       "UTC"),
                                                               tz);
                            }
                            values.put(EventColumns.EVENT_END_TIMEZONE, tz.getID());
                        }
                    }
                }
            }
        }
    }

    private void putDuration() {
        if (!singleInstance) { // only recurring events get a duration
            Duration duration = event.getDuration();

            // Without DURATION, the length is derived from the DTSTART and DTEND dates; for
            // example, 09:00 to 10:30 gives PT1H30M.
            if (duration == null) {
                duration = new Duration(event.getStartDate()
                                             .getDate(),
                                        event.getEndDate()
                                             .getDate());
            }

            // zero-length events become PT1D unless the configuration disables this
            String durationValue = (importConfiguration.isDontFixPT0SEvents()
                    || EventTools.durationToMillis(duration.getDuration()) != 0L) ? duration.getValue() :
                    "PT1D";

            values.put(EventColumns.DURATION, durationValue);
        }
    }

    private void putAllDay() {
        // ALL_DAY is always written: 1 when EventTools.isDateOnly reports the start as date-only,
        // and 0 otherwise.
        if (EventTools.isDateOnly(event.getStartDate())) {
            values.put(EventColumns.ALL_DAY, 1);
        } else {
            values.put(EventColumns.ALL_DAY, 0);
        }
    }

    private void putRRule() {
        // RRULE and EXRULE values are copied verbatim when present and non-empty.
        RRule rule = (RRule) event.getProperty(Property.RRULE);
        String rruleValue = rule != null ? rule.getValue() : null;

        if (!TextUtils.isEmpty(rruleValue)) {
            values.put(EventColumns.RRULE, rruleValue);
        }
    }

    private void putRDate() {
        // Every RDATE property is folded into one comma-separated value. A property with dates, or
        // with no periods, contributes its dates formatted by TimeZoneUtil.formatDateList,
        // date-only when the start is date-only. A property holding only periods contributes those
        // periods converted to UTC. For example, one RDATE with a date and another with two
        // periods give the date, a comma, then both periods.
        PropertyList rdates = event.getProperties(Property.RDATE);

        if (rdates != null && rdates.size() > 0) {
            StringBuilder finalValue = new StringBuilder();

            for (Object date : rdates) {
                if (date instanceof RDate) {
                    RDate rdate = (RDate) date;

                    // dates are used unless the RDATE holds only periods
                    if ((rdate.getDates() != null && rdate.getDates()
                                                          .size() != 0) || (rdate.getPeriods() == null || rdate
                            .getPeriods()
                            .size() <= 0)) {
                        String ts = TimeZoneUtil.formatDateList(EventTools.isDateOnly(event.getStartDate()),
                                                                rdate.getDates());
                        // An empty formatted list adds nothing, so no separator is written for it.
                        if (!TextUtils.isEmpty(ts)) {
                            if (finalValue.length() > 0) {
                                finalValue.append(",");
                            }
                            finalValue.append(ts);
                        }
                    } else {
                        PeriodList pl = rdate.getPeriods();
                        pl.setUtc(true);

                        if (finalValue.length() > 0) {
                            finalValue.append(",");
                        }
                        finalValue.append(pl.toString());
                    }
                }
            }

            // An empty result leaves the column unset.
            if (finalValue.length() > 0) {
                values.put(EventColumns.RDATE, finalValue.toString());
            }
        }
    }

    private void putExRule() {
        ExRule exRule = (ExRule) event.getProperty(Property.EXRULE);
        String exRuleValue = exRule != null ? exRule.getValue() : null;

        if (!TextUtils.isEmpty(exRuleValue)) {
            values.put(EventColumns.EXRULE, exRuleValue);
        }
    }

    private void putExDate() {
        // All EXDATE properties are joined with commas in the same way, with their dates formatted
        // date-only when the start is date-only.
        PropertyList exdates = event.getProperties(Property.EXDATE);

        if (exdates != null && exdates.size() > 0) {
            StringBuilder finalValue = new StringBuilder();

            for (Object date : exdates) {
                if (date instanceof ExDate) {
                    if (finalValue.length() > 0) {
                        finalValue.append(",");
                    }
                    String ts = TimeZoneUtil.formatDateList(EventTools.isDateOnly(event.getStartDate()),
                                                            ((ExDate) date).getDates());
                    finalValue.append(ts);
                }
            }

            if (finalValue.length() > 0) {
                values.put(EventColumns.EXDATE, finalValue.toString());
            }
        }
    }

    private void putRecurrenceId() throws TimeZoneNotFoundException {
        // For an overriding instance, RECURRENCE-ID is zone-adjusted like the start and stored in
        // milliseconds as the original instance time.
        RecurrenceId recurrenceId = event.getRecurrenceId();
        if (recurrenceId != null) {
            TimeZoneUtil.applyTimeZone(timeZoneProvider,
                                       event,
                                       recurrenceId,
                                       zoneAdjuster,
                                       importConfiguration.isChooseFloatingTZ());
            values.put(EventColumns.ORIGINAL_INSTANCE_TIME,
                       EventTools.getDateMillis(recurrenceId));
        }
    }

    private void putClassification() {
        // Skipped entirely when the ACCESS_LEVEL column name is null. A CLASS value other than
        // PRIVATE, CONFIDENTIAL or PUBLIC maps to ACCESS_DEFAULT, and no CLASS writes nothing.
        if (EventColumns.ACCESS_LEVEL != null) {
            Clazz classification = event.getClassification();
            if (classification != null) {
                int accessLevel = EventColumns.ACCESS_DEFAULT;

                if (classification == Clazz.PRIVATE) {
                    accessLevel = EventColumns.ACCESS_PRIVATE;
                } else if (classification == Clazz.CONFIDENTIAL) {
                    accessLevel = EventColumns.ACCESS_CONFIDENTIAL;
                } else if (classification == Clazz.PUBLIC) {
                    accessLevel = EventColumns.ACCESS_PUBLIC;
                }

                values.put(EventColumns.ACCESS_LEVEL, accessLevel);
            }
        }
    }

    private void putTransparency() {
        Transp transparency = event.getTransparency();

        // The free override is checked first, so it wins when both overrides are set. Without
        // overrides, OPAQUE becomes opaque, any other TRANSP becomes transparent, and no TRANSP
        // leaves the column unset.
        if (importConfiguration.isOverrideAvailabilityFree()) {
            values.put(EventColumns.TRANSPARENCY, EventColumns.TRANSPARENCY_TRANSPARENT);
        } else if (importConfiguration.isOverrideAvailabilityBusy()) {
            values.put(EventColumns.TRANSPARENCY, EventColumns.TRANSPARENCY_OPAQUE);
        } else {
            if (transparency != null) {
                if (transparency == Transp.OPAQUE) {
                    values.put(EventColumns.TRANSPARENCY, EventColumns.TRANSPARENCY_OPAQUE);
                } else {
                    values.put(EventColumns.TRANSPARENCY, EventColumns.TRANSPARENCY_TRANSPARENT);
                }
            }
        }
    }

    private void putVisibleFlag() {
        // Writes GUESTS_CAN_MODIFY as 1 for every event.
        values.put(EventColumns.GUESTS_CAN_MODIFY, 1);
    }

    private void putUid() {
        String uid = EventTools.getEventUid(event);

        // Skipped when the UID column name is null; a missing UID is only logged, not treated as
        // an error.
        if (EventColumns.UID_2445 != null) {
            if (uid != null) {
                values.put(EventColumns.UID_2445, uid);
            } else {
                logger.warn("UID is missing.");
            }
        }
    }

    private void putEventStatus() {
        Status status = event.getStatus();
        int statusValue;
        // EVENT_STATUS is always written. CONFIRMED and CANCELLED map directly, and anything else,
        // including no STATUS at all, becomes tentative.
        if (status == Status.VEVENT_CONFIRMED) {
            statusValue = EventColumns.STATUS_CONFIRMED;
        } else if (status == Status.VEVENT_CANCELLED) {
            statusValue = EventColumns.STATUS_CANCELED;
        } else {
            statusValue = EventColumns.STATUS_TENTATIVE;
        }

        values.put(EventColumns.EVENT_STATUS, statusValue);
    }
}

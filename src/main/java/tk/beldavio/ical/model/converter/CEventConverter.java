/*
 * Converts one calendar event row, read through a CursorTool, into an ical4j VEvent and registers
 * it with ExportEvents. convert fills the properties field step by step: start and end with their
 * zones, duration, text fields, status, recurrence rules and dates, stamp, UID and class. fixDtEnd
 * then rewrites the end of recurring events as a duration. Each zone resolved on the way is handed
 * to the ExportEvents helper. Rows that reference an original event are passed to addRecurrence,
 * all others to addEvent, and the static createUid hashes row fields when no UID is given.
 */
package tk.beldavio.ical.model.converter;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.google.common.base.Splitter;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStamp;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.ExRule;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Transp;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Url;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.model.ExportEvents;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.tools.CalendarUris;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.ical.tools.timezone.TimeZoneHelper;

public class CEventConverter {

    private static final Logger LOG = LoggerFactory
            .getLogger("tk.beldavio.ical.model.converter.CEventConverter");

    /**
     * Fallback pattern for recurrence dates that ical4j's own DateTime parser rejects; it reads a
     * plain year-month-day date. It is one static instance shared by all converters.
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private PropertyList properties;
    private boolean addUidTimestamp = false;
    private TimeZoneRegistry timeZoneRegistry;
    private ExportEvents eventHelper;
    private CursorTool cursorValues;
    private DtStamp dtStamp;
    private long rowId;
    private boolean includeCustomUrl;

    public CEventConverter(TimeZoneRegistry timeZoneRegistry, ExportEvents eventHelper,
            boolean addUidTimestamp, boolean includeCustomUrl) {
        this.timeZoneRegistry = timeZoneRegistry;
        this.eventHelper = eventHelper;
        // One stamp is created per converter and added to every event it converts, so all events
        // from an instance carry the same DTSTAMP.
        this.dtStamp = new DtStamp();
        this.addUidTimestamp = addUidTimestamp;
        this.includeCustomUrl = includeCustomUrl;
    }

    /**
     * The per-row fields are replaced on each call. Order matters: fixDtEnd must run last because
     * it inspects DTSTART, DTEND, DURATION and all four recurrence properties. A malformed rule or
     * an unparsable recurrence date throws out of this method before the event is registered.
     */
    public VEvent convert(CursorTool values, String uid) throws Exception {
        cursorValues = values;
        properties = new PropertyList();
        rowId = cursorValues.getLongValue(EventColumns.ID);

        addStartDate();
        addTransparency();
        addEndDate();
        addDuration();
        addOrganizer();
        addSummary();
        addDescription();
        addLocation();
        addStatus();
        noOpL();
        if (includeCustomUrl) {
            addCustomUrl();
        }

        addExDates();
        addRDates();
        addExRule();
        addRRule();
        noOpR();
        addDtStamp();
        noOpT();
        noOpU();
        addUid(uid);
        addClassification();
        fixDtEnd();

        VEvent event = new VEvent(properties);

        // A row that references an original event is an exception to a recurring event, so it is
        // registered with its original id, instance time and all-day flag.
        if (hasExtraTimes(values)) {
            long originalId = values.getLongValue(EventColumns.ORIGINAL_ID);
            long originalTime = values.getLongValue(EventColumns.ORIGINAL_INSTANCE_TIME);
            boolean originalAllDay =
                    values.getIntOrZero(EventColumns.ORIGINAL_ALL_DAY) == 1;
            eventHelper.addRecurrence(event, rowId, originalId, originalTime, originalAllDay);
        } else {
            eventHelper.addEvent(event, rowId);
        }
        return event;
    }

    /**
     * Opaque and "other" transparency both yield OPAQUE; any other value gives TRANSPARENT.
     */
    private void addTransparency() {
        int transparency = cursorValues.getIntOrZero(EventColumns.TRANSPARENCY);
        if (transparency == EventColumns.TRANSPARENCY_OPAQUE
                || transparency == EventColumns.TRANSPARENCY_OTHER) {
            properties.add(Transp.OPAQUE);
        } else {
            properties.add(Transp.TRANSPARENT);
        }
    }

    /**
     * A recurring event that has DTEND but no DURATION gets its DTEND replaced by a DURATION
     * spanning start to end. For example, 10:00 to 11:30 becomes PT1H30M. Single-occurrence events
     * keep DTEND. DTSTART is always present here because addStartDate runs first.
     */
    private void fixDtEnd() {
        if (hasProperty(Property.DTEND) && !isSingleOccurrence() &&
                !hasProperty(Property.DURATION)) {
            DtEnd end = (DtEnd) properties.getProperty(Property.DTEND);
            properties.remove(end);
            DtStart start = (DtStart) properties.getProperty(Property.DTSTART);
            properties.add(new Duration(start.getDate(), end.getDate()));
            LOG.warn("Fixed wrong dtend.");
        }
    }

    /**
     * An event counts as single only when none of RRULE, EXRULE, RDATE and EXDATE is present with
     * a non-empty value.
     */
    private boolean isSingleOccurrence() {
        return !hasProperty(Property.RRULE) && !hasProperty(Property.EXRULE)
                && !hasProperty(Property.RDATE) && !hasProperty(Property.EXDATE);
    }

    /**
     * A property whose value is empty counts as absent.
     */
    private boolean hasProperty(String name) {
        Property property = properties.getProperty(name);
        return property != null && !TextUtils.isEmpty(property.getValue());
    }

    /**
     * An empty or UTC zone name leaves timeZone null, and so does a registry zone whose id turns
     * out to be UTC. A null zone makes setDateWithZone write the time in UTC. All-day events
     * ignore the zone and use a DATE value built from the millis.
     */
    private void addStartDate() {
        TimeZone timeZone = null;
        String tzName = cursorValues.getStringValue(EventColumns.EVENT_TIMEZONE);
        if (!TimeZoneHelper.isUtc(tzName)
                && !TextUtils.isEmpty(tzName)) {
            timeZone = timeZoneRegistry.getTimeZone(tzName);
            if (timeZone != null
                    && TimeZoneHelper.isUtc(timeZone.getID())) {
                timeZone = null;
            }
        }

        long millis = cursorValues.getLongValue(EventColumns.DTSTART);
        DtStart start;
        if (isAllDay()) {
            LOG.debug("All day event.");
            start = new DtStart(new Date(millis));
        } else {
            start = new DtStart();
            setDateWithZone(millis, start, timeZone);
        }

        // The zone is resolved before the all-day check, so it is registered with the helper even
        // for an all-day start.
        if (timeZone != null) {
            eventHelper.addTimeZone(timeZone);
        }

        properties.add(start);
    }

    private void addEndDate() {
        // A DTEND of zero means the row has no end time; addDuration then supplies the end
        // instead. When the end-zone column is empty, the start zone is used.
        long dtend = cursorValues.getLongValue(EventColumns.DTEND);
        if (dtend != 0) {
            TimeZone timeZone = null;

            String timeZoneName = cursorValues.getStringValue(EventColumns.EVENT_END_TIMEZONE);
            if (TextUtils.isEmpty(timeZoneName)) {
                timeZoneName = cursorValues.getStringValue(EventColumns.EVENT_TIMEZONE);
            }
            if (!TimeZoneHelper.isUtc(timeZoneName)
                    && !TextUtils.isEmpty(timeZoneName)) {
                timeZone = timeZoneRegistry.getTimeZone(timeZoneName);
                if (timeZone != null
                        && TimeZoneHelper.isUtc(timeZone.getID())) {
                    timeZone = null;
                }
            }

            if (timeZone != null) {
                eventHelper.addTimeZone(timeZone);
            }

            LOG.debug("Using dtend");
            DtEnd dt;
            if (isAllDay()) {
                dt = new DtEnd(new Date(dtend));
            } else {
                dt = new DtEnd();
                setDateWithZone(dtend, dt, timeZone);
            }
            properties.add(dt);
        } else {
            LOG.debug("Skipping dtend");
        }
    }

    /**
     * This only acts when DTEND is zero, so the row never produces both DTEND and DURATION. The
     * text is parsed as an iCalendar duration such as "PT1H".
     */
    private void addDuration() {
        long dtend = cursorValues.getLongValue(EventColumns.DTEND);
        if (dtend == 0) {
            String duration = cursorValues.getStringValue(EventColumns.DURATION);
            if (!TextUtils.isEmpty(duration)) {
                LOG.debug("Using duration");
                properties.add(new Duration(new Dur(duration)));
            } else {
                LOG.error("No end could be determined.");
            }
        }
    }

    /**
     * An ORGANIZER property is always added. It stays without an address when the column is empty,
     * cannot be read, or does not form a valid URI.
     */
    private void addOrganizer() {
        Organizer organizer = new Organizer();

        String rawOrganizer = null;
        try {
            rawOrganizer = cursorValues.getStringValue(EventColumns.ORGANIZER);
        } catch (Exception e) {
            LOG.error("Oragnizer parsing failed: {}", e != null ? e.getMessage() : "null");
        }
        if (!TextUtils.isEmpty(rawOrganizer)) {
            try {
                organizer.setCalAddress(
                        CalendarUris.createUri(CalendarUris.normalizeAddress(rawOrganizer)));
            } catch (Exception e) {
                // An invalid address leaves the organizer without one
            }
        }

        properties.add(organizer);
    }

    private void addSummary() {
        String title = cursorValues.getStringValue(EventColumns.TITLE);
        if (!TextUtils.isEmpty(title)) {
            properties.add(new Summary(title));
        }
    }

    private void addDescription() {
        String description = cursorValues.getStringValue(EventColumns.DESCRIPTION);
        if (!TextUtils.isEmpty(description)) {
            properties.add(new Description(description));
        }
    }

    private void addLocation() {
        String location = cursorValues.getStringValue(EventColumns.EVENT_LOCATION);
        if (!TextUtils.isEmpty(location)) {
            properties.add(new Location(location));
        }
    }

    /**
     * Unrecognised status values fall back to TENTATIVE.
     */
    private void addStatus() {
        int status = cursorValues.getIntOrZero(EventColumns.EVENT_STATUS);
        Status prop = Status.VEVENT_TENTATIVE;

        if (status == EventColumns.STATUS_TENTATIVE) {
            prop = Status.VEVENT_TENTATIVE;
        } else if (status == EventColumns.STATUS_CONFIRMED) {
            prop = Status.VEVENT_CONFIRMED;
        } else if (status == EventColumns.STATUS_CANCELED) {
            prop = Status.VEVENT_CANCELLED;
        }

        LOG.trace("Event status: {} -> {}", prop, status);

        properties.add(prop);
    }

    private void noOpL() {
        // no op
    }

    private void addCustomUrl() {
        // The column is looked up by this literal name. A value that does not form a URI is
        // skipped without adding a URL.
        String uri = cursorValues.getStringValue("customAppUri");
        if (!TextUtils.isEmpty(uri)) {
            try {
                properties.add(new Url(CalendarUris.createUri(uri)));
            } catch (Exception e) {
                // ignore exception
            }
        }
    }

    private void addUid(String uid) {
        Uid property = createUid(cursorValues, uid, addUidTimestamp);
        properties.add(property);
    }

    /**
     * All-day exception dates are stored as DATE values; timed ones are flagged UTC. No property
     * is added when the column is empty.
     */
    private void addExDates() throws Exception {
        boolean allDay = isAllDay();
        DateList dates = parseDateList(allDay,
                cursorValues.getStringValue(EventColumns.EXDATE));
        ExDate exDate;
        if (dates != null) {
            exDate = new ExDate(dates);
            if (!allDay) {
                exDate.setUtc(true);
            }
            properties.add(exDate);
        }
    }

    private void addRDates() throws Exception {
        String rdateValue = cursorValues.getStringValue(EventColumns.RDATE);
        if (!TextUtils.isEmpty(rdateValue)) {
            // If a "/" appears anywhere, the whole value is parsed as start/end periods flagged
            // UTC. Otherwise it is parsed as a date list, treated the same way as EXDATE.
            if (rdateValue.contains("/")) {
                PeriodList periods = parsePeriodList(rdateValue);
                if (periods != null && periods.size() > 0) {
                    RDate rdate = new RDate(periods);
                    rdate.setUtc(true);
                    properties.add(rdate);
                }
            } else {
                DateList dates = parseDateList(isAllDay(), rdateValue);
                if (dates != null) {
                    RDate rdate = new RDate(dates);
                    if (!isAllDay()) {
                        rdate.setUtc(true);
                    }
                    properties.add(rdate);
                }
            }
        }
    }

    private void addExRule() throws ParseException {
        // setValue parses the text as a recurrence rule, so malformed text throws ParseException
        // out of convert.
        String rdateValue = cursorValues.getStringValue(EventColumns.EXRULE);
        if (!TextUtils.isEmpty(rdateValue)) {
            ExRule rule = new ExRule();
            rule.setValue(rdateValue);
            properties.add(rule);
        }
    }

    private void addRRule() throws ParseException {
        // A malformed rule throws ParseException out of convert.
        String rruleValue = cursorValues.getStringValue(EventColumns.RRULE);
        if (!TextUtils.isEmpty(rruleValue)) {
            RRule rrule = new RRule(rruleValue);
            properties.add(rrule);
        }
    }

    private void noOpR() {
        // NoOp
    }

    private void addDtStamp() {
        properties.add(dtStamp);
    }

    private void noOpT() {
    }

    private void noOpU() {
    }

    private void addClassification() {
        // With a null column name no CLASS is added. ACCESS_DEFAULT and unmatched values also add
        // none.
        if (EventColumns.ACCESS_LEVEL != null) {
            int rawClassification = cursorValues.getIntOrZero(EventColumns.ACCESS_LEVEL);
            if (rawClassification != EventColumns.ACCESS_DEFAULT) {
                if (rawClassification == EventColumns.ACCESS_PRIVATE) {
                    properties.add(Clazz.PRIVATE);
                } else if (rawClassification == EventColumns.ACCESS_PUBLIC) {
                    properties.add(Clazz.PUBLIC);
                } else if (rawClassification == EventColumns.ACCESS_CONFIDENTIAL) {
                    properties.add(Clazz.CONFIDENTIAL);
                }
            }
        }
    }

    /**
     * Only the value 1 marks an all-day event; a missing value reads as not all-day.
     */
    private boolean isAllDay() {
        return cursorValues.getIntOrZero(EventColumns.ALL_DAY) == 1;
    }

    /**
     * With a zone, the DateTime keeps its instant and is shown in that zone; without one, it is
     * flagged UTC.
     */
    private void setDateWithZone(long millis, DateProperty property, TimeZone timeZone) {
        DateTime date = new DateTime(millis);
        if (timeZone != null) {
            date.setTimeZone(timeZone);
        } else {
            date.setUtc(true);
        }

        property.setDate(date);
    }

    /**
     * A non-zero original id or a non-zero original instance time marks the row as an exception to
     * a recurring event.
     */
    private boolean hasExtraTimes(CursorTool values) {
        return values.getLongValue(EventColumns.ORIGINAL_ID) != 0
                || values.getLongValue(EventColumns.ORIGINAL_INSTANCE_TIME) != 0;
    }

    /**
     * Each comma-separated item goes through parseDateTime. When type is true, the result is cut
     * down to a DATE for all-day lists. Empty input returns null, so callers add no property. Any
     * unparsable item throws and aborts the conversion.
     */
    private DateList parseDateList(boolean type, String rdate) throws Exception {
        DateList list = null;
        if (!TextUtils.isEmpty(rdate)) {
            DateList dateList;
            if (type) {
                dateList = new DateList(Value.DATE);
            } else {
                dateList = new DateList();
            }

            Iterable<String> rdates = Splitter.on(",").split(rdate);
            for (String date : rdates) {
                DateTime dateTime = parseDateTime(date);

                if (type) {
                    dateList.add(new Date(dateTime));
                } else {
                    dateList.add(dateTime);
                }
            }

            LOG.debug("Converted form google ex/rdate to iCal ex/rdate: {} -> {}", rdate, dateList);

            if (dateList.size() != 0) {
                list = dateList;
            }
        }
        return list;
    }

    /**
     * Each comma-separated item must hold a start and an end separated by "/"; both halves go
     * through parseDateTime and form a Period in a UTC list.
     */
    private PeriodList parsePeriodList(String rdate) throws Exception {
        PeriodList list = null;
        if (!TextUtils.isEmpty(rdate)) {
            PeriodList dateList = new PeriodList(true);

            Iterable<String> rdates = Splitter.on(",").split(rdate);
            for (String date : rdates) {
                String[] startend = date.split("/");
                DateTime dateTime = parseDateTime(startend[0]);
                DateTime end = parseDateTime(startend[1]);

                dateList.add(new Period(dateTime, end));
            }

            LOG.debug("Converted form google ex/rdate to iCal ex/rdate: {} -> {}", rdate, dateList);

            if (dateList.size() != 0) {
                list = dateList;
            }
        }
        return list;
    }

    /**
     * The value may carry a zone prefix before ";", as in "ZoneName;value". The value is tried
     * first as iCalendar date-time text and then as a year-month-day date. The zone is applied
     * only after parsing; a name missing from the registry leaves the time as parsed. If both
     * parses fail, an exception is thrown.
     */
    private DateTime parseDateTime(String rdate) throws Exception {
        TimeZone timeZone = null;
        String value = rdate;
        if (rdate.contains(";")) {
            String[] parts = rdate.split(";");
            timeZone = timeZoneRegistry.getTimeZone(parts[0]);
            value = parts[1];
        }
        DateTime dateTime = null;
        try {
            dateTime = new DateTime(value);
        } catch (ParseException e1) {
            LOG.error("Datetime could not be parsed: " + rdate + " trying ISO8601.", e1);
            try {
                dateTime = new DateTime(ISO_DATE_FORMAT.parse(value));
            } catch (ParseException e) {
                LOG.error("Iso date could not be parsed.", e1);
            }
        }

        if (dateTime != null && timeZone != null) {
            LOG.debug("Setting timezone.");
            dateTime.setTimeZone(timeZone);
        }

        if (dateTime == null) {
            throw new Exception("Reocurrence date could not be parse: " + rdate);
        }

        return dateTime;
    }

    /**
     * A provided UID is used unchanged. Otherwise an MD5 hash is built over DTSTART, then DTEND
     * (or DURATION if DTEND is empty), then TITLE (or DESCRIPTION if TITLE is empty). The hex
     * digest gets the "-icalimportexport" suffix, so the same row yields the same UID. With
     * addTimestamp the current time is hashed too, making the UID vary with call time.
     */
    static Uid createUid(CursorTool values, String alreadyExistingProvidedUid,
            boolean addTimestamp) {
        String uid = alreadyExistingProvidedUid;
        if (TextUtils.isEmpty(uid)) {
            LOG.trace("Creating uid.");
            Hasher combinedHash = Hashing.md5().newHasher();

            addFieldToDigest(combinedHash, values, EventColumns.DTSTART);
            boolean added = addFieldToDigest(combinedHash, values, EventColumns.DTEND);
            if (!added) {
                addFieldToDigest(combinedHash, values, EventColumns.DURATION);
            }
            added = addFieldToDigest(combinedHash, values, EventColumns.TITLE);
            if (!added) {
                addFieldToDigest(combinedHash, values, EventColumns.DESCRIPTION);
            }
            if (addTimestamp) {
                combinedHash.putLong(System.currentTimeMillis());
            }

            uid = combinedHash.hash().toString() + "-icalimportexport";

            LOG.trace("Event's new UID: {}", uid);
        }

        return new Uid(uid);
    }

    /**
     * Only non-empty values feed the hash. The return value tells the caller whether to hash its
     * fallback field instead.
     */
    private static boolean addFieldToDigest(Hasher hash, CursorTool values, String field) {
        String textContent = values.getStringValue(field);
        boolean added = false;
        if (!TextUtils.isEmpty(textContent)) {
            hash.putUnencodedChars(textContent);
            added = true;
            LOG.trace("Adding {} to digest.", field);
        } else {
            LOG.trace("Not adding {} to digest.", field);
        }
        return added;
    }
}

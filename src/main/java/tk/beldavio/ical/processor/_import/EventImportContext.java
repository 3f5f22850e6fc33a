/*
 * Writes parsed iCalendar VEvents into the Android calendar provider, either inserting a new row
 * or updating an existing one. Both paths first link a recurrence exception to its parent event,
 * found by UID among events already registered in the event batch or else by a provider query.
 * They then let the configuration adjust the values, assign a sync id, write the row, store the
 * UID as an extended property on older platforms, and register the result with the batch. When
 * skipping useless updates is configured, updateEvent reads the stored row and compares it field
 * by field, collecting old values under "diff_"-prefixed keys in the shared diffValues field.
 * Counters of missing parent sync ids and missing UIDs accumulate across calls and are reported by
 * logMissingIds.
 */
package tk.beldavio.ical.processor._import;

import static tk.beldavio.ical.model.models.EventColumns.*;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.util.Date;
import java.util.List;

import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.model.ExtendedProperties;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.model.models.InstanceColumns;
import tk.beldavio.ical.processor.general.PairQuery;
import tk.beldavio.ical.tools.CalendarUris;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.ical.tools.provider.ProviderAccessor;
import tk.beldavio.ical.tools.query.QueryBuilder;

public class EventImportContext extends AbstractMicroProcessor {

  /**
   * Prefixes a column name so old values recorded during change detection cannot collide with real
   * column keys when they are merged into the values map.
   */
  public static final String prefixDiffKey(String key) {
    return "diff_" + key;
  }

  /**
   * Drops the first five characters, the length of "diff_", so "diff_title" becomes "title"; a key
   * shorter than five characters throws.
   */
  public static final String stripDiffKey(String key) {
    return key.substring(5);
  }

  /**
   * Both counters accumulate over every insert and update on this instance and are reported, but
   * never reset, by logMissingIds.
   */
  private int missingSyncIdCount = 0, fallbackUidCount = 0;

  /**
   * Holds the stored values of fields found to differ during the current update; it is null unless
   * skip-useless-updates is enabled, and the diff helpers assume it is non-null.
   */
  private ContentValues diffValues;
  private AndroidCalendar calendar;

  public EventImportContext(ProviderAccessor resolver, EventBatch eventBatch,
                            ImportConfiguration configuration, AndroidCalendar calendar) {
    super(resolver, eventBatch, configuration);
    this.calendar = calendar;
  }

  public void logMissingIds() {
    if (missingSyncIdCount > 0)
      LOG.warn("[{}] Original events sync id was not found\u2026", missingSyncIdCount);
    if (fallbackUidCount > 0)
      LOG.warn("[{}] Fallback UIDs missing\u2026", fallbackUidCount);
  }

  /**
   * Returns the provider's update count, or -1 when the stored row matches and nothing was
   * written. The values map is mutated: parent-recurrence fields, the sync id, diff entries and,
   * without a UID column, the iCal UID are added.
   */
  public int updateEvent(String syncId, long targetEventId,
                         ContentValues values,
                         VEvent event) {
    try {
      // recurrence modifier found, so try to find parent event and store sync
      if (hasRecurrenceId(event)) {
        // Runs before change detection so the parent id it adds to values takes part in the
        // comparison.
        fillRecurrenceSync(event, values);
      }

      // Reset so diff entries from a previous call are never merged into this event's values.
      diffValues = null;

      if (getConfiguration().isSkipUselessUpdates()) {
        Cursor cursor = null;

        try {
          diffValues = new ContentValues();

          // If this query or the comparison throws, the catch below falls through to a normal
          // update instead of skipping.
          cursor = new QueryBuilder(CONTENT_URI, targetEventId).build().query(getResolver());

          // an existing event without changes is not updated
          if (cursor.moveToNext() && !detectChanges(syncId, event, cursor, values, targetEventId)) {
            // -1 tells callers the row was left untouched, as opposed to 0 rows updated.
            return (-1);
          }
        } catch (Exception e) {
          // Fall through and perform updating.
        } finally {
          IoUtils.closeQuietly(cursor);
        }
      }

      // The configuration adjusts the values before the sync id is assigned and before they are
      // written.
      getConfiguration().dispatchEvent(event, values);

      SyncIdGenerator.assignSyncId(values, calendar);

      int result = getResolver().update(CalendarUris.appendId(CONTENT_URI, targetEventId), values, null, null);

      if (result > 0) {

        // Below Jelly Bean MR1 the UID is kept in an extended-properties row instead of an event
        // column.
        if (needsManualUid()) {
          // store the UID separately
          LOG.debug("[{}] event manual id insertion.", targetEventId);

          storeManualUid(event, targetEventId);
        }

        // Registering only after a successful write lets later recurrence exceptions in the same
        // batch find this event as their parent.
        getEventBatch().registerEvent(targetEventId, values, event);
      }

      // Merged after the write so the diff_ keys never reach the provider; callers reading values
      // afterwards see a marker plus the old value of each changed field.
      if (diffValues != null && diffValues.size() > 0) {
        // merge difference to actual values
        diffValues.put("diff_marker", true);
        values.putAll(diffValues);
      }

      return result;
    } finally {
      // Runs in finally, so the UID is added to values even when the update is skipped or throws.
      putEventUid(event, values);
    }
  }


  /**
   * Returns the new row id, or 0 when the provider returned no URI or a non-positive id.
   */
  public long insertEvent(VEvent event, ContentValues values) {
    try {
      long newEventId;

      if (hasRecurrenceId(event)) {
        fillRecurrenceSync(event, values);
      }

      getConfiguration().dispatchEvent(event, values);

      SyncIdGenerator.assignSyncId(values, calendar);


      Uri uri = getResolver().insert(CONTENT_URI, values);
      if (uri == null || ((newEventId = CalendarUris.parseId(uri)) <= 0)) {
        LOG.debug("Event insertion failed.");

        return 0;
      }

      LOG.debug("[{}] event inserted.", newEventId);
      // Check whether the event can be found among the instances.
      // If not, update the event directly and check again.
      if (!getConfiguration().isSkipInsertCheck()
        && !isInInstances(newEventId, values, false)) {
        // The corrective update and recheck are tried once; the recheck's result is ignored and
        // any failure is only logged, so insertion still counts as successful.
        try {
          getResolver().update(CalendarUris.appendId(CONTENT_URI, newEventId), values, null, null);

          isInInstances(newEventId, values, true);
        } catch (Exception e) {
          LOG.error("[{}] event could not be checked.", newEventId);
        }
      }

      if (needsManualUid()) {
        LOG.debug("[{}] event manual id insertion.", newEventId);

        storeManualUid(event, newEventId);
      }

      // Registering makes this event available as a parent for later exceptions in the batch.
      getEventBatch().registerEvent(newEventId, values, event);

      return newEventId;
    } finally {
      putEventUid(event, values);
    }
  }

  /**
   * Acts only when the UID_2445 column constant is null, and swallows every exception so it cannot
   * replace the calling method's result or exception from its finally block.
   */
  private void putEventUid(VEvent event, ContentValues values) {
    try {
      if (UID_2445 == null) {
        // no UID column, so keep the event UID under the extended property name
        String eventUidProperty = EventTools.getEventUid(event);

        if (eventUidProperty != null) {
          values.put(ICAL_UID, eventUidProperty);
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * JELLY_BEAN_MR1 is API level 17.
   */
  private boolean needsManualUid() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
  }


  /**
   * A RECURRENCE-ID with an empty value counts as absent, so such an event is handled as a
   * standalone event.
   */
  private boolean hasRecurrenceId(VEvent event) {
    return event.getRecurrenceId() != null && !TextUtils.isEmpty(event.getRecurrenceId().getValue());
  }

  /**
   * Check an event whether or not it is inside the instances database
   *
   * @param eventId the events id
   * @return true if it is, false otherwise
   */
  private boolean isInInstances(long eventId, ContentValues eventValues, boolean finalCheck) {
    Cursor cursor = null;
    boolean eventFound = false;
    long startTime = System.currentTimeMillis();

    try {
      // Unboxing requires DTSTART to be present in the values.
      long dtStart = eventValues.getAsLong(EventColumns.DTSTART);
      Uri.Builder builder = InstanceColumns.CONTENT_URI.buildUpon();

      // The instances URI takes begin and end in milliseconds; a start of 1000 queries the window
      // 999 to 1001, so only instances starting at that moment are returned.
      ContentUris.appendId(builder, dtStart - 1);
      ContentUris.appendId(builder, dtStart + 1);

      LOG.debug("URI: {}", builder);

      cursor = getResolver().query(builder.build(),
        new String[]{InstanceColumns.EVENT_ID},
        null, null, null);

      // Only the event id column is compared, and the scan stops at the first match.
      while (cursor.moveToNext()) {
        if (cursor.getLong(0) == eventId) {
          eventFound = true;
          break;
        }
      }

      LOG.debug("[{}] event found in instances: {}, {}, {}ms", new Object[]{eventId, eventFound,
        eventValues.getAsString(EventColumns.TITLE),
        System.currentTimeMillis() - startTime});
    } finally {
      IoUtils.closeQuietly(cursor);
    }

    return eventFound;
  }


  private void storeManualUid(VEvent event, long eventId) {
    String eventUid = EventTools.getEventUid(event);

    if (eventUid != null) {
      saveManualUid(getResolver(), eventId, eventUid);
    } else {
      // A missing UID is not treated as an error; it only feeds the fallback warning in
      // logMissingIds.
      fallbackUidCount++;
    }
  }

  /**
   * Upserts the ICAL_UID extended property: if PairQuery finds an existing row, it is updated by
   * the id in pair.first, otherwise a new row is inserted. Returns true when one row was inserted
   * or updated, false otherwise; exceptions are logged, not thrown.
   */
  public static boolean saveManualUid(ProviderAccessor accessor, long eventId, String eventUid) {
    ContentValues eventProperties = new ContentValues();
    eventProperties.put(ExtendedProperties.eventIdColumn, eventId);
    eventProperties.put(ExtendedProperties.nameColumn, ICAL_UID);
    eventProperties.put(ExtendedProperties.valueColumn, eventUid);

    Uri ep = ExtendedProperties.contentUri;
    // Writes go through a URI carrying the local account filter unless the base URI already has
    // one.
    if (!CalendarUris.hasFilter(ep)) {
      ep = CalendarUris.buildFilterUri(ep, "icalimportexport", AndroidCalendar.LOCAL_ACCOUNT_TYPE);
    }

    Pair<Long, String> valuePair = PairQuery.query(accessor, eventId);

    if (valuePair == null) {
      try {
        Uri inserted = accessor.insert(ep, eventProperties);

        LOG.debug("[{}] event manual uid inserted: {}", new Object[]{eventId, inserted});

        return inserted != null;
      } catch (Exception e) {
        LOG.error("[" + eventId + "] event manual uid insertion failed.", e);
      }
    } else {
      try {
        int updated = accessor.update(CalendarUris.appendId(ep, valuePair.first), eventProperties, null, null);

        LOG.debug("[{}] event manual uid updated: {}", new Object[]{eventId, updated});

        return updated != 0;
      } catch (Exception e) {
        LOG.error("[" + eventId + "] event manual uid updating failed.", e);
      }
    }

    return false;
  }

  private void fillRecurrenceSync(VEvent event, ContentValues values) {
    // ICE_CREAM_SANDWICH is API level 14, which selects the column layout used.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      fillRecurrenceSyncLegacy(event, values);
    else
      fillRecurrenceSyncNew(event, values);
  }

  /**
   * Fills ORIGINAL_ID, ORIGINAL_ALL_DAY, original_sync_id and missing text fields from the parent;
   * with no parent found, values stay unchanged.
   */
  private void fillRecurrenceSyncNew(VEvent event, ContentValues values) {
    long parentId = 0;
    int allDay = 0;
    String parentSync = null, title = null, description = null, location = null;
    String parentUid;
    // An exception shares its UID with its parent, so looking up its own UID finds the parent;
    // older platforms take it from the event because no UID column is written.
    if (needsManualUid()) {
      parentUid = EventTools.getEventUid(event);
    } else {
      parentUid = values.getAsString(UID_2445);
    }

    // The assignment inside the condition sets parentId; a stored id of 0 is treated as not found
    // and leads to the database search below.
    if (getEventBatch().getIdsByUid().containsKey(parentUid)
      && (parentId = getEventBatch().getIdsByUid().get(parentUid)) != 0) {
      ContentValues parentValues = getEventBatch().getValuesById().get(parentId);

      // Try to find synchronization information from importcontext
      if (parentValues != null) {
        if (parentValues.containsKey(EventColumns.ALL_DAY)) {
          allDay = parentValues.getAsInteger(EventColumns.ALL_DAY);
        }
        if (parentValues.containsKey("_sync_id")) {
          parentSync = parentValues.getAsString("_sync_id");
        }
        if (parentValues.containsKey("title")) {
          title = parentValues.getAsString("title");
        }
        if (parentValues.containsKey("description")) {
          description = parentValues.getAsString("description");
        }
        if (parentValues.containsKey("eventLocation")) {
          location = parentValues.getAsString("eventLocation");
        }
      }
    }

    if (parentId == 0) {
      LOG.debug("Parent is not in importcontext, searching in database.");

      // Event is not found in importcontext, so fall back to database
      // Get database identifier of the parent event.
      List<Long> eventIds = EventTools.findEventIdsFiltered(getResolver(), null, 0L,
        calendar.getId(), parentUid, false);

      // The event is then written without any parent link.
      if (eventIds == null || eventIds.size() == 0) {
        LOG.error("Parent for recurring event with {} not found, probably a self recurring outlook event.",
          parentUid);
        return;
      }

      // Yes, we found a parent event.
      parentId = eventIds.get(0);

      if (parentId != 0) {
        Cursor cursor = null;

        try {
          cursor = getResolver().query(
            CalendarUris.appendId(CONTENT_URI, parentId),
            new String[]{EventColumns.ALL_DAY,
              "_sync_id",
              EventColumns.TITLE,
              EventColumns.DESCRIPTION,
              EventColumns.EVENT_LOCATION
            },
            null, null, null);

          // If the parent row is gone, the defaults stay: allDay 0 and null strings.
          if (cursor.moveToNext()) {
            allDay = cursor.getInt(0);
            parentSync = cursor.getString(1);
            title = cursor.getString(2);
            description = cursor.getString(3);
            location = cursor.getString(4);
          }
        } finally {
          IoUtils.closeQuietly(cursor);
        }
      }
    }

    // If we could find a parent event, add the needed information to the import values
    if (parentId != 0) {
      values.put(ORIGINAL_ID, parentId);
      values.put(ORIGINAL_ALL_DAY, allDay);

      // An empty parent sync id is only counted for the warning; the link by row id is still kept.
      if (!TextUtils.isEmpty(parentSync)) {
        values.put("original_sync_id", parentSync);
      } else {
        missingSyncIdCount++;
      }

      // Fill all values that are missing from the parent event.
      mergeMissingValues(values, title, description, location);
    }
  }

  private void fillRecurrenceSyncLegacy(VEvent event, ContentValues values) {
    long parentId = 0;
    String parentSync = null, title = null, description = null, location = null;
    String parentUid = EventTools.getEventUid(event);


    int allDay = 0;

    if (getEventBatch().getIdsByUid().containsKey(parentUid)
      && (parentId = getEventBatch().getIdsByUid().get(parentUid)) != 0) {
      ContentValues parentValues = getEventBatch().getValuesById().get(parentId);

      // Try to find synchronization information from importcontext
      if (parentValues != null) {
        if (parentValues.containsKey(EventColumns.SYNC_ID)) {
          parentSync = parentValues.getAsString(EventColumns.SYNC_ID);
        }
        if (parentValues.containsKey(EventColumns.ALL_DAY)) {
          allDay = parentValues.getAsInteger(EventColumns.ALL_DAY);
        }
        if (parentValues.containsKey("title")) {
          title = parentValues.getAsString("title");
        }
        if (parentValues.containsKey("description")) {
          description = parentValues.getAsString("description");
        }
        if (parentValues.containsKey("eventLocation")) {
          location = parentValues.getAsString("eventLocation");
        }
      }
    }


    // Unlike the newer path, a parent found in the batch without a sync id still triggers the
    // database lookup, which replaces parentId.
    if (parentSync == null) {
      // Event is not found in importcontext, so fall back to database

      // Get database identifier of the parent event.
      List<Long> eventIds = EventTools.findEventIdsFiltered(getResolver(),
        null, 0L, calendar.getId(), parentUid, false);

      if (eventIds == null || eventIds.size() == 0) {
        LOG.error("Parent for recurring event with {} not found, probably a self recurring outlook event.",
          parentUid);
        return;
      }

      // Yes, we found a parent event.
      parentId = eventIds.get(0);

      Cursor cursor = null;

      try {
        cursor = getResolver().query(
          CalendarUris.appendId(CONTENT_URI, parentId),
          new String[]{EventColumns.ALL_DAY,
            EventColumns.SYNC_ID,
            EventColumns.TITLE,
            EventColumns.DESCRIPTION,
            EventColumns.EVENT_LOCATION},
          null, null, null);

        if (cursor.moveToNext()) {
          allDay = cursor.getInt(0);
          parentSync = cursor.getString(1);
          title = cursor.getString(2);
          description = cursor.getString(3);
          location = cursor.getString(4);
        }
      } finally {
        IoUtils.closeQuietly(cursor);
      }
    }


    // If the access is limited, update the original event instead and add
    // an EXDATE to it, so that the instance vanishes.
    if (!calendar.hasFullAccess() && parentId != 0) {
      // On a calendar without full access, the instance is excluded from the parent via EXDATE
      // instead of being linked to it.
      Uri parentUri = CalendarUris.appendId(CONTENT_URI, parentId);
      ContentValues parentValues = new ContentValues();

      Cursor cursor = null;
      String exdate = null;
      try {
        // Column 0 is read as the current exclusion list; the other recurrence columns are copied
        // back so the update carries the parent's whole recurrence definition.
        cursor = getResolver().query(parentUri,
          new String[]{EXDATE, DTSTART, RRULE, EXRULE, RDATE, EXDATE},
          null, null, null);

        if (cursor.moveToNext()) {
          exdate = cursor.getString(0);
          parentValues.put(DTSTART, cursor.getString(1));
          parentValues.put(RRULE, cursor.getString(2));
          parentValues.put(EXRULE, cursor.getString(3));
          parentValues.put(RDATE, cursor.getString(4));
          parentValues.put(EXDATE, cursor.getString(5));
        }
      } finally {
        IoUtils.closeQuietly(cursor);
      }

      // Requires ORIGINAL_INSTANCE_TIME in the values; the formatted time gets a "Z" suffix
      // marking UTC.
      Date originalTime = new Date(values.getAsLong(ORIGINAL_INSTANCE_TIME));
      String originalString = EventTools.getDateFormat().format(originalTime) + "Z";

      new Date(values.getAsLong(DTSTART));

      // With an existing list "A" and a new entry "B", the result is "B,A"; the contains check is
      // a substring match, so an entry already present is not added twice.
      if (TextUtils.isEmpty(exdate)) {
        exdate = originalString;
      } else if (!exdate.contains(originalString)) {
        exdate = originalString + "," + exdate;
      }

      parentValues.put(EXDATE, exdate);

      getResolver().update(parentUri, parentValues, null, null);
    } else {
      // Otherwise we add the needed information to the import values
      values.put(ORIGINAL_ALL_DAY, allDay);
      // In this path ORIGINAL_ID receives the parent's sync id string, not its row id.
      values.put(ORIGINAL_ID, parentSync);
    }

    // Fill all values that are missing from the parent event.
    mergeMissingValues(values, title, description, location);
  }


  /**
   * Removes the recurrence-rule columns so the exception row carries none, turns DURATION into
   * DTEND, and copies the parent's title, description and location only where the exception's own
   * value is empty.
   */
  private void mergeMissingValues(ContentValues values,
                                  String title, String description, String location) {
    String existingEventTitle;
    String existingEventDescription;
    String existingEventLocation;

    // Remove unneeded information
    values.remove(EXDATE);
    values.remove(RDATE);
    values.remove(RRULE);
    values.remove(EXRULE);

    // Workaround, transform duration into endtime.
    if (values.containsKey(DURATION)) {
      // With DTSTART 1000 and a one-hour duration of 3600000 ms, DTEND becomes 3601000; DTSTART
      // must be present for the unboxing.
      try {
        Dur dur = new Dur(values.getAsString(DURATION));

        long start = values.getAsLong(DTSTART);

        long end = start + EventTools.durationToMillis(dur);
        values.put(DTEND, end);
        values.remove(DURATION);
      } catch (Exception e) {
        // If the duration is not compatible, the values remain as they
        // are.
      }
    }

    existingEventTitle = values.containsKey(TITLE) ? values.getAsString(TITLE)
      : null;
    existingEventDescription = values.containsKey(DESCRIPTION) ? values
      .getAsString(DESCRIPTION) : null;
    existingEventLocation = values.containsKey(EVENT_LOCATION) ? values
      .getAsString(EVENT_LOCATION) : null;

    if (TextUtils.isEmpty(existingEventTitle) && !TextUtils.isEmpty(title)) {
      values.put(TITLE, title);
    }
    if (TextUtils.isEmpty(existingEventDescription)
      && !TextUtils.isEmpty(description)) {
      values.put(DESCRIPTION, description);
    }
    if (TextUtils.isEmpty(existingEventLocation)
      && !TextUtils.isEmpty(location)) {
      values.put(EVENT_LOCATION, location);
    }
  }

  /**
   * Returns true if anything differs. Each helper compares only keys present in values against the
   * stored row and records the stored value under a diff_ key; a "tmp" entry forces a change
   * without carrying an old value.
   */
  private boolean detectChanges(String syncId, VEvent event, Cursor cursor,
                                ContentValues values, long eventId) {
    CursorTool ct = new CursorTool(cursor);

    String eventSyncId = ct.getStringValue(SYNC_ID);

    // A stored row without a sync id on a fully accessible calendar is always rewritten so it gets
    // one.
    if (TextUtils.isEmpty(eventSyncId) && calendar.hasFullAccess()) {
      diffValues.put("tmp", "tmp"); // dummy value, marks the event as changed
    }

    // diffValues is fresh here, and "tmp" was only added when the id is empty, so the size check
    // passes whenever a stored sync id exists; that id is then carried into the written values.
    if (!TextUtils.isEmpty(eventSyncId)
      && diffValues.size() == 0) {
      values.put(SYNC_ID, eventSyncId);
    }

    diffLong(HAS_EXTENDED_PROPERTIES, ct, values);

    // An ORIGINAL_ID of 0 means no parent, so it is not compared.
    if (values.containsKey(ORIGINAL_ID)
      && values.getAsLong(ORIGINAL_ID) != 0) {
      diffLong(ORIGINAL_ID, ct, values);
    }

    diffLong(TRANSPARENCY, ct, values);
    diffLong(GUESTS_CAN_MODIFY, ct, values);
    diffLong(HAS_ALARM, ct, values);
    diffLong(EVENT_STATUS, ct, values);
    diffLong(ORIGINAL_INSTANCE_TIME, ct, values);
    diffLong(ACCESS_LEVEL, ct, values);

    addDiffValue(RDATE, ct, values);
    addDiffValue(EXDATE, ct, values);
    addDiffValue(EXRULE, ct, values);
    addDiffValue(RRULE, ct, values);

    diffDuration(ct, values);

    addDiffValue(EVENT_END_TIMEZONE, ct, values);
    addDiffValue(EVENT_TIMEZONE, ct, values);
    addDiffValue(EVENT_LOCATION, ct, values);
    addDiffValue(TITLE, ct, values);
    addDiffValue(DESCRIPTION, ct, values);

    // An ORGANIZER difference is ignored when the stored organizer equals the given sync id.
    diffString(ORGANIZER, ct, values, syncId);

    // Without a UID column, the UID is compared against the extended-properties row instead.
    if (UID_2445 == null) {
      // no UID column, the uid is stored separately
      checkManualUid(eventId, event);
    } else {
      diffString(UID_2445, ct, values, null);
    }

    diffLong(DTSTART, ct, values);
    diffLong(DTEND, ct, values);
    diffLong(ALL_DAY, ct, values);
    diffLong(HAS_ATTENDEE_DATA, ct, values);

    return diffValues.size() > 0;
  }

  /**
   * Any mismatch, including a UID present on only one side, marks the event as changed; two nulls
   * count as equal.
   */
  private void checkManualUid(long eventId, VEvent event) {
    String stored = getManualUid(eventId);
    String current = EventTools.getEventUid(event);

    if (!TextUtils.equals(stored, current)) {
      diffValues.put("tmp", "tmp");
    }
  }

  /**
   * An empty stored value is treated like no stored value.
   */
  private String getManualUid(long eventId) {
    Pair<Long, String> valuePair = PairQuery.query(getResolver(), eventId);

    if (valuePair == null || TextUtils.isEmpty(valuePair.second)) {
      return null;
    }

    return valuePair.second;
  }

  /**
   * This function simply calls diffString().<br/>
   * This is convenience, so the nature of the function call is more
   * apparent.
   */
  private void addDiffValue(String key, CursorTool ct, ContentValues values) {
    diffString(key, ct, values, null);
  }

  /**
   * The regex matches values whose only digits are zeros, e.g. "PT0S" or "P0D", so a zero duration
   * against no stored duration is not a change.
   */
  private void diffDuration(CursorTool ct, ContentValues values) {
    if (values.containsKey(DURATION)) {
      String newValue = values.getAsString(DURATION);
      String oldValue = ct.getStringValue(DURATION);

      if (oldValue == null && newValue.matches("[a-zA-Z]*0+[a-zA-Z]*")) {
        // A zero duration without a stored value is not counted as a difference.
      } else if (!TextUtils.equals(newValue, oldValue)) {
        diffValues.put(prefixDiffKey(DURATION), oldValue);
      }
    }

  }

  /**
   * When comperatorValue is non-null and the stored value equals it, the key is skipped entirely.
   */
  private void diffString(String key, CursorTool ct, ContentValues values,
                          String comperatorValue) {
    // only act when key is explicitly present in values
    if (key != null && values.containsKey(key)) {
      String newValue = values.getAsString(key);
      String oldValue = ct.getStringValue(key);

      if (comperatorValue != null
        && TextUtils.equals(oldValue, comperatorValue)) {
        return;
      }

      if (!TextUtils.equals(oldValue, newValue)) {
        diffValues.put(prefixDiffKey(key), oldValue);
      }
    }
  }

  private void diffLong(String key, CursorTool ct, ContentValues values) {
    // only act when key is explicitly present in values
    if (key != null && values.containsKey(key)) {
      // Unboxing requires a non-null value under this key in values.
      long newValue = values.getAsLong(key);
      long oldValue = ct.getLongValue(key);

      if (oldValue != newValue) {
        diffValues.put(prefixDiffKey(key), oldValue);
      }
    }
  }


}

package tk.beldavio.ical.sync.recurrence;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.tools.CalendarUris;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.ical.tools.provider.ProviderAccessor;

/**
 * Collects the dirty events of a calendar and folds recurrence exceptions into their parents.
 */
public class RecurrenceResolver
{
	/**
	 * Selects events whose status is either not "canceled" or not set at
	 * all.
	 */
	public final static String UNSYNCED_SELECTION = "("
			+ EventColumns.EVENT_STATUS + " != " + EventColumns.STATUS_CANCELED
			+ " OR " + EventColumns.EVENT_STATUS + " IS NULL)";
	private static final Logger log = LoggerFactory
		.getLogger(RecurrenceResolver.class);

	/**
	 * Returns the dirty events with exceptions replaced by or merged into their parents. Each
	 * non-exception event carries the ids of its remaining children.
	 */
	public static List<EventRecord> loadEvents(ProviderAccessor client,
		AndroidCalendar calendar)
	{
		/* Phase 1 query events first */
		List<EventRecord> parents = resolveParents(client, queryEvents(
			new QueryBuilder()
				.setUri(EventColumns.CONTENT_URI)
				.where(EventColumns.CALENDAR_ID, (Object) calendar.getId())
				.andWhere(EventColumns.DIRTY, Integer.valueOf(1)),
			client), calendar);

		/* Now we got all parents on which we have to search for children. */
		loadChildIds(client, parents);

		if (log.isDebugEnabled())
		{
			for (EventRecord record : parents)
			{
				log.debug(
					"Event: {}, deleted: {}, parent: {}, children: {}",
					new Object[]
					{ Long.valueOf(record.getEventId()),
						Boolean.valueOf(record.isDeleted()),
						Long.valueOf(record.getParentId()), record.getChildIds()
					});
			}
		}

		return parents;
	}

	/**
	 * Iterates through all updated and deleted events and if they are
	 * exceptions of childs loads the parents into the list of events.
	 */
	private static List<EventRecord> resolveParents(ProviderAccessor client,
			List<EventRecord> events, AndroidCalendar calendar)
	{
		// Every id is indexed first, so a child finds its parent wherever the parent sits in the
		// list.
		Set<Long> processingIds = new HashSet<Long>();
		Map<Long, EventRecord> processing = new HashMap<Long, EventRecord>();
		for (EventRecord event : events)
		{
			processingIds.add(event.getEventId());
			processing.put(event.getEventId(), event);
		}

		List<EventRecord> merged = new LinkedList<EventRecord>();
		for (EventRecord event : events)
		{
			if (event.isException())
			{
				// The parent is already in the result, so the child is dropped. A canceled child
				// is first turned into an EXDATE on the parent.
				if (processingIds.contains(event.getParentId()))
				{
					log.debug(
						"Parent already in modification list, wont add parent.");

					if (event.isCanceled())
					{
						adjustParentExdate(client,
							processing.get(event.getParentId()),
							event);
					}

					continue;
				}
				else
				{
					/*
					 * If this is the case, we modified a child of a parent
					 * that is not in the list yet, so load the parent.
					 */
					EventRecord parent = findParentEvent(
						event.getParentId(), client, calendar);

					// The loaded parent is added to processingIds, so each further child of the
					// same parent finds it there instead of loading it again.
					if (parent != null)
					{
						log.debug(
							"Replaced child: {}, by parent: {}",
							event.getEventId(),
							parent.getEventId());

						/* Take the parent instead! */
						merged.add(parent);
						processingIds.add(parent.getEventId());
						processing.put(parent.getEventId(), parent);

						if (event.isCanceled())
						{
							adjustParentExdate(client, parent, event);
						}
					}
					else
					{
						// With no parent row, a child whose original start equals its start is
						// kept as is. Any other child is kept but marked deleted.
						if (event.getOriginalStart() == event.getDtStart())
						{
							/*
							 * A self recurring event, we shouldn't delete the
							 * whole thing.
							 */
							log.warn(
								"Self recurring event, won't delete");
						}
						else
						{
							log.error("Parent not found, will delete child.");

							/* Will delete this child, since parent is gone. */
							event.setDeleted(true);
						}

						merged.add(event);
					}
				}
			}
			else
			{
				/* Not an exception, keep it. */
				merged.add(event);
			}
		}

		return merged;
	}

	/**
	 * Appends the child's original start, formatted as UTC, to the parent's EXDATE, then deletes
	 * the child row. Failures are only logged. Example with new value B: an empty EXDATE becomes
	 * "B", "A" becomes "A,B", and "A,B" stays unchanged because of the substring check.
	 */
	private static void adjustParentExdate(ProviderAccessor client,
		EventRecord parent, EventRecord child)
	{
		Cursor exdateCursor = null;
		log.debug(
			"Adjusting parent.");
		String exDate = null;
		try
		{
			/* Get the exdate column to modify. */
			exdateCursor = client.query(
				CalendarUris.appendId(EventColumns.CONTENT_URI,
					parent.getEventId()), new String[]
					{ EventColumns.EXDATE
					}, null, null, null);

			if (exdateCursor.moveToNext())
			{
				exDate = exdateCursor.getString(0);
			}
		} finally
		{
			IoUtils.closeQuietly(exdateCursor);
		}

		String newExdate = EventTools.formatUtcTimestamp(child.getOriginalStart());

		if (TextUtils.isEmpty(exDate))
		{
			exDate = newExdate;
		}
		else if (!exDate.contains(newExdate))
		{
			exDate = exDate + "," + newExdate;
		}

		ContentValues updateValues = new ContentValues();
		updateValues.put(EventColumns.EXDATE, exDate);
		if (client.update(CalendarUris.appendId(
			EventColumns.CONTENT_URI, parent.getEventId()),
			updateValues, null, null) <= 0)
		{
			log.error(
				"Updating exdate of event: {} failed. Exdate: {}",
				parent.getEventId(), exDate);
		}

		if (client.delete(
			CalendarUris
				.appendId(EventColumns.CONTENT_URI, child.getEventId()),
			null, null) <= 0)
		{
			log.error(
				"Removing cancelled child failed. -> {}",
				child.getEventId());
		}
	}

	/**
	 * Returns null when no row has this id.
	 */
	private static EventRecord findParentEvent(long parentId,
		ProviderAccessor client, AndroidCalendar calendar)
	{
		List<EventRecord> parent = queryEvents(
			new QueryBuilder().setUri(CalendarUris.appendId(
				EventColumns.CONTENT_URI, parentId))
				, client);

		return parent != null && parent.size() != 0 ? parent.get(0) : null;
	}

	private static List<EventRecord> queryEvents(QueryBuilder builder,
		ProviderAccessor client)
	{
		Cursor cursor = null;
		try
		{
			// The projection order fixes the cursor indices read below: 0 id, 1 href, 2 etag, 3
			// deleted, 4 original start, 5 parent, 6 status, 7 start. Changing one without the
			// other scrambles EventRecord fields. isException relies on original start and parent
			// reading as 0 for a normal event.
			cursor = builder
				.setProjection(EventColumns.ID, EventColumns.SYNC_DATA2,
					EventColumns.SYNC_DATA1, EventColumns.DELETED,
					EventColumns.ORIGINAL_INSTANCE_TIME,
					EventColumns.ORIGINAL_ID,
					EventColumns.EVENT_STATUS, EventColumns.DTSTART)
				/* Deleted events first. */
				.setSortOrder(EventColumns.DELETED + " desc")
				.build().query(client);

			// A null or empty cursor yields an empty list, never null.
			if (cursor != null && cursor.getCount() != 0)
			{
				List<EventRecord> events = new ArrayList<EventRecord>(
					cursor.getCount());

				while (cursor.moveToNext())
				{
					events.add(new EventRecord(cursor.getLong(
						0), cursor.getInt(3) == 1, cursor.getString(
							1),
						cursor.getString(2), cursor.getLong(
							4),
						cursor.getLong(5),
						cursor.getInt(6), cursor.getLong(7)));
				}

				return events;
			}
		} finally
		{
			IoUtils
				.closeQuietly(cursor);
		}

		return new LinkedList<EventRecord>();
	}

	/**
	 * Only non-exception events get children. A deleted parent collects deleted children too,
	 * while a live one collects only children not deleted. The IS NULL branch of
	 * UNSYNCED_SELECTION is needed because in SQL a NULL status compared with != gives NULL, not
	 * true, so such rows would be dropped. Events without children keep null childIds.
	 */
	private static void loadChildIds(ProviderAccessor client,
		List<EventRecord> events)
	{
		for (EventRecord event : events)
		{
			if (!event.isException())
			{
				Cursor cursor = null;
				try
				{
					/*
					 * Only load children if this event is not an exception
					 * event.
					 */
					cursor = client.query(EventColumns.CONTENT_URI, new String[]
						{ EventColumns.ID
						},
						event.isDeleted() ?
							EventColumns.ORIGINAL_ID + " = ? AND "
								+ UNSYNCED_SELECTION :
								EventColumns.ORIGINAL_ID + " = ? AND "
									+ EventColumns.DELETED
										+ " = 0 AND "
										+ UNSYNCED_SELECTION,
						new String[]
						{ Long.toString(
							event.getEventId())
						},
						null);
					if (cursor == null || cursor.getCount() == 0)
					{
						// The finally block still closes the cursor on continue.
						continue;
					}

					List<Long> childIds = new LinkedList<Long>();
					while (cursor.moveToNext())
					{
						childIds.add(cursor.getLong(0));
					}

					event.setChildIds(childIds);

				} finally
				{
					IoUtils
						.closeQuietly(cursor);
				}
			}
		}
	}
}

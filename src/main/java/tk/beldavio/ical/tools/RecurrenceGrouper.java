/*
 * Splits events into recurrence overrides and everything else. An event with both RECURRENCE-ID
 * and UID goes into a multimap under a key taken from another event with the same UID; events
 * without such a partner stay in the plain list. groupRecurrences works on ical4j VEvents and
 * groupStatusObjects on StatusObjects whose content is either a VEvent or a ContentValues row,
 * with extractUid reading the UID from either form. Each override scans the whole list, so cost
 * grows with the square of the list size.
 */
package tk.beldavio.ical.tools;

import android.text.TextUtils;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor.StatusContent;
import tk.beldavio.ical.processor.StatusObject;

public class RecurrenceGrouper {
	// Overrides that share their UID with another event are grouped under that event's hash.
	public static GroupedEvents<VEvent> groupRecurrences(ComponentList list) {
		LinkedListMultimap map = LinkedListMultimap.create();

		List recurrences = new ArrayList(list.size());
		// Components that are not VEvents are left out of both outputs.
		for (Object o : list) {
			if (o instanceof VEvent) {
				VEvent event = (VEvent) o;
				if (isRecurrenceOverride(event)) {
					VEvent sameUidEvent = findSameUidEvent(list, event);
					if (sameUidEvent != null) {
						map.put(Integer.valueOf(EventTools.getEventHash(sameUidEvent)), event);
						continue;
					}
				}
				recurrences.add(event);
			}
		}
		return new GroupedEvents(map, recurrences);
	}

	private static boolean isRecurrenceOverride(VEvent event) {
		return (event.getRecurrenceId() != null) && (event.getUid() != null);
	}

	/**
	 * Returns the first other VEvent with the same UID, not necessarily the master: two overrides
	 * of one UID with no master find each other, so both go to the map and neither stays in the
	 * list.
	 */
	private static VEvent findSameUidEvent(ComponentList list, VEvent event) {
		String uid = event.getUid().getValue();
		VEvent potentialUidEvent = null;
		for (Object component : list) {
			if (!(component instanceof VEvent)) {
				continue;
			}
			potentialUidEvent = (VEvent) component;
			if ((potentialUidEvent.getUid() != null) &&
					(potentialUidEvent.getUid().getValue().equals(uid)) &&
					(potentialUidEvent != event)) {
				return potentialUidEvent;
			}
		}
		return null;
	}

	public static GroupedEvents<StatusObject<VEvent>> groupStatusObjects(List<StatusObject<VEvent>> list) {
		LinkedListMultimap outMap = LinkedListMultimap.create();
		List outList = new ArrayList();
		for (StatusObject<VEvent> statusObject : list) {
			StatusContent<VEvent> content = statusObject.getContent();
			if (hasUid(content)) {
				StatusObject<VEvent> similarUidStatus = findSameUidStatus(list, content);
				if (similarUidStatus != null) {
					// The key is the StatusObject's own hashCode, whereas groupRecurrences keys by
					// EventTools.getEventHash.
					outMap.put(Integer.valueOf(similarUidStatus.hashCode()), statusObject);
					continue;
				}
			}
			outList.add(statusObject);
		}
		return new GroupedEvents(outMap, outList);
	}

	/**
	 * Object-backed content needs RECURRENCE-ID and UID; row-backed content needs the
	 * ORIGINAL_INSTANCE_TIME column and a readable UID.
	 */
	private static boolean hasUid(StatusContent<VEvent> content) {
		if (content.getObject() != null) {
			return isRecurrenceOverride(content.getObject());
		}
		if ((content.getValues() != null) &&
				(content.getValues().containsKey(EventColumns.ORIGINAL_INSTANCE_TIME)) &&
				(extractUid(content) != null)) {
			return true;
		}
		return false;
	}

	/**
	 * The scan does not skip the entry being grouped, so the first list entry carrying that UID is
	 * returned, and that can be the entry itself.
	 */
	private static StatusObject<VEvent> findSameUidStatus(List<StatusObject<VEvent>> list, StatusContent<VEvent> content) {
		String uid = extractUid(content);
		if (uid != null) {
			for (StatusObject<VEvent> statusObject : list) {
				if (TextUtils.equals(uid, extractUid(statusObject.getContent()))) {
					return statusObject;
				}
			}
		}
		return null;
	}

	private static String extractUid(StatusContent<VEvent> content) {
		String uid = null;
		if (content.getObject() != null) {
			if (content.getObject().getUid() != null) {
				uid = content.getObject().getUid().getValue();
			}
		} else if (content.getValues() != null) {
			// When UID_2445 is null, the UID comes from the ICAL_UID column.
			if (EventColumns.UID_2445 == null) {
				if (content.getValues().containsKey(EventColumns.ICAL_UID)) {
					uid = content.getValues().getAsString(EventColumns.ICAL_UID);
				}
			} else if (content.getValues().containsKey(EventColumns.UID_2445)) {
				uid = content.getValues().getAsString(EventColumns.UID_2445);
			}
		}
		return uid;
	}

	/**
	 * Result holder: getMap gives the overrides keyed by their partner, in insertion order for the
	 * LinkedListMultimap built here, and getList gives the remaining events.
	 */
	public static class GroupedEvents<E> {
		private Multimap<Integer, E> multimap;
		private List<E> list;

		public GroupedEvents(Multimap<Integer, E> map, List<E> list) {
			this.multimap = map;
			this.list = list;
		}

		public Multimap<Integer, E> getMap() {
			return this.multimap;
		}

		public List<E> getList() {
			return this.list;
		}
	}
}

/*
 * Holds one event row as read for sync: ids, href, etag, deletion flag, status and start times,
 * plus child event ids filled in later. Its only logic derives whether the row is an exception, is
 * canceled or has children.
 */
package tk.beldavio.ical.sync.recurrence;

import java.util.LinkedList;
import java.util.List;

import tk.beldavio.ical.model.models.EventColumns;

public class EventRecord
{
	private long eventId;
	private boolean deleted;
	private String href;
	private String etag;
	private long originalStart;
	private long parentId;
	/**
	 * Null until setChildIds is called; hasChildren and getAllIds treat null as no children.
	 */
	private List<Long> childIds;
	private int eventStatus;
	private long dtStart;

	public EventRecord(long eventId, boolean deleted, String href,
		String etag, long originalStart, long parentId,
		int eventStatus, long dtStart)
	{
		this.eventId = eventId;
		this.deleted = deleted;
		this.href = href;
		this.etag = etag;
		this.originalStart = originalStart;
		this.parentId = parentId;
		this.eventStatus = eventStatus;
		this.dtStart = dtStart;
	}

	public boolean hasChildren()
	{
		return childIds != null && childIds.size() > 0;
	}

	public boolean isCanceled()
	{
		return eventStatus == EventColumns.STATUS_CANCELED;
	}

	public boolean isException()
	{
		// A nonzero parent id or original start marks an exception, so zero in both means a
		// standalone or master event.
		return parentId != 0 || originalStart != 0;
	}

	public List<Long> getChildIds()
	{
		return childIds;
	}

	public void setChildIds(List<Long> childIds)
	{
		this.childIds = childIds;
	}

	public long getEventId()
	{
		return eventId;
	}

	public long getParentId()
	{
		return parentId;
	}

	public void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}

	/**
	 * Returns own id and child ids in a list.
	 */
	public List<Long> getAllIds()
	{
		// The own id comes first in a new list built on each call.
		List<Long> ids = new LinkedList<Long>();
		ids.add(eventId);

		if (childIds != null)
		{
			ids.addAll(childIds);
		}

		return ids;
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	public String getHref()
	{
		return href;
	}

	public String getEtag()
	{
		return etag;
	}

	public long getOriginalStart()
	{
		return originalStart;
	}

	public long getDtStart()
	{
		return dtStart;
	}
}

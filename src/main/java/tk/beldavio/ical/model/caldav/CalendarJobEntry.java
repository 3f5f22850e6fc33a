/*
 * Pairs a calendar with a job for display, together with a sort key, title, enabled flag and
 * timestamp fixed at construction. Entries sort by sort key and then by the calendar's display
 * name.
 */
package tk.beldavio.ical.model.caldav;

import tk.beldavio.ical.model.Job;

public class CalendarJobEntry implements Comparable {

	@Override
	public int compareTo(Object another)
	{
		return compareEntries((CalendarJobEntry) another);
	}

	private CalendarInfo calendarInfo;
	private Job job;
	private String sortKey;
	private boolean enabled;
	private long timestamp;
	private String title;

	public CalendarJobEntry(CalendarInfo calendarInfo, Job job, String sortKey, String title, boolean enabled, long timestamp)
	{
		this.calendarInfo = calendarInfo;
		this.job = job;
		this.sortKey = sortKey;
		this.enabled = enabled;
		this.timestamp = timestamp;
		this.title = title;
	}

	public CalendarInfo getCalendarInfo()
	{
		return calendarInfo;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public Job getJob()
	{
		return job;
	}

	public String getSortKey()
	{
		return sortKey;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * The sort key must be non-null on both entries or `compareTo` throws; a tie falls back to
	 * `compareByDisplayName`, which tolerates null names.
	 */
	public int compareEntries(CalendarJobEntry another)
	{
		int compared = this.sortKey.compareTo(another.sortKey);
		if (compared == 0)
		{
			compared = calendarInfo.compareByDisplayName(another.calendarInfo);
		}
		return compared;
	}
}

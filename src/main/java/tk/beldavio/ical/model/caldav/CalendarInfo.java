/*
 * Holds one calendar's color, display name, URI, home-set URI and write flag, and turns them into
 * and out of a separator-joined text record. `parse` and `serialize` are inverses over five
 * positional fields: color, display name, full URI, calendar home and write flag. `equals` and
 * `hashCode` use only the full URI, while `isContentEqual` compares the user-visible fields.
 * `getRelativePath` strips the home (or `path`) and any port from the full URI, and
 * `isSameCalendar` builds on it to match calendars found in different ways. Sorting is by display
 * name.
 */
package tk.beldavio.ical.model.caldav;

import android.graphics.Color;
import android.text.TextUtils;

import de.ralrenor.sardine.model.caldav.CalDavCalendar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalendarInfo implements Serializable, Comparable
{
	private static final long serialVersionUID = -4163999362279843025L;
	private String color;
	private String displayName;
	private String fullUri;
	/**
	 * These three transient fields are left out of Java serialization and out of the `serialize`
	 * record, so they exist only on the in-memory object and come back null after either round
	 * trip.
	 */
	private transient String path;
	private transient String etag;
	private transient String href;

	private String calendarHome;
	/**
	 * A boxed Boolean, so null means the write permission is unknown; `serialize` then writes an
	 * empty field and `parse` leaves it null.
	 */
	private Boolean canWrite;

	public static CalendarInfo parse(String content, String separator)
	{
		// With limit -1, trailing empty fields are kept, so a record ending in separators still
		// yields all its slots. The separator is used as a regular expression. The record must
		// have at least three fields, because indexes 0 to 2 are read unconditionally; fields 3
		// and 4 are optional so that shorter records still parse.
		String[] split = content.split(separator, -1);

		CalendarInfo calendarInfo = new CalendarInfo();
		// An empty field leaves the member null rather than setting it to an empty string.
		if (!TextUtils.isEmpty(split[0]))
		{
			calendarInfo.color = split[0];
		}
		if (!TextUtils.isEmpty(split[1]))
		{
			// Commas in the display name are stored escaped as %2C
			if (split[1].contains("%2C"))
			{
				calendarInfo.displayName = split[1].replace("%2C", ",");
			}
			else
			{
				calendarInfo.displayName = split[1];
			}
		}
		if (!TextUtils.isEmpty(split[2]))
		{
			calendarInfo.fullUri = split[2];
		}
		if (split.length > 3 && !TextUtils.isEmpty(split[3]))
		{
			calendarInfo.calendarHome = split[3];
		}
		if (split.length > 4 && !TextUtils.isEmpty(split[4]))
		{
			calendarInfo.canWrite = Boolean.parseBoolean(split[4]);
		}


		return calendarInfo;
	}

	/**
	 * With separator ";", color "#FF0000", name "Work, Home", URI "u", no home and canWrite true,
	 * the result is "#FF0000;Work%2C Home;u;;true". A null field becomes an empty slot, so the
	 * record always has five fields.
	 */
	public String serialize(String separator)
	{
		StringBuilder serialized = new StringBuilder();
		if (color != null)
		{
			serialized.append(color);
		}
		serialized.append(separator);
		if (displayName != null)
		{
			if (displayName.contains(","))
			{
				serialized.append(displayName.replace(",", "%2C"));
			}
			else
			{
				serialized.append(displayName);
			}
		}
		serialized.append(separator);
		if (fullUri != null)
		{
			serialized.append(fullUri);
		}
		serialized.append(separator);
		if (calendarHome != null)
		{
			serialized.append(calendarHome);
		}
		serialized.append(separator);
		if (canWrite != null)
		{
			serialized.append(canWrite);
		}

		return serialized.toString();
	}

	public String getEtag()
	{
		return etag;
	}

	public void setEtag(String etag)
	{
		this.etag = etag;
	}

	public void setColor(String color)
	{
		this.color = color;
	}

	public String getColor()
	{
		return color;
	}

	public int getColorValue()
	{
		// Falls back to blue when no color is stored or when `Color.parseColor` rejects the
		// string.
		int color = Color.BLUE;
		if (!TextUtils.isEmpty(this.color))
		{
			try
			{
				color = Color.parseColor(this.color);
			}
			catch (Exception ignore)//NOSONAR
			{
			}
		}
		return color;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setHref(String href)
	{
		this.href = href;
	}

	public String getFullUri()
	{
		return fullUri;
	}

	public void setFullUri(String fullUri)
	{
		this.fullUri = fullUri;
	}

	/**
	 * Takes the URL the calendar reports as its base URL as the calendar home, so
	 * `getRelativePath` can strip it later.
	 */
	public static CalendarInfo fromCalDavCalendar(CalDavCalendar calendar)
	{
		CalendarInfo calendarInfo = new CalendarInfo();
		calendarInfo.color = calendar.getCalendarColor();
		calendarInfo.displayName = calendar.getDisplayName();
		calendarInfo.fullUri = calendar.getFullUrl();
		calendarInfo.calendarHome = calendar.getBaseUrl();
		calendarInfo.canWrite = calendar.isCanWrite();
		return calendarInfo;
	}

	@Override
	public String toString()
	{
		return "CalendarInfo [color=" + color + ", displayName=" + displayName + ", fullUri=" + fullUri + "]";
	}

	/**
	 * @return the path
	 */
	public String getPath()
	{
		return path;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path)
	{
		this.path = path;
	}

	/**
	 * @return the href
	 */
	public String getHref()
	{
		return href;
	}

	/**
	 * Compares color, display name and write flag, but not the URI; a null argument is never
	 * equal. The `!=` reference checks only skip the string comparison when both sides are the
	 * same object or both null.
	 */
	public boolean isContentEqual(CalendarInfo otherCalendar)
	{
		boolean isEqual = true;
		if (otherCalendar == null)
		{
			return false;
		}
		if (this.color != otherCalendar.color)
		{
			isEqual = TextUtils.equals(this.color, otherCalendar.color);
		}
		if (isEqual && this.displayName != otherCalendar.displayName)
		{
			isEqual = TextUtils.equals(this.displayName, otherCalendar.displayName);
		}
		// Two null flags are equal; a null flag against a set one is not.
		if (isEqual && (this.getCanWrite() == null ? otherCalendar.getCanWrite() != null : !this.getCanWrite().equals(otherCalendar.getCanWrite())))
		{
			isEqual = false;
		}
		return isEqual;
	}

	/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Hashes only the full URI, matching `equals`, so two records for the same URI with
		// different names or colors collide as equal keys.
		result = prime * result + ((fullUri == null) ? 0 : fullUri.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		CalendarInfo other = (CalendarInfo) obj;
		if (fullUri == null)
		{
			if (other.fullUri != null)
			{
				return false;
			}
		}
		else if (!fullUri.equals(other.fullUri))
		{
			return false;
		}
		return true;
	}

	public int compareByDisplayName(CalendarInfo another)
	{
		// A null display name sorts as the empty string, so unnamed calendars come first.
		String mine = displayName == null ? "" : displayName;
		String theirs = another.displayName == null ? "" : another.displayName;

		return mine.compareTo(theirs);
	}

	@Override
	public int compareTo(Object obj)
	{
		return compareByDisplayName((CalendarInfo) obj);
	}

	public String getRelativePath()
	{
		String relativePath;

		if (calendarHome != null)
		{
			relativePath = fullUri.replace(calendarHome, "");
		}
		else
		{
			relativePath = fullUri.replace(path, "");
		}

		// Only a port left at the very start is removed: the pattern drops the colon and its
		// following digits once.
		if (relativePath.startsWith(":"))
		{
			relativePath = relativePath.replaceFirst(":[0-9]+", "");
		}
		return relativePath;
	}

	public Boolean getCanWrite()
	{
		return canWrite;
	}

	public String getCalendarHome()
	{
		return calendarHome;
	}

	public void setCalendarHome(String calendarHome)
	{
		this.calendarHome = calendarHome;
	}

	public void setCanWrite(boolean canWrite)
	{
		this.canWrite = canWrite;
	}

	/**
	 * When both or neither record has a home, the relative paths must match exactly. When only one
	 * does, their relative paths come from different bases, so a match is accepted if either path
	 * contains the other; if one of them is empty, that test would always pass, so the full URIs
	 * are compared instead.
	 */
	public boolean isSameCalendar(CalendarInfo another)
	{
		boolean isSameCalendar = true;
		String relativePath = getRelativePath();
		String otherRelativePath = another.getRelativePath();


		// Compare from home down or other way around depending on which is parsed without home-set
		boolean aHasHome = !TextUtils.isEmpty(calendarHome);
		boolean bHasHome = !TextUtils.isEmpty(another.calendarHome);
		if ((aHasHome && bHasHome) || (!aHasHome && !bHasHome))
		{
			isSameCalendar = TextUtils.equals(otherRelativePath, relativePath);
		}
		else
		{
			if ((relativePath.isEmpty() || otherRelativePath.isEmpty()) ? !TextUtils.equals(fullUri, another.fullUri) : (!relativePath.contains(otherRelativePath) && !otherRelativePath.contains(relativePath)))
			{
				isSameCalendar = false;
			}
		}
		return isSameCalendar;
	}

	/**
	 * Converts each wrapper's calendar in list order; the wrapper's account and principal are
	 * dropped.
	 */
	public static List<CalendarInfo> fromWrappers(List<CalDavCalendarWrapper> wrappers)
	{
		List<CalendarInfo> calendarInfos = new ArrayList<>(wrappers.size());
		for (CalDavCalendarWrapper wrapper : wrappers)
		{
			calendarInfos.add(CalendarInfo.fromCalDavCalendar(wrapper.getCalendar()));
		}
		return calendarInfos;
	}

}

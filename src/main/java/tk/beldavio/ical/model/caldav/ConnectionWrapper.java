/*
 * Wraps a calendar record with two flags that describe how it relates to a set of existing
 * connections. `mergeConnections` is where the flags change: it matches newly found calendars
 * against existing ones through `CalendarInfo.isSameCalendar`, marking matches as connected and
 * carrying unmatched old ones along as invalid. `compareWith` then orders connected before
 * unconnected, valid before invalid and finally by display name. `wrapAll` builds fresh wrappers,
 * which start unconnected and valid.
 */
package tk.beldavio.ical.model.caldav;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectionWrapper implements Serializable, Comparable
{
	private boolean isConnected = false;
	private boolean isValid = true;
	private CalendarInfo info;

	@Override
	public int compareTo(Object o)
	{
		return compareWith((ConnectionWrapper) o);
	}

	public ConnectionWrapper(CalendarInfo info)
	{
		this.info = info;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public boolean isValid()
	{
		return isValid;
	}

	private void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	// Marks new connections matching an existing one as connected; unmatched existing ones are appended as invalid
	public static List<ConnectionWrapper> mergeConnections(List<ConnectionWrapper> existingConnections, List<ConnectionWrapper> newConnections)
	{
		List<ConnectionWrapper> result = new ArrayList<>();
		for (ConnectionWrapper newConnection : newConnections) {
			// A fresh iterator for each new connection walks whatever is still left in
			// `existingConnections`; `remove` deletes from the caller's list, so each existing
			// entry can be matched by at most one new connection, and one new connection may
			// absorb several existing ones.
			Iterator<ConnectionWrapper> iterator = existingConnections.iterator();
			result.add(newConnection);
			while (iterator.hasNext()) {
				ConnectionWrapper existingConnection = iterator.next();
				if (existingConnection.info.isSameCalendar(newConnection.info))
				{
					newConnection.setConnected(true);
					iterator.remove();
				}
			}
		}

		// Whatever was not matched is appended after all new connections and flagged connected but
		// invalid. Example: existing [A, B] and new [A'] where A' matches A gives [A' connected, B
		// connected and invalid].
		for (ConnectionWrapper existingConnection : existingConnections) {
			existingConnection.isValid = false;
			existingConnection.isConnected = true;
			result.add(existingConnection);
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ConnectionWrapper wrapper = (ConnectionWrapper) o;
		// Equality and the hash include the two mutable flags, so a wrapper's hash changes when
		// `mergeConnections` updates it.
		return isConnected == wrapper.isConnected &&
				isValid == wrapper.isValid &&
				(info != null ? info.equals(wrapper.info) : wrapper.info == null);
	}

	@Override
	public int hashCode() {
		int result = info != null ? info.hashCode() : 0;
		result = 31 * result + (isConnected ? 1 : 0);
		result = 31 * result + (isValid ? 1 : 0);
		return result;
	}

	public int compareWith(ConnectionWrapper another)
	{
		int comparison;

		// Connection state is compared first and validity only on a tie, so a connected invalid
		// entry sorts before an unconnected valid one.
		if (isConnected && !another.isConnected)
		{
			comparison = -1;
		}
		else if (!isConnected && another.isConnected)
		{
			comparison = 1;
		}
		else
		{
			if (isValid && !another.isValid)
			{
				comparison = -1;
			}
			else if (!isValid && another.isValid)
			{
				comparison = 1;
			}
			else
			{
				comparison = info.compareByDisplayName(another.info);
			}
		}
		return comparison;
	}

	public CalendarInfo getInfo()
	{
		return info;
	}

	public static List<ConnectionWrapper> wrapAll(List<CalendarInfo> calendarInfos)
	{
		List<ConnectionWrapper> wrappers = new ArrayList<>(calendarInfos == null ? 0 : calendarInfos.size());
		// A null input list gives an empty result instead of an exception.
		for (CalendarInfo calendarInfo : calendarInfos == null ? new ArrayList<CalendarInfo>() : calendarInfos)
		{
			wrappers.add(new ConnectionWrapper(calendarInfo));
		}
		return wrappers;
	}
}

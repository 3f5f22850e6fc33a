package tk.beldavio.ical.model.caldav;

import android.accounts.Account;

import de.ralrenor.sardine.model.caldav.CalDavCalendar;
import de.ralrenor.sardine.model.caldav.CalDavPrincipal;

import java.io.Serializable;

/**
 * Wrapper for a CalDAV calendar together with its account and principal
 */
public class CalDavCalendarWrapper implements Serializable, Comparable {
	private CalDavCalendar calendar;
	/**
	 * Transient, so a deserialized wrapper has a null account and then sorts after every wrapper
	 * that still has one.
	 */
	private transient Account account;
	private CalDavPrincipal principal;


	
	@Override
	public int compareTo(Object another)
	{
		// An argument that is not a CalDavCalendarWrapper throws ClassCastException.
		return compareByAccount((CalDavCalendarWrapper) another);
	}

	public CalDavCalendarWrapper(CalDavCalendar calendar, Account account, CalDavPrincipal principal) {
		this.calendar = calendar;
		this.account = account;
		this.principal = principal;
	}

	/**
	 * @return the calendar
	 */
	public CalDavCalendar getCalendar() {
		return calendar;
	}

	/**
	 * Wrappers with an account come first, otherwise compare by display name
	 */
	public int compareByAccount(CalDavCalendarWrapper another) {
		// Both or none of them have an account
		if ((account == null && another.account == null) || (account != null && another.account != null)) {
			return calendar.getDisplayName().compareTo(another.calendar.getDisplayName());
		}
		else if (account == null) {
			return 1;
		}
		else {
			return -1;
		}
	}

	@Override
	public String toString() {
		return "CalDavCalendarWrapper [calendar=" + calendar + ", account=" + account + ", principal=" + principal + "]";
	}

}

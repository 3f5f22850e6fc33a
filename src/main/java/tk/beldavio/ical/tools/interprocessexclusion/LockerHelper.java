/*
 * Blocks the caller until a Locker wins the lock for one calendar's id. It polls every 500 ms and
 * passes a status text between polls to a listener or a broadcaster. Both lock methods are static
 * synchronized, so in one process a second caller waits on the class lock for the whole of the
 * first caller's acquisition.
 */
package tk.beldavio.ical.tools.interprocessexclusion;

import android.content.Context;
import android.text.TextUtils;

import lombok.SneakyThrows;

import tk.beldavio.ical.broadcasting.SignalBroadcaster;
import tk.beldavio.ical.exceptions.CalendarCouldNotBeLockedException;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.icalimportexport.premium.R;

public class LockerHelper {

	/**
	 * SneakyThrows lets the timeout exception from waitForLock escape undeclared. With a null
	 * listener, the loop ends only by winning or by timing out. A cancellation seen after the
	 * loop, even right after winning, unlocks the locker so its receiver and thread stop, then
	 * throws.
	 */
	@SneakyThrows
	public static synchronized Locker lockWithListener(String countingKey,
			Context context, AndroidCalendar calendar,
			CountingProcessListener listener) {
		// The single argument is the display name that rivals see, not the lock id.
		Locker locker = new Locker(countingKey);
		locker.startLocking(
				context,
				Long.toString(calendar.getId())
		);

		while (!locker.waitForLock(500)) {
			if (listener == null) {
				continue;
			} else if (!listener.isCancelled()) {
				listener.onStatus(
						lockStatusMessage(locker, context),
						false,
						false
				);
			} else {
				break;
			}
		}

		if (listener != null && listener.isCancelled()) {
			locker.unlock();
			throw new ProcessingCancelledException();
		} else {
			return locker;
		}
	}

	// TODO code duplicate
	public static synchronized Locker lockWithReporter(String countingKey,
			Context context, AndroidCalendar calendar, SignalBroadcaster reporter)
			throws CalendarCouldNotBeLockedException {

		// There is no cancellation here: it returns only once the lock is won, or throws when the
		// Locker's timeout runs out.
		Locker locker = new Locker(countingKey);
		locker.startLocking(
				context,
				Long.toString(calendar.getId())
		);

		while (!locker.waitForLock(500)) {
			reporter.notifyProgressText(lockStatusMessage(locker, context));
		}

		return locker;
	}

	public static String lockStatusMessage(Locker lock, Context context) {
		String message;
		// Until a rival is known, the text says locking; afterwards it names the holder when that
		// holder broadcast a name.
		if (lock.getDecided()) {
			String ownerName = lock.getOwnerName();

			if (!TextUtils.isEmpty(ownerName)) {
				message = context.getString(
						R.string.locker_helper_locked_withname,
						ownerName
				);
			} else {
				message = context.getString(R.string.locker_helper_locked_nameless);
			}
		} else {
			message = context.getString(R.string.locker_helper_locking);
		}
		return message;
	}

}

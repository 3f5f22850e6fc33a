/*
 * Holds one partial wake lock, which keeps the CPU running while the screen may turn off. The lock
 * is created on the first acquire and reused after that. Failures while acquiring or releasing are
 * logged, never thrown.
 */
package tk.beldavio.ical.tools.wakelock;

import android.content.Context;
import android.os.PowerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WakeLockHelper {
	private static final Logger log = LoggerFactory
			.getLogger("tk.beldavio.ical.tools.wakelock.WakeLockHelper");

	private PowerManager.WakeLock wakeLock = null;
	private PowerManager powerManager = null;

	public WakeLockHelper(Context context) {
		powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
	}

	public synchronized void acquireLock() {
		try {
			if (wakeLock == null) {
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"tk.beldavio.WakeLockHelper");
			}

			if (wakeLock != null) {
				// Wake locks count references by default, so each acquire needs its own release.
				wakeLock.acquire();
			} else {
				log.warn("Lock could not be acquired.");
			}
		} catch (Exception exp) {
			log.error("Lock could not be acquired.", exp);
		}
	}

	public void releaseLock() {
		try {
			// Before the first acquire there is nothing to release, and the call does nothing.
			if (wakeLock != null) {
				wakeLock.release();
			}
		} catch (Exception e) {
			log.error("Lock could not be released.", e);
		}
	}
}

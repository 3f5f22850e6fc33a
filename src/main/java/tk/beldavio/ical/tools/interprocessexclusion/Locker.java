/*
 * Gives one process at a time a lock on a calendar key by exchanging broadcasts between Locker
 * instances. startLocking registers a receiver for an action built from the key and starts a
 * sender thread. That thread broadcasts CONTEND up to three times, each time waiting for its own
 * echo and then 250 ms. If no rival made it yield, it broadcasts WON and wakes callers blocked in
 * waitForLock. The receiver answers rivals: a holder repeats WON, and a contender yields to WON or
 * to an earlier CONTEND. unlock broadcasts NOTIFY so instances that yielded retry without sitting
 * out their 30-second back-off.
 */
package tk.beldavio.ical.tools.interprocessexclusion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.exceptions.CalendarCouldNotBeLockedException;

public class Locker {
	private static final Logger log = LoggerFactory
			.getLogger("tk.beldavio.ical.tools.interprocessexclusion.Locker");

	/**
	 * Milliseconds the sender waits after each acknowledged CONTEND; also the cap on each single
	 * wait for its own echo.
	 */
	private static final int WAITTIME = 250;
	
	/**
	 * Base of the total time waitForLock allows before it throws; resetTimeout adds up to 99 s on
	 * top.
	 */
	private static final long TIMEOUTTIME = 1800000; // 30 Minutes

	private BroadcastReceiver receiver;

	private Context context;

	private Thread worker;

	private Stats stats;

	private String calendarKey, timestampKey, signatureKey, signalKey,
			intentAction, ownerName, nameKey;

	/**
	 * Each waitForLock call subtracts its whole timeout argument, even when it was woken early.
	 */
	private long startTime, remainingTimeout = 0;

	/**
	 * Signal codes 1 to 3 travel in the broadcast. The receiver rejects 0, which is what
	 * getIntExtra returns when the extra is missing. signalIndex numbers our own broadcasts so
	 * their echoes can be matched.
	 */
	private int signalIndex, signalWon, signalContend, signalNotify;

	private String indexKey;

	private String lockId;

	private String displayName;

	/**
	 * The last signal this instance broadcast; both the receiver's reaction and waitForLock's
	 * success depend on it.
	 */
	private int state;

	/**
	 * Set once a rival holds or outranks us. It makes the sender back off for up to 30 s, after
	 * which it is cleared again.
	 */
	private boolean decided;

	/**
	 * CONTEND rounds sent in the current attempt; reaching 3 means the lock is ours.
	 */
	private int sendCount;

	/**
	 * Keeps track of the acknowledged messages. To not have a race condition
	 * where a message is being recieved before the sender has realized that it
	 * has been sent.
	 */
	private Set<Integer> acknowledged;

	/**
	 * Must specify the local object id to be globally unique.
	 * 
	 * @param signature
	 *            A unique signature of the sender. Should be a HashCode of the
	 *            object.
	 */
	public Locker(String signature, String name) {
		timestampKey = "tstamp";
		signalKey = "signal";
		signatureKey = "signature";
		indexKey = "index";
		nameKey = "name";

		state = 0;
		startTime = 0;
		sendCount = 0;
		decided = false;
		signalIndex = 0;
		acknowledged = new HashSet<Integer>();

		signalNotify = 1;
		signalContend = 2;
		signalWon = 3;

		resetTimeout();

		if (signature == null) {
			// The identity hash keeps instances in one process apart; the id only has to differ
			// from rivals' ids for echo detection and tie-breaks.
			lockId = Integer.toString(hashCode());
		} else {
			lockId = signature;
		}

		displayName = name;
	}

	public Locker() {
		this(null, null);
	}

	public Locker(String displayName) {
		this(null, displayName);
	}

	private void resetTimeout() {
		// Seeded from the clock, nextInt(100) gives 0 to 99; for example 42 gives 1800000 + 42000
		// = 1842000 ms.
		remainingTimeout = TIMEOUTTIME + (new Random(System.currentTimeMillis())).nextInt(100) * 1000;
	}

	public boolean startLocking(Context context, Object uid) {
		// A non-null context marks a running attempt until unlock clears it, so a second start is
		// refused.
		if (this.context != null) {
			return false;
		}

		stats = new Stats();
		sendCount = 0;
		decided = false;

		this.context = context;
		calendarKey = uid.toString();
		// Every instance locking the same uid in this package uses the same action, so only those
		// instances hear each other.
		intentAction = context.getPackageName() + ".LOCKER-" + calendarKey;

		receiver = new SignalReceiver();

		// We are using current time.
		startTime = System.currentTimeMillis();

		// Registered before the sender starts so the echo of its first CONTEND is received.
		registerSignalReceiver();

		worker = new SenderThread();
		worker.start();
		return true;
	}

	private void registerSignalReceiver() {
		context.registerReceiver(receiver, new IntentFilter(intentAction));
	}

	private void unregisterSignalReceiver() {
		context.unregisterReceiver(receiver);
	}

	public synchronized boolean waitForLock(long timeout)
			throws CalendarCouldNotBeLockedException {
		if (context == null) {
			return false;
		}

		try {
			wait(timeout);
		} catch (Exception exp) {
		}
		// With 500 ms calls and no added time, the 3600th losing call leaves exactly 0 and returns
		// false; the 3601st reaches -500 and throws.
		remainingTimeout -= timeout;

		if (this.state == signalWon) {
			return true;
		} else if (remainingTimeout < 0) {
			throw new CalendarCouldNotBeLockedException();
		} else {
			return false;
		}
	}

	public synchronized void unlock() {
		log.debug("[{}] unlocking\u2026", lockId);
		stats.stop = System.currentTimeMillis();

		// Unregistered first, so our own NOTIFY is not handled here. The NOTIFY goes out before
		// context is cleared, because sendSignal does nothing once context is null.
		unregisterSignalReceiver();

		sendSignal(signalNotify);

		// A null context ends the sender loop and lets startLocking run again.
		context = null;
		intentAction = null;
		calendarKey = null;

		synchronized (worker) {
			worker.notifyAll();
		}

		this.notifyAll();

		resetTimeout();
	}

	public boolean getDecided() {
		return decided;
	}

	public String getOwnerName() {
		return ownerName;
	}

	private synchronized int sendSignal(int p_state) {
		if (context == null) {
			return -1;
		}

		stats.signalsSent++;

		this.state = p_state;

		signalIndex++;

		Intent intent = new Intent(intentAction);
		intent.putExtra(timestampKey, startTime);
		intent.putExtra(signalKey, p_state);
		intent.putExtra(signatureKey, lockId);
		intent.putExtra(indexKey, signalIndex);
		intent.putExtra(nameKey, displayName);

		context.sendBroadcast(intent);

		return signalIndex;
	}

	private void declareWinner(String username) {
		// Only the first decision counts until the sender clears the flag. Waking the worker cuts
		// its 250 ms wait short so it moves on to the 30 s back-off.
		if (decided == false) {
			decided = true;
			this.ownerName = username;

			synchronized (worker) {
				worker.notifyAll();
			}
		}
	}

	private class SenderThread extends Thread {

		@Override
		public void run() {
			long thisTime;
			// Keeps going while contending, at most three rounds, or while backing off after
			// losing; it stops once unlock clears context.
			while ((sendCount <= 3 || decided == true) && context != null) {

				// Three CONTEND rounds passed without yielding: claim the lock and wake the
				// waitForLock callers.
				if (sendCount == 3) {
					sendSignal(signalWon);

					stats.start = System.currentTimeMillis();

					synchronized (Locker.this) {
						Locker.this.notifyAll();
					}

					return;
				} else {
					int id = -1;

					// Lost: reset the round count and wait up to 30 s, less if a NOTIFY or unlock
					// wakes us.
					if (decided == true) {
						stats.waitLooseCount++;
						thisTime = 30000;
						sendCount = 0;
					} else {
						stats.waitNormalCount++;
						thisTime = WAITTIME;
						id = sendSignal(signalContend);
						sendCount++;
					}

					try {

						if (id > -1) {

							long before = System.currentTimeMillis();

							// Wait until our own signal has come back through the receiver. Each wait is
							// bounded, as an echo that lands between the check and the wait wakes no one.
							while (acknowledged.contains(id) == false
									&& context != null) {
								synchronized (SenderThread.this) {
									worker.wait(WAITTIME);
								}
							}

							if (context == null) {
								return;
							}
							log.debug(
								"[{}] Own signal receiving took: {}",
								lockId,
								System.currentTimeMillis() - before
							);

						}
						synchronized (SenderThread.this) {
							if (context == null) {
								return;
							}

							worker.wait(thisTime);
						}

						// After a back-off, contention restarts from a count of 0.
						if (thisTime == 30000) {
							decided = false;
						}
					} catch (Exception exp) {
						log.error("Exception in waiting\u2026", exp);
					}
				}
			}

			log.debug("[{}] Sender completed\u2026", lockId);
		}
	}

	private class SignalReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context recieverContext, Intent intent) {
			if (recieverContext == null) {
				log.debug(
					"[{}] Won't handle signal, already destroyed\u2026",
					lockId
				);
				return;
			}

			long tstamp;
			int signal;
			String signature, name;

			// A signature equal to ours means this is our own broadcast coming back; only its
			// index is recorded.
			signature = intent.getStringExtra(signatureKey);
			// Otherwise we get feedback for our own signals.
			if (!lockId.equals(signature)) {
				signal = intent.getIntExtra(signalKey, 0);
				tstamp = intent.getLongExtra(timestampKey, 0);
				name = intent.getStringExtra(nameKey);

				if (signal == 0 || tstamp == 0) {
					log.debug(
						"[{}] Won't handle invalid signal\u2026: {} -> {} -> {}",
						new Object[] { lockId, signature, signal, tstamp }
					);
				} else {
					// As holder, we answer any CONTEND or NOTIFY with WON so the rival yields.
					if (state == signalWon) {

						if (signal == signalWon) {
							log.error("[{}] This should not happen\u2026", lockId);
						} else {
							sendSignal(signalWon);
						}
					} else if (state == signalContend) {
						if (signal == signalWon) {
							declareWinner(name);
						} else if (signal == signalContend) {
							// Tie-break: with a later start timestamp on the other side, or the
							// same one and a larger signature there, we keep contending. Any
							// other CONTEND makes us yield.
							if (tstamp > startTime || (tstamp == startTime
									&& signature.compareTo(lockId) > 0)) {
								// Example: a rival started at 1000 and we started at 900, so we
								// stay; the rival sees 900 in our CONTEND and yields.
								log.debug(
									"[{}] We won because other signature is bigger than we are\u2026{}",
									lockId,
									signature
								);
							} else {
								declareWinner(name);
							}
						} else if (signal == signalNotify) {
							// A rival released the lock; waking the sender ends its 30 s back-off
							// early.
							synchronized (worker) {
								worker.notifyAll();
							}
						}
					}
				}
			} else {
				// Index 0 is never one of ours, because sendSignal increments before it sends.
				int index = intent.getIntExtra(indexKey, 0);

				acknowledged.add(index);

				synchronized (worker) {
					worker.notifyAll();
				}
			}
		}

	}

	/**
	 * Timings and counters of one locking run: when the lock was won and released, the signals
	 * sent and the waits while contending and after losing.
	 */
	private static class Stats {
		long start, stop;
		int signalsSent, waitNormalCount, waitLooseCount;
	}

}

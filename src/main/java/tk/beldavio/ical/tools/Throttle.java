/*
 * Rate limiter that lets an action through at most once per minimum interval unless forced; every
 * accepted call, forced or not, restarts the interval from that moment.
 */
package tk.beldavio.ical.tools;

public class Throttle {
	private long minIntervalMillis;
	/**
	 * Starts at 0, so the first call passes. Example: with an interval of 60000 ms, a call
	 * accepted at t makes one at t+30000 return false and one at t+60000 return true.
	 */
	private long lastRunMillis;

	public Throttle(long minIntervalMillis) {
		this.minIntervalMillis = minIntervalMillis;
	}

	public boolean tryAcquire(boolean force) {
		long currentTimeMillis = System.currentTimeMillis();
		if ((force) || (currentTimeMillis - this.lastRunMillis >= this.minIntervalMillis)) {
			this.lastRunMillis = currentTimeMillis;
			return true;
		}
		return false;
	}
}

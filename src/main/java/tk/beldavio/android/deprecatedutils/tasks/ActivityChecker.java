/*
 * Reports whether an activity can still take a task's result: it returns false when the activity
 * is null or finishing, and true otherwise.
 */
package tk.beldavio.android.deprecatedutils.tasks;

import android.app.Activity;

public class ActivityChecker implements TaskChecker
{
	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory
			.getLogger("tk.beldavio.icalimportexport.tasks.ActivityChecker");

	/**
	 * Only the first gone report goes through LOG.warn; every later one goes through LOG.debug.
	 */
	private boolean loggedGone = false;
	
	private Activity activity = null;

	public ActivityChecker(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean isAlive()
	{
		// The null check comes first, so isFinishing is never called on a missing activity.
		if (activity == null
				|| activity.isFinishing()) {
			if (loggedGone) {
				LOG.debug("Not continuing action activity gone.");
			} else {
				loggedGone = true;
				LOG.warn("Not continuing action activity gone.");
			}
			return false;
		} else {
			return true;
		}
	}

}

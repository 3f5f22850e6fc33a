/*
 * Reports whether a fragment can still take a task's result. It returns false when the fragment is
 * null, detached, has no activity, or its activity is finishing. The first false result is logged
 * as a warning and later ones only at debug level.
 */
package tk.beldavio.android.deprecatedutils.tasks;

import android.support.v4.app.Fragment;

public class FragmentChecker implements TaskChecker
{
	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory
			.getLogger("tk.beldavio.icalimportexport.tasks.FragmentChecker");

	private boolean loggedGone = false;
	
	private Fragment fragment = null;

	public FragmentChecker(Fragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public boolean isAlive()
	{
		if (fragment == null
				|| fragment.isDetached()
				|| fragment.getActivity() == null
				|| fragment.getActivity().isFinishing()) {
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

/*
 * Tells a task whether its owner can still receive its results.
 */
package tk.beldavio.android.deprecatedutils.tasks;

public interface TaskChecker
{
	boolean isAlive();
}

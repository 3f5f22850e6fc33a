/*
 * Task checker that treats its owner as alive on every call.
 */
package tk.beldavio.android.deprecatedutils.tasks;

class AlwaysValidChecker implements TaskChecker
{

	@Override
	public boolean isAlive()
	{
		return true;
	}

}

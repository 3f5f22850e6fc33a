/*
 * Task checker that reports itself alive on every call, so callbacks guarded by it always run.
 */
package tk.beldavio.ical.licensing;

import tk.beldavio.android.deprecatedutils.tasks.TaskChecker;

public class AlwaysTrueCondition implements TaskChecker {

    @Override
    public boolean isAlive() {
        return true;
    }
}

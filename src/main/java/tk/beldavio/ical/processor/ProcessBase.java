package tk.beldavio.ical.processor;

import android.content.Context;

import tk.beldavio.ical.tools.wakelock.WakeLockHelper;

/**
 * Base for processes that optionally hold a wake lock while running.
 */
public class ProcessBase {
    private Context context;

    private boolean enabled;
    /**
     * The helper exists only when hasHelper is true. start and stop check the same flag, so they
     * never touch a missing helper.
     */
    private boolean hasHelper;
    private WakeLockHelper helper;

    public ProcessBase(Context context, boolean enabled, boolean hasHelper) {
        if(hasHelper) {
            helper = new WakeLockHelper(context);
        }

        this.context = context;
        this.enabled = enabled;
        this.hasHelper = hasHelper;
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Acquire the wake lock, if a helper is present.
     */
    protected void start() {
        // Pair each start with a stop so the lock is released.
        if(hasHelper) {
            helper.acquireLock();
        }
    }

    /**
     * Release the wake lock, if a helper is present.
     */
    protected void stop() {
        if(hasHelper) {
            helper.releaseLock();
        }
    }
}

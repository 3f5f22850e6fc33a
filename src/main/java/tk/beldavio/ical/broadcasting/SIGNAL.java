/*
 * Enumerates the lifecycle events a sync job broadcasts. Each constant carries two action strings,
 * one for schedule-based broadcasters and one for sync broadcasters, plus a flag for whether the
 * job is still running after the event and a string resource for display. Intents are mapped back
 * to constants either by action string through fromAction or by ordinal stored in an int extra.
 */
package tk.beldavio.ical.broadcasting;

import android.text.TextUtils;

import tk.beldavio.icalimportexport.premium.R;

/**
 * Ordinals travel in intent extras and are read back by IntentSignalReader.getSignalExtra.
 * Reordering or inserting constants changes what those numbers mean.
 */
public enum SIGNAL {

    STARTED(
            "tk.beldavio.icalimportexport.SYNC_STARTED",
            "tk.beldavio.icalimportexport.SCHEDULE_STARTED",
            true,
            R.string.signal_started
    ),
    PROGRESS(
            "tk.beldavio.icalimportexport.SYNC_PROGRESS",
            "tk.beldavio.icalimportexport.SCHEDULE_PROGRESS",
            true,
            R.string.signal_progress
    ),
    FINISHED(
            "tk.beldavio.icalimportexport.SYNC_FINISHED",
            "tk.beldavio.icalimportexport.SCHEDULE_FINISHED",
            false,
            R.string.signal_finished
    ),
    FAILED(
            "tk.beldavio.icalimportexport.SYNC_FAILED",
            "tk.beldavio.icalimportexport.SCHEDULE_FAILED",
            false,
            R.string.signal_failed
    ),
    /**
     * Shares its text resource with FAILED, so both show the same message.
     */
    FAILED_NON_EXISTANT(
            "tk.beldavio.icalimportexport.SYNC_FAILED_NON_EXISTANT",
            "tk.beldavio.icalimportexport.SCHEDULE_FAILED_NON_EXISTANT",
            false,
            R.string.signal_failed
    ),
    FAILED_BACKOFF(
            "tk.beldavio.icalimportexport.SYNC_FAILED_BACKOFF",
            "tk.beldavio.icalimportexport.SCHEDULE_FAILED_BACKOFF",
            false,
            R.string.signal_failed_backoff
    ),
    FAILED_WRONG_NETWORK(
            "tk.beldavio.icalimportexport.SYNC_WRONG_NETWORK",
            "tk.beldavio.icalimportexport.SCHEDULE_WRONG_NETWORK",
            false,
            R.string.signal_wrong_network
    ),
    /**
     * Chapter events keep isRunning true, unlike the FINISHED and FAILED kinds.
     */
    CHAPTER_STARTED(
            "tk.beldavio.icalimportexport.SYNC_CHAPTER_STARTED",
            "tk.beldavio.icalimportexport.SCHEDULE_CHAPTER_STARTED",
            true,
            R.string.signal_progress
    ),
    CHAPTER_FINISHED(
            "tk.beldavio.icalimportexport.SYNC_CHAPTER_FINISHED",
            "tk.beldavio.icalimportexport.SCHEDULE_CHAPTER_FINISHED",
            true,
            R.string.signal_progress
    ),
    CHAPTER_FAILED(
            "tk.beldavio.icalimportexport.SYNC_CHAPTER_FAILED",
            "tk.beldavio.icalimportexport.SCHEDULE_CHAPTER_FAILED",
            true,
            R.string.signal_progress
    );

    private String signalSchedule;
    private String signalSync;
    private boolean isRunning;
    private int textRes;

    /**
     * The parameters come sync first, then schedule, which is the reverse of the field order. New
     * constants must list the sync action first.
     */
    SIGNAL(String signalSync, String signalSchedule, boolean isRunning, int textRes) {
        this.signalSchedule = signalSchedule;
        this.signalSync = signalSync;
        this.isRunning = isRunning;
        this.textRes = textRes;
    }

    public String getScheduleAction() {
        return signalSchedule;
    }

    public String getSyncAction() {
        return signalSync;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public int getTextRes() {
        return textRes;
    }

    /**
     * Scans every constant and returns the first whose schedule or sync action equals the given
     * one, so one method serves both families. An unknown or null action returns null, because
     * every constant has non-null actions.
     */
    public static SIGNAL fromAction(String action) {
        for (SIGNAL signal : SIGNAL.values()) {
            if (TextUtils.equals(signal.getScheduleAction(), action) || TextUtils
                    .equals(signal.getSyncAction(), action))
                return signal;
        }

        return null;
    }


}

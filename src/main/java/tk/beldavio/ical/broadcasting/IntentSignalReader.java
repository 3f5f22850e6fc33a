/*
 * Decodes the extras of a broadcast sent by SignalBroadcaster: the signal from the intent's
 * action, plus an optional job result, chapter id, progress value and progress message, each
 * getter returning null when its extra is absent.
 */
package tk.beldavio.ical.broadcasting;

import android.content.Intent;

import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.tools.Success;

public abstract class IntentSignalReader {
    public SIGNAL getSignal(Intent intent) {
        return SIGNAL.fromAction(intent.getAction());
    }

    public Job getJob(Intent intent) {
        return intent.hasExtra("JOB_RESULT") ? (Job) intent.getSerializableExtra("JOB_RESULT")
                : null;
    }

    public String getChapterId(Intent intent) {
        return intent.getStringExtra("CHAPTER_ID");
    }

    public Success getProgress(Intent intent) {
        return intent.hasExtra("PROGRESS") ? (Success) intent.getSerializableExtra("PROGRESS")
                : null;
    }

    public String getProgressMessage(Intent intent) {
        return intent.hasExtra("PROGRESS_MESSAGE") ? intent.getStringExtra("PROGRESS_MESSAGE") :
                null;
    }

    public SIGNAL getSignalExtra(Intent intent, String key) {
        if (key == null)
            return null;

        // The extra holds a SIGNAL ordinal, and the -1 default marks it as absent. Any value
        // outside 0..values().length-1 yields null: with ten constants, 12 gives null.
        int ordinal = intent.getIntExtra(key, -1);
        SIGNAL[] signals = SIGNAL.values();
        return ordinal > -1 && ordinal < signals.length ? signals[ordinal] : null;
    }

    public SIGNAL getSignalByKey(Intent intent) {
        return getSignalExtra(intent, signalExtraKey());
    }

    /**
     * Returning null here makes getSignalByKey return null. The id matchers override it to use
     * their own tag as the key.
     */
    protected String signalExtraKey() {
        return null;
    }
}

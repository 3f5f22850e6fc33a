/*
 * Shows processing progress as a throttled system notification, refreshed on each status, recorded
 * outcome and merge, as long as no activity context is set. Once an activity context is attached,
 * notifications stop and global exceptions appear as a dialog in that activity. Without one,
 * onGlobalException posts an ongoing notification asking for user interaction and blocks the
 * calling thread until setActivityContext attaches an activity or ten minutes pass. Two latches
 * coordinate that hand-over, so setActivityContext must run on another thread while the worker
 * waits.
 */
package tk.beldavio.ical.processor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.processor._import.ParseErrorListener;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.ical.tools.NotificationHelper;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.tools.Throttle;
import tk.beldavio.ical.tools.intent.StackRebuilder;
import tk.beldavio.icalimportexport.premium.R;

public class NotificationProcessListener extends CountingProcessListener
        implements Serializable, MessageCallback {

    /**
     * Looked up lazily in showNotification, because as a transient field it is null after
     * deserialization.
     */
    private transient NotificationManager notificationManager;
    private transient Context notificationContext;
    private transient Context activityContext;
    /**
     * Counted down by setActivityContext when an activity attaches while onGlobalException is
     * waiting.
     */
    private CountDownLatch latch;
    /**
     * Handed to the error dialog; setActivityContext(null) counts it down to free a worker still
     * waiting on a dialog whose activity went away.
     */
    private CountDownLatch dialogLatch;
    private transient Throttle throttle = new Throttle(500L);
    private transient StackRebuilder sink;
    private int notificationId;
    private String title;
    private int progressResource;

    public NotificationProcessListener(Context context, int notificationId, StackRebuilder sink) {
        this.notificationContext = context;
        this.notificationId = notificationId;
        this.sink = sink;
    }

    @Override
    public void onStatus(String status, boolean important, boolean advance) {
        super.onStatus(status, important, advance);
        notifyProgress(status, false, important);
    }

    @Override
    protected void recordStatus(TYPE type, OPERATION operation, STATE state, int count) {
        super.recordStatus(type, operation, state, count);
        // Not marked important, so the throttle may drop per-item updates.
        notifyProgress(null, false, false);
    }

    @Override
    public void mergeFrom(CountingProcessListener from) {
        super.mergeFrom(from);
        notifyProgress(null, false, true);
    }

    @Override
    public void report(final String title, int progressResourceId) {
        // Kept for later notifications: the title, and a format string that is filled with the
        // processed and total counts when no status text is given.
        this.title = title;
        this.progressResource = progressResourceId;
    }

    public void notifyProgress(String status, boolean indeterminate, boolean important) {
        showNotification(status, indeterminate, important, false);
    }

    public void showNotification(final String status, boolean indeterminate, boolean important, boolean ongoing) {
        // While an activity context is set, no notification is posted at all.
        if (activityContext != null) {
            return;
        }

        if (!throttle.tryAcquire(important)) {
            return;
        }

        if (notificationManager == null) {
            notificationManager = (NotificationManager) this.notificationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Success success = getSuccess();
        // gather progress
        int progress = success.overallEventsProcessed + success.overallEventsProcessedDeleted;

        NotificationCompat.Builder mBuilder = NotificationHelper.createBuilder(this.notificationContext);
        mBuilder.setContentTitle(this.title);

        // -- For interactive alerts…
        if (ongoing || indeterminate) {
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            if (ongoing) {
                mBuilder.setOngoing(true);
            }
        }

        if (status != null) {
            mBuilder.setContentText(HtmlConverter.fromHtml(status));
        } else {
            mBuilder.setContentText(this.notificationContext.getString(progressResource,
                    progress,
                    success.overallCount));
        }
        if (indeterminate) {
            mBuilder.setAutoCancel(indeterminate);
        } else {
            // An unknown or nearly reached total gives an indeterminate bar. A total of 0 with
            // progress 0, or a total of 10 with progress 9, takes this branch; a total of 10 with
            // progress 5 shows 5 of 10.
            if (success.overallCount <= (progress + 1))
                mBuilder.setProgress(-1, progress, true);
            else
                mBuilder.setProgress(success.overallCount, progress, false);
        }

        Intent resultIntent = new Intent(this.notificationContext, StartActivity.class);
        // An action unique to the notification id keeps this PendingIntent apart from those of
        // other ids, since all of them share request code 0.
        resultIntent.setAction("detached_" + notificationId);

        sink.putInto(resultIntent);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                this.notificationContext,
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );


        mBuilder.setContentIntent(resultPendingIntent);


        // Reusing the same id replaces the previous notification instead of stacking new ones.
        notificationManager.notify(
                notificationId,
                mBuilder.build()
        );
    }

    @Override
    public <E extends Exception> void onGlobalException(Context context, E exception) {
        try {
            if (activityContext != null) {
                // With an activity attached, the dialog is shown at once and this thread waits on
                // dialogLatch.
                dialogLatch = new CountDownLatch(1);
                ParseErrorListener.showParseErrorAndWait(activityContext, exception, dialogLatch);
                return;
            } else {
                // Synchronized with setActivityContext. The second check catches an activity that
                // attached after the first check but before the latch existed, which would
                // otherwise never release it.
                synchronized (this) {
                    latch = new CountDownLatch(1);
                    if (activityContext != null) {
                        latch.countDown();
                    }
                }

                dialogLatch = null;

                showNotification(context.getString(R.string.deferred_notification_userinteraction_required), false, true, true);

                try {
                    // Returns after ten minutes even if no activity attached, and an interrupt
                    // also ends the wait.
                    latch.await(10 * 60 * 1000/* 10 minutes */, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }

                latch = null;

                dialogLatch = new CountDownLatch(1);
                ParseErrorListener.showParseErrorAndWait(activityContext, exception, dialogLatch);

                return;
            }
        } catch (Exception exc) {
            // catch any exception, and if it was already pushed to an activity through a latch,
            // pass it on.
            if (dialogLatch != null)
                throw exc;
        }

        // Reached only when the try block threw while no dialog latch was set; the superclass's
        // plain error display is used then.
        super.onGlobalException(context, exception);
    }

    /**
     * Attaching an activity releases a worker waiting in onGlobalException. Detaching releases a
     * worker waiting on a dialog, clearing the field first so the latch is counted down only once.
     */
    public synchronized void setActivityContext(Context activityContext) {
        this.activityContext = activityContext;

        if (activityContext != null) {
            if (latch != null) {
                latch.countDown();
            }
        }

        if (activityContext == null) {
            if (dialogLatch != null && dialogLatch.getCount() > 0) {
                CountDownLatch l = dialogLatch;
                dialogLatch = null;
                l.countDown();
            }
        }
    }
}

/*
 * Shows the progress of a background job, tracked either by a string signal action with a chapter
 * id or by a numeric id. startTracking picks a matcher, registers a receiver for its signals plus
 * a status action, sends a resend broadcast and finds the progress text view; stopTracking must
 * follow to unregister. Each received signal drives the refresh indicator, a bold status label
 * with optional progress details, and a finished callback to the listener. When a signal stops
 * running, the text fades out three seconds later unless a newer signal arrives first.
 */
package tk.beldavio.ical.views.progress;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import tk.beldavio.ical.broadcasting.IntentSignalReader;
import tk.beldavio.ical.broadcasting.ReceiverMatchers;
import tk.beldavio.ical.broadcasting.SIGNAL;
import tk.beldavio.ical.broadcasting.SignalBroadcaster;
import tk.beldavio.ical.broadcasting.TaggedSignalReceiver;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.views.ScrollTopRefreshLayout;
import tk.beldavio.icalimportexport.premium.R;

public class ProgressRefreshLayout extends ScrollTopRefreshLayout {

    /**
     * Set only by the string-based startTracking; startTracking(long) leaves it unchanged.
     * Received chapter ids are compared with it to decide whether details and chapter callbacks
     * apply.
     */
    private String                       expectedSource;

    /**
     * Set by the last startTracking call; StatusReceiver casts it to TaggedSignalReceiver, so
     * every matcher used here must implement that type.
     */
    private IntentSignalReader           intentParser;

    private OnProgressFinishedListener   progressFinishedListener;

    private TextView                     progressText;

    /**
     * One instance, registered by startTracking and unregistered by stopTracking.
     */
    private BroadcastReceiver statusReceiver = new StatusReceiver();

    public interface OnProgressFinishedListener {
        /**
         * chapterFinished is true only for a chapter end from the expected source while the job
         * still runs; failed is true only when a run ends with FAILED.
         */
        public void onProgressFinished(boolean chapterFinished, boolean failed);
    }


    public ProgressRefreshLayout(Context context) {
        super(context);
    }


    public ProgressRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setOnProgressFinishedListener(OnProgressFinishedListener listener) {
        progressFinishedListener = listener;
    }


    public void startTracking(String signalAction, String chapterId) {
        intentParser = ReceiverMatchers.matchSById(signalAction);

        IntentFilter filter = SignalBroadcaster.syncFilter();
        filter.addAction("tk.beldavio.ical.actions.JobServiceProgressView.STATUS");

        // Registered before the resend broadcast, so any reply to it reaches statusReceiver.
        getContext().registerReceiver(statusReceiver, filter);

        expectedSource = SignalBroadcaster.chapterIdOf(chapterId);

        getContext().sendBroadcast(new Intent(SignalBroadcaster.resendActionS(signalAction)));

        // Launched with the status action, which StatusReceiver handles apart from the matcher's
        // signals.
        JobService.launchWhoIsLeft("ProgressView", getContext(), "tk.beldavio.ical.actions.JobServiceProgressView.STATUS");

        ensureProgressText();
    }


    public void startTracking(long id) {
        intentParser = ReceiverMatchers.matchPById(id);

        IntentFilter filter = SignalBroadcaster.scheduleFilter();
        filter.addAction("tk.beldavio.ical.actions.JobServiceProgressView.STATUS");

        getContext().registerReceiver(statusReceiver, filter);

        // Same order as the string variant: register first, then broadcast, then launch.
        getContext().sendBroadcast(new Intent(SignalBroadcaster.resendActionP(id)));

        JobService.launchWhoIsLeft("ProgressView", getContext(), "tk.beldavio.ical.actions.JobServiceProgressView.STATUS");

        ensureProgressText();
    }


    public void stopTracking() {
        // Only valid after startTracking registered the receiver; the platform throws
        // IllegalArgumentException for a receiver that is not registered.
        getContext().unregisterReceiver(statusReceiver);
    }


    /**
     * Posted after a non-running signal; updateProgress cancels it first, so a newer signal keeps
     * the text visible.
     */
    private Runnable hideProgressRunnable = new Runnable() {

        @Override
        public void run() {
            setTextVisibility(View.GONE);
        }
    };


    private void updateProgress(SIGNAL signal, Intent intent, boolean showProgress) {
        removeCallbacks(hideProgressRunnable);

        if (signal.isRunning()) {
            if (!isRefreshing()) {
                setRefreshing(true);
            }
            setTextVisibility(View.VISIBLE);
        }
        else {
            setRefreshing(false);
            // Keeps the final status shown for 3000 ms before it fades.
            postDelayed(hideProgressRunnable, 3000);
        }

        if (progressText != null) {
            StringBuilder text = new StringBuilder();

            text.append("<b>").append(getResources().getString(signal.getTextRes())).append("</b>");

            if (showProgress) {
                // This local String shadows the field inside the block; the setText call below
                // lies outside it and uses the TextView field.
                String progressText = intentParser.getProgressMessage(intent);

                Success count = intentParser.getProgress(intent);

                // The line break is added only when the second line has content.
                if (progressText != null || count != null) {
                    text.append("<br>");
                }

                if (progressText != null) {
                    text.append(progressText);
                }

                if (count != null) {
                    if (progressText != null) {
                        text.append(" ");
                    }

                    appendEventCounts(count, text);
                }
            }

            progressText.setText(HtmlConverter.fromHtml(text.toString()));
        }
    }


    private void appendEventCounts(Success success, StringBuilder text) {
        // Shows processed plus deleted over the total: with 5 processed, 2 deleted and 10 overall
        // the text is 7/10.
        text.append(success.overallEventsProcessed + success.overallEventsProcessedDeleted).append(
                "/").append(success.overallCount);
    }


    private class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Status broadcasts only reveal the view and update the label, without progress
            // details or a finished callback.
            if (TextUtils.equals(intent.getAction(), "tk.beldavio.ical.actions.JobServiceProgressView.STATUS")) {
                SIGNAL signal = intentParser.getSignalByKey(intent);

                if (signal != null) {
                    // A hidden layout fades in on the first recognised status.
                    if (getVisibility() == View.GONE) {
                        Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);

                        startAnimation(fadeInAnimation);

                        setVisibility(View.VISIBLE);
                    }

                    updateProgress(signal, intent, false);
                }
            }
            else {

                // handle decides whether the broadcast concerns the tracked target; others are
                // ignored.
                if (((TaggedSignalReceiver) intentParser).handle(intent)) {
                    SIGNAL signal = intentParser.getSignal(intent);

                    String actualSource = intentParser.getChapterId(intent);

                    // With id-based tracking and no earlier string-based call, expectedSource is
                    // null, so only a null chapter id matches.
                    boolean matchesExpected = TextUtils.equals(expectedSource, actualSource);

                    notifyFinished(signal, matchesExpected);

                    updateProgress(signal, intent, matchesExpected);
                }
            }
        }
    };


    private void notifyFinished(SIGNAL signal, boolean matchesExpected) {
        if (progressFinishedListener != null) {
            // Any non-running signal ends the run. A chapter callback needs a running signal from
            // the expected source, and it reports failed as false for CHAPTER_FAILED as well.
            if (!signal.isRunning()) {
                progressFinishedListener.onProgressFinished(false, signal == SIGNAL.FAILED);
            }
            else if (matchesExpected
                    && (signal == SIGNAL.CHAPTER_FINISHED || signal == SIGNAL.CHAPTER_FAILED)) {
                progressFinishedListener.onProgressFinished(true, false);
            }
        }
    }


    private void ensureProgressText() {
        // Once a match is found later calls do nothing; without a match every call searches again.
        if (progressText == null) {
            attachScrollListener(this);
        }
    }


    // Looks for the progress text view in the hierarchy below the given view.
    private boolean attachScrollListener(View view) {
        // Depth-first search that stops at the first view with the progress text id, hides it and
        // reports whether one was found.
        boolean matched = false;

        if (view.getId() == R.id.view_progress_text) {
            progressText = (TextView) view;
            progressText.setVisibility(View.GONE);

            matched = true;
        }
        else {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;

                for (int i = 0; i < group.getChildCount(); i++) {
                    if (attachScrollListener(group.getChildAt(i))) {
                        matched = true;

                        break;
                    }
                }
            }
        }

        return matched;
    }


    private void setTextVisibility(final int visibility) {
        if (progressText != null) {
            int currentVisibility = progressText.getVisibility();

            // Only the GONE-to-VISIBLE and VISIBLE-to-GONE changes animate.
            if (currentVisibility == View.GONE && visibility == View.VISIBLE) {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);

                progressText.startAnimation(fadeInAnimation);

                progressText.setVisibility(View.VISIBLE);
            }
            else if (currentVisibility == View.VISIBLE && visibility == View.GONE) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);

                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // GONE is set when the fade ends, because setting it at once would cut the
                        // animation off.
                        progressText.setVisibility(View.GONE);
                    }
                });

                progressText.startAnimation(fadeOutAnimation);

            }
            else {
                // Any other pair, such as a repeated request or INVISIBLE, is applied without
                // animation.
                progressText.setVisibility(visibility);
            }
        }
    }
}

/*
 * Sends a job's lifecycle signals as broadcasts limited to this app's package. Each intent is
 * tagged with one schedule id (P) or one account (S) so receivers can tell jobs apart, and the
 * factory picks both the tag and whether schedule or sync actions are used. While a chapter is
 * open, its id is added to every intent. The last intent is kept, and a receiver registered in the
 * constructor rebroadcasts it when a resend request arrives. close unregisters that receiver.
 */
package tk.beldavio.ical.broadcasting;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import java.io.Closeable;

import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.tools.Success;

public class SignalBroadcaster implements Closeable {
    private String tag;
    private Context context;

    private BroadcastReceiver resendReceiver;

    private ActionNamer namer;
    private String chapterId;
    /**
     * Guarded by this, because it is written in sendSignal and read by resendLast when a resend
     * request arrives.
     */
    private Intent lastIntent;

    private interface ActionNamer {
        String actionFor(SIGNAL signal);
    }

    private SignalBroadcaster(Context context, String tag, ActionNamer namer) {
        this.tag = tag;
        this.context = context;
        this.namer = namer;
        this.resendReceiver = new ResendReceiver();

        // This action equals resendActionP or resendActionS for the same id, which is how other
        // code asks this broadcaster to repeat its last signal.
        context.registerReceiver(resendReceiver, new IntentFilter("tk.beldavio.icalimportexport" +
                ".Broadcaster.Resend." + tag));
    }

    public static String resendActionP(long syncScheduleID) {
        return "tk.beldavio.icalimportexport.Broadcaster.Resend." + tagForP(syncScheduleID);
    }

    public static String resendActionS(String account) {
        return "tk.beldavio.icalimportexport.Broadcaster.Resend." + tagForS(account);
    }

    /**
     * Covers every schedule action, matching broadcasters from createPersistent. syncFilter does
     * the same for createSecondary.
     */
    public static IntentFilter scheduleFilter() {
        IntentFilter filter = new IntentFilter();

        for (SIGNAL signal : SIGNAL.values()) {
            filter.addAction(signal.getScheduleAction());
        }

        return filter;
    }

    public static IntentFilter syncFilter() {
        IntentFilter filter = new IntentFilter();

        for (SIGNAL signal : SIGNAL.values()) {
            filter.addAction(signal.getSyncAction());
        }

        return filter;
    }

    private class ResendReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            resendLast();
        }
    }

    // The "ID" extra has the form "<kind>>:<<value>"; kind "P" carries a numeric id
    public static Pair<String, Object> parseTag(Intent intent) {
        if (intent == null || TextUtils.isEmpty(intent.getStringExtra("ID")))
            return null;

        // For example, "P>:<42" splits into ["P","42"] and gives ("P", 42L). An id that itself
        // contains ">:<" splits into more than two parts and is rejected with null.
        String[] splitted = intent.getStringExtra("ID").split(">:<");

        if (splitted.length != 2)
            return null;

        if (TextUtils.equals(splitted[0], "P")) {
            try {
                return new Pair<String, Object>(splitted[0], Long.parseLong(splitted[1]));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        // Any kind other than P, such as S, keeps its value as a String.
        return new Pair<String, Object>(splitted[0], splitted[1]);
    }

    public static SignalBroadcaster createPersistent(Context context, final long syncScheduleID) {
        return new SignalBroadcaster(context, tagForP(syncScheduleID), new ActionNamer() {
            @Override
            public String actionFor(SIGNAL signal) {
                return signal.getScheduleAction();
            }
        });
    }

    public static SignalBroadcaster createSecondary(Context context, final String id) {
        return new SignalBroadcaster(context, tagForS(id), new ActionNamer() {
            @Override
            public String actionFor(SIGNAL signal) {
                return signal.getSyncAction();
            }
        });
    }

    public static String tagForP(long id) {
        return "P>:<" + id;
    }

    public static String tagForS(String account) {
        return "S>:<" + account;
    }

    public static SignalBroadcaster createForAccount(Context context, Account account) {
        return createSecondary(context, account.name);
    }

    /**
     * Built from String.hashCode, so the id can be negative, as in "CHA-5".
     */
    public static String chapterIdOf(String account) {
        return "CHA" + account.hashCode();
    }

    public void notifyStarted() {
        send(SIGNAL.STARTED);
    }

    public void notifyFinished(Job job) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("JOB_RESULT", job);

        sendSignal(SIGNAL.FINISHED, bundle);
    }

    public void notifyFailed() {
        send(SIGNAL.FAILED);
    }

    public void notifyFailedNonExistent() {
        send(SIGNAL.FAILED_NON_EXISTANT);
    }

    public void notifyFailedWrongNetwork() {
        send(SIGNAL.FAILED_WRONG_NETWORK);
    }

    public void notifyFailedBackoff() {
        send(SIGNAL.FAILED_BACKOFF);
    }

    public void notifyProgress(int stringRes) {
        notifyProgressResource(stringRes, null);
    }

    /**
     * notifyProgress and notifyProgressText funnel through here with a null Success. The resource
     * is turned into text on the sender's side before broadcasting.
     */
    public void notifyProgressResource(int stringRes, Success success) {
        notifyProgressMessage(context.getString(stringRes), success);
    }

    public void notifyProgressText(String text) {
        notifyProgressMessage(text, null);
    }

    public void notifyProgressMessage(String message, Success success) {
        Bundle bundle = new Bundle();

        // Leaving the extras out rather than storing nulls lets IntentSignalReader's hasExtra
        // checks return null.
        if (message != null)
            bundle.putString("PROGRESS_MESSAGE", message);

        if (success != null)
            bundle.putSerializable("PROGRESS", success);

        sendSignal(SIGNAL.PROGRESS, bundle);
    }

    public void startChapter(String account) {
        chapterId = chapterIdOf(account);
        send(SIGNAL.CHAPTER_STARTED);
    }

    /**
     * The signal is sent before chapterId is cleared, so the CHAPTER_FINISHED intent still carries
     * the chapter's id. failChapter follows the same order.
     */
    public void finishChapter() {
        send(SIGNAL.CHAPTER_FINISHED);
        chapterId = null;
    }

    public void failChapter() {
        send(SIGNAL.CHAPTER_FAILED);
        chapterId = null;
    }

    private void send(SIGNAL signal) {
        sendSignal(signal, null);
    }

    private void sendSignal(SIGNAL signal, Bundle bundle) {
        Intent intent = new Intent(namer.actionFor(signal));

        if (bundle != null)
            intent.putExtras(bundle);

        if (chapterId != null)
            intent.putExtra("CHAPTER_ID", chapterId);

        // Put after the bundle's extras, so it overrides any ID key the bundle might carry.
        intent.putExtra("ID", tag);
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(context.getPackageName());

        // Only storing the intent is synchronized. The broadcast itself runs outside the lock.
        synchronized (this) {
            lastIntent = intent;
        }

        context.sendBroadcast(intent);
    }

    @Override
    public synchronized void close() {
        if (resendReceiver != null)
            context.unregisterReceiver(resendReceiver);
    }

    /**
     * Resends the same Intent object, so receivers see identical extras, including the chapter id
     * that was current when it was first sent.
     */
    private synchronized void resendLast() {
        Intent intent = lastIntent;

        if (resendReceiver != null && intent != null)
            context.sendBroadcast(intent);
    }
}

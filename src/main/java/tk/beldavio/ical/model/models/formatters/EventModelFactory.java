package tk.beldavio.ical.model.models.formatters;

import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.ical.processor.ProcessListener.OPERATION;
import tk.beldavio.ical.processor.ProcessListener.STATE;
import tk.beldavio.ical.processor.ProcessListener.TYPE;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.icalimportexport.premium.R;

/**
 * Words the counters of a processing run for the user, as HTML: the events with the number of
 * entries and what happened to them ("60 events: 3 added, 2 updated, 1 failed"), and in the
 * detailed form also reminders, attendees, changed time zones, backup rolling, verification and
 * the run's own addition.
 */
public class EventModelFactory {

    /**
     * One line, or an empty string when nothing was processed. A negative overall count leaves
     * out the number of entries.
     */
    public static String buildSummary(Success success, Context context) {
        String counts = formatCounts(success, TYPE.EVENT, context);
        if (success.overallCount < 0 || TextUtils.isEmpty(counts)) {
            return counts;
        }
        return context.getString(R.string.list_item_calendar_entries, success.overallCount) + ": " + counts;
    }

    /**
     * The detailed report, one part a line, as stored with a job.
     */
    public static String formatSuccess(Success success, Context context) {
        List<String> lines = new ArrayList<>();
        lines.add(buildSummary(success, context));

        String reminders = formatCounts(success, TYPE.REMINDER, context);
        if (!TextUtils.isEmpty(reminders)) {
            lines.add(context.getString(R.string.pretty_print_reminders, reminders));
        }
        String attendees = formatCounts(success, TYPE.ATTENDEE, context);
        if (!TextUtils.isEmpty(attendees)) {
            lines.add(context.getString(R.string.pretty_print_attendees, attendees));
        }
        if (success.hasTimezones()) {
            lines.add(context.getString(R.string.pretty_print_timezones, TextUtils.join(", ", success.timezones)));
        }
        // -1: nothing rolled, -2: rolling failed, otherwise the number of backups removed.
        if (success.getFileRolling() == -2) {
            lines.add(context.getString(R.string.pretty_print_file_rolling_failed));
        } else if (success.getFileRolling() > 0) {
            lines.add(context.getString(R.string.pretty_print_file_rolling, success.getFileRolling()));
        }
        if (success.isVerificationFailed()) {
            lines.add(context.getString(R.string.task_save_veryify_fail));
        }
        if (!TextUtils.isEmpty(success.getAddition())) {
            lines.add(success.getAddition());
        }

        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                if (builder.length() > 0) {
                    builder.append("<br>");
                }
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * The detailed report, or only the summary line.
     */
    public static Spanned buildMessage(Success success, Context context, boolean includeDetails) {
        return HtmlConverter.fromHtml(includeDetails ? formatSuccess(success, context) : buildSummary(success, context));
    }

    /**
     * The current status, if any, the events done so far of all ("45/60"), and optionally the
     * detailed report.
     */
    public static Spanned buildProgressMessage(Success success, Context context, String status, boolean includeDetails) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(status)) {
            builder.append(status).append("<br>");
        }
        builder.append(success.overallEventsProcessed + success.overallEventsProcessedDeleted).append("/")
                .append(success.overallCount);
        if (includeDetails) {
            String details = formatSuccess(success, context);
            if (!TextUtils.isEmpty(details)) {
                builder.append("<br>").append(details);
            }
        }
        return HtmlConverter.fromHtml(builder.toString());
    }

    /**
     * "3 added, 2 updated, 1 failed" for one type; failures and skips are summed over the
     * operations. Empty when all counts are 0.
     */
    private static String formatCounts(Success success, TYPE type, Context context) {
        List<String> parts = new ArrayList<>();
        int failed = 0;
        int skipped = 0;
        for (OPERATION op : OPERATION.values()) {
            int count = success.getProgress(type, op, STATE.SUCCESS);
            if (count > 0) {
                parts.add("<b>" + count + "</b> " + context.getString(op.stringResFor(null)));
            }
            failed += success.getProgress(type, op, STATE.FAILED) + success.getProgress(type, op, STATE.QUITE_FAILED);
            skipped += success.getProgress(type, op, STATE.SKIPPED);
        }
        if (failed > 0) {
            parts.add("<b>" + failed + "</b> " + context.getString(STATE.FAILED.stringResFor(null)));
        }
        if (skipped > 0) {
            parts.add("<b>" + skipped + "</b> " + context.getString(STATE.SKIPPED.stringResFor(null)));
        }
        return TextUtils.join(", ", parts);
    }
}

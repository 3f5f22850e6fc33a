/*
 * Shows schedules as rows whose main text is one multi-line spanned string: the optional name, the
 * calendar or source and destination calendars, the data source for imports and exports, and the
 * last and next sync times. A status bar shows the color of the schedule's job when it has one.
 * The adapter also keeps a set of selected schedule ids, whose rows show a progress view. selectId
 * and deselectId redraw the list only when that set actually changes.
 */
package tk.beldavio.ical.adapters;

import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import tk.beldavio.android.deprecatedutils.views.adapters.ViewHolderAdapter;
import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.tools.ExtraLineHeightSpan;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.ical.views.DataSourceView;
import tk.beldavio.icalimportexport.premium.R;

public class ScheduleListAdapter extends ViewHolderAdapter<Schedule, ScheduleListAdapter.ViewHolder> {

    /**
     * Ids whose rows show the progress view. An id stays here until deselectId removes it,
     * whatever the item list does.
     */
    private Set<Long> selectedIds = new HashSet<Long>();

    /**
     * When true, the next-sync line uses the nextsync_withoutclick string instead of nextsync.
     */
    private boolean clickToSync;

    public ScheduleListAdapter(boolean clickToSync) {
        super(R.layout.list_item_schedule);
        this.clickToSync = clickToSync;
    }

    public ScheduleListAdapter() {
        this(false);
    }

    public void findViews(View rootView, ViewHolder viewHolder) {

        viewHolder.textView = (TextView) rootView.findViewById(R.id.list_item_schedule_text);
        viewHolder.statusView = rootView.findViewById(R.id.list_item_schedule_status);
        viewHolder.progressView = rootView.findViewById(R.id.list_item_schedule_progress);
    }

    public void bindSchedule(Schedule schedule, int position, ViewHolder viewHolder) {

        renderSchedule(schedule, position, viewHolder, false);

    }

    /**
     * With beforeWrotePlan true, the two sync lines are left out. bindSchedule always passes
     * false.
     */
    public void renderSchedule(Schedule schedule, int position, ViewHolder viewHolder, boolean beforeWrotePlan) {

        Resources res = viewHolder.textView.getResources();

        if (schedule.getJob() != null) {
            viewHolder.statusView.setVisibility(View.VISIBLE);
            viewHolder.statusView.setBackgroundResource(schedule.getJob().getStatusColorRes());
        } else {
            viewHolder.statusView.setVisibility(View.GONE);

        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Each line gets extra spacing of one sixth of the text's line height, by integer
        // division. A 48-pixel line height gives 8.
        int extraHeight = viewHolder.textView.getLineHeight() / 6;

        if (!TextUtils.isEmpty(schedule.getName())) {
            appendLine(builder, HtmlConverter.fromHtml("<b>" + schedule.getName() + "</b>"), extraHeight);

            // Applied from 0 to the current length while only the name line exists, so only the
            // name is enlarged 1.2 times.
            builder.setSpan(new RelativeSizeSpan(1.2f), 0, builder.length(), 0);
        }

        // A missing calendar shows the not-found string instead of a display name. Transfers apply
        // the same fallback to the destination calendar.
        String calendarName = schedule.getCalendar() != null ? schedule.getCalendar().getDisplayName() : res
                .getString(R.string.service_runningmuini_calendar_not_found);

        if (schedule.getType() == Schedule.TYPE.TRANSFER) {
            appendLine(builder, HtmlConverter.fromHtml(
                    res.getString(R.string.list_item_schedule_calendar_dest, calendarName, schedule
                            .getDestinationCalendar() != null ? schedule.getDestinationCalendar().getDisplayName() : res
                            .getString(R.string.service_runningmuini_calendar_not_found))
            ), extraHeight);
        } else {
            appendLine(
                    builder, HtmlConverter.fromHtml(res.getString(R.string.list_item_schedule_calendar, calendarName)), extraHeight);
        }

        // Only imports and exports show a data source. The label and the indented source text are
        // appended straight after a newline rather than through appendLine, so no extra-height
        // span is added for them here.
        if (schedule.getType() == Schedule.TYPE.IMPORT || schedule.getType() == Schedule.TYPE.EXPORT) {
            builder.append("\n");

            if (schedule.getType() == Schedule.TYPE.IMPORT) {
                builder.append(HtmlConverter.fromHtml(res.getString(R.string.list_item_schedule_source)));
            } else {
                builder.append(HtmlConverter.fromHtml(res.getString(R.string.list_item_schedule_sink)));
            }

            builder.append(
                    DataSourceView.buildSourceTextIndented(viewHolder.textView, schedule.getAdapter(), extraHeight));
        }

        // A sync time of 0 shows as a dash instead of a date.
        if (!beforeWrotePlan) {

            appendLine(builder, HtmlConverter.fromHtml(
                    res.getString(R.string.list_item_schedule_lastsync,
                            (schedule.getLastSync() != 0) ? AppConstants.dateTimeFormat.format(new Date(schedule.getLastSync())) : "-")
            ), extraHeight);

            appendLine(builder, HtmlConverter.fromHtml(res.getString(
                    clickToSync ? R.string.list_item_schedule_nextsync_withoutclick : R.string.list_item_schedule_nextsync,
                    (schedule.getNextRunTime() != 0) ? AppConstants.dateTimeFormat.format(new Date(schedule.getNextRunTime())) : "-")
            ), extraHeight);
        }
        // Set on every bind, so a recycled row does not keep another schedule's progress state.
        viewHolder.progressView.setVisibility(selectedIds.contains(schedule.getId()) ? View.VISIBLE : View.GONE);

        viewHolder.textView.setText(builder);
    }

    /**
     * Adds a newline only when the builder already holds text, so the first line has no leading
     * newline. The span is zero-width and placed at the end of the appended text.
     */
    private void appendLine(SpannableStringBuilder builder, CharSequence builder2, int extraHeight) {

        if (builder.length() > 0) {
            builder.append("\n");
        }
        builder.append(builder2);

        int pos = builder.length();
        builder.setSpan(new ExtraLineHeightSpan(extraHeight), pos, pos, 0);

    }

    @Override public ViewHolder createViewHolder() {
        return new ViewHolder();
    }

    public class ViewHolder {

        private TextView textView;
        private View statusView;
        private View progressView;
    }

    /**
     * HashSet.add returns false for an id already present, which skips the redraw.
     */
    public void selectId(long id) {

        if (selectedIds.add(id)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Removing an id that was not selected leaves the list untouched.
     */
    public void deselectId(long id) {

        if (selectedIds.remove(id)) {
            notifyDataSetChanged();

        }
    }

    @Override public void initViewHolder(View rootView, ViewHolder viewHolder) {

        findViews(rootView, viewHolder);
    }

    @Override public void bindView(Schedule object, int position, ViewHolder viewHolder) {

        bindSchedule(object, position, viewHolder);
    }

}

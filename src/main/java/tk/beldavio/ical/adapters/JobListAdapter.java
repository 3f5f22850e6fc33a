/*
 * Shows a list of jobs, one row each, with start and finish times, an optional error, an optional
 * HTML report, a status color and a marker for handled jobs. The base adapter's hooks delegate to
 * findViews to look up the six views and to bindJob to fill them.
 */
package tk.beldavio.ical.adapters;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import tk.beldavio.android.deprecatedutils.views.adapters.ViewHolderAdapter;
import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.icalimportexport.premium.R;

public class JobListAdapter extends ViewHolderAdapter<Job, JobListAdapter.ViewHolder> {

    @Override public void initViewHolder(View rootView, ViewHolder viewHolder) {
        findViews(rootView, viewHolder);
    }

    @Override public void bindView(Job object, int position, ViewHolder viewHolder) {
        bindJob(object, position, viewHolder);
    }

    public JobListAdapter() {
        super(R.layout.list_item_job);
    }

    public void findViews(View rootView, ViewHolder viewHolder) {

        viewHolder.startView = (TextView) rootView.findViewById(R.id.list_item_job_start);
        viewHolder.finishedView = (TextView) rootView.findViewById(R.id.list_item_job_finished);
        viewHolder.reportView = (TextView) rootView.findViewById(R.id.list_item_job_report);
        viewHolder.exceptionView = (TextView) rootView.findViewById(R.id.list_item_job_exception);
        viewHolder.statusView = rootView.findViewById(R.id.list_item_job_status);
        viewHolder.moreView = rootView.findViewById(R.id.list_item_job_more);
    }

    public void bindJob(Job job, int position, ViewHolder viewHolder) {

        // Resources are taken from a row view, so the strings follow that view's configuration.
        Resources res = viewHolder.exceptionView.getResources();

        // An empty or null exception string hides the error view. Otherwise the string is put into
        // the error template and rendered as HTML.
        if (TextUtils.isEmpty(job.getExceptionString())) {
            viewHolder.exceptionView.setVisibility(View.GONE);
        } else {
            viewHolder.exceptionView.setVisibility(View.VISIBLE);
            viewHolder.exceptionView.setText(HtmlConverter.fromHtml(
                    res.getString(R.string.list_item_recent_schedule_error, job.getExceptionString())));
        }

        // Both times are epoch milliseconds formatted with the shared AppConstants.dateTimeFormat.
        // Unlike the schedule rows, no check for 0 is made here.
        viewHolder.startView.setText(HtmlConverter.fromHtml(
                res.getString(
                        R.string.list_item_recent_schedule_started_at,
                        AppConstants.dateTimeFormat.format(new Date(job.getStartedAt()))
                )
        ));
        viewHolder.finishedView.setText(HtmlConverter.fromHtml(
                res.getString(R.string.list_item_recent_schedule_finished_at,
                        AppConstants.dateTimeFormat.format(new Date(job.getFinishedAt()))
                )
        ));

        // Visibility and text depend on the same emptiness test. When the report is empty, the old
        // text stays in place but hidden.
        viewHolder.reportView.setVisibility(TextUtils.isEmpty(job.getReport()) ? View.GONE : View.VISIBLE);
        viewHolder.statusView.setBackgroundResource(job.getStatusColorRes());

        if (!TextUtils.isEmpty(job.getReport())) {
            viewHolder.reportView.setText(HtmlConverter.fromHtml(job.getReport()));
        }

        // The extra marker appears only for jobs marked handled.
        viewHolder.moreView.setVisibility(job.isHandled() ? View.VISIBLE : View.GONE);
    }

    @Override
    public ViewHolder createViewHolder() {
        return createHolder();
    }

    public ViewHolder createHolder() {
        return new ViewHolder();
    }

    /**
     * Holds the six looked-up views of one row.
     */
    public class ViewHolder {

        private TextView startView;
        private TextView finishedView;
        private TextView reportView;
        private TextView exceptionView;
        private View statusView;
        private View moreView;
    }
}

/*
 * Overlay listing the jobs behind one widget, loaded by LoadTask from the widget id in the intent.
 * For a widget tied to an account, jobs are gathered per calendar of that account and shown in a
 * SectionListView titled per schedule, whose headers expand or collapse a schedule; otherwise the
 * schedule's jobs fill a plain ListView. Tapping a job with cached results opens
 * TransparentEventDisplayActivity with request code 100, and a cancel result from it closes this
 * overlay too. An empty load or an error shows a toast and finishes.
 */
package tk.beldavio.ical;

import android.accounts.Account;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.android.deprecatedutils.views.SectionListView;
import tk.beldavio.android.deprecatedutils.views.adapters.SectionIndexAdapter;
import tk.beldavio.ical.adapters.JobListAdapter;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.caldav.CaldavHelper;
import tk.beldavio.ical.widget.WidgetInfo;
import tk.beldavio.icalimportexport.premium.R;

public class TransparentStatusActivity extends AppCompatActivity implements AdapterView
        .OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transparent_status);

        final Rect virtualRect = new Rect();

        final View container = findViewById(R.id.activity_transparent_status_container);

        // Same outside-touch dismissal as the other overlays.
        getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                container.getGlobalVisibleRect(virtualRect);

                if (!virtualRect.contains((int) event.getX(), (int) event.getY())) {
                    finish();
                }

                return false;
            }
        });

        findViewById(R.id.activity_transparent_status_close).setOnClickListener(new View.OnClickListener
                () {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Loading starts as soon as the views exist; results arrive in LoadTask.onLoaded.
        new LoadTask(this, (LoadingPanel) findViewById(R.id.loading)).executeNoArgs();
    }

    /**
     * Uses the sectioned list only when LoadResult has calendar names, which loadStatus fills only
     * for account widgets; the other list is hidden. In both modes the adapter starts with
     * headerJobs visible and keeps allJobs for expanding.
     */
    private void showResults(LoadResult result) {
        final SectionListView sectionListView = (SectionListView) findViewById(R.id
                                                                                 .activity_transparent_status_sectionlistview);

        final ListView listView = (ListView) findViewById(R.id
                                                                  .activity_transparent_status_listview);

        JobAdapter jobAdapter;
        if (!result.calendarNames.isEmpty()) {
            jobAdapter = new JobAdapter(result.calendarNames);

            // Reused by the touch listener below for every hit test of the pinned header.
            final Rect viewRect = new Rect();
            final View headerView = LayoutInflater.from(this)
                                                  .inflate(R.layout
                                                                   .list_item_status_widget_header,
                                                           sectionListView,
                                                           false);

            final JobAdapter finalJobAdapter = jobAdapter;

            // The pinned header stands for the section at the top of the list, so its click
            // toggles the job at the first visible position.
            headerView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finalJobAdapter.toggleExpanded(
                            (Job) finalJobAdapter.getItem(sectionListView.getFirstVisiblePosition
                                    ()));
                }
            });

            // Hit-tests the pinned header by hand: ACTION_DOWN inside it marks a press and
            // consumes the event, and ACTION_UP inside it while pressed performs the click. Any
            // other event, including a move between down and up, clears the press and returns
            // false so the list handles it; a drag therefore never counts as a header tap.
            sectionListView.setOnTouchListener(new View.OnTouchListener() {

                private boolean pressed = false;

                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        headerView.getGlobalVisibleRect(viewRect);

                        if (viewRect.contains((int) event.getX(), (int) event.getY())) {
                            pressed = true;
                            return true;
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {

                        if (pressed) {
                            headerView.getGlobalVisibleRect(viewRect);

                            if (viewRect.contains((int) event.getX(), (int) event.getY())) {
                                headerView.performClick();
                                pressed = false;
                                return true;
                            }
                        }
                    }

                    pressed = false;
                    return false;
                }
            });

            sectionListView.setPinnedHeaderView(headerView);
            sectionListView.setAdapter(jobAdapter);
            sectionListView.setOnItemClickListener(this);

            listView.setVisibility(View.GONE);

        } else {
            jobAdapter = new JobAdapter();
            listView.setAdapter(jobAdapter);
            listView.setOnItemClickListener(this);

            sectionListView.setVisibility(View.GONE);
        }

        // headerJobs become the visible items and allJobs the full set that toggleExpanded
        // filters.
        jobAdapter.setJobs(result.headerJobs, result.allJobs);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only jobs marked handled, those with a cache per CountingProcessListener, open the event
        // overlay; taps on others do nothing.
        Job job = (Job) parent.getAdapter().getItem(position);

        if (job.isHandled()) {

            Intent intent = new Intent(this, TransparentEventDisplayActivity.class);
            intent.putExtras(EventDisplayFragment.argumentsForJob(job));
            startActivityForResult(intent, 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 100 comes from the event overlay: RESULT_CANCELED from its close button closes this
        // overlay too, while RESULT_OK from back keeps it open.
        if (requestCode == 100) {

            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Output of loadStatus: calendarNames maps schedule id to calendar display name and stays
     * empty for non-account widgets; headerJobs holds the first job of each schedule, or every job
     * without an account; allJobs holds every job in load order.
     */
    private class LoadResult {

        private Map<Long, String> calendarNames = new HashMap<>();
        private List<Job> headerJobs = new ArrayList<>();
        private List<Job> allJobs = new ArrayList<>();
    }

    /**
     * Adapter for both list modes: with titles, rows sit under schedule sections whose titles
     * carry a show more or show less label; without titles getSectionTitle returns null. Rows are
     * bound by a shared JobListAdapter, and the visible items are a subset of jobs that
     * toggleExpanded switches between one job per schedule and one fully shown schedule.
     */
    private class JobAdapter extends SectionIndexAdapter implements View.OnClickListener {

        @Override
        protected CharSequence getSectionTitle(Object header) {
            return buildTitle(((Job) header));
        }

        @Override
        public Object createViewHolder() {
            return createRowHolder();
        }

        @Override
        public void initViewHolder(View view, Object viewHolder) {
            bindHeaderView(view, ((RowViewHolder) viewHolder));
        }

        @Override
        public void bindSectionItem(Object item, int position, Object viewHolder, boolean
                visibleSection) {

            bindRow((Job) item, position, (RowViewHolder) viewHolder, visibleSection);

        }

        /**
         * Pairs the JobListAdapter holder for the row with the in-row section header text.
         */
        class RowViewHolder {

            private JobListAdapter.ViewHolder rowHolder;
            private TextView header;
        }

        private JobListAdapter rowBinder = new JobListAdapter();
        private Map<Long, String> titles;
        /**
         * Count of currently visible jobs per schedule id, rebuilt by setJobs only in titled mode;
         * buildTitle and toggleExpanded read it to tell expanded from collapsed.
         */
        private Map<Long, Integer> jobCounts = new HashMap<>();

        /**
         * Full job list, set from allJobs and never replaced by the visible subset.
         */
        private List<Job> jobs;

        private String showMoreLabel;

        private String showLessLabel;

        public JobAdapter() {
            super(R.layout.list_item_status_widget, true);
        }

        /**
         * Titled mode for the SectionListView; titles maps schedule id to calendar name.
         */
        public JobAdapter(Map<Long, String> titles) {
            super(R.layout.list_item_status_widget, false);
            this.titles = titles;
        }

        private void setJobs(List<Job> jobs, List<Job> allJobs) {

            // The parameter named jobs is the visible subset and shadows this field, which
            // receives allJobs instead.
            this.jobs = allJobs;

            if (titles != null) {

                // Counts are rebuilt before setItems so they match the items it receives; for
                // example visible [A1, B1] gives A=1, B=1.
                jobCounts.clear();

                for (Job job : jobs) {
                    Integer jobCount = jobCounts.get(job.getScheduleId());

                    int newJobCount;
                    if (jobCount == null) {
                        newJobCount = 1;
                    } else {
                        newJobCount = jobCount + 1;
                    }

                    jobCounts.put(job.getScheduleId(), newJobCount);
                }

                showMoreLabel = getString(R.string.activity_transparent_status_header_show_more);
                showLessLabel = getString(R.string.activity_transparent_status_header_show_less);
            }

            setItems(jobs);

        }

        /**
         * Title as HTML: the calendar name, a line break, then show more while the schedule has at
         * most one visible job and show less once it has more. A schedule with a single job in
         * total keeps show more even after expanding.
         */
        protected CharSequence buildTitle(Job job) {

            if (titles == null) {
                return null;
            }

            return new StringBuilder().append(titles.get(job.getScheduleId()))
                                      .append("<br><small><u>")
                                      .append(jobCounts.get(job.getScheduleId()) <= 1 ?
                                                      showMoreLabel
                                                      : showLessLabel)
                                      .append("</small></u>")
                                      .toString();
        }

        /**
         * The in-row header is shown only on the row that starts a visible section, rendered from
         * that section's title and tagged with the job so onClick can toggle its schedule.
         */
        public void bindRow(Job job, int position, RowViewHolder holder, boolean visibleSection) {
            rowBinder.bindJob(job, position, holder.rowHolder);

            holder.header.setVisibility(visibleSection ? View.VISIBLE : View.GONE);

            if (visibleSection) {
                holder.header.setText(HtmlConverter.fromHtml(
                        getSections()[getSectionForPosition(
                                position)].toString()));
                holder.header.setTag(job);
            }
        }

        /**
         * Text for the pinned header, using the same HTML title as the in-row header.
         */
        @Override
        public void bindSectionHeader(View view, int section, int position) {
            ((TextView) view).setText(HtmlConverter.fromHtml(getSections()[section].toString()));
        }

        public RowViewHolder createRowHolder() {
            RowViewHolder rowViewHolder = new RowViewHolder();
            rowViewHolder.rowHolder = rowBinder.createHolder();
            return rowViewHolder;
        }

        /**
         * Called through initViewHolder with each row view: finds the JobListAdapter views and the
         * in-row header, whose clicks go to this adapter's onClick.
         */
        public void bindHeaderView(View headerView, RowViewHolder holder) {
            rowBinder.findViews(headerView, holder.rowHolder);

            holder.header = (TextView) headerView.findViewById(R.id
                                                                       .list_item_status_widget_header);
            holder.header.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            toggleExpanded((Job) v.getTag());
        }

        /**
         * A schedule with at most one visible job is expanded; otherwise every schedule collapses
         * back to one job. With all jobs [A1, A2, B1]: visible [A1, B1], tapping A gives [A1, A2,
         * B1] with A=2, and tapping A again gives [A1, B1].
         */
        public void toggleExpanded(Job job) {
            if (jobCounts.get(job.getScheduleId()) <= 1) {
                setJobs(jobsWithSameId(job), jobs);
            } else {
                setJobs(uniqueJobs(), jobs);
            }
        }

        /**
         * Keeps every job of the chosen schedule and only the first job of each other schedule, in
         * full-list order so the sections stay where they were.
         */
        private List<Job> jobsWithSameId(Job firstJob) {

            List<Job> filteredJobs = new ArrayList<>();
            Set<Long> scheduleIds = new HashSet<>();

            long scheduleId = firstJob.getScheduleId();

            for (Job job : jobs) {

                if (job.getScheduleId() == scheduleId) {
                    filteredJobs.add(job);
                } else
                    // other schedules only keep their first job
                    if (!scheduleIds.contains(job.getScheduleId())) {
                        filteredJobs.add(job);
                        scheduleIds.add(job.getScheduleId());
                    }

            }

            return filteredJobs;
        }

        /**
         * First job per schedule in full-list order, the collapsed layout.
         */
        private List<Job> uniqueJobs() {

            List<Job> filteredJobs = new ArrayList<>();
            Set<Long> scheduleIds = new HashSet<>();

            for (Job job : jobs) {
                if (!scheduleIds.contains(job.getScheduleId())) {
                    filteredJobs.add(job);
                    scheduleIds.add(job.getScheduleId());
                }
            }

            return filteredJobs;
        }
    }

    private class LoadTask extends LoadingTask {

        private LoadTask(Activity activity, LoadingPanel loadingPanel) {
            super(activity, loadingPanel);
        }

        protected LoadResult loadStatus(Void param) {

            // Reads the widget id from the intent, 0 when absent, and loads its WidgetInfo from
            // preferences.
            WidgetInfo widgetInfo =
                    WidgetInfo.loadById(Preferences.getInstance(getContext2()),
                                        getIntent().getIntExtra(AppWidgetManager
                                                                        .EXTRA_APPWIDGET_ID, 0
                                                                ));

            LoadResult result = new LoadResult();
            Database db = Database.getInstance(getContext2());
            List<Job> jobs;

            // For an account widget, each calendar of the account gets its schedule looked up or
            // created, and only calendars with jobs contribute: all jobs to allJobs, the first to
            // headerJobs and the display name keyed by that job's schedule id.
            if (widgetInfo.hasAccountName()) {

                AccountHelper accountHelper = new AccountHelper(getContext2());
                Account account = accountHelper.findAccountByName(widgetInfo.getAccountName());

                Preferences prefs = Preferences.getInstance(getContext2());

                List<CalendarInfo> calendars = accountHelper.getCalendarInfos(account);

                for (CalendarInfo calendar : calendars) {
                    Schedule schedule = CaldavHelper.getOrCreateSchedule(prefs, db, accountHelper
                            .getUsername(account), calendar);

                    jobs = db.getJobs(schedule.getId());

                    if (jobs != null && !(jobs.isEmpty())) {
                        result.allJobs.addAll(jobs);
                        result.headerJobs.add(jobs.get(0));
                        result.calendarNames.put(jobs.get(0).getScheduleId(),
                                                 calendar.getDisplayName());
                    }
                }

            } else {
                // Without an account the widget's own schedule jobs fill both lists and
                // calendarNames stays empty, which makes showResults use the plain list.
                result.headerJobs.addAll(db.getJobs(widgetInfo.getScheduleId()));
                result.allJobs.addAll(result.headerJobs);
            }

            // Marks a job handled when CountingProcessListener has a cache for it; onItemClick
            // opens only those.
            for (Job job : result.allJobs) {
                boolean hasCache = CountingProcessListener.hasCache(getContext2(), job);
                job.setHandled(hasCache);
            }

            return result;
        }

        /**
         * Any load failure is reported the same way as an empty result.
         */
        @Override
        protected void onError(Exception exception) {
            showNoDataError();
        }

        /**
         * Passes the result to LoadingTask's own onResult first, then shows the list or, with no
         * jobs at all, the no-data toast.
         */
        protected void onLoaded(LoadResult result) {
            super.onResult(result);

            if (!result.allJobs.isEmpty()) {
                showResults(result);
            } else {
                showNoDataError();
            }
        }

        /**
         * Bridges LoadingTask's untyped callbacks to the typed loadStatus and onLoaded.
         */
        @Override
        protected Object doInBackground(Object param) {
            return loadStatus((Void) param);
        }

        @Override
        protected void onResult(Object data) {
            onLoaded((LoadResult) data);
        }
    }

    /**
     * Shows the no-data message and closes the overlay; used for empty results and for errors
     * alike.
     */
    private void showNoDataError() {
        Toast.makeText(TransparentStatusActivity.this, R.string
                               .activity_transparent_status_header_error_no_data,
                       Toast.LENGTH_SHORT)
             .show();
        finish();
    }
}

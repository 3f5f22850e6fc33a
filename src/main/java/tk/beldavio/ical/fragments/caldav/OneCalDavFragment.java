/*
 * Shows the recent jobs of one CalDAV calendar and lets the user refresh it or change its
 * store-overview setting. onViewCreated reads the calendar info and account name from
 * createArguments, finds the matching account and wires pull-to-refresh to force a job service
 * run; without an account name the fragment finishes. CalDavJobsTask gets or creates the schedule,
 * loads its jobs and fills the list. It runs on resume and when the refresh layout reports
 * finished progress or a removed cache. The schedule field it sets is also read by the settings
 * button.
 */
package tk.beldavio.ical.fragments.caldav;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.adapters.JobListAdapter;
import tk.beldavio.ical.broadcasting.SignalBroadcaster;
import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.caldav.CaldavHelper;
import tk.beldavio.ical.views.progress.ProgressRefreshLayout;
import tk.beldavio.icalimportexport.premium.R;

public class OneCalDavFragment extends CalendarFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        ProgressRefreshLayout.OnProgressFinishedListener {
    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.OneCaldavActivity");

    private CalendarInfo        calendarInfo;
    private Account             account;
    /**
     * Set by CalDavJobsTask.loadJobs; while it is null the settings button does nothing.
     */
    private Schedule            schedule;
    private Database            scheduleDatabase;

    private CalDavJobsTask      loadTask;

    private ListView            listView;

    private JobListAdapter      jobAdapter = new JobListAdapter();
    private ProgressRefreshLayout refreshLayout;
    private View                settingsButton;

    public static Bundle createArguments(CalendarInfo calendarInfo, String accountName) {
        Bundle result = new Bundle();
        result.putSerializable("calendarInfo", calendarInfo);
        result.putString("accountName", accountName);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_one_caldav, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scheduleDatabase = Database.getInstance(getActivity());
        loadTask = new CalDavJobsTask(getActivity(), getLoadingPanel());
        listView = (ListView) view.findViewById(R.id.fragment_one_caldav_recent_list);

        View footerView = LayoutInflater.from(getContext()).inflate(R.layout.view_list_view_actionbutton_footer, listView, false);
        // The footer sits after the items and cannot be selected, so positions in onItemClick map
        // straight onto the job adapter.
        listView.addFooterView(footerView, null, false);
        listView.setEmptyView(view.findViewById(R.id.fragment_one_caldav_emtpy));
        listView.setOnItemClickListener(this);
        settingsButton = view.findViewById(R.id.fragment_one_caldav_settings);
        settingsButton.setOnClickListener(this);
        calendarInfo = (CalendarInfo) getArguments().getSerializable("calendarInfo");

        final TextView titleView = (TextView) view.findViewById(R.id.fragment_one_caldav_title);
        titleView.setText(getString(R.string.activity_one_caldav_title, calendarInfo.getDisplayName()));

        String accountName = getArguments().getString("accountName");

        // With no account name the fragment finishes. With a name that matches no account, the
        // screen stays, but refreshing stops at once and progress is not tracked.
        if (accountName != null) {
            for (Account caldavAccount : new AccountHelper(getActivity()).getAccounts()) {
                if (accountName.equals(caldavAccount.name)) {
                    this.account = caldavAccount;
                    break;
                }
            }

            refreshLayout = (ProgressRefreshLayout) view.findViewById(R.id.fragment_one_caldav_progress);
            refreshLayout.setOnProgressFinishedListener(this);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Without a matched account there is nothing to sync, so the spinner is
                    // stopped right away.
                    if (account != null) {
                        JobService.forceStart("OneCaldav", getContext(), JobService.createWhoFromAccount(getContext(), account), true);
                    } else {
                        refreshLayout.setRefreshing(false);
                    }
                }
            });

            // The hint shows on every visit until the user taps its action, which turns the
            // preference off.
            if (Preferences.getInstance(getContext()).getShowPullToRefreshCalDAVInfo()) {
                DialogFactory.showSnackbar(refreshLayout, R.string.snackbar_pull_to_refresh_info_caldav, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Preferences.getInstance(getContext()).setShowPullToRefreshCalDAVInfo(false);
                    }
                });
            }

            if (account != null) {
                // Progress is tracked for this account and calendar URI before the account's
                // resend broadcast is sent.
                refreshLayout.startTracking(account.name, calendarInfo.getFullUri());

                getContext().sendBroadcast(new Intent(SignalBroadcaster.resendActionS(account.name)));
            }
            return;
        }
        finishFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateResult();
    }

    @Override
    public void onDestroyView() {
        // refreshLayout stays null when the fragment was opened without an account name.
        if (refreshLayout != null) {
            refreshLayout.stopTracking();
        }
        super.onDestroyView();
    }

    private void updateResult() {
        log.debug("Updating caldav ui.");
        // Skips the load while the fragment is disabled, before the task exists, or while a load
        // is already started, so loads do not overlap.
        if (!isDisabled() && loadTask != null && !loadTask.isStarted()) {
            loadTask.executeNoArgs();
        }
    }

    @Override
    protected String getSubtitle() {
        return calendarInfo.getHref() + "@" + calendarInfo.getFullUri().replaceAll("http.*?//", "").replaceAll("/$", "");
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_caldav_title);
    };

    @Override
    public void onProgressFinished(boolean finished, boolean cacheRemoved) {
        // Reloads when progress finished, or when it did not finish but the cache was removed; in
        // any other case the list stays as it is.
        if (finished) {
            updateResult();
        }

        if (!finished && cacheRemoved) {
            updateResult();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Job job = (Job) jobAdapter.getItem(position);
        // Only jobs marked handled in loadJobs, that is jobs with a cache, open the event display.
        if (job.isHandled()) {
            getActivityHost().startFragment(EventDisplayFragment.class, EventDisplayFragment.argumentsForJob(job), 0, true);
        }
    }

    @Override
    public void onClick(View v) {
        ClickGuard.guard(v);
        if (schedule != null) {
            DialogFactory.showCheckedGroupDialog(getContext(), R.layout.settings_caldavoverview, new DialogFactory.CheckedGroupCallback() {
                @Override
                public <E extends View & Checkable> void onCheckedChanged2(int group, List<E> items, boolean isChecked) {

                }

                @Override
                public <E extends View & Checkable> void onGroupReady(List<E> groupItems) {
                    // The first checkable item of the settings layout mirrors the schedule's
                    // store-overview flag.
                    groupItems.get(0).setChecked(schedule.isStoreOverview());
                }

                @Override
                public void onResult(boolean[] result) {
                    try {
                        // The schedule is read again from the database, so only the store-overview
                        // flag changes on the stored copy.
                        Schedule storedSchedule = scheduleDatabase.getSchedule(schedule.getId());
                        storedSchedule.setStoreOverview(result[0]);

                        scheduleDatabase.saveSchedule(storedSchedule);
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    private class CalDavJobsTask extends LoadingTask {

        @Override
        protected Object doInBackground(Object params) {
            return loadJobs((Void) params);
        }

        @Override
        protected void onResult(Object result) {
            showJobs((List) result);
        }

        private CalDavJobsTask(Activity activity, LoadingPanel loadingPanel) {
            super(activity, loadingPanel);
        }

        protected List<Job> loadJobs(Void params) {
            // With no schedule the list is empty, and the settings button stays inert until a
            // later load yields one.
            schedule = CaldavHelper.getOrCreateSchedule(Preferences.getInstance(getContext()), scheduleDatabase, calendarInfo.getHref(), calendarInfo);
            List<Job> jobs;
            if (schedule == null) {
                jobs = new ArrayList<Job>();
            } else {
                jobs = Database.getInstance(getActivity()).getJobs(schedule.getId());

                if (jobs != null && !jobs.isEmpty()) {
                    for (Job job : jobs) {
                        // The handled flag is computed per job from whether a cache exists, and
                        // onItemClick uses it.
                        job.setHandled(CountingProcessListener.hasCache(getContext(), job));
                    }
                }
            }

            return jobs;
        }

        protected void showJobs(List<Job> jobs) {
            super.onResult(jobs);
            // The adapter is set again after each load, so the list always shows the latest
            // result.
            jobAdapter.setItems(jobs);
            listView.setAdapter(jobAdapter);
        }

    }

}

/*
 * Shared base for screens that list the schedules of one type, which subclasses fix through the
 * constructor and pair with actions for the create and settings buttons. Every resume runs
 * LoadSchedulesTask. In the background it requests the calendars, waits on a latch until the
 * callback delivers them, then loads the schedules, links them to their calendars and last jobs,
 * and shows them. A broadcast receiver registered while the view exists highlights running
 * schedules and reloads the list when one stops. Tapping a row opens OneScheduleFragment for that
 * schedule.
 */
package tk.beldavio.ical.fragments.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import lombok.SneakyThrows;
import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.adapters.ScheduleListAdapter;
import tk.beldavio.ical.broadcasting.ReceiverMatchers;
import tk.beldavio.ical.broadcasting.SignalBroadcaster;
import tk.beldavio.ical.broadcasting.TaggedSignalReceiver;
import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.calendar.CalendarManager.CalendarsListener;
import tk.beldavio.icalimportexport.premium.R;

abstract public class ScheduleOverviewFragment extends CalendarFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView                  listView;
    private Database            scheduleModel;
    /**
     * Created once and reused by every reload; onPostExecute only replaces its items.
     */
    private ScheduleListAdapter listAdapter = new ScheduleListAdapter();
    private List<AndroidCalendar>     calendars;
    private View                      createButton;
    private View                      settingsButton;
    /**
     * Registered in onViewCreated and unregistered in onDestroyView; both calls must stay paired
     * to the view's lifetime.
     */
    private BroadcastReceiver         changeReceiver = new ScheduleChangeReceiver();
    private Schedule.TYPE             scheduleType;

    public ScheduleOverviewFragment(Schedule.TYPE scheduleType) {
        this.scheduleType = scheduleType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule_overview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scheduleModel = Database.getInstance(getActivity());

        listView = (ListView) view.findViewById(R.id.fragment_schedule_overview_listview);

        View footer = LayoutInflater.from(getContext()).inflate(R.layout.view_list_view_actionbutton_footer, listView, false);

        // Added as non-selectable, so the footer does not produce item clicks.
        listView.addFooterView(footer, null, false);

        TextView emptyList = (TextView) view.findViewById(R.id.fragment_schedule_overview_emptylist);
        emptyList.setText(R.string.activity_schedule_import_emptylist);
        listView.setEmptyView(emptyList);

        createButton = view.findViewById(R.id.fragment_schedule_overview_create);
        settingsButton = view.findViewById(R.id.fragment_schedule_overview_settings);
        // Replaces the generic text set above with the empty-list text for this schedule type.
        emptyList.setText(scheduleType.getEmptyListStringRes());

        createButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);

        listView.setOnItemClickListener(this);

        getContext().registerReceiver(changeReceiver, SignalBroadcaster.scheduleFilter());

    }

    @Override
    protected boolean requiresLicense() {
        return true;
    }

    @Override
    public void onClick(View v) {
        ClickGuard.guard(v);
        if (v == createButton) {
            createResultIntent();
        } else if (v == settingsButton) {
            updateResult();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume so the list reflects schedules changed on other screens.
        refreshList();
    }


    @Override
    public void onDestroyView() {
        getContext().unregisterReceiver(changeReceiver);
        super.onDestroyView();
    }

    private void refreshList() {
        // Nothing is loaded while the superclass reports the fragment as disabled.
        if (!isDisabled()) {
            new LoadSchedulesTask(getActivity(), getLoadingPanel()).executeNoArgs();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions map directly to adapter items, since the footer is not selectable.
        Schedule schedule = (Schedule) listAdapter.getItem(position);
        Bundle   bundle   = OneScheduleFragment.createArgumentsForSchedule(schedule.getCalendar(), schedule);
        putCalendars(bundle, getBaseCalendar(), schedule.getCalendar());
        getActivityHost().startFragment(OneScheduleFragment.class, bundle, 0, true);
    }

    /**
     * Runs on the background thread: it links calendars first, then does one last-job lookup per
     * schedule.
     */
    private void attachCalendars(List<Schedule> result, List<AndroidCalendar> calendars) {
        Schedule.linkCalendars(result, calendars);
        for (final Schedule schedule : result) {
            schedule.setJob(scheduleModel.getLastJob(schedule.getId()));
        }
    }

    @Override
    public void refresh() {
        refreshList();
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.fragment_schedule_overview_subtitle);
    }

    protected abstract void updateResult();

    protected abstract void createResultIntent();

    private class LoadSchedulesTask extends LoadingTask<Void, List<Schedule>> {

        private LoadSchedulesTask(Activity tools, LoadingPanel loadingPanel) {
            super(tools, loadingPanel);
        }

        @Override
        @SneakyThrows
        protected List<Schedule> doInBackground(Void unused) {
            // The latch turns the calendar callback into a blocking wait. This is acceptable only
            // because doInBackground runs off the main thread, and the call only returns once the
            // listener has run. @SneakyThrows lets the InterruptedException from await escape
            // without a throws clause.
            final CountDownLatch latch = new CountDownLatch(1);

            getActivityTools().requestCalendars(new CalendarsListener() {

                @Override
                public void onCalendarsAvailable(List<AndroidCalendar> calendarList) {
                    // Written inside the callback and read after await; the latch's countDown and
                    // await order this write before that read.
                    calendars = calendarList;
                    latch.countDown();
                }
            });
            // wait until the calendars have been delivered
            latch.await();

            List<Schedule> result = scheduleModel.getSchedulesOfType(scheduleType, true);
            attachCalendars(result, calendars);
            return result;
        }

        @Override
        protected void onPostExecute(List<Schedule> schedules) {
            super.onPostExecute(schedules);
            // The adapter is set again after each load, after the new items are in place.
            listAdapter.setItems(schedules);
            listView.setAdapter(listAdapter);
        }
    }

    /**
     * A running signal marks the schedule id as selected in the list. Any other signal clears the
     * mark and reloads, so changes from that schedule's last run appear. The id is read from the
     * helper's value after handle has accepted the intent.
     */
    private class ScheduleChangeReceiver extends BroadcastReceiver {

        private TaggedSignalReceiver broadcastHelper = ReceiverMatchers.matchAnyP();

        @Override
        public void onReceive(Context context, Intent intent) {
            if (broadcastHelper.handle(intent)) {
                if (broadcastHelper.getSignal(intent).isRunning()) {
                    listAdapter.selectId(((Long) broadcastHelper.getValue()).longValue());
                } else {
                    listAdapter.deselectId(((Long) broadcastHelper.getValue()).longValue());
                    refreshList();
                }
            }
        }
    }
}

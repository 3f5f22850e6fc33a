/*
 * Builds the list of CalDAV calendars on a background LoadingTask and feeds it to
 * CalDavOverviewAdapter; the task is created once per view and started through reloadAccounts.
 * Each entry combines a calendar's info with the last job of its matching schedule, the account's
 * auto-sync flag and its interval. Tapping an item opens the per-calendar screen. Edit goes to the
 * OAuth screen or the connect screen depending on the stored path. Delete clears the account's
 * calendars in the background, asks JobService to remove its job and reloads. A registered
 * broadcast receiver keeps the adapter's chapter-progress entries in step with sync signals.
 */
package tk.beldavio.ical.fragments.caldav;

import android.accounts.Account;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;

import de.ralrenor.sardine.oauth.TokenSet;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import tk.beldavio.android.deprecatedutils.tasks.AbstractAsyncTask;
import tk.beldavio.android.deprecatedutils.views.SectionListView;
import tk.beldavio.ical.adapters.CalDavOverviewAdapter;
import tk.beldavio.ical.broadcasting.ReceiverMatchers;
import tk.beldavio.ical.broadcasting.SIGNAL;
import tk.beldavio.ical.broadcasting.SignalBroadcaster;
import tk.beldavio.ical.broadcasting.TaggedSignalReceiver;
import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.fragments.GoogleOAuthFragment;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.caldav.CalendarJobEntry;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.services.jobservice.Who;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.caldav.AccountLegacyConverter;
import tk.beldavio.icalimportexport.premium.R;

/**
 * Lists every calendar of every CalDAV account with its latest job. The list is reloaded on onResume(),
 * on refresh, after deletion and on non-chapter sync signals.
 */
public class CalDavOverviewFragment extends CalendarFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, CalDavOverviewAdapter.OverviewListener {

    private Database modelStore;
    private View connectButton, settingsButton;
    private CalDavOverviewAdapter accountAdapter;
    private AccountHelper caldavManager;

    /**
     * Created in onViewCreated; reloadAccounts starts it only while isStarted() is false.
     */
    private AbstractAsyncTask<?, ?> accountLoader;

    /**
     * Registered when the view is built and unregistered in onDestroyView(); the two calls must stay paired.
     */
    private BroadcastReceiver statusReceiver = new SyncStatusReceiver();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_caldavoverview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        modelStore = Database.getInstance(getActivity());
        caldavManager = new AccountHelper(getActivity());
        connectButton = view.findViewById(R.id.fragment_caldavoverview_connect);
        settingsButton = view.findViewById(R.id.fragment_caldavoverview_settings);
        connectButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        SectionListView mListView = (SectionListView) view.findViewById(
                R.id.fragment_caldavoverview_listview);
        View footer = LayoutInflater.from(getContext()).inflate(R.layout.view_list_view_actionbutton_footer,
                mListView, false);

        // The footer is added as not selectable, so it produces no item clicks.
        mListView.addFooterView(footer, null, false);

        mListView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(
                R.layout.list_item_caldavoverview_header, mListView, false));

        // The adapter gets this fragment as its OverviewListener, which routes its edit and delete
        // actions to onEdit and onDelete.
        accountAdapter = new CalDavOverviewAdapter(this, getResources());

        mListView.setAdapter(accountAdapter);
        mListView.setOnItemClickListener(this);

        mListView.setEmptyView(view.findViewById(R.id.fragment_caldavoverview_empty));

        // Created after the adapter, because showEntries writes into accountAdapter.
        this.accountLoader = new AccountLoader(getActivity());

        // Listens with SignalBroadcaster's sync filter for the whole life of the view.
        getContext().registerReceiver(statusReceiver, SignalBroadcaster.syncFilter());
    }

    /**
     * Lets the base fragment offer refresh, which calls reloadAccounts through refresh().
     */
    protected boolean isRefreshable() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onViewCreated, so the loader exists by the time it is started here.
        reloadAccounts();
    }

    /**
     * The dialog holds one checkbox at position 0, bound to the store-overview preference: it is
     * read when the group is ready and written back on result.
     */
    private void showSettingsDialog() {
        final Preferences mPref = Preferences.getInstance(getContext());
        DialogFactory.showCheckedGroupDialog(getContext(), R.layout.settings_caldavoverview,
                R.string.fragment_caldavoverview_settings_text, new DialogFactory.CheckedGroupCallback() {
                    @Override
                    public <E extends View & Checkable> void onGroupReady(List<E> views) {
                        ((Checkable) views.get(0)).setChecked(mPref.isStoreOverviewCalDav());
                    }

                    @Override
                    public void onResult(boolean[] selectedPositions) {
                        mPref.setStoreOverviewCalDav(selectedPositions[0]);
                    }

                    @Override
                    public <E extends View & Checkable> void onCheckedChanged2(int pos, List<E> views, boolean isChecked) {

                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super.onDestroyView() runs.
        getContext().unregisterReceiver(statusReceiver);
        super.onDestroyView();
    }

    private void reloadAccounts() {
        // The null check covers calls made before onViewCreated; the isStarted check avoids
        // starting the same task twice.
        if (accountLoader != null && !accountLoader.isStarted()) {
            accountLoader.executeNoArgs();
        }
    }

    /**
     * Runs on the loader's background thread. Legacy accounts are migrated first so they show up
     * in the same pass. Entries follow account order, then calendar order. SneakyThrows lets
     * checked exceptions out undeclared.
     */
    @SneakyThrows
    private List<CalendarJobEntry> loadAccounts() {
        AccountLegacyConverter.migrateLegacyAccounts(caldavManager, getActivity());

        List<CalendarJobEntry> result = new LinkedList<CalendarJobEntry>();
        for (Account account : caldavManager.getAccounts()) {
            for (CalendarInfo info : caldavManager.getCalendarInfos(account)) {
                // The schedule is matched by the calendar's href and full URI; when none exists,
                // mostRecentJob stays null.
                final Schedule schedule = modelStore
                        .getScheduleByAccount(info.getHref(), info.getFullUri());

                Job mostRecentJob = null;
                if (schedule != null) {
                    mostRecentJob = modelStore.getLastJob(schedule.getId());
                }

                // Auto-sync is read per account from the system sync setting for the
                // "com.android.calendar" authority.
                boolean isPeriodic = ContentResolver.getSyncAutomatically(account,
                        "com.android.calendar");


                Interval interval = caldavManager.getInterval(account);
                result.add(new CalendarJobEntry(info, mostRecentJob,
                        account.name, caldavManager.getName(account), isPeriodic,
                        interval.getInterval()));
            }
        }

        return result;

    }

    @Override
    public void onClick(View v) {
        ClickGuard.guard(v);
        if (v == connectButton) {
            getActivityHost().startFragment(CalDavProvidersFragment.class, new Bundle(), 0, true);
        } else if (v == settingsButton) {
            showSettingsDialog();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read from parent.getAdapter() and not from accountAdapter, because adding a
        // footer makes the list wrap its adapter, and position counts against that wrapper.
        CalendarJobEntry entry = (CalendarJobEntry) parent.getAdapter().getItem(position);
        Bundle arguments = OneCalDavFragment.createArguments(entry.getCalendarInfo(), entry.getSortKey());
        getActivityHost().startFragment(updateResult(), arguments, 0, true);
    }

    public Class<? extends OneCalDavFragment> updateResult() {
        return OneCalDavFragment.class;
    }

    @Override
    public void onEdit(CalendarJobEntry jobEntry) {
        Bundle args;
        // A non-null result from TokenSet.parse on the path routes the entry to the OAuth screen.
        if (TokenSet.parse(jobEntry.getCalendarInfo().getPath()) != null) {
            args = GoogleOAuthFragment.createArguments(jobEntry.getCalendarInfo().getEtag(),
                    jobEntry.getCalendarInfo().getHref(),
                    jobEntry.getCalendarInfo().getPath());
            getActivityHost().startFragment(GoogleOAuthFragment.class, args, 0, true);
        } else {

            // The entry's etag, href and path become the account name (the caldav URL key that
            // triggers edit mode), the username and the password of the connect screen.
            args = CalDavConnectFragment.createArguments(jobEntry.getCalendarInfo().getEtag(),
                    jobEntry.getCalendarInfo().getHref(),
                    jobEntry.getCalendarInfo().getPath());

            getActivityHost().startFragment(CalDavConnectFragment.class, args, 0, true);
        }
    }

    @Override
    public void onDelete(final CalendarJobEntry entry) {
        // The dialog names the entry by its sort key. The same key finds the account and
        // identifies the job to remove.
        DialogFactory.showDeleteConfirmDialog(getContext(), entry.getSortKey(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new LoadingTask(CalDavOverviewFragment.this, CalDavOverviewFragment.this.getLoadingPanel()) {
                    @Override
                    protected Object doInBackground(Object arg) {
                        return removeCalendars((Void) arg);
                    }

                    @Override
                    protected void onResult(Object result) {
                        onCalendarsRemoved((Void) result);
                    }

                    protected Void removeCalendars(Void param) {
                        // The account, found by the entry's sort key, is handed an empty calendar
                        // list.
                        caldavManager.resyncCalendars(caldavManager.findAccountByName(entry.getSortKey()), new ArrayList<CalendarInfo>());
                        return null;
                    }

                    protected void onCalendarsRemoved(Void result) {
                        super.onResult(result);
                        // Runs on the result side, after the background work, and only then asks
                        // JobService to remove the CALDAV job keyed by the entry's sort key before
                        // the list is reloaded.
                        JobService.requestRemove("CaldavCreate", getContext2(),
                                new Who(Schedule.TYPE.CALDAV, 0L, entry.getSortKey(),
                                        0L, 0, null, null));

                        reloadAccounts();
                    }
                }.executeNoArgs();
            }
        }, null);
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.fragment_caldavoverview_subtitle);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_caldav_title);
    }

    @Override
    public void refresh() {
        reloadAccounts();
    }

    /**
     * Loads the entries in doInBackground through loadAccounts, then in onResult runs the base
     * handling before replacing the adapter's items.
     */
    private class AccountLoader extends LoadingTask {

        private AccountLoader(Activity activity) {
            super(activity, CalDavOverviewFragment.this.getLoadingPanel());
        }

        @Override
        protected Object doInBackground(Object arg) {
            return loadEntries((Void) arg);
        }

        @Override
        protected void onResult(Object result) {
            showEntries((List<CalendarJobEntry>) result);
        }

        protected List<CalendarJobEntry> loadEntries(Void param) {
            return loadAccounts();
        }

        protected void showEntries(List<CalendarJobEntry> result) {
            super.onResult(result);
            accountAdapter.setItems(result);
        }
    }

    private class SyncStatusReceiver extends BroadcastReceiver {
        /**
         * Set up by ReceiverMatchers.matchAnyS(); handle(intent) decides which broadcasts are
         * processed at all.
         */
        private TaggedSignalReceiver signalHelper = ReceiverMatchers.matchAnyS();

        @Override
        public void onReceive(Context context, Intent intent) {
            if (signalHelper.handle(intent)) {

                SIGNAL signal = signalHelper.getSignal(intent);

                // Chapter signals only adjust the adapter's group entries, keyed by
                // signalHelper.getValue() and the chapter id. A started chapter adds an entry, a
                // finished or failed one removes it, and one without a chapter id is ignored.
                if (signal == SIGNAL.CHAPTER_STARTED || signal == SIGNAL.CHAPTER_FINISHED || signal == SIGNAL.CHAPTER_FAILED) {
                    // chapter notification
                    String chapterId = signalHelper.getChapterId(intent);

                    if (chapterId != null) {
                        if (SIGNAL.CHAPTER_FINISHED.equals(signal)
                                || SIGNAL.CHAPTER_FAILED.equals(signal)) {
                            accountAdapter.removeGroupEntry((String) signalHelper.getValue(),
                                    chapterId);
                        } else {
                            accountAdapter.addGroupEntry((String) signalHelper.getValue(), chapterId);
                        }
                    }
                } else {
                    // Any other handled signal clears all group entries for that value and then
                    // reloads the whole list.
                    accountAdapter.removeGroupEntry((String) signalHelper.getValue(), null);

                    reloadAccounts();
                }
            }
        }
    }
}

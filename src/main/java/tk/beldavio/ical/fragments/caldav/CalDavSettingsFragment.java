/*
 * Collects the sync settings for a CalDAV account and, on confirm, stores the calendar selection
 * and those settings. createArguments supplies all offered calendars, the checked subset and the
 * credentials. onViewCreated looks up an existing account, merges its stored calendars in, and
 * loadSettings fills the widgets. A click waits for the interval widget's confirmation and then
 * runs CalDavSaveTask: loadSplitLists creates or resyncs the account and splits calendar names,
 * and applyResult saves settings, shows dialogs and pops back. The account field is shared by all
 * of these and may stay null until loadSplitLists creates it.
 */
package tk.beldavio.ical.fragments.caldav;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.caldav.ConnectionWrapper;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.services.jobservice.Who;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.ical.views.IntervalWidget;
import tk.beldavio.ical.views.NameView;
import tk.beldavio.ical.views.network.NetworkTypeWidget;
import tk.beldavio.icalimportexport.premium.R;

/**
 *  Lets the user configure the sync settings of a CalDAV account and applies the calendar selection.
 */
public class CalDavSettingsFragment extends CalendarFragment implements View.OnClickListener {
    private static final Logger        log              = LoggerFactory.getLogger("tk.beldavio.ical.CalDavCreateActivity");

    /**
     * All calendars offered to the user; for an existing account this also includes the calendars
     * already stored in it after onViewCreated.
     */
    private List<ConnectionWrapper>    calendars;
    /**
     * The calendars the user checked; each is stored, and any connected calendar missing from here
     * is reported as removed.
     */
    private List<ConnectionWrapper>    checkedCalendars;
    private String                     username;
    private String                     password;
    private String                     calendarUri;
    /**
     * Null when no account matches the URI and user; loadSplitLists sets it on creation, and
     * saveSettings and applyResult rely on it afterwards.
     */
    private Account                    account;

    private AccountHelper              accountManager;
    private CalDavSaveTask             saveTask;

    private HelpCheckBox               forgetCTagBox;

    private HelpCheckBox               allowEmailRemindersBox;

    private IntervalWidget             intervalWidget;

    private NetworkTypeWidget          networkTypeWidget;

    private NameView                   nameView;

    public static Bundle createArguments(String calendarUri, List<ConnectionWrapper> calendars, List<ConnectionWrapper> checkedCalendars, String username,
            String password) {
        Bundle bundle = new Bundle();
        // The lists are copied into new ArrayLists because Bundle needs Serializable values and a
        // plain List need not be one.
        bundle.putSerializable("calendars", Lists.newArrayList(calendars));
        bundle.putSerializable("checkedCalendars", Lists.newArrayList(checkedCalendars));
        bundle.putString("username", username);
        bundle.putString("password", password);
        bundle.putString("calendaruri", calendarUri);
        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_caldavsettings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        accountManager = new AccountHelper(getActivity());
        view.findViewById(R.id.fragment_caldavsettings_create).setOnClickListener(this);
        calendars = (List<ConnectionWrapper>) getArguments().getSerializable("calendars");
        checkedCalendars = (List<ConnectionWrapper>) getArguments().getSerializable("checkedCalendars");
        username = getArguments().getString("username");
        password = getArguments().getString("password");
        calendarUri = getArguments().getString("calendaruri");
        saveTask = new CalDavSaveTask(getActivity(), getLoadingPanel());
        forgetCTagBox = (HelpCheckBox) view.findViewById(R.id.fragment_caldavcreate_forget_ctag);

        allowEmailRemindersBox = (HelpCheckBox) view.findViewById(R.id.fragment_caldavsettings_allow_email_reminders);
        intervalWidget = (IntervalWidget) view.findViewById(R.id.fragment_caldavcreate_interval);
        networkTypeWidget = (NetworkTypeWidget) view.findViewById(R.id.fragment_caldavcreate_network);
        nameView = (NameView) view.findViewById(R.id.view_name);
        log.trace("Calendars got with intent: {}", calendars);
        account = accountManager.findAccount(calendarUri, username);
        // Without an account, the passed calendars are used as they are; with one, they are merged
        // with the account's stored calendar infos.
        calendars = (account == null) ? calendars : ConnectionWrapper.mergeConnections(ConnectionWrapper.wrapAll(accountManager.getCalendarInfos(account)), calendars);
        loadSettings(savedInstanceState);
    }

    private void loadSettings(Bundle savedInstanceState) {
        boolean forgetCTag = false;
        boolean allowEmailReminders = false;
        Interval interval;
        NetworkTypeWidget.NETWORK_TYPE networkType = NetworkTypeWidget.NETWORK_TYPE.ALL;
        List<WlanItem> networkPinning = new ArrayList<WlanItem>();
        String name = null;
        // Saved instance state wins over the account's stored settings, which win over defaults.
        // With neither, only the interval comes from preferences, and the rest stays false, ALL,
        // an empty list and a null name.
        if (savedInstanceState != null) {
            forgetCTag = savedInstanceState.getBoolean("forgetCTag");
            allowEmailReminders = savedInstanceState.getBoolean("allowEmailReminders");
            interval = (Interval) savedInstanceState.getSerializable("interval");
            // The network type is restored from its ordinal, so reordering the enum constants
            // would map saved state to a different type.
            networkType = NetworkTypeWidget.NETWORK_TYPE.values()[savedInstanceState.getInt("networkType")];
            networkPinning = (List<WlanItem>) savedInstanceState.getSerializable("wlanItems");
            name = savedInstanceState.getString("name");
        } else if (account != null) {
            forgetCTag = accountManager.isForgetCTag(account);
            allowEmailReminders = accountManager.isAllowEmailReminders(account);
            interval = accountManager.getInterval(account);
            networkType = accountManager.getNetworkType(account);
            networkPinning = accountManager.getNetworkPinning(account);
            name = accountManager.getName(account);
        } else {
            interval = Preferences.getInstance(getContext()).getCaldavInterval();
        }

        forgetCTagBox.setChecked(forgetCTag);
        allowEmailRemindersBox.setChecked(allowEmailReminders);
        intervalWidget.setInterval(interval, 900000L);
        networkTypeWidget.setNetworkType(networkType, networkPinning);
        nameView.setName(name);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in loadSettings.
        outState.putSerializable("interval", intervalWidget.getInterval());
        outState.putInt("networkType", networkTypeWidget.getNetworkType().ordinal());
        outState.putSerializable("wlanItems", networkTypeWidget.getPinnedNetworks());
        outState.putBoolean("forgetCTag", forgetCTagBox.isChecked());
        outState.putBoolean("allowEmailReminders", allowEmailRemindersBox.isChecked());
        outState.putString("name", nameView.getName());
    }

    @Override
    public void onClick(View view) {
        ClickGuard.guard(view);

        // Saving starts only from the confirm callback, so the task never runs before the interval
        // widget has confirmed.
        intervalWidget.confirm(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startSaveTask();
            }

        });
    }

    /**
     * Runs only from applyResult after something was added or is pending, which means
     * loadSplitLists found or created the account.
     */
    private void saveSettings() {
        Interval interval = intervalWidget.getInterval();

        log.info("Storing settings in account manager. interval: {}, in ms.", interval);
        // Automatic sync is switched on only when the interval has at least one day selected.
        ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, interval.hasAnyDay());

        accountManager.setInterval(account, interval);
        accountManager.setNetworkType(account, networkTypeWidget.getNetworkType());
        accountManager.setNetworkPinning(account, networkTypeWidget.getPinnedNetworks());
        accountManager.setForgetCTag(account, forgetCTagBox.isChecked());
        accountManager.setName(account, nameView.getName());
        // Email reminders are compared with the stored value, so the stored calendars are resynced
        // only when the flag actually changes.
        if (accountManager.isAllowEmailReminders(account) != allowEmailRemindersBox.isChecked()) {
            accountManager.setAllowEmailReminders(account, allowEmailRemindersBox.isChecked());
            accountManager.resyncStoredCalendars(account);
            log.info("Allowing emails changed to: " + allowEmailRemindersBox.isChecked());
        }
        // The interval is also kept in preferences, which loadSettings uses as the default when no
        // account exists yet.
        Preferences.getInstance(getContext()).setCaldavInterval(interval);

        ContentResolver.addPeriodicSync(account, CalendarContract.AUTHORITY, new Bundle(), interval.getIntervalSeconds());
        // Updates the job service entry for this account, if there is one, with the chosen network
        // type and pinned networks.
        JobService.updateWhoIfExists("CaldavCreate", getContext(),
                new Who(Schedule.TYPE.CALDAV, 0L, account.name, 0L, 0, networkTypeWidget.getNetworkType(), networkTypeWidget.getPinnedNetworks()));
    }

    private void startSaveTask() {
        saveTask.executeNoArgs();
    }

    // Stores the checked calendars and returns the names of the added, removed and pending calendars.
    @SneakyThrows
    private List<String>[] loadSplitLists() {
        // Gathers the calendars that are connected now. Every checked one is taken out again
        // below, so the remainder are calendars that lose their connection.
        List<CalendarInfo> connected = new ArrayList<CalendarInfo>();
        for (ConnectionWrapper wrapper : calendars) {
            if (wrapper.isConnected()) {
                connected.add(wrapper.getInfo());
            }
        }
        List<CalendarInfo> checked = new ArrayList<CalendarInfo>();
        // Removal relies on CalendarInfo equality. Example: connected A and B, checked B and C,
        // leaves A in connected, so the removed list is [A].
        for (ConnectionWrapper wrapper : checkedCalendars) {
            connected.remove(wrapper.getInfo());
            checked.add(wrapper.getInfo());
        }

        List<String> removed = new LinkedList<String>();
        List<String> added = new LinkedList<String>();
        List<String> pending = new LinkedList<String>();
        collectNames(removed, connected);

        // With no account and nothing checked, no account is created and the added and pending
        // lists stay empty, which applyResult reports as a deleted account.
        if (account == null) {
            if (checked.size() > 0) {
                account = accountManager.createAccount(calendarUri, username, password, checked);
                collectNames(added, checked);
            }
        } else {
            // resyncCalendars returns the calendars that are newly stored. Removing them from
            // checked leaves the already present ones as pending. In the example above, if C is
            // new, added is [C] and pending is [B].
            List<CalendarInfo> newCalendars = accountManager.resyncCalendars(account, checked);
            for (CalendarInfo info : newCalendars) {
                checked.remove(info);
            }
            collectNames(added, newCalendars);
            collectNames(pending, checked);
        }
        // The order added, removed, pending is the order applyResult reads as indices 0, 1 and 2.
        return new List[] { added, removed, pending };
    }

    private void collectNames(List<String> list, List<CalendarInfo> calendars) {
        for (CalendarInfo info : calendars) {
            list.add(info.getDisplayName());
        }
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.fragment_caldavsettings_subtitle);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_caldav_title);
    };

    /**
     * @return the fragment to return to once the settings are stored.
     */
    public Class<? extends CalDavOverviewFragment> updateResult() {
        return CalDavOverviewFragment.class;
    }

    private void openNextFragment() {
        popBackTo(updateResult());
    }

    /**
     * Its background step runs loadSplitLists, and its result step passes the three name lists to
     * applyResult.
     */
    private class CalDavSaveTask extends LoadingTask {

        @Override
        protected Object doInBackground(Object params) {
            return loadCalendarLists((Void) params);
        }

        @Override
        protected void onResult(Object result) {
            applyResult((List[]) result);
        }

        private CalDavSaveTask(Activity activity, LoadingPanel loadingPanel) {
            super(activity, loadingPanel);
        }

        protected List<String>[] loadCalendarLists(Void params) {
            return loadSplitLists();
        }

        protected void applyResult(final List<String>[] result) {
            super.onResult(result);
            boolean automaticSync;
            // Settings are saved only when calendars were added or remain pending, that is, when
            // an account with selected calendars exists.
            if (result[0].size() > 0 || result[2].size() > 0) {
                saveSettings();
                automaticSync = ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY);
                // If automatic sync is on but the device-wide sync setting is off, the master sync
                // dialog comes first. The update dialog follows on its dismiss, and the return
                // keeps the second update dialog below from also showing.
                if (automaticSync && !ContentResolver.getMasterSyncAutomatically()) {
                    DialogFactory.showMasterSyncDialog(getActivity(), new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            DialogFactory.showCalendarUpdateDialog(account, getActivity(), result[0], result[1], result[2], true, new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    openNextFragment();
                                }
                            });
                        }

                    });
                    return;
                }
            } else {
                automaticSync = ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY);
                log.info("Account was deleted.");
            }

            // Every other path shows one update dialog and pops back to the overview once it is
            // dismissed.
            DialogFactory.showCalendarUpdateDialog(account, getActivity(), result[0], result[1], result[2], automaticSync, new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    openNextFragment();
                }
            });
        }
    }

}

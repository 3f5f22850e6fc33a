/*
 * Lets the user choose which CalDAV calendars of a server to keep connected, then moves on to
 * settings or removes connections. Calendars arrive in the arguments made by createArguments and
 * are merged with those of an existing stored account. They are then sorted and shown with
 * checkboxes, and the checks survive recreation through the saved state. The create button runs
 * confirmSave. Depending on what is checked and which connected calendars would be dropped, it
 * opens CalDavSettingsFragment, returns to CalDavOverviewFragment, or runs CreateTask. CreateTask
 * resyncs the account in the background, reports the changes in a dialog and then pops back.
 */
package tk.beldavio.ical.fragments.caldav;

import android.accounts.Account;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.android.deprecatedutils.views.SectionListView;
import tk.beldavio.ical.adapters.CalDavCalendarAdapter;
import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.caldav.ConnectionWrapper;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.services.jobservice.Who;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.icalimportexport.premium.R;

public class CalDavSyncFragment extends CalendarFragment implements View.OnClickListener {

    public static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.CalDavCreateActivity");

    private SectionListView listView;
    private CalDavCalendarAdapter adapter;
    private List<ConnectionWrapper> connections;
    private AccountHelper accountHelper;

    private String username;
    /**
     * Holds whatever the caller passed as the password; GoogleOAuthFragment passes a serialized
     * token set here.
     */
    private String password;
    private String calendarUri;

    private CreateTask createTask;

    private Account account;

    public static Bundle createArguments(String calendarUri, List<CalendarInfo> connections, String username, String password) {
        Bundle arguments = new Bundle();
        //noinspection unchecked
        arguments.putSerializable("calendars", Lists.newArrayList(connections));
        arguments.putString("username", username);
        arguments.putString("password", password);
        arguments.putString("calendaruri", calendarUri);
        return arguments;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_caldavchoosecalendars, container, false);
    }


    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        accountHelper = new AccountHelper(getActivity());
        listView = (SectionListView) view.findViewById(R.id.fragment_caldavcreate_listview);

        listView.setPinnedHeaderView(LayoutInflater.from(getActivity())
                .inflate(R.layout.list_item_caldavcalendar_header, listView, false));

        listView.addFooterView(LayoutInflater.from(getContext()).inflate(R.layout.view_list_view_actionbutton_footer, listView, false), null, false);

        view.findViewById(R.id.fragment_caldavcreate_create).setOnClickListener(this);

        List<CalendarInfo> calendars = (List<CalendarInfo>) getArguments().getSerializable("calendars");
        connections = ConnectionWrapper.wrapAll(calendars);

        username = getArguments().getString("username");
        password = getArguments().getString("password");
        calendarUri = getArguments().getString("calendaruri");

        createTask = new CreateTask(getActivity(), getLoadingPanel());

        log.trace("Calendars got with intent: {}", connections);

        // For an account that is already stored, its saved calendars are wrapped and merged with
        // the server list, with the existing wrappers passed first.
        account = accountHelper.findAccount(calendarUri, username);
        if (account != null) {
            List<CalendarInfo> calendarInfos = accountHelper.getCalendarInfos(account);
            List<ConnectionWrapper> existingWrappers = ConnectionWrapper.wrapAll(calendarInfos);

            connections = ConnectionWrapper.mergeConnections(existingWrappers, connections);
        }

        // Must run after connections has its final, merged value, because initList sorts it and
        // builds the adapter that onSaveInstanceState and confirmSave use.
        initList(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the adapter's checked set into an ArrayList; initList adds it back when the
        // fragment is recreated.
        outState.putSerializable("checkedCalendars", Lists.newArrayList(adapter.getCheckedConnections()));
    }

    @Override
    public void onClick(View v) {
        ClickGuard.guard(v);
        confirmSave();
    }

    /**
     * A calendar counts as being unconnected when it is connected now but unchecked. If there are
     * none and nothing is checked, a confirm dialog leads back without changes; if there are none
     * and some are checked, settings open. If there are some, the unconnect dialog lists them,
     * then runs CreateTask when nothing is checked or opens settings otherwise. Example: A and B
     * connected, B and C checked; the dialog lists A, and confirming opens settings with B and C.
     */
    private void confirmSave() {
        List<String> unconnectedCalendarNames = new LinkedList<>();
        final Set<ConnectionWrapper> checkedConnections = adapter.getCheckedConnections();
        for (ConnectionWrapper connection : connections) {
            if (connection.isConnected() && !checkedConnections.contains(connection)) {
                unconnectedCalendarNames.add(connection.getInfo().getDisplayName());
            }
        }
        if (unconnectedCalendarNames.size() == 0) {
            if (checkedConnections.size() == 0) {
                DialogFactory.showConfirmDialog(getContext(), R.string.fragment_calcreate_no_calendar_selected_title,
                        R.string.fragment_calcreate_no_calendar_selected_message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                returnToTarget();
                            }
                        }, null);
            } else {
                saveCalendars();
            }
        } else {
            DialogFactory.showUnconnectDialog(getActivity(), unconnectedCalendarNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (checkedConnections.size() == 0) {
                        createTask.executeNoArgs();
                    } else {
                        saveCalendars();
                    }
                }
            });

        }
    }

    private void saveCalendars() {
        // Settings get both the full connection list and the checked subset.
        startFragment(CalDavSettingsFragment.class, CalDavSettingsFragment.createArguments(calendarUri, connections, Lists.newArrayList(adapter.getCheckedConnections()), username, password), 0, true);
    }

    @SneakyThrows
    private List<String>[] collectCalendarLists() {
        List<CalendarInfo> availableCalendars = new ArrayList<>();
        for (ConnectionWrapper connection : connections) {
            if (connection.isConnected()) {
                availableCalendars.add(connection.getInfo());
            }
        }

        // Removing the checked calendars from availableCalendars leaves it holding the connected
        // calendars that are unchecked. For example, with A and B connected and B and C checked,
        // availableCalendars becomes [A] and checkedCalendars becomes [B, C].
        List<CalendarInfo> checkedCalendars = new ArrayList<>();
        for (ConnectionWrapper connection : adapter.getCheckedConnections()) {
            availableCalendars.remove(connection.getInfo());
            checkedCalendars.add(connection.getInfo());
        }

        LinkedList<String> addedCalendars = new LinkedList<>();
        LinkedList<String> selectedCalendars = new LinkedList<>();
        LinkedList<String> removedCalendars = new LinkedList<>();

        // The second returned list holds the names of calendars that were connected and are now
        // unchecked.
        collectNames(selectedCalendars, availableCalendars);
        if (account == null) {
            // With no stored account, an account is created only if something is checked, and
            // every checked calendar is reported as added.
            if (checkedCalendars.size() > 0) {
                account = accountHelper.createAccount(calendarUri, username, password, checkedCalendars);
                collectNames(addedCalendars, checkedCalendars);
            }
        } else {
            // resyncCalendars returns the calendars it newly added. These are taken out of
            // checkedCalendars, and the remainder goes into the third list. In the example, if it
            // returns [C], added is [C] and the third list is [B].
            List<CalendarInfo> newCalendars = accountHelper.resyncCalendars(account, checkedCalendars);
            for (CalendarInfo newCalendar : newCalendars) {
                checkedCalendars.remove(newCalendar);
            }
            collectNames(addedCalendars, newCalendars);
            collectNames(removedCalendars, checkedCalendars);
        }
        // The order is added, unchecked-connected, remaining checked; CreateTask hands them to
        // showCalendarUpdateDialog in this order.
        return new List[]{addedCalendars, selectedCalendars, removedCalendars};
    }

    private void collectNames(List<String> names, List<CalendarInfo> calendars) {
        for (CalendarInfo calendar : calendars) {
            names.add(calendar.getDisplayName());
        }
    }

    public Class<? extends CalDavOverviewFragment> updateResult() {
        return CalDavOverviewFragment.class;
    }

    private void initList(Bundle savedInstanceState) {
        adapter = new CalDavCalendarAdapter(username, getResources());
        // Sorted in place before being handed to the adapter, so the list follows
        // ConnectionWrapper's natural ordering.
        Collections.sort(connections);
        adapter.setItems(connections);
        // Restored checks are added to the adapter's set only after setItems, when recreating from
        // saved state.
        if (savedInstanceState != null) {
            //noinspection unchecked
            adapter.getCheckedConnections().addAll((List<? extends ConnectionWrapper>) savedInstanceState.getSerializable("checkedCalendars"));
        }

        listView.setAdapter(adapter);
    }

    private void returnToTarget() {
        popBackTo(updateResult());
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.fragment_caldavchoosecalendars_subtitle);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_caldav_title);
    }

    /**
     * Run only from the unconnect dialog in confirmSave when nothing is checked, so the account's
     * calendars are resynced to an empty selection.
     */
    private class CreateTask extends LoadingTask<Void, List<String>[]> {

        private CreateTask(Activity activity, LoadingPanel loadingPanel) {
            super(activity, loadingPanel);
        }

        @Override
        protected List<String>[] doInBackground(Void data) {
            return collectCalendarLists();
        }

        @Override
        protected void onResult(List<String>[] result) {
            super.onResult(result);
            log.info("Account was deleted.");

            // Removes the scheduled CALDAV job tied to this account's name.
            JobService.requestRemove("CaldavCreate", getContext2(), new Who(Schedule.TYPE.CALDAV, 0L, account.name, 0L, 0, null, null));

            // The three name lists are passed in the order collectCalendarLists built them;
            // closing the dialog pops back to the overview.
            DialogFactory.showCalendarUpdateDialog(account, getActivity(), result[0], result[1], result[2], false, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    returnToTarget();
                }
            });
        }
    }
}

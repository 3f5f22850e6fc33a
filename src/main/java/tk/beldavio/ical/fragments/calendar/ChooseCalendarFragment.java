/*
 * Lets the user pick, create, edit or delete a device calendar and pass the choice back to the
 * host. In root mode the continue button stores the selected calendar id in Preferences as the
 * active calendar and the screen stays open; otherwise it sets the top and base calendars and
 * finishes. While the view exists it may hold the host's sync lock, which is acquired in
 * onViewCreated and released at most once by releaseSyncLock on the way out. Create and edit open
 * CreateCalendarFragment with request code 1, and onActivityResult selects the calendar whose "id"
 * comes back. Delete runs CalendarDeleteTask and then clears the preference and top/base
 * references to the removed calendar.
 */
package tk.beldavio.ical.fragments.calendar;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.BaseActivity2;
import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.fragments.ContentCallback;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._import.tag.TagHandler;
import tk.beldavio.ical.tasks.CalendarDeleteTask;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.calendar.CalendarManager;
import tk.beldavio.ical.tools.provider.ProviderAccessor;
import tk.beldavio.ical.views.CalendarView;
import tk.beldavio.icalimportexport.premium.R;

public class ChooseCalendarFragment extends CalendarFragment implements View.OnClickListener,
        ContentCallback,
        CalendarManager.CalendarsListener,
        CalendarView.OnCalendarChangedListener {
    /**
     * Read from the "root" argument; it decides whether continue activates a calendar and stays,
     * or returns the calendar to the caller and finishes.
     */
    private boolean isRoot;
    private final static Logger LOG = LoggerFactory.getLogger(ChooseCalendarFragment.class.getName());
    private CalendarView calendarView;
    private Button continueButton;
    /**
     * True only while this fragment holds an acquire on the host's sync lock, so releaseSyncLock
     * releases once per acquire even though several exit paths call it.
     */
    private boolean hasSyncPending = false;
    private Preferences settings;
    private View deleteContainer;
    private View deleteButton;
    private View createView;
    private View editContainer;
    private View editButton;

    /**
     * Builds the arguments read in onViewCreated: the "root" flag plus whatever calendarArgs adds
     * for the current calendar.
     */
    public static Bundle createArguments(boolean isRoot, AndroidCalendar currentCalendar) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("root", isRoot);
        bundle.putAll(calendarArgs(currentCalendar));
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = Preferences.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_calendar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isRoot = getArguments().getBoolean("root");
        calendarView = (CalendarView) view.findViewById(R.id.fragment_choose_calendar_calendar_view);
        createView = view.findViewById(R.id.fragment_choose_calendar_create);
        editContainer = view.findViewById(R.id.fragment_choose_calendar_edit_container);
        editButton = view.findViewById(R.id.fragment_choose_calendar_edit);
        deleteContainer = view.findViewById(R.id.fragment_choose_calendar_delete_container);
        deleteButton = view.findViewById(R.id.fragment_choose_calendar_delete);
        continueButton = (Button) view.findViewById(R.id.activity_choose_calendar_continue);

        continueButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        createView.setOnClickListener(this);
        editButton.setOnClickListener(this);
        AndroidCalendar currentCalendar = null;
        // After recreation the saved selection wins, and a missing key keeps null instead of
        // falling back to the top calendar, so a cleared selection survives rotation; only a fresh
        // start uses getTopCalendar.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("currentCalendar")) {
                currentCalendar = (AndroidCalendar) savedInstanceState.getSerializable("currentCalendar");
            }

        } else {
            currentCalendar = getTopCalendar();
        }
        calendarView.setPreventEdit(true);
        calendarView.setCanAcceptNull(true);
        calendarView.setDisplayType(CalendarView.DISPLAY_TYPE.FULL);
        calendarView.setOnCalendarChangedListener(this);
        calendarView.setCalendar(currentCalendar);

        // Edit and delete make sense only with a selected calendar; both branches also recompute
        // the continue button.
        if (currentCalendar == null) {
            hideEditControls();
        } else {
            showEditControls();
        }

        // The lock is acquired only when the host has it enabled, and hasSyncPending records that
        // so every exit path can release it.
        if (getActivityHost().getSyncLock().isEnabled()) {
            hasSyncPending = true;
            getActivityHost().getSyncLock().acquire();
        }
        continueButton.setText(isRoot ? R.string.fragment_choose_calendar_set_active : R.string.fragment_choose_calendar_use);
    }

    private void hideEditControls() {
        editContainer.setVisibility(View.GONE);
        deleteContainer.setVisibility(View.GONE);
        updateContinueButton();
    }

    /**
     * Shows edit, then decides delete and continue visibility from the current selection and the
     * top calendar.
     */
    private void showEditControls() {
        editContainer.setVisibility(View.VISIBLE);
        updateResult();
        updateContinueButton();
    }

    /**
     * Delete is hidden only in non-root mode when the selection is the current top calendar, for
     * example top id 4 and selected id 4. Any other id, no top calendar, or root mode shows it. A
     * calendar must be selected whenever the id comparison is reached.
     */
    private void updateResult() {
        AndroidCalendar topCalendar = getTopCalendar();
        if (isRoot || topCalendar == null || topCalendar.getId() != calendarView.getCalendar().getId()) {
            deleteContainer.setVisibility(View.VISIBLE);
        } else {
            deleteContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a non-null selection is saved, which matches the containsKey check in
        // onViewCreated.
        if (calendarView.getCalendar() != null) {
            outState.putSerializable("currentCalendar", calendarView.getCalendar());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While resumed, the host is removed from its own lifecycle tracker and this fragment is
        // registered with the activity tools; onPause reverses both, so the two methods must stay
        // paired.
        setListening(false);
        getActivityTools().addListener(this);
    }

    @Override
    public void onPause() {
        setListening(true);
        getActivityTools().removeListener(this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Covers leaving by back navigation or destruction, where no click has released the lock.
        releaseSyncLock();
        super.onDestroyView();
    }


    /**
     * Re-checks the selection against a newly delivered calendar list; if the selected id is no
     * longer in it, the edit controls are hidden.
     */
    @Override
    public void onCalendarsAvailable(List<AndroidCalendar> calendars) {
        AndroidCalendar calendar = calendarView.getCalendar();
        if (calendar == null
                || CalendarTools.findCalendarById(calendar.getId(), calendars) == null) {
            hideEditControls();
        } else {
            showEditControls();
        }
    }

    /**
     * Runs when the user picks a calendar in calendarView and refreshes edit, delete and continue
     * for it.
     */
    @Override
    public void calendarLabel(AndroidCalendar selectedCalendar) {
        showEditControls();
    }

    @Override
    public void onSelectionCancelled() {

    }

    /**
     * true adds the host back as a listener of its own lifecycle tracker and false removes it;
     * nothing happens when the host or tracker is null.
     */
    private void setListening(boolean listening) {
        BaseActivity2 activityHost = getActivityHost();
        if (activityHost != null && activityHost.getLifecycleTracker() != null) {
            if (listening) {
                activityHost.getLifecycleTracker().addListener(activityHost);
            } else {
                activityHost.getLifecycleTracker().removeListener(activityHost);
            }
        }
    }

    /**
     * Non-root: shown whenever a calendar is selected. Root: shown when a calendar is selected and
     * there is no top calendar or the ids differ, e.g. top id 5 with selected id 5 hides it and
     * selected id 7 shows it.
     */
    private void updateContinueButton() {
        AndroidCalendar calendar = calendarView.getCalendar();
        AndroidCalendar topCalendar = getTopCalendar();
        if (!isRoot) {
            continueButton.setVisibility(calendar == null ? View.GONE : View.VISIBLE);
        } else if (calendar != null && (topCalendar == null || calendar.getId() != topCalendar.getId())) {
            continueButton.setVisibility(View.VISIBLE);
        } else {
            continueButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        ClickGuard.guard(v);
        if (v == continueButton) {
            AndroidCalendar calendar = calendarView.getCalendar();
            LOG.info("Selecting calendar, isRoot: {}, calendar: {}", isRoot, calendar != null ? calendar.getId() : "null");
            // Top and base are set in both modes. Root mode then saves the id and recomputes the
            // button, which hides it because the selection now equals the top calendar.
            setTopCalendar(calendar);
            setBaseCalendar(calendar);
            if (isRoot) {
                if (calendar != null) {
                    settings.setCalendarId(calendar.getId());
                }
                updateContinueButton();
            } else {
                // The lock is released before leaving; the flag keeps the later onDestroyView from
                // releasing it again.
                releaseSyncLock();
                finishFragment();
            }
        } else if (v == deleteButton) {
            showImportDialog();
        } else if (v == createView) {
            // Request code 1 ties the create and edit screens to the reqCode == 1 branch of
            // onActivityResult.
            releaseSyncLock();
            getActivityHost().startFragment(CreateCalendarFragment.class, new Bundle(), 1, true);
        } else if (v == editButton) {
            releaseSyncLock();
            getActivityHost().startFragment(CreateCalendarFragment.class, CreateCalendarFragment.createEditArguments(calendarView.getCalendar()), 1, true);
        }
    }

    private void releaseSyncLock() {
        if (hasSyncPending) {
            getActivityHost().getSyncLock().release();
            hasSyncPending = false;
        }
    }

    @Override
    public void onActivityResult(final int reqCode, int resultCode, final Intent data) {
        // CreateCalendarFragment returns RESULT_OK with the calendar id in "id". Calendars are
        // requested again so the lookup sees the newly inserted or edited row. A missing extra
        // reads as 0, and an id that is not found leaves the selection unchanged.
        if (reqCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                getActivityTools().requestCalendars(new CalendarManager.CalendarsListener() {
                    @Override
                    public void onCalendarsAvailable(List<AndroidCalendar> calendars) {
                        AndroidCalendar calendar = CalendarTools.findCalendarById(data.getLongExtra("id", 0), calendars);
                        if (calendar != null) {
                            calendarView.setCalendar(calendar);
                            showEditControls();
                        }
                    }
                });
            }
        } else if (reqCode == 123) {
            // Request code 123 delivers an empty result to this fragment's own caller, whatever
            // resultCode is.
            deliverResult((Intent) null);
        } else {
            super.onActivityResult(reqCode, resultCode, data);
        }
    }

    /**
     * Offers deletion of the selected calendar. The TagHandler is built for that calendar before
     * the dialog opens, and its onStart runs only after the delete task succeeds.
     */
    private void showImportDialog() {
        final AndroidCalendar calendar = calendarView.getCalendar();

        final TagHandler tagHandler = TagHandler.create(null, calendar, ProviderAccessor.forResolver(getContext().getContentResolver()), getContext());

        DialogFactory.showDeleteChoiceDialog(getActivity(), 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new CalendarDeleteTask(getActivity(), getLoadingPanel()) {

                    @Override
                    protected void onPostExecute(Integer result) {
                        super.onPostExecute(result);
                        // The follow-up runs only when the task reports a positive count; 0 leaves
                        // preferences and references untouched.
                        if (result > 0) {
                            tagHandler.onStart();
                            onCalendarDeleted(calendar);
                        }
                    }

                }.execute(calendar);
            }
        }, calendar.getDisplayName());
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_choosecalendar_title);
    }

    /**
     * Resets the active calendar id to 0 and turns off one-click import, with an info dialog, if
     * either pointed at the deleted calendar, then nulls matching top and base references. If only
     * the base was cleared it falls back to the top, e.g. top 3 and base 8 with calendar 8 deleted
     * leaves base 3.
     */
    private void onCalendarDeleted(AndroidCalendar calendar) {
        // deactivate if no longer available
        if (calendar.getId() == settings.getCalendarId()) {
            settings.setCalendarId(0);
        }
        if (calendar.getId() == settings.getOneClickCalendar()) {
            DialogFactory.showInfoDialog(getString(R.string.fragment_choose_calendar_one_click_deactivate), getContext());
            settings.setOneClickImport(false);
        }
        AndroidCalendar baseCalendar = getBaseCalendar();
        AndroidCalendar topCalendar = getTopCalendar();
        if (topCalendar != null && topCalendar.getId() == calendar.getId()) {
            setTopCalendar((AndroidCalendar) null);
        }
        if (baseCalendar != null && calendar.getId() == baseCalendar.getId()) {
            setBaseCalendar((AndroidCalendar) null);
        }
        if (this.getBaseCalendar() == null && getTopCalendar() != null) {
            setBaseCalendar(this.getTopCalendar());
        }
    }

}

/*
 * Abstract base for the app's calendar screens. It carries a base calendar, a top calendar, an
 * inSchedule flag and a request code through argument and saved-state bundles, and hands results
 * back to the hosting StartActivity. onCreate reads those keys from saved state or from the
 * arguments, and onSaveInstanceState writes them back under the same keys through putInSchedule
 * and putCalendars. When a subclass's requiresLicense returns true, onViewCreated starts a
 * LicensedTask whose result may show a license or premium dialog before it reaches
 * onLicenseResult. deliverResult, closeWithResult and popBackTo leave the screen and call the
 * activity's onActivityResult with requestCode, resultCode and the calendars.
 */
package tk.beldavio.ical.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.deprecatedutils.tasks.FragmentChecker;
import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.BaseActivity2;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.licensing.LicenseInfo;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tasks.LicensedTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.calendar.CalendarManager;
import tk.beldavio.icalimportexport.premium.R;

public abstract class CalendarFragment extends Fragment {
    private static final Logger LOG = LoggerFactory.getLogger(CalendarFragment.class);
    private AndroidCalendar baseCalendar;
    /**
     * A null value means the base calendar stands in, because getTopCalendar falls back to
     * baseCalendar.
     */
    private AndroidCalendar topCalendar;
    private LoadingPanel loadingPanel;
    private boolean inSchedule;
    /**
     * Read from the "requestCode" key in onCreate and passed back with every result sent to
     * StartActivity.onActivityResult.
     */
    private int requestCode;
    /**
     * Stays RESULT_OK unless setResultCode or closeWithResult(true) changes it. It is not written
     * in onSaveInstanceState, so a recreated fragment starts at RESULT_OK again.
     */
    private int resultCode = Activity.RESULT_OK;

    /**
     * Constructs calendar args
     *
     * @deprecated calls {@link #calendarArgsInSchedule(AndroidCalendar, boolean)}
     */
    @Deprecated
    public static Bundle calendarArgs(AndroidCalendar baseCalendar) {
        return calendarArgsInSchedule(baseCalendar, false);
    }

    /**
     * Stores the calendar under "calendar". onCreate(Bundle) reads only "baseCalendar" and "topCalendar",
     * so this key is not restored as either one.
     */
    @Deprecated
    public static Bundle calendarArgsInSchedule(AndroidCalendar baseCalendar, boolean inSchedule) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("calendar", baseCalendar);
        bundle.putBoolean("inSchedule", inSchedule);
        return bundle;
    }

    /**
     * Builds a new bundle holding only the inSchedule flag, which onCreate reads back for
     * isInSchedule().
     */
    public static Bundle scheduleArgs(boolean inSchedule) {
        Bundle bundle = new Bundle();
        putInSchedule(bundle, inSchedule);
        return bundle;
    }

    public static Bundle putInSchedule(Bundle bundle, boolean inSchedule) {
        bundle.putBoolean("inSchedule", inSchedule);
        return bundle;
    }

    /**
     * Writes both calendars under the keys onCreate reads and returns the same bundle so calls can
     * be chained. The callers in this class pass getTopCalendar(), so the stored top calendar is
     * the base one whenever no top calendar is set.
     */
    public static Bundle putCalendars(Bundle bundle, AndroidCalendar baseCalendar, AndroidCalendar topCalendar) {
        bundle.putSerializable("topCalendar", topCalendar);
        putBaseCalendar(bundle, baseCalendar);
        return bundle;
    }

    public static Bundle putBaseCalendar(Bundle bundle, AndroidCalendar calendar) {
        bundle.putSerializable("baseCalendar", calendar);
        return bundle;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Strips the filter and favorites items from the menu that was built before this call;
        // removeItem does nothing for an id that is not in the menu.
        int idsToRemove[] = {R.id.menu_filter, R.id.menu_favorites_favorites};
        for (int id : idsToRemove) {
            menu.removeItem(id);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu is never called for the fragment, and the item
        // removal above would not happen.
        setHasOptionsMenu(true);
        LOG.debug("Fragment created: {}/{}", this.getClass().getName(), new Integer(hashCode()));
        Bundle bundle;
        // A saved state replaces getArguments() as a whole and the two are not merged. Missing keys give null
        // calendars, requestCode 0 and inSchedule false.
        if (savedInstanceState == null) {
            bundle = getArguments();
        } else
            bundle = savedInstanceState;
        if (bundle != null) {
            setBaseCalendar((AndroidCalendar) bundle.getSerializable("baseCalendar"));
            setTopCalendar((AndroidCalendar) bundle.getSerializable("topCalendar"));
            requestCode = bundle.getInt("requestCode", 0);
            inSchedule = bundle.getBoolean("inSchedule");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys that onCreate reads, so a recreated fragment gets back its flag, its
        // calendars and its request code.
        putInSchedule(outState, inSchedule);
        // Because getTopCalendar() falls back to the base calendar, topCalendar is non-null after
        // a restore whenever a base calendar existed.
        putCalendars(outState, getBaseCalendar(), getTopCalendar());
        outState.putInt("requestCode", requestCode);

        super.onSaveInstanceState(outState);
    }

    public boolean isInSchedule() {
        return inSchedule;
    }

    public AndroidCalendar getBaseCalendar() {
        LOG.debug("Getting basecalendar in [{}]: t[{}], b[{}]", this.getClass().getSimpleName(), calendarLabel(topCalendar), calendarLabel(baseCalendar));
        return baseCalendar;
    }

    public void setBaseCalendar(AndroidCalendar calendar) {
        LOG.debug("Setting basecalendar in [{}]: {}", this.getClass().getSimpleName(), calendarLabel(calendar));
        this.baseCalendar = calendar;
    }

    private String calendarLabel(AndroidCalendar calendar) {
        return calendar == null ? null : calendar.getAccountName() + " " + calendar.getDisplayName();
    }

    public AndroidCalendar getTopCalendar() {
        LOG.debug("Getting topcalendar in [{}]: t[{}], b[{}]", this.getClass().getSimpleName(), calendarLabel(topCalendar), calendarLabel(baseCalendar));
        // Example: with top null and base X the result is X; with both null the result is null.
        return topCalendar != null ? topCalendar : baseCalendar;
    }

    /**
     * Also notifies a BaseActivity2 host through updateSelections with the effective top calendar,
     * which is the base calendar when the argument is null. onCreate calls this method too, so
     * restoring state notifies the host as well.
     */
    public void setTopCalendar(AndroidCalendar calendar) {
        LOG.debug("Setting topcalendar in [{}]: {}", this.getClass().getSimpleName(), calendarLabel(calendar));
        topCalendar = calendar;
        if (getActivity() instanceof BaseActivity2) {
            ((BaseActivity2) getActivity()).updateSelections(getTopCalendar(), this);
        }
    }

    public void updateActionBar() {
        // Throws ClassCastException if getActivity() is not an android.support.v7.app.AppCompatActivity.
        android.support.v7.app.ActionBar ab = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        // A host without a support action bar keeps its current title and subtitle.
        if (ab != null) {
            ab.setTitle(getTitle());
            ab.setSubtitle(getSubtitle());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.debug("Fragment destroyed: {}/{}", this.getClass().getName(), new Integer(hashCode()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The opaque background, together with the empty click listener below, keeps what lies
        // under this view from showing or receiving taps.
        view.setBackgroundColor(Color.WHITE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Click through the fragment is not allowed
            }
        });

        // Initializing loading panel
        loadingPanel = (LoadingPanel) view.findViewById(R.id.loadingpanel);
        // Layouts name the panel either loadingpanel or loading. If neither id exists,
        // loadingPanel stays null and the license task receives null.
        if (loadingPanel == null) {
            loadingPanel = (LoadingPanel) view.findViewById(R.id.loading);
        }

        // A subclass that requires a license must be hosted by a BaseActivity2, or the cast below
        // throws.
        if (requiresLicense()) {
            // Check license
            final BaseActivity2 activity = (BaseActivity2) getActivity();
            new LicensedTask(this, loadingPanel) {
                @Override
                protected void onResult(Pair<LicenseController.LICENSE, LicenseInfo> object) {
                    handleLicenseResult((Pair<LicenseController.LICENSE, LicenseInfo>) object);
                }

                // Lets the base LicensedTask handle the result first. It then shows a license
                // error dialog for the two premium failures and the free license error, or a
                // premium offer for the free and trial states. Every outcome is then forwarded to
                // onLicenseResult.
                protected void handleLicenseResult(Pair<LicenseController.LICENSE, LicenseInfo> result) {
                    super.onResult(result);
                    if (result.first == LicenseController.LICENSE.PREMIUM_LICENSE_ERROR ||
                            result.first == LicenseController.LICENSE.PREMIUM_UNLICENSED || result.first == LicenseController.LICENSE.FREE_LICENSE_ERROR) {
                        LOG.error("License error: {}", result.first);
                        DialogFactory
                                .showLicenseErrorDialog(activity, result.first, null);
                    } else if (result.first == LicenseController.LICENSE.FREE_TRIAL || result.first == LicenseController.LICENSE.FREE) {
                        DialogFactory.showPremiumDialog(activity, result.second, activity.promptRatingOrExit());
                    }
                    CalendarFragment.this.onLicenseResult(result.first);
                }


            }.start2();
        }
    }


    /**
     * Overload to get notified when a license response was arrived.
     */
    protected void onLicenseResult(LicenseController.LICENSE result) {

    }

    /**
     * Returns true if the fragment requires a license to run.
     */
    protected boolean requiresLicense() {
        return false;
    }

    public LoadingPanel getLoadingPanel() {
        return loadingPanel;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    protected CalendarManager getActivityTools() {
        return getActivityHost().getLifecycleTracker();
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void deliverResult(Intent data) {
        // The host is read before the pop, because after removal getActivity() can return null.
        // The cast throws if the host is not a StartActivity.
        StartActivity activity = (StartActivity) getActivityHost();

        // Close fragment and send result to activity
        try {
            // If popping throws, the fragment is removed with a plain committed transaction
            // instead.
            getFragmentManager().popBackStackImmediate();
        } catch (Exception e) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(this);
            fragmentTransaction.commit();
        }
        Bundle stateToPass;
        // The extras are copied into a new bundle and merged back by putExtras, so existing extras
        // stay and the added keys overwrite any same-named ones.
        if (data.getExtras() != null)
            stateToPass = new Bundle(data.getExtras());
        else
            stateToPass = new Bundle();
        stateToPass.putBoolean("resultFromFragment", true);
        putCalendars(stateToPass, getBaseCalendar(), getTopCalendar());

        data.putExtras(stateToPass);
        activity.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With canceled set to true, resultCode becomes RESULT_CANCELED before delivery. With false,
     * it keeps whatever code was set, RESULT_OK by default. The intent carries only the extras
     * that deliverResult adds.
     */
    public void closeWithResult(boolean canceled) {
        if (canceled) {
            setResultCode(Activity.RESULT_CANCELED);
        }
        deliverResult(new Intent());
    }

    public void finishFragment() {
        closeWithResult(false);
    }

    protected BaseActivity2 getActivityHost() {
        return (BaseActivity2) getActivity();
    }

    public boolean isDisabled() {
        return !new FragmentChecker(this).isAlive();
    }

    /**
     * Scans the back stack from the newest entry down for an entry named exactly
     * stopFragment.getName(). Example: with entries named A, B and C, passing B pops only C and
     * keeps B on top.
     */
    protected void popBackTo(Class<? extends Fragment> stopFragment) {
        String name = stopFragment.getName();
        boolean found = false;

        int backStackEntryIndex = getFragmentManager().getBackStackEntryCount() - 1;
        while (backStackEntryIndex >= 0) {
            if (TextUtils.equals(name, getFragmentManager().getBackStackEntryAt(backStackEntryIndex).getName())) {
                found = true;
                break;
            }
            backStackEntryIndex--;
        }

        // Check if we found the destination, otherwise just walk up to the root.
        if (found) {
            // Flag 0 pops the entries above the named one and keeps that entry itself.
            getFragmentManager().popBackStack(name, 0);
        } else {
            // We found no destination fragment, so go to the root (inclusive pop)
            getFragmentManager().popBackStack(0, 1);
        }

        // popBackStack only enqueues the pop, so this result reaches the activity before the
        // fragments are actually removed.
        updateResult();
    }

    /**
     * Skips delivery when the fragment has no host. The intent holds only the two calendars and no
     * resultFromFragment marker.
     */
    private void updateResult() {
        StartActivity activity = (StartActivity) getActivityHost();
        if (activity != null)
            activity.onActivityResult(requestCode, resultCode, createResultIntent());
    }

    private Intent createResultIntent() {
        Intent result = new Intent();
        Bundle stateToPass = new Bundle();
        putCalendars(stateToPass, getBaseCalendar(), getTopCalendar());
        result.putExtras(stateToPass);
        return result;
    }

    protected void startFragment(Class<? extends Fragment> cls, Bundle args, int requestCode, boolean addToBackstack) {
        getActivityHost().startFragment(cls, args, requestCode, addToBackstack);
    }

    public void openFragment(Class<? extends Fragment> cls, Bundle args, int requestCode, boolean addToBackstack) {
        getActivityHost().startFragmentWithCalendarCheck(cls, args, requestCode, addToBackstack, true);
    }

    protected abstract String getTitle();

    protected abstract String getSubtitle();

    /**
     * Here it only logs; subclasses override it to reload their content and call super.
     */
    public void refresh() {
        LOG.debug("Refreshing: [{}]", this.getClass().getSimpleName());
    }

    public void onRefreshDone() {
    }
}

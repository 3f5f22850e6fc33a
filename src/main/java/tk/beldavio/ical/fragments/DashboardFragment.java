/*
 * Home screen of the app. It inflates an outer layout, fills its container with a portrait or
 * landscape button layout chosen by the current orientation, and routes each button's click to a
 * screen opened through CalendarFragment.startFragment. The fragment itself is the single click
 * listener for all buttons. The security button's icon mirrors the EncryptionManager state and is
 * refreshed on resume and on refresh(). onConfigurationChanged rebuilds the button layout so that
 * the listeners are attached to the new views.
 */
package tk.beldavio.ical.fragments;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tk.beldavio.ical.BaseActivity2;
import tk.beldavio.ical.fragments.calendar.ChooseCalendarFragment;
import tk.beldavio.ical.fragments.caldav.CalDavOverviewFragment;
import tk.beldavio.ical.fragments.extras.ExtrasFragment;
import tk.beldavio.ical.fragments.extras.TransferFragment;
import tk.beldavio.ical.fragments.schedule.ExportScheduleFragment;
import tk.beldavio.ical.fragments.schedule.ImportScheduleFragment;
import tk.beldavio.ical.fragments.schedule.ScheduleTransferFragment;
import tk.beldavio.ical.fragments.settings.EncryptionFragment;
import tk.beldavio.ical.fragments.settings.SettingsFragment;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.SupportEmailSender;
import tk.beldavio.ical.tools.checks.EncryptionManager;
import tk.beldavio.icalimportexport.premium.R;

public class DashboardFragment extends CalendarFragment implements View.OnClickListener {

    private FloatingActionButton securityButton;
    /**
     * Holds the orientation-specific button layout; setupButtons empties and refills it.
     */
    private ViewGroup container;

    @Override
    protected String getTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getSubtitle() {
        // updateActionBar passes this null to setSubtitle, which clears any subtitle left by the
        // previous screen.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be assigned before setupButtons runs, because the buttons are inflated into it.
        this.container = (ViewGroup) view.findViewById(R.id.fragment_dashboard_container);

        securityButton = (FloatingActionButton) view.findViewById(R.id.fragment_dashboard_security);
        // The security button lives in the outer layout, not in container, so it survives each
        // button rebuild with its listener.
        securityButton.setOnClickListener(this);

        setupButtons();
    }

    private int getDashboardLayout() {
        // Any orientation other than portrait, including an undefined one, gets the landscape
        // layout.
        return getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? R.layout.fragment_dashboard_portrait : R.layout.fragment_dashboard_landscape;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The icon is refreshed on every onResume() call, after super has updated the action bar.
        updateSecurityButton();
    }

    private void updateSecurityButton() {
        EncryptionManager encryptionManager = EncryptionManager.obtain(getActivity());
        // securityButton is still null if onResume() runs before onViewCreated.
        if (securityButton != null) {
            // The key error is checked first, so a broken key shows the broken icon even when
            // encryption is enabled.
            if (encryptionManager.hasKeyError()) {
                securityButton.setImageResource(R.drawable.encryption_broken);
            } else if (encryptionManager.isEnabled()) {
                securityButton.setImageResource(R.drawable.ic_lock_outline_white_24dp);
            } else {
                securityButton.setImageResource(R.drawable.ic_lock_open_white_24dp);
            }
        }
    }

    private void setupButtons() {
        // findViewById on container searches only the freshly inflated button layout and its
        // children.
        View view = container;
        // Clearing first keeps a second call, after a configuration change, from stacking two
        // layouts.
        container.removeAllViews();

        // Passing a root without an attach flag attaches the inflated layout to container.
        LayoutInflater.from(getContext()).inflate(getDashboardLayout(), container);

        view.findViewById(R.id.fragment_dashboard_import)
                .setOnClickListener(this);
        view.findViewById(R.id.fragment_dashboard_export)
                .setOnClickListener(this);
        view.findViewById(R.id.fragment_dashboard_transfer)
                .setOnClickListener(this);
        view.findViewById(R.id.fragment_dashboard_settings)
                .setOnClickListener(this);
        view.findViewById(R.id.fragment_dashboard_more)
                .setOnClickListener(this);
        view.findViewById(R.id.fragment_dashboard_edit_calendar)
                .setOnClickListener(this);

        view.findViewById(R.id.fragment_dashboard_planned_import)
                .setOnClickListener(this);
        view.findViewById(R.id.fragment_dashboard_planned_export)
                .setOnClickListener(this);
        view.findViewById(R.id.fragment_dashboard_planned_transfer)
                .setOnClickListener(this);
        // On ICE_CREAM_SANDWICH and older, the CalDAV button is hidden but still takes up its
        // space, and it gets no listener.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            view.findViewById(R.id.fragment_dashboard_caldav)
                    .setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.fragment_dashboard_caldav)
                    .setOnClickListener(this);
        }
        view.findViewById(R.id.fragment_dashboard_extras).setOnClickListener(this);
        view.findViewById(R.id.fragment_dashboard_support).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ClickGuard.guard(v);
        switch (v.getId()) {
            case R.id.fragment_dashboard_security:
                startFragment(EncryptionFragment.class, new Bundle(), 0, true);
                break;
            case R.id.fragment_dashboard_import:
                // Import and export open as root screens outside a schedule, with the current top
                // calendar. ExportFragment in that mode runs the export itself after its calendar
                // check instead of returning a result.
                Bundle args = InputFragment.buildArguments(true, getTopCalendar(), false, null);
                startFragment(InputFragment.class, args, 0, true);
                break;
            case R.id.fragment_dashboard_export:
                Bundle exportArgs = ExportFragment.createExportArgs(true, getTopCalendar(), false, null, null);
                startFragment(ExportFragment.class, exportArgs, 0, true);
                break;
            case R.id.fragment_dashboard_transfer:
                startFragment(TransferFragment.class, new Bundle(), 0, true);
                break;
            case R.id.fragment_dashboard_more:
                // Opens the action bar's overflow menu; nothing happens when there is no host or
                // no support action bar.
                BaseActivity2 activity = getActivityHost();
                if (activity != null) {
                    android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.openOptionsMenu();
                    }
                }
                break;
            case R.id.fragment_dashboard_edit_calendar:
                // The calendar chooser is the only target given a non-zero request code, 400.
                startFragment(ChooseCalendarFragment.class, ChooseCalendarFragment.createArguments(true, null), 400, true);
                break;
            case R.id.fragment_dashboard_settings:
                startFragment(SettingsFragment.class, new Bundle(), 0, true);
                break;
            case R.id.fragment_dashboard_planned_import:
                startFragment(ImportScheduleFragment.class, new Bundle(), 0, true);
                break;
            case R.id.fragment_dashboard_planned_export:
                startFragment(ExportScheduleFragment.class, new Bundle(), 0, true);
                break;
            case R.id.fragment_dashboard_caldav:
                startFragment(CalDavOverviewFragment.class, new Bundle(), 0, true);
                break;
            case R.id.fragment_dashboard_planned_transfer:
                startFragment(ScheduleTransferFragment.class, new Bundle(), 0, true);
                break;
            case R.id.fragment_dashboard_extras:
                startFragment(ExtrasFragment.class, new Bundle(), 0, true);
                break;
            case R.id.fragment_dashboard_support:
                DialogFactory.showSupportDialog(getActivity(), new SupportEmailSender(getActivity(), "support"), null);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupButtons();
    }

    @Override
    public void refresh() {
        super.refresh();
        updateSecurityButton();
    }
}

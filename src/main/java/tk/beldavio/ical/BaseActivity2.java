/*
 * Hosts the app's screens as fragments under a navigation drawer, switching between them through
 * one shared content container. Drawer items, the header and the separate settings icon go to
 * navigateToItem, which posts startFragment after 250 ms. The fragment is then either opened by
 * showFragment or parked as pending until a calendar is chosen. Back-stack changes, resume and
 * calendar-list updates all go through refreshCurrentFragment. That method keeps the drawer's
 * checked item, the toolbar indicator and the visible fragment's calendars in step. Subclasses
 * must call setContentView with a layout holding the drawer views before any navigation.
 */
package tk.beldavio.ical;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.fragments.ContentCallback;
import tk.beldavio.ical.fragments.DashboardFragment;
import tk.beldavio.ical.fragments.ExportFragment;
import tk.beldavio.ical.fragments.InputFragment;
import tk.beldavio.ical.fragments.calendar.ChooseCalendarFragment;
import tk.beldavio.ical.fragments.caldav.CalDavOverviewFragment;
import tk.beldavio.ical.fragments.extras.ExtrasFragment;
import tk.beldavio.ical.fragments.extras.TransferFragment;
import tk.beldavio.ical.fragments.schedule.ExportScheduleFragment;
import tk.beldavio.ical.fragments.schedule.ImportScheduleFragment;
import tk.beldavio.ical.fragments.schedule.ScheduleTransferFragment;
import tk.beldavio.ical.fragments.settings.SettingsFragment;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.SupportEmailSender;
import tk.beldavio.ical.tools.calendar.CalendarManager.CalendarsListener;
import tk.beldavio.ical.views.CalendarView;
import tk.beldavio.icalimportexport.premium.R;

public abstract class BaseActivity2 extends ExitConfirmActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        FragmentManager.OnBackStackChangedListener,
        CalendarsListener {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(BaseActivity2.class);

    /**
     * Separate from the drawer menu, so the settings selection is its selected state and tint
     * rather than a checked MenuItem.
     */
    private ImageView settingsIcon;

    private DrawerLayout drawerLayout;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    /**
     * The toggle's own click listener, captured in setContentView so updateNavigationIndicator can
     * put it back when the back stack empties.
     */
    private View.OnClickListener drawerToggleListener;
    /**
     * A fragment request held back because no calendar was selected; these four fields are set
     * together and cleared together by clearPendingFragment.
     */
    private Class<? extends Fragment> pendingFragmentClass;
    private Bundle pendingFragmentArgs;
    private int pendingRequestCode;
    private boolean pendingAddToBackStack;
    private NavigationView navigationView;
    /**
     * Name and time of the last fragment actually shown; showFragment uses them to drop rapid
     * duplicate requests.
     */
    private long lastFragmentTime;
    private String lastFragmentName;
    /**
     * Holds the Preferences instance; it stores the chosen calendar id and the animation setting.
     */
    private Preferences calendarManager;
    /**
     * Set only by showFragment when clearing; consumed by the next onBackStackChanged() call.
     */
    private boolean skipNextBackStackSync = false;
    /**
     * Read by showFragment to decide whether transactions get fade animations.
     */
    private boolean fragmentAnimationsEnabled = true;
    private final SyncLock syncLock = new SyncLock();

    /**
     * Holds the CalDAV sync of the selected calendar's account back while a screen edits the
     * calendar list: acquire cancels a running sync, release requests the held-back one.
     */
    public class SyncLock {
        /**
         * Set by acquire and cleared by release, so a release without a prior acquire does
         * nothing.
         */
        private Account account;

        /**
         * True only when a calendar is selected and its account type is the editable type; acquire
         * needs a non-null current calendar, so callers can check this first.
         */
        public boolean isEnabled() {
            AndroidCalendar calendar = getCurrentCalendar();
            return calendar != null && AccountTypes.EDITABLE_TYPE.equals(calendar.getAccountType());
        }

        /**
         * Builds the account from the current calendar's account name and the editable type, then
         * cancels any sync of it for the calendar provider authority.
         */
        public void acquire() {
            account = new Account(getCurrentCalendar().getAccountName(), AccountTypes.EDITABLE_TYPE);
            ContentResolver.cancelSync(account, AndroidCalendar.PROVIDER_AUTHORITY);
        }

        /**
         * Requests one sync with an empty extras Bundle and forgets the account, so a second
         * release in a row does nothing.
         */
        public void release() {
            if (account != null) {
                ContentResolver.requestSync(account, AndroidCalendar.PROVIDER_AUTHORITY, new Bundle());
                account = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and removed in onDestroy, so back-stack events reach this activity for
        // its whole lifetime.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        calendarManager = Preferences.getInstance(this);

        // Applies the stored animation preference both to fragment transitions and to
        // CalendarView.animateVisibility.
        setFragmentAnimationsEnabled(calendarManager.isAnimateFragmentTransitions());
    }

    @Override
    protected void onDestroy() {
        this.getSupportFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    /**
     * Shared by the settings, more and support views; their view ids are the ids navigateToItem
     * switches on.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navigateToItem(v.getId());
        }
    };

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
                this, drawerLayout, getToolbar(), R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        // Saved before any back-stack change replaces the toggle's listener.
        drawerToggleListener = drawerToggle.getToolbarNavigationClickListener();
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        settingsIcon = (ImageView) findViewById(R.id.list_item_navigation_settings);
        settingsIcon.setOnClickListener(menuClickListener);

        findViewById(R.id.list_item_navigation_more).setOnClickListener(menuClickListener);
        findViewById(R.id.list_item_navigation_support).setOnClickListener(menuClickListener);

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        Drawable drawable = navigationView.getHeaderView(0).getBackground();
        // Tints the header background with the primary color using SRC_IN, so the drawable's shape
        // is kept but its color is replaced.
        drawable.setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        navigationView.getHeaderView(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.START);
                // Shown without the back stack, so showFragment pops every stacked screen and the
                // dashboard becomes the root.
                startFragmentDelayed(DashboardFragment.class, new Bundle(), 0, false);
            }
        });
        // The CalDAV entry is shown only above API level ICE_CREAM_SANDWICH.
        navigationView.getMenu().findItem(R.id.list_item_navigation_caldav).setVisible(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH);

        // The checked menu item is saved and restored by this activity itself.
        navigationView.setSaveEnabled(false);

        // After a recreation the fragment manager may already hold the content fragment; adding a
        // dashboard again would stack a second one in the container.
        if (getContentFragment() == null) {
            LOG.debug("Adding fragment…");

            showFragment(new DashboardFragment(), false, false);
        } else {
            LOG.debug("Fragment already there…");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // getCheckedMenuId returns 0 when nothing is checked, which onRestoreInstanceState treats
        // as nothing to restore.
        outState.putInt("storedMenuId", getCheckedMenuId());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        int storedMenuId = savedInstanceState.getInt("storedMenuId");
        if (storedMenuId != 0) {
            MenuItem item = navigationView.getMenu().findItem(storedMenuId);
            if (item != null) {
                item.setChecked(true);
            } else if (storedMenuId == settingsIcon.getId()) {
                setSettingsIconSelected(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The open drawer is closed first; otherwise a stacked fragment closes itself, and only at
        // the root does the superclass handle Back.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getContentFragment().closeWithResult(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        if (navigateToItem(menuItem.getItemId())) {
            // The item is checked only when navigateToItem returns true, so the more and support
            // entries never stay checked.
            menuItem.setChecked(true);

            return true;
        }

        return false;
    }

    /**
     * Returns false for the more and support entries, which open a menu or dialog instead of a
     * screen; every other id, known or not, closes the drawer and returns true.
     */
    public boolean navigateToItem(final int id) {
        switch (id) {


            case R.id.list_item_navigation_settings:
                // Each screen starts with addToBackStack false, so opening it from the drawer
                // clears any stacked screens.
                startFragmentDelayed(SettingsFragment.class, new Bundle(), 0, false);

                break;
            case R.id.list_item_navigation_more:

                if (getToolbar() != null) {

                    getToolbar().showOverflowMenu();
                }
                drawerLayout.closeDrawer(Gravity.START);

                // Returns before the shared closeDrawer call at the end, so the drawer is closed
                // here instead.
                return false;
            case R.id.list_item_navigation_support:
                DialogFactory.showSupportDialog(this, new SupportEmailSender(this, "support"), null);

                drawerLayout.closeDrawer(Gravity.START);

                return false;


            case R.id.list_item_navigation_import:

                // Both Input and Export get the current calendar in their arguments, which may be
                // null when none is selected.
                startFragmentDelayed(InputFragment.class, InputFragment.buildArguments(true, getCurrentCalendar(), false, null), 0, false);
                break;


            case R.id.list_item_navigation_export:

                startFragmentDelayed(ExportFragment.class, ExportFragment.createExportArgs(true, getCurrentCalendar(), false, null, null), 0, false);
                break;


            case R.id.list_item_navigation_transfer:
                startFragmentDelayed(TransferFragment.class, new Bundle(), 0, false);
                break;

            case R.id.list_item_navigation_edit_calendars:
                // Request code 400 is the one onActivityResult treats as the calendar-choice
                // result.
                startFragmentDelayed(ChooseCalendarFragment.class, ChooseCalendarFragment.createArguments(true, null), 400, false);

                break;

            case R.id.list_item_navigation_caldav:
                startFragmentDelayed(CalDavOverviewFragment.class, new Bundle(), 0, false);


                break;
            case R.id.list_item_navigation_planned_import:

                startFragmentDelayed(ImportScheduleFragment.class, new Bundle(), 0, false);
                break;


            case R.id.list_item_navigation_planned_export:
                startFragmentDelayed(ExportScheduleFragment.class, new Bundle(), 0, false);
                break;

            case R.id.list_item_navigation_planned_transfer:
                startFragmentDelayed(ScheduleTransferFragment.class, new Bundle(), 0, false);
                break;

            case R.id.list_item_navigation_extras:
                startFragmentDelayed(ExtrasFragment.class, new Bundle(), 0, false);
                break;
        }

        drawerLayout.closeDrawer(Gravity.START);

        return true;
    }

    /**
     * The animation setting and the loading view decide whether the fade animations are applied. A
     * pushed fragment is added on top, the visible one hidden, and the push is recorded under the
     * class name. Otherwise the whole back stack is popped and the fragment is added to the root.
     */
    private void showFragment(Fragment fragment, boolean addToBackStack, boolean cleanBackStack) {
        String fragmentClassName = fragment.getClass().getName();
        long currentTime = System.currentTimeMillis();

        // Ignore a repeated request for the same fragment within one second
        if (lastFragmentName != null && lastFragmentTime != 0 && currentTime - lastFragmentTime < 1000 && TextUtils
                .equals(lastFragmentName, fragmentClassName)) {
            return;
        } else {
            lastFragmentTime = currentTime;
            lastFragmentName = fragmentClassName;
        }

        if (cleanBackStack) {
            // Skip the back stack change event caused by clearing the back stack
            skipNextBackStackSync = true;

            // Pops only the top entry, and the pop runs asynchronously, so its change event
            // arrives later and is swallowed by skipNextBackStackSync.
            getSupportFragmentManager().popBackStack();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // With the loading view up, or animations turned off, the transaction commits without
        // fades.
        if (!getLoadingView().isShowing() && fragmentAnimationsEnabled) {
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        }

        if (addToBackStack) {
            CalendarFragment topContentFragment = getContentFragment();
            ft.add(R.id.content_start_fragment, fragment, fragment.getClass().getName());

            if (topContentFragment != null) {
                ft.hide(topContentFragment);
            }

            ft.addToBackStack(fragment.getClass().getName());
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // Flag 1 is POP_BACK_STACK_INCLUSIVE, so entry id 0 and every entry above it are
                // popped.
                getSupportFragmentManager().popBackStack(0, 1);
            }

            ft.add(R.id.content_start_fragment, fragment);
        }

        ft.commit();

        // Pushed fragments pass true so an already checked drawer item stays checked, e.g. a
        // screen opened from Import keeps Import highlighted.
        selectMenuItemForFragment(fragment, addToBackStack);
    }

    public void setFragmentAnimationsEnabled(boolean enabled) {
        this.fragmentAnimationsEnabled = enabled;
        // This is a static field, so the setting affects every CalendarView, not just this
        // activity's.
        CalendarView.animateVisibility = enabled;
    }

    /**
     * Recurses into submenus and also clears the settings icon, so afterwards nothing in the
     * drawer looks selected.
     */
    private void uncheckAllMenuItems() {
        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            uncheckMenuItem(navigationView.getMenu().getItem(i));
        }

        setSettingsIconSelected(false);
    }

    /**
     * With retainCurrentSelection true, any checked top-level item or first-level submenu item
     * stops the method, leaving the selection as it is. Otherwise all items are cleared and the
     * first matching fragment type picks the new one. A dashboard or unlisted type leaves menuId
     * at 0, so nothing ends up selected.
     */
    private void selectMenuItemForFragment(Fragment fragment, boolean retainCurrentSelection) {
        int menuId = 0;

        if (retainCurrentSelection) {
            for (int i = 0; i < navigationView.getMenu().size(); i++) {
                MenuItem item = navigationView.getMenu().getItem(i);

                if (item.getSubMenu() != null) {
                    for (int j = 0; j < item.getSubMenu().size(); j++) {
                        if (item.getSubMenu().getItem(j).isChecked()) {
                            return;
                        }
                    }
                } else if (item.isChecked()) {
                    return;
                }
            }
        }

        uncheckAllMenuItems();

        if (fragment instanceof DashboardFragment) {
            // do nothing
        } else if (fragment instanceof InputFragment) {
            menuId = R.id.list_item_navigation_import;
        } else if (fragment instanceof ExportFragment) {
            menuId = R.id.list_item_navigation_export;
        } else if (fragment instanceof ChooseCalendarFragment) {
            menuId = R.id.list_item_navigation_edit_calendars;
        } else if (fragment instanceof SettingsFragment) {
            menuId = R.id.list_item_navigation_settings;
        } else if (fragment instanceof CalDavOverviewFragment) {
            menuId = R.id.list_item_navigation_caldav;
        } else if (fragment instanceof ImportScheduleFragment) {
            menuId = R.id.list_item_navigation_planned_import;
        } else if (fragment instanceof ExportScheduleFragment) {
            menuId = R.id.list_item_navigation_planned_export;
        } else if (fragment instanceof ExtrasFragment) {
            menuId = R.id.list_item_navigation_extras;
        } else if (fragment instanceof ScheduleTransferFragment) {
            menuId = R.id.list_item_navigation_planned_transfer;
        } else if (fragment instanceof TransferFragment) {
            menuId = R.id.list_item_navigation_transfer;
        }

        if (menuId != 0) {
            switch (menuId) {
                case R.id.list_item_navigation_settings:
                    // Settings has no drawer menu item; the icon's selected state and tint stand
                    // in for it.
                    setSettingsIconSelected(true);
                    break;
                default:
                    navigationView.getMenu().findItem(menuId).setChecked(true);
                    break;
            }
        }
    }

    private void setSettingsIconSelected(boolean selected) {
        settingsIcon.setSelected(selected);

        if (selected) {
            // The accent tint marks the icon as current; clearing the filter returns it to its
            // normal look.
            settingsIcon.setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.accent));
        } else {
            settingsIcon.clearColorFilter();
        }
    }

    private void uncheckMenuItem(MenuItem item) {
        if (item.getSubMenu() != null) {
            for (int i = 0; i < item.getSubMenu().size(); i++) {
                uncheckMenuItem(item.getSubMenu().getItem(i));
            }
        } else {
            item.setChecked(false);
        }
    }

    /**
     * The settings icon wins over menu items; otherwise the first checked leaf found depth-first
     * is returned, or 0 when none is checked.
     */
    private int getCheckedMenuId() {
        if (settingsIcon.isSelected()) {
            return R.id.list_item_navigation_settings;
        }

        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            int menuId = findCheckedMenuId(navigationView.getMenu().getItem(i));

            if (menuId != 0) {
                return menuId;
            }
        }

        return 0;
    }

    /**
     * Only leaf items count as checked; a submenu parent is searched instead of being tested
     * itself.
     */
    private int findCheckedMenuId(MenuItem item) {
        if (item.getSubMenu() != null) {
            for (int i = 0; i < item.getSubMenu().size(); i++) {
                int menuId = findCheckedMenuId(item.getSubMenu().getItem(i));

                if (menuId != 0) {
                    return menuId;
                }
            }
        } else if (item.isChecked()) {
            return item.getItemId();
        }

        return 0;
    }

    public void startFragmentDelayed(final Class<? extends Fragment> clazz,
            final Bundle args,
            final int requestCode,
            final boolean addToBackStack) {
        // The Handler is bound to the calling thread's looper, and the start runs 250 ms later,
        // after navigateToItem has already called closeDrawer.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startFragment(clazz, args, requestCode, addToBackStack);
            }
        }, 250);
    }

    public void startFragment(Class<? extends Fragment> clazz,
            Bundle args,
            int requestCode,
            boolean addToStack) {
        // Plain starts never pass cleanBackStack; only startFragmentWithCalendarCheck callers can
        // request it.
        startFragmentWithCalendarCheck(clazz, args, requestCode, addToStack, false);
    }

    public void startFragmentWithCalendarCheck(Class<? extends Fragment> clazz,
            Bundle args,
            int requestCode,
            boolean addToStack,
            boolean cleanBackStack) {
        // Screens implementing ContentCallback need a calendar. With none selected, the request is
        // parked and the calendar chooser opened; the chooser itself is exempt, so it can always
        // open.
        if (getCurrentCalendar() == null && ContentCallback.class
                .isAssignableFrom(clazz) && !ChooseCalendarFragment.class.isAssignableFrom(clazz)) {
            setPendingFragment(clazz, args, requestCode, addToStack);
            LOG.debug("Starting calendar chooser and pushing intent back.");
            getCalendarView().onClick(null);
        } else {
            // cleanBackStack only reaches showFragment here; a parked request is later launched
            // with false.
            launchFragment(clazz, args, requestCode, addToStack, cleanBackStack);
        }
    }

    private void launchFragment(Class<? extends Fragment> clazz,
            Bundle args,
            int requestCode,
            boolean addToStack,
            boolean cleanBackStack) {

        // Fragment.instantiate creates the fragment by class name, so the class needs a public
        // no-argument constructor.
        Fragment fragment = Fragment.instantiate(this, clazz.getName());

        // Writes into the caller's Bundle; parked args are the same Bundle object stored in
        // pendingFragmentArgs.
        args.putInt("requestCode", requestCode);

        // Without a baseCalendar argument the calendars come from the fragment now on screen, so a
        // content fragment must be present in that case.
        if (!args.containsKey("baseCalendar")) {
            CalendarFragment fragmentBeforeNew = getContentFragment();

            boolean fromDashboard = fragmentBeforeNew instanceof DashboardFragment;

            // Example: pushing from an Input screen carries both its base and top calendars;
            // pushing from the dashboard, or opening without the back stack, carries the base
            // calendar and a null top.
            CalendarFragment.putCalendars(args,
                    fragmentBeforeNew.getBaseCalendar(),

                    // Don't propagate top calendar, if this is a start from Dashboard
                    addToStack && !fromDashboard ? fragmentBeforeNew.getTopCalendar() : null);
        }

        fragment.setArguments(args);

        showFragment(fragment, addToStack, cleanBackStack);
    }

    private void setPendingFragment(Class<? extends Fragment> clazz,
            Bundle args,
            int requestCode,
            boolean addToStack) {
        pendingFragmentClass = clazz;
        pendingFragmentArgs = args;
        pendingRequestCode = requestCode;
        pendingAddToBackStack = addToStack;
    }

    @Override
    protected void onPause() {
        // The calendar listener is registered only between onResume and onPause, so selection and
        // list callbacks arrive only while the activity is in front.
        this.getLifecycleTracker().removeListener((CalendarsListener) this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check if we need to update our view now!
        refreshCurrentFragment();

        this.getLifecycleTracker().addListener((CalendarsListener) this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            AndroidCalendar baseCalendar = null;

            if (data != null) {
                if (data.hasExtra("baseCalendar")) {
                    // A returned base calendar is deselected and a returned top calendar selected
                    // before the request code is examined.
                    baseCalendar = (AndroidCalendar) data.getSerializableExtra("baseCalendar");

                    deselectCalendar(baseCalendar);
                }

                if (data.hasExtra("topCalendar")) {
                    selectCalendar((AndroidCalendar) data.getSerializableExtra("topCalendar"));
                }

            }

            // Request 400 is the calendar chooser. On RESULT_OK the base calendar's id is stored
            // and a parked screen launched. The pending request is cleared whether or not the
            // result was OK.
            if (requestCode == 400) {
                if (resultCode == RESULT_OK) {
                    if (baseCalendar != null) {
                        calendarManager.setCalendarId(baseCalendar.getId());
                    }

                    if (pendingFragmentClass != null) {
                        LOG.debug("Retaining pending intent.");
                        launchFragment(pendingFragmentClass, pendingFragmentArgs, pendingRequestCode,
                                pendingAddToBackStack, false);
                    }
                }

                clearPendingFragment();

                // Results flagged with resultFromFragment are forwarded to the visible content
                // fragment instead of the superclass.
                if (data != null && data.getBooleanExtra("resultFromFragment", false)) {
                    getContentFragment().onActivityResult(requestCode, resultCode, data);
                }
            } else if (data != null && data.getBooleanExtra("resultFromFragment", false)) {
                getContentFragment().onActivityResult(requestCode, resultCode, data);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }

            // Runs for every result, so a content fragment must exist here; any exception in this
            // method is logged and shown in an error dialog rather than rethrown.
            getContentFragment().refresh();
        } catch (Exception e) {
            LOG.error("Activity result retrieval failed…", e);

            DialogFactory.showErrorDialog(this, e);
        }
    }

    private void clearPendingFragment() {
        // Clears all four pending fields so a later calendar choice starts nothing.
        setPendingFragment(null, null, 0, false);
    }

    /**
     * Each of these four methods returns a new listener from BaseActivity; the overloads taking a
     * DialogInterface.OnClickListener pass it to the constructor.
     */
    public BaseActivity.DonateClickListener newDialogBuilder(DialogInterface.OnClickListener listener) {
        return new BaseActivity.DonateClickListener(listener);
    }


    public BaseActivity.DonateClickListener promptRatingOrExit() {
        return new BaseActivity.DonateClickListener();
    }

    public BaseActivity.PaypalClickListener exitActivity() {
        return new BaseActivity.PaypalClickListener();
    }


    public BaseActivity.PaypalClickListener newAlertBuilder(DialogInterface.OnClickListener listener) {
        return new BaseActivity.PaypalClickListener(listener);
    }

    @Override
    public void onBackStackChanged() {
        // The flag only suppresses one event, and it is reset either way, so the next change
        // refreshes normally.
        if (!skipNextBackStackSync) {
            refreshCurrentFragment();
        }

        skipNextBackStackSync = false;
    }

    private void refreshCurrentFragment() {
        // The indicator is updated first, so the refreshed fragment's action bar sees the current
        // back-stack depth.
        updateNavigationIndicator();

        CalendarFragment fragment = getContentFragment();

        if (fragment != null) {
            // A dashboard at the root clears the drawer selection; a dashboard with stacked
            // entries leaves it alone.
            if (fragment instanceof DashboardFragment && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                uncheckAllMenuItems();
            }

            fragment.refresh();

            refreshFragment(fragment);
        }
    }

    /**
     * Only CalendarFragment has an action bar to update; other fragment types are skipped.
     */
    private void refreshFragment(Fragment fragment) {
        if (fragment instanceof CalendarFragment) {
            ((CalendarFragment) fragment).updateActionBar();
        }
    }

    /**
     * At backStackSize 0 the toggle gets back the listener saved in setContentView. Otherwise it
     * calls getSupportFragmentManager().popBackStack(), the same call showFragment makes for cleanBackStack.
     */
    private void updateNavigationIndicator() {
        int backStackSize = getSupportFragmentManager().getBackStackEntryCount();

        if (backStackSize == 0) {
            // At the root the toolbar button opens the drawer; with stacked screens the drawer
            // indicator is turned off and the button pops one screen.
            drawerToggle.setDrawerIndicatorEnabled(true);

            drawerToggle.setToolbarNavigationClickListener(drawerToggleListener);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(false);

            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getSupportFragmentManager().popBackStack();
                }
            });
        }
    }

    @Override
    public void calendarLabel(AndroidCalendar androidCalendar) {
        // Callbacks arriving while the activity finishes are ignored, so no fragment is launched
        // into a closing activity.
        if (!isFinishing()) {
            selectCalendar(androidCalendar);
            deselectCalendar(androidCalendar);

            // The chosen calendar's id is stored before the refresh, so the refreshed fragment and
            // any launched pending screen see the new choice.
            calendarManager.setCalendarId(androidCalendar.getId());
            refreshCurrentFragment();

            if (pendingFragmentClass != null) {
                LOG.debug("Retaining pending intent.");
                // Launches the screen parked by startFragmentWithCalendarCheck and then clears it,
                // so a second selection does not launch it again.
                launchFragment(pendingFragmentClass, pendingFragmentArgs, pendingRequestCode, pendingAddToBackStack,
                        false);
                clearPendingFragment();
            }
        }
    }

    @Override
    public void onSelectionCancelled() {
        // Cancelling the chooser drops the parked screen, so it is not opened by a later
        // selection.
        clearPendingFragment();
    }

    @Override
    public void onCalendarsAvailable(List<AndroidCalendar> calendars) {
        CalendarFragment calendarFragment = getContentFragment();

        if (calendarFragment != null) {
            if (calendars != null && !calendars.isEmpty()) {
                AndroidCalendar topCalendar = calendarFragment.getTopCalendar();
                AndroidCalendar baseCalendar = calendarFragment.getBaseCalendar();
                // Compared by reference before any replacement; example: top and base are one
                // object with id 5, so top becomes the list's id-5 entry and base is set to that
                // same new object.
                boolean topEqualsBase = topCalendar == baseCalendar;

                if (topCalendar != null) {
                    AndroidCalendar realTopCalendar = CalendarTools.findCalendarById(topCalendar.getId(), calendars);

                    if (realTopCalendar != null) {
                        calendarFragment.setTopCalendar(realTopCalendar);
                    }
                }

                if (baseCalendar != null) {
                    if (topEqualsBase) {
                        calendarFragment.setBaseCalendar(calendarFragment.getTopCalendar());
                    } else {
                        AndroidCalendar realBaseCalendar = CalendarTools.findCalendarById(baseCalendar.getId(), calendars);

                        if (realBaseCalendar != null) {
                            calendarFragment.setBaseCalendar(realBaseCalendar);
                        }
                    }
                }
            } else {
                // A null or empty list changes no calendars and only ends the fragment's refresh.
                calendarFragment.onRefreshDone();
            }
        }
    }

    /**
     * One SyncLock per activity, shared by every caller, so an acquire from one screen is released
     * by whichever screen calls release.
     */
    public SyncLock getSyncLock() {
        return syncLock;
    }
}

/*
 * Adds a calendar indicator view to the base activity and forwards calendar selection to the
 * CalendarFragment shown in the content container. Selection updates that arrive before
 * setContentView are deferred and replayed once the view exists.
 */
package tk.beldavio.ical;

import android.support.v4.app.Fragment;
import android.view.View;

import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.fragments.ContentCallback;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.views.CalendarView;
import tk.beldavio.icalimportexport.premium.R;

public abstract class CalendarSelectionActivity extends BaseActivity implements CalendarView.OnCalendarChangedListener {
    /**
     * Holds at most one deferred update; a second call before setContentView replaces the first,
     * so only the latest calendar and fragment are shown.
     */
    private Runnable pendingAction;
    private CalendarView calendarView;

    @Override
    public void setContentView(int layoutResID) {

        super.setContentView(layoutResID);

        this.calendarView = (CalendarView) findViewById(R.id.active_selections_view);

        this.calendarView.setOnCalendarChangedListener(this);
        // Runs after the listener is set, so the deferred update applies to a fully wired view.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    public void updateSelections(final AndroidCalendar calendar, final Fragment fragment) {
        if (this.calendarView == null) {
            // The view is not inflated yet, apply once setContentView has run
            this.pendingAction = new Runnable() {
                @Override
                public void run() {
                    updateCalendarView(calendar, fragment);
                }
            };
        } else {
            updateCalendarView(calendar, fragment);
        }
    }


    private void updateCalendarView(AndroidCalendar calendar, Fragment fragment) {

        // The view is visible only when the fragment implements ContentCallback and a calendar is
        // given; a null calendar or any other fragment hides it.
        if (fragment instanceof ContentCallback
                && calendar != null) {

            this.calendarView.setVisibility(View.VISIBLE);
            this.calendarView.setCalendar(calendar);
        }
        else {
            this.calendarView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the fragment's top calendar, or null when no fragment occupies the content
     * container.
     */
    public final AndroidCalendar getCurrentCalendar() {

        CalendarFragment f = getContentFragment();
        if (f != null) {
            return f.getTopCalendar();
        }

        return null;
    }

    public final AndroidCalendar getAlternateCalendar() {
        CalendarFragment f = getContentFragment();
        if (f != null) {
            return f.getBaseCalendar();
        }

        return null;
    }

    public CalendarView getCalendarView() { return calendarView; }

    public final void selectCalendar(AndroidCalendar calendar) {
        CalendarFragment f = getContentFragment();
        if (f != null) {
            f.setTopCalendar(calendar);
        }
    }

    /**
     * Stores the calendar as the fragment's base calendar, the value getAlternateCalendar returns,
     * and does nothing without a fragment.
     */
    public final void deselectCalendar(AndroidCalendar calendar) {
        CalendarFragment f = getContentFragment();
        if (f != null) {
            f.setBaseCalendar(calendar);
        }
    }

    public final CalendarFragment getContentFragment() {
        return (CalendarFragment) getSupportFragmentManager().findFragmentById(R.id.content_start_fragment);
    }
}

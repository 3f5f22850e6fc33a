/*
 * Extends LoadingPanel so the host activity's main calendar view is disabled while a message with
 * a button is showing. It is enabled again when the panel hides or leaves the window. The calendar
 * view is reached only when the context is a BaseActivity2. Re-enabling is skipped while that
 * activity shows a ChooseCalendarFragment or CreateCalendarFragment, so on those screens hiding
 * the panel leaves the calendar view as it is.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.BaseActivity2;
import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.fragments.calendar.ChooseCalendarFragment;
import tk.beldavio.ical.fragments.calendar.CreateCalendarFragment;

public class LoadingPanel2 extends LoadingPanel {

    public LoadingPanel2(Context context, LoadingPanel.Config config) {
        super(context, config);
    }

    public LoadingPanel2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingPanel2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * After the base panel is shown, the calendar view is disabled only if it is currently
     * clickable.
     */
    @Override
    public synchronized void showWithButton(CharSequence message, CharSequence buttonText, View.OnClickListener clickListener) {
        super.showWithButton(message, buttonText, clickListener);

        CalendarView mainCalendarView = getMainCalendarView();
        if (mainCalendarView != null) {
            if (mainCalendarView.isClickable()) {
                mainCalendarView.disable();
            }
        }
    }

    @Override
    public synchronized void hide() {
        super.hide();
        if (setupButton()) {
            CalendarView mainCalendarView = getMainCalendarView();
            if (mainCalendarView != null) {
                mainCalendarView.enable();
            }
        }
    }

    /**
     * Detaching counts as hiding, so a panel removed while still showing does not leave the
     * calendar view disabled.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (setupButton()) {
            CalendarView mainCalendarView = getMainCalendarView();
            if (mainCalendarView != null) {
                mainCalendarView.enable();
            }
        }
    }


    private CalendarView getMainCalendarView() {
        Context context = getContext();

        CalendarView view = null;
        if (context instanceof BaseActivity2) {
            BaseActivity2 baseActivity = (BaseActivity2) context;
            view = baseActivity.getCalendarView();
        }
        return view;
    }

    /**
     * Returns true for any context that is not a BaseActivity2. Otherwise it returns false only
     * while the content fragment is one of the two named fragment types.
     */
    private boolean setupButton() {
        Context context = getContext();

        boolean setup = true;
        if (context instanceof BaseActivity2) {
            BaseActivity2 baseActivity = (BaseActivity2) context;
            CalendarFragment fragment = baseActivity.getContentFragment();
            setup = !(fragment instanceof ChooseCalendarFragment || fragment instanceof CreateCalendarFragment);
        }

        return setup;
    }
}

/*
 * Shows the selected device calendar as a clickable label tinted in that calendar's colour, with a
 * headline and a detail line whose text depends on the display type and on whether the view is
 * clickable. Callers set the calendar through setCalendar, which goes to updateCalendar, which
 * fills the text through updateMessage and updateEditText and tints the background. While
 * attached, the view listens to the shared CalendarManager so that a refreshed calendar list
 * repaints the current calendar. A tap asks the manager for calendars and shows a chooser dialog.
 * A pick is fed back into setCalendar and reported to the OnCalendarChangedListener.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import tk.beldavio.ical.BaseActivity2;
import tk.beldavio.ical.adapters.CalendarAdapter;
import tk.beldavio.ical.fragments.calendar.ChooseCalendarFragment;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.ColorTools;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.ical.tools.calendar.CalendarManager;
import tk.beldavio.icalimportexport.premium.R;

public class CalendarView extends RelativeLayout implements View.OnClickListener, CalendarManager.CalendarsListener {
    /**
     * Static, so it is shared by every instance; when false, setVisibility changes visibility at
     * once with no fade.
     */
    public static boolean animateVisibility = true;
    private AndroidCalendar calendar;
    private TextView footerMessage;
    private TextView editView;
    private OnCalendarChangedListener listener;
    /**
     * When true, the chooser still opens on an empty list and never offers the button that opens
     * the calendar list screen.
     */
    private boolean preventEdit = false;
    /**
     * Decides what a null calendar does: true shows a grey "no calendar selected" placeholder,
     * false hides the view.
     */
    private boolean canAcceptNull = false;
    /**
     * Non-null only while attached to a window, and then it has this view registered as a
     * listener.
     */
    private CalendarManager calendarSource;

    /**
     * Chooses the wording of both text lines; it is read on each refresh, so set it before
     * setCalendar.
     */
    private DISPLAY_TYPE displayType = DISPLAY_TYPE.ACTIVE_CALENDAR_FOOTER;


    public CalendarView(Context context) {
        super(context);
        initView();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setDisplayType(DISPLAY_TYPE displayType) {
        this.displayType = displayType;
    }

    public void setPreventEdit(boolean preventEdit) {
        this.preventEdit = preventEdit;
    }

    public void setCanAcceptNull(boolean canAcceptNull) {
        this.canAcceptNull = canAcceptNull;
    }

    private void initView() {
        setClickable(true);
        // The drawable is mutated so that the colour filter applied later tints only this view's
        // background and not other users of the same resource.
        ViewCompat.setBackground(this, ContextCompat.getDrawable(getContext(), R.drawable.crystalbg_small).mutate());

        LayoutInflater.from(getContext()).inflate(R.layout.view_active_calendar_footer, this);
        footerMessage = (TextView) findViewById(R.id.view_active_calendar_footer_message);
        editView = (TextView) findViewById(R.id.view_active_calendar_footer_edit);
    }

    /**
     * Drops the edit hint from the detail text right away; enable restores it after a delay.
     */
    public void disable() {
        setClickable(false);
        updateEditText(false);
    }

    public void enable() {
        setClickable(true);
        // The hint comes back 500 ms later rather than at once; clickability itself is restored
        // without delay.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                updateEditText(true);
            }
        }, 500);
    }


    public void setOnCalendarChangedListener(OnCalendarChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Repaints only when the calendar really changes, unless force is set; a null on either side
     * always counts as a change. Example: the same id passed again with force false leaves the
     * view untouched.
     */
    private void updateCalendar(AndroidCalendar calendar, boolean force) {
        if (force || this.calendar == null || calendar == null ||
                this.calendar.getId() != calendar.getId()) {
            this.calendar = calendar;

            // A null calendar is stored before this branch, so getCalendar returns null afterwards
            // in both cases.
            if (calendar == null) {
                if (canAcceptNull) {
                    footerMessage.setText(HtmlConverter.fromHtml(getResources().getString(R.string.view_active_calendar_no_calendar_selected)));
                    editView.setText(HtmlConverter.fromHtml(getResources().getString(R.string.view_active_calendar_no_calendar_select)));

                    Drawable background = getBackground();
                    // No calendar colour exists here, so a fixed light grey is used and the text
                    // colour is derived from it in the same way as for a real calendar.
                    int color = android.graphics.Color.LTGRAY;
                    int foregroundColor = ColorTools.getForegroundColor(color);
                    footerMessage.setTextColor(foregroundColor);
                    editView.setTextColor(foregroundColor);
                    background.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                } else {
                    setVisibility(View.GONE);
                }
            } else {
                updateMessage();
                // The detail text follows the current clickability, so a disabled view shows no
                // edit hint.
                updateEditText(isClickable());

                Drawable background = getBackground();
                int color = calendar.getColor();

                // Both text lines take one foreground colour derived from the calendar colour,
                // which keeps them readable on the tinted background.
                int foregroundColor = ColorTools.getForegroundColor(color);
                footerMessage.setTextColor(foregroundColor);
                editView.setTextColor(foregroundColor);
                background.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * FULL and DEFAULT share the "current calendar" wording; only FULL_SKIP_UNINFORMATIVE wraps it
     * in small text.
     */
    private void updateMessage() {
        switch (displayType) {
            case ACTIVE_CALENDAR_FOOTER:
                footerMessage.setText(HtmlConverter.fromHtml(
                        getResources().getString(R.string.view_active_selections_active_calendar, calendar.getDisplayName())));
                break;
            case FULL:
            case DEFAULT:
                footerMessage.setText(HtmlConverter.fromHtml(
                        getResources().getString(R.string.view_active_selections_current_calendar, calendar.getDisplayName())));
                break;
            case FULL_SKIP_UNINFORMATIVE:
                footerMessage.setText(HtmlConverter.fromHtml("<small>" +
                        getResources().getString(R.string.view_active_selections_current_calendar, calendar.getDisplayName()) +
                        "</small>"));
                break;
        }
    }

    /**
     * Does nothing while no calendar is set. The edit hint is appended only when clickable; FULL
     * puts it on a new line after the full details.
     */
    private void updateEditText(boolean clickable) {
        if (calendar != null) {
            switch (displayType) {
                case ACTIVE_CALENDAR_FOOTER:
                case DEFAULT:
                    if (clickable) {
                        editView.setText(HtmlConverter.fromHtml(getResources().getString(R.string.list_item_calendar_entries, calendar.getEntries()) + " " + getResources().getString(R.string.view_active_selections_current_calendar_edit)));
                    } else {
                        editView.setText(HtmlConverter.fromHtml(getResources().getString(R.string.list_item_calendar_entries, calendar.getEntries())));
                    }
                    break;
                case FULL:
                    if (clickable) {
                        editView.setText(HtmlConverter.fromHtml(buildFullInfo() + "<br>" +
                                getResources().getString(R.string.view_active_selections_current_calendar_edit)));
                    } else {
                        editView.setText(HtmlConverter.fromHtml(buildFullInfo()));
                    }
                    break;
                case FULL_SKIP_UNINFORMATIVE:

                    if (clickable) {
                        editView.setText(HtmlConverter.fromHtml("<small>" +
                                buildSkipUselessInfo() + "<br>" +
                                getResources().getString(R.string.view_active_selections_current_calendar_edit) +
                                "</small>"));
                    } else {
                        editView.setText(HtmlConverter.fromHtml("<small>" + buildSkipUselessInfo() +
                                "</small>"));
                    }
                    break;
            }
        }
    }

    /**
     * Empty strings become "-"; the entry count and the access level text are passed to the format
     * string as they are.
     */
    private String buildFullInfo() {
        String name = orDash(calendar.getName());
        Integer entriesCount = calendar.getEntries();
        String accountName = orDash(calendar.getAccountName());
        String owner = orDash(calendar.getOwnerAccount());
        String displayName = orDash(calendar.getDisplayName());

        String primary = yesNo(calendar.isPrimary());
        String visible = yesNo(calendar.isVisible());

        String accessLevel = getResources().getString(calendar.getAccessLevel().getTextRes());

        return getResources().getString(R.string.view_active_calendar_full_info,
                name, entriesCount, accountName, owner, displayName, primary, visible, accessLevel);
    }

    /**
     * Same idea as buildFullInfo but with only four name fields, each cut to 20 characters.
     */
    private String buildSkipUselessInfo() {
        String name = truncate(calendar.getName());
        String accountName = truncate(calendar.getAccountName());
        String owner = truncate(calendar.getOwnerAccount());
        String displayName = truncate(calendar.getDisplayName());

        return getResources().getString(R.string.view_active_calendar_full_info_skip_useless,
                name, accountName, owner, displayName);
    }

    private String yesNo(boolean bool) {
        return getResources().getString(bool ? R.string.yes : R.string.no);
    }

    private String orDash(String input) {
        return TextUtils.isEmpty(input) ? "-" : input;
    }

    /**
     * Empty becomes "-"; anything longer than 20 characters keeps its first 20 plus an ellipsis.
     * Example: "My very long calendar name" (26 characters) becomes "My very long calenda…".
     */
    private String truncate(String input) {
        if (TextUtils.isEmpty(input)) {
            input = "-";
        } else if (input.length() > 20) {
            input = input.substring(0, 20) + "…";
        }
        return input;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check keeps repeated attach calls from registering this view twice.
        if (calendarSource == null) {
            calendarSource = CalendarManager.getOrCreate(getContext());
            calendarSource.addListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (calendarSource != null) {
            // Unregistering on detach keeps the manager from calling back into a view that is off
            // screen.
            calendarSource.removeListener(this);
            calendarSource = null;
        }
    }

    @Override
    public void onCalendarsAvailable(List<AndroidCalendar> calendars) {
        // refresh the selected calendar from the new list
        if (calendar != null) {
            // An id of 0 is not looked up, so that calendar object is kept as it is; any other id
            // is replaced by the matching entry of the new list.
            if (calendar.getId() != 0) {
                calendar = CalendarTools.findCalendarById(calendar.getId(), calendars);
            }

            // Forced so that changed details under the same id, such as colour or entry count, are
            // repainted.
            updateCalendar(calendar, true);
        }
    }

    public AndroidCalendar getCalendar() {
        return calendar;
    }

    public void setCalendar(AndroidCalendar calendar) {
        // setOnClickListener makes a view clickable, so the earlier state is saved and restored to
        // keep a disabled view disabled.
        boolean clickable = isClickable();
        setOnClickListener(this);
        setClickable(clickable);

        // Only a non-null calendar makes the view visible here; a null one is left to
        // updateCalendar, which may hide it.
        if (calendar != null) {
            setVisibility(View.VISIBLE);
        }
        updateCalendar(calendar, false);
    }


    @Override
    public void setVisibility(int visibility) {
        // Each fade runs only on a real change of state, so repeated calls with the same value do
        // not restart it.
        if (animateVisibility) {
            if (visibility == View.VISIBLE && getVisibility() != View.VISIBLE) {
                clearAnimation();


                AlphaAnimation animation = new AlphaAnimation(0, 1);

                long duration = 500;
                animation.setDuration(duration);
                startAnimation(animation);
            } else if (visibility == View.GONE && getVisibility() != View.GONE) {
                clearAnimation();

                AlphaAnimation animation = new AlphaAnimation(1, 0);
                animation.setDuration(500);
                startAnimation(animation);
            }
        }
        super.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        ClickGuard.guard(v);

        // The dialog is built only once the manager delivers the calendar list, so it always shows
        // the current calendars.
        CalendarManager.getOrCreate(getContext()).requestCalendars(new CalendarManager.CalendarsListener() {
            @Override
            public void onCalendarsAvailable(List<AndroidCalendar> calendars) {
                // An empty list with editing allowed skips the dialog and goes straight to the
                // calendar list screen, but only if a listener is set.
                if (calendars.size() > 0 || preventEdit) {
                    CalendarAdapter calendarAdapter = new CalendarAdapter(CalendarView.this.getContext());
                    calendarAdapter.setItems(calendars);

                    DialogInterface.OnClickListener onOpenClickListener = null;
                    // With no open listener passed, the dialog offers no button for opening the
                    // calendar list.
                    if (listener != null && !preventEdit) {
                        onOpenClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openCalendarList();
                            }
                        };
                    }

                    DialogFactory.showCalendarChooserDialog(CalendarView.this.getContext(), calendarAdapter, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The picked item goes through setCalendar first, so the view already
                            // shows it when the listener is told.
                            AndroidCalendar calendar = (AndroidCalendar) parent.getAdapter().getItem(position);
                            CalendarView.this.setCalendar(calendar);
                            if (listener != null) {
                                listener.calendarLabel(calendar);
                            }
                        }
                    }, onOpenClickListener)

                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (listener != null) {
                                        listener.onSelectionCancelled();
                                    }
                                }
                            });

                } else if (listener != null) {
                    openCalendarList();
                }
            }
        });

    }


    /**
     * Works only when hosted in a BaseActivity2; in any other context a tap does nothing. The
     * current calendar is passed into the fragment arguments.
     */
    private void openCalendarList() {
        Context context = getContext();
        if (context instanceof BaseActivity2) {
            ((BaseActivity2) context).startFragmentWithCalendarCheck(ChooseCalendarFragment.class, ChooseCalendarFragment.createArguments(false, calendar), 400, true, false);
        }
    }

    /**
     * Told when the user picks a calendar in the dialog or cancels it.
     */
    public interface OnCalendarChangedListener {
        void calendarLabel(AndroidCalendar calendar);

        void onSelectionCancelled();
    }

    /**
     * Chooses the text layout used by updateMessage and updateEditText.
     */
    public enum DISPLAY_TYPE {
        ACTIVE_CALENDAR_FOOTER,
        DEFAULT,
        FULL,
        FULL_SKIP_UNINFORMATIVE
    }
}

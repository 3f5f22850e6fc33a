/*
 * Shows a vertical list of ReminderView rows and collects them back into Reminder objects.
 * setReminders replaces all rows and leaves at least one, adding a blank row when the list is null
 * or empty. Each row's click listener is this widget: a click on the last row appends a blank row,
 * and a click on any other row removes it. Earlier rows get the remove icon when a row is
 * appended, and the new last row gets the add icon after a removal. The calendar goes to each row
 * for type visibility, and the reference time is used when validating.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.views.reminder.ReminderView;
import tk.beldavio.icalimportexport.premium.R;

public class ReminderWidget extends LinearLayout implements View.OnClickListener {
    private static final Logger LOG = LoggerFactory
            .getLogger(ReminderWidget.class.getName());


    /**
     * Kept in display order, parallel to the child views. The last entry is the row whose click
     * adds a new one.
     */
    private List<ReminderView> reminderViews = new ArrayList<>();
    private long referenceTime = 0;
    private AndroidCalendar calendar;

    public ReminderWidget(Context context) {
        super(context);

        setOrientation(VERTICAL);
    }

    public ReminderWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);
    }

    public ReminderWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOrientation(VERTICAL);
    }

    /**
     * Applies to rows already shown; rows added later get the calendar in addReminderView.
     */
    public void setCalendar(AndroidCalendar calendar) {
        this.calendar = calendar;

        for (ReminderView view : reminderViews) {
            view.updateTypeVisibility(calendar);
        }
    }

    public void setReminders(List<Reminder> reminders,
                             long referenceTime,
                             AndroidCalendar calendar) {
        removeAllViews();
        reminderViews.clear();

        this.referenceTime = referenceTime;
        this.calendar = calendar;

        if (reminders != null && !reminders.isEmpty()) {
            for (Reminder reminder : reminders) {
                addReminderView(reminder);
            }
        } else {
            addReminderView(null);
        }
    }

    /**
     * A null reminder gives a blank row.
     */
    private void addReminderView(Reminder reminder) {
        ReminderView reminderView = new ReminderView(getContext(), reminder);
        if (calendar != null) {
            reminderView.updateTypeVisibility(calendar);
        }
        reminderViews.add(reminderView);

        addView(reminderView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        reminderView.setOnClickListener(this);

        if (reminderViews.size() > 1) {
            reminderViews.get(reminderViews.size() - 2).getButton().setImageResource(R.drawable.ic_remove_circle_outline_black_24dp);
        }
    }

    /**
     * onClick removes only rows other than the last, so at least one row remains and the last
     * entry exists here.
     */
    private void removeReminderView(ReminderView view) {
        reminderViews.remove(view);
        view.setOnClickListener(null);
        removeView(view);

        reminderViews.get(reminderViews.size() - 1).getButton().setImageResource(R.drawable.ic_add_circle_outline_24dp);
    }


    /**
     * One Reminder per row in display order, blank rows included.
     */
    public ArrayList<Reminder> getReminders() {
        ArrayList<Reminder> result = new ArrayList<>();
        for (ReminderView r : reminderViews) {
            result.add(r.getReminder());
        }

        return result;
    }

    /**
     * Every row is checked against referenceTime. All failing rows show an error: the last failing
     * one with true and the rest with false.
     */
    public boolean validateReminders() {
        boolean valid;

        List<ReminderView> invalidViews = new ArrayList<>();
        for (ReminderView r : reminderViews) {
            if (!r.isTimeAtLeast(referenceTime)) {
                invalidViews.add(r);
            }
        }

        if (invalidViews.isEmpty()) {
            valid = true;
        } else {
            valid = false;

            for (int i = 0; i < invalidViews.size() - 1; i++) {
                ReminderView reminderView = invalidViews.get(i);
                reminderView.showError(false);
            }
            ReminderView lastItem =
                    invalidViews.get(invalidViews.size() - 1);

            lastItem.showError(true);
        }

        return valid;
    }

    /**
     * Compares by identity with the row that received the click.
     */
    @Override
    public void onClick(View view) {
        if (reminderViews.indexOf(view) == reminderViews.size() - 1) {
            addReminderView(null);
        } else {
            removeReminderView((ReminderView) view);
        }
    }
}

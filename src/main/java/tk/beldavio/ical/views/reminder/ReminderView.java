/*
 * A horizontal row for editing one reminder, made of a numeric field, a time-unit spinner, a type
 * spinner (alert or email) and an image button. The constructor fills the row from an optional
 * Reminder by picking the largest unit that divides its time exactly. getTimeInMillis and
 * getReminder read it back by multiplying the number by the selected unit. Clicks on the button
 * are passed on with the whole row as the source, so one listener can tell rows apart.
 */
package tk.beldavio.ical.views.reminder;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.icalimportexport.premium.R;

public class ReminderView extends LinearLayout {

    /**
     * Positions 0 to 3 are treated as minutes, hours, days and weeks by both bindReminder and
     * getTimeInMillis.
     */
    private Spinner unitSpinner;

    private TextView timeView;

    private Spinner typeSpinner;

    private ImageView button;

    public ReminderView(Context context, Reminder reminder) {
        super(context);
        bindReminder(reminder);
    }

    /**
     * Hiding the type spinner for calendars without email reminders also makes getReminder fall
     * back to an alert.
     */
    public void updateTypeVisibility(AndroidCalendar mCalendar) {
        typeSpinner.setVisibility(mCalendar.isSupportsReminderEmail() ? View.VISIBLE : View.GONE);
    }

    private void bindReminder(Reminder reminder) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater.from(getContext()).inflate(R.layout.view_reminder, this);

        unitSpinner = (Spinner) findViewById(R.id.view_reminder_item_timeunit);
        timeView = (TextView) findViewById(R.id.view_reminder_item_time);
        typeSpinner = (Spinner) findViewById(R.id.view_reminder_item_type);
        button = (ImageView) findViewById(R.id.view_reminder_item_button);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.timeunits_reminder,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(adapter);

        ArrayAdapter<CharSequence> adapter_type = ArrayAdapter.createFromResource(getContext(), R.array.type_reminder,
                android.R.layout.simple_spinner_item);
        adapter_type.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter_type);

        // A null reminder leaves the number empty and both spinners on their first entries.
        if (reminder != null) {
            long mTimeInMs = reminder.getTimeInMs();
            // Tries weeks, then days, then hours, and falls back to minutes, e.g. 172800000 ms
            // gives "2" with days, and 5400000 ms gives "90" with minutes.
            long l = mTimeInMs % (7 * 86400000);
            if (l == 0) {
                timeView.setText(Long.toString(mTimeInMs / (7 * 86400000)));
                unitSpinner.setSelection(3);
            } else {
                l = mTimeInMs % (86400000);
                if (l == 0) {
                    timeView.setText(Long.toString(mTimeInMs / (86400000)));
                    unitSpinner.setSelection(2);
                } else {
                    l = mTimeInMs % (3600000);
                    if (l == 0) {
                        timeView.setText(Long.toString(mTimeInMs / (3600000)));
                        unitSpinner.setSelection(1);
                    } else {
                        // Minutes are the last case, so any leftover seconds are dropped by the
                        // integer division.
                        timeView.setText(Long.toString(mTimeInMs / (60000)));
                        unitSpinner.setSelection(0);
                    }
                }
            }
            // Only the email method selects position 1; any other method shows as position 0.
            if (reminder.getMethod() == Reminder.METHOD_EMAIL) {
                typeSpinner.setSelection(1);
            } else {
                typeSpinner.setSelection(0);
            }
        }
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        if (l == null) {
            // A null listener clears the button's listener.
            button.setOnClickListener(l);
        } else {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    l.onClick(ReminderView.this);
                }
            });

        }
    }

    public ImageView getButton() {
        return button;
    }

    /**
     * When fallback is true, focus also moves to the invalid field.
     */
    public void showError(boolean fallback) {
        timeView.setError(getContext().getString(R.string.view_reminder_invalid));
        if (fallback)
            timeView.requestFocus();
    }

    public long getTimeInMillis() {
        long result = 0;
        if (!TextUtils.isEmpty(timeView.getText())) {
            long parseLong = Long.parseLong(timeView.getText().toString());
            // For an ArrayAdapter the item id equals the position, so the id maps to the same 0–3
            // units used in bindReminder.
            long unit = unitSpinner.getSelectedItemId();
            if (unit == 0) {
                // parseLong is a long, so the products are computed in long arithmetic, e.g. "3"
                // with unit 1 gives 3*60*60000 = 10800000 ms. Non-numeric text makes
                // Long.parseLong throw NumberFormatException.
                result = parseLong * 60000;
            } else if (unit == 1) {
                result = parseLong * 60 * 60000;
            } else if (unit == 2) {
                result = parseLong * 24 * 60 * 60000;
            } else if (unit == 3) {
                result = parseLong * 7 * 24 * 60 * 60000;
            }
        }
        return result;
    }

    public Reminder getReminder() {
        int type = Reminder.METHOD_ALERT;
        // A hidden type spinner always gives an alert, whatever position it still holds.
        if (typeSpinner.getVisibility() != View.GONE) {
            if (typeSpinner.getSelectedItemPosition() == 1) {
                type = Reminder.METHOD_EMAIL;
            }
        }
        return new Reminder(getTimeInMillis(), type);
    }

    public boolean isTimeAtLeast(long min) {
        boolean result = false;
        if (!TextUtils.isEmpty(timeView.getText())) {
            long time = getTimeInMillis();
            // A time of zero never counts, even when min is zero or below.
            result = time != 0 && time >= min;
        }

        return result;
    }
}

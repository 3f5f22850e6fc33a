/*
 * Edits a weekly time window: one check box per weekday, a from time and a to time shown as hh:mm
 * text, and a PeriodicWidget for the repeat period. init inflates the layout, builds the day
 * boxes, wires the click handlers, applies defaults and forwards any PeriodicWidget attributes to
 * the child widget. getInterval and setInterval convert between these views and an Interval; the
 * times travel only as the displayed text, which getHour and getMinute parse back. confirm calls a
 * caller's listener only after checking for at least one day, a valid period and a from time
 * strictly before the to time.
 */
package tk.beldavio.ical.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

import tk.beldavio.android.deprecatedutils.util.WeekdayNames;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.icalimportexport.premium.R;

public class IntervalWidget extends LinearLayout implements View.OnClickListener,
                                                            CompoundButton.OnCheckedChangeListener {
	private TextView     fromView;
	private TextView     toView;
	private PeriodicWidget              periodicWidget;
	private CheckBox[]   dayBoxes;

	public IntervalWidget(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public IntervalWidget(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public IntervalWidget(final Context context) {
		super(context);
		init(null);
	}

	/**
	 * The periodic widget is found before the day boxes are created, and resetDefaults runs only
	 * after fromView and toView are found. Checking a box fires onCheckedChanged, which enables or
	 * disables all three views.
	 */
	private void init(AttributeSet attrs) {
		LayoutInflater.from(getContext()).inflate(R.layout.view_interval, this);
		setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		setOrientation(LinearLayout.VERTICAL);

        periodicWidget = (PeriodicWidget) findViewById(R.id.view_interval_periodic);

		createDayCheckBoxes();

		fromView = (TextView) findViewById(R.id.view_interval_from);

		fromView.setOnClickListener(this);

		toView = (TextView) findViewById(R.id.view_interval_to);

		toView.setOnClickListener(this);

		resetDefaults ();

        // Only attributes that are actually present are forwarded. Each absent one stays null, so
        // update keeps the child's own value. Index 2 is read as minutes, so 15 becomes 15 * 60000
        // = 900000 milliseconds.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
			        tk.beldavio.library.R.styleable.PeriodicWidget);

            Boolean skipFirstUnit = null;
            String warningText = null;
            Integer minimumMillis = null;

            if (a.hasValue(0)) {
                skipFirstUnit = a.getBoolean(0, false);
            }
            if (a.hasValue(1)) {
                warningText = getResources().getString(a.getResourceId(1, 0));
            }
            if (a.hasValue(2)) {
                minimumMillis = a.getInt(2, 0) * (60 * 1000);
            }

            a.recycle();

            if (skipFirstUnit != null || warningText != null || minimumMillis != null) {
                periodicWidget.update(skipFirstUnit, warningText, minimumMillis);
            }
        }
    }

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		Log.d("TEST", child.toString());
		super.addView(child, params);
	}

	/**
	 * Starts with 08:00 to 18:00 on every day. Checking the boxes also enables the time views
	 * through onCheckedChanged.
	 */
	private void resetDefaults() {
		setTimeText(8, 0, fromView);
		setTimeText(18, 0, toView);

		for (CheckBox box : dayBoxes) {
			box.setChecked(true);
		}
	}

	/**
	 * When the widget is hidden, a fresh Interval is returned untouched. Otherwise box i becomes
	 * day i, the times are parsed back from the displayed text, and the period comes from the
	 * periodic widget in milliseconds.
	 */
	public Interval getInterval() {
		final Interval interval;
		if (getVisibility() != View.VISIBLE) {
			interval = new Interval();
		} else {
			interval = new Interval();
			for (int i = 0; i < dayBoxes.length; i++) {
				interval.setDay(dayBoxes[i].isChecked(), i);
			}
			interval.setFrom(getHour(fromView), getMinute(fromView));

			interval.setTo(getHour(toView), getMinute(toView));

			interval.setInterval(periodicWidget.getTimeInMillis());
		}
		return interval;
	}

	/**
	 * Both parts are zero-padded, so hour 8 and minute 5 show as 08:05, underlined and bold.
	 * getHour and getMinute depend on this hh:mm form.
	 */
	private void setTimeText(int hour, int minute, TextView textView) {
		final String message;
		message = String.format("<u><b>%02d:%02d</b></u>", hour, minute);
		textView.setText(HtmlConverter.fromHtml(message));
	}

	/**
	 * Builds one equal-width column per weekday in two parallel rows, boxes above and names below;
	 * each column has zero width and weight 1. The names array has one more entry than there are
	 * boxes and entry 0 is skipped, so box i is labelled with name i + 1.
	 */
	private void createDayCheckBoxes() {
		final LinearLayout daysLayout;
		daysLayout = (LinearLayout) findViewById(R.id.view_intervall_days);

		final LinearLayout daysLayoutText;
		daysLayoutText = (LinearLayout) findViewById(R.id.view_intervall_days_text);

		String[] weekdayNames;
		weekdayNames = WeekdayNames.getWeekdayNames ();

		dayBoxes = new CheckBox[weekdayNames.length - 1];

		for (int i = 0; i < dayBoxes.length; i++) {
			FrameLayout parent = new FrameLayout(getContext ());
			CheckBox checkBox;
			checkBox = new CheckBox(getContext ());

			dayBoxes[i] = checkBox;

			final FrameLayout.LayoutParams layoutParams;
			layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
			        LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			parent.addView(checkBox, layoutParams);

			daysLayout.addView(parent, new LayoutParams(
			        0, LayoutParams.WRAP_CONTENT, 1));

			TextView weekdayName;
			weekdayName = new TextView(getContext ());
			weekdayName.setGravity(Gravity.CENTER);
			weekdayName.setText(weekdayNames[i + 1]);
			daysLayoutText.addView(weekdayName, new LayoutParams(
			        0, LayoutParams.WRAP_CONTENT, 1));

			checkBox.setOnCheckedChangeListener(this);
		}
	}

	/**
	 * The interval's period goes to the periodic widget together with duration, which becomes the
	 * shortest period isValid accepts. Day flags are copied by index into the boxes, which also
	 * updates the enabled state.
	 */
	public void setInterval(final Interval interval, long duration) {
		long inMillis = interval.getInterval();
		periodicWidget.setValues(inMillis, duration);

		for (int i = 0; i < interval.getDays().length; i++) {
			dayBoxes[i].setChecked(interval.getDays()[i]);
		}

		setTimeText(interval.getFromHour(), interval.getFromMinute(), fromView);

		setTimeText(interval.getToHour(), interval.getToMinute(), toView);
	}

	/**
	 * The listener is always called with a null dialog and 0. A hidden widget passes straight
	 * through. With no day checked, the user must confirm through a dialog whose cancel button
	 * does nothing. Otherwise the listener runs only if both the period check and the time range
	 * check pass, and each failing check shows its own error.
	 */
	public void confirm(final DialogInterface.OnClickListener listener) {
		if (getVisibility() != View.VISIBLE) {
			listener.onClick(null, 0);
		} else {
			if (!hasCheckedDay()) {
				DialogFactory.showConfirmDialog(getContext(),
						R.string.dialog_empty_interval_title,
						R.string.dialog_empty_interval_message,
						android.R.string.ok, android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
                                    int which) {
								listener.onClick(null, 0);
							}
						}, null);
			} else {
                if (periodicWidget.isValid()) {
                    if (isTimeRangeValid()) {
                        listener.onClick(null, 0);
                    }
                }
			}
		}
	}

	/**
	 * Builds a calendar for the current date, taking only hour and minute from the text and
	 * zeroing seconds and milliseconds. Two such calendars therefore differ only by their time of
	 * day.
	 */
	private Calendar toCalendar(final TextView textView) {
        int hour = getHour(textView);
        int minute = getMinute(textView);

		final Calendar calendar = Calendar.getInstance ();
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		return calendar;
	}

	/**
	 * The range must increase strictly within one day. 08:00 to 18:00 passes, while 18:00 to 18:00
	 * and 22:00 to 06:00 both fail and show a toast.
	 */
	private boolean isTimeRangeValid() {
        final boolean valid;
		if (toCalendar(fromView).compareTo(toCalendar(toView)) < 0) {
			valid = true;
		} else {
			valid = false;
			showInvalidToast();
		}
		return valid;
	}

	private boolean hasCheckedDay() {
		boolean valid = false;
		for (CheckBox checkBox : dayBoxes) {
			if (checkBox.isChecked()) {
				valid = true;
				break;
			}
		}
		return valid;
	}

	private void showInvalidToast() {
		Toast.makeText(getContext(),
				getContext().getString(R.string.view_interval_invalid),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Splits the displayed hh:mm text. Any text without a colon followed by digits makes parsing
	 * throw.
	 */
	private int getMinute(final TextView textView) {

        String[] split = textView.getText().toString().split(":");
        return Integer.parseInt(split[1]);

    }

	private int getHour(final TextView textView) {

        String[] split = textView.getText().toString().split(":");
        return Integer.parseInt(split[0]);
    }

	/**
	 * Opens a 24-hour time picker seeded with the clicked view's current time. On set, the text is
	 * rewritten and the range is checked again only to show the toast; the result is ignored.
	 */
	@Override
	public void onClick(final View v) {
		if (v == fromView
                || v == toView) {
            final TextView target = (TextView) v;
            TimePickerDialog timePickerDialog;
            timePickerDialog = new TimePickerDialog(getContext(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        setTimeText(hour, minute, target);
                        isTimeRangeValid();
                    }
                }, getHour(target), getMinute(target), true);
            timePickerDialog.show();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		updateEnabledState();
	}

	/**
	 * With no day checked, the time views and the period are disabled. One checked box is enough
	 * to enable them all.
	 */
	private void updateEnabledState() {
		boolean hasCheckedDay = false;
		for (CheckBox checkBox : dayBoxes) {
			if (checkBox.isChecked()) {
				hasCheckedDay = true;
				break;
			}
		}
		fromView.setEnabled(hasCheckedDay);
		toView.setEnabled(hasCheckedDay);
        periodicWidget.setEnabled(hasCheckedDay);
	}
}

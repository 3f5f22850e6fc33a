/*
 * Lets the user enter a repeat period as a number plus a unit from the timeunits array, and
 * converts it to milliseconds. Without skipFirstUnit, spinner position 0 means no period and hides
 * the number field. With it, that entry is removed and every position shifts down by one, so
 * position 0 is minutes. A warning line appears while the period is below minimumMillis, and
 * isValid rejects periods below shortestMillis, which setValues supplies.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.collect.Lists;

import java.util.List;

import tk.beldavio.icalimportexport.premium.R;

public class PeriodicWidget extends LinearLayout {
    private Spinner unitSpinner;
    private EditText timeField;
    private TextView warningView;
    /**
     * Lower limit enforced by isValid. It is set only by setValues and is zero until then.
     */
    private long shortestMillis = 0;
    private String warningText;
    /**
     * Lower limit for showing the warning, in milliseconds. It is used only when warningText is
     * set.
     */
    private int minimumMillis;
    private boolean skipFirstUnit = false;

    public PeriodicWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setOrientation(VERTICAL);

        TypedArray a = getContext().obtainStyledAttributes(attrs,
                tk.beldavio.library.R.styleable.PeriodicWidget);

        // Warning text and its minimum are taken only together; with either attribute missing, no
        // warning is shown. Index 2 is in minutes, so 30 becomes 1800000 milliseconds.
        skipFirstUnit = a.getBoolean(0, false);
        if (a.hasValue(1) && a.hasValue(2)) {
            warningText = getResources().getString(a.getResourceId(1, 0));
            minimumMillis = a.getInt(2, 0) * (60 * 1000);
        }

        a.recycle();

        LayoutInflater.from(getContext()).inflate(R.layout.view_periodic, this);

        unitSpinner = (Spinner) findViewById(R.id.view_periodic_reminder_timeunit);
        timeField = (EditText) findViewById(R.id.view_periodic_reminder_time);
        warningView = (TextView) findViewById(R.id.view_periodic_reminder_warning);
        if (warningText != null) {
            warningView.setText(warningText);
        }

        setupSpinner();
    }

    /**
     * Null arguments keep the current values. The spinner is rebuilt so a changed skipFirstUnit
     * takes effect, which also resets the selection to the first entry.
     */
    public void update(Boolean skipFirstUnit, String initialWarningText, Integer minimumMillis) {
        if (skipFirstUnit != null) {
            this.skipFirstUnit = skipFirstUnit;
        }

        if (initialWarningText != null) {
            warningText = initialWarningText;
            warningView.setText(initialWarningText);
        }

        if (minimumMillis != null) {
            this.minimumMillis = minimumMillis;
        }

        setupSpinner();
    }

    private void setupSpinner() {
        List<CharSequence> timeunitTypes = Lists.newArrayList(getContext().getResources().getTextArray(R.array.timeunits));
        if (skipFirstUnit) {
            timeunitTypes.remove(0);
        }

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(),
                android.R.layout.simple_spinner_item, timeunitTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        unitSpinner.setAdapter(adapter);

        // Without skipFirstUnit, choosing position 0 hides the number field while keeping its
        // space, and clears its error.
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {
                if (!skipFirstUnit) {
                    timeField.setVisibility(position != 0 ? VISIBLE : INVISIBLE);
                    timeField.setError(null);
                }

                updateWarning();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        timeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateWarning();
            }
        });

        unitSpinner.setSelection(0);
        updateWarning();
    }

    /**
     * An ArrayAdapter's item id equals its position, so after the shift for skipFirstUnit, id 1 is
     * minutes, 2 hours, 3 days and 4 weeks; any other id gives 0. An empty field counts as 600000
     * milliseconds, which is ten minutes. For example, 3 with id 2 gives 3 * 3600000 = 10800000.
     */
    public long getTimeInMillis() {
        long milliseconds = 0;

        if (!skipFirstUnit) {
            if (unitSpinner.getSelectedItemPosition() == 0) {
                return 0;
            }
        }

        if (TextUtils.isEmpty(timeField.getText())) {
            return 600 * 1000;
        }

        // Text that is not a whole number makes parseLong throw.
        long time = Long.parseLong(timeField.getText().toString());

        long selectedItemId = unitSpinner.getSelectedItemId();
        if (skipFirstUnit) {
            selectedItemId++;
        }

        if (selectedItemId == 1) {
            milliseconds = time * 60 * 1000l;
        } else if (selectedItemId == 2) {
            milliseconds = time * 60 * 60 * 1000l;
        } else if (selectedItemId == 3) {
            milliseconds = time * 24 * 60 * 60 * 1000l;
        } else if (selectedItemId == 4) {
            milliseconds = time * 7 * 24 * 60 * 60 * 1000l;
        }
        return milliseconds;
    }

    /**
     * With a 15-minute minimum, entering 10 minutes gives 600000, which is below 900000, so the
     * warning shows. An empty field also counts as ten minutes here.
     */
    private void updateWarning() {
        if (warningText != null) {
            boolean lengthValid = true;
            if (skipFirstUnit || unitSpinner.getSelectedItemPosition() != 0) {
                if (getTimeInMillis() < minimumMillis) {
                    lengthValid = false;
                }
            }

            warningView.setVisibility(lengthValid ? GONE : VISIBLE);
        }
    }

    /**
     * With no period selected, the widget is valid. Otherwise the field must be non-empty and give
     * a nonzero period of at least shortestMillis.
     */
    public boolean isValid() {
        if (skipFirstUnit || unitSpinner.getSelectedItemPosition() > 0) {
            if (!TextUtils.isEmpty(timeField.getText()) && getTimeInMillis() != 0
                            && getTimeInMillis() >= shortestMillis) {
                return true;
            } else {
                showTooShortError();
                return false;
            }
        }
        return true;
    }

    /**
     * Picks the largest of days, hours and minutes that divides the period evenly. So 7200000
     * shows as 2 hours, and 90000 shows as 1 minute after truncation. Weeks are never chosen, so
     * 14 days stays 14 days. A zero period selects the first entry and leaves the text unchanged.
     */
    public void setValues(long milliseconds, long shortestMillis) {
        this.shortestMillis = shortestMillis;
        int selection;
        if (milliseconds == 0) {
            selection = 0;
        } else if (milliseconds % (86400 * 1000) == 0) {
            selection = 3;
            timeField.setText(Long.toString(milliseconds / (86400 * 1000)));
        } else if (milliseconds % (3600 * 1000) == 0) {
            selection = 2;
            timeField.setText(Long.toString(milliseconds / (3600 * 1000)));
        } else {
            selection = 1;
            timeField.setText(Long.toString(milliseconds / (60 * 1000)));
        }

        // Without the first unit in the list every index moves down by one.
        if (skipFirstUnit && selection > 0) {
            selection--;
        }
        unitSpinner.setSelection(selection);
        timeField.setSelection(timeField.getText().length());
    }

    /**
     * Shows the limit in whole minutes, so 300000 appears as 5.
     */
    private void showTooShortError() {
        timeField.setError(getContext().getString(R.string.view_interval_too_short,
                Integer.toString((int) (shortestMillis / (60 * 1000)))));
        timeField.requestFocus();
    }

    /**
     * Only the field and the spinner change; the widget's own enabled flag stays as it was.
     */
    @Override
    public void setEnabled(boolean enabled) {
        timeField.setEnabled(enabled);
        unitSpinner.setEnabled(enabled);
    }
}

/*
 * Combines a CheckBox with a help view: the label comes from a plain string or an HTML string
 * attribute, and tapping the help view opens an info dialog with the help text. Checkable calls,
 * the change listener and setEnabled are all forwarded to the inner CheckBox.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.licensing.LibraryResources;
import tk.beldavio.icalimportexport.premium.R;

/**
 * A checkbox with a help button, which shows a dialog with the help text given as attribute
 */
public class HelpCheckBox extends LinearLayout implements View.OnClickListener, Checkable {

    /**
     * Read from the third styleable attribute, and 0 when that attribute is absent; it is passed
     * unchanged to the info dialog.
     */
    private int helpResId;
    private View helpView;
    private CheckBox checkBox;

    public HelpCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public HelpCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, LibraryResources.Styleable.HelpCheckBox);
        LayoutInflater.from(getContext()).inflate(R.layout.view_help_checkbox, this);

        helpView = findViewById(R.id.view_help_checkbox_help);
        helpView.setOnClickListener(this);

        checkBox = (CheckBox) findViewById(R.id.view_help_checkbox_checkbox);

        // Styleable index 0 holds a plain string, index 1 an HTML string, and index 2 the help
        // text. When both labels are missing, the checkbox is hidden and only the help view
        // remains.
        int textRes = typedArray.getResourceId(0, 0);

        if (textRes == 0) {
            // maybe we are given a html instead a string resource
            textRes = typedArray.getResourceId(1, 0);
            if (textRes == 0) {
                checkBox.setVisibility(View.GONE);
            } else {
                checkBox.setText(HtmlConverter.fromHtml(getResources().getString(textRes)));
            }
        } else {
            checkBox.setText(textRes);
        }

        helpResId = typedArray.getResourceId(2, 0);

        typedArray.recycle();
    }

    /**
     * Callbacks receive the inner CheckBox as buttonView, not this view, so listeners compare
     * against getCheckBox().
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener(listener);
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    @Override
    public void onClick(View v) {
        ClickGuard.guard(v);
        DialogFactory.showInfoDialog(helpResId, getContext());
    }

    @Override
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    @Override
    public void setEnabled(boolean enabled) {
        checkBox.setEnabled(enabled);
    }
}

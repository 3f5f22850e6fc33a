/*
 * Wraps an inflated text field for a name. An empty entry is returned as null, and validate marks
 * the field with an error when no name is entered.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import tk.beldavio.icalimportexport.premium.R;

public class NameView extends LinearLayout {
	private EditText nameField;

	public NameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public NameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NameView(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_name, this);

		nameField = (EditText) findViewById(R.id.view_name_name);
	}

	public EditText getEditText() {
		return nameField;
	}

	public String getName() {
		String name = nameField.getText().toString();
		if (TextUtils.isEmpty(name)) {
			name = null;
		}
		return name;
	}

	/**
	 * Moves the cursor to the end of the new text, so editing continues after it.
	 */
	public void setName(String text) {
		nameField.setText(text);
		nameField.setSelection(nameField.length());
	}

	/**
	 * Checks through getName, so an empty field counts as missing. In that case it returns false
	 * and shows the error message on the field.
	 */
	public boolean validate() {
		boolean valid;
		if (TextUtils.isEmpty(getName())) {
			valid = false;
			nameField
					.setError(getResources().getString(R.string.view_name_error));
		} else {
			valid = true;
		}
		return valid;
	}
}

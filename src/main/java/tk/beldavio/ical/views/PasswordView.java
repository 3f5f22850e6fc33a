/*
 * Inflates two password fields and checks that the first is strong enough and that the second
 * repeats it exactly. getPassword reads only the first field.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import tk.beldavio.icalimportexport.premium.R;

public class PasswordView extends LinearLayout {
    private EditText password1Field;
    private EditText password2Field;

    /**
     * matches tests the whole string, so these patterns accept any text that holds at least one
     * ASCII letter, or at least one digit, anywhere.
     */
    private static String LETTER_PATTERN = ".*?[a-zA-Z]+.*?";
    private static String DIGIT_PATTERN = ".*?[0-9]+.*?";
    private static int MIN_LENGTH = 6;

    public PasswordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PasswordView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);

        LayoutInflater.from(getContext()).inflate(R.layout.view_password, this);

        password1Field = (EditText) findViewById(R.id.view_password_password1);
        password2Field = (EditText) findViewById(R.id.view_password_password2);
    }

    /**
     * The checks run in order and stop at the first failure, which sets an error on the failing
     * field and focuses it. For example, abc12 fails for being five characters long and abcdef
     * fails for lacking a digit. abc123 passes the first check and must then equal the second
     * field.
     */
    public boolean validate() {
        String password = password1Field.getText().toString();

        boolean valid = true;
        if (!(password.matches(LETTER_PATTERN) &&
                password.matches(DIGIT_PATTERN) &&
                password.length() >= MIN_LENGTH)) {

            valid = false;
            password1Field.setError(getContext().getString(R.string.view_password_insufficientpassword));
            password1Field.requestFocus();
        } else if (!TextUtils.equals(password1Field.getText(), password2Field.getText())) {
            valid = false;
            password2Field.setError(getContext().getString(R.string.view_password_nomatch));
            password2Field.requestFocus();
        }
        return valid;
    }

    public String getPassword() {
        return password1Field.getText().toString();
    }
}

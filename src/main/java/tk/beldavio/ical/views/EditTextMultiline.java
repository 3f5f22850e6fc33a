/*
 * Multiline edit field that passes its visibility and enabled state on to its parent and can swap
 * the keyboard action sent to the input method.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class EditTextMultiline extends AppCompatEditText {

    /**
     * Keyboard action code to force; 0 leaves the input method settings untouched.
     */
    private int imeActions = 0;

    public EditTextMultiline(Context context) {
        super(context);
    }

    public EditTextMultiline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextMultiline(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setImeActions(int imeActions) {
        this.imeActions = imeActions;
    }

    @Override
    public void setVisibility(int visibility) {
        // The cast needs a parent that is a View.
        super.setVisibility(visibility);
        ((View) getParent()).setVisibility(visibility);
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        ((View) getParent()).setEnabled(enabled);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        if (imeActions != 0) {
            // The current action is replaced only when its bits overlap the configured ones.
            // Example: DONE (6) with NEXT (5) set gives 6 & 5 = 4, so DONE is cleared and NEXT is
            // set; GO (2) does not overlap 5 and stays as it is.
            int currentImeAction = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
            if ((this.imeActions & currentImeAction) != 0) {
                outAttrs.imeOptions = outAttrs.imeOptions ^ currentImeAction;
                outAttrs.imeOptions |= this.imeActions;
            }

            // Multiline fields normally carry the no-enter-action flag so Enter inserts a newline;
            // clearing it lets the keyboard show the action key instead.
            if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
                outAttrs.imeOptions &= ~ EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            }
        }

        return ic;
    }

}

/*
 * Edit field that passes each visibility and enabled change on to its parent view as well, so a
 * wrapping container shows, hides, enables and disables together with it.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.View;

public class CallbackEditText extends AppCompatEditText {
    public CallbackEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CallbackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallbackEditText(Context context) {
        super(context);
    }

    @Override
    public void setVisibility(int visibility) {
        // The cast needs a parent that is a View; the parent's state is changed after this field's
        // own.
        super.setVisibility(visibility);
        ((View) getParent()).setVisibility(visibility);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        ((View) getParent()).setEnabled(enabled);
    }
}

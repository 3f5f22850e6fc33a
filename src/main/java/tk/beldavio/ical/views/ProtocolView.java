/*
 * A spinner of URL scheme prefixes read from a string-array resource. The default is
 * protocol_http, or the array named by the first attribute of the CoolEditText styleable. With a
 * single entry, it drops its background and padding and swallows touches, so it shows as a fixed
 * label. stripProtocol splits a typed address into prefix and remainder and selects the matching
 * prefix in the spinner.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import tk.beldavio.icalimportexport.premium.R;

public class ProtocolView extends AppCompatSpinner {
    private String[] protocolNames;
    private Drawable defaultBackground;
    private int protocolArrayRes;
    private ArrayAdapter<CharSequence> adapter;

    public ProtocolView(Context context) {
        super(context);
        init(null);
    }

    public ProtocolView(Context context, int mode) {
        super(context, mode);
        init(null);
    }

    public ProtocolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ProtocolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public ProtocolView(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // The background is saved before setProtocols can clear it, so a later switch to an array
        // with several entries can restore it.
        int arrayRes = R.array.protocol_http;
        defaultBackground = getBackground();

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    tk.beldavio.library.R.styleable.CoolEditText);

            arrayRes = a.getResourceId(0, R.array.protocol_http);

            a.recycle();
        }
        setProtocols(arrayRes);
    }

    /**
     * Reloads only when the resource id changes. protocolArrayRes starts at 0, so the first call
     * loads the array.
     */
    public void setProtocols(@ArrayRes int arrayRes) {
        if (protocolArrayRes != arrayRes) {
            this.protocolArrayRes = arrayRes;

            protocolNames = getResources().getStringArray(arrayRes);

            adapter = ArrayAdapter.createFromResource(getContext(),
                    arrayRes,
                    android.R.layout.simple_spinner_dropdown_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            setAdapter(adapter);

            if (adapter.getCount() > 1) {
                setBackgroundDrawable(defaultBackground);
            } else {
                setBackgroundDrawable(null);
                setPadding(0, 0, 0, 0);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming the touch keeps the drop-down from opening when there is nothing to choose.
        if (adapter != null && adapter.getCount() <= 1) {
            return true;
        }

        return super.onTouchEvent(event);
    }

    @Nullable
    public String stripProtocol(@NonNull String string) {
        String strippedString = string.trim();

        if (strippedString.startsWith("webcal://")) {
            strippedString = "http://" + strippedString.substring("webcal://".length());
        }

        for (int i = 0; i < protocolNames.length; i++) {
            String protocolName = protocolNames[i];

            if (strippedString.startsWith(protocolName)) {
                setSelection(i);
                return strippedString.substring(protocolName.length());
            }
        }
        return null;
    }
}

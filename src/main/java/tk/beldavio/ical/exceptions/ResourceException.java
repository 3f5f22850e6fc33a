/*
 * Base checked exception that holds a string resource id and renders it only when getMessage is
 * given a Context, so the text is localized at display time. Subclasses supply format arguments
 * through getStringParams, and a ParserException cause adds its last parsed lines after the
 * message.
 */
package tk.beldavio.ical.exceptions;

import android.content.Context;
import android.text.TextUtils;

import net.fortuna.ical4j.data.ParserException;

import tk.beldavio.icalimportexport.premium.R;

public class ResourceException extends Exception {

    private int errorRes;

    public ResourceException(int errorRes, Throwable throwable) {
        super(throwable);
        this.errorRes = errorRes;
    }
    public ResourceException(int errorRes) {
        this.errorRes = errorRes;
    }

    public String getMessage(Context context) {
        Throwable cause = getCause();
        StringBuilder listBuilder = new StringBuilder(context.getString(errorRes, getStringParams()));
        if(cause != null) {
            if (cause instanceof ParserException) {
                String lastLines = ((ParserException) cause).getLastLines();

                if (!TextUtils.isEmpty(lastLines)) {
                    listBuilder.append(context.getString(R.string.error_event_data));
                    listBuilder.append(lastLines);
                }
            }
        }

        return listBuilder.toString();
    }

    /**
     * Default of no arguments; subclasses override this to fill placeholders in their string.
     */
    protected Object[] getStringParams() {
        return new Object[0];
    }
}

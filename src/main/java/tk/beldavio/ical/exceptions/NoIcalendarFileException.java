/*
 * Signals input that is not an iCalendar file; the URL constructor picks a with-URL string
 * resource and supplies the URL as format arguments.
 */
package tk.beldavio.ical.exceptions;

import android.text.TextUtils;

import tk.beldavio.icalimportexport.premium.R;

public class NoIcalendarFileException extends ResourceException {

    private String url;

    public NoIcalendarFileException(Exception e) {
        super(R.string.error_parsing_noicalendarfile, e);
    }

    public NoIcalendarFileException(String url, Exception e) {
        super(R.string.error_parsing_noicalendarfile_with_url, e);
        this.url = url;
    }

    /**
     * The URL goes in twice, filling two placeholders of the with-URL string; an empty URL gives
     * no arguments.
     */
    @Override
    protected Object[] getStringParams() {
        if (!TextUtils.isEmpty(url)) {
            return new Object[]{url, url};
        } else {
            return super.getStringParams();
        }
    }
}

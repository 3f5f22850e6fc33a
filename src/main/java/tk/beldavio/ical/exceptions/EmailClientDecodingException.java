/*
 * Wraps a causing throwable in a ResourceException shown through the email-decoding error string
 * resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.premium.R;

public class EmailClientDecodingException extends ResourceException {

    public EmailClientDecodingException(Throwable throwable) {
        super(R.string.error_email_decoding, throwable);
    }
}

/*
 * Builds a plain-text send intent. Recipient, subject and body extras are added only when they are
 * non-empty.
 */
package tk.beldavio.ical.tools;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;

/**
 * Creates share intents for text and files
 */
public class ShareIntentFactory {

	public static Intent createShareIntent(final String mailTo, final String subject, final String content,
			final Uri... uri) {
		final Intent intent = new Intent();
		// Zero or one Uri gives ACTION_SEND. Two or more give ACTION_SEND_MULTIPLE, matching the
		// list form of EXTRA_STREAM further down.
		if (uri != null && uri.length > 1) {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		} else {
			intent.setAction(Intent.ACTION_SEND);
		}
		intent.setType("text/plain");
		if (!TextUtils.isEmpty(mailTo))
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo });
		if (!TextUtils.isEmpty(subject))
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (!TextUtils.isEmpty(content))
			intent.putExtra(Intent.EXTRA_TEXT, content);

		if (uri != null && uri.length > 0) {
			if (uri.length == 1) {
				intent.putExtra(Intent.EXTRA_STREAM, uri[0]);
			} else {
				// The varargs array is copied into an ArrayList, because
				// putParcelableArrayListExtra needs that type.
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(uri)));
			}
		}
		return intent;
	}
}

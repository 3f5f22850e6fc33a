/*
 * Dialog button handler that builds a share intent from the credential adapter's user, pass and
 * email URI, starts it, and shows a toast when no activity accepts it.
 */
package tk.beldavio.ical.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.icalimportexport.premium.R;

public class SendEmailClickListener implements DialogInterface.OnClickListener {
	private Activity activity;
	private CredentialInputAdapter credentials;

	public SendEmailClickListener(Activity activity, CredentialInputAdapter credentials) {
		this.activity = activity;
		this.credentials = credentials;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The exported file goes along as the attachment.
		Intent intent = ShareIntentFactory.createShareIntent(credentials.getUser(), credentials.getPass(), null, credentials.getEmailUri());
		try {
			this.activity.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this.activity, R.string.toast_no_email_intent, Toast.LENGTH_LONG).show();
		}
	}
}

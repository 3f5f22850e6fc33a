/*
 * Copies text to the system clipboard and reads it back. Below Honeycomb it uses the deprecated
 * android.text.ClipboardManager; from Honeycomb on it uses android.content.ClipboardManager with
 * ClipData.
 */
package tk.beldavio.ical.tools;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClipboardHelper {

	private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.tools.ClipboardHelper");

	@SuppressWarnings("deprecation")
	public static void copyToClipboard(Context context, String text) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			// Every copied text gets the same clip label, "Unlock code", whatever its content.
			android.content.ClipData clip = ClipData.newPlainText(
					"Unlock code", text);
			clipboard.setPrimaryClip(clip);
		}
	}

	@SuppressWarnings("deprecation")
	public static CharSequence getClipboardText(Context context) {
		// Stays null when the clipboard holds nothing readable.
		CharSequence input = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = ((ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE));
			input = clipboard.getText();
		} else {
			android.content.ClipboardManager clipboard = ((android.content.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE));

			ClipData data = clipboard.getPrimaryClip();
			// A missing clip or a clip with zero items gives null. Only the text of the first item
			// is read.
			if (data != null && data.getItemCount() != 0) {
				input = data.getItemAt(0).getText();
			}
		}
		return input;
	}
}

/*
 * Parses HTML into styled text, using the flags overload with legacy mode (0) on Android N and
 * later and the older one-argument form before that.
 */
package tk.beldavio.ical.tools;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlConverter {
	public static Spanned fromHtml(String html) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, 0);
		}
		return Html.fromHtml(html);
	}
}

package tk.beldavio.ical.tools.net;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks of addresses typed by the user.
 */
public class UrlUtils {

    /**
     * True for a web address such as "https://dav.example.com/cal/"; a placeholder like
     * "https://[server]/dav" is not one.
     */
    public static boolean isValidUrl(String url) {
        return !TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches();
    }
}

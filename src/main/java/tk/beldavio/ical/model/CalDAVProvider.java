package tk.beldavio.ical.model;

import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.icalimportexport.premium.R;

/**
 * A known CalDAV service: its name, website and server address, and how the connect screen treats
 * the address. A part of the server address in brackets, e.g. "[server]", is selected for the
 * user to replace.
 */
public class CalDAVProvider {

    public enum URL_TYPE {
        /**
         * The address is shown and can be edited.
         */
        FULL,
        /**
         * The address is fixed; only name and website are shown.
         */
        NONE,
        /**
         * No address nor password: the account is connected through the provider's sign-in.
         */
        OAUTH
    }

    /**
     * Builds the address to connect to from the entered one and the credentials.
     */
    public interface URLFormatter {
        String format(String connectUri, CharSequence username, CharSequence password);
    }

    /**
     * Checks the username; the message of the thrown exception is shown at the username field.
     */
    public interface URLValidator {
        void validate(CharSequence username) throws Exception;
    }

    private final String name;
    private final String website;
    private final String serverUrl;
    private final URL_TYPE urlType;
    private final int warningResId;
    private URLFormatter urlFormatter;
    private URLValidator validator;

    public CalDAVProvider(String name, String website, String serverUrl, URL_TYPE urlType, int warningResId) {
        this.name = name;
        this.website = website;
        this.serverUrl = serverUrl;
        this.urlType = urlType;
        this.warningResId = warningResId;
    }

    /**
     * The providers in the order they are listed.
     */
    public static List<CalDAVProvider> getProviders(Resources resources) {
        List<CalDAVProvider> providers = new ArrayList<>();

        providers.add(new CalDAVProvider("Google", "https://calendar.google.com",
                "https://apidata.googleusercontent.com/caldav/v2/", URL_TYPE.OAUTH, 0));

        // The Apple ID is an e-mail address.
        final String wrongUsername = resources.getString(R.string.activity_caldavconnect_error_wrong_username);
        CalDAVProvider iCloud = new CalDAVProvider("iCloud", "https://www.icloud.com",
                "https://caldav.icloud.com", URL_TYPE.NONE, 0);
        iCloud.validator = new URLValidator() {
            @Override
            public void validate(CharSequence username) throws Exception {
                if (TextUtils.isEmpty(username) || !username.toString().contains("@")) {
                    throw new Exception(wrongUsername);
                }
            }
        };
        providers.add(iCloud);

        // The calendar home of a Yahoo account lies below its username.
        final CalDAVProvider yahoo = new CalDAVProvider("Yahoo", "https://calendar.yahoo.com",
                "https://caldav.calendar.yahoo.com", URL_TYPE.NONE, 0);
        yahoo.urlFormatter = new URLFormatter() {
            @Override
            public String format(String connectUri, CharSequence username, CharSequence password) {
                return yahoo.serverUrl + "/dav/" + Uri.encode(username.toString()) + "/Calendar/";
            }
        };
        providers.add(yahoo);

        providers.add(new CalDAVProvider("Nextcloud", "https://nextcloud.com",
                "https://[server]/remote.php/dav", URL_TYPE.FULL, 0));

        return providers;
    }

    public String getName() {
        return name;
    }

    public String getWebsite() {
        return website;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public URL_TYPE getUrlType() {
        return urlType;
    }

    /**
     * 0 when the provider opens without a warning.
     */
    public int getWarningResId() {
        return warningResId;
    }

    public URLFormatter getUrlFormatter() {
        return urlFormatter;
    }

    public URLValidator getValidator() {
        return validator;
    }
}

/*
 * Holds process-wide configuration for the app: the current app type, the license provider class,
 * the calendar file extensions, shared date formats, day lengths in milliseconds, and the activity
 * and fragment classes used for navigation. Most fields are public static and not final, so other
 * code can reassign them. isCalendarFile is its only logic.
 */
package tk.beldavio.ical;

import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import net.fortuna.ical4j.util.TimeZones;

import tk.beldavio.licensing.LicenseHolder;
import tk.beldavio.ical.fragments.caldav.CalDavConnectFragment;
import tk.beldavio.ical.licensing.AppType;
import tk.beldavio.ical.licensing.LicenseProvider;
import tk.beldavio.ical.sync.SyncerReportActivity;

public abstract class AppConstants {

    public static AppType.TYPE currentAppType = null;

    public static Class<? extends LicenseProvider> licenseControllerClass = LicenseHolder.licensedActivity;

    /**
     * Matching in isCalendarFile is case-sensitive, so only these exact spellings count: "x.ICS"
     * is not matched, while "x.iCal" is.
     */
    public static final List<String> supportedExtensions = Arrays
            .asList(".ics", ".ical", ".iCalendar", ".icalendar", ".vcs", ".iCal");

    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    static {
    	// Only dateFormat is pinned to UTC, while dateTimeFormat and fileNameFormat format in the
    	// device's default time zone.
    	dateFormat.setTimeZone(TimeZones.getUtcTimeZone());
    }
    
    public static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    public static long dayMillis = DateUtils.DAY_IN_MILLIS;

    public static long twoDaysMillis = DateUtils.DAY_IN_MILLIS * 2;

    public static final char[] keyChars = "REPLACE_WITH_KEY".toCharArray();

    public static boolean isIcsOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    public static String packagePrefix = "example.icalimportexport";
    public static String localPackage = packagePrefix + ".local";


    public static Class<?> mainActivityClass;

    public static Class<?> syncReportClass;

    public static Class<?> launcherActivityClass;

    public static Class<?> defaultFragmentClass;

    static {
        mainActivityClass = StartActivity.class;
        syncReportClass = SyncerReportActivity.class;
        launcherActivityClass = StartActivity.class;
        defaultFragmentClass = CalDavConnectFragment.class;
    }

    /**
     * Returns true when the path ends with any listed extension; null or empty paths return false
     * without checking.
     */
    public static boolean isCalendarFile(String path) {
        if (!TextUtils.isEmpty(path)) {

            for (String ext : AppConstants.supportedExtensions) {
                if (path.endsWith(ext)) {
                    return true;
                }
            }
        }

        return false;
    }
}

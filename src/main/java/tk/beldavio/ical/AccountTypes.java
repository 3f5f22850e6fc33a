package tk.beldavio.ical;

/**
 * Account types whose calendars the app treats in a special way.
 */
public class AccountTypes {

    /**
     * The app's own CalDAV accounts. The app is their sync adapter, so it may edit their
     * calendars.
     */
    public static final String EDITABLE_TYPE = AppConstants.packagePrefix;

    /**
     * Up to API 16 the app's local calendars belong to an account of its own of this type, named
     * "icalimportexport".
     */
    public static final String LOCAL_LEGACY_TYPE = AppConstants.localPackage;
}

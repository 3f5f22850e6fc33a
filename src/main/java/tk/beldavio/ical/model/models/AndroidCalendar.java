/*
 * Models one calendar row of the Android calendar provider and adapts to that provider's column
 * names and URI, which differ by API level and are fixed once when the class loads. An instance is
 * filled from a provider cursor by loadFromCursor, from a parcel through CREATOR, or from JSON by
 * fromJson. The flags derived from its account type decide how other code may write to the
 * calendar. The nested CalendarEditor collects column values and writes them with insert or
 * updateCalendar, through a provider accessor scoped to the calendar's account, and releases the
 * provider afterwards.
 */
package tk.beldavio.ical.model.models;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.ical.AccountTypes;
import tk.beldavio.ical.tools.ColorTools;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.ical.tools.release.ProviderReleaser;
import tk.beldavio.ical.tools.provider.CalendarScopedAccessor;
import tk.beldavio.ical.tools.provider.ProviderAccessor;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.icalimportexport.premium.R;

@SuppressLint("InlinedApi")
public class AndroidCalendar implements Serializable {
    private static final long serialVersionUID = 4753110120221755121L;
    /**
     * Each name is chosen once, at class initialization, from the running API level. For example,
     * on API 10 DISPLAY_NAME_COLUMN is "displayName", and on API 14 or later it is
     * "calendar_displayName". Cursor reads, ContentValues and JSON keys all use these constants,
     * so they follow the running provider.
     */
    public static final String ID_COLUMN = "_id",
            ACCOUNT_NAME_COLUMN = isBeforeIcs() ? "_sync_account" : "account_name",
            ACCOUNT_TYPE_COLUMN = isBeforeIcs() ? "_sync_account_type" : "account_type",
            SYNC_ID_COLUMN = "_sync_id",
            CTAG_COLUMN = "cal_sync1",
            SYNC2_COLUMN = "cal_sync2",
            SYNC_TOKEN_COLUMN = "cal_sync3",
            IGNORE_REMOTE_CHANGES_COLUMN = "cal_sync4",
            ALLOWED_REMINDERS_COLUMN = "allowedReminders",
            NAME_COLUMN = "name",
            DISPLAY_NAME_COLUMN = isBeforeIcs() ? "displayName" : "calendar_displayName",
            VISIBLE_COLUMN = isBeforeIcs() ? "selected" : "visible",
            COLOR_COLUMN = isBeforeIcs() ? "color" : "calendar_color",
            ACCESS_LEVEL_COLUMN = isBeforeIcs() ? "access_level" : "calendar_access_level",
            SYNC_EVENTS_COLUMN = "sync_events",
            DIRTY_COLUMN = "dirty",
            LOCATION_COLUMN = isBeforeIcs() ? "location" : "calendar_location",
            TIMEZONE_COLUMN = isBeforeIcs() ? "timezone" : "calendar_timezone",
            OWNER_ACCOUNT_COLUMN = "ownerAccount",
            IS_PRIMARY_COLUMN = "isPrimary";

    /**
     * fromValue maps 700 to AccessLevel.OWNER. It is the level of a new instance and the level
     * insert writes when none was set.
     */
    public static final int DEFAULT_ACCESS_LEVEL = 700;

    /**
     * The access levels of the calendar provider (CalendarContract.Calendars.CAL_ACCESS_*), each
     * with its name for the user.
     */
    public enum AccessLevel {
        NONE(0, R.string.access_level_none),
        FREEBUSY(100, R.string.access_level_freebusy),
        READ(200, R.string.access_level_read),
        RESPOND(300, R.string.access_level_respond),
        OVERRIDE(400, R.string.access_level_override),
        CONTRIBUTOR(500, R.string.access_level_contributor),
        EDITOR(600, R.string.access_level_editor),
        OWNER(700, R.string.access_level_owner),
        ROOT(800, R.string.access_level_root);

        private final int value;
        private final int textRes;

        AccessLevel(int value, int textRes) {
            this.value = value;
            this.textRes = textRes;
        }

        public int getValue() {
            return value;
        }

        public int getTextRes() {
            return textRes;
        }

        /**
         * The highest level not above the stored value.
         */
        public static AccessLevel fromValue(int value) {
            // Starting at NONE makes any negative value yield NONE. values() is in ascending
            // order, so the last level that matches is the highest one not above the value. For
            // example, 650 gives EDITOR (600 ≤ 650, 700 > 650), and 900 gives ROOT.
            AccessLevel result = NONE;
            for (AccessLevel level : values()) {
                if (level.value <= value) {
                    result = level;
                }
            }
            return result;
        }
    }

    public static final String CALLER_IS_SYNCADAPTER_COLUMN = "caller_is_syncadapter";

    public static final Parcelable.Creator<AndroidCalendar> CREATOR =
            new Parcelable.Creator<AndroidCalendar>() {
                @Override
                public AndroidCalendar createFromParcel(Parcel in) {
                    return fromParcel(in);
                }

                public AndroidCalendar fromParcel(Parcel in) {
                    // The constructor runs the field initializers, so accessLevel is OWNER. Fields
                    // not read below keep their defaults: displayName, sourceId and timeZone are
                    // null, and isSyncable and isPrimary are false.
                    AndroidCalendar calendar = new AndroidCalendar();
                    // The reads must follow exactly the order in which the parcel was written.
                    // Reading one field out of order shifts every field after it.
                    calendar.id = in.readLong();
                    calendar.name = in.readString();
                    calendar.color = in.readInt();
                    calendar.colorNoAlpha = in.readInt();
                    calendar.ownerAccount = in.readString();
                    // Any positive int reads as true, and zero or a negative int reads as false.
                    calendar.isVisible = in.readInt() > 0;
                    calendar.accountType = in.readString();
                    calendar.accountName = in.readString();
                    calendar.ignoreRemotePropertyChanges = in.readInt() > 0;
                    calendar.ctag = in.readString();
                    calendar.syncToken = in.readString();
                    calendar.entries = in.readInt();

                    return calendar;
                }

                @Override
                public AndroidCalendar[] newArray(int size) {
                    return new AndroidCalendar[size];
                }
            };

    /**
     * True up to and including API 16. The field is not final, but LOCAL_ACCOUNT_TYPE below takes
     * its value once, at class initialization, and does not follow later changes.
     */
    public static boolean IS_LEGACY_API = Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
    public static final String LOCAL_ACCOUNT_TYPE = IS_LEGACY_API ? AccountTypes.LOCAL_LEGACY_TYPE : "LOCAL";
    public static Uri CONTENT_URI = null;
    public static String PROVIDER_AUTHORITY = null;

    static {
        // There are three ranges. Below API 8 the authority is "calendar". From API 8 to 13 a
        // literal URI on "com.android.calendar" is used. From API 14 on, the CalendarContract
        // constant is used with the same authority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) /* older than froyo */ {
            CONTENT_URI = Uri.parse("content://calendar/calendars");
            PROVIDER_AUTHORITY = "calendar";
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) /* older than ics */ {
            CONTENT_URI = Uri.parse("content://com.android.calendar/calendars");
            PROVIDER_AUTHORITY = "com.android.calendar";
        } else {
            CONTENT_URI = CalendarContract.Calendars.CONTENT_URI;
            PROVIDER_AUTHORITY = "com.android.calendar";
        }
    }

    private static boolean isBeforeIcs() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isLocalAccountType(String type) {
        // A null or empty type gives false. "local" is compared ignoring case, so the "LOCAL" used
        // by LOCAL_ACCOUNT_TYPE also matches. The legacy type must match exactly.
        return !TextUtils.isEmpty(type) && ("local".equalsIgnoreCase(type) || AccountTypes.LOCAL_LEGACY_TYPE.equals(type));
    }

    public static boolean isImportExportAccount(String accountName, String accountType) {
        // Both checks must pass: the type must be local, and the name must equal
        // "icalimportexport" exactly, case included. That is the same name insert falls back to.
        return isLocalAccountType(accountType) && TextUtils.equals("icalimportexport", accountName);
    }

    private String accountType, accountName;
    private String sourceId;
    private int color, colorNoAlpha, entries;
    private boolean isVisible, isSyncable, supportsReminderEmail, ignoreRemotePropertyChanges;
    private long id;
    private String name, displayName, ownerAccount, ctag, syncToken;
    private boolean isPrimary;
    private AccessLevel accessLevel = AccessLevel.fromValue(DEFAULT_ACCESS_LEVEL);
    private String timeZone;

    public boolean isLocalAccount() {
        return isLocalAccountType(accountType);
    }

    /**
     * Local calendars have no sync adapter, so the app writes them as theirs, with the calendar's
     * account on every URI (CalendarScopedAccessor).
     */
    public boolean needsScopedAccess() {
        // This method and the capability methods that follow all end in isLocalAccountType on the
        // account type. So they are all true for exactly the same calendars, and a calendar whose
        // account type is null or empty has none of them.
        return isLocalAccount();
    }

    /**
     * As sync adapter the app may also write the sync columns and link recurrence exceptions to
     * their parent event.
     */
    public boolean hasFullAccess() {
        return needsScopedAccess();
    }

    /**
     * Events that other apps delete stay in a local calendar flagged as deleted, as no sync
     * adapter removes them.
     */
    public boolean needsDeletedCleanup() {
        return needsScopedAccess();
    }

    /**
     * Only a sync adapter may write extended properties.
     */
    public boolean supportsExtendedProperties() {
        return needsScopedAccess();
    }

    /**
     * Tags go into the events' extended properties where the calendar allows them, otherwise into
     * the hidden tag holder calendar.
     */
    public boolean usesCorrectTags() {
        return supportsExtendedProperties();
    }

    public boolean isIgnoreRemotePropertyChanges() {
        return ignoreRemotePropertyChanges;
    }

    public boolean isLocalImportExportCalendar() {
        return isImportExportAccount(accountName, accountType);
    }

    public boolean isEditable() {
        // The result is true for the app's own local calendar, or for any calendar whose account
        // type equals AccountTypes.EDITABLE_TYPE. A null account type fails the second test,
        // because the constant's equals is called with null.
        return isLocalImportExportCalendar() || AccountTypes.EDITABLE_TYPE.equals(getAccountType());
    }

    public String getName() {
        // Here and in the next two getters, a null field comes back as an empty string. This
        // applies to instances from fromParcel and fromJson as well.
        return name == null ? "" : name;
    }

    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    public String getOwnerAccount() {
        return ownerAccount == null ? "" : ownerAccount;
    }

    public int getColor() {
        return color;
    }

    public int getColorNoAlpha() {
        return colorNoAlpha;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public boolean isSyncable() {
        return isSyncable;
    }

    public long getId() {
        return id;
    }

    public String getCtag() {
        // For a cursor-loaded instance, ctag and syncToken are empty strings when the provider has
        // no value. They stay null for instances built by fromJson.
        return ctag;
    }

    public String getSyncToken() {
        return syncToken;
    }

    public AndroidCalendar loadFromCursor(Cursor cursor) {
        CursorTool reader = new CursorTool(cursor);
        // Returns this, so a fresh instance can be filled and used in one expression. Most strings
        // are turned from null into "", but sourceId and timeZone keep null.
        id = reader.getLongValue(ID_COLUMN);
        name = nullToEmpty(reader.getStringValue(NAME_COLUMN));
        displayName = nullToEmpty(reader.getStringValue(DISPLAY_NAME_COLUMN));
        ownerAccount = nullToEmpty(reader.getStringValue(OWNER_ACCOUNT_COLUMN));
        reader.getStringValue(COLOR_COLUMN);
        color = reader.getIntOrZero(COLOR_COLUMN);
        colorNoAlpha = ColorTools.removeAlpha(color);
        // Only the value 1 makes the calendar visible or syncable. Every other int leaves these
        // flags false.
        isVisible = reader.getIntOrZero(VISIBLE_COLUMN) == 1;
        isSyncable = reader.getIntOrZero(SYNC_EVENTS_COLUMN) == 1;
        accountType = nullToEmpty(reader.getStringValue(ACCOUNT_TYPE_COLUMN));
        accountName = nullToEmpty(reader.getStringValue(ACCOUNT_NAME_COLUMN));
        sourceId = reader.getStringValue(SYNC_ID_COLUMN);
        // This is a substring test on the text of the allowed-reminders list, such as the
        // comma-separated list withReminders writes. The flag is true when the email method's
        // digits appear anywhere in that text.
        supportsReminderEmail = nullToEmpty(reader.getStringValue(ALLOWED_REMINDERS_COLUMN))
                .contains(Integer.toString(Reminder.METHOD_EMAIL));
        syncToken = nullToEmpty(reader.getStringValue(SYNC_TOKEN_COLUMN));
        ctag = nullToEmpty(reader.getStringValue(CTAG_COLUMN));
        // The flag is true only for the exact string "1", which is what
        // withIgnoreRemotePropertyChanges(true) writes.
        ignoreRemotePropertyChanges = TextUtils.equals(nullToEmpty(reader.getStringValue(IGNORE_REMOTE_CHANGES_COLUMN)), "1");
        // Levels between the named steps round down through fromValue.
        accessLevel = AccessLevel.fromValue(reader.getIntOrZero(ACCESS_LEVEL_COLUMN));
        // Providers without the primary column (before API 17) mark none as primary.
        isPrimary = reader.getIntOrZero(IS_PRIMARY_COLUMN) == 1;
        timeZone = reader.getStringValue(TIMEZONE_COLUMN);
        return this;
    }

    public boolean isSupportsReminderEmail() {
        return supportsReminderEmail;
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    public AccessLevel getAccessLevel() {
        return accessLevel;
    }

    /**
     * The calendar's time zone ID; null when the provider has none.
     */
    public String getTimeZone() {
        return timeZone;
    }

    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public int getEntries() {
        return entries;
    }

    public void setEntries(int entries) {
        this.entries = entries;
    }

    public String getIdString() {
        // The id in decimal, for example "42" for id 42.
        return Long.toString(id);
    }

    public String getAccountType() {
        return accountType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getAccountName() {
        return accountName;
    }

    @Override
    public String toString() {
        return "CalendarId: " +
                id +
                "\nEvents: " +
                entries +
                "\nDisplayName:\n" +
                displayName +
                "\nName:\n" +
                name +
                "\nOwner:\n" +
                ownerAccount +
                "\nIsVisible:\n" +
                isVisible +
                "\n";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 0;
        // The hash covers the same four fields that equals compares: id, name, displayName and
        // ownerAccount. Equal objects therefore get equal hashes. The long id is folded into an
        // int by xoring its high and low halves.
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
        result = prime * result + ((ownerAccount == null) ? 0 : ownerAccount.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Color, account, visibility and sync state are not compared. Two instances that differ
        // only in those fields are equal.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AndroidCalendar other = (AndroidCalendar) obj;
        if (displayName == null) {
            if (other.displayName != null)
                return false;
        } else if (!displayName.equals(other.displayName))
            return false;
        if (id != other.id)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (ownerAccount == null) {
            if (other.ownerAccount != null)
                return false;
        } else if (!ownerAccount.equals(other.ownerAccount))
            return false;
        return true;
    }

    /**
     * The keys are the API-dependent column names. JSON from this method can be read back by
     * fromJson only where DISPLAY_NAME_COLUMN and the other names are the same as where it was
     * written.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject toReturn = new JSONObject();
        // org.json's put drops the key when the value is null, and fromJson's getString then
        // throws. Values from loadFromCursor are never null for these fields.
        toReturn.put(DISPLAY_NAME_COLUMN, displayName);
        toReturn.put(NAME_COLUMN, name);
        toReturn.put(OWNER_ACCOUNT_COLUMN, ownerAccount);
        toReturn.put(ACCOUNT_TYPE_COLUMN, accountType);
        toReturn.put(ACCOUNT_NAME_COLUMN, accountName);
        toReturn.put(COLOR_COLUMN, color);
        return toReturn;
    }

    public static AndroidCalendar fromJson(JSONObject json) throws JSONException {
        // Only six fields are restored. The id stays 0, so equals, which compares ids, will not
        // match this instance against a calendar loaded from the provider.
        AndroidCalendar toReturn = new AndroidCalendar();
        toReturn.displayName = json.getString(DISPLAY_NAME_COLUMN);
        toReturn.name = json.getString(NAME_COLUMN);
        toReturn.ownerAccount = json.getString(OWNER_ACCOUNT_COLUMN);
        toReturn.accountType = json.getString(ACCOUNT_TYPE_COLUMN);
        toReturn.accountName = json.getString(ACCOUNT_NAME_COLUMN);
        // getInt throws JSONException when the key is missing or the value is not a number.
        toReturn.color = json.getInt(COLOR_COLUMN);
        toReturn.colorNoAlpha = ColorTools.removeAlpha(toReturn.color);
        return toReturn;
    }

    /**
     * The id is not compared, but color and the account fields are. So an instance with id 0 from
     * fromJson can match a provider-loaded calendar with the same attributes. Two null strings
     * count as equal.
     */
    public boolean isSameCalendar(AndroidCalendar o) {
        if (this == o)
            return true;

        if (o == null) {
            return false;
        }

        if (this.color != (o.color)) return false;
        if (this.name != null ? !this.name.equals(o.name) : o.name != null) return false;
        if (this.displayName != null ? !this.displayName.equals(o.displayName) : o.displayName != null)
            return false;
        if (this.ownerAccount != null ? !this.ownerAccount.equals(o.ownerAccount) : o.ownerAccount != null)
            return false;
        if (this.accountType != null ? !this.accountType.equals(o.accountType) : o.accountType != null)
            return false;
        if (this.accountName != null ? !this.accountName.equals(o.accountName) : o.accountName != null)
            return false;

        return true;
    }

    public static class CalendarEditor {

        /**
         * A single map holds every with* call. A repeated key keeps the last value. insert and
         * updateCalendar add their own keys to this map, so reusing an editor carries those values
         * into later writes.
         */
        ContentValues cv = new ContentValues();

        public CalendarEditor withColor(int color) {
            cv.put(COLOR_COLUMN, color);
            return this;
        }

        public CalendarEditor withReminders(boolean hasReminders) {
            if (hasReminders) {

                // With reminders on, the list holds the default, alert and email methods. Turning
                // them off drops only email, which is the method loadFromCursor looks for when it
                // sets supportsReminderEmail.
                cv.put(ALLOWED_REMINDERS_COLUMN, Reminder.METHOD_DEFAULT + ","
                        + Reminder.METHOD_ALERT
                        + "," + Reminder.METHOD_EMAIL);
            } else {

                cv.put(ALLOWED_REMINDERS_COLUMN, Reminder.METHOD_DEFAULT + ","
                        + Reminder.METHOD_ALERT);
            }

            return this;
        }

        public CalendarEditor withName(String name) {
            cv.put(NAME_COLUMN, name);
            return this;
        }

        public CalendarEditor withDisplayName(String displayName) {
            cv.put(DISPLAY_NAME_COLUMN, displayName);
            return this;
        }

        public CalendarEditor withOwnerAccount(String ownerAccount) {
            cv.put(OWNER_ACCOUNT_COLUMN, ownerAccount);
            return this;
        }

        public CalendarEditor withSync2(String ownerAccount) {
            cv.put(SYNC2_COLUMN, ownerAccount);
            return this;
        }

        public CalendarEditor withSyncEvents(boolean syncEvents) {
            cv.put(SYNC_EVENTS_COLUMN, syncEvents ? 1 : 0);
            return this;
        }

        public CalendarEditor withVisible(boolean visible) {
            cv.put(VISIBLE_COLUMN, visible ? 1 : 0);
            return this;
        }

        public CalendarEditor withAccountName(String accountName) {
            cv.put(ACCOUNT_NAME_COLUMN, accountName);
            return this;
        }

        public CalendarEditor withAccountType(String accountType) {
            cv.put(ACCOUNT_TYPE_COLUMN, accountType);
            return this;
        }

        public CalendarEditor withAccessLevel(AccessLevel accessLevel) {
            cv.put(ACCESS_LEVEL_COLUMN, accessLevel.getValue());
            return this;
        }

        public CalendarEditor withTimeZone(String timeZone) {
            cv.put(TIMEZONE_COLUMN, timeZone);
            return this;
        }

        public CalendarEditor withIgnoreRemotePropertyChanges(boolean ignoreRemoetPropertyChanges) {
            cv.put(IGNORE_REMOTE_CHANGES_COLUMN, ignoreRemoetPropertyChanges ? "1" : "0");
            return this;
        }

        /**
         * Updates the current content values on the given calendar.
         *
         * @param destination The calendar which will be affected.
         * @param context     The context
         * @return true if calendar has been updated, false otherwise.
         */
        public boolean updateCalendar(AndroidCalendar destination, Context context) {
            // The context must not be null here. It supplies the content resolver and is passed on
            // to the provider release.
            return updateCalendar(destination, ProviderAccessor.forResolver(context.getContentResolver()), context);
        }

        /**
         * Updates the current content values on the given calendar.
         *
         * @param destination The calendar which will be affected.
         * @param resolver    The content resolver which is used for the operation.
         * @param context     The context
         * @return true if calendar has been updated, false otherwise.
         */
        public boolean updateCalendar(AndroidCalendar destination, ProviderAccessor resolver, Context context) {
            // An accessor that is already scoped is used as it is. Any other accessor is wrapped,
            // scoped to the destination calendar.
            if (!(resolver instanceof CalendarScopedAccessor)) {
                resolver = new CalendarScopedAccessor(resolver, destination);
            }

            // On providers before API 14, the inverse of the value given for the visible column is
            // also written to the "hidden" column.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (cv.containsKey(VISIBLE_COLUMN)) {
                    cv.put("hidden", cv.getAsInteger(VISIBLE_COLUMN) == 0 ? 1 : 0);
                }
            }

            try {
                // The update targets CONTENT_URI with the destination's id. It returns true only
                // if at least one row changed, so an id that is not in the provider gives false.
                return new QueryBuilder(CONTENT_URI, destination.id)
                    .setValues(cv).build().update(resolver) > 0;
            } finally {
                // This runs in finally, so the provider is released after an update that succeeds,
                // one that changes no rows, or one that throws.
                ProviderReleaser.release(context);
            }
        }

        public Uri insert(Context context) {
            return this.insert(ProviderAccessor.forResolver(context.getContentResolver()), context);
        }

        public Uri insert(ProviderAccessor resolver, Context context) {

            // If either account column is missing, both are replaced. For example, an editor with
            // only withAccountName("x") inserts into "icalimportexport" with LOCAL_ACCOUNT_TYPE,
            // and "x" is discarded.
            if (!cv.containsKey(ACCOUNT_NAME_COLUMN) || !cv.containsKey(ACCOUNT_TYPE_COLUMN)) {
                // We assume the importexport account as fallback.
                cv.put(ACCOUNT_NAME_COLUMN, "icalimportexport");
                cv.put(ACCOUNT_TYPE_COLUMN, LOCAL_ACCOUNT_TYPE);
            }

            if (!cv.containsKey(VISIBLE_COLUMN)) {
                // Make it visible by default
                cv.put(VISIBLE_COLUMN, 1);
            }

            if (!cv.containsKey(SYNC_EVENTS_COLUMN)) {
                // make it synchronizable
                cv.put(SYNC_EVENTS_COLUMN, 1);
            }

            if (!cv.containsKey(ACCESS_LEVEL_COLUMN)) {
                // 700 is the OWNER level.
                cv.put(ACCESS_LEVEL_COLUMN, DEFAULT_ACCESS_LEVEL);
            }

            // This runs after the visible default is applied, so "hidden" always has a value to
            // invert.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                cv.put("hidden", cv.getAsInteger(VISIBLE_COLUMN) == 0 ? 1 : 0);
            }

            if (!(resolver instanceof CalendarScopedAccessor)) {
                // The scope takes the account from cv after the fallback above. So the accessor's
                // account matches the account of the row being inserted.
                resolver = new CalendarScopedAccessor(resolver, cv.getAsString(ACCOUNT_NAME_COLUMN), cv.getAsString(ACCOUNT_TYPE_COLUMN));
            }

            try {
                // Returns the Uri that the accessor's insert gives for the new row.
                return new QueryBuilder(CONTENT_URI)
                    .setValues(cv).build().insert(resolver);
            } finally {
                // Unlike updateCalendar, insert accepts a null context, and in that case no
                // release is made.
                if (context != null) {
                    ProviderReleaser.release(context);
                }
            }
        }
    }
}

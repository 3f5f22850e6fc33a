/*
 * Holds one saved sync job's settings and converts them between three forms: JSON through toJson
 * and fromJson, a database row through toContentValues and loadFromCursor, and Java serialization.
 * The settings cover the source and destination calendar, the credential adapter, import and
 * export flags, reminders, timing, network limits and a bit-packed option set. Calendar objects
 * are not persisted, only their ids, and linkCalendars resolves those ids against a loaded
 * calendar list. Timing lives in two fields, a raw millisecond interval and an optional parsed
 * Interval, and getInterval derives the latter from the former on demand. Both load paths call
 * resetNetworkTypeIfUnsupported after the adapter and network type are read, so a non-remote
 * adapter clears any network restriction.
 */
package tk.beldavio.ical.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.checks.EncryptionManager;
import tk.beldavio.ical.views.network.NetworkTypeWidget;
import tk.beldavio.icalimportexport.premium.R;

/**
 * Model class for schedule information.
 */ public class Schedule implements Serializable {

    /**
     * Database row id, filled from column 0 in loadFromCursor; neither toContentValues nor toJson
     * writes it.
     */
    private long id;
    /**
     * Source of calendar data, identified by its URL string; that string is encrypted in the
     * database row but plain in JSON.
     */
    private CredentialInputAdapter adapter;
    /**
     * Import flags plus encoding and tag; toJson reads it without a null check, so it must be set
     * before calling toJson.
     */
    private ImportConfiguration configuration;

    /**
     * The resolved calendar objects are filled only by linkCalendars or the setters; persistence
     * keeps just calendarId and destinationCalendarId.
     */
    private AndroidCalendar calendar;
    private long calendarId;
    private AndroidCalendar destinationCalendar;
    private long destinationCalendarId;
    /**
     * Persisted as its ordinal, so the declaration order of TYPE defines the stored values.
     */
    private TYPE type = TYPE.IMPORT;

    private ArrayList<Reminder> reminders;

    private String accountName;
    /**
     * Transient, so a schedule restored by Java serialization comes back with a null job.
     */
    private transient Job job;
    /**
     * Wi-Fi networks the schedule is pinned to, stored as one joined string through
     * WlanItem.joinItems and parseItems.
     */
    private ArrayList<WlanItem> networkPinning;
    /**
     * Kept as the ordinal of NETWORK_TYPE rather than the enum itself, starting at NONE.
     */
    private int networkType = NetworkTypeWidget.NETWORK_TYPE.NONE.ordinal();

    /**
     * Last Sync Time (UNIX)Timestamp in ms)
     */
    private long lastSync;

    /**
     * Next Sync Time (UNIX)Timestamp in ms)
     */
    private long nextSync;
    /**
     * Raw repeat interval in milliseconds; getInterval only consults it while interval is null.
     */
    private long intervallInMs;
    /**
     * Parsed recurrence; when non-null it takes precedence over intervallInMs and is persisted in
     * its toString form under the key recurrence.
     */
    private Interval interval;

    /**
     * Defaults to construction time, but fromJson and loadFromCursor overwrite it with the stored
     * value.
     */
    private long createdAt = System.currentTimeMillis();

    /**
     * Bit field packing four boolean options, changed only through the setters and applyFlagBits
     * and persisted as the raw int generic_configuration.
     */
    private int genericConfiguration;

    /**
     * Export flags; fromJson always fills this field, with flags 0 when the key is missing, and
     * toJson reads it without a null check.
     */
    private ExportConfiguration exportConfiguration;

    private String name;

    private static final long serialVersionUID = 1L;
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.model.Schedule");

    public Schedule() {
    }

    /**
     * Maps notifications to bit 1, errorNotifications to bit 2, ignore404 to bit 4 and
     * storeOverview to bit 8 of genericConfiguration.
     */
    public Schedule(boolean notifications, boolean errorNotifications, boolean ignore404, boolean storeOverview) {
        // Starts from genericConfiguration 0, so each setter only adds its own bit; passing all
        // true yields 1+2+4+8 = 15.
        this();
        setNotifications(notifications);
        setErrorNotifications(errorNotifications);
        setIgnore404(ignore404);
        setStoreOverview(storeOverview);
    }

    /**
     * Rebuilds a schedule from toJson output. The keys configuration, type, interval and
     * created_at are required, and getInt or getLong throw JSONException when one is missing;
     * every other key is optional and checked with has and isNull. Calendar ids, account name and
     * sync times are not part of this form and keep their defaults.
     */
    public static Schedule fromJson(JSONObject object) throws JSONException {
        Schedule schedule = new Schedule();

        if (object.has("adapter") && !object.isNull("adapter")) {
            schedule.setAdapter(Preferences.parseAdapter(object.getString("adapter")));
        }
        // Encoding and tag are applied to this configuration afterwards, so it has to be created
        // first.
        schedule.setConfiguration(new ImportConfiguration(object.getInt("configuration")));

        if (object.has("encoding") && !object.isNull("encoding")) {
            schedule.getConfiguration().setEncoding(object.getString("encoding"));
        }
        if (object.has("tag") && !object.isNull("tag")) {
            schedule.getConfiguration().setTag(object.getString("tag"));
        }
        // Indexes TYPE by ordinal; a number outside the enum range throws
        // ArrayIndexOutOfBoundsException.
        schedule.setType(Schedule.TYPE.values()[object.getInt("type")]);
        if (object.has("reminders") && !object.isNull("reminders")) {
            schedule.setReminders(Reminder.parseReminders(object.getString("reminders")));
        } else {
            ArrayList<Reminder> reminders = new ArrayList<>();
            long reminder = object.getLong("reminder");
            if (reminder != 0) {
                reminders.add(new Reminder(reminder, Reminder.METHOD_ALERT));
            }
            schedule.setReminders(reminders);
        }
        // Only the raw value is set here; a recurrence, when present, overrides it through
        // getInterval.
        schedule.setIntervalInMs(object.getLong("interval"));
        // Assigned directly because createdAt has no setter.
        schedule.createdAt = object.getLong("created_at");
        if (object.has("recurrence") && !object.isNull("recurrence")) {
            schedule.interval = Interval.parse(object.getString("recurrence"));
        }

        if (object.has("network_type") && !object.isNull("network_type")) {
            schedule.setNetworkType(NetworkTypeWidget.NETWORK_TYPE.values()[object.getInt("network_type")]);
        }

        if (object.has("network_pinning") && !object.isNull("network_pinning")) {
            schedule.setNetworkPinning(WlanItem.parseItems(object.getString("network_pinning")));
        }

        if (object.has("generic_configuration") && !object.isNull("generic_configuration")) {
            schedule.genericConfiguration = object.getInt("generic_configuration");
        }

        if (object.has("export_configuration") && !object.isNull("export_configuration")) {
            schedule.exportConfiguration = new ExportConfiguration(object.getInt("export_configuration"));
        } else {
            // Missing export flags become an all-off configuration, so toJson, which dereferences
            // this field, never sees null.
            schedule.exportConfiguration = new ExportConfiguration(0);
        }
        if (object.has("name") && !object.isNull("name")) {
            schedule.name = object.getString("name");
        }
        // Runs after adapter and network_type are read, so a local adapter resets any network type
        // loaded above to NONE.
        schedule.resetNetworkTypeIfUnsupported();


        return schedule;
    }


    /**
     * Resolves each schedule's stored calendar id to a calendar object from the given list. A
     * missing calendar is logged and stored as null rather than the schedule being skipped.
     * Destination calendars are looked up only for TRANSFER schedules; schedules of other types
     * keep whatever destination they already had.
     */
    public static void linkCalendars(List<Schedule> schedules, List<AndroidCalendar> androidCalendars) {
        for (Schedule schedule : schedules) {
            AndroidCalendar androidCalendar = CalendarTools.findCalendarById(schedule.getCalendarId(), androidCalendars);
            if (androidCalendar == null) {
                logger.warn("Schedule has no calendar...it will be invalid.");
            }
            schedule.setCalendar(androidCalendar);

            if(schedule.getType()==TYPE.TRANSFER){
                AndroidCalendar destinationCalendar = CalendarTools.findCalendarById(schedule.getDestinationCalendarId(), androidCalendars);
                if (destinationCalendar == null) {
                    logger.warn("Schedule has no destinationcalendar...it will be invalid.");
                }
                schedule.setDestinationCalendar(destinationCalendar);
            }
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Builds the database row. The adapter and recurrence entries are omitted when null, and the
     * import flags go into the predelete column. A createdAt of 0 is replaced by the current time,
     * so a first save stamps the row. The id is not included.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("calendar_id", calendarId);
        contentValues.put("destinationcalendar_id", destinationCalendarId);
        if (adapter != null) {
            // Encrypts the adapter URL with the current encryption instance; loadFromCursor
            // decrypts column 2 through the same manager.
            contentValues.put("adapter", EncryptionManager.currentInstance().encryptValue(adapter.getUrlString()));
        }
        contentValues.put("encoding", configuration != null ? configuration.getEncoding() : null);
        contentValues.put("tag", configuration != null ? configuration.getTag() : null);
        // A null configuration is stored as flags 0 with null encoding and tag.
        contentValues.put("predelete", configuration != null ? configuration.getFlags() : 0);
        contentValues.put("type", type.ordinal());
        contentValues.put("reminders", Reminder.serializeReminders(reminders));
        contentValues.put("interval", intervallInMs);
        contentValues.put("last_sync", lastSync);
        contentValues.put("next_sync", nextSync);
        contentValues.put("created_at", createdAt == 0 ? System.currentTimeMillis() : createdAt);
        contentValues.put("account_name", accountName);
        contentValues.put("network_type", networkType);
        contentValues.put("network_pinning", WlanItem.joinItems(networkPinning));
        contentValues.put("generic_configuration", genericConfiguration);
        if (interval != null) {
            contentValues.put("recurrence", interval.toString());
        }
        contentValues.put("export_configuration", exportConfiguration != null ? exportConfiguration.getFlags() : 0);
        contentValues.put("name", name);

        return contentValues;
    }

    @SneakyThrows
    public void loadFromCursor(Cursor cursor, boolean throwOnError) throws EncryptionMasterPasswordException {
        id = cursor.getInt(0);
        calendarId = cursor.getLong(1);

        // With throwOnError false, a decryption or parse failure is swallowed and adapter keeps
        // its previous value, which is null on a fresh object, while the rest of the row still
        // loads.
        try {
            adapter = Preferences.parseAdapter(EncryptionManager.currentInstance().decryptValue(cursor.getString(2)));
        } catch (RuntimeException runtimeException) {
            if (throwOnError) {
                throw runtimeException;
            }
        } catch (EncryptionMasterPasswordException emp) {
            if (throwOnError) {
                throw emp;
            }
        }

        String encoding = cursor.getString(12);
        String tag = cursor.getString(15);
        // Empty text and the literal text null both become a null encoding; the same rule is
        // applied to tag just below.
        if (TextUtils.isEmpty(encoding) || TextUtils.equals("null", encoding)) {
            encoding = null;
        }
        if (TextUtils.isEmpty(tag) || TextUtils.equals("null", tag)) {
            tag = null;
        }
        this.networkPinning = WlanItem.parseItems(cursor.getString(14));
        networkType = cursor.getInt(13);

        // Combines the raw flags with the cleaned encoding and tag in one constructor call.
        configuration = new ImportConfiguration(cursor.getInt(3), encoding, tag);
        type = TYPE.values()[cursor.getInt(4)];
        intervallInMs = cursor.getLong(6);
        lastSync = cursor.getLong(7);
        nextSync = cursor.getLong(8);
        createdAt = cursor.getLong(9);
        String rec = cursor.getString(10);
        // Recurrence is parsed only when present; otherwise getInterval derives it later from the
        // interval column.
        if (!TextUtils.isEmpty(rec)) {
            interval = Interval.parse(rec);
        }
        // Must follow the adapter load and the network type read above, because it inspects the
        // adapter and overwrites networkType.
        resetNetworkTypeIfUnsupported();

        accountName = cursor.getString(11);
        destinationCalendarId = cursor.getLong(17);
        genericConfiguration = cursor.getInt(18);
        exportConfiguration = new ExportConfiguration(cursor.getInt(19));
        String serializedReminders = cursor.getString(20);
        // A null reminders column falls back to the single-value column 5, where 0 means no
        // reminder.
        if (serializedReminders == null) {
            reminders = new ArrayList<>();
            long reminder = cursor.getLong(5);
            if (reminder != 0) {
                reminders.add(new Reminder(reminder, Reminder.METHOD_ALERT));
            }
        } else {
            reminders = Reminder.parseReminders(serializedReminders);
        }
        name = cursor.getString(21);
    }

    /**
     * Joins the parts with @, e.g. user a and url b give a@b.
     */
    public void setAccountFromParts(String user, String url) {
        accountName = user + "@" + url;
    }

    public void setConfiguration(ImportConfiguration configuration) {
        this.configuration = configuration;
    }

    public AndroidCalendar getCalendar() {
        return calendar;
    }

    public void setCalendar(AndroidCalendar calendar) {
        this.calendar = calendar;
    }

    public AndroidCalendar getDestinationCalendar() {
        return destinationCalendar;
    }

    public void setDestinationCalendar(AndroidCalendar destinationCalendar) {
        this.destinationCalendar = destinationCalendar;
    }

    public void setIntervalInMs(long intervallInMs) {
        this.intervallInMs = intervallInMs;
    }

    public long getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

    public long getDestinationCalendarId() {
        return destinationCalendarId;
    }

    public void setDestinationCalendarId(long destinationCalendarId) {
        this.destinationCalendarId = destinationCalendarId;
    }

    public CredentialInputAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(CredentialInputAdapter adapter) {
        this.adapter = adapter;
    }

    public ImportConfiguration getConfiguration() {
        return configuration;
    }

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public ArrayList<Reminder> getReminders() {
        return reminders;
    }

    public void setReminders(ArrayList<Reminder> reminders) {
        this.reminders = reminders;
    }

    public long getLastSync() {
        return lastSync;
    }

    public void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }

    /**
     * Asks the interval, created on demand by getInterval, for the next run time after lastSync.
     */
    public long getNextRunTime() {
        return getInterval().nextSyncTime(lastSync);
    }

    /**
     * Derives an Interval from intervallInMs the first time it is needed and caches it. After
     * that, setIntervalInMs does not change the cached interval unless setInterval replaces it.
     */
    public Interval getInterval() {
        if (interval == null) {
            interval = Interval.forInterval(intervallInMs);
        }
        return interval;
    }

    public void setInterval(Interval interval) {
        this.interval = interval;
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    /**
     * Produces the form that fromJson reads. The adapter URL is written in plain text here, unlike
     * in the encrypted database column. Recurrence is written only when interval is non-null,
     * which includes an interval cached by an earlier getInterval call. configuration and
     * exportConfiguration must not be null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        if (adapter != null) {
            jsonObject.put("adapter", adapter.getUrlString());
        }
        jsonObject.put("encoding", configuration.getEncoding());
        jsonObject.put("tag", configuration.getTag());
        jsonObject.put("configuration", configuration.getFlags());
        jsonObject.put("type", type.ordinal());

        jsonObject.put("reminders", Reminder.serializeReminders(reminders));
        jsonObject.put("interval", intervallInMs);
        jsonObject.put("created_at", createdAt);
        jsonObject.put("network_type", networkType);
        jsonObject.put("network_pinning", WlanItem.joinItems(networkPinning));
        if (interval != null) {
            jsonObject.put("recurrence", interval.toString());
        }
        jsonObject.put("generic_configuration", genericConfiguration);
        jsonObject.put("export_configuration", exportConfiguration.getFlags());
        jsonObject.put("name", name);

        return jsonObject;
    }

    /**
     * Combines the same seven fields that equals compares, using the multiplier 31. Each long is
     * folded to an int by XORing its high and low halves, e.g. createdAt 2^32+5 contributes 1 ^ 5
     * = 4.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((adapter == null) ? 0 : adapter.hashCode());
        result = prime * result + ((configuration == null) ? 0 : configuration.hashCode());
        result = prime * result + (int) (createdAt ^ (createdAt >>> 32));
        result = prime * result + ((interval == null) ? 0 : interval.hashCode());
        result = prime * result + (int) (intervallInMs ^ (intervallInMs >>> 32));
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((exportConfiguration == null) ? 0 : exportConfiguration.hashCode());
        return result;
    }

    /**
     * Two schedules are equal when adapter, both configurations, createdAt, interval,
     * intervallInMs and type match. id, calendar ids, reminders, network settings, name and sync
     * times are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Schedule other = (Schedule) obj;
        if (adapter == null) {
            if (other.adapter != null) {
                return false;
            }
        } else if (!adapter.equals(other.adapter)) {
            return false;
        }
        if (configuration == null) {
            if (other.configuration != null) {
                return false;
            }
        } else if (!configuration.equals(other.configuration)) {
            return false;
        }
        if (exportConfiguration == null) {
            if (other.exportConfiguration != null) {
                return false;
            }
        } else if (!exportConfiguration.equals(other.exportConfiguration)) {
            return false;
        }
        if (createdAt != other.createdAt) {
            return false;
        }
        if (interval == null) {
            if (other.interval != null) {
                return false;
            }
        } else if (!interval.equals(other.interval)) {
            return false;
        }
        if (intervallInMs != other.intervallInMs) {
            return false;
        }
        if (type != other.type) {
            return false;
        }
        return true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<WlanItem> getNetworkPinning() {
        return networkPinning;
    }

    public void setNetworkPinning(ArrayList<WlanItem> networkPinning) {
        this.networkPinning = networkPinning;
    }

    /**
     * Maps the stored ordinal back to the enum by index.
     */
    public NetworkTypeWidget.NETWORK_TYPE getNetworkType() {
        return NetworkTypeWidget.NETWORK_TYPE.values()[networkType];
    }

    public void setNetworkType(NetworkTypeWidget.NETWORK_TYPE networkType) {
        this.networkType = networkType.ordinal();
    }

    /**
     * Forces networkType to NONE when the adapter's type reports that it is not remote; with no
     * adapter or no adapter type, the value is left as it is.
     */
    private void resetNetworkTypeIfUnsupported() {
        if (adapter != null && adapter.getType() != null) {
            if (!adapter.getType().isRemote()) {
                this.networkType = NetworkTypeWidget.NETWORK_TYPE.NONE.ordinal();
            }
        }
    }


    @Override
    public String toString() {
        // reminders must be non-null here because its size is read directly.
        return "Schedule [id=" + id + ", calendarId=" + calendarId + ", adapter=" + adapter + ", " + configuration + ", " + exportConfiguration + ", type=" + type + ", reminders=" + reminders.size() + ", lastSync=" + new Date(lastSync) + ", createdAt=" + new Date(createdAt)
                + "]";
    }

    public int getGenericConfiguration() {
        return genericConfiguration;
    }

    /**
     * Each setter routes through applyFlagBits, which changes only the chosen bit and leaves the
     * other bits as they are.
     */
    public void setNotifications(boolean value) {
        genericConfiguration = applyFlagBits(genericConfiguration, 1, value);
    }

    public boolean isNotifications() {
        return (genericConfiguration & 1) == 1;
    }

    public void setErrorNotifications(boolean value) {
        genericConfiguration = applyFlagBits(genericConfiguration, 2, value);
    }

    public boolean isErrorNotifications() {
        return (genericConfiguration & 2) == 2;
    }

    public boolean isIgnore404() {
        return (genericConfiguration & 4) == 4;
    }

    public void setIgnore404(boolean value) {
        genericConfiguration = applyFlagBits(genericConfiguration, 4, value);
    }

    public void setStoreOverview(boolean value) {
        genericConfiguration = applyFlagBits(genericConfiguration, 8, value);
    }

    public ExportConfiguration getExportConfiguration() {
        return exportConfiguration;
    }

    public void setExportConfiguration(ExportConfiguration exportConfiguration) {
        this.exportConfiguration = exportConfiguration;
    }

    /**
     * Sets or clears a flag with arithmetic instead of bitwise operators. When setting, the flag
     * is added only if its bits are not all present; when clearing, it is subtracted only if they
     * all are. Setting flag 2 on 5 adds 2, giving 7; clearing flag 4 from 7 subtracts 4, giving 3;
     * setting flag 1 on 3 adds 0.
     */
    private int applyFlagBits(int number, int flag, boolean set) {
        return set ? number + maskUnsetBits(number, flag) : number - maskSetBits(number, flag);
    }

    /**
     * Returns flag when every bit of flag is set in number, otherwise 0; this is the amount to
     * subtract.
     */
    private int maskSetBits(int number, int flag) {
        return (number & flag) != flag ? 0 : flag;
    }

    /**
     * Returns flag when some bit of flag is missing from number, otherwise 0; this is the amount
     * to add.
     */
    private int maskUnsetBits(int number, int flag) {
        return (number & flag) == flag ? 0 : flag;
    }

    public boolean isStoreOverview() {
        return (genericConfiguration & 8) == 8;
    }

    /**
     * Kind of schedule, each with a display text and a string resource shown for an empty list.
     * Ordinals are persisted in JSON and in database rows, so new constants have to go at the end
     * for stored values to keep their meaning.
     */
    public enum TYPE {
        IMPORT("Import", R.string.activity_schedule_import_emptylist),
        EXPORT("Export", R.string.activity_schedule_export_emptylist),
        CALDAV("CalDAV", R.string.activity_caldavoverview_emptylist),
        TRANSFER("Transfer", R.string.fragment_schedule_transfer_emptylist);

        private String text;
        private int emptyListStringRes;


        TYPE(String text, int emptyListStringRes) {
            this.text = text;
            this.emptyListStringRes = emptyListStringRes;
        }

        public String getText() {
            return text;
        }

        public int getEmptyListStringRes() {
            return emptyListStringRes;
        }
    }

}

package tk.beldavio.ical.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.processor.CountingProcessListener;

/**
 * This class provides the database with it's schedule, and job table.
 */
public class Database {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(Database.class.getName());

    private SQLiteOpenHelper dbHelper;
    private File cacheDir;
    private static Database instance = null;

    /**
     * Singleton database constructor.
     *
     * @param context (context)
     */
    private Database(Context context) {
        // The cache directory holds the job result files, which are removed together with their
        // job rows.
        cacheDir = context.getCacheDir();
        // The database file is named after the package and the schema version is 10. Raising the
        // version needs a matching onUpgrade step and the same column in onCreate.
        dbHelper = new SQLiteOpenHelper(context, context.getPackageName(), null, 10) {
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Upgrade steps are not exclusive and fall through. An old version runs every
                // later block in order. For example, version 1 gets recurrence, then account_name,
                // and so on up to reminders and name. Versions 6 and 7 only get the steps for
                // versions below 8, 9 and 10.
                if (oldVersion == 1) {
                    db.execSQL("alter table schedule add column recurrence text;");
                }
                if (oldVersion <= 2) {
                    db.execSQL("alter table schedule add column account_name text;");
                }
                if (oldVersion <= 3) {
                    db.execSQL("alter table schedule add column encoding text;");
                }
                if (oldVersion <= 4) {
                    db.execSQL("alter table schedule add column network_type integer;");
                    db.execSQL("alter table schedule add column network_pinning text;");

                    db.execSQL("alter table schedule add column tag text;");
                    db.execSQL("alter table schedule add column backoff_count integer;");
                }
                if (oldVersion <= 5) {
                    db.execSQL("alter table schedule add column destinationcalendar_id integer;");
                }
                if (oldVersion < 8) {
                    db.execSQL("alter table schedule add column generic_configuration integer;");
                }
                if (oldVersion < 9) {
                    db.execSQL("alter table schedule add column export_configuration integer;");
                }
                if (oldVersion < 10) {
                    db.execSQL("alter table schedule add column reminders text;");
                    db.execSQL("alter table schedule add column name text;");
                }
                // With oldVersion 0 both tables are dropped and rebuilt by onCreate, which
                // discards every schedule and job.
                if (oldVersion == 0) {
                    log.debug("DB gets dropped!!!");
                    db.execSQL("drop table if exists schedule;");
                    db.execSQL("drop table if exists job;");
                    onCreate(db);
                } else {
                    log.info("Upgrading database from: {} to: {}", oldVersion, newVersion);
                }
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                log.debug("Db gets created");
                // This column list must equal the sum of all upgrade steps, so fresh installs and
                // upgraded databases end up with the same schedule schema.
                db.execSQL("create table schedule (id integer primary key, " +
                    "calendar_id integer, " +
                    "adapter text, " +
                    "predelete integer, " +
                    "type integer, " +
                    "reminder integer, " +
                    "interval integer, " +
                    "last_sync integer, " +
                    "next_sync integer, " +
                    "created_at integer, " +
                    "recurrence text, " +
                    "account_name text, " +
                    "encoding text, " +
                    "network_type integer, " +
                    "network_pinning text, " +
                    "tag text, " +
                    "backoff_count integer, " +
                    "destinationcalendar_id integer, " +
                    "generic_configuration integer, " +
                    "export_configuration integer, " +
                    "reminders text, " +
                    "name text" +
                    ");");
                db.execSQL("create table job (id integer primary key, " +
                    "schedule_id integer, " +
                    "started_at integer, " +
                    "finished_at integer, " +
                    "report text, " +
                    "exception text, " +
                    "failed integer, " +
                    "success integer);");
            }
        };
    }

    /**
     * Singleton getInstance method.
     *
     * @param context (context)
     * @return (database)
     */
    public static Database getInstance(Context context) {
        // The first caller's context fixes the cache directory and the helper. Contexts passed in
        // later calls are ignored.
        if (instance == null) {
            instance = new Database(context);
        }

        return instance;
    }

    /**
     * Updates a generic configuration flag.
     *
     * @param scheduleId (schedule id)
     * @param flag       (flag)
     */
    public synchronized void updateGenericConfiguration(long scheduleId, int flag) {
        ContentValues values = new ContentValues();
        values.put("generic_configuration", flag);
        updateSchedule(scheduleId, values);
    }

    /**
     * Updates \"last synced\" value.
     *
     * @param schedule_id (schedule id)
     * @param lastSync    (last sync date)
     */
    public synchronized void updateLastSync(long schedule_id, long lastSync) {
        ContentValues values = new ContentValues();
        values.put("last_sync", lastSync);
        updateSchedule(schedule_id, values);
    }

    /**
     * Updates a schedule with the given content values.
     *
     * @param schedule_id (schedule id)
     * @param values      (values)
     */
    public synchronized void updateSchedule(long schedule_id, android.content.ContentValues values) {
        SQLiteDatabase db = null;

        // endTransaction in finally rolls back unless setTransactionSuccessful was reached. The
        // database is closed again after every call.
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            // An id that matches no row updates nothing and raises no error.
            db.update("schedule", values, "id=?", new String[]{Long.toString(schedule_id)});

            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
            IoUtils.closeQuietly(db);
        }
    }

    /**
     * Convenience method to update all flags/schedules with a generic configuration set.
     *
     * @param type (schedule type)
     * @param flag (flag)
     */
    public synchronized void updateGenericConfigurationByType(Schedule.TYPE type, int flag) {
        ContentValues values = new ContentValues();
        values.put("generic_configuration", flag);

        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            // The type is stored as its enum ordinal, so reordering the Schedule.TYPE constants
            // changes which rows match.
            db.update("schedule", values, "type=?", new String[]{Integer.toString(type.ordinal())});

            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
            IoUtils.closeQuietly(db);
        }
    }

    /**
     * Saves a schedule and returns the last inserted id or updates it.
     *
     * @param schedule (schedule)
     * @return Returns the persisted schedule (with an id)
     */
    public synchronized Schedule saveSchedule(Schedule schedule) {
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();

            db.beginTransaction();


            // An id of 0 marks a schedule that has not been stored yet; it is inserted and gets
            // the new row id.
            if (schedule.getId() == 0) {
                // The table has no AUTOINCREMENT, so SQLite may reuse the id of a deleted
                // schedule. Leftover job rows with that id would otherwise attach to the new
                // schedule.
                long id = db.insert("schedule", null, schedule.toContentValues());

                schedule.setId(id);
                // delete jobs that already reference the new schedule id
                int deletedCount = db.delete("job", "schedule_id=?", new String[]{Long.toString(id)});
                log.info("Deleted jobs, after schedule createion: {}", deletedCount);
            } else {
                db.update("schedule", schedule.toContentValues(), "id=?", new String[]{Long.toString(schedule.getId())});
            }
            db.setTransactionSuccessful();

        } finally {
            if (db != null) {
                db.endTransaction();
            }
            IoUtils.closeQuietly(db);
        }

        return schedule;
    }

    /**
     * Convenience method to delete a schedule, see deleteScheduleById(long schedule_id).
     *
     * @param schedule (id)
     */
    public void deleteSchedule(Schedule schedule) {
        deleteScheduleById(schedule.getId());
    }

    /**
     * Deletes a schedule by its id.
     *
     * @param schedule_id (schedule id)
     */
    public synchronized void deleteScheduleById(long schedule_id) {
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            // The job rows and the cached result files of the schedule are removed together with
            // it, inside the same transaction.
            int affectedSchedulesCount = db.delete("schedule", "id=?", new String[]{Long.toString(schedule_id)});

            int affectedJobsCount = db.delete("job", "schedule_id=?", new String[]{Long.toString(schedule_id)});

            CountingProcessListener.deleteJobResults(cacheDir, schedule_id);

            db.setTransactionSuccessful();

            log.debug("Deleted {} schedules and {} jobs.", affectedSchedulesCount, affectedJobsCount);

        } finally {
            if (db != null) {
                db.endTransaction();
            }
            IoUtils.closeQuietly(db);
        }
    }

    /**
     * Returns all jobs of a given schedule.
     *
     * @param schedule_id (schedule id)
     * @return Returns a list of all jobs of the given schedule
     */
    public synchronized List<Job> getJobs(long schedule_id) {
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getReadableDatabase();


            // Jobs are returned newest first. Rows that fail to parse are logged and skipped, so
            // the list can be shorter than the row count.
            cursor = db.query("job", null, "schedule_id=?", new String[]{Long.toString(schedule_id)}, null, null, "finished_at desc");

            List<Job> jobs = new ArrayList<Job>(cursor.getCount());

            while (cursor.moveToNext()) {
                try {
                    Job job = new Job();
                    job.readFromCursor(cursor);
                    jobs.add(job);
                } catch (Exception e) {
                    log.error("Could not parse schedule.", e);
                }
            }

            return jobs;
        } finally {
            IoUtils.closeQuietly(cursor);
            IoUtils.closeQuietly(db);
        }
    }

    /**
     * Returns a schedule by it's account name.
     *
     * @param accountName (account name)
     * @return Returns the schedule with the given account name
     */
    public synchronized Schedule getScheduleByAccountName(String accountName) {
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getReadableDatabase();


            // The first row that parses is returned. Unparsable rows are skipped, and the result
            // is null if none remain.
            cursor = db.query("schedule", null, "account_name=?", new String[]{accountName}, null, null, null);

            Schedule schedule = null;

            while (cursor.moveToNext()) {

                try {
                    schedule = new Schedule();
                    schedule.loadFromCursor(cursor, false);
                    return schedule;
                } catch (Exception e) {
                    schedule = null;
                    log.error("Could not parse schedule.", e);
                }
            }

            return schedule;
        } finally {
            IoUtils.closeQuietly(cursor);
            IoUtils.closeQuietly(db);
        }
    }

    /**
     * Returns a list of all schedules of the given types.
     *
     * @param schedule_types (schedule types)
     */
    public synchronized List<Schedule> getSchedulesByType(Schedule.TYPE... schedule_types) {
        List<Schedule> schedules = new LinkedList<Schedule>();

        // Results are concatenated in the order of the given types, each newest first. A type
        // whose load throws adds nothing. Nested synchronized calls work because the lock is
        // reentrant.
        for (Schedule.TYPE type : schedule_types) {
            try {
                List<Schedule> schedulesOfType = getSchedulesOfType(type, false);

                if (schedulesOfType != null) {
                    schedules.addAll(schedulesOfType);
                }
            } catch (Exception e) {
                log.error("Adapter parser exception should not be thrown.", e);
            }
        }

        return schedules;
    }

    /**
     * Returning the last job of a given schedule.
     *
     * @param schedule_id (schedule id)
     * @return Returns the last job of a given schedule
     */
    public synchronized Job getLastJob(long schedule_id) {
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getReadableDatabase();


            // Ordering by finished_at descending with a limit of 1 picks the most recently
            // finished job; the result is null if there are no rows.
            cursor = db.query("job", null, "schedule_id=?", new String[]{Long.toString(schedule_id)}, null, null, "finished_at desc", "1");

            Job job = null;

            while (cursor.moveToNext()) {

                try {
                    job = new Job();
                    job.readFromCursor(cursor);
                    return job;
                } catch (Exception e) {
                    job = null;
                    log.error("Could not parse schedule.", e);
                }
            }

            return job;
        } finally {
            IoUtils.closeQuietly(cursor);
            IoUtils.closeQuietly(db);
        }
    }

    /**
     * Saves a job and removes old ones, if the job count of its schedule is > 100
     *
     * @param job (job)
     * @return Saved Job
     */
    public synchronized Job saveJob(Job job) {
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            if (job.getId() == 0) {
                job.setId(db.insert("job", null, job.toContentValues()));
            } else {
                db.update("job", job.toContentValues(), "id=?", new String[]{Long.toString(job.getId())});
            }

            Cursor cursor = null;
            // check current state

            LinkedList<Long> scheduleIdsToDelete = null;

            try {
                // Oldest first, so trimming drops the oldest jobs. The list holds job ids, not
                // schedule ids.
                cursor = db.query("job", new String[]{"id"}, "schedule_id=?", new String[]{Long.toString(job.getScheduleId())}, null, null, "finished_at asc");
                int current_count = cursor.getCount();
                if (current_count > 100) {
                    scheduleIdsToDelete = new LinkedList<Long>();
                    log.info("Job max count: {}, current count: {}, reduce to: {}", 100, current_count, 40);

                    // The trim runs once the count is above 100 and stops when 40 remain. For
                    // example, 101 jobs means 61 of the oldest are deleted.
                    while (cursor.moveToNext() && current_count > 40) {
                        current_count--;
                        scheduleIdsToDelete.add(cursor.getLong(0));
                    }
                }
            } finally {
                cursor.close();
            }

            if (scheduleIdsToDelete != null) {
                for (Long scheduleIdToDelete : scheduleIdsToDelete) {
                    // Each trimmed job loses its result file as well as its row.
                    CountingProcessListener.deleteResultFile(cacheDir, job.getScheduleId(), scheduleIdToDelete);
                    db.delete("job", "id=?", new String[]{Long.toString(scheduleIdToDelete)});
                }
            }

            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
            IoUtils.closeQuietly(db);
        }

        return job;
    }

    /**
     * Loads schedules by their type and optionally their recurrence events.
     *
     * @param type               (schedule type)
     * @param loadRecurrenceRule flag to load recurrence events: (true, false)
     * @return Returns schedules of a given type
     */
    @SneakyThrows
    public synchronized List<Schedule> getSchedulesOfType(Schedule.TYPE type, boolean loadRecurrenceRule) {
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getReadableDatabase();

            // A null type loads schedules of every type.
            if (type == null) {
                cursor = db.query("schedule", null, null, null, null, null, "created_at desc");
            } else {
                cursor = db.query("schedule", null, "type=?", new String[]{Integer.toString(type.ordinal())}, null, null, "created_at desc");
            }

            List<Schedule> schedules = new ArrayList<Schedule>(cursor.getCount());

            while (cursor.moveToNext()) {
                try {
                    Schedule schedule = new Schedule();
                    schedule.loadFromCursor(cursor, loadRecurrenceRule);
                    schedules.add(schedule);
                } catch (EncryptionMasterPasswordException e) {
                    throw e;
                } catch (Exception e) {
                    log.error("Could not parse schedule.", e);
                }
            }

            return schedules;
        } finally {
            IoUtils.closeQuietly(cursor);
            IoUtils.closeQuietly(db);
        }
    }

    /**
     * Deletes a schedule by its account and domain, see getScheduleByAccount
     *
     * @param account (account)
     * @param domain  (domain)
     */
    public synchronized void deleteScheduleByAccount(String account, String domain) {

        // This calls other synchronized methods while holding the same lock, which is allowed
        // because the lock is reentrant.
        Schedule s = getScheduleByAccount(account, domain);

        if (s != null) {
            deleteSchedule(s);
        }
    }

    /**
     * Returns a schedule by it's account and domain.
     *
     * @param account (account)
     * @param domain  (domain)
     * @return Returns a schedule by it's account
     */
    public synchronized Schedule getScheduleByAccount(String account, String domain) {
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getReadableDatabase();


            // The account name is stored as account@domain, so both parts must match exactly.
            cursor = db.query("schedule", null, "account_name=?", new String[]{account + "@" + domain}, null, null, null);

            Schedule schedule = null;

            while (cursor.moveToNext()) {

                try {
                    schedule = new Schedule();
                    schedule.loadFromCursor(cursor, false);
                    return schedule;
                } catch (Exception e) {
                    schedule = null;
                    log.error("Could not parse schedule.", e);
                }
            }

            return schedule;
        } finally {
            IoUtils.closeQuietly(cursor);
            IoUtils.closeQuietly(db);
        }
    }

    /**
     * Loads a schedule and it's recurrence rules by it's id.
     *
     * @param scheduleId (schedule id)
     * @return Schedule
     */
    public synchronized Schedule getSchedule(long scheduleId) {
        return loadSchedule(scheduleId, true);
    }

    /**
     * Loads a schedule whose adapter must decrypt; a failing decryption is thrown, not skipped.
     *
     * @param scheduleId (schedule id)
     * @return (schedule)
     */
    public synchronized Schedule loadDecryptedSchedule(long scheduleId) throws EncryptionMasterPasswordException {
        return loadSchedule(scheduleId, true);
    }

    /**
     * Load a schedule by id, optionally with its recurrence rules
     *
     * @param scheduleId         (schedule id)
     * @param loadRecurrenceRule (load recurrence rules)
     * @return (schedule)
     */
    @SneakyThrows
    public synchronized Schedule loadSchedule(long scheduleId, boolean loadRecurrenceRule) {
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getReadableDatabase();

            cursor = db.query("schedule", null, "id=?", new String[]{Long.toString(scheduleId)}, null, null, null);

            Schedule schedule = null;

            // Only the first row is used, and the result is null if there is none. Unlike the list
            // methods, parse exceptions propagate to the caller.
            if (cursor.moveToNext()) {
                schedule = new Schedule();
                schedule.loadFromCursor(cursor, loadRecurrenceRule);
            }

            return schedule;

        } finally {
            IoUtils.closeQuietly(cursor);
            IoUtils.closeQuietly(db);
        }
    }

}

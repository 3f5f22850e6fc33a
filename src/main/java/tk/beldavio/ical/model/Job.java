package tk.beldavio.ical.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import tk.beldavio.ical.exceptions.SerializableException;
import tk.beldavio.icalimportexport.premium.R;

/**
 * Model class for one finished run of a schedule, stored in the "job" table.
 */
public class Job implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum STATUS {
        SUCCESS, SOME_ERRORS, FAILED
    }

    private long id;
    private long scheduleId;
    private long startedAt;
    private long finishedAt;
    private String report;
    /**
     * User text of the failure, as ExceptionToString words it; null when the run did not fail.
     */
    private String exceptionString;
    /**
     * Only set on the run that failed, it is not stored in the database.
     */
    private SerializableException exception;
    private int failed;
    private int success;
    /**
     * Not stored: true when a cached process result exists for this job.
     */
    private boolean handled;

    public Job() {
    }

    /**
     * Reads a row of the job table by column name.
     */
    public void readFromCursor(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        scheduleId = cursor.getLong(cursor.getColumnIndexOrThrow("schedule_id"));
        startedAt = cursor.getLong(cursor.getColumnIndexOrThrow("started_at"));
        finishedAt = cursor.getLong(cursor.getColumnIndexOrThrow("finished_at"));
        report = cursor.getString(cursor.getColumnIndexOrThrow("report"));
        exceptionString = cursor.getString(cursor.getColumnIndexOrThrow("exception"));
        failed = cursor.getInt(cursor.getColumnIndexOrThrow("failed"));
        success = cursor.getInt(cursor.getColumnIndexOrThrow("success"));
    }

    /**
     * The id is left out, the database assigns it on insert.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("schedule_id", scheduleId);
        contentValues.put("started_at", startedAt);
        contentValues.put("finished_at", finishedAt);
        contentValues.put("report", report);
        contentValues.put("exception", exceptionString);
        contentValues.put("failed", failed);
        contentValues.put("success", success);
        return contentValues;
    }

    /**
     * A run that threw failed; a run with failed events has some errors; any other run succeeded.
     */
    public STATUS getStatus() {
        if (exceptionString != null) {
            return STATUS.FAILED;
        } else if (failed > 0) {
            return STATUS.SOME_ERRORS;
        }
        return STATUS.SUCCESS;
    }

    public int getStatusColorRes() {
        switch (getStatus()) {
            case FAILED:
                return R.color.status_red;
            case SOME_ERRORS:
                return R.color.status_yellow;
            default:
                return R.color.status_green;
        }
    }

    /**
     * The time a CalDAV overview shows as last sync: when the run finished.
     */
    public long getTimestamp() {
        return finishedAt;
    }

    /**
     * Keeps the exception in a serializable form and its user text for the job table.
     */
    public void setException(Context context, Exception exception) {
        this.exception = new SerializableException(exception, context);
        this.exceptionString = this.exception.getMessage();
    }

    public Exception getException() {
        return exception;
    }

    public String getExceptionString() {
        return exceptionString;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public long getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(long startedAt) {
        this.startedAt = startedAt;
    }

    public long getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(long finishedAt) {
        this.finishedAt = finishedAt;
    }

    public String getReport() {
        return report;
    }

    public void setReport(String report) {
        this.report = report;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}

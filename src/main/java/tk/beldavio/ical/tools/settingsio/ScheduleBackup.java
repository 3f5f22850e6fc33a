/*
 * Exports schedules other than CalDAV ones as JSON, attaching their source and destination
 * calendars, and imports them back while asking the user how to map each calendar. Import runs in
 * two passes. The first parses every entry, skips those equal to a stored schedule, and resolves
 * calendar ids through DialogFactory dialogs. The second saves the collected schedules and queues
 * each with JobService at its next run time. Counts go into importedByType or skippedByType,
 * indexed by the schedule type's ordinal.
 */
package tk.beldavio.ical.tools.settingsio;

import android.content.Context;
import android.net.Uri;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.DialogFactory;

class ScheduleBackup {
    static void exportSchedules(Context context, JSONArray schedulesJson, SettingsTransfer.ImportResult importReport, Set<Schedule.TYPE> supportedTypes) throws JSONException {
        Database database = Database.getInstance(context);
        List<Schedule> schedules = database.getSchedulesOfType(null, true);

        List<AndroidCalendar> calendars = CalendarTools.getCalendars(context);

        for (Schedule schedule : schedules) {

            // CalDAV schedules and types outside supportedTypes are passed over without being
            // counted.
            if (schedule.getType() == Schedule.TYPE.CALDAV
                    || !supportedTypes.contains(schedule.getType())) {
                continue;
            }

            JSONObject scheduleJson = schedule.toJson();

            AndroidCalendar calendar = CalendarTools.findCalendarById(schedule.getCalendarId(), calendars);

            // A calendar is attached only when it exists on this device; otherwise the schedule is
            // exported without that key.
            if (calendar != null) {
                scheduleJson.put("calendar", calendar.toJson());
            }

            AndroidCalendar calendar2 = CalendarTools.findCalendarById(schedule.getDestinationCalendarId(), calendars);

            if (calendar2 != null) {
                scheduleJson.put("calendar2", calendar2.toJson());
            }

            schedulesJson.put(scheduleJson);
            importReport.importedByType[schedule.getType().ordinal()]++;
        }
    }

    static void importSchedules(Context context, JSONArray schedulesJson, SettingsTransfer.ImportResult importReport) throws JSONException {
        List<Schedule> existingSchedules = Database.getInstance(context).getSchedulesOfType(null, true);
        List<Schedule> schedulesToImport = new LinkedList<>();

        List<AndroidCalendar> calendars = CalendarTools.getCalendars(context);

        for (int i = 0; i < schedulesJson.length(); i++) {
            JSONObject scheduleJson = schedulesJson.getJSONObject(i);

            Schedule s = Schedule.fromJson(scheduleJson);

            // Entries equal to a stored schedule are counted as skipped and get no dialog.
            if (existingSchedules.contains(s)) {
                importReport.skippedByType[s.getType().ordinal()]++;
                continue;
            } else {
                // The entry is counted here, before its calendars are resolved or the schedule is
                // saved.
                importReport.importedByType[s.getType().ordinal()]++;
            }

            schedulesToImport.add(s);

            AndroidCalendar calendar = null;
            AndroidCalendar calendarImport = null;

            if (scheduleJson.has("calendar") && !scheduleJson.isNull("calendar")) {
                calendarImport = AndroidCalendar.fromJson(scheduleJson.getJSONObject("calendar"));

                // The first device calendar that isSameCalendar accepts becomes the suggested
                // match. calendar stays null when nothing matches or the key is absent.
                for (AndroidCalendar current : calendars) {
                    if (calendarImport.isSameCalendar(current)) {
                        calendar = current;
                        break;
                    }
                }
            }

            // The dialog result sets the id. A result of 0 keeps the parsed calendar id, -1
            // creates a local copy of the imported calendar through calendarId(), and any other
            // value is used as the chosen calendar id.
            long calendarId = DialogFactory.showScheduleImportDialog(context, s, calendarImport, calendar, true);

            if (calendarId != 0) {
                if (calendarId == -1) {
                    s.setCalendarId(calendarId(context, calendarImport));
                } else {
                    s.setCalendarId(calendarId);
                }
            }

            AndroidCalendar calendar2 = null;
            AndroidCalendar calendar2Import = null;

            if (scheduleJson.has("calendar2") && !scheduleJson.isNull("calendar2")) {
                calendar2Import = AndroidCalendar.fromJson(scheduleJson.getJSONObject("calendar2"));

                for (AndroidCalendar current : calendars) {
                    if (calendar2Import.isSameCalendar(current)) {
                        calendar2 = current;
                        break;
                    }
                }
            }

            // Only TRANSFER schedules get a second dialog for the destination calendar, which
            // follows the same 0, -1 and id rules.
            if (s.getType() == Schedule.TYPE.TRANSFER) {
                long destinationId = DialogFactory.showScheduleImportDialog(context, s, calendar2Import, calendar2, false);

                if (destinationId != 0) {
                    if (destinationId == -1) {
                        s.setDestinationCalendarId(calendarId(context, calendar2Import));
                    } else {
                        s.setDestinationCalendarId(destinationId);
                    }
                }
            }
        }

        Database database = Database.getInstance(context);

        // Saving waits until every entry has passed its dialogs, so an exception while parsing any
        // entry means none are saved.
        for (Schedule s : schedulesToImport) {
            database.saveSchedule(s);

            // Each saved schedule is queued with JobService under the tag ScheduleImport, with its
            // next run time as the next sync.
            JobService.requestAddForRetrigger("ScheduleImport", context, JobService.createWho(s).setNextSync(s.getNextRunTime()));
        }
    }

    // Creates a local copy of the imported calendar and returns its id
    private static long calendarId(Context context, AndroidCalendar calendarImport) {
        Uri ret = new AndroidCalendar.CalendarEditor()
                .withAccountName(calendarImport.getAccountName())
                .withAccountType(calendarImport.getAccountType())
                .withOwnerAccount(calendarImport.getOwnerAccount())
                .withDisplayName(calendarImport.getDisplayName())
                .withColor(calendarImport.getColor())
                .withTimeZone(calendarImport.getTimeZone())
                .insert(context);

        // The new calendar's id is the last path segment of the inserted URI; a URI ending in
        // /calendars/17 gives 17.
        return Long.parseLong(ret.getLastPathSegment());
    }
}

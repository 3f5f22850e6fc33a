/*
 * Static helpers that fetch a user's CalDAV calendars from a server and make sure a local schedule
 * and Android calendar exist for a given calendar entry.
 */
package tk.beldavio.ical.tools.caldav;

import android.accounts.Account;
import android.content.Context;

import de.ralrenor.sardine.impl.CalDavSardineImpl;
import de.ralrenor.sardine.model.caldav.CalDavCalendar;
import de.ralrenor.sardine.model.caldav.CalDavPrincipal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalDavCalendarWrapper;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.calendar.CalendarManager;

public class CaldavHelper {
    private static final Logger log = LoggerFactory.getLogger(CaldavHelper.class.getName());

    /**
     * Resolves the principal for uri and lists the calendars under each of its calendar homes.
     * When the homes yield nothing it searches uri itself, passing true only when no calendar home
     * was found at all. Each result is wrapped with the principal and a null second argument.
     */
    public static List<CalDavCalendarWrapper> retrieveCalendars(String username, String uri, CalDavSardineImpl caldav) {
        log.trace("Retrieving calendars for: {}", uri);

        CalDavPrincipal principal = caldav.getUserPrincipal(uri);
        // The username is attached to the principal, which every returned wrapper shares.
        principal.setUsername(username);

        log.trace("Loaded principal: {}", principal);

        List<CalDavCalendar> resources = new ArrayList<CalDavCalendar>();

        List<String> calendarHomes = caldav.getCalendarHomes(principal);

        log.trace("Loaded calendarhomes: {}", calendarHomes);

        for (String calendarHome : calendarHomes) {
            resources.addAll(caldav.getCalendars(calendarHome, false));
        }

        if (resources.size() == 0) {
            log.info("Trying calendar default home-set calendar search.");

            resources.addAll(caldav.getCalendars(uri, calendarHomes.size() == 0));
        }

        List<CalDavCalendarWrapper> calendarWrappers = new ArrayList<CalDavCalendarWrapper>();

        for (CalDavCalendar resource : resources) {
            calendarWrappers.add(new CalDavCalendarWrapper(resource, null, principal));
        }

        log.trace("Loaded calendars: {}", resources);

        return calendarWrappers;
    }

    /**
     * Returns the first wrapper whose calendar's full URL equals href, or null when none does.
     */
    public static CalDavCalendarWrapper findCalendarByUrl(List<CalDavCalendarWrapper> calendars, String href) {
        for (CalDavCalendarWrapper calendarWrapper : calendars) {
            if (calendarWrapper.getCalendar().getFullUrl().equals(href)) {
                return calendarWrapper;
            }
        }

        return null;
    }

    /**
     * Schedules are keyed by username and full URI. A missing one is created as a CALDAV schedule,
     * and when saving fails the unsaved schedule is still returned.
     */
    public static Schedule getOrCreateSchedule(Preferences preferences, Database scheduleStore, String myusername, CalendarInfo resource) {
        Schedule schedule = scheduleStore.getScheduleByAccount(myusername, resource.getFullUri());

        if (schedule == null) {
            schedule = new Schedule(false, false, false, preferences.isStoreOverviewCalDav());

            schedule.setAccountFromParts(myusername, resource.getFullUri());
            schedule.setType(Schedule.TYPE.CALDAV);

            try {
                scheduleStore.saveSchedule(schedule);
            } catch (Exception e) {
                log.error("Schedule could not be saved.", e);
            }
        }

        return schedule;
    }

    /**
     * A missing calendar triggers a resync of the account's stored calendars, which inserts any
     * missing from the device; the result stays null if the resource is not among them. Listeners
     * are notified only after such a resync.
     */
    public static AndroidCalendar getOrCreateCalendar(Context context, Account account, CalendarInfo resource) {
        AndroidCalendar calendar = CalendarTools.findCalendar(context, account.name, account.type, resource.getFullUri());

        if (calendar == null) {
            AccountHelper accountHelper = new AccountHelper(context);

            accountHelper.resyncStoredCalendars(account);

            calendar = CalendarTools.findCalendar(context, account.name, account.type, resource.getFullUri());

            CalendarManager.notifyChanged(context);
        }

        return calendar;
    }
}

package tk.beldavio.ical.tools.timezone;

/**
 * No time zone of the device fits the zone of an event, so the calendar provider could not store
 * its times.
 */
public class TimeZoneNotFoundException extends Exception {
    public TimeZoneNotFoundException(String timeZoneId) {
        super("No matching time zone found for: " + timeZoneId);
    }
}

package tk.beldavio.ical.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * A repeat period and the weekly time window in which it runs: the checked weekdays and a from
 * and a to time, both in the same day. Index 0 of the days is Sunday, as the weekday names of
 * IntervalWidget.
 * <p>
 * Stored as text by toString and read back by parse, e.g. "0111110|08:00|18:00|7200000" for
 * every two hours from Monday to Friday, 08:00 to 18:00.
 */
public class Interval implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean[] days = new boolean[7];
    private int fromHour;
    private int fromMinute;
    private int toHour;
    private int toMinute;
    /**
     * Repeat period in ms.
     */
    private long interval;

    public Interval() {
    }

    /**
     * An old setting that only had a period: every day, the whole day.
     */
    public static Interval forInterval(long intervalInMs) {
        Interval result = new Interval();
        Arrays.fill(result.days, true);
        result.setFrom(0, 0);
        result.setTo(23, 59);
        result.setInterval(intervalInMs);
        return result;
    }

    /**
     * Reads the text of toString. Anything else, a plain number of an old setting too, throws
     * IllegalArgumentException.
     */
    public static Interval parse(String value) {
        String[] parts = value == null ? new String[0] : value.split("\\|");
        if (parts.length != 4 || parts[0].length() != 7) {
            throw new IllegalArgumentException("Not an interval: " + value);
        }
        Interval result = new Interval();
        for (int i = 0; i < 7; i++) {
            result.days[i] = parts[0].charAt(i) == '1';
        }
        String[] from = parts[1].split(":");
        String[] to = parts[2].split(":");
        result.setFrom(Integer.parseInt(from[0]), Integer.parseInt(from[1]));
        result.setTo(Integer.parseInt(to[0]), Integer.parseInt(to[1]));
        result.setInterval(Long.parseLong(parts[3]));
        return result;
    }

    public boolean hasAnyDay() {
        for (boolean day : days) {
            if (day) {
                return true;
            }
        }
        return false;
    }

    /**
     * True on a checked day between the from and the to time, both minutes included.
     */
    public boolean isActiveNow() {
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return days[now.get(Calendar.DAY_OF_WEEK) - 1] && minutes >= fromHour * 60 + fromMinute
                && minutes <= toHour * 60 + toMinute;
    }

    /**
     * One period after lastRun (now when it never ran, lastRun 0), moved on to the start of the
     * next window when that time lies outside it. 0 means no next run: no day is checked or there
     * is no period.
     */
    public long nextSyncTime(long lastRun) {
        if (!hasAnyDay() || interval <= 0) {
            return 0;
        }
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(lastRun == 0 ? System.currentTimeMillis() : lastRun + interval);

        // A week and a day cover every weekday, the starting one twice.
        for (int i = 0; i <= 7; i++) {
            if (days[next.get(Calendar.DAY_OF_WEEK) - 1]) {
                int minutes = next.get(Calendar.HOUR_OF_DAY) * 60 + next.get(Calendar.MINUTE);
                if (minutes < fromHour * 60 + fromMinute) {
                    next.set(Calendar.HOUR_OF_DAY, fromHour);
                    next.set(Calendar.MINUTE, fromMinute);
                    return next.getTimeInMillis();
                } else if (minutes <= toHour * 60 + toMinute) {
                    return next.getTimeInMillis();
                }
            }
            next.add(Calendar.DAY_OF_MONTH, 1);
            next.set(Calendar.HOUR_OF_DAY, 0);
            next.set(Calendar.MINUTE, 0);
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);
        }
        return 0;
    }

    public void setDay(boolean checked, int day) {
        days[day] = checked;
    }

    public boolean[] getDays() {
        return days;
    }

    public void setFrom(int hour, int minute) {
        fromHour = hour;
        fromMinute = minute;
    }

    public void setTo(int hour, int minute) {
        toHour = hour;
        toMinute = minute;
    }

    public int getFromHour() {
        return fromHour;
    }

    public int getFromMinute() {
        return fromMinute;
    }

    public int getToHour() {
        return toHour;
    }

    public int getToMinute() {
        return toMinute;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public long getIntervalSeconds() {
        return interval / 1000;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (boolean day : days) {
            builder.append(day ? '1' : '0');
        }
        return builder.append(String.format(Locale.US, "|%02d:%02d|%02d:%02d|", fromHour, fromMinute, toHour, toMinute))
                .append(interval).toString();
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Interval && toString().equals(obj.toString());
    }
}

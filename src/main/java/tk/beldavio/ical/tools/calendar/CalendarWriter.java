/*
 * Turns an ical4j Calendar into iCalendar text: it validates the calendar, then writes the
 * BEGIN/END VCALENDAR frame, calendar properties and components. Components go out through their
 * own toString, except VEVENTs. Those are rebuilt property by property so that an RDATE holding
 * periods is written with an explicit VALUE=PERIOD parameter. Progress advances once per calendar
 * property and component. write targets a UTF-8 byte stream and writeToString returns the text.
 */
package tk.beldavio.ical.tools.calendar;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.RDate;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.processor.ProgressCallback;
import tk.beldavio.ical.processor.ProgressTracker;

public class CalendarWriter {
    /**
     * Closing the wrapping writer also closes os. If wrapping fails before the writer exists, os
     * is closed directly, so the stream is closed in every case.
     */
    public static void write(Calendar calendar, OutputStream os, ProgressCallback callback)
            throws IOException, ValidationException {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writeCalendar(calendar, out, callback);
        } finally {
            if (out != null) {
                IoUtils.close(out);
            } else {
                IoUtils.close(os);
            }
        }
    }

    private static void writeCalendar(Calendar calendar, Writer out,
            ProgressCallback callback) throws IOException,
            ValidationException {
        // Validation happens before any output, so an invalid calendar throws ValidationException
        // with nothing written.
        calendar.validate();

        ProgressTracker progress = new ProgressTracker(callback);
        // One step per top-level property or component; for example 4 properties and 10 components
        // give a total of 14. Event properties and alarms do not count.
        progress.setTotal((calendar.getProperties() != null ? calendar
                .getProperties().size() : 0)
                + (calendar.getComponents() != null ? calendar.getComponents()
                        .size() : 0));

        out.write("BEGIN");
        out.write(':');
        out.write("VCALENDAR");
        out.write("\r\n");

        if (calendar.getProperties() != null) {
            for (Object property : calendar.getProperties()) {
                // Each property is written exactly as its toString returns it; no separator is
                // added here.
                out.write(property.toString());
                progress.step();
            }
        }

        if (calendar.getComponents() != null) {
            for (Object component : calendar.getComponents()) {
                if (component instanceof VEvent) {
                    VEvent event = (VEvent) component;
                    out.write("BEGIN");
                    out.write(':');
                    out.write("VEVENT");
                    out.write("\r\n");
                    for (Object property : event.getProperties()) {
                        // An RDATE with at least one period is written by hand as
                        // RDATE;VALUE=PERIOD: plus the period list, and continue skips its default
                        // form. An RDATE without periods falls through to toString.
                        if (property instanceof RDate) {
                            RDate date = (RDate) property;
                            if (date.getPeriods() != null
                                    && date.getPeriods().size() > 0) {
                                out.write("RDATE;VALUE=PERIOD:"
                                        + date.getPeriods().toString());
                                out.write("\r\n");
                                continue;
                            }
                        }
                        out.write(property.toString());
                    }
                    // Alarms follow all event properties and are written before END:VEVENT.
                    for (Object alarm : event.getAlarms()) {
                        out.write(alarm.toString());
                    }
                    out.write("END");
                    out.write(':');
                    out.write("VEVENT");
                    out.write("\r\n");
                } else {
                    out.write(component.toString());
                }
                progress.step();
            }
        }

        out.write("END");
        out.write(':');
        out.write("VCALENDAR");
        out.write("\r\n");

        // The writer is closed here, before the tracker is told the work is finished.
        out.flush();
        out.close();
        progress.finish();
    }

    /**
     * Runs the same serialization into memory with no progress callback.
     */
    public static String writeToString(Calendar calendar) throws IOException, ValidationException {
        StringWriter sw = null;
        try {
            sw = new StringWriter();
            writeCalendar(calendar, sw, null);
            return sw.getBuffer().toString();
        } finally {
            IoUtils.close(sw);
        }
    }
}

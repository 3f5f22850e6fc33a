/*
 * Stand-in for net.fortuna.ical4j.data.ElementParsedListener of the patched iCal4j that the app was
 * built against (never published; every released ical4j lacks it). StreamingCalendarBuilder calls
 * it while it parses.
 */
package net.fortuna.ical4j.data;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

/**
 * Receives the events of a calendar while it is parsed.
 */
public interface ElementParsedListener {

    /**
     * Called for each VEVENT as soon as it is parsed.
     *
     * @return true to keep the event in the built calendar, false to drop it from there.
     */
    boolean onElementParsed(Calendar calendar, VEvent vEvent);

    /**
     * Asked before and after each component; true ends the parse with a ParserException at line
     * -100.
     */
    boolean shouldCancel();

    /**
     * Called with the error of a property that cannot be read. If it returns, that property is
     * skipped and parsing goes on; if it throws, the parse ends.
     */
    <E extends Exception> void handleException(E e);

    /**
     * Called by the loading code once the whole stream is read, with null or the error that ended
     * it.
     */
    void onFinished(Exception e);
}

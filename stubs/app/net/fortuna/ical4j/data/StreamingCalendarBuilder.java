/*
 * Stand-in for the streaming build of the patched iCal4j that the app was built against (never
 * published). It replaces that library's CalendarBuilder.build(Reader, ElementParsedListener) and its
 * onCalendarStarted(Calendar) hook, on top of ical4j 1.0.7's own parser and CalendarBuilder: each
 * VEVENT goes to the listener as soon as it is parsed, a listener asking to cancel ends the parse
 * with a ParserException at line -100, and a property that cannot be read goes to the listener's
 * handleException, which decides whether the parse goes on without it. A ParserException carries
 * the lines read last before it.
 */
package net.fortuna.ical4j.data;

import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.Deque;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;

public class StreamingCalendarBuilder extends CalendarBuilder {

    /**
     * Line number of the ParserException that ends a cancelled parse.
     */
    private static final int CANCELLED_LINE = -100;

    /**
     * How many of the lines read last a ParserException carries.
     */
    private static final int KEPT_LINES = 10;

    private ElementParsedListener listener;

    public StreamingCalendarBuilder() {
        this(new ListeningParser(CalendarParserFactory.getInstance().createParser()));
    }

    private StreamingCalendarBuilder(ListeningParser parser) {
        super(parser, TimeZoneRegistryFactory.getInstance().createRegistry());
        parser.builder = this;
    }

    /**
     * Builds the next calendar from the reader and reports its events to the listener.
     */
    public Calendar build(Reader in, ElementParsedListener listener) throws IOException, ParserException {
        this.listener = listener;
        try {
            return build(in);
        } finally {
            this.listener = null;
        }
    }

    /**
     * As CalendarBuilder's; a ParserException gets the lines read last before it.
     */
    @Override
    public Calendar build(Reader in) throws IOException, ParserException {
        LastLinesReader lines = new LastLinesReader(in);
        try {
            return build(new UnfoldingReader(lines));
        } catch (ParserException e) {
            e.setLastLines(lines.lastLines());
            throw e;
        }
    }

    /**
     * Called when a VCALENDAR begins, before any of its properties or components is added.
     */
    protected void onCalendarStarted(Calendar calendar) {
    }

    /**
     * Runs ical4j's parser with a content handler that reports to the builder's listener.
     */
    private static class ListeningParser implements CalendarParser {
        private final CalendarParser parser;
        private StreamingCalendarBuilder builder;

        ListeningParser(CalendarParser parser) {
            this.parser = parser;
        }

        @Override
        public void parse(InputStream in, ContentHandler handler) throws IOException, ParserException {
            parser.parse(in, builder.new ListeningHandler(handler));
        }

        @Override
        public void parse(Reader in, ContentHandler handler) throws IOException, ParserException {
            parser.parse(in, builder.new ListeningHandler(handler));
        }
    }

    /**
     * Passes every callback on to CalendarBuilder's own handler.
     */
    private class ListeningHandler implements ContentHandler {
        private final ContentHandler handler;
        private boolean skipProperty;

        ListeningHandler(ContentHandler handler) {
            this.handler = handler;
        }

        @Override
        public void startCalendar() {
            handler.startCalendar();
            onCalendarStarted(calendar);
        }

        @Override
        public void endCalendar() {
            handler.endCalendar();
        }

        @Override
        public void startComponent(String name) {
            checkCancelled();
            handler.startComponent(name);
        }

        @Override
        public void endComponent(String name) {
            // only a VEVENT directly inside the calendar is reported; a dropped one is not added
            if (listener != null && subComponent == null && component instanceof VEvent
                    && !listener.onElementParsed(calendar, (VEvent) component)) {
                component = null;
            } else {
                handler.endComponent(name);
            }
            checkCancelled();
        }

        @Override
        public void startProperty(String name) {
            skipProperty = false;
            try {
                handler.startProperty(name);
            } catch (RuntimeException e) {
                skip(e);
            }
        }

        @Override
        public void parameter(String name, String value) throws URISyntaxException {
            if (!skipProperty) {
                try {
                    handler.parameter(name, value);
                } catch (URISyntaxException | RuntimeException e) {
                    skip(e);
                }
            }
        }

        @Override
        public void propertyValue(String value) throws URISyntaxException, ParseException, IOException {
            if (!skipProperty) {
                try {
                    handler.propertyValue(value);
                } catch (URISyntaxException | ParseException | IOException | RuntimeException e) {
                    skip(e);
                }
            }
        }

        @Override
        public void endProperty(String name) {
            if (skipProperty) {
                property = null;
            } else {
                handler.endProperty(name);
            }
        }

        /**
         * Without a listener the error ends the parse, as in ical4j. The parser turns it into a
         * ParserException with the line number.
         */
        private void skip(Exception e) {
            if (listener == null) {
                throw StreamingCalendarBuilder.<RuntimeException>sneakyThrow(e);
            }
            listener.handleException(e);
            skipProperty = true;
        }

        private void checkCancelled() {
            if (listener != null && listener.shouldCancel()) {
                throw StreamingCalendarBuilder.<RuntimeException>sneakyThrow(
                        new ParserException("Parsing cancelled", CANCELLED_LINE));
            }
        }
    }

    /**
     * Passes the text on unchanged and keeps the last lines that went through, the one being read
     * included.
     */
    private static class LastLinesReader extends FilterReader {
        private final Deque<String> lines = new ArrayDeque<>();
        private final StringBuilder line = new StringBuilder();

        LastLinesReader(Reader in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int c = super.read();
            if (c >= 0) {
                keep((char) c);
            }
            return c;
        }

        @Override
        public int read(char[] buffer, int offset, int length) throws IOException {
            int count = super.read(buffer, offset, length);
            for (int i = 0; i < count; i++) {
                keep(buffer[offset + i]);
            }
            return count;
        }

        private void keep(char c) {
            if (c == '\n') {
                if (lines.size() == KEPT_LINES) {
                    lines.removeFirst();
                }
                lines.addLast(line.toString());
                line.setLength(0);
            } else if (c != '\r') {
                line.append(c);
            }
        }

        /**
         * The kept lines as HTML, one a line.
         */
        String lastLines() {
            StringBuilder text = new StringBuilder();
            for (String kept : lines) {
                text.append(escape(kept)).append("<br>");
            }
            return text.append(escape(line.toString())).toString();
        }

        private static String escape(String line) {
            return line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

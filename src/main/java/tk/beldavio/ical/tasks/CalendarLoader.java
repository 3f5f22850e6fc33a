/*
 * Loads an iCalendar from a credential adapter's connection stream, either as a background
 * LoadingTask or through the static loadCalendar methods. The first chunk of the stream is
 * inspected to unwrap gzip and to pick a charset by locating BEGIN:VCALENDAR. That chunk is then
 * replayed ahead of the rest of the stream into ical4j's streaming builder, which merges
 * consecutive calendars. Parser failures are mapped by message to specific exceptions, and task
 * loads are cached in a static map.
 */
package tk.beldavio.ical.tasks;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;

import com.google.common.primitives.Bytes;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import lombok.SneakyThrows;
import net.fortuna.ical4j.data.StreamingCalendarBuilder;
import net.fortuna.ical4j.data.ElementParsedListener;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.util.Calendars;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.exceptions.EmailClientDecodingException;
import tk.beldavio.ical.exceptions.EmptyFileException;
import tk.beldavio.ical.exceptions.IncompleteFileException;
import tk.beldavio.ical.exceptions.NoFsReadPermission;
import tk.beldavio.ical.exceptions.NoIcalendarFileException;
import tk.beldavio.ical.exceptions.ParsingWebsiteException;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.connectionhandles.BasicConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.SardineConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.WebdavConnectionHandle;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.processor._import.ParseErrorListener;
import tk.beldavio.ical.tools.Throttle;
import tk.beldavio.icalimportexport.premium.R;

/**
 * Task to load a calendar.
 */
public class CalendarLoader extends LoadingTask {

    private static Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.tasks.CalendarLoader");

    /**
     * Shared by every loader and keyed by the adapter's hashCode followed by the configuration's
     * cache key, e.g. hash 42 and key "abc" give "42abc". A lookup miss clears the map, so after
     * readCalendar it holds at most one entry.
     */
    private static Map<String, Calendar> calendarCache = new HashMap<>();

    private ImportConfiguration configuration;

    /**
     * Counts VEvents parsed in the current readCalendar run; it is reset at the start of each run
     * and shown in the progress label.
     */
    private int parsedCount = 0;

    private Throttle progressThrottle = new Throttle(500L);

    private String progressPrefix;

    /**
     * The task parameter must be the CredentialInputAdapter to read; the loaded Calendar is the
     * task result.
     */
    @Override
    protected Object doInBackground(Object obj) {
        return readCalendar((CredentialInputAdapter) obj);
    }

    protected CalendarLoader(Fragment fragment, LoadingPanel progressView, ImportConfiguration configuration) {

        super(fragment, progressView);

        this.progressPrefix = fragment.getString(R.string.progress_loading_vevents) + " ";
        this.configuration = configuration;
    }

    /**
     * With no configuration the cache is skipped, and the charset is detected without a preferred
     * encoding.
     */
    public static Calendar loadCalendar(Context context, CredentialInputAdapter adapter, ElementParsedListener listener)
    {
        return loadCalendarCached(context, adapter,  (ImportConfiguration) null, listener);
    }


    /**
     * Returns a cached calendar only when a configuration is given and its key is present; storing
     * new results is left to readCalendar.
     */
    public static Calendar loadCalendarCached(Context context, CredentialInputAdapter adapter, ImportConfiguration configuration,
            ElementParsedListener listener) {


        Calendar calendar = null;
        String cacheKey = null;
        if (configuration != null && calendarCache.size() > 0) {
            cacheKey = adapter.hashCode() + configuration.toCacheKey();
            calendar = calendarCache.get(cacheKey);
            if (calendar != null) {
                return calendar;
            } else {
                // Stale entries are dropped on a miss, so the later cacheCalendar call leaves only
                // the new calendar.
                calendarCache.clear();
            }
        }

        calendar = loadCalendarWithEncoding(context, adapter,
                configuration == null ? null : configuration.getEncoding(), listener);
        return calendar;

    }

    @SneakyThrows
    private static Calendar loadCalendarWithEncoding(Context context, CredentialInputAdapter adapter, String encoding,
            ElementParsedListener listener) {

        BasicConnectionHandle handle = null;
        Calendar calendar = null;

        try {
            handle = adapter.getConnectionHandle(context, null);
            InputStream stream = handle.openConnectionStream(context);

            // One read gives at most 8192 bytes, possibly fewer, or -1 for an empty stream; only
            // these bytes feed gzip and charset detection.
            byte[] streamBuffer = new byte[8192];
            int nRead = stream.read(streamBuffer);

            // gzip magic bytes
            if (nRead >= 2 && streamBuffer[0] == 31 && streamBuffer[1] == -117) {
                // The sniffed bytes were already consumed, so they are replayed ahead of the
                // remaining stream before decompressing; the buffer is then refilled with
                // decompressed bytes.
                stream =
                        new GZIPInputStream(new SequenceInputStream(new ByteArrayInputStream(streamBuffer, 0, nRead),
                                stream));

                streamBuffer = new byte[streamBuffer.length];
                nRead = stream.read(streamBuffer);
            }


            Pair<Charset, Integer> encodingAndOffPair = detectEncoding(streamBuffer, nRead, encoding);
            // detectEncoding may report -1 when no marker was found, and that is clamped to 0 so
            // the whole chunk is parsed. A positive offset drops leading bytes, e.g. a three-byte
            // UTF-8 byte order mark before BEGIN:VCALENDAR gives 3.
            int offset = encodingAndOffPair.second >= 0 ? encodingAndOffPair.second : 0;
            SequenceInputStream calendarStream =
                    new SequenceInputStream(new ByteArrayInputStream(streamBuffer, offset, nRead - offset), stream);

            calendar = parseCalendar(calendarStream, encodingAndOffPair.first, listener);
        } catch (ParserException e) {

            // handleLoadError always throws, so a parse failure never reaches the return below.
            handleLoadError(e, handle, adapter);
        } catch (Exception e) {

            // A FILE adapter failing with a permission-denied FileNotFoundException becomes
            // NoFsReadPermission; any other exception propagates unchanged.
            if (adapter.getType() == CredentialInputAdapter.TYPE.FILE && e instanceof FileNotFoundException &&
                    e.getMessage() != null && e.getMessage().toLowerCase().contains("permission denied")) { throw new
                    NoFsReadPermission(e); }

            throw e;
        } finally {

            IoUtils.close(handle);
        }

        return calendar;
    }

    /**
     * Builds the first calendar, then merges further calendars from the same reader until a build
     * throws. In that merge loop, only a ParserException with a non-empty message that is neither
     * an expected [begin] error nor an unexpected end of file aborts the parse; any other
     * exception just ends merging. The listener gets onFinished(null) on success, or the
     * IOException or ParserException that escaped.
     */
    private static Calendar parseCalendar(SequenceInputStream stream, Charset encoding, ElementParsedListener listener)
            throws IOException, ParserException {

        StreamingCalendarBuilder cal = null;

        Calendar calendar = null;

        InputStreamReader reader = null;

        try {
            cal = new StreamingCalendarBuilder();
            reader = new InputStreamReader(stream, encoding);
            calendar = cal.build(reader, listener);
            try {
                // merge any further calendars following in the same stream
                for (;;) {
                    calendar = Calendars.merge(calendar, cal.build(reader, listener));
                }
            } catch (ParserException e2) {
                String message = e2.getMessage();

                if (!android.text.TextUtils.isEmpty(message)) {
                    message = message.toLowerCase();
                    if (!message.matches(".*error at line [0-9]+:expected \\[begin\\].*") &&
                            !message.contains("unexpected end of file")) {
                        // Thrown from this catch, e2 skips the sibling catch below and reaches the
                        // outer one, which reports it to the listener.
                        throw e2; // completely stop the parsing
                    }
                    // otherwise no further calendar follows, keep what was read
                }
            } catch (Exception e) {
                // any other failure only ends merging further calendars
            }

            if (listener != null) {
                listener.onFinished(null);
            }
        } catch (IOException | ParserException e) {
            if (listener != null) {
                listener.onFinished(e);
            }

            throw e;
        } finally {
            IoUtils.close(reader);
            IoUtils.close(stream);
        }
        return calendar;
    }

    /**
     * Tries the preferred charset name first, then UTF-8, UTF-16, UTF-16BE, UTF-16LE and UTF-32,
     * and returns the first whose encoding of BEGIN:VCALENDAR occurs in the buffer, together with
     * its byte index. Otherwise UTF-8 is returned, with offset 0 when nRead is not positive and
     * possibly -1 after failed searches.
     */
    private static Pair<Charset, Integer> detectEncoding(byte[] streamBuffer, int nRead, String
            preffered) {
        Charset encoding = Charset.forName("UTF-8");

        int offset = 0;

        if (nRead > 0) {
            try {
                if (!android.text.TextUtils.isEmpty(preffered)) {
                    try {
                        Charset cs = Charset.forName(preffered);
                        // The preferred charset is used only if the marker appears in it; an
                        // unknown or unsupported name lands in the catch and detection continues.
                        offset = indexOfBytes("BEGIN:VCALENDAR", streamBuffer, cs);
                        if (offset >= 0) {
                            LOG.info("Using preffered encoding: {}", preffered);

                            return new Pair<>(cs, offset);
                        }

                        LOG.info("Preffered encoding not correct: {}", preffered);
                    } catch (Exception e) {
                        LOG.warn("Prefereed encoding not valid: {}", preffered);
                    }
                }


                offset = indexOfBytes("BEGIN:VCALENDAR", streamBuffer, encoding);
                if (offset >= 0) {
                    return new Pair<>(encoding, offset);
                }

                // Timing starts here, so the logged time covers only the UTF-16 and UTF-32
                // fallbacks; the finally logs it even on an early return.
                long start = System.currentTimeMillis();

                // fall back to the other Unicode encodings
                try {
                    // Java's UTF-16 encoder prefixes a big-endian byte order mark, so this matches
                    // only when that mark directly precedes the marker; the BE and LE searches
                    // cover unmarked data.
                    Charset cs = Charset.forName("UTF-16");
                    offset = indexOfBytes("BEGIN:VCALENDAR", streamBuffer, cs);
                    if (offset >= 0) {
                        encoding = cs;
                        return new Pair<>(encoding, offset);
                    }

                    cs = Charset.forName("UTF-16BE");
                    offset = indexOfBytes("BEGIN:VCALENDAR", streamBuffer, cs);
                    if (offset >= 0) {
                        encoding = cs;
                        return new Pair<>(encoding, offset);
                    }

                    cs = Charset.forName("UTF-16LE");
                    offset = indexOfBytes("BEGIN:VCALENDAR", streamBuffer, cs);
                    if (offset >= 0) {
                        encoding = cs;
                        return new Pair<>(encoding, offset);
                    }

                    cs = Charset.forName("UTF-32");
                    offset = indexOfBytes("BEGIN:VCALENDAR", streamBuffer, cs);
                    if (offset >= 0) {
                        encoding = cs;
                        return new Pair<>(encoding, offset);
                    }

                    LOG.warn("Encoding could not be determined using UTF-8");
                } finally {
                    if (encoding != null) {
                        LOG.info("Finding encoding [{}] took {}ms",
                                new Object[]{encoding.name(), System.currentTimeMillis() - start});
                    }
                }

            } catch (Exception e) {
                LOG.error("Could not determine encoding. ", e);
            }
        }

        return new Pair<>(encoding, offset);
    }

    /**
     * Gives the index of the first occurrence of the encoded needle anywhere in the buffer, or -1.
     * The getBytes overload taking a Charset is used only above FROYO; older versions encode
     * through the charset name.
     */
    private static int indexOfBytes(String needle, byte[] buffer, Charset encoding) {

        int offs = -1;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            offs = Bytes.indexOf(buffer, needle.getBytes(encoding));
        } else {
            try {
                offs = Bytes.indexOf(buffer, needle.getBytes(encoding.name()));
            } catch (Exception e) {
                // unsupported encoding name: treated as not found
            }
        }




        return offs;
    }

    private static void handleLoadError(ParserException e, BasicConnectionHandle handle, BasicInputAdapter adapter)
            throws ParserException, EmailClientDecodingException, EmptyFileException, IncompleteFileException,
            NoIcalendarFileException, ParsingWebsiteException, ProcessingCancelledException {
        LOG.error("Loading calendar failed on: {}", adapter.toString());

        String message = e.getMessage();

        // The cancellation check sits inside this block, so a cancelled read with an empty message
        // is rethrown unchanged.
        if (!android.text.TextUtils.isEmpty(message)) {
            message = message.toLowerCase();

            // line number -100 marks a cancelled read
            if (e.getLineNo() == -100) { throw new
                    ProcessingCancelledException(); }

            // first check if we have HTML in our stream
            if (message.matches(".*error at line [0-9]+:expected \\[begin\\].*(doctype|html).*")) {

                // Sardine and WebDAV handles expose their resource, so its string is attached;
                // other handles throw without it.
                if (handle instanceof SardineConnectionHandle) {
                    LOG.warn("Returning website exception with url.");
                    throw new ParsingWebsiteException(handle.getResource().toString(), e);
                } else if (handle instanceof WebdavConnectionHandle) {
                    LOG.warn("Returning website exception with url.");
                    throw new ParsingWebsiteException(handle.getResource().toString(), e);
                } else {
                    LOG.warn("Returning website exception without url.");
                    throw new ParsingWebsiteException(e);
                }
            } else if (message.matches(".*error at line [0-9]+:expected \\[begin\\]" +
                            "(.*there was an error while decoding the message.*|" +
                            ".*beim entschlüsseln der nachricht ist ein fehler aufgetreten.*)")) {
                // check for an e-mail client's decoding error message
                throw new EmailClientDecodingException(e);

            } else if (message.matches(".*error at line [0-9]+:expected \\[begin\\].*")) {
                if (handle instanceof SardineConnectionHandle) {
                    LOG.warn("Returning website exception with url.");
                    throw new NoIcalendarFileException(handle.getResource().toString(), e);
                } else if (handle instanceof WebdavConnectionHandle) {
                    LOG.warn("Returning website exception with url.");
                    throw new NoIcalendarFileException(handle.getResource().toString(), e);
                } else {
                    LOG.warn("Returning default no icalendar exception.");
                    throw new NoIcalendarFileException(e);
                }
            } else if (message.contains("unexpected end of file")) {
                if(e.getLineNo()  == 1) {
                    throw new EmptyFileException(e);

                } else {

                throw new IncompleteFileException(e);
                }
            }
        }
        throw e;
    }

    /**
     * Uses the same key format that loadCalendarCached looks up; configuration must be non-null
     * here.
     */
    private static void cacheCalendar(Calendar c, BasicInputAdapter adapter, ImportConfiguration configuration) {

        LOG.debug("Setting cached calendar.");
        calendarCache.put(adapter.hashCode() + configuration.toCacheKey(), c);
    }

    /**
     * Clears the cache
     */
    public static void clearCache() {
        LOG.debug("Remove cached calendar.");
        calendarCache.clear();
    }

    /**
     * Task body: resets the counter, shows the read message and loads through the cache with this
     * task's configuration, which must be non-null because its flag and cache key are read. The
     * listener counts events for the progress label and requests cancellation once the context is
     * gone. With error recovery off, it rethrows each reported exception instead of using
     * ParseErrorListener's handling. The result is cached afterwards, even on a cache hit.
     */
    protected Calendar readCalendar(CredentialInputAdapter adapter) {

        parsedCount = 0;

        setLoadingTextResource(R.string.task_loadcalendar_read);

        Calendar calendar =
                loadCalendarCached(getContext2(), adapter, configuration, new ParseErrorListener(getContext2()) {

                    //optimize the dynamic message update:
                    @Override
                    public boolean onElementParsed(Calendar calendar, VEvent vEvent) {
                        parsedCount++;
                        if (progressThrottle.tryAcquire(false)) {
                            setLoadingTextString(progressPrefix + parsedCount);
                        }

                        return true;
                    }

                    // An empty body, so the end of parsing triggers nothing here; failures still
                    // propagate from parseCalendar.
                    @Override
                    public void onFinished(Exception e) { }


                    @Override
                    public boolean shouldCancel() {
                        return !isContextAlive();
                    }

                    @Override
                    @SneakyThrows
                    public <E extends Exception> void handleException(E exception) {

                        if (!configuration.isUseErrorRecovery()) { throw exception; }

                        super.handleException(exception);
                    }
                });

        cacheCalendar(calendar, adapter, configuration);
        return calendar;
    }

}

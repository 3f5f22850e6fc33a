/*
 * SLF4J logger that sends each enabled message both to android.util.Log, under the logger's name,
 * and to one log file shared by every instance. Each instance holds its own LEVEL, parsed from a
 * name such as "debug" or "warn". The file state (writer, line budget, line count, LogFileManager)
 * is static and guarded by a single lock. configure must run first to give the file a directory.
 * The writer then opens lazily on the first message, is replaced once the line budget is used up,
 * and is dropped after a write error so the next message reopens it.
 */
package tk.beldavio.android.utils.logging;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

import tk.beldavio.android.utils.IoUtils;

public class AndroidLogger extends MarkerIgnoringBase {

    private static final long serialVersionUID = -1227274521521287937L;

    /**
     * Names are looked up in lower case; "warning" and "warn" are aliases, and "all" means TRACE.
     */
    private static Map<String, LEVEL> levelsByName = new HashMap<String, LEVEL>();


    private static BufferedWriter writer;
    /**
     * Line budget per file, set by configure; it stays 0 until then.
     */
    private static int maxLines;
    /**
     * Lines counted against maxLines in the current file; it restarts only when openWriter finds
     * an empty file.
     */
    private static int linesWritten;
    private static LogFileManager logFile;


    static {
        levelsByName.put("error", LEVEL.ERROR);
        levelsByName.put("fatal", LEVEL.FATAL);
        levelsByName.put("warning", LEVEL.WARN);
        levelsByName.put("warn", LEVEL.WARN);
        levelsByName.put("info", LEVEL.INFO);
        levelsByName.put("debug", LEVEL.DEBUG);
        levelsByName.put("all", LEVEL.TRACE);
        levelsByName.put("trace", LEVEL.TRACE);
    }

    private static final String TAG = AndroidLogger.class.getSimpleName();
    /**
     * Hash code of the last throwable written to the file, readable from other code.
     */
    public static int lastExceptionHash = 0;
    private LEVEL logLevel = LEVEL.TRACE;
    private static final Object lock = new Object();

    private AndroidLogger(String name, LEVEL logLevel) {
        super();
        this.name = name;
        this.logLevel = logLevel;
        Log.d(TAG, "Created AndroidLogger for " + name + ", " + logLevel);
    }

    public AndroidLogger(String name) {
        this(name, LEVEL.TRACE);
    }

    /**
     * Takes effect only while no writer is open, and the LogFileManager is created once. Later
     * calls cannot change the directory or file count; the line budget changes only before the
     * first write or after closeWriter.
     */
    public static void configure(String logDirectory, int maxLogSize, int maxLogFiles) {
        synchronized (lock) {
            if (writer == null) {
                maxLines = maxLogSize;
                if (logFile == null) {
                    logFile = new LogFileManager(logDirectory, maxLogFiles);
                }
            }
        }
    }

    @SuppressLint("DefaultLocale")
    public static org.slf4j.Logger getLogger(String name, String loglevel) {
        return new AndroidLogger(name, parseLevel(loglevel));
    }

    public void setLevel(String loglevel) {
        logLevel = parseLevel(loglevel);
    }

    /**
     * Null, empty or unknown names yield OFF, which disables every level because OFF has the
     * lowest ordinal. Case is ignored, so "DEBUG" and "debug" both give DEBUG.
     */
    private static LEVEL parseLevel(String loglevel) {
        LEVEL parsedLevel = LEVEL.OFF;
        if (!TextUtils.isEmpty(loglevel)) {
            loglevel = loglevel.toLowerCase();
            if (levelsByName.containsKey(loglevel)) {
                parsedLevel = levelsByName.get(loglevel);
            }
        }
        return parsedLevel;
    }

    @Override
    public boolean isTraceEnabled() {
        return logLevel.isEnabledFor(LEVEL.TRACE);
    }

    @Override
    public void trace(String arg0) {
        // Each logging method checks the level first, so a disabled message is neither formatted
        // nor written; the same text goes to Log and to the file.
        if (logLevel.isEnabledFor(LEVEL.TRACE)) {
            Log.v(name, arg0);
            writeLine(LEVEL.TRACE, arg0);
        }
    }

    @Override
    public void trace(String arg0, Object arg1) {
        if (logLevel.isEnabledFor(LEVEL.TRACE)) {
            // format fills {} placeholders, e.g. "took {} ms" with 12 becomes "took 12 ms".
            arg0 = format(arg0, arg1, null);
            Log.v(name, arg0);
            writeLine(LEVEL.TRACE, arg0);
        }
    }

    @Override
    public void trace(String arg0, Object arg1, Object arg2) {
        if (logLevel.isEnabledFor(LEVEL.TRACE)) {
            arg0 = format(arg0, arg1, arg2);
            Log.v(name, arg0);
            writeLine(LEVEL.TRACE, arg0);
        }
    }

    @Override
    public void trace(String arg0, Object[] arg1) {
        if (logLevel.isEnabledFor(LEVEL.TRACE)) {
            arg0 = format(arg0, arg1);
            Log.v(name, arg0);
            writeLine(LEVEL.TRACE, arg0);
        }
    }

    @Override
    public void trace(String arg0, Throwable arg1) {
        if (logLevel.isEnabledFor(LEVEL.TRACE)) {
            // With a throwable the message is not formatted; the stack trace goes to Log and,
            // through writeLine, to the file.
            Log.v(name, arg0, arg1);
            writeLine(LEVEL.TRACE, arg0, arg1);
        }
    }

    @Override
    public boolean isDebugEnabled() {
        return logLevel.isEnabledFor(LEVEL.DEBUG);
    }

    @Override
    public void debug(String arg0) {
        if (logLevel.isEnabledFor(LEVEL.DEBUG)) {
            Log.d(name, arg0);
            writeLine(LEVEL.DEBUG, arg0);
        }
    }

    @Override
    public void debug(String arg0, Object arg1) {
        if (logLevel.isEnabledFor(LEVEL.DEBUG)) {
            arg0 = format(arg0, arg1, null);
            Log.d(name, arg0);
            writeLine(LEVEL.DEBUG, arg0);
        }
    }

    @Override
    public void debug(String arg0, Object arg1, Object arg2) {
        if (logLevel.isEnabledFor(LEVEL.DEBUG)) {
            arg0 = format(arg0, arg1, arg2);
            Log.d(name, arg0);
            writeLine(LEVEL.DEBUG, arg0);
        }
    }

    @Override
    public void debug(String arg0, Object[] arg1) {
        if (logLevel.isEnabledFor(LEVEL.DEBUG)) {
            arg0 = format(arg0, arg1);
            Log.d(name, arg0);
            writeLine(LEVEL.DEBUG, arg0);
        }
    }

    @Override
    public void debug(String arg0, Throwable arg1) {
        if (logLevel.isEnabledFor(LEVEL.DEBUG)) {
            Log.d(name, arg0, arg1);
            writeLine(LEVEL.DEBUG, arg0, arg1);
        }
    }

    @Override
    public boolean isInfoEnabled() {
        return logLevel.isEnabledFor(LEVEL.INFO);
    }

    @Override
    public void info(String arg0) {
        // INFO passes for loggers set to INFO, DEBUG or TRACE.
        if (logLevel.isEnabledFor(LEVEL.INFO)) {
            Log.i(name, arg0);
            writeLine(LEVEL.INFO, arg0);
        }
    }

    @Override
    public void info(String arg0, Object arg1) {
        if (logLevel.isEnabledFor(LEVEL.INFO)) {
            arg0 = format(arg0, arg1, null);
            Log.i(name, arg0);
            writeLine(LEVEL.INFO, arg0);
        }
    }

    @Override
    public void info(String arg0, Object arg1, Object arg2) {
        if (logLevel.isEnabledFor(LEVEL.INFO)) {
            arg0 = format(arg0, arg1, arg2);
            Log.i(name, arg0);
            writeLine(LEVEL.INFO, arg0);
        }
    }

    @Override
    public void info(String arg0, Object[] arg1) {
        if (logLevel.isEnabledFor(LEVEL.INFO)) {
            arg0 = format(arg0, arg1);
            Log.i(name, arg0);
            writeLine(LEVEL.INFO, arg0);
        }
    }

    @Override
    public void info(String arg0, Throwable arg1) {
        if (logLevel.isEnabledFor(LEVEL.INFO)) {
            Log.i(name, arg0, arg1);
            writeLine(LEVEL.INFO, arg0, arg1);
        }
    }

    @Override
    public boolean isWarnEnabled() {
        return logLevel.isEnabledFor(LEVEL.WARN);
    }

    @Override
    public void warn(String arg0) {
        // WARN passes for every level from WARN up to TRACE.
        if (logLevel.isEnabledFor(LEVEL.WARN)) {
            Log.w(name, arg0);
            writeLine(LEVEL.WARN, arg0);
        }
    }

    @Override
    public void warn(String arg0, Object arg1) {
        if (logLevel.isEnabledFor(LEVEL.WARN)) {
            arg0 = format(arg0, arg1, null);
            Log.w(name, arg0);
            writeLine(LEVEL.WARN, arg0);
        }
    }

    @Override
    public void warn(String arg0, Object arg1, Object arg2) {
        if (logLevel.isEnabledFor(LEVEL.WARN)) {
            arg0 = format(arg0, arg1, arg2);
            Log.w(name, arg0);
            writeLine(LEVEL.WARN, arg0);
        }
    }

    @Override
    public void warn(String arg0, Object[] arg1) {
        if (logLevel.isEnabledFor(LEVEL.WARN)) {
            arg0 = format(arg0, arg1);
            Log.w(name, arg0);
            writeLine(LEVEL.WARN, arg0);
        }
    }

    @Override
    public void warn(String arg0, Throwable arg1) {
        if (logLevel.isEnabledFor(LEVEL.WARN)) {
            Log.w(name, arg0, arg1);
            writeLine(LEVEL.WARN, arg0, arg1);
        }
    }

    @Override
    public boolean isErrorEnabled() {
        return logLevel.isEnabledFor(LEVEL.ERROR);
    }

    @Override
    public void error(String arg0) {
        // ERROR is the most severe level any method here writes, so a logger set to FATAL writes
        // nothing from this class.
        if (logLevel.isEnabledFor(LEVEL.ERROR)) {
            Log.e(name, arg0);
            writeLine(LEVEL.ERROR, arg0);
        }
    }

    @Override
    public void error(String arg0, Object arg1) {
        if (logLevel.isEnabledFor(LEVEL.ERROR)) {
            arg0 = format(arg0, arg1, null);
            Log.e(name, arg0);
            writeLine(LEVEL.ERROR, arg0);
        }
    }

    @Override
    public void error(String arg0, Object arg1, Object arg2) {
        if (logLevel.isEnabledFor(LEVEL.ERROR)) {
            arg0 = format(arg0, arg1, arg2);
            Log.e(name, arg0);
            writeLine(LEVEL.ERROR, arg0);
        }
    }

    @Override
    public void error(String arg0, Object[] arg1) {
        if (logLevel.isEnabledFor(LEVEL.ERROR)) {
            arg0 = format(arg0, arg1);
            Log.e(name, arg0);
            writeLine(LEVEL.ERROR, arg0);
        }
    }

    @Override
    public void error(String arg0, Throwable arg1) {
        if (logLevel.isEnabledFor(LEVEL.ERROR)) {
            Log.e(name, arg0, arg1);
            writeLine(LEVEL.ERROR, arg0, arg1);
        }

    }

    private void writeLine(LEVEL level, String arg0, Throwable arg1) {
        synchronized (lock) {
            // If there is no LogFileManager or opening fails, the message has still gone to Log
            // but is left out of the file.
            if (writer == null) {
                openWriter();
                if (writer == null) {
                    return;
                }
            }
            try {
                if (linesWritten >= maxLines) {
                    writer.write(System.currentTimeMillis() + " " + LEVEL.INFO + " Max written lines reached. Will create new logfile.");
                    rotateLog();
                    // If reopening fails, this message is dropped from the file.
                    if (writer == null) {
                        return;
                    }
                }
                linesWritten++;

                if (arg1 == null) {
                    writer.write(System.currentTimeMillis() + " " + level + " " + name + " " + arg0);
                } else {
                    if (arg1 != null) {
                        lastExceptionHash = arg1.hashCode();
                    }
                    // A throwable adds its stack trace after a newline and counts as 11 lines in
                    // all: 1 from the increment above and 10 more.
                    writer.write(System.currentTimeMillis() + " " + level + " " + name + " " + arg0 + "\n" + Log.getStackTraceString
                            (arg1));
                    // a stack trace is counted as several lines
                    linesWritten += 10;
                }
                // Each entry is a millisecond timestamp, the level, the logger name and the
                // message, separated by spaces and ended by newLine.
                writer.newLine();
            } catch (IOException e1) {
                // On a write error the writer is closed and dropped, so the next message tries to
                // open the file again.
                closeWriter();
            }
        }
    }

    /**
     * Closing first is required because openWriter does nothing while a writer exists.
     */
    private void rotateLog() {
        closeWriter();
        openWriter();
    }

    private static void openWriter() {
        synchronized (lock) {
            if (writer == null) {
                if (logFile != null) {
                    try {
                        File file = logFile.getWritableLogFile();
                        // Only an empty file resets the line count; appending to a file with
                        // content keeps the current count, which is 0 when the class loads.
                        if (file.length() == 0) {
                            Log.d(TAG, "New logfile was created\u2026");
                            linesWritten = 0;
                        } else {
                            Log.d(TAG, "Logfile will be attached\u2026");
                        }
                        // Opened in append mode with an 8192-character buffer, so entries reach
                        // the file only when the buffer fills, on flush or on close.
                        writer = new BufferedWriter(new FileWriter(file, true), 8192);
                    } catch (IOException e) {
                        Log.e(TAG, "Logger could not be created!", e);
                    }
                }
            }
        }
    }

    /**
     * The next message after this opens the file again.
     */
    public static void closeWriter() {
        synchronized (lock) {
            if (writer != null) {
                Log.d(TAG, "Logfile will be closed\u2026");
                IoUtils.closeQuietly(writer);
                writer = null;
            }
        }
    }

    private void writeLine(LEVEL level, String arg0) {
        writeLine(level, arg0, null);
    }


    private String format(String arg0, Object arg1, Object arg2) {
        return MessageFormatter.format(arg0, arg1, arg2).getMessage();
    }

    private String format(String arg0, Object[] arg1) {
        return MessageFormatter.arrayFormat(arg0, arg1).getMessage();
    }

    public enum LEVEL {
        OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE;

        /**
         * True when this level's ordinal is at least the message level's: a logger at INFO (4)
         * allows WARN (3) but not DEBUG (5).
         */
        public boolean isEnabledFor(LEVEL lower) {
            return this.ordinal() >= lower.ordinal();
        }
    }

    /**
     * Write errors while flushing are ignored and leave the writer open.
     */
    public static void flush() {
        synchronized (lock) {
            if (writer != null) {
                try {
                    Log.d(TAG, "Logfile will be flushed\u2026");

                    writer.flush();
                } catch (IOException ioe) {
                }
            }
        }
    }
}

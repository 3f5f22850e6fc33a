/*
 * Writes start, finish and failure lines through one SLF4J logger for each kind of calendar
 * operation listed in PROCESSTYPE. logStart records a timestamp that the later finish or failure
 * call subtracts to report elapsed milliseconds, so callers are expected to call logStart first.
 */
package tk.beldavio.ical.processor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.Success;

public class ProcessLogger {
    public enum PROCESSTYPE {
        IMPORT,
        EXPORT,
        DELETE,
        IMPORT_SCHEDULE,
        EXPORT_SCHEDULE,
        PURGE,
        ARCHIVE_DELETE
    }

    private static final Logger logger = LoggerFactory.getLogger("tk.beldavio.ical.processor.ProcessLogger");
    /**
     * A single static value shared by every operation, so each finish or failure time is measured
     * from whichever logStart ran most recently.
     */
    private static long startTime = 0;

    public static void logStart(PROCESSTYPE type, BasicInputAdapter adapter, AndroidCalendar calendar) {
        startTime = System.currentTimeMillis();
        logger.info("Starting [{}] on calendar: [{}/{}/{}/{}] width adapter: [{}]",
                new Object[]{type, calendar.getId(), calendar.getDisplayName(), calendar.getAccountName(), calendar.getAccountType(), adapter});
    }

    public static void logFinish(PROCESSTYPE type, BasicInputAdapter absract, long accountId, Success success) {
        String resultString = "";

        // With a null result, resultString stays empty and the message simply omits the Result
        // part.
        if(success != null) {
            resultString = " Result: ["+success.describe()+"]";
        }

        logger.info("Finished [{}] on calendar: [{}] width adapter: [{}] finished.{} Time: {}ms",
                new Object[]{type, accountId, absract, resultString, System.currentTimeMillis() - startTime});
    }

    public static void logFailure(PROCESSTYPE type, BasicInputAdapter absract, Exception e, Success success, long accountId) {
           String resultString = "";

           // The same outcome summary appears here under the label Preresult, giving whatever was
           // counted before the failure.
           if(success != null) {
               resultString = " Preresult: ["+success.describe()+"]";
           }
           logger.error("Failed [{}] on calendar: [{}] width adapter: [{}] failed.{} Time: {}ms",
                   new Object[]{type, accountId, absract, resultString, System.currentTimeMillis() - startTime});
           logger.error("Cause:", e);
       }
}

/*
 * Watches an ical4j parse, counting each parsed VEvent and sending a progress message to a
 * CountingProcessListener, limited by a throttle. It also passes the listener's cancel flag to the
 * parser. Parse exceptions go to the listener only when one is present and forwardExceptions is
 * set; otherwise they are rethrown unchanged.
 */
package tk.beldavio.ical.processor;

import android.content.Context;

import net.fortuna.ical4j.data.ElementParsedListener;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.tools.Throttle;
import tk.beldavio.icalimportexport.premium.R;

public class VEventParseListener implements ElementParsedListener {
    private CountingProcessListener listener;
    private int eventCount = 0;
    private Throttle throttle = new Throttle(1000L);
    private String progressText;
    private Context context;
    private boolean forwardExceptions;

    public VEventParseListener(CountingProcessListener listener, Context context, boolean forwardExceptions) {
        this.context = context;
        this.listener = listener;
        progressText = context.getString(R.string.progress_loading_vevents);
        this.forwardExceptions = forwardExceptions;
    }

    @Override
    public boolean onElementParsed(Calendar calendar, VEvent vEvent) {
        if (listener != null) {
            eventCount++;

            // With a throttle built from 1000L, most events only raise the count, and the status
            // text carries the running total at the time of each report.
            if (throttle.tryAcquire(false)) {
                listener.onStatus(progressText + " " + eventCount, false, false);
            }
        }

        return true;
    }

    @Override
    public boolean shouldCancel() {
        // With no listener, parsing is never cancelled from here.
        return listener != null ? listener.isCancelled() : false;
    }

    @Override
    public <E extends Exception> void handleException(E exception) {
        if (listener != null && forwardExceptions) {
            listener.onGlobalException(context, exception);
        } else {
            // The type argument RuntimeException lets the checked exception escape without a
            // throws clause; the throw keyword never runs, because sneakyThrow always throws
            // first, but it satisfies the compiler.
            throw VEventParseListener.<RuntimeException>sneakyThrow(exception);
        }
    }

    @Override
    public void onFinished(Exception e) {

    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is unchecked and erased at run time, so the original exception object is
        // thrown with its real type.
        throw (T) throwable;
    }
}

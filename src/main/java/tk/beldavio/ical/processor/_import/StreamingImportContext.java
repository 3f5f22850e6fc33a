package tk.beldavio.ical.processor._import;

import android.content.ContentValues;
import android.content.Context;

import java.util.Iterator;

import net.fortuna.ical4j.data.ElementParsedListener;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.exceptions.NestedRuntimeException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.tasks.CalendarLoader;

/**
 * This StreamingImportContext is a special implementation of
 * {@link tk.beldavio.ical.processor._import.EventBatch} that utilizes an ical4j ElementParsedListener to return events.
 * <p/>
 * A call to {@link #loadEvents()} starts the loading of the calendar in a separate thread.
 * <p/>
 * This instance is the {@link Iterator} over the events; it waits until an event has been loaded to return it.
 * If it hasn't, it blocks. This also means, that at all times only one event is held.
 * <p/>
 * It also implements the method {@link #onElementParsed(Calendar, VEvent)} of the interface
 * {@link ElementParsedListener} in order to retrieve events from the ical4j loading mechanism, as soon as they are
 * loaded. This respects the {@link tk.beldavio.ical.processor.CountingProcessListener#isCancelled()} method of the used
 * {@link tk.beldavio.ical.processor.CountingProcessListener}, for cancellation.
 */
public class StreamingImportContext extends EventBatch implements Iterator<VEvent>, ElementParsedListener {
  private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.processor._import.StreamingImportContext");
  private CredentialInputAdapter credentials;
  private VEvent currentEvent;
  private boolean finished = false;
  private Context context;
  private Exception loadError;
  private boolean rethrowExceptions;
  private CountingProcessListener listener;

  public StreamingImportContext(Context context, CredentialInputAdapter credentials, CountingProcessListener listener,
                                ImportConfiguration configuration) {
    super(null);
    this.credentials = credentials;
    this.listener = listener;
    this.context = context;

    rethrowExceptions = configuration.isUseErrorRecovery();
  }

  /**
   * Starts loading the calendar in a separate thread.
   */
  @Override
  public void loadEvents() {
    new Thread() {

      @Override
      public void run() {
        LOG.debug("Starting loading stream...");

        try {
          CalendarLoader.clearCache();

          CalendarLoader.loadCalendar(context, credentials, StreamingImportContext.this);
        } catch (Exception e) {
          loadError = e;
        }

        finished = true;

        notifyWaiters();

        LOG.debug("Loading stream finished...");

      }
    }.start();
  }

  private synchronized void notifyWaiters() {
    this.notifyAll();
  }

  @Override
  public synchronized boolean onElementParsed(Calendar calendar, VEvent element) {
    if (listener != null)
      listener.getSuccess().overallCount++;

    currentEvent = element;

    notifyAll();

    // wait until the event has been taken by the iterator
    try {
      while (currentEvent != null && !finished) {
        wait();
      }
    } catch (Exception e) {
    }

    return false;
  }

  @Override
  public boolean shouldCancel() {
    boolean cancel = finished || (listener != null && listener.isCancelled());

    return cancel;
  }

  @Override
  public synchronized void onFinished(Exception e) {
    finished = true;
    loadError = e;

    notifyAll();
  }


  @Override
  public void registerEvent(long eventId, ContentValues values, VEvent event) {
    super.registerEvent(eventId, values, event);
  }

  @Override
  public Iterable<VEvent> getEvents() {
    // convert this to an iterable
    return new Iterable<VEvent>() {

      @Override
      public Iterator<VEvent> iterator() {
        return StreamingImportContext.this;
      }
    };
  }

  @Override
  public int getEventCount() {
    // as the event number is unknown, return 0
    return 0;
  }

  @Override
  public synchronized void clear() {
    finished = true;

    notifyAll();
  }

  @Override
  public synchronized boolean hasNext() {
    try {
      while (currentEvent == null && loadError == null && !finished) {
        wait();
      }
    } catch (Exception e) {
    }

    if (loadError != null) {
      throw new NestedRuntimeException(loadError);
    }

    return currentEvent != null;
  }

  @Override
  public VEvent next() {
    return sortEvents();
  }

  @Override
  public void remove() {
    // do nothing.
  }

  public synchronized VEvent sortEvents() {
    try {
      try {
        while (currentEvent == null && loadError == null && !finished) {
          wait();
        }
      } catch (Exception e) {
      }

      if (loadError != null) {
        throw new NestedRuntimeException(loadError);
      }

      return currentEvent;
    } finally {
      currentEvent = null;

      notifyAll();
    }
  }

  @Override
  public <E extends Exception> void handleException(E e) {
    if (rethrowExceptions) {
      listener.onGlobalException(context, e);
    } else {
      // rethrow to the caller
      throw StreamingImportContext.<RuntimeException>sneakyThrow(e);
    }
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }


}

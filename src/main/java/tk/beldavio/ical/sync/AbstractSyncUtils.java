/*
 * Holds the state one sync direction shares: the provider accessor, the CalDAV client, the
 * broadcaster, the target calendar and three counting listeners. The per-event listener comes from
 * the subclass through createListener during construction. A collecting listener lives from
 * startCollecting until stopCollecting, and flushListener merges it into totalListener, which is
 * created once per instance and keeps growing. The type parameter fixes which per-event listener
 * type a subclass works with.
 */
package tk.beldavio.ical.sync;

import android.content.Context;

import de.ralrenor.sardine.impl.CalDavSardineImpl;

import tk.beldavio.ical.broadcasting.SignalBroadcaster;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.tools.provider.ProviderAccessor;

public abstract class AbstractSyncUtils<E extends CountingProcessListener> {

    private ProviderAccessor databaseHelper;
    private AndroidCalendar calendar;
    private CountingProcessListener collectingListener;
    private CountingProcessListener totalListener;
    private Context context;
    private CalDavSardineImpl sardine;
    private SyncManager syncManager;
    private E listener;
    private SignalBroadcaster broadcaster;
    private boolean storeOverview;

    public AbstractSyncUtils(SignalBroadcaster broadcaster, SyncManager syncManager, Context context,
                             ProviderAccessor databaseHelper, CalDavSardineImpl sardine) {
        this.syncManager = syncManager;
        this.databaseHelper = databaseHelper;
        this.context = context;
        this.sardine = sardine;
        this.totalListener = new CountingProcessListener();
        // createListener runs inside this superclass constructor, before any subclass field
        // initializer or constructor body has run, so an override must not rely on subclass
        // fields.
        this.listener = createListener();
        this.broadcaster = broadcaster;
    }

    public void setStoreOverview(boolean storeOverview) {
        this.storeOverview = storeOverview;
    }

    public boolean isStoreOverview() {
        return storeOverview;
    }

    public SignalBroadcaster getBroadcaster() {
        return broadcaster;
    }

    public void startCollecting() {
        // Each call replaces the collecting listener, so counts that flushListener has not yet
        // merged are discarded.
        collectingListener = new CountingProcessListener();
    }


    public void stopCollecting() {
        this.collectingListener = null;
    }

    protected void setCalendar(AndroidCalendar calendar) {
        this.calendar = calendar;
    }

    protected void flushListener() {
        // Merges whatever the collecting listener holds right now into totalListener, which spans
        // every calendar synced by this instance.
        totalListener.mergeFrom(collectingListener);
    }

    public ProviderAccessor getDatabaseHelper() {
        return databaseHelper;
    }

    public CountingProcessListener getTotalListener() {
        return totalListener;
    }

    public Context getContext() {
        return context;
    }

    public CalDavSardineImpl getSardine() {
        return sardine;
    }

    public E getListener() {
        return listener;
    }

    public CountingProcessListener getCollectingListener() {
        // Between stopCollecting (or before startCollecting) and the next startCollecting, every
        // call returns a new throwaway listener, so counts and events reported then are dropped
        // instead of failing on null.
        return collectingListener == null ? new CountingProcessListener() : collectingListener;
    }

    public AndroidCalendar getCalendar() {
        return calendar;
    }

    protected abstract E createListener();

    public SyncManager getSyncManager() {
        return syncManager;
    }

    protected void finishListener() {
        // Empties the per-event listener's recorded events and success counts so the next
        // operation's outcome can be read from it alone.
        this.listener.clearEvents();
        this.listener.resetSuccess();
    }

}

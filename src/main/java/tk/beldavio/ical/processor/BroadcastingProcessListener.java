/*
 * Extends the counting listener so that each status message, recorded outcome and merge also tries
 * to push a progress message to a SignalBroadcaster. The counting and forwarding still happen
 * first in the superclass, and a throttle limits how often a message goes out.
 */
package tk.beldavio.ical.processor;

import tk.beldavio.ical.broadcasting.SignalBroadcaster;
import tk.beldavio.ical.tools.Throttle;

public class BroadcastingProcessListener extends CountingProcessListener {
    /**
     * Constructed with 1500 and asked before every send, so many calls in a row produce fewer
     * broadcasts.
     */
    private transient Throttle throttle = new Throttle(1500L);
    private transient SignalBroadcaster broadcaster;

    public BroadcastingProcessListener(SignalBroadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    @Override
    public void onStatus(String status, boolean important, boolean advance) {
        super.onStatus(status, important, advance);
        broadcast(status, important, advance);
    }

    @Override
    protected void recordStatus(TYPE type, OPERATION operation, STATE state, int count) {
        super.recordStatus(type, operation, state, count);
        broadcast(null, false, true);
    }

    @Override
    public void mergeFrom(CountingProcessListener from) {
        super.mergeFrom(from);
        broadcast(null, false, true);
    }

    /**
     * Sends the success tally only when withSuccess is set. onStatus passes its advance flag here,
     * so a status that does not advance goes out with a null success. The throttle decides whether
     * anything is sent and also receives the important flag.
     */
    private void broadcast(final String status, boolean important, boolean withSuccess) {
        if (throttle.tryAcquire(important)) {
            broadcaster.notifyProgressMessage(status, withSuccess ? getSuccess() : null);
        }
    }
}

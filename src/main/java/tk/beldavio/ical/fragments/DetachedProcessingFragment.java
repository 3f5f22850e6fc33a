/*
 * Keeps a fragment linked to a background job run by DetachedProcessorService while the fragment
 * is paused, resumed, saved and recreated. startProcessing launches the job and keeps the returned
 * ServiceTransmitter. onPause detaches it, and onResume attaches it again with the task factories
 * from updateResult(). onSaveInstanceState writes the transmitter's id so that a recreated
 * fragment can restore it from its saved state or arguments. The delivery callback clears the
 * field, so isProcessing() turns false once the result has been delivered.
 */
package tk.beldavio.ical.fragments;

import android.os.Bundle;

import java.io.Serializable;

import tk.beldavio.ical.services.detachedprocessing.DetachedProcessorService;
import tk.beldavio.ical.services.detachedprocessing.ServiceTransmitter;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tasks.ProcessTask;
import tk.beldavio.ical.tools.intent.StackRebuilder;

public abstract class DetachedProcessingFragment extends CalendarFragment {
    /**
     * Starts true, so a job started before the first onResume() is detached straight away.
     */
    private boolean paused = true;
    private ServiceTransmitter transmitter;
    private Bundle arguments;
    private Bundle savedState;

    private ServiceTransmitter.DeliveryCallback processorListener = new ServiceTransmitter.DeliveryCallback() {
        @Override
        public void onDeliver() {
            transmitter = null;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept until onResume(), where the transmitter is restored together with the arguments.
        this.savedState=savedInstanceState;
        arguments = getArguments();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (transmitter != null) {
            transmitter.saveState(outState);
        } else if (ServiceTransmitter.hasSavedState(null, savedState)) {
            outState.putLong("ServiceTransmitterId", savedState.getLong("ServiceTransmitterId"));
            outState.putString("ServiceTransmitterTaskClass", savedState.getString("ServiceTransmitterTaskClass"));
        }
    }

    @Override
    public void onResume() {
        paused = false;
        // Restoring happens once: nulling arguments and savedState stops a later resume from
        // building a second transmitter.
        if (ServiceTransmitter.hasSavedState(arguments, savedState)) {
            transmitter = ServiceTransmitter.restore(arguments, savedState, updateResult());
            arguments = null;
            savedState = null;
        }
        if (transmitter != null) {
            transmitter.setCallback(processorListener);
            transmitter.attach(updateResult());
        }
        super.onResume();
    }

    protected boolean isProcessing() {
        return transmitter != null;
    }

    protected abstract ServiceTransmitter.TaskFactory[] updateResult();

    @Override
    public void onPause() {
        if (transmitter != null) {
            transmitter.detach();
        }
        paused = true;
        super.onPause();
    }


    protected <E extends LoadingTask & ProcessTask> void startProcessing(E processTask, Serializable data, StackRebuilder stackRebuilder) {
        transmitter = DetachedProcessorService.startDetached(getContext(), processTask, stackRebuilder, data);
        transmitter.setCallback(processorListener);
        // Started while paused: detach at once; onResume() attaches it on resume.
        if (paused) {
            transmitter.detach();
        }
    }

}

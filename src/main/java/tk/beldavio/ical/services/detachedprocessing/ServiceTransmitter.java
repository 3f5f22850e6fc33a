/*
 * Carries one detached task between the service thread that runs it and whichever screen instance
 * currently shows it. start runs the task, then delivers the outcome on the UI thread if a screen
 * is attached, or otherwise writes it to a gzip-compressed serialized file named after the id.
 * detach and attach swap the task instance under the object's lock. saveState and restore keep the
 * id and task class name in a Bundle. If the transmitter is gone, restore rebuilds the task
 * through a TaskFactory and loadResults reads the file back.
 */
package tk.beldavio.ical.services.detachedprocessing;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.FileContentProvider;
import tk.beldavio.ical.exceptions.DeferredTaskNotReattachableException;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.exceptions.SerializableException;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.NotificationProcessListener;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tasks.ProcessTask;
import tk.beldavio.ical.tools.intent.StackRebuilder;
import tk.beldavio.icalimportexport.premium.R;

public class ServiceTransmitter<E extends Serializable, F extends Serializable, G extends LoadingTask<E, F> & ProcessTask<E, F>> {

    public interface DeliveryCallback {
        void onDeliver();
    }

    /**
     * Creates a fresh task of one class. The stored class name is the key findTaskFactory compares
     * against the name kept with the transmitter.
     */
    public static abstract class TaskFactory<G> {
        private String taskClassName;

        public TaskFactory(Class<G> task) {
            taskClassName = task.getName();
        }

        public abstract G createTask();

        public final String getTaskClassName() {
            return taskClassName;
        }

    }

    private final static Logger log = LoggerFactory
            .getLogger(ServiceTransmitter.class.getName());
    private E request;
    private F result;
    private Exception failure;
    private long id;
    private int notificationId;
    private G task;
    /**
     * True while no screen is attached. start reads it to decide whether the notification listener
     * may keep the activity context.
     */
    private boolean detached;
    private StackRebuilder extras;
    private String taskClassName;
    /**
     * Set once start has handed progress to the task. detach reads it to decide whether it may
     * drop the task immediately.
     */
    private boolean started = false;
    /**
     * Set once result or failure is final. From then on, attach delivers straight away instead of
     * showing progress.
     */
    private boolean uiReady = false;
    /**
     * Makes deliver run the task's completion at most once. start writes the outcome to a file
     * only while this flag is still false.
     */
    private boolean delivered = false;
    private NotificationProcessListener notificationListener;
    public DeliveryCallback callback;
    private Toast toast;
    private ObjectOutputStream outputStream;

    public ServiceTransmitter(long transmitterId, G task, StackRebuilder extras, E request) {
        this.id = transmitterId;
        this.notificationId = toNotificationId(transmitterId);
        this.task = task;
        this.extras = extras;
        this.request = request;

        // Kept as a class name so it fits in a Bundle and can be matched against TaskFactory names
        // after the screen is recreated.
        this.taskClassName = ((ProcessTask) task).getTaskClass()
                .getName();

        log.debug("ServiceTransmitter created: {}/{}", transmitterId, notificationId);
    }

    /**
     * True when either bundle holds the transmitter id key that saveState writes.
     */
    public static boolean hasSavedState(Bundle first, Bundle second) {
        return (((first != null) && first.containsKey("ServiceTransmitterId")) || ((second != null) && second
                .containsKey("ServiceTransmitterId")));
    }

    /**
     * Scales the nanoTime-based id down by one million to get the int that NotificationManager
     * uses. For example, 5,000,000,123 becomes 5000. The same id always maps to the same
     * notification id.
     */
    private static int toNotificationId(long serviceTransmitterId) {
        return (int) (serviceTransmitterId / 1000000L);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Serializable, F extends Serializable, G extends LoadingTask<E, F> & ProcessTask<E, F>> ServiceTransmitter<E, F, G> restoreTask(
            long transmitterId, String taskClassName, TaskFactory<G>... factories) {

        log.debug("Attaching detached task: {}", transmitterId);

        // A transmitter still in the service's map is returned, so the caller can attach to it. If
        // there is none, null is returned, and a new task is fed from the saved file by
        // loadResults.
        ServiceTransmitter<E, F, G> transmitter = DetachedProcessorService.getTransmitter(transmitterId);

        if (transmitter == null) {
            G task = findTaskFactory(taskClassName, factories).createTask();
            task.onPreExecute();
            loadResults(task, transmitterId);
        }

        return transmitter;
    }

    private static <E extends Serializable, F extends Serializable, G extends LoadingTask<E, F> & ProcessTask<E, F>> void loadResults(
            final G task, final long transmitterId) {
        // Created on the calling thread, so onComplete is posted back to that thread's looper.
        final Handler handler = new Handler();
        final File file = FileContentProvider.getFile(task.getContext2(), Long.toString(transmitterId));
        task.getLoadingView()
                .setLoadingText(R.string.deferred_loading_results);
        final Thread thread = new Thread() {
            private Exception exception;
            private ObjectInputStream stream = null;
            private F result;
            private E request;

            @Override
            public void run() {
                FileInputStream fileInput = null;
                try {

                    log.info("Loading results from: {}", file.getPath());
                    fileInput = new FileInputStream(file);
                    stream = new ObjectInputStream(new GZIPInputStream(fileInput));
                    // Reads in the order saveResults wrote: the request, then either one
                    // exception, or the listener followed by the result.
                    request = (E) stream.readObject();

                    Object returnValue = stream.readObject();
                    if (returnValue instanceof Exception) {
                        exception = (Exception) returnValue;
                    } else {
                        exception = null;
                        CountingProcessListener listener = (CountingProcessListener) returnValue;
                        task.onProgress(listener);
                        result = (F) stream.readObject();
                    }
                    log.info("Loading results from: {} finished.", file.getPath());
                } catch (Exception e) {
                    // On any read failure the task still receives an empty listener. A null stream
                    // means the file never opened or interrupt cleared the field, and this is
                    // reported as cancellation. Otherwise the data could not be read back.
                    task.onProgress(new CountingProcessListener());
                    if (stream == null) {
                        exception = new ProcessingCancelledException();
                    } else {
                        exception = new DeferredTaskNotReattachableException(e);
                    }
                } finally {
                    // The file is deleted whatever happened, so saved results can be loaded at
                    // most once.
                    file.delete();
                    IoUtils.close(stream);
                    IoUtils.close(fileInput);
                }

                // Completion, and removal of the notification, is posted only when
                // task.canRun(true) allows it.
                if (task.canRun(true)) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            cancelNotification(task.getContext2(), toNotificationId(transmitterId));
                            task.onComplete(result, exception, request);
                        }
                    });
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                ObjectInputStream earlyStream = stream;
                stream = null;
                IoUtils.close(earlyStream);
            }

        };
        thread.start();

        // Polls the task for as long as the loader is alive. Once the task is cancelled, it waits
        // 500 ms, interrupts the loader and stops.
        new Thread() {
            @Override
            public void run() {
                while (thread.isAlive()) {
                    if (task.isCancelled()) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }

                        thread.interrupt();
                        log.info("Loading results was interrupted…");
                        break;
                    }
                }
            }
        }.start();
    }

    @SuppressWarnings("unchecked")
    private static <E extends Serializable, F extends Serializable, G extends LoadingTask<E, F> & ProcessTask<E, F>> TaskFactory<G> findTaskFactory(
            String taskClassName, TaskFactory<G>... factories) {
        // Linear search by class name. Returns null when no factory matches.
        for (TaskFactory factory : factories) {
            if (TextUtils.equals(taskClassName, factory.getTaskClassName())) {
                return factory;
            }
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public static ServiceTransmitter restore(Bundle first, Bundle second, TaskFactory... factories) {
        log.debug("onRetainInstanceState…");
        Long transmitterId = null;
        String taskClassName = null;

        if (first != null && first.containsKey("ServiceTransmitterId")) {
            transmitterId = first.getLong("ServiceTransmitterId");
            taskClassName = first.getString("ServiceTransmitterTaskClass");

            first.remove("ServiceTransmitterId");
            first.remove("ServiceTransmitterTaskClass");
        }

        else if ((second != null) && second.containsKey("ServiceTransmitterId")) {
            transmitterId = second.getLong("ServiceTransmitterId");
            taskClassName = second.getString("ServiceTransmitterTaskClass");
        }

        if (transmitterId != null && transmitterId != 0 && taskClassName != null) {

            return restoreTask(transmitterId, taskClassName, factories);
        }

        return null;
    }

    private static void cancelNotification(Context context, int notificationId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    public long getId() {
        return id;
    }

    /**
     * Runs on the service's worker thread. The id and class name go into the last extras before
     * the notification listener is built from them.
     */
    public void start(Context context) {

        extras.getLastExtras()
                .putLong("ServiceTransmitterId", this.id);
        extras.getLastExtras()
                .putString("ServiceTransmitterTaskClass", this.taskClassName);
        notificationListener = new NotificationProcessListener(context, notificationId, extras);

        try {
            // The lock keeps detach from running between handing the listener to the task and
            // deciding whether the listener keeps the activity context.
            synchronized (this) {
                started = true;
                task.onProgress(notificationListener);
                if (detached) {
                    notificationListener.setListener(null);
                    notificationListener.setActivityContext(null);
                } else {
                    notificationListener.setActivityContext(task.getContext2());
                }
            }

            // run2 runs outside the lock, so a screen can detach or attach while work is in
            // progress. An exception from it is kept as failure.
            result = task.run2(context, notificationListener, request);

            // If the screen detached during the run, the task reference is dropped. The
            // saveResults watcher treats a non-null task as a screen that came back.
            synchronized (this) {
                if (detached) {
                    task = null;
                }
            }
        } catch (Exception e) {
            failure = e;
        }

        // The latch holds this thread until the UI thread has tried to deliver, so delivered is
        // settled before the save decision below.
        final CountDownLatch latch = new CountDownLatch(1);
        synchronized (this) {
            uiReady = true;
            // If the Activity has detached itself we can finish the job without attaching it a second time.
            if ((detached == false) && (task != null) && task.canRun(true)) {
                task.getActivity()
                        .runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (ServiceTransmitter.this) {
                                    // Checked again because detach may run between posting this
                                    // runnable and running it.
                                    if (detached == false) {
                                        deliver();
                                    }

                                    latch.countDown();
                                }
                            }
                        });
            } else {
                latch.countDown();
            }

        }

        try {
            latch.await();
        } catch (InterruptedException e) {
        }
        if (delivered == false) {
            saveResults(context);
        }
    }

    /**
     * Serializes the outcome for a screen that comes back later. A watcher thread checks once a
     * second. A non-null task means attach ran, so the watcher closes the stream to abort the
     * write. A null stream means writing has ended.
     */
    private void saveResults(final Context context) {
        outputStream = null;

        // poor mans interrupter - kills saving thread when activity is reactivated
        try {
            new Thread() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }

                        if (task != null) {
                            log.info("Saving results was interrupted…");
                            ObjectOutputStream earlyStream = outputStream;
                            outputStream = null;
                            IoUtils.close(earlyStream);
                            break;
                        } else if (outputStream == null) {
                            break;
                        }
                    }
                }

            }.start();
        } catch (Exception e) {
            log.error("Could not span thread to watch detached delivery serialization…", e);
        }

        File file = null;
        try {
            file = FileContentProvider.getFile(context, Long.toString(id));
            log.info("Saving results to: {}", file.getPath());
            notificationListener.onStatus(context.getString(R.string.deferred_notification_text_saving), false, false);

            // Writes in the order loadResults expects: the request, then either the listener and
            // result, or a single exception. A failure that is not a SerializableException is
            // wrapped in one first.
            outputStream = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)));
            outputStream.writeObject(request);
            if (failure == null) {
                outputStream.writeObject(notificationListener);
                outputStream.writeObject(result);
            } else {
                if (failure instanceof SerializableException) {
                    outputStream.writeObject(failure);
                } else {
                    outputStream.writeObject(new SerializableException(failure, context));
                }
            }
            log.info("Saving results to: {} finished.", file.getPath());

            synchronized (this) {
                // If attach ran during the write, the outcome was already delivered, so the file
                // is deleted. Otherwise the notification switches to its finished text.
                if (task == null) {
                    notificationListener.notifyProgress(
                            context.getString(R.string.deferred_notification_text_finished), true, true);
                } else {
                    log.info("Task was attached meanwhile…");
                    file.delete();
                }
            }
        } catch (Exception e) {
            log.error("Could not persist…", e);
            // The watcher nulls the stream when it aborts a write, so a non-null stream means the
            // write failed by itself. The notification is still marked finished when no task is
            // attached.
            if (outputStream != null) {
                synchronized (this) {
                    if (task == null) {
                        notificationListener.notifyProgress(
                                context.getString(R.string.deferred_notification_text_finished), true, true);
                    }
                }
            }

            if (file != null) {
                file.delete();
            }
        } finally {
            IoUtils.close(outputStream);
            outputStream = null;
        }
    }

    /**
     * Called under the transmitter's lock, from start's posted runnable or from attach. The
     * delivered flag makes any later call do nothing.
     */
    private void deliver() {
        if (delivered) {
            log.debug("Already delivered…");
        } else {
            log.debug("Delivering to: " + task);
            delivered = true;
            task.onProgress(notificationListener);
            if (callback != null) {
                callback.onDeliver();
            }
            task.onComplete(result, failure, request);
            cancelNotification(task.getContext2(), notificationId);
        }
    }

    public void setCallback(DeliveryCallback callback) {
        this.callback = callback;
    }

    /**
     * The toast shows after 100 ms unless attach clears it first. Before start has started, the
     * task is kept so that start sees detached and cuts the listener loose itself.
     */
    public synchronized void detach() {
        // Clearing the callback, and the listener's link and activity context, keeps the run from
        // calling into the screen being left.
        log.debug("Detaching…");

        toast = Toast.makeText(task.getContext2(), R.string.deferred_toast_background, Toast.LENGTH_LONG);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (ServiceTransmitter.this) {
                    if (toast != null) {
                        toast.show();
                        toast = null;
                    }
                }
            }
        }, 100);
        if (started) {
            task = null;
        }

        detached = true;
        if (notificationListener != null) {
            notificationListener.setListener(null);
            notificationListener.setActivityContext(null);
        }
        callback = null;
    }

    /**
     * Builds a new task from the factory whose class matches the saved name. If the outcome is
     * ready, it is delivered now. Otherwise the new task is shown the current progress and the
     * notification is removed.
     */
    public synchronized void attach(TaskFactory<G>... factories) {
        // Clearing the toast here stops detach's delayed runnable from showing it.
        if (toast != null) {
            toast = null;
        }

        log.debug("Attaching…");
        detached = false;
        task = findTaskFactory(taskClassName, factories).createTask();

        if (uiReady) {
            deliver();
        } else {
            task.onPreExecute();
            if (notificationListener != null) {
                notificationListener.setActivityContext(task.getContext2());
                task.onProgress(notificationListener);
            }
            cancelNotification(task.getContext2(), notificationId);
        }
    }

    /**
     * Writes the two keys that hasSavedState and restore look for.
     */
    public void saveState(Bundle state) {
        state.putLong("ServiceTransmitterId", getId());
        state.putString("ServiceTransmitterTaskClass", this.taskClassName);
    }

}

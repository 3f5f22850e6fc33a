/*
 * Runs long tasks on background threads inside an Android service, so they can outlive the screen
 * that started them. startDetached wraps a task in a ServiceTransmitter, stores it in a static map
 * under a nanoTime id, and starts the service with that id as an extra. onStartCommand looks the
 * transmitter up, runs it on a new thread and removes it from the map once start returns. A screen
 * can reach a still-registered transmitter through getTransmitter.
 */
package tk.beldavio.ical.services.detachedprocessing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tasks.ProcessTask;
import tk.beldavio.ical.tools.intent.StackRebuilder;

public class DetachedProcessorService extends Service {

	private final static Logger LOG = LoggerFactory.getLogger(DetachedProcessorService.class);

	/**
	 * Shared by static callers and service threads; it is a concurrent map because worker threads
	 * remove entries while other code reads them.
	 */
	private static Map<Long, ServiceTransmitter> transmitters = new ConcurrentHashMap<Long, ServiceTransmitter>();

	public static ServiceTransmitter getTransmitter(long id) {
		return transmitters.get(id);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A null intent carries no id, so no transmitter is run.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}

		new Thread() {
			@Override
			public void run() {
				long id = intent.getLongExtra("ID", 0);
				LOG.debug("Spawning new service thread: {}", id);

				// Blocks this worker thread until the task has been delivered or saved. Only then
				// is the entry removed.
				transmitters.get(id).start(DetachedProcessorService.this);

				transmitters.remove(id);
			}
		}.start();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * onPreExecute runs on the caller's thread before the service starts. The transmitter is put
	 * in the map before startService, so onStartCommand can find it by the ID extra.
	 */
	public static <E extends Serializable, F extends Serializable, G extends LoadingTask<E, F> & ProcessTask<E, F>> ServiceTransmitter startDetached(
			Context context, G task, StackRebuilder intent, E request) {
		Intent startQuery = new Intent(context, DetachedProcessorService.class);

		long transmitterId = System.nanoTime();
		task.onPreExecute();

		ServiceTransmitter transmitter = new ServiceTransmitter<E, F, G>(transmitterId, task, intent, request);
		transmitters.put(transmitterId, transmitter);

		startQuery.putExtra("ID", transmitterId);
		context.startService(startQuery);
		return transmitter;
	}

}

package tk.beldavio.android.deprecatedutils.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;

import tk.beldavio.android.utils.logging.AndroidLogger;

/**
 * A simple replacement for AsyncTask. Just create a AbstractAsyncTask and run
 * it via execute(); the result is only delivered while the owning activity or
 * fragment is alive.
 */
public abstract class AbstractAsyncTask<PARAM, RESULT>
{
	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory
			.getLogger("tk.beldavio.android.deprecatedutils.tasks.AbstractAsyncTask2");

	private TaskChecker checker;
	
	private Context context;

	private boolean started;
	
	public AbstractAsyncTask(Fragment fragment) {
		this.checker = new FragmentChecker(fragment);
		this.context = fragment.getActivity();
	}

	public AbstractAsyncTask(Activity activity) {
		this.checker = new ActivityChecker(activity);
		this.context = activity;
	}
	
	public Context getContext2() {
		return this.context;
	}
	
	private Handler handler;

	/**
	 * A task runs at most once until onComplete resets started. If the owner is already gone,
	 * nothing starts.
	 */
	public synchronized void execute(final PARAM param)
	{
		if (!started) {
			// new Handler() binds to the calling thread's Looper, so execute must run on a Looper
			// thread; results are posted back there.
			handler = new Handler();
			if (checker.isAlive()) {
				started = true;
				
				onPreExecute();
				
				runInBackground(param);
			}	
		}
	}

	protected void runInBackground(PARAM param)
	{
		new Thread(new Worker(param)).start();
	}

	public synchronized boolean isStarted()
	{
		return started;
	}
	
	public void executeNoArgs() {
		execute(null);
	}

	/**
	 * Override this method if the task should do some preparational work in the
	 * UI thread.
	 */
	public void onPreExecute()
	{

	}

	/**
	 * This runs on a new plain thread, not the UI thread. Exceptions it throws are delivered to
	 * onComplete as the error.
	 */
	protected abstract RESULT doInBackground(PARAM param);

	protected void onFinished()
	{

	}
	
	protected void onError(Exception e)
	{

	}
	
	protected void onErrorWithParam(Exception e, PARAM param)
	{

	}

	protected void onResult(RESULT result)
	{

	}

	/**
	 * Delivers the result of a successful run on the handler thread. Overrides that call super
	 * reach onResult from here.
	 */
	protected void onPostExecute(RESULT result)
	{
		onResult(result);
	}
	
	protected void onSuccess(RESULT result, PARAM param)
	{

	}

	public void onComplete(RESULT result, Exception error, PARAM param)
	{
		// If the owner is gone, no result or error callbacks run and started stays true, so this
		// instance never runs again; onDone still always runs.
		if (checker.isAlive()) {
			if (error != null) {
				if (shouldLogErrors()) {
					// Skip exceptions that were already logged.
					if (error != null
							&& error.hashCode() == AndroidLogger.lastExceptionHash) {
						LOG.error("Exception was already printed…");
						}	
					else {
						LOG.error("Error occured.", error);
					}
				}

				onError(error);
				onErrorWithParam(error, param);

			} else {
				LOG.debug("Task succeeded.");

				onPostExecute(result);
				onSuccess(result, param);
				
			}	
			LOG.debug("Task finishing.");

			onFinished();
			
			// This is reset on the handler thread, after all callbacks, so execute can start the
			// task again.
			started = false;
		}

		onDone();
	}
	
	protected void onDone() {
		
	}

	protected boolean shouldLogErrors()
	{
		return true;
	}

	public boolean isContextAlive()
	{
		return checker.isAlive();
	}

	private class Worker implements Runnable
	{
		private PARAM param;
		
		private RESULT result = null;
		
		private Exception error = null;

		private Worker(PARAM param)
		{
			this.param = param;
		}
		

		@Override
		public void run()
		{
			
			// Only Exception is caught; an Error ends the thread, and then nothing is posted and
			// started stays true.
			try {

				result = doInBackground(param);

			} catch (Exception e) {
				error = e;
			} 

			// This is checked on the worker thread; onComplete checks again because the owner can
			// end before the posted runnable runs.
			if (checker.isAlive()) {

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{

						onComplete(result, error, param);
					}
				});

			}
		}
	}

}

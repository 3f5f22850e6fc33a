/*
 * Asks the user for a decision on the UI thread while the calling thread waits, and falls back to
 * computeResult when no usable activity is attached. runInteraction posts work to the activity,
 * where interact is expected to answer through the ResultHolder. The caller blocks in awaitResult
 * until a result, an exception or the timeout arrives.
 */
package tk.beldavio.android.utils;

import android.app.Activity;
import android.content.Context;

public abstract class UIUserInteraction<DATA, RESULT, EXC extends Throwable> {

    private Activity activity;
    private long timeoutMillis;

    public UIUserInteraction(long timeout) {
        super();
        timeoutMillis = timeout;
    }

    public synchronized void setActivity(Activity activity) {
        this.activity = activity;
    }

    public final RESULT runInteraction(final DATA data) {
        // The field is read once, so a concurrent setActivity cannot change which activity this
        // call uses.
        final Activity currentActivity = activity;
        RESULT result = null;
        if (currentActivity != null && !currentActivity.isFinishing()) {
            final ResultHolder holder = new ResultHolder();
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity may have begun finishing between posting and running, so the
                    // result is computed instead of asking the user.
                    if (currentActivity.isFinishing()) {
                        try {
                            holder.setResult(computeResult(data));
                        } catch (Throwable e) {
                            holder.setException((EXC) e);
                        }
                    } else {
                        interact(currentActivity, holder, data);
                    }
                }
            });
            // Returns null if the timeout passes or the wait is interrupted first; a timeout of 0
            // waits without limit, as Object.wait(0) does.
            result = holder.awaitResult(timeoutMillis);
        } else {
            result = computeResult(data);
        }
        return result;
    }

    public abstract void interact(Context context, ResultHolder holder, DATA data);

    protected abstract RESULT computeResult(DATA data);

    public enum RESULT {
        REJECT, PERSIST, TEMPORARY;
    }

    public class ResultHolder {
        private RESULT result;
        private EXC exception;

        public synchronized void setResult(RESULT result) {
            this.result = result;
            notify();
        }

        public synchronized void setException(EXC exception) {
            this.exception = exception;
            notify();
        }

        public synchronized RESULT awaitResult(long time) {
            try {
                // Waiting only while nothing is stored covers an answer given before the caller
                // gets here.
                if (result == null && exception == null) {
                    wait(time);
                }
            } catch (InterruptedException e) {
                // if interrupted result will be null
            }
            if (exception != null) {
                // A stored exception is rethrown to the caller as is, even a checked one.
                throw this.<RuntimeException>sneakyThrow(exception);
            }
            return result;
        }

        // rethrows the stored exception without declaring it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

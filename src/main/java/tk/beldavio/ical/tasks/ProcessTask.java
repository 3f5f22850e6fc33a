/*
 * Defines tasks that can run directly with a caller's listener that both counts events and takes
 * messages, report progress, and name their concrete class.
 */
package tk.beldavio.ical.tasks;

import android.content.Context;

import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.MessageCallback;

public interface ProcessTask<E, F>
{
    public <X extends CountingProcessListener & MessageCallback> F run2(
            final Context context, X listener, E args);

    public void onProgress(final CountingProcessListener processListener);

    public Class<?> getTaskClass();

}

/*
 * Wraps a causing throwable in a ResourceException that renders the deferred-task-not-reattachable
 * string resource.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.icalimportexport.premium.R;

public class DeferredTaskNotReattachableException extends ResourceException {

    public DeferredTaskNotReattachableException(Throwable throwable) {
        super(R.string.error_deferred_task_not_reattachable, throwable);
    }
}

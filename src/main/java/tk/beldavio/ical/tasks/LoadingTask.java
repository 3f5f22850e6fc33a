/*
 * Base for background tasks that show a LoadingPanel while they run and can be cancelled through a
 * confirmation dialog. Cancelling only sets a flag, which the work itself must poll through
 * isCancelled or canRun. On result or error the panel is hidden and any open cancel dialog is
 * dismissed; errors also get an error dialog while an activity is still available. A task is bound
 * to either an activity or a fragment, and getActivity resolves whichever was given.
 */
package tk.beldavio.ical.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.view.View;

import tk.beldavio.android.deprecatedutils.tasks.AbstractAsyncTask;
import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.premium.R;

public abstract class LoadingTask<PARAM, RESULT> extends AbstractAsyncTask<PARAM, RESULT> {

    private LoadingPanel loadingView;

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ClickGuard.guard(v);
            // The dialog is kept so that onResult or onError can close it if the task ends while
            // it is open.
            progressDialog =
                    DialogFactory.showConfirmDialog(getContext2(), R.string.dialog_cancel_processing_title, R.string.dialog_cancel_processing_message, R.string.yes,
                            R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Sets the flag only; the work keeps running until it checks
                                    // isCancelled or canRun.
                                    cancelled = true;
                                }
                            }, null);
        }
    };
    private Dialog progressDialog;
    private boolean cancelled = false;
    private Activity activity;
    private Fragment fragment;

    public LoadingTask(Activity activity, LoadingPanel loadingView) {
        super(activity);
        this.loadingView = loadingView;
        this.activity = activity;
    }

    public LoadingTask(Fragment fragment, LoadingPanel loadingView) {
        super(fragment);
        this.loadingView = loadingView;
        this.fragment = fragment;
    }

    public LoadingPanel getLoadingView() {
        return loadingView;
    }

    protected void setLoadingTextResource(final int text) {
        // Resolves the string on the calling thread, then posts it like setLoadingTextString.
        setLoadingTextString(getContext2().getResources().getString(text));
    }

    protected void setLoadingText2(final Spanned text) {
        // Posted to the panel's view, so it can be called from the background thread.
        loadingView.post(new Runnable() {
            @Override
            public void run() {
                loadingView.setLoadingText(text);
            }
        });
    }

    @Override
    public void onPreExecute() {
        // Cleared so that running the task again does not start out cancelled.
        cancelled = false;
        loadingView.showMessage(R.string.task_emptyloading);
        // A task that is not cancellable gets no cancel listener on the panel.
        loadingView.setOnCancelListener(isCancellable() ? cancelListener : null);
    }

    protected boolean isCancellable() {
        return true;
    }

    protected void setLoadingTextString(final String text) {
        loadingView.post(new Runnable() {
            @Override
            public void run() {
                loadingView.setLoadingText(text);
            }
        });
    }

    @Override
    protected void onResult(RESULT result) {
        loadingView.hide();
        dismissProgressDialog();
        super.onResult(result);
    }

    @Override
    protected void onError(Exception e) {
        loadingView.hide();
        dismissProgressDialog();
        // The error dialog is skipped when no activity is available any more.
        Activity activity = getActivity();
        if (activity != null) {
            DialogFactory.showErrorDialog(activity, e);
        }
        super.onError(e);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public boolean isContextAlive() {
        // A cancelled task counts as not alive; canRun(true) ignores the cancel flag.
        return canRun(false);
    }

    public boolean canRun(boolean ignoreCancel) {
        return (ignoreCancel || !cancelled) && super.isContextAlive();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    protected final void onDone() {
        super.onDone();

        // Clears the panel's cancel listener only when it is still this task's own, so a listener
        // set by another task is left in place.
        if (loadingView.getOnCancelListener() == cancelListener) {
            loadingView.setOnCancelListener(null);
        }
    }

    public Activity getActivity() {
        // Exactly one constructor field is set; the fragment route returns whatever activity the
        // fragment is attached to at call time.
        return activity == null ? fragment.getActivity() : activity;
    }
}

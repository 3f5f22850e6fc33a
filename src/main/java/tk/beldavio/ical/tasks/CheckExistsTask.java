/*
 * Asks, off the main thread, whether the target behind the adapter's connection handle already has
 * content, then hands control to onFileExists. For a non-empty target, the LoadingTask
 * post-execute step runs first, and onFileExists is called only from the overwrite dialog's click
 * listener, with its return value ignored. For an empty target, onFileExists is called at once,
 * and a false result means the post-execute step still runs here.
 */
package tk.beldavio.ical.tasks;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.premium.R;

public abstract class CheckExistsTask extends LoadingTask {

    private CredentialInputAdapter adapter;
    private AndroidCalendar calendar;

    @Override
    protected Object doInBackground(Object o) {
        // The task parameter is unused; checkExists takes Void.
        return checkExists((Void) o);
    }

    @Override
    protected void onPostExecute(Object o) {
        onExistsResult((Boolean) o);
    }


    public CheckExistsTask(CredentialInputAdapter adapter, AndroidCalendar calendar, Fragment fragment, LoadingPanel loadingPanel) {
        super(fragment, loadingPanel);
        this.adapter = adapter;
        this.calendar = calendar;
    }

    protected Boolean checkExists(Void v) {
        // check if the target already has content

        return adapter.getConnectionHandle(getContext2(), calendar).hasContent(getContext2());
    }

    @Override
    public void onPreExecute() {

        super.onPreExecute();
        setLoadingTextResource(R.string.task_check_exists_progress);
    }

    protected void onExistsResult(Boolean nonEmptyFile) {

        // if we have non EMPTY file, show overwrite dialog
        if (nonEmptyFile) {
            super.onPostExecute(nonEmptyFile);

            DialogFactory.showOverwriteDialog(getActivity(), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CheckExistsTask.this.onFileExists();
                }
            });
        } else if(!this.onFileExists()) {
            super.onPostExecute(nonEmptyFile);
        }
    }


    /**
     * Return true to keep this task from running its post-execute step for an empty target.
     */
    public abstract boolean onFileExists();

}

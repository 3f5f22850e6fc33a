/*
 * Checks, off the main thread, whether the target behind the adapter's connection handle can be
 * written. It completes with null when it can and otherwise fails with a permission exception:
 * NoFsWritePermission for FILE adapters, NoFileWritePermission for others. A permission-denied
 * FileNotFoundException from the check keeps its cause, while every other failure of the check is
 * replaced without one. Result handling is left to subclasses such as the one in
 * CalendarCheckTask.
 */
package tk.beldavio.ical.tasks;

import android.support.v4.app.Fragment;

import java.io.FileNotFoundException;

import lombok.SneakyThrows;
import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.exceptions.NoFileWritePermission;
import tk.beldavio.ical.exceptions.NoFsWritePermission;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.icalimportexport.premium.R;

public abstract class CheckWritableTask extends LoadingTask {

    private AndroidCalendar calendar;
    private CredentialInputAdapter adapter;

    @Override
    protected Object doInBackground(Object o) {
        return checkWritable((Void) o);
    }

    public CheckWritableTask(CredentialInputAdapter adapter, AndroidCalendar calendar, Fragment fragment, LoadingPanel loadingPanel){
        super(fragment, loadingPanel);


        this.adapter= adapter;
        this.calendar = calendar;
    }

    @Override
    public void onPreExecute() {

        super.onPreExecute();
        setLoadingTextResource(R.string.task_check_write_progress);
    }

    @SneakyThrows
    protected Void checkWritable(Void v) {

        // check if we can even open that file

        boolean isWritable = false;
        try {
            isWritable = adapter.getConnectionHandle(getContext2(), calendar)
                    .isWritable(getContext2());
        }catch(Exception e) {

            if (adapter.getType() == CredentialInputAdapter.TYPE.FILE && e instanceof
                    FileNotFoundException &&
                    e.getMessage() != null && e.getMessage().toLowerCase().contains("permission denied")) { throw new
                    NoFsWritePermission(e); }

            throw new NoFileWritePermission();
        }

        // null is the only normal result; callers learn of success only from the absence of an
        // exception.
        if(isWritable) return null;

        if(adapter.getType() == CredentialInputAdapter.TYPE.FILE)
            throw new NoFsWritePermission();

        throw new NoFileWritePermission();
    }

}

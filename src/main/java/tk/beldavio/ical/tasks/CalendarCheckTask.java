/*
 * Runs a pre-write check on a target calendar. A CheckExistsTask first asks whether the target
 * already has content; once the target is empty or the user confirms the overwrite dialog, a
 * CheckWritableTask tests whether it can be written. onSuccess fires only after that second task
 * has posted its result, and both tasks reuse the four values captured by the constructor.
 */
package tk.beldavio.ical.tasks;

import android.support.v4.app.Fragment;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;

public abstract class CalendarCheckTask {

    private AndroidCalendar calendar;
    private Fragment fragment;
    private LoadingPanel progressView;
    private CredentialInputAdapter adapter;

    public CalendarCheckTask(CredentialInputAdapter adapter, AndroidCalendar calendar, Fragment fragment, LoadingPanel progressView) {
        this.fragment = fragment;
        this.progressView = progressView;
        this.adapter = adapter;
        this.calendar = calendar;
    }

    public void execute() {
        new CheckExistsTask(this.adapter, this.calendar, this.fragment, this.progressView) {
            @Override
            public boolean onFileExists() {
                new CheckWritableTask(CalendarCheckTask.this.adapter, CalendarCheckTask.this.calendar,
                        CalendarCheckTask.this.fragment, CalendarCheckTask.this.progressView) {
                    @Override
                    protected void onPostExecute(Object o) {
                        onWritableChecked((Void) o);
                    }

                    protected void onWritableChecked(Void o) {

                        super.onPostExecute(o);

                        CalendarCheckTask.this.onSuccess();

                    }
                }.executeNoArgs();

                // Returning true makes CheckExistsTask skip its own LoadingTask post-execute step
                // when the target was empty.
                return true;
            }
        }.executeNoArgs();
    }

    public abstract void onSuccess();

}

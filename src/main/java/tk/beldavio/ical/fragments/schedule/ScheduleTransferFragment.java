/*
 * Shows the transfer-type schedule overview and adds two actions to it: opening the transfer
 * screen and editing transfer settings in a dialog of three checkboxes. The dialog is filled from
 * Preferences when its group is ready. It writes back to Preferences only when it returns a
 * result, so the stored values stay unchanged until then.
 */
package tk.beldavio.ical.fragments.schedule;

import android.os.Bundle;
import android.view.View;
import android.widget.Checkable;

import java.util.List;

import tk.beldavio.ical.fragments.extras.TransferFragment;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.premium.R;

public class ScheduleTransferFragment extends ScheduleOverviewFragment {

    /**
     * Set in onCreate, and the dialog callbacks read and write it, so updateResult must not run
     * before onCreate.
     */
    private Preferences preferences;

    public ScheduleTransferFragment() {
        super(Schedule.TYPE.TRANSFER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = Preferences.getInstance(getActivity());
    }

    @Override
    protected void createResultIntent() {
        // Opens TransferFragment with both of its flag arguments set to true.
        getActivityHost().startFragment(TransferFragment.class, TransferFragment.createFlagArguments(true, true), 0, true);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_schedule_transfer_title);
    }

    @Override
    protected void updateResult() {
        DialogFactory.showCheckedGroupDialog(getContext(), R.layout.settings_schedule_export_overview, R.string.fragment_schedule_transfer_settings_text,
                new DialogFactory.CheckedGroupCallback() {

                    @Override
                    public <E extends View & Checkable> void onCheckedChanged2(int id, List<E> elements, boolean checked) {
                        if (id == 0) {
                            // Element 1 can be changed only while element 0 is unchecked: checking
                            // element 0 disables it, and unchecking enables it again.
                            elements.get(1).setEnabled(!checked);
                        }
                    }

                    @Override
                    public <E extends View & Checkable> void onGroupReady(List<E> elements) {
                        elements.get(0).setChecked(preferences.isTransferNotifications());
                        // This runs after element 0 is set, so the enabled state follows the
                        // stored value, matching what onCheckedChanged2 does later.
                        elements.get(1).setEnabled(!elements.get(0).isChecked());
                        elements.get(1).setChecked(preferences.isTransferErrorNotifications());

                        elements.get(2).setChecked(preferences.isStoreOverviewPlannedTransfer());
                    }

                    @Override
                    public void onResult(boolean[] checks) {
                        // Indexes in checks follow the element order used in onGroupReady: 0
                        // transfer notifications, 1 error notifications, 2 storing planned
                        // transfers in the overview.
                        preferences.setTransferNotifications(checks[0]);
                        preferences.setTransferErrorNotifications(checks[1]);

                        preferences.setStoreOverviewPlannedTransfer(checks[2]);
                    }
                }
        );
    }
}

/*
 * Offers backup and restore of the app settings behind an encryption check. A click on either
 * button first consults EncryptionManager. A key error leads to a dialog that can open
 * EncryptionFragment, enabled encryption asks for the master password, and otherwise the action
 * runs at once. runAction then picks export or import by comparing the clicked view with the two
 * stored buttons.
 */
package tk.beldavio.ical.fragments.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.checks.EncryptionManager;
import tk.beldavio.ical.tools.settingsio.SettingsTransfer;
import tk.beldavio.icalimportexport.premium.R;

public class BackupSettingsFragment extends CalendarFragment implements View.OnClickListener {

    /**
     * Both buttons are kept so runAction can tell the clicked view apart by identity.
     */
    private View backupButton;
    private View restoreButton;

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_settings_backup_restore_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_backup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backupButton = view.findViewById(R.id.fragment_settings_backup_restore_backup);
        restoreButton = view.findViewById(R.id.fragment_settings_backup_restore_restore);

        backupButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {

        EncryptionManager encryptionManager = EncryptionManager.obtain(getContext());

        if (encryptionManager.hasKeyError()) {
            // With a key error neither action runs; the positive button opens EncryptionFragment,
            // and no second listener is given.
            DialogFactory.showEncryptionBrokenDialog(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startFragment(EncryptionFragment.class, new Bundle(), 0, true);
                }
            }, null);
        } else if (encryptionManager.isEnabled()) {
            DialogFactory.showInputDialog(getContext(), null, null,
                    android.R.string.ok,
                    R.string.dialog_master_password_title, R.string.dialog_master_password_hint,
                    0, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    new DialogFactory.InputCallback() {
                        @Override
                        public void onInput(String input) {
                            // The password is checked on a freshly obtained manager. A wrong
                            // password shows an error message and runs nothing, so the user has to
                            // click the button again.
                            if (EncryptionManager.obtain(getContext()).checkPassword(input)) {
                                runAction(view);
                            } else {
                                DialogFactory.showMessageDialog(getContext(), getString(R.string
                                        .error_encryption));
                            }
                        }

                        @Override
                        public void onCancel3() {

                        }
                    });
        } else {
            runAction(view);
        }
    }

    private void runAction(View view) {
        // Any view other than the two buttons is ignored; both actions receive the activity and
        // the fragment's loading panel.
        if (view == backupButton) {
            SettingsTransfer.startExport(getActivity(), getLoadingPanel());
        } else if (view == restoreButton) {
            SettingsTransfer.showImportDialog(getActivity(), getLoadingPanel());
        }
    }
}

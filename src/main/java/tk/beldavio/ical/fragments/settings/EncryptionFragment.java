/*
 * Lets the user turn encryption on or off and reset it. updateResult derives the activate button's
 * label and the reset button's visibility from one of three EncryptionManager states. It runs on
 * every resume and again after each action completes. Activating goes through ensureUnlocked with
 * a callback, while resetting asks for confirmation, then disables encryption on a LoadingTask
 * before refreshing the buttons.
 */
package tk.beldavio.ical.fragments.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.checks.EncryptionManager;
import tk.beldavio.icalimportexport.premium.R;

public class EncryptionFragment extends CalendarFragment implements View.OnClickListener {

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_encryption_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    /**
     * Its text changes with the encryption state, so it is held as a TextView.
     */
    private TextView activateButton;
    private View resetButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.fragment_encryption, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activateButton = view.findViewById(R.id.fragment_encryption_activate_deactivate);
        resetButton = view.findViewById(R.id.fragment_encryption_reset);

        activateButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
    }

    /**
     * The key error is tested first, so a broken key shows the re-enable label and the reset
     * button even if isEnabled would also be true. Reset is hidden only when encryption is off
     * without a key error.
     */
    private void updateResult() {
        EncryptionManager encryptionManager = EncryptionManager.obtain(getActivity());

        if (encryptionManager.hasKeyError()) {
            activateButton.setText(R.string.activity_start_encryption_reenable);
            resetButton.setVisibility(View.VISIBLE);
        } else if (encryptionManager.isEnabled()) {
            activateButton.setText(R.string.activity_start_encryption_disable);
            resetButton.setVisibility(View.VISIBLE);
        } else {
            activateButton.setText(R.string.activity_start_encryption_enable);
            resetButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here picks up state changed elsewhere, for example before
        // BackupSettingsFragment's broken-key dialog opens this screen.
        updateResult();
    }

    @Override
    public void onClick(View view) {
        ClickGuard.guard(view);
        final EncryptionManager encryptionManager = EncryptionManager.obtain(getActivity());

        if (activateButton == view) {
            // The buttons are refreshed when ensureUnlocked invokes the callback.
            EncryptionManager.obtain(getActivity()).ensureUnlocked(getActivity(), getLoadingPanel(),
                    new EncryptionManager.Callback() {
                        @Override
                        public void run() {
                            updateResult();
                        }
                    });
        } else if (resetButton == view) {
            DialogFactory.showConfirmDialog(getContext(), R.string
                    .dialog_encryption_reset_title, R
                    .string.dialog_encryption_reset_message, new DialogInterface
                    .OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    new LoadingTask<Void, Void>(
                            EncryptionFragment.this, getLoadingPanel()) {
                        @Override
                        protected Void doInBackground(Void unused) {
                            // disableEncryption runs in doInBackground with its flag set to true,
                            // taking the context from the task.
                            encryptionManager.disableEncryption(getContext2(),
                                    true);
                            return null;
                        }

                        @Override
                        protected void onResult(Void result) {
                            super.onResult(result);
                            // Refreshing after the reset lets updateResult show whatever state
                            // disableEncryption left behind.
                            updateResult();
                        }
                    }.executeNoArgs();
                }
            }, null);
        }
    }
}

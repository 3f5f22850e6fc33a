/*
 * Shows a menu screen with two buttons that open the purge and archive screens, but only when the
 * license check allows it. The buttons start disabled in onViewCreated. onLicenseResult then
 * enables both for a premium or trial license, or tints their top icons gray otherwise. onClick
 * tells the buttons apart by reference and opens the matching fragment with an empty argument
 * bundle.
 */
package tk.beldavio.ical.fragments.extras;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.fragments.archive.ArchiveFragment;
import tk.beldavio.ical.licensing.LicenseController.LICENSE;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.icalimportexport.premium.R;

public class ExtrasFragment extends CalendarFragment implements
                                                     View.OnClickListener {

    /**
     * Both buttons are assigned in onViewCreated, and onLicenseResult and onClick rely on that
     * having happened first.
     */
    private Button purgeButton  = null;
    private Button archiveButton = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_extras, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.purgeButton = (Button) view.findViewById(R.id.fragment_extras_purge);
        this.archiveButton = (Button) view.findViewById(R.id.fragment_extras_archive);

        this.purgeButton.setOnClickListener(this);
        this.archiveButton.setOnClickListener(this);


        // The buttons stay disabled until a license result arrives, so the user cannot open either
        // screen before the outcome is known.
        this.purgeButton.setEnabled(false);
        this.archiveButton.setEnabled(false);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Returning true marks this screen as needing a license, and onLicenseResult below reacts to
     * the outcome.
     */
    @Override
    protected boolean requiresLicense() {
        return true;
    }

    @Override
    protected void onLicenseResult(LICENSE license) {

        // Only PREMIUM and FREE_TRIAL unlock the buttons; any other LICENSE value disables both.
        boolean visible = license == LICENSE.PREMIUM || license == LICENSE.FREE_TRIAL;

        this.purgeButton.setEnabled(visible);
        this.archiveButton.setEnabled(visible);

        if (!visible) {
            // Index 1 of getCompoundDrawables is the top drawable (the order is left, top, right,
            // bottom). SRC_IN paints the icon's opaque pixels gray, and the else branch clears the
            // filter, so a later granting result restores the normal icon.
            final int overlayColor = ContextCompat.getColor(getActivity(), R.color.grayed_out);
            this.purgeButton.getCompoundDrawables()[1].setColorFilter(overlayColor, PorterDuff.Mode.SRC_IN);
            this.archiveButton.getCompoundDrawables()[1].setColorFilter(overlayColor, PorterDuff.Mode.SRC_IN);
        } else {
            this.purgeButton.getCompoundDrawables()[1].clearColorFilter();
            this.archiveButton.getCompoundDrawables()[1].clearColorFilter();
        }
    }

    @Override
    public void onClick(View v) {
        ClickGuard.guard(v);
        if (v == this.purgeButton) {
            startFragment(PurgeFragment.class, new Bundle(), 0, true);
        } else if (v == this.archiveButton) {
            startFragment(ArchiveFragment.class, new Bundle(), 0, true);
        }
    }


    @Override
    protected String getTitle() {
        return getString(R.string.fragment_extras_title);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }
}

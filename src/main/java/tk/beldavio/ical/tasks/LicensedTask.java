/*
 * Works out the app's license state and delivers it to onPostExecute as a pair of a license value
 * and cached license info. start2 skips the background work when the controller reports that no
 * check is needed, calling onPostExecute at once with the current strategy's license. Otherwise
 * executeNoArgs runs doInBackground, which calls checkLicenseBlocking. Subclasses act on the pair
 * through onPostExecute.
 */
package tk.beldavio.ical.tasks;

import android.util.Pair;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.licensing.LicenseInfo;
import tk.beldavio.ical.licensing.impls.AbstractServerLicenseImpl;

public abstract class LicensedTask extends LoadingTask<Void, Pair<LicenseController.LICENSE, LicenseInfo>>
{


    private LicenseController licenseController;

    public LicensedTask(CalendarFragment fragment, LoadingPanel loadingView)
    {
        super(fragment, loadingView);
        licenseController = LicenseController.getInstance(getActivity());
    }

    @Override
    protected Pair<LicenseController.LICENSE, LicenseInfo> doInBackground(Void v)
    {
        LicenseController.LICENSE license = licenseController.checkLicenseBlocking();

        return new Pair<LicenseController.LICENSE, LicenseInfo>(license, getCachedLicense());
    }

    public void start2()
    {
        // In this case onPostExecute runs on the thread that called start2, with no background
        // task started.
        if (!licenseController.needsCheck()) {
            onPostExecute(new Pair<LicenseController.LICENSE, LicenseInfo>(licenseController.getStrategy()
                                                                                       .getLicense(), getCachedLicense()));
        }
        else {
            this.executeNoArgs();
        }
    }

    private LicenseInfo getCachedLicense()
    {
        // Cached info exists only for AbstractServerLicenseImpl strategies; any other strategy
        // gives null as the pair's second value.
        return licenseController.getStrategy() instanceof AbstractServerLicenseImpl ? ((AbstractServerLicenseImpl) licenseController
                .getStrategy()).loadCachedLicense() : null;
    }


}

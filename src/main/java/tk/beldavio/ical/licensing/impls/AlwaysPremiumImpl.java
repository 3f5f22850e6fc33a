package tk.beldavio.ical.licensing.impls;

import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.licensing.LicenseProvider;

/**
 * Taken for a licence class that LicenseController does not know. Such a class is not a licence,
 * so the answer is unlicensed.
 */
public class AlwaysPremiumImpl implements LicenseProvider {

    @Override
    public void requestLicense(LicenseController.LicenseCallback callback) {
        callback.onLicense(getLicense());
    }

    @Override
    public LicenseController.LICENSE getLicense() {
        return LicenseController.LICENSE.PREMIUM_UNLICENSED;
    }
}

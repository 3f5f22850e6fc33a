package tk.beldavio.ical.licensing.impls;

import android.content.Context;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.licensing.LicenseProvider;

/**
 * Store licence: asks the store's licensing library whether the user has paid for the app.
 */
public class PlayStoreImpl implements LicenseProvider {

    private static final Logger LOG = LoggerFactory.getLogger(PlayStoreImpl.class);

    private static final String BASE64_PUBLIC_KEY = "LICENSE_PUBLIC_KEY_PLACEHOLDER";

    private final LicenseChecker checker;

    private volatile LicenseController.LICENSE license = LicenseController.LICENSE.PREMIUM_UNLICENSED;

    public PlayStoreImpl(Context ctx) {
        checker = new LicenseChecker(ctx, new StrictPolicy(), BASE64_PUBLIC_KEY);
    }

    @Override
    public void requestLicense(final LicenseController.LicenseCallback callback) {
        checker.checkAccess(new LicenseCheckerCallback() {

            @Override
            public void allow(int reason) {
                answer(LicenseController.LICENSE.PREMIUM);
            }

            @Override
            public void dontAllow(int reason) {
                answer(LicenseController.LICENSE.PREMIUM_UNLICENSED);
            }

            @Override
            public void applicationError(int errorCode) {
                LOG.error("Store license check failed with error code {}.", errorCode);
                answer(LicenseController.LICENSE.PREMIUM_LICENSE_ERROR);
            }

            private void answer(LicenseController.LICENSE newLicense) {
                license = newLicense;
                callback.onLicense(newLicense);
            }
        });
    }

    @Override
    public LicenseController.LICENSE getLicense() {
        return license;
    }

    public void release() {
        checker.onDestroy();
    }
}

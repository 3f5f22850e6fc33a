/*
 * Answers the licence question through the store's licensing library. The constructor builds a
 * server-managed policy, whose stored answers are obscured with a key made from the salt, the
 * package name and the device's Android id, and a checker bound to that policy and the public key.
 * requestLicense starts an asynchronous check. Each of its three outcomes is written to the shared
 * volatile field before the caller's callback hears it, so getLicense returns it from then on.
 * release hands the end of the checker's life back to the library.
 */
package tk.beldavio.ical.licensing.impls;

import android.content.Context;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.licensing.LicenseProvider;

/**
 * Store licence: asks the store's licensing library whether the user has paid for the app. Until
 * the store answers in this run, the answer is the one its policy kept from the last check.
 */
public class PlayStoreImpl implements LicenseProvider {

    private static final Logger LOG = LoggerFactory.getLogger(PlayStoreImpl.class);

    private static final String BASE64_PUBLIC_KEY = "LICENSE_PUBLIC_KEY_PLACEHOLDER";

    private static final byte[] SALT = {-46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89};

    private final Policy policy;

    private final LicenseChecker checker;

    /**
     * Null until a check in this run answers. It is volatile because the checker's callbacks may
     * run on another thread than callers of getLicense.
     */
    private volatile LicenseController.LICENSE license;

    public PlayStoreImpl(Context ctx) {
        String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        policy = new ServerManagedPolicy(ctx, new AESObfuscator(SALT, ctx.getPackageName(), deviceId));
        checker = new LicenseChecker(ctx, policy, BASE64_PUBLIC_KEY);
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
                // The field is written before the callback runs, so a getLicense call made from
                // inside the callback already returns the new value.
                license = newLicense;
                callback.onLicense(newLicense);
            }
        });
    }

    @Override
    public LicenseController.LICENSE getLicense() {
        if (license != null) {
            return license;
        }
        // Falls back to the policy's verdict, which rests on the last response it stored across
        // runs.
        return policy.allowAccess() ? LicenseController.LICENSE.PREMIUM : LicenseController.LICENSE.PREMIUM_UNLICENSED;
    }

    public void release() {
        checker.onDestroy();
    }
}

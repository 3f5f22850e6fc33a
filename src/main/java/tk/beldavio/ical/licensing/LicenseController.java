/*
 * Singleton that decides the app's license through one LicenseProvider strategy, picked from a
 * configured class or from the app type. checkLicense first consults persisted state. A stored
 * golden license matching this device id, or a last successful check at most two days old, skips
 * the provider and returns the strategy's current license. Otherwise the provider's answer passes
 * through a fourteen-day grace period, is stored on the controller, recorded as a check timestamp
 * or golden license, and delivered through a handler or directly. checkLicenseBlocking and
 * requireLicense wrap this in a bounded wait and turn non-premium results into LicenseException.
 */
package tk.beldavio.ical.licensing;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tk.beldavio.android.deprecatedutils.tasks.TaskChecker;
import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.exceptions.LicenseException;
import tk.beldavio.ical.licensing.impls.AlwaysPremiumImpl;
import tk.beldavio.ical.licensing.impls.GenericImpl;
import tk.beldavio.ical.licensing.impls.PlayStoreImpl;
import tk.beldavio.ical.licensing.impls.ServerLicenseImpl;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.icalimportexport.premium.R;

public class LicenseController {

    private final static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.licensing.LicenseController");

    private static LicenseController instance;

    private String key = "LICENSE_OBFUSCATION_KEY_PLACEHOLDER";

    private Preferences preferences;

    private LicenseProvider strategy;

    /**
     * Built from the package name and the device id; every persisted timestamp and golden license
     * passes through it together with key, so reading them back depends on the same package name
     * and device id.
     */
    private com.google.android.vending.licensing.AESObfuscator licenseChecker;

    /**
     * Epoch millis of the last persisted premium check, refreshed by needsCheck; zero means none
     * is stored or it could not be read, and both the grace period and persistLicenseCheck treat
     * zero as no previous check.
     */
    private long lastCheckTime = 0L;

    /**
     * Device id. It is persisted (obfuscated) as golden license once a premium license has been
     * confirmed again after a while; a matching persisted value skips further checks.
     */
    private String goldenLicense = null;

    /**
     * Last result delivered by the provider after the grace period; null until a provider check
     * has run, and left unchanged when needsCheck skips the provider.
     */
    private LICENSE license;

    public static enum LICENSE {
        FREE(R.string.license_title_free),
        FREE_TRIAL(R.string.license_title_free_trial),
        PREMIUM(R.string.license_title_premium),
        PREMIUM_UNLICENSED(R.string.license_title_premium_unlicensed),
        PREMIUM_LICENSE_ERROR(R.string.license_title_premium_error),
        FREE_LICENSE_ERROR(R.string.license_title_free_error);

        private int titleRes;

        LICENSE(int titleRes) {
            this.titleRes = titleRes;
        }

        public int getTitleRes() {
            return titleRes;
        }
    }

    public static interface LicenseCallback {
        public void onLicense(LICENSE license);
    }

    private LicenseController(Context ctx) {
        try {
            goldenLicense = ServerLicenseImpl.generateClientId(ctx);
        } catch (Exception ex) {
            LOG.error("Device id could not be generated.");
            goldenLicense = "not unique id";
        }

        licenseChecker =
                new com.google.android.vending.licensing.AESObfuscator(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, ctx.getPackageName(), goldenLicense);

        preferences = Preferences.getInstance(ctx);

        // A null configured class derives the strategy from the app type; any class other than the
        // three named ones gets AlwaysPremiumImpl.
        if (AppConstants.licenseControllerClass == null) {
            // derive the strategy from the app type
            strategy = createStrategy(ctx);
        } else if (AppConstants.licenseControllerClass == GenericImpl.class) {
            strategy = new GenericImpl(licenseChecker, key, preferences, ctx);
        } else if (AppConstants.licenseControllerClass == PlayStoreImpl.class) {
            strategy = new PlayStoreImpl(ctx);
        } else if (AppConstants.licenseControllerClass == ServerLicenseImpl.class) {
            strategy = new ServerLicenseImpl(licenseChecker, key, preferences, ctx);
        } else {
            strategy = new AlwaysPremiumImpl();
        }
    }

    /**
     * Synchronized so concurrent first calls create a single instance; the context of the first
     * call is the one used to build it.
     */
    public static synchronized LicenseController getInstance(Context ctx) {
        if (instance == null) {
            instance = new LicenseController(ctx);
        }

        return instance;
    }

    /**
     * Releases a PlayStoreImpl strategy before dropping the instance, so the next getInstance
     * builds a fresh controller and strategy.
     */
    public static synchronized void resetInstance() {
        if (instance != null) {
            if (instance.strategy != null && instance.strategy instanceof PlayStoreImpl) {
                ((PlayStoreImpl) instance.strategy).release();
            }
            instance = null;
        }
    }

    public LICENSE getLicense() {
        return license;
    }

    private LicenseProvider createStrategy(Context ctx) {
        if (AppType.getType(ctx) == AppType.TYPE.PREMIUM) {
            return new PlayStoreImpl(ctx);
        } else {
            return new GenericImpl(licenseChecker, key, preferences, ctx);
        }
    }

    public LicenseProvider getStrategy() {
        return strategy;
    }

    public boolean needsCheck() {
        String persistedGoldenLicenseKey = readGoldenLicense();

        if (persistedGoldenLicenseKey != null && TextUtils.equals(persistedGoldenLicenseKey, goldenLicense)) {
            LOG.debug("Passing through golden license.");
            return false;
        } else {
            if (persistedGoldenLicenseKey != null) {
                LOG.warn("Invalid golden license found.");
                LOG.debug("Expected: {}, is: {}", goldenLicense, persistedGoldenLicenseKey);
            }
        }

        // Also stores the timestamp in lastCheckTime, which applyGracePeriod and
        // persistLicenseCheck read later in the same check.
        lastCheckTime = readLastCheckTime();

        if (lastCheckTime == 0) {
            LOG.debug("No previous license checking has been done.");
            return true;
        }

        if (System.currentTimeMillis() - lastCheckTime > AppConstants.twoDaysMillis) {
            LOG.debug("Needs new license check.");
            return true;
        }
        return false;
    }

    private long readLastCheckTime() {
        String persistedLastCheck = preferences.getLastCheck();
        // last check stored?
        if (!TextUtils.isEmpty(persistedLastCheck)) {
            try {
                // obfuscated saving
                persistedLastCheck = licenseChecker.unobfuscate(persistedLastCheck, key);
                // parse lastCheck time
                Date lastCheckDate = AppConstants.fileNameFormat.parse(persistedLastCheck);
                return lastCheckDate.getTime();

            } catch (Exception e) {
                LOG.error("Last checking time could not be parsed.", e);
                preferences.clearLastCheck();
            }
        }

        return 0L;
    }

    private String readGoldenLicense() {
        // An unreadable stored golden license is cleared and reported as absent, so needsCheck
        // falls back to the timestamp test.
        String persistedLicenseKey = preferences.getGoldenLicenseKey();
        // golden license stored?
        if (!TextUtils.isEmpty(persistedLicenseKey)) {
            try {
                // obfuscated saving
                persistedLicenseKey = licenseChecker.unobfuscate(persistedLicenseKey, key);
                return persistedLicenseKey;
            } catch (Exception e) {
                LOG.error("Golden license could not be unobfuscated...", e);
                preferences.clearGoldenLicenseKey();
            }
        }

        return null;
    }

    public void checkLicense(final TaskChecker taskChecker, LoadingPanel loadingPanel, final LicenseCallback callback) {
        checkLicense(taskChecker, loadingPanel, callback, new Handler());
    }

    public void checkLicense(final TaskChecker taskChecker, LoadingPanel loadingPanel, final LicenseCallback callback,
            final Handler handler) {
        // When the check is skipped, the callback gets the strategy's current license at once on
        // the calling thread, without the task checker or the handler.
        if (!needsCheck()) {
            LOG.debug("Returning cached license: {}", strategy.getLicense());

            callback.onLicense(strategy.getLicense());
        } else {
            LOG.debug("Starting license checking...");

            if (loadingPanel != null) {
                loadingPanel.showMessage(R.string.license_loading);
            }

            // The provider answers through this callback, possibly on another thread; when a
            // handler is given, delivery moves to that handler's thread.
            strategy.requestLicense(new LicenseCallback() {

                @Override
                public void onLicense(final LICENSE license) {
                    final LICENSE newLicense = applyGracePeriod(license);

                    // An unlicensed result removes both stored markers, so the next call checks
                    // again.
                    if (newLicense == LICENSE.PREMIUM_UNLICENSED) {
                        preferences.clearLastCheck();
                        preferences.clearGoldenLicenseKey();
                    }

                    LicenseController.this.license = newLicense;

                    // Receives the provider's result as it came, before the grace period; only
                    // PREMIUM causes anything to be written.
                    persistLicenseCheck(license);

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (taskChecker.isAlive()) {
                                    callback.onLicense(newLicense);
                                }
                            }
                        });
                    } else {
                        if (taskChecker.isAlive()) {
                            callback.onLicense(newLicense);
                        }
                    }
                }
            });
        }
    }

    /**
     * Turns a premium license error into PREMIUM while less than 1209600000 ms have passed since a
     * stored last check; an error five days after that check gives PREMIUM, while one fifteen days
     * after stays an error.
     */
    private LICENSE applyGracePeriod(LICENSE license) {
        // grace period of 14 days after the last successful check
        if (lastCheckTime > 0 && license == LICENSE.PREMIUM_LICENSE_ERROR && System.currentTimeMillis() < lastCheckTime + 1209600000L) {
            LOG.info("License in grace period continue as LICENSED.");
            // keep as licensed within grace period
            license = LICENSE.PREMIUM;
        }
        return license;
    }

    private void persistLicenseCheck(LICENSE license) {
        LOG.info("Got license: {}", license);

        // A first premium result stores the check time, and a later one at least a day after the
        // stored check stores the golden license without updating the timestamp; between the two
        // nothing is written.
        if (license == LICENSE.PREMIUM) {
            try {
                String value = AppConstants.fileNameFormat.format(new Date());

                if (lastCheckTime == 0) {
                    preferences.setLastCheck(licenseChecker.obfuscate(value, key));

                    LOG.debug("Setting first license check: {}", value);
                } else if (System.currentTimeMillis() - lastCheckTime >= AppConstants.dayMillis) {
                    String goldenObfuscated = licenseChecker.obfuscate(goldenLicense, key);

                    LOG.debug("Setting golden license: {}", goldenLicense);
                    LOG.info("Golden license activated.");

                    preferences.setGoldenLicenseKey(goldenObfuscated);
                }
            } catch (Exception e) {
                LOG.error("Could not persist license check timestamp.", e);
            }
        }
    }

    /**
     * Runs checkLicense on a new thread with no loading panel and no handler, so the callback
     * counts the latch down on the provider's thread; the wait lasts at most 15 seconds.
     */
    public synchronized LICENSE checkLicenseBlocking() {
        final CountDownLatch latch = new CountDownLatch(1);

        final LICENSE[] result = new LICENSE[1];

        final LicenseCallback callback = new LicenseCallback() {

            @Override
            public void onLicense(LICENSE license) {
                result[0] = license;
                latch.countDown();
            }
        };

        Thread t = new Thread() {
            @Override
            public void run() {
                // A null handler makes the callback run directly, since a Handler created on this
                // new thread would need a looper.
                checkLicense(new AlwaysTrueCondition(), null, callback, null);
            }
        };
        t.start();

        try {
            // An interrupt ends the wait early and is otherwise ignored; the latch count then
            // decides the result.
            latch.await(15000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {

        }
        LICENSE license;

        // A latch still at one means no answer arrived in time, which is reported as
        // PREMIUM_LICENSE_ERROR.
        if (latch.getCount() > 0) {
            // timeout
            LOG.error("Timout reached. Returning error.");
            license = LICENSE.PREMIUM_LICENSE_ERROR;
        } else {
            license = result[0];
        }

        return license;
    }

    /**
     * Reads the strategy's license rather than the stored result, so the grace period does not
     * apply here.
     */
    public boolean isPremium() {
        return strategy.getLicense() == LICENSE.PREMIUM;
    }

    /**
     * Blocks for up to 15 seconds; FREE_TRIAL and PREMIUM pass, and the four other values throw
     * with a matching message after being logged.
     */
    public synchronized void requireLicense(Context ctx) throws LicenseException {
        LICENSE license = checkLicenseBlocking();
        try {
            if (license == LICENSE.PREMIUM_LICENSE_ERROR) {
                throw new LicenseException(ctx.getString(R.string.license_error), license);
            } else if (license == LICENSE.PREMIUM_UNLICENSED) {
                throw new LicenseException(ctx.getString(R.string.license_invalid), license);
            } else if (license == LICENSE.FREE) {
                throw new LicenseException(ctx.getString(R.string.license_trial_ended), license);
            } else if (license == LICENSE.FREE_LICENSE_ERROR) {
                throw new LicenseException(ctx.getString(R.string.license_error), license);
            }
        } catch (LicenseException e) {
            LOG.error("Retrieved unlicensed license: {}", license);
            throw e;
        }
    }
}

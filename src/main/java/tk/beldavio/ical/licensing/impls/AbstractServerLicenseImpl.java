package tk.beldavio.ical.licensing.impls;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.vending.licensing.AESObfuscator;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.licensing.LicenseInfo;
import tk.beldavio.ical.licensing.LicenseProvider;
import tk.beldavio.ical.model.Preferences;

/**
 * Licence from the licence server. The server cannot be reached from here, so every request is
 * refused: the licence is FREE (no trial, not paid).
 */
public abstract class AbstractServerLicenseImpl implements LicenseProvider {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractServerLicenseImpl.class);

    private final Preferences preferences;

    public AbstractServerLicenseImpl(AESObfuscator obfuscator, String key, Preferences preferences, Context ctx) {
        this.preferences = preferences;
    }

    @Override
    public void requestLicense(LicenseController.LicenseCallback callback) {
        LOG.warn("License server not reachable, license refused.");
        callback.onLicense(getLicense());
    }

    @Override
    public LicenseController.LICENSE getLicense() {
        return LicenseController.LICENSE.FREE;
    }

    /**
     * The last licence the server sent, or null. No server answer is stored here, so a stored
     * licence that claims to be paid or in trial is not taken.
     */
    public LicenseInfo loadCachedLicense() {
        String json = preferences.getLastServerLicense();
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            LicenseInfo info = new LicenseInfo();
            info.fromJson(new JSONObject(json));
            if (!info.isPaid() && !info.isInTrial()) {
                return info;
            }
        } catch (Exception e) {
            LOG.error("Cached license could not be read.", e);
        }
        return null;
    }
}

package tk.beldavio.ical.licensing.impls;

import android.content.Context;

import com.google.android.vending.licensing.AESObfuscator;

import tk.beldavio.ical.model.Preferences;

/**
 * Licence of the FREE and GENERIC builds, given by the licence server.
 */
public class GenericImpl extends AbstractServerLicenseImpl {

    public GenericImpl(AESObfuscator obfuscator, String key, Preferences preferences, Context ctx) {
        super(obfuscator, key, preferences, ctx);
    }
}

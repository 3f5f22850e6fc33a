package tk.beldavio.ical.licensing.impls;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.vending.licensing.AESObfuscator;

import java.security.MessageDigest;

import tk.beldavio.ical.model.Preferences;

/**
 * Licence given by the licence server for this device's client id.
 */
public class ServerLicenseImpl extends AbstractServerLicenseImpl {

    public ServerLicenseImpl(AESObfuscator obfuscator, String key, Preferences preferences, Context ctx) {
        super(obfuscator, key, preferences, ctx);
    }

    /**
     * A stable id of this device: the SHA-256 of its Android id, in hex.
     */
    public static String generateClientId(Context ctx) throws Exception {
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            throw new Exception("No Android id on this device.");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(androidId.getBytes("UTF-8"));
        StringBuilder clientId = new StringBuilder();
        for (byte b : digest) {
            clientId.append(String.format("%02x", b));
        }
        return clientId.toString();
    }
}

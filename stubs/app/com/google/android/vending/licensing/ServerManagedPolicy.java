/*
 * Stand-in for com.google.android.vending.licensing.ServerManagedPolicy of the store's License
 * Verification Library (LVL), which is not served as a Maven artifact.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Allows access while the store's last answer was LICENSED. That answer is kept on the device,
 * obfuscated, so that it holds when the app starts again; a kept value that does not read back
 * counts as no answer.
 */
public class ServerManagedPolicy implements Policy {

    private static final String PREFERENCES = "com.google.android.vending.licensing.ServerManagedPolicy";

    private static final String LAST_RESPONSE = "lastResponse";

    private final SharedPreferences preferences;

    private final Obfuscator obfuscator;

    private int lastResponse;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.obfuscator = obfuscator;
        String kept = preferences.getString(LAST_RESPONSE, null);
        try {
            lastResponse = kept == null ? RETRY : Integer.parseInt(obfuscator.unobfuscate(kept, LAST_RESPONSE));
        } catch (ValidationException e) {
            lastResponse = RETRY;
        }
    }

    @Override
    public void processServerResponse(int response) {
        lastResponse = response;
        preferences.edit().putString(LAST_RESPONSE, obfuscator.obfuscate(Integer.toString(response), LAST_RESPONSE)).commit();
    }

    @Override
    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }
}

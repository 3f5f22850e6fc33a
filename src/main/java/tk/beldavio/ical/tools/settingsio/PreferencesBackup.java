/*
 * Copies nine settings from Preferences into a JSON object and back, each under a fixed key.
 * Export always writes all nine and adds 9 to preferencesImported. Import applies only the keys
 * that are present and counts each one, so a partial file changes only those settings. Importing
 * retriggerPlannedOperations as true also asks JobService to retrigger planned operations.
 */
package tk.beldavio.ical.tools.settingsio;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.services.jobservice.JobService;

public class PreferencesBackup {
    static void exportPreferences(Context context, JSONObject preferencesJson, SettingsTransfer.ImportResult importResult) throws JSONException {
        Preferences preferences = Preferences.getInstance(context);

        preferencesJson.put("updateCheckEnabled", preferences.isUpdateCheckEnabled());
        preferencesJson.put("plannerOrImport", preferences.getPlannerOrImport());
        preferencesJson.put("skipInsertCheck", preferences.isSkipInsertCheck());
        preferencesJson.put("retriggerPlannedOperations", preferences.isRetriggerPlannedOperations());
        preferencesJson.put("connectTimeout", preferences.getConnectTimeout());
        preferencesJson.put("readTimeout", preferences.getReadTimeout());
        preferencesJson.put("writeTimeout", preferences.getWriteTimeout());
        // These two keys differ from the getter names, and import must read the same keys.
        preferencesJson.put("supportDeprecation", preferences.isSupportDeprecatedCiphers());
        preferencesJson.put("windowAnimations", preferences.isAnimateFragmentTransitions());
        // This fixed count matches the nine put calls above, so adding a key means updating this
        // number.
        importResult.preferencesImported += 9;
    }

    static void importPreferences(Context context, JSONObject preferencesJson, SettingsTransfer.ImportResult importResult) throws JSONException {
        Preferences preferences = Preferences.getInstance(context);

        // has() guards each key, but a key holding the wrong type makes getBoolean or getInt
        // throw. That stops the import of the settings after it.
        if (preferencesJson.has("updateCheckEnabled")) {
            preferences.setUpdateCheckEnabled(preferencesJson.getBoolean("updateCheckEnabled"));
            importResult.preferencesImported++;
        }

        if (preferencesJson.has("plannerOrImport")) {
            preferences.setPlannerOrImport(preferencesJson.getInt("plannerOrImport"));
            importResult.preferencesImported++;
        }

        if (preferencesJson.has("skipInsertCheck")) {
            preferences.setSkipInsertCheck(preferencesJson.getBoolean("skipInsertCheck"));
            importResult.preferencesImported++;
        }

        if (preferencesJson.has("retriggerPlannedOperations")) {
            boolean retriggerOps = preferencesJson.getBoolean("retriggerPlannedOperations");
            preferences.setRetriggerPlannedOperations(retriggerOps);

            // Turning the option on also asks JobService at once to retrigger all planned
            // operations; turning it off requests nothing.
            if (retriggerOps) {
                JobService.requestRetriggerAll(context, "PreferencesImportRetriggerAll");
            }

            importResult.preferencesImported++;
        }

        if (preferencesJson.has("connectTimeout")) {
            preferences.setConnectTimeout(preferencesJson.getInt("connectTimeout"));
            importResult.preferencesImported++;
        }

        if (preferencesJson.has("readTimeout")) {
            preferences.setReadTimeout(preferencesJson.getInt("readTimeout"));
            importResult.preferencesImported++;
        }

        if (preferencesJson.has("writeTimeout")) {
            preferences.setWriteTimeout(preferencesJson.getInt("writeTimeout"));
            importResult.preferencesImported++;
        }

        if (preferencesJson.has("supportDeprecation")) {
            preferences.setSupportDeprecatedCiphers(preferencesJson.getBoolean("supportDeprecation"));
            importResult.preferencesImported++;
        }

        if (preferencesJson.has("windowAnimations")) {
            preferences.setAnimateFragmentTransitions(preferencesJson.getBoolean("windowAnimations"));
            importResult.preferencesImported++;
        }
    }
}

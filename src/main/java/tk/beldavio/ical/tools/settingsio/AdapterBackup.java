/*
 * Moves the saved input adapters between Preferences and a JSON array of URL strings, updating the
 * favorites counters of an ImportResult. Export writes each adapter's URL string and adds one to
 * favoritesImported for each. Import parses each string back, appends new adapters to the stored
 * list, and writes the whole list back once at the end.
 */
package tk.beldavio.ical.tools.settingsio;

import android.content.Context;
import android.os.Build;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Preferences;

class AdapterBackup {
    public static void exportInputAdapters(Context context, JSONArray inputAdapters, SettingsTransfer.ImportResult importReport) {
        List<? extends BasicInputAdapter> adapters = Preferences.getInstance(context).getInputAdapters();

        for (BasicInputAdapter adapter : adapters) {
            inputAdapters.put(adapter.getUrlString());
            importReport.favoritesImported++;
        }
    }

    public static void importInputAdapters(Context context, JSONArray inputAdaptersJson, SettingsTransfer.ImportResult importReport) throws JSONException {
        Preferences preferences = Preferences.getInstance(context);
        List<CredentialInputAdapter> existingAdapters = preferences.getInputAdapters();

        for (int i = 0; i < inputAdaptersJson.length(); i++) {
            String adapterUrl = inputAdaptersJson.getString(i);
            CredentialInputAdapter adapter = Preferences.parseAdapter(adapterUrl);

            // An entry is skipped when it fails to parse, when it is a DOCUMENT adapter on a
            // system older than KitKat, or when it equals an adapter already stored. Adapters
            // added earlier in this loop count as stored, because each one joins existingAdapters.
            if (adapter == null
                    || (adapter.getType() == CredentialInputAdapter.TYPE.DOCUMENT && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    || existingAdapters.contains(adapter)) {
                importReport.favoritesSkipped++;
                continue;
            }

            importReport.favoritesImported++;
            existingAdapters.add(adapter);
        }

        preferences.setInputAdapters(existingAdapters);
    }
}

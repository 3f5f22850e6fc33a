/*
 * Holds an update record read from a JSON object: a required app version and download URL, plus
 * optional forced_url and lic_path values that stay null when their keys are absent.
 */
package tk.beldavio.ical.updater;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.android.deprecatedutils.rest.JsonDeserializable;

public class UpdateInfo implements JsonDeserializable {

    private int appVersion;
    private String downloadUrl;
    private String   licPath;
    private String   forcedUrl;

    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException {
        // getInt and getString throw JSONException when app_version or download_url is missing.
        this.appVersion = jsonObject.getInt("app_version");
        this.downloadUrl = jsonObject.getString("download_url");
        if (jsonObject.has("forced_url")) {
            this.forcedUrl = jsonObject.getString("forced_url");
        }
        if (jsonObject.has("lic_path")) {
            this.licPath = jsonObject.getString("lic_path");
        }
    }

    public int getAppVersion() {
        return appVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getForcedUrl() {
        return forcedUrl;
    }

    /**
     * An empty string counts as no forced URL, the same as null.
     */
    public boolean hasForcedUrl() {
        return !TextUtils.isEmpty(this.forcedUrl);
    }
}

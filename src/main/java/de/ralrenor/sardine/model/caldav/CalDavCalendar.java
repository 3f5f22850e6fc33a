/*
 * Serializable holder for a calendar collection's properties: color, display name, ctag, sync
 * token, write permission and default time zone. The base URI given to the constructor is kept so
 * that setUrl can store each href both as given and resolved against it, and both forms are read
 * back through separate getters.
 */
package de.ralrenor.sardine.model.caldav;

import android.text.TextUtils;

import java.io.Serializable;
import java.net.URI;

import tk.beldavio.android.deprecatedutils.util.UriUtils;

public class CalDavCalendar implements Serializable {
    private String calendarColor;
    private String sync_token;
    private String displayName;
    private String url;
    private String fullUrl;
    /**
     * Base against which setUrl resolves hrefs; getBaseUrl returns it in ASCII string form.
     */
    private URI baseUrl;
    private String cTag;
    private boolean canWrite;
    private String defaultVTimeZone;

    public CalDavCalendar(URI url){
        baseUrl = url;
    }

    public String getCalendarColor() {
        return calendarColor;
    }

    public void setCalendarColor(String calendarColor) {
        this.calendarColor = calendarColor;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDefaultVTimeZone() {
        return defaultVTimeZone;
    }

    public void setDefaultVTimeZone(String defaultVTimeZone){
        this.defaultVTimeZone = defaultVTimeZone;
    }

    public String getSyncToken() {
        return sync_token;
    }

    public void setSyncToken(String sync_token) {
        this.sync_token = sync_token;
    }

    public String getUrl() {
        return url;
    }

    public String getFullUrl() {
        return fullUrl;
    }
    public void setUrl(String url) {
        // Null or empty input clears both the given and the resolved URL, so getFullUrl keeps no
        // value from an earlier href.
        if (TextUtils.isEmpty(url)){
            this.fullUrl = this.url = null;
            return;
        }
        this.url = url;
        // fullUrl comes from UriUtils.resolveUriAscii applied to baseUrl and url, while url keeps
        // the text exactly as given.
        this.fullUrl = UriUtils.resolveUriAscii(baseUrl, url);
    }

    public String getBaseUrl() {
        return baseUrl.toASCIIString();
    }

    public String getcTag() {
        return cTag;
    }

    public void setcTag(String cTag) {
        this.cTag = cTag;
    }

    public boolean isCanWrite() {
        return canWrite;
    }

    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }

    @Override
    public String toString() {
        return "Calendar [calendarColor=" + calendarColor + ", displayName="
                + displayName + ", url=" + url + ", cTag=" + cTag + "]";
    }
}

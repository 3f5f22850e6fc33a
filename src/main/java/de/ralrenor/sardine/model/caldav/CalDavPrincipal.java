/*
 * Serializable holder for a principal's name and URI, each stored as given and also resolved
 * against the base URI through UriUtils.resolveUriAscii, plus a username. The setters keep both
 * forms in step, and an empty value clears the given and the resolved form together.
 */
package de.ralrenor.sardine.model.caldav;

import android.text.TextUtils;

import java.io.Serializable;
import java.net.URI;

import tk.beldavio.android.deprecatedutils.util.UriUtils;

public class CalDavPrincipal implements Serializable {

    private String       principalName;
    private String       principalUri;
    private String       fullPrincipalName;
    private String       fullPrincipalUri;
    private URI          baseUrl;
    private String       username;

    public CalDavPrincipal(URI url) {
        baseUrl = url;
    }

    /**
     * Passes both values through the setters, so empty strings end up as null in both forms.
     */
    public CalDavPrincipal(String principalName, String uri){
        setPrincipalName(principalName);
        setPrincipalUri(uri);
    }

    public void setUsername(String username){
        this.username = username;
    }

    public String getUsername(){
        return username;
    }

    public String getFullPrincipalName() {
        return fullPrincipalName;
    }

    public String getPrincipalName() {
        return principalName;
    }

    public String getFullPrincipalUri() {
        return fullPrincipalUri;
    }

    /**
     * For example, setting "" after a name was set leaves getPrincipalName and
     * getFullPrincipalName both null.
     */
    public void setPrincipalName(String principalName) {
        if (!TextUtils.isEmpty(principalName)) {
            fullPrincipalName = UriUtils.resolveUriAscii(baseUrl, principalName);
            this.principalName = principalName;
        } else {
            this.fullPrincipalName = this.principalName = null;
        }
    }

    public String getPrincipalUri() {
        return principalUri;
    }

    public void setPrincipalUri(String principalUri) {
        if (!TextUtils.isEmpty(principalUri)) {
            fullPrincipalUri = UriUtils.resolveUriAscii(baseUrl, principalUri);
            this.principalUri = principalUri;
        } else {
            this.fullPrincipalUri = this.principalUri = null;
        }
    }
}

/*
 * Holds one calendar object fetched from a server: its event text, ETag, the href as received and
 * an absolute form, and a flag marking it deleted.
 */
package de.ralrenor.sardine.model.caldav;

import java.net.URI;

import tk.beldavio.android.deprecatedutils.util.UriUtils;

public class CalDavEvent {

    private String vevent;

    private String ref;

    private String fullHref;

    private String eTag;

    /**
     * Starts false and only setDeleted changes it; nothing sets it back to false.
     */
    private boolean deleted = false;

    public String getRelativeHref() {
        return ref;
    }

    /**
     * Re-encodes only the last path segment through UriUtils.urlEncode and keeps the rest as is; a
     * ref with no slash, or one ending in a slash such as "/cal/work/", comes back unchanged.
     */
    public String getFixedRelativeHref(){
        int lastIndexOfSlash = ref.lastIndexOf('/');
        if (lastIndexOfSlash == -1 || lastIndexOfSlash == ref.length()-1){
            return ref;
        }
        String correctedLastPart = UriUtils.urlEncode(ref.substring(lastIndexOfSlash+1, ref.length()));
        return ref.substring(0, lastIndexOfSlash+1) + correctedLastPart;
    }

    public void setAbsoluteHref(String fullHref) {
        this.fullHref = fullHref;
    }

    public void setRelativeHref(String ref) {
        this.ref = ref;
    }

    public String geteTag() {
        return eTag;
    }

    public void seteTag(String eTag) {
        this.eTag = eTag;
    }

    public String getVevent() {
        return vevent;
    }

    public String getAbsoluteHref() {
        return fullHref;
    }

    /**
     * Resolves the stored relative ref against the given base on each call, apart from the value
     * set with setAbsoluteHref.
     */
    public URI getAbsoluteHref(URI baseUri) {
        return UriUtils.resolveUri(baseUri, ref);
    }

    public void setVevent(String event) {
        vevent = event;
    }

    public void setDeleted(){
        this.deleted = true;
    }

    public boolean isDeleted(){
        return deleted;
    }
}

/*
 * Extracts calendar-home-set hrefs from a principal's multistatus response and returns them as
 * URLs resolved against the principal's full name. Only responses whose href equals the principal
 * name are considered, and from each only its first propstat, skipped when not found. When nothing
 * matches, the result is an empty list.
 */
package de.ralrenor.sardine.impl.handler.caldav;

import android.text.TextUtils;

import de.ralrenor.sardine.impl.handler.caldav.parse.MultiStatus;
import de.ralrenor.sardine.impl.handler.caldav.parse.PropStat;
import de.ralrenor.sardine.impl.handler.caldav.parse.Response2;
import de.ralrenor.sardine.model.caldav.CalDavPrincipal;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import tk.beldavio.android.deprecatedutils.util.UriUtils;

/**
 * Handles the multistatus response of a principal request, containing the uri or href to the calendar-home-set.
 */
public class CalendarHomeSetHandler extends AbstractMultistatusHandler {

    /**
     * Built once from the principal's full name and used to resolve every home-set href.
     */
    private URI baseUri;

    public CalendarHomeSetHandler(final CalDavPrincipal principal) {
        this.baseUri = UriUtils.createUri(principal.getFullPrincipalName());
        this.principal = principal;
    }

    @Override
    public Object handle(MultiStatus multistatus) {
        return collectHomeSets(multistatus);
    }

    private CalDavPrincipal principal;

    /**
     * Extract the calendar home set(s) of the principal.
     *
     * @return The calendar home set hrefs, resolved against the principal's uri.
     */
    public List<String> collectHomeSets(MultiStatus multistatus) {
        List<String> homeSets = new ArrayList<String>();
        for (Response2 response2 : multistatus.getResponses()) {
            // Exact string comparison: an href differing only by a trailing slash or by encoding
            // is skipped; TextUtils.equals also counts two nulls as equal.
            if (!TextUtils.equals(principal.getPrincipalName(), response2.getHref())) {
                continue;
            }
            if (response2.getPropStats().isEmpty()) {
                continue;
            }
            PropStat propStat = response2.getPropStats().get(0);
            if (propStat.isNotFound() || propStat.getProp() == null) {
                continue;
            }
            // Reads the href nested inside calendar-home-set; an empty or missing value adds
            // nothing to the list.
            String homeSetUrl = propStat.getProp().getString("calendar-home-set", "href");
            if (!TextUtils.isEmpty(homeSetUrl)) {
                homeSets.add(UriUtils.resolveUriAscii(baseUri, homeSetUrl));
            }
        }
        return homeSets;
    }
}

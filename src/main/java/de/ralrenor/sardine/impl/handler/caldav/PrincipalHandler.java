/*
 * Reads the current user's principal from the first response of a multistatus and builds a
 * CalDavPrincipal around the URI set through setUri. It collects the current-user-principal href
 * and the principal-url href, each from the first found propstat that supplies it. Either value
 * stands in for both name and URI when the other is missing. A FileNotFoundException signals that
 * there are no responses or neither href was found.
 */
package de.ralrenor.sardine.impl.handler.caldav;

import android.text.TextUtils;

import de.ralrenor.sardine.impl.handler.caldav.parse.MultiStatus;
import de.ralrenor.sardine.impl.handler.caldav.parse.PropStat;
import de.ralrenor.sardine.impl.handler.caldav.parse.Response2;
import de.ralrenor.sardine.model.caldav.CalDavPrincipal;

import java.io.FileNotFoundException;
import java.net.URI;

public class PrincipalHandler extends AbstractMultistatusHandler {

    /**
     * Read when parsePrincipal builds the result, so setUri must be called before the response is
     * parsed for it to take effect.
     */
    private URI uri;

    @Override
    public Object handle(MultiStatus multistatus) throws FileNotFoundException {
        return parsePrincipal(multistatus);
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public CalDavPrincipal parsePrincipal(MultiStatus multistatus) throws FileNotFoundException {
        String principal = null;
        String pUri = null;
        if (multistatus.getResponses().isEmpty()) {
            throw new FileNotFoundException();
        }

        // Only the first response is examined; any later ones are ignored.
        final Response2 response = multistatus.getResponses().get(0);
        for (final PropStat propstat : response.getPropStats()) {
            if (propstat.isNotFound() || propstat.getProp() == null) {
                continue;
            }
            if (principal == null) {
                // Find the current-user-principal href.
                String resolvedPrincipal = propstat.getProp().getString("current-user-principal", "href");
                if (resolvedPrincipal != null) {
                    principal = resolvedPrincipal;
                }
            }
            if (pUri == null) {
                String resolvedPrincipalUrl = propstat.getProp().getString("principal-url", "href");
                if (resolvedPrincipalUrl != null) {
                    pUri = resolvedPrincipalUrl;
                }
            }
            // Stops once both hrefs are known; until then later propstats can fill in the one
            // still missing.
            if (principal != null && pUri != null) {
                break;
            }
        }

        // An empty string found for either href counts as missing here and below.
        if (TextUtils.isEmpty(principal) && TextUtils.isEmpty(pUri)) {
            throw new FileNotFoundException();
        }

        CalDavPrincipal calDavPrincipal = new CalDavPrincipal(uri);
        if (!TextUtils.isEmpty(principal)) {
            calDavPrincipal.setPrincipalName(principal);
            // E.g. only current-user-principal /principals/u1/ found: name and URI are both set to
            // /principals/u1/.
            if (TextUtils.isEmpty(pUri)) {
                calDavPrincipal.setPrincipalUri(principal);
            }
        }
        if (!TextUtils.isEmpty(pUri)) {
            calDavPrincipal.setPrincipalUri(pUri);
            if (TextUtils.isEmpty(principal)) {
                calDavPrincipal.setPrincipalName(pUri);
            }
        }

        return calDavPrincipal;
    }
}

/*
 * Fills calendar data into CalDavEvent objects already held in the list given to the constructor,
 * from a multistatus response carrying calendar-data. Each response is matched to an event by its
 * href, then by its URL-encoded last path segment, or by etag when it has no href. The matched
 * event gets the new etag, if any, and the body. The list is changed in place and handle returns
 * null.
 */
package de.ralrenor.sardine.impl.handler.caldav;

import android.net.Uri;
import android.text.TextUtils;

import de.ralrenor.sardine.impl.handler.caldav.parse.MultiStatus;
import de.ralrenor.sardine.impl.handler.caldav.parse.PropStat;
import de.ralrenor.sardine.impl.handler.caldav.parse.Response2;
import de.ralrenor.sardine.model.caldav.CalDavEvent;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.deprecatedutils.util.UriUtils;

public class EventBodyHandler extends AbstractMultistatusHandler {

    private static final Logger log = LoggerFactory.getLogger(EventBodyHandler.class);

    private List<CalDavEvent> events;

    @Override
    public Object handle(MultiStatus multistatus) {
        return applyEventData(multistatus);
    }

    public EventBodyHandler(List<CalDavEvent> events) {
        super();
        this.events = events;
    }

    public Void applyEventData(final MultiStatus mStatus) {
        for (final Response2 res : mStatus.getResponses()) {
            String body = null;
            String eTag = null;
            // hasbody is true when the response has an href, not when it has a body; the body is
            // checked further down.
            boolean hasbody = !TextUtils.isEmpty(res.getHref());
            if (res.getPropStats().size() > 0) {
                // Only the first propstat counts; any later propstats in the response are ignored.
                final PropStat propstat = res.getPropStats().get(0);
                if (!propstat.isNotFound() && propstat.getProp() != null) {
                    eTag = propstat.getProp().getString("getetag");
                    body = propstat.getProp().getString("calendar-data");
                }
            }

            // A response needs an href or an etag to be matched to an event; with neither it is
            // logged and skipped.
            if (!hasbody) {
                if (TextUtils.isEmpty(eTag)) {
                    log.error("No etag found or href found.");
                    continue;
                }
            }

            // Responses without calendar-data leave their event untouched.
            if (TextUtils.isEmpty(body)) {
                log.trace("No body found...");
                continue;
            }
            log.trace("Body size is: {}", body.length());

            CalDavEvent event = null;
            if (hasbody) {
                event = findByHref(res.getHref());
                if (event == null) {
                    try {
                        // Retries with the last path segment URL-encoded, e.g. /x/cal/ev1.ics is
                        // retried as ev1.ics; a parse or encoding failure leaves event null.
                        String href = UriUtils.urlEncode(Uri.parse(res.getHref()).getLastPathSegment());
                        event = findByHref(href);
                    } catch (Exception e) {
                        // ignored
                    }
                }
            } else {
                event = findByETag(eTag);
            }

            if (event == null) {
                log.error("Could not find corresponding event...{}/{}", res.getHref(), eTag);
                continue;
            }

            // An empty etag keeps the event's previous one.
            if (!TextUtils.isEmpty(eTag)) {
                log.trace("Etag changed: {}, newetag: {}", event.geteTag(), eTag);
                event.seteTag(eTag);
            }

            log.trace("Setting body to: {}", event.geteTag());
            event.setVevent(body);
        }

        return null;

    }

    private CalDavEvent findByHref(final String href) {
        String urlEncodedHref = href.replace("@", "%40");
        for (Iterator<CalDavEvent> iterator = events.iterator(); iterator.hasNext(); ) {
            CalDavEvent event = iterator.next();
            // Substring match in list order, first hit wins: ev1.ics matches a stored relative
            // href /cal/ev1.ics, and the %40 form also finds stored hrefs in which @ was encoded.
            if (event.getRelativeHref().contains(href) ||
                    event.getRelativeHref().contains(urlEncodedHref)) {
                return event;
            }
        }

        return null;
    }

    private CalDavEvent findByETag(final String eTag) {
        for (Iterator<CalDavEvent> iterator = events.iterator(); iterator.hasNext(); ) {
            CalDavEvent event = iterator.next();
            // Exact etag comparison; the first event in list order that matches is returned.
            if (event.geteTag().equals(eTag)) {
                return event;
            }
        }

        return null;
    }

}

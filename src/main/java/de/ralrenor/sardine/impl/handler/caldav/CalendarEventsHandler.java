/*
 * Turns a calendar's multistatus listing into event stubs plus the response's sync token, returned
 * together as a Pair. Each response that has an href and is not the collection itself becomes a
 * CalDavEvent. It carries its etag, or is marked deleted when the response has no propstat or
 * reports not-found. Responses that have a propstat but no etag are dropped. Relative and absolute
 * hrefs are set from the calendar's full URL.
 */
package de.ralrenor.sardine.impl.handler.caldav;

import android.text.TextUtils;
import android.util.Pair;

import de.ralrenor.sardine.impl.handler.caldav.parse.MultiStatus;
import de.ralrenor.sardine.impl.handler.caldav.parse.Prop;
import de.ralrenor.sardine.impl.handler.caldav.parse.PropStat;
import de.ralrenor.sardine.impl.handler.caldav.parse.Response2;
import de.ralrenor.sardine.model.caldav.CalDavCalendar;
import de.ralrenor.sardine.model.caldav.CalDavEvent;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import tk.beldavio.android.deprecatedutils.util.UriUtils;

public class CalendarEventsHandler extends AbstractMultistatusHandler {

    private CalDavCalendar calendar;

    @Override
    public Object handle(MultiStatus multistatus) {
        return collectEvents(multistatus);
    }

    public CalendarEventsHandler(final CalDavCalendar calendar) {
        super();
        this.calendar = calendar;
    }

    public Pair<List<CalDavEvent>, String> collectEvents(final MultiStatus multistatus) {
        final URI baseUri = UriUtils.createUri(calendar.getFullUrl());
        // Encoding '@' as %40 on both sides lets a literal and a percent-encoded href compare
        // equal, e.g. /cal/a@b/ and /cal/a%40b/.
        final String baseFullUrl = calendar.getFullUrl().replace("@", "%40");
        final List<CalDavEvent> events = new ArrayList<CalDavEvent>();
        final String newSyncToken = multistatus.getSyncToken();
        for (final Response2 res : multistatus.getResponses()) {
            if (TextUtils.isEmpty(res.getHref())) {
                continue;
            }
            final String href = res.getHref().replace("@", "%40");
            // The calendar collection itself is not an event.
            if (calendar.getFullUrl().endsWith(href) || baseFullUrl.endsWith(href)) {
                continue;
            }
            final CalDavEvent event = new CalDavEvent();
            boolean hasEtag = false;
            // Only the first propstat is read; a response with none, or marked not-found, is kept
            // as a deleted event rather than skipped.
            if (!res.getPropStats().isEmpty() && !res.isNotFound()) {
                final PropStat propstat = res.getPropStats().get(0);
                final Prop prop = propstat.getProp();
                final String eTag = prop.getString("getetag");
                if (eTag != null) {
                    event.seteTag(eTag);
                    hasEtag = true;
                }
            } else {
                event.setDeleted();
                hasEtag = true;
            }
            if (!hasEtag) {
                // Skip this entry if it has no etag.
                continue;
            }
            event.setRelativeHref(href);
            // The stored relative href is the %40-encoded form, and the absolute href is that form
            // resolved against the calendar URL.
            event.setAbsoluteHref(UriUtils.resolveUriAscii(baseUri, href));
            events.add(event);
        }
        return new Pair<List<CalDavEvent>, String>(events, newSyncToken);
    }

}

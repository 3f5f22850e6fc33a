/*
 * Converts a multistatus listing of a calendar home set into CalDavCalendar items. For each
 * response, every found propstat is copied onto a fresh item and its privileges are gathered. The
 * item is kept only if it is a calendar collection, has a display name or may be unnamed, supports
 * VEVENT unless unnamed entries are allowed, and is not a calendar-proxy-read or
 * calendar-proxy-write collection. Write access for the kept item comes from CanWritePrivilegeSet.
 */
package de.ralrenor.sardine.impl.handler.caldav;

import android.text.TextUtils;

import de.ralrenor.sardine.impl.handler.caldav.parse.MultiStatus;
import de.ralrenor.sardine.impl.handler.caldav.parse.Prop;
import de.ralrenor.sardine.impl.handler.caldav.parse.PropStat;
import de.ralrenor.sardine.impl.handler.caldav.parse.Response2;
import de.ralrenor.sardine.model.caldav.CalDavCalendar;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.deprecatedutils.util.UriUtils;

public class CalendarListHandler extends AbstractMultistatusHandler {

    private static final Logger log = LoggerFactory.getLogger(CalendarListHandler.class);

    /**
     * When true, nameless calendars get a name from their href and the VEVENT support check is
     * skipped.
     */
    private boolean allowUnnamed;
    private URI baseUri;

    @Override
    public Object handle(final MultiStatus multistatus) {
        return toCalendars(multistatus);
    }

    public CalendarListHandler(final String homeSetUrl,
                               final boolean allowUnnamed) {
        this.baseUri = UriUtils.createUri(homeSetUrl);
        this.allowUnnamed = allowUnnamed;
    }

    public List<CalDavCalendar> toCalendars(MultiStatus multistatus) {
        List<CalDavCalendar> calendarItems = new LinkedList<CalDavCalendar>();
        for (Response2 response2 : multistatus.getResponses()) {
            // Each item is built relative to the home set URL given to the constructor.
            CalDavCalendar item = new CalDavCalendar(baseUri);
            boolean isCalendar = false;
            boolean hasVEvents = false;
            // A fresh privilege set per response, so grants never leak from one calendar to the
            // next.
            CanWritePrivilegeSet writePrivilege = new CanWritePrivilegeSet();
            for (PropStat propStat : response2.getPropStats()) {
                if (propStat.isNotFound() || propStat.getProp() == null) {
                    continue;
                }
                Prop prop = propStat.getProp();
                String transformedColor = prop.getString("calendar-color");
                // Moves the trailing alpha pair of #RRGGBBAA to the front (#AARRGGBB).
                if (transformedColor != null && transformedColor.length() >= 9) {
                    int length = transformedColor.length();
                    // E.g. #11223344 (length 9): the last two characters 44 move to the front,
                    // giving #44112233; a 7-character #112233 is left unchanged.
                    transformedColor = '#' + transformedColor.substring(length - 2, length) + transformedColor.substring(1, length - 2);
                }
                // Each found propstat overwrites these values, nulls included, so when several are
                // present the last one wins.
                item.setCalendarColor(transformedColor);
                item.setDisplayName(prop.getString("displayname"));
                item.setDefaultVTimeZone(prop.getString("calendar-timezone"));
                item.setSyncToken(prop.getString("sync-token"));
                item.setcTag(prop.getString("getctag"));
                item.setUrl(response2.getHref());
                Boolean isCalendarBoolean = prop.hasElement("resourcetype", "calendar");
                // isCalendar reflects the last found propstat, while hasVEvents stays true once
                // any comp entry names VEVENT.
                isCalendar = isCalendarBoolean;
                List<Prop.Element> set = prop.getElements("supported-calendar-component-set", "comp");
                for (Prop.Element e : set) {
                    String name = e.getAttribute("name");
                    if (TextUtils.equals("VEVENT", name)) {
                        hasVEvents = true;
                        break;
                    }
                }
                // Privileges are only ever added, so grants from several propstats of one response
                // accumulate.
                writePrivilege.applyPrivileges(prop);
            }
            if (!isCalendar) {
                log.debug("Did not find resource calendar.");
                continue;
            }
            if (TextUtils.isEmpty(item.getDisplayName())) {
                if (!allowUnnamed) {
                    log.debug("Didn't find displayname skipping calendaritem.");
                    continue;
                }
                // The fallback name is the last path segment: href /cals/work/ yields work; any
                // exception here, such as from a null href, yields Unknown instead.
                try {
                    String uriPath = response2.getHref();
                    if (uriPath.endsWith("/")) {
                        uriPath = uriPath.substring(0, uriPath.length() - 1);
                    }
                    item.setDisplayName(uriPath.substring(uriPath.lastIndexOf("/") + 1));
                } catch (Exception e) {
                    item.setDisplayName("Unknown");
                }
            }
            // With allowUnnamed true, calendars without a VEVENT component are kept too.
            if (!allowUnnamed && !hasVEvents) {
                log.debug("No vevent support");
                continue;
            }
            if (item.getFullUrl().endsWith("calendar-proxy-read/")
                    || item.getFullUrl().endsWith("calendar-proxy-write/")) {
                continue;
            }
            item.setCanWrite(writePrivilege.canWrite());
            calendarItems.add(item);
        }
        return calendarItems;
    }
}

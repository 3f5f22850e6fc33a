/*
 * Parses one response element of a multistatus reply: its href text, its own status line, and a
 * PropStat for each propstat child in the order they appear. Other children are skipped whole.
 */
package de.ralrenor.sardine.impl.handler.caldav.parse;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Response2 extends BaseParser {

    /**
     * HTTP Status codes
     */
    private String status;
    private String href;
    /**
     * One entry per propstat child; stays empty when the response carries only a status.
     */
    private List<PropStat> propStats = new ArrayList<PropStat>();

    public Response2(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "response");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("href")) {
                parser.require(XmlPullParser.START_TAG, null, "href");
                href = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, "href");
            } else if (name.equals("propstat")) {
                propStats.add(new PropStat(parser));
            } else if (name.equals("status")) {
                parser.require(XmlPullParser.START_TAG, null, "status");
                status = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, "status");
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Looks only at the response-level status, not at the status inside any PropStat; "HTTP/1.1
     * 404 Not Found" gives true, a missing status false.
     */
    public boolean isNotFound() {
        return TextUtils.isEmpty(status) ? false : status.contains("404");
    }

    public List<PropStat> getPropStats() {
        return propStats;
    }

    public String getHref() {
        return href;
    }
}

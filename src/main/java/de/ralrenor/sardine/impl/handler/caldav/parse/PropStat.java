/*
 * Parses one propstat element, keeping its status line text and the Prop parsed from its prop
 * child; other children are skipped.
 */
package de.ralrenor.sardine.impl.handler.caldav.parse;

import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PropStat extends BaseParser {
    /**
     * HTTP Status codes
     */
    private String status;
    private Prop prop;

    public PropStat(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "propstat");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("status")) {
                // readText leaves the parser on the closing status tag both when the tag has text
                // and when it is empty, which the second require checks.
                parser.require(XmlPullParser.START_TAG, null, "status");
                status = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, "status");
            } else if (name.equals("prop")) {
                prop = new Prop(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    public Prop getProp() {
        return prop;
    }

    /**
     * Matches the substring "404" anywhere in the status, so "HTTP/1.1 404 Not Found" gives true;
     * a null or empty status gives false.
     */
    public boolean isNotFound() {
        return !TextUtils.isEmpty(status) ? status.contains("404") : false;
    }
}

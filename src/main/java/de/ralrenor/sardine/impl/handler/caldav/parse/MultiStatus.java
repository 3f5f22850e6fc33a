/*
 * Parses a WebDAV multistatus element into a list of Response2 objects, one per response child in
 * document order, plus the sync-token text if one is present. Any other child is skipped whole.
 */
package de.ralrenor.sardine.impl.handler.caldav.parse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MultiStatus extends BaseParser{
    private List<Response2> responses = new ArrayList<Response2>();
    private String syncToken;

    public MultiStatus(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "multistatus");
        // Each child parser returns with the parser on its own end tag, so next() moves past it;
        // the loop ends at the closing multistatus tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the response tag
            switch (name) {
                case "response":
                    responses.add(new Response2(parser));
                    break;
                case "sync-token":
                    syncToken = readText(parser);
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }
    }

    public List<Response2> getResponses() {
        return responses;
    }

    public String getSyncToken() {
        return syncToken;
    }
}

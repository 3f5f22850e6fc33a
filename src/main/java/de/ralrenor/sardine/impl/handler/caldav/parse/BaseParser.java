package de.ralrenor.sardine.impl.handler.caldav.parse;

import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseParser {
    /**
     * Skips all elements until the current tag is closed.
     *
     * @param parser
     *            The {@link XmlPullParser} instance.
     * @throws XmlPullParserException
     *             if parsing the document fails on a XML level.
     * @throws IOException
     *             if an I/O error occurs reading the XML document.
     */
    void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Must start on a start tag. The depth counts that tag, so the parser ends on its matching
        // end tag and the caller's next() moves past the whole element.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Skips whitespace and or return characters
     * @param parser
     *            The {@link XmlPullParser} instance.
     * @throws XmlPullParserException
     *             if parsing the document fails on a XML level.
     * @throws IOException
     *             if an I/O error occurs reading the XML document.
     */
    public void skipWhitespace(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Advances past whitespace-only text events. It does not move when the current event is
        // not text, so it can be called on any event.
        while (true) {
            if (parser.getEventType() != XmlPullParser.TEXT || !parser.isWhitespace()) {
                break;
            }
            String s = parser.getText();
            if (s == null || !TextUtils.isEmpty(s.trim().replace("\n", "").replace("\r", ""))) {
                break;
            }
            parser.next();
        }
    }

    /**
     * Reads the text contained in the current element.
     *
     * @param parser
     *            The {@link XmlPullParser} instance.
     * @return The text contained in the element, or an empty string if there is none.
     * @throws XmlPullParserException
     *             if parsing the document fails on a XML level.
     * @throws IOException
     *             if an I/O error occurs reading the XML document.
     */
    String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Expects the parser on a start tag. An empty element returns "" with the parser already
        // on its end tag; otherwise nextTag moves from the text to the end tag. If a child element
        // follows instead, the parser is left on that child's start tag.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
}

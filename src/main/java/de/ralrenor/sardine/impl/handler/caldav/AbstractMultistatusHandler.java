/*
 * Parses a WebDAV multistatus XML body into a typed result for the handlers in this package. parse
 * builds a namespace-aware pull parser on the stream, moves it to the root element, wraps it in a
 * MultiStatus and passes that to handle, which subclasses override; the base handle returns null.
 * Parse failures surface as InvalidResponseException, the stream is closed on every path, and the
 * elapsed milliseconds are logged last, even on failure.
 */
package de.ralrenor.sardine.impl.handler.caldav;

import android.util.Xml;

import de.ralrenor.sardine.impl.handler.ParsingHandler;
import de.ralrenor.sardine.impl.handler.caldav.parse.MultiStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class AbstractMultistatusHandler<E> extends ParsingHandler<E> {

    protected final static Logger log = LoggerFactory.getLogger("de.ralrenor.sardine.impl.handler.AbstractMultistatusHandler");

    @Override
    protected final E parse(InputStream data) throws IOException {
        final long start = System.currentTimeMillis();
        try {
            try {
                final XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);

                // A null encoding makes the pull parser work out the charset from the stream and
                // its XML declaration.
                parser.setInput(data, null);
                // Skips the prolog and whitespace so the parser sits on the root start tag when
                // MultiStatus receives it.
                parser.nextTag();

                return handle(new MultiStatus(parser));
            } catch (XmlPullParserException e) {
                throw new InvalidResponseException(e);
            } catch (IOException e) {
                // IOExceptions, including a FileNotFoundException thrown by handle, pass through
                // unwrapped.
                throw e;
            } catch (Exception e) {
                throw new InvalidResponseException(e);
            } finally {
                data.close();
            }
        } finally {
            log.debug("Parsing in: {} took: {}", this.getClass().getSimpleName(), (System.currentTimeMillis() - start));
        }
    }

    /**
     * @return Custom parsed data.
     * @throws FileNotFoundException The resource does not exist
     */
    public E handle(MultiStatus multistatus) throws FileNotFoundException {
        return null;
    }
}

/*
 * Wraps one Resource and opens byte streams to it, reading from the resource's URL when it has one
 * and otherwise through the Android content resolver by its URI. Subclasses override
 * createInputStream and createOutputStream to support other sources. getInputStream and
 * getOutputStream2 add gzip wrapping when compressed is set. The last opened input and output
 * streams are kept in fields so that close releases them; each open replaces the field, so close
 * reaches only the most recent pair. Subclasses also report whether content exists and whether the
 * target can be written, delete it, and supply a FileNode for a browsing dialog.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.FileNode;

/**
 * Handles {@link InputStream}s and can be subclassed in order to support new
 * Streamsources.
 */
public abstract class BasicConnectionHandle<E extends FileNode<E>> implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(BasicConnectionHandle.class.getCanonicalName());
    /**
     * Last raw stream returned by openConnectionStream, never the gzip wrapper; close releases it.
     */
    private InputStream inputStream;
    /**
     * Last stream built by getOutputStream2, including the gzip wrapper when compressed is set;
     * close releases it.
     */
    private OutputStream outputStream;
    private Resource resource;
    /**
     * When true, streams are gzip-wrapped on read and on write; false until setCompressed changes
     * it.
     */
    private boolean compressed = false;

    public abstract boolean hasContent(Context context);

    public abstract boolean isWritable(Context context) throws IOException, URISyntaxException;

    public abstract boolean delete2(Context context) throws UnsupportedEncodingException, URISyntaxException, SSLException;

    public abstract FileNode<E> createDialog(Context context);

    /**
     * Wraps any throwable in an IOException. On Gingerbread and later the throwable becomes the
     * cause. On older platforms only its message is kept, and a null message becomes an empty
     * string.
     */
    @SuppressLint("NewApi")
    public static IOException toIOException(Throwable e) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return new IOException(e);
        } else {
            return new IOException(e.getMessage() == null ? "" : e.getMessage());
        }
    }

    /**
     * Creates a new BasicConnectionHandle.
     */
    public BasicConnectionHandle(Resource resource) {
        LOG.debug("Creating connection handle [{}] to: {}", getClass().getSimpleName(), resource);

        this.resource = resource;
    }

    /**
     * @param resource the resource to set
     */
    public void setResource(Resource resource) {
        this.resource = resource;
    }

    /**
     * @param compressed the compressed to set
     */
    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    /**
     * The URL wins when one is set, so a resource with both a URL and a URI is read from the URL.
     * A null from the content resolver is turned into FileNotFoundException by
     * openConnectionStream.
     */
    protected InputStream createInputStream(Context context) throws IOException {
        return resource.getUrl() != null ? resource.getUrl().openStream() : context.getContentResolver().openInputStream(
                resource.getUri());
    }

    /**
     * Uses the same URL-first choice as createInputStream; for a URL it takes the output stream of
     * a freshly opened URLConnection.
     */
    protected OutputStream createOutputStream(Context context) throws IOException {
        return resource.getUrl() != null ? resource.getUrl().openConnection().getOutputStream() : context
                .getContentResolver().openOutputStream(resource.getUri());
    }

    /**
     * Opens an {@link InputStream} via {@link #openConnectionStream(Context)}
     * and decompresses it when needed.
     *
     * @return the inputStream.
     *
     * @throws IOException
     */
    public InputStream getInputStream(Context context) throws IOException {
        InputStream sourceStream = openConnectionStream(context);

        // GZIPInputStream reads the gzip header as soon as it is built, so a stream that is not
        // gzip data fails here rather than on the first read.
        if (compressed) {
            return new GZIPInputStream(sourceStream);
        } else {
            return sourceStream;
        }
    }

    /**
     * Opens the raw stream, never decompressed, and records it so that close can release it.
     */
    public InputStream openConnectionStream(Context context) throws IOException {
        LOG.debug("Openning connection [{}] to: {}", getClass().getSimpleName(), resource);

        this.inputStream = createInputStream(context);

        // Callers therefore get either a non-null stream or an exception.
        if (inputStream == null) {
            throw new FileNotFoundException();
        }
        return inputStream;
    }

    /**
     * Called after a transfer to finish protocol-level work; it does nothing by default.
     */
    public void completePending() throws Exception {
    }

    /**
     * Creates an {@link OutputStream} that will deliver data. It also provides
     * data compression when needed.
     */
    public final OutputStream getOutputStream2(Context context) throws IOException {
        LOG.debug("Openning connection [{}] to: {}", getClass().getSimpleName(), resource);

        outputStream = createOutputStream(context);

        // The field is replaced by the wrapper, so close goes through GZIPOutputStream, which
        // writes the gzip trailer before closing the underlying stream.
        if (compressed) {
            outputStream = new GZIPOutputStream(outputStream);
        }
        return outputStream;
    }

    /**
     * Returns a String representation of the encoded resource location.
     *
     * @return
     *
     * @throws java.net.URISyntaxException
     */
    protected String getUrlString() throws URISyntaxException {
        URL url = resource.getUrl();
        String urlString;

        // Without a URL the URI's string form is returned unchanged.
        if (url == null) {
            urlString = resource.getUri().toString();
        } else {
            // The multi-argument URI constructor quotes characters that are illegal in each
            // component, and toASCIIString then escapes non-ASCII ones. For example, a space in
            // the path becomes %20.
            try {
                urlString = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
                        url.getQuery(), url.getRef()).toASCIIString();
            } catch (URISyntaxException e) {
                // The failure is logged together with the URL and then rethrown unchanged.
                LOG.error("Url conversion failed on :" + url, e);
                throw e;
            }
        }
        return urlString;
    }

    /**
     * Closes this connection.
     */
    @Override
    public void close() {
        LOG.debug("Closing connection [{}] to: {}", getClass().getSimpleName(), resource);

        // Closes the input stream first, then the output stream. Streams opened earlier and since
        // replaced in these fields are not closed here.
        IoUtils.close(inputStream);
        IoUtils.close(outputStream);
    }

    public Resource getResource() {
        return resource;
    }
}

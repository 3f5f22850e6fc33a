/*
 * Request body that reads an InputStream fully into memory on its first write, then replays the
 * saved bytes on every later write, so the same body can be sent more than once.
 */
package de.ralrenor.sardine.impl.body;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import tk.beldavio.android.utils.IoUtils;

public class StreamRequestBody extends RequestBody {

    private MediaType mediaType;
    private InputStream stream;
    private ByteArrayOutputStream cache;
    private byte[] content;

    public StreamRequestBody(MediaType mediaType, InputStream stream) {
        this.mediaType = mediaType;
        this.stream = stream;
    }

    @Override
    public MediaType contentType() {
        return this.mediaType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {

        // cache stream on first push to ensure that it can be sent multiple times
        if (content == null && cache == null) {
            cache = new ByteArrayOutputStream();
        }
        try {
            if (content != null) {
                sink.write(content);
            } else {
                final byte[] buffer = new byte[1024];
                int len;
                // Copies in 1 KB chunks until read returns 0 or -1.
                while ( (len = stream.read(buffer)) > 0) {
                    cache.write(buffer, 0, len);
                }
                content = cache.toByteArray();
                sink.write(content);
            }
        } finally {
            // The source stream is closed after the first write whether or not reading succeeded,
            // so later writes rely only on content.
            IoUtils.closeQuietly(stream);
            if (cache != null) {
                IoUtils.closeQuietly(cache);
                cache = null;
            }
        }
    }

    @Override
    public long contentLength() throws IOException {
        // The base class reports an unknown length of -1, so OkHttp sends the body without a fixed
        // Content-Length.
        return super.contentLength();
    }
}

/*
 * Wraps an output stream that belongs to a socket and passes writes straight through. Closing it
 * closes the stream first and then the socket.
 */
package org.apache.commons.net.a;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Output stream that also closes its socket when it is closed.
 */
public class d extends FilterOutputStream {
    private final Socket a;

    public d(Socket socket, OutputStream stream) {
        super(stream);
        this.a = socket;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Goes directly to the wrapped stream instead of through FilterOutputStream's byte-by-byte
        // loop.
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        super.close();
        a.close();
    }
}

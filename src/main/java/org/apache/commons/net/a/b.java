package org.apache.commons.net.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;

/**
 * Input stream that turns CR LF into the platform line separator.
 */
public final class b extends PushbackInputStream {

    static final String b = System.getProperty("line.separator");
    /**
     * When the platform separator already is CR LF, every read passes straight through without
     * rewriting.
     */
    static final boolean a = b.equals("\r\n");
    static final byte[] c;

    static {
        try {
            c = b.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Broken JVM - cannot find US-ASCII charset!", e);
        }
    }

    private int d = 0;

    public b(InputStream in) {
        // The pushback buffer must hold the whole separator, which a() pushes back in one unread
        // call.
        super(in, c.length + 1);
    }

    /**
     * Reads one byte, replacing CR LF with the platform line separator.
     *
     * @return next character
     * @throws java.io.IOException if something went wrong in underlying stream
     */
    private int a() throws IOException {
        int ch = super.read();
        if (ch == '\r') {
            int ch2 = super.read();
            if (ch2 == '\n') {
                // The separator is pushed back and then read out byte by byte. The extra source
                // byte consumed (the LF) is charged to the read(buf) budget d.
                unread(c);
                --d;
                ch = super.read();
            } else {
                // A lone CR is kept as is; the byte after it is pushed back unless end of stream
                // was reached.
                if (ch2 != -1) {
                    unread(ch2);
                }
            }
        }

        return ch;
    }

    @Override
    public int read() throws IOException {
        if (a) {
            return super.read();
        } else {
            return a();
        }
    }

    @Override
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        if (a) {
            return super.read(buf, off, len);
        }

        if (len < 1) {
            return 0;
        }

        // The budget d is len capped at available(), but never below one byte. Example: len 100
        // with 10 available copies at most 10 bytes.
        final int posInputBuffer = available();
        this.d = len > posInputBuffer ? posInputBuffer : len;
        if (this.d < 1) {
            // read at least one byte
            this.d = 1;
        }

        int ch = a();
        if (ch == -1) {
            return -1;
        } else {
            int offset = off;
            // The loop stops when the budget is used up or the stream ends, so a non-negative
            // result is at least 1.
            for (; ; ) {
                buf[offset++] = (byte) ch;
                --this.d;
                if (this.d <= 0) {
                    break;
                }
                ch = a();
                if (ch == -1) {
                    break;
                }
            }

            return (offset - off);
        }
    }

    /**
     * Return number of bytes available in the underlying stream, plus any byte
     * pushed back (which may be prefetched and normalized).
     *
     * @return number of bytes available in underlying stream
     * @throws java.io.IOException if the stream has been closed
     */
    @Override
    public int available() throws IOException {
        // This counts bytes still waiting in the pushback buffer (buf.length - pos) plus what the
        // wrapped stream reports.
        if (this.in != null) {
            return (this.buf.length - this.pos) + this.in.available();
        }
        throw new IOException("Stream closed");
    }
}

/*
 * Writes bytes to another stream and puts a CR before any LF that does not directly follow a CR. A
 * lone LF becomes CR LF, while an existing CR LF pair passes through unchanged.
 */
package org.apache.commons.net.a;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that writes every lone LF as CR LF.
 */
public final class e extends FilterOutputStream {

    /**
     * True when the last byte written was CR; this holds across write calls.
     */
    private boolean a = false;

    public e(OutputStream symmetric) {
        super(symmetric);
    }

    @Override
    public synchronized void write(int b) throws IOException {
        switch (b) {
            case '\r':
                this.a = true;
                out.write('\r');
                break;
            case '\n':
                if (!a) {
                    out.write('\r');
                }
            // The LF case falls through to here, so "a\nb" is written as "a\r\nb".
            default:
                a = false;
                out.write(b);
                break;
        }
    }

    @Override
    public synchronized void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

    @Override
    public synchronized void write(byte[] buf, int pos, int len) throws IOException {
        while (len-- > 0) {
            write(buf[pos++]);
        }
    }
}

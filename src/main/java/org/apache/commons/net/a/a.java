/*
 * Splits a character stream into lines that end only at CR LF. A lone CR or a lone LF stays in the
 * returned text.
 */
package org.apache.commons.net.a;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reader whose lines end only at CR LF.
 */
public final class a extends BufferedReader {

    public a(Reader in) {
        super(in);
    }

    @Override
    public String readLine() throws IOException {
        StringBuilder excess = new StringBuilder();
        int ch;
        boolean match = false;
        synchronized (lock) {
            while ((ch = read()) != -1) {
                if(match && ch == '\n') {
                    // The CR was appended but the LF was not, so "ab\r\n" gives "ab".
                    return excess.substring(0, excess.length() - 1);
                } else {
                    match = ch == '\r';
                    excess.append((char) ch);
                }
            }
        }
        String res = excess.toString();
        // At end of stream with nothing buffered, null is returned to mark that no lines remain.
        if (res.length() == 0) {
            res = null;
        }
        return res;
    }
}

/*
 * Stand-in for net.fortuna.ical4j.data.ParserException of the patched iCal4j that the app was built
 * against (never published). It takes the place of ical4j 1.0.7's class, with its constructors and
 * its message ("Error at line N:" and the parser's text), and adds the patched library's members:
 * the parser's text alone, and the lines read last before the error, which
 * StreamingCalendarBuilder records.
 */
package net.fortuna.ical4j.data;

import java.text.MessageFormat;

public class ParserException extends Exception {

    private static final long serialVersionUID = 1L;

    private static final String ERROR_MESSAGE_PATTERN = "Error at line {0}:";

    private final int lineNo;

    private final String msg;

    private String lastLines;

    public ParserException(int lineNo) {
        this.lineNo = lineNo;
        this.msg = null;
    }

    public ParserException(String message, int lineNo) {
        super(MessageFormat.format(ERROR_MESSAGE_PATTERN, lineNo) + message);
        this.lineNo = lineNo;
        this.msg = message;
    }

    public ParserException(String message, int lineNo, Throwable cause) {
        super(MessageFormat.format(ERROR_MESSAGE_PATTERN, lineNo) + message, cause);
        this.lineNo = lineNo;
        this.msg = message;
    }

    public final int getLineNo() {
        return lineNo;
    }

    /**
     * The parser's text without the line prefix.
     */
    public String getMsg() {
        return msg;
    }

    /**
     * The lines read last before the error, as HTML lines; null when the parse recorded none.
     */
    public String getLastLines() {
        return lastLines;
    }

    void setLastLines(String lastLines) {
        this.lastLines = lastLines;
    }
}

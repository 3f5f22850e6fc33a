/*
 * Captures another exception as plain strings: its message rendered by ExceptionToString, its
 * stack trace text and its class name. The printStackTrace overrides print the captured trace
 * instead of this object's own, and ExceptionToString matches on the stored class name.
 */
package tk.beldavio.ical.exceptions;

import android.content.Context;
import android.util.Log;

import java.io.PrintStream;
import java.io.PrintWriter;

public class SerializableException extends Exception {

    private static final long serialVersionUID = 1L;

    private String stackTrace;
    private String className;

    public SerializableException(Exception e, Context context) {
        super(ExceptionToString.getErrorMessage(e, context));
        this.stackTrace = Log.getStackTraceString(e);
        // A NestedRuntimeException with a cause is looked through, so the recorded name is that of
        // the wrapped cause.
        if (e instanceof NestedRuntimeException && e.getCause() != null) {
            this.className = e.getCause().getClass().getName();
        } else {
            this.className = e.getClass().getName();
        }
    }

    @Override
    public void printStackTrace(PrintStream err) {
        err.append(stackTrace);
    }

    @Override
    public void printStackTrace(PrintWriter err) {
        err.append(stackTrace);
    }

    public String getClassName() {
        return className;
    }

    public String getStackTraceString() {
        return stackTrace;
    }
}

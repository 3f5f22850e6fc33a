/*
 * Carries the outcome of handling one item: a parsed object with its ContentValues, a raw
 * href/value pair, or an exception. Custom Java serialization writes the transient ContentValues
 * and exception after the default fields. A caller can set a Context first so that an exception
 * can be wrapped into a SerializableException while it is written.
 */
package tk.beldavio.ical.processor;

import android.content.ContentValues;
import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import tk.beldavio.ical.exceptions.SerializableException;
import tk.beldavio.ical.tools.ContentValuesSerializer;

public class StatusContent<E> implements Serializable {
    private E object;

    /**
     * Transient because it goes through ContentValuesSerializer in writeObject rather than default
     * serialization.
     */
    private transient ContentValues values;
    private transient Exception exception;
    private transient Context context;

    private String rawValue;
    private String href;

    private static final long serialVersionUID = 1L;

    public StatusContent(E object, ContentValues values) {
        this.object = object;
        this.values = values;
    }

    public StatusContent(String href, String rawValue) {
        this.href = href;
        this.rawValue = rawValue;
    }

    public StatusContent(Exception exception) {
        this.exception = exception;
    }


    public Exception getException() {
        return exception;
    }

    public E getObject() {
        return object;
    }

    public ContentValues getValues() {
        return values;
    }

    public String getHref() {
        return href;
    }

    public String getRawValue() {
        return rawValue;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // Must read in the same order writeObject wrote: default fields, then values, then
        // exception.
        values = ContentValuesSerializer.read(in);
        exception = (Exception) in.readObject();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();

        ContentValuesSerializer.write(values, out);

        // Any exception that is not already a SerializableException is wrapped together with the
        // current context before it is written.
        if (exception != null && !(exception instanceof SerializableException) ) {
            out.writeObject(new SerializableException(exception, context));
        } else {
            out.writeObject(exception);
        }

        // The context is dropped once written, so a later write without a new setContext wraps
        // with a null context.
        context = null;
    }
   
}

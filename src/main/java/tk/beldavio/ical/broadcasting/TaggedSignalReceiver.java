/*
 * Parses a broadcast's tag once in handle and stores it for getKey and getValue. The subclass's
 * matches then decides whether the broadcast is wanted.
 */
package tk.beldavio.ical.broadcasting;

import android.content.Intent;
import android.util.Pair;

public abstract class TaggedSignalReceiver extends IntentSignalReader {
    private String key;
    private Object value;

    public final boolean handle(Intent intent) {
        Pair<String, Object> tag = SignalBroadcaster.parseTag(intent);

        // An untagged intent leaves the previous key and value in place.
        if (tag == null)
            return false;

        key = tag.first;
        value = tag.second;

        return matches(tag.first, tag.second);
    }

    protected abstract boolean matches(String key, Object value);

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}

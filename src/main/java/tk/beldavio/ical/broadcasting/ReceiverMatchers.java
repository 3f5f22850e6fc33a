/*
 * Builds anonymous TaggedSignalReceiver filters. Each one decides from the kind and value parsed
 * out of a broadcast's tag whether the receiver wants that broadcast. The id-specific filters also
 * return their own tag from signalExtraKey, so getSignalByKey looks up an extra under that tag.
 */
package tk.beldavio.ical.broadcasting;

import android.text.TextUtils;

public class ReceiverMatchers {
    public static TaggedSignalReceiver matchAnyP() {
        return new TaggedSignalReceiver() {
            @Override
            public boolean matches(String key, Object value) {
                return TextUtils.equals("P", key);
            }
        };
    }

    public static TaggedSignalReceiver matchPById(final long id) {
        return new TaggedSignalReceiver() {
            @Override
            public boolean matches(String key, Object value) {
                // The key test runs first, so the Long cast only happens for P tags, whose value
                // parseTag produces as a Long.
                return TextUtils.equals("P", key) && id == (Long) value;
            }

            @Override
            protected String signalExtraKey() {
                return SignalBroadcaster.tagForP(id);
            }
        };
    }

    public static TaggedSignalReceiver matchAnyS() {
        return new TaggedSignalReceiver() {
            @Override
            public boolean matches(String key, Object value) {
                return TextUtils.equals("S", key);
            }
        };
    }

    public static TaggedSignalReceiver matchSById(final String id) {
        return new TaggedSignalReceiver() {
            @Override
            public boolean matches(String key, Object value) {
                // TextUtils.equals treats two nulls as equal, but parseTag never yields a null
                // value.
                return TextUtils.equals("S", key) && TextUtils.equals(id, (String) value);
            }

            @Override
            protected String signalExtraKey() {
                return SignalBroadcaster.tagForS(id);
            }
        };
    }

    public static TaggedSignalReceiver matchAll() {
        return new TaggedSignalReceiver() {
            @Override
            public boolean matches(String key, Object value) {
                return true;
            }
        };
    }
}

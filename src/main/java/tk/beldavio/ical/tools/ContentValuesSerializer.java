/*
 * Moves ContentValues through Java object streams by writing a plain HashMap copy and rebuilding
 * typed entries on read; a null ContentValues is written and read back as null. read must consume
 * exactly the object that write put at that point in the stream.
 */
package tk.beldavio.ical.tools;

import android.content.ContentValues;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ContentValuesSerializer {
	public static void write(ContentValues values, ObjectOutputStream out) throws IOException {
		HashMap<String, Object> result = null;
		if (values != null) {
			result = new HashMap();
			for (Map.Entry entry : values.valueSet()) {
				result.put((String) entry.getKey(), entry.getValue());
			}
		}
		out.writeObject(result);
	}

	public static ContentValues read(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The cast is unchecked; a stream object that is not a Map fails here with
		// ClassCastException.
		Map<String, Object> map = (Map) in.readObject();
		ContentValues out = null;
		if (map == null) {
			out = null;
		} else {
			out = new ContentValues();
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				Object value = entry.getValue();
				String key = entry.getKey();
				// ContentValues has one put overload per type, so each value is cast to its exact
				// type; values of any other type, and null values, fail every check and their keys
				// are dropped.
				if ((value instanceof Boolean)) {
					out.put(key, (Boolean) value);
				} else if ((value instanceof Byte)) {
					out.put(key, (Byte) value);
				} else if ((value instanceof byte[])) {
					out.put(key, (byte[]) value);
				} else if ((value instanceof Double)) {
					out.put(key, (Double) value);
				} else if ((value instanceof Float)) {
					out.put(key, (Float) value);
				} else if ((value instanceof Integer)) {
					out.put(key, (Integer) value);
				} else if ((value instanceof Long)) {
					out.put(key, (Long) value);
				} else if ((value instanceof Short)) {
					out.put(key, (Short) value);
				} else if ((value instanceof String)) {
					out.put(key, (String) value);
				}
			}
		}
		return out;
	}
}

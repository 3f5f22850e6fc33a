package tk.beldavio.android.deprecatedutils.rest;

import android.net.Uri;

/**
 * A Cache for restrequests
 */
public interface RestCache extends RestCacheReader {
    /**
     * Cache the representation of an entity under the given key
     *
     * @param key    the key
     * @param object the entity
     * @param size   the approximate size
     */
    <E extends JsonDeserializable> void put(Uri key, E object, int size);
}

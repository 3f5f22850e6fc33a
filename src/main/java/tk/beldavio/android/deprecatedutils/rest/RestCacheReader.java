package tk.beldavio.android.deprecatedutils.rest;

import android.net.Uri;

/**
 * Implementations must return null on a miss so that get falls through to execute.
 */
public interface RestCacheReader {
    /**
     * Get an entity from cache.
     *
     * @param uri  the uri, key to the entity
     * @param type the type of the entity
     * @param <E>  the Type of the entity
     * @return the entity itself or null if it cannot be found in this cache
     */
    <E extends JsonDeserializable> E get(Uri uri, Class<E> type);
}

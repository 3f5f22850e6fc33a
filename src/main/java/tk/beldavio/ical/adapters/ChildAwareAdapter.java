/*
 * Base for section adapters whose items may have child items keyed by position, held in a Guava
 * Multimap given at construction. Subclasses compute a per-position hash that is cached here. The
 * cache is reset whenever a new list is set, and no section titles are produced.
 */
package tk.beldavio.ical.adapters;

import android.util.SparseArray;

import java.util.Collection;
import java.util.List;

import tk.beldavio.android.deprecatedutils.views.adapters.SectionIndexAdapter;

public abstract class ChildAwareAdapter<E, F> extends SectionIndexAdapter<E, F> {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.adapters.ChildAwareAdapter");
    private com.google.common.collect.Multimap<Integer, E> childMap;

    public ChildAwareAdapter(com.google.common.collect.Multimap<Integer, E> childMap, int resource, boolean showHeaderOnTop) {
        super(resource, showHeaderOnTop);
        this.childMap = childMap;
    }

    private SparseArray<Integer> hashCache;

    protected boolean hasChildren(Integer position) {
        return this.childMap.containsKey(position);
    }

    protected Collection<E> getChildren(Integer position) {
        return this.childMap.get(position);
    }

    @Override
    public void setItems(List<E> items) {
        // Cached hashes belong to positions in the old list, so they are dropped before the new
        // list is applied.
        this.hashCache = new SparseArray<Integer>();
        super.setItems(items);
    }

    /**
     * Returns the cached hash for the position, computing and storing it on a miss. A computed 0
     * is never stored, so items whose hash is 0 are recomputed on every call.
     */
    protected int getCachedHash(int position, E item) {
        int hash;
        if (hashCache.get(position) != null) {
            hash = hashCache.get(position);
            logger.trace("Got hash from cash: {}/{}", hash, position);
        } else {
            hash = computeHash(item);
            logger.trace("Hash generated: {}/{}", hash, position);

            // A hash of 0 is not cached.
            if (hash != 0) {
                hashCache.put(position, hash);
            }
        }
        return hash;
    }

    abstract protected int computeHash(E item);

    @Override
    protected CharSequence getSectionTitle(E item) {
        return null;
    }
}

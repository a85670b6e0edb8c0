package sun.server.util;

/**
 * An object that can be kept in an LRUCache.
 */
public interface Cacheable {
    /**
     * The size the object takes in the cache.
     */
    public int size();

    /**
     * Asked before the object is dropped from the cache to make room;
     * false keeps it.
     */
    public boolean replaceNotify();

    /**
     * The cache's own handle on the object.
     */
    public Object getContext();

    /**
     * Stores the handle that getContext returns.
     */
    public void setContext(Object context);
}

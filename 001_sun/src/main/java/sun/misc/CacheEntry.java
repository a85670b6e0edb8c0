package sun.misc;

/**
 * An entry in the cache.
 */

public interface CacheEntry extends URLContents
{
  /**
   * Return the number of accesses to this cache entry.
   * Strategy implementations may use this to dispose 
   * entries.
   */
  public int numHits();

  /**
   * Returns the last access time for this cache entry.
   * Strategy implementations may use this to dispose 
   * entries.
   */
  public long lastAccessTime();
}

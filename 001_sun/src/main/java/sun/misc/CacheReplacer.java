package sun.misc;

import java.util.Enumeration;

/**
 * An interface to policies used to choose objects in the cache to dispose.
 * Implement <i>chooseReplacements</i> to implement strategies for replacing 
 * data from cache when it is full and new data needs to be written onto it.
 */

public interface CacheReplacer
{
  /**
   * Choose entries within a cache to replace, based on any criteria.
   * @return a set of entries that are to be disposed
   * to make room in the cache.
   */
  public Enumeration chooseReplacements(DiskCache dc, int n);
}

package sun.misc;

/**
 * Orders cache entries by last access time, least recently used first.
 */

class CompareImpl implements Compare
{

  public int doCompare(Object v1, Object v2) {
    CacheEntryImpl ce1 = (CacheEntryImpl)v1;
    CacheEntryImpl ce2 = (CacheEntryImpl)v2;
    
    // Never returns 0: equal times give -1.
    if (ce1.lastAccessTime()> ce2.lastAccessTime())
      return 1;
    else
      return -1;
  }

}

/*
 * Chooses entries to dispose, least recently accessed first, taking them in sorted order until
 * their summed content lengths reach the space needed; only entries in the ready state are
 * returned.
 */
package sun.misc;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements the least-recently-used cache replacement strategy.  
 * Entries that have not been used recently are disposed.
 */

public class CacheReplacerImpl implements CacheReplacer
{
  Compare compare = new CompareImpl();

  public Enumeration chooseReplacements(DiskCache dc, int spaceNeeded) {
    int spaceToReturn = 0;
    Vector v = new Vector(30,30);
    CacheEntryImpl ce[] = (CacheEntryImpl [])dc.entries();

    Sort.quicksort(ce, compare);
    for (int i = 0; i < ce.length; i++) {
      if (ce[i].state == CacheEntryImpl.CE_READY)
        v.addElement(ce[i]);
      trace("Element: " + ce[i].getURL().toString() + "latime: " +ce[i].lastAccessTime());
      // Every visited entry counts toward the total, ready or not; needing 100 with lengths 60
      // then 50 stops after the second entry.
      spaceToReturn += ce[i].getContentLength();
      if (spaceToReturn >= spaceNeeded)
        break;
    }

    return v.elements();
  }

  private void trace(String s) {
  }
}

/*
 * Rebuilds an entry's bytes from its disk file stream and length, yielding null whenever reading
 * fails.
 */
package sun.misc;

class RefObject extends Ref {
  int len;
  CacheEntryImpl ce;

  RefObject(CacheEntryImpl ce, int len) {
    this.ce = ce;
    this.len = len;
  }

  public Object reconstitute() {
    try {
      return new CachedBytes(ce.getFileStream(), len);
    } catch (Exception e) {
      return null;
    }
  }
}

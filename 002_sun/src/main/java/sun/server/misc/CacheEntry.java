package sun.server.misc;

import sun.misc.Ref;

/**
 * CacheEntry is the entry stored in the Cache class.
 *
 * @see     Cache
 */
class CacheEntry extends Ref {
    /**
     * The hash is compared before equals so that most mismatches skip the equals call.
     */
    int hash;	// cache the hash code of the key for faster compares
    Object key;
    CacheEntry next;

    /**
     * Returns null, so a referent that has been cleared is not rebuilt and reads as missing.
     */
    public Object reconstitute() {
	return null;
    }
}

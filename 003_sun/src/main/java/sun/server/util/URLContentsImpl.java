package sun.server.util;

import java.net.URL;

import sun.misc.CacheEntryImpl;

/**
 * An entry of this package's DiskCacheImpl: the cache entry of sun.misc, whose data a
 * FileWriter writes to its file on disk and whose small body is also kept in memory. It has
 * no DiskCacheImpl of sun.misc behind it to fetch a lost file again.
 */
public class URLContentsImpl extends CacheEntryImpl {
    /**
     * A new entry, whose data is still to be fetched.
     */
    URLContentsImpl(DiskCacheImpl dc, URL url, String fileOnDisk, int maxRamCacheEntrySize) {
	super(null, url, fileOnDisk, maxRamCacheEntrySize);
    }

    /**
     * An entry whose data is already in its file (read back from the meta file at start).
     */
    URLContentsImpl(DiskCacheImpl dc, URL url, String fileOnDisk, int maxRamCacheEntrySize,
		    int len, String type, long lastModified, long lastAccessTime) {
	super(null, url, fileOnDisk, maxRamCacheEntrySize, len, type, lastModified, lastAccessTime);
    }
}

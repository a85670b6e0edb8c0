package sun.server.util;

import java.io.IOException;
import java.net.URL;

import sun.misc.CacheEntryImpl;
import sun.misc.URLContents;

/**
 * An entry of this package's DiskCacheImpl: the cache entry of sun.misc, whose data a
 * FileWriter writes to its file on disk and whose small body is also kept in memory; a lost
 * file is fetched again through this package's DiskCacheImpl.
 */
public class URLContentsImpl extends CacheEntryImpl {
    /**
     * The cache that owns this entry; fetch goes through it.
     */
    private DiskCacheImpl dc;

    /**
     * A new entry, whose data is still to be fetched.
     */
    URLContentsImpl(DiskCacheImpl dc, URL url, String fileOnDisk, int maxRamCacheEntrySize) {
	super(null, url, fileOnDisk, maxRamCacheEntrySize);
	this.dc = dc;
    }

    /**
     * An entry whose data is already in its file (read back from the meta file at start).
     */
    URLContentsImpl(DiskCacheImpl dc, URL url, String fileOnDisk, int maxRamCacheEntrySize,
		    int len, String type, long lastModified, long lastAccessTime) {
	// The length, type and dates are those of the entry's meta file line.
	super(null, url, fileOnDisk, maxRamCacheEntrySize, len, type, lastModified, lastAccessTime);
	this.dc = dc;
    }

    /**
     * Data is fetched through the owning cache, not from the URL directly.
     */
    protected URLContents fetch(URL url) throws IOException {
	return dc.applicationFetch(url);
    }
}

package sun.server.util;

import java.io.IOException;
import java.net.URL;

import sun.misc.URLContents;

/**
 * An IOException from fetch makes DiskCacheImpl cancel the entry and rethrow it.
 */
public interface FetchContents {

    /**
     * This method is called and expected to return an entry 
     * for the given url
     */
    public abstract URLContents fetch(URL url) 
	throws IOException;
}

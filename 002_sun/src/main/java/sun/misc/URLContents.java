package sun.misc;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

/**
* The URLContents class is meant to be used for storing
* the contents referred by a URL.
*
* This impliments functionality for providing an
* InputStream to the contents.
*
*/

public interface URLContents {
	/** the URL referred to by this objects contents **/
	public URL getURL();
	public InputStream getContents() throws IOException;
	/**
	 * DiskCacheImpl treats a length of 0 or less as uncacheable.
	 */
	public int getContentLength();
	public String getContentType();
	public long getLastModifiedDate();
	public void setResponseCode(int code);
	public void setResponseMessage(String s);
	public int getResponseCode();
	public String getResponseMessage();
	public boolean cacheable();
	/**
	 * Set to false by DiskCacheImpl for contents it will not store on disk.
	 */
	public void setCacheable(boolean b);

	/** be carefull when using this method.  If you set the header
	* without the required attributes (like content-length) then you
	* could confuse a cache.
	*/
	public void setHeaders(Hashtable headers);

	public Hashtable getHeaders();
	public int numHits();
	public long lastAccessTime();
	/**
	 * Called on each successful getReadLockedContents.
	 */
	public void cacheHit();
	/**
	 * Only available entries are saved to metadata and offered for eviction.
	 */
	public boolean available();
};

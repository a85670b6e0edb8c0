package sun.misc;

import java.io.IOException;
import java.net.URL;

/**
* The DiskCache defines a mechanism for writing objects to disk.
*   Each cache can be configured for size and replacement policy.
*
* @see CacheReplacer
*/
public interface DiskCache {
	public void setPath(String path);
	public void setSize(int size);
	public void setReplacementPolicy(CacheReplacer cr);
	/**
	 * The returned entry carries a read reference. Each call must be matched by dropReadLock on
	 * the same entry.
	 */
	public URLContents getReadLockedContents(URL url,FetchContents app) throws IOException;
	public void dropReadLock(URLContents prevEntry);
	public void remove(URL url);
	public URLContents[] entries();
};

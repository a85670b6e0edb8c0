package sun.misc;

import java.io.IOException;
import java.net.URL;

/**
 * A cache of URL contents kept on disk.
 */

public interface DiskCache
{
  /** Set persistent store
   *  Sets the directory for the disk cache.
   * @param path directory where the persistent store is kept.
   *
   */

  public void setPath(String path);  


  /** Set the size of the cache
   */
  public void setSize(int sz);  

  /** Set the strategy to be used to choose entries to dispose
   */
  public void setReplacementPolicy(CacheReplacer pol);
  

  /** Getting the cached data
   * 
   * @param url url of object to be fetched.
   * @param fc a class that implements the fetchdata method
   * If the data could not be fetched through the supplied fetchdata method
   * then the default application fetch is performed.
   */

  public URLContents getReadLockedContents(URL url, FetchContents fc) throws IOException;
  
  /** Dropping the read lock on the cached entry
   *
   */

  public void dropReadLock(URLContents c);


  /** Dispose entry
   *
   */
  public void remove(URL url);

  /** All cache entries
   */

  public CacheEntry[] entries();
}

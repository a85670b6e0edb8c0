package sun.misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

public class CacheEntryImpl extends URLContentsImpl implements
CacheEntry 
{
  public String fileOnDisk;             /* The data file on disk */ 
  public int  refCount;             	 /* Ref count for concurrent reads */
  					
  private int  numHits;          /* Number of accesses of this entry */
  private long lastAccessedTime; /* Time when last accessed */

  private RefObject ref;         /* RAM Cache entry */
  private FileWriter fw;	 /* File writer object */
  private DiskCacheImpl dc;      /* Disk Cache implementation */
  private int maxRamCacheEntrySize;


  /* Possible states of a cache entry */
  public final static int CE_EMPTY		= 0;
  public final static int CE_DATA_BEING_FILLED	= 1;
  public final static int CE_DATA_BEING_FETCHED = 2;
  public final static int CE_READY 		= 3;
  public final static int CE_FWRITE_FAILED 	= 4;

  /* State of the cache entry */	
  public int state; 	

  /**
  * Constructor called when data is being fetched.
  */

  public CacheEntryImpl(DiskCacheImpl dc, URL url, String fName, 
      int maxRamEntrySize) {
    this.dc = dc;	
    this.url = url;
    fileOnDisk = fName;
    maxRamCacheEntrySize = maxRamEntrySize;
    state = CE_EMPTY;
    // The creation time counts as the first access, which places new entries in the
    // least-recently-used order.
    lastAccessedTime = (new Date()).getTime();
  }

  /**
   * Constructor called when data already exists in the 
   * cache. (Usually indicates retrieval from a journal
   * upon startup.)
   */
  public CacheEntryImpl(DiskCacheImpl dc, URL url, String fileName, 
      int maxRamEntrySize, int len, String type, 
      long lastModified, long lat) {

    this.dc = dc;	
    this.url = url;
    fileOnDisk = fileName;
    maxRamCacheEntrySize = maxRamEntrySize;
    lastAccessedTime = lat;

    // generate URL Contents
    setLength(len);
    setType(type);
    setDate(lastModified);
    setInputStream(null);
    setHeaders(null);

    // Store the contents in ram if possible.
    if (len > 0 && maxRamCacheEntrySize > 0 && len < maxRamCacheEntrySize) {
      ref = new RefObject(this, len);
      ref.setThing(null);
    }
    // Entries rebuilt from stored data are taken as complete on disk.
    state = CE_READY;
  }
  public int numHits() {
    return numHits;
  }

  public long lastAccessTime() {
    return lastAccessedTime;
  }


  public synchronized InputStream getContents() throws IOException {
    CachedBytes cb = null;

    trace("in get Contents");

    // The RAM copy is preferred. If the slot is empty, the file is used.
    if (ref != null) {
      trace("RAM ref present");
      cb = (CachedBytes) ref.get();
      if (cb != null) {	
	return cb.getInputStream();
      }
    }

    // ref is null or the object was gc'ed
    try {

      return getFileStream();	
    } catch (IOException e) {
      URLContents c;
      // Fetching the data has failed.
      // Try a direct anyway !
      c = fetch(url);
      // The fetched data is stored only when cacheable; the file is then read again, which waits
      // for the new writer.
      if (c.cacheable())
	setContents(c);
      return getFileStream();
    } 
  }

  /* Asks the application, through the disk cache, for the data again */
  protected URLContents fetch(URL url) throws IOException {
    return dc.applicationFetch(url);
  }

  /**
   * Only CE_READY opens the file at once. CE_EMPTY and CE_FWRITE_FAILED throw because no writer
   * will finish. Any other state waits for the writer and throws if there is none or it does not
   * succeed.
   */
  InputStream getFileStream() throws IOException {

    trace("no ref copy, using file");
    if (state == CE_READY) 
      return new FileInputStream(fileOnDisk);

    trace("file not ready");
    if (state == CE_EMPTY || state == CE_FWRITE_FAILED) {
      trace("throwing exception since it never will be ready");
      throw new IOException();
    }

    // wait until the file writer thread is done.
    trace("waiting for file to be ready");
    if (fw != null && fw.waitForDone())
      return new FileInputStream(fileOnDisk);
    else 
      throw new IOException();
  }

  /**
   * Metadata is set before the data is read. A small body is read once into memory, and the file
   * writer copies from that copy, so the source stream is never read twice.
   */
  public synchronized void setContents(URLContents c) {
    int len;
    CachedBytes cb;
    trace("in setContents");
    setUrl(c.getURL());
    setLength(c.getContentLength());
    setType(c.getContentType());
    setDate(c.getLastModifiedDate());
    setInputStream(null);
    setHeaders(c.getHeaders());

    len = c.getContentLength();
    trace("len is " + len);

    try {
      if (len > 0 && maxRamCacheEntrySize > 0 && len < maxRamCacheEntrySize) {
	trace("storing ref cache as len is less than maxRam");
	cb = new CachedBytes(c.getContents(), len);
	ref = new RefObject(this, len);
	ref.setThing(cb);
	fw = new FileWriter(this, fileOnDisk, cb.getInputStream());
      } else {
	trace("no ram cache, writing to file");
	fw = new FileWriter(this, fileOnDisk, c.getContents());
      }
      fw.start();
      // The state changes only after the writer starts. notifyAll wakes every thread waiting in
      // mustFetchData.
      state = CE_DATA_BEING_FILLED;
      notifyAll();
    } catch (IOException e) {
      // Even unable to create the file writer
      dataFetchFailed();
    }
  }


  /**
   * Returns true to exactly one caller, which must fetch and then call setContents or
   * dataFetchFailed; the state change makes other callers wait.
   */
  public synchronized boolean mustFetchData() {
    boolean b = false;
    if (state == CE_EMPTY) {
      trace("setting must fetch to true");
      state = CE_DATA_BEING_FETCHED;
      return true;
    }

    if (state == CE_FWRITE_FAILED) {
      trace("Write failed/in-memory copy is still valid");
      // After a failed write, a fetch is needed only if there is no RAM copy.
      if (ref == null) 
	return true;
      else 
	return false;
    }

    try {
      /* Someone else is getting the data
       * wait for that to finish and 
       * check again.
       */
      while (state == CE_DATA_BEING_FETCHED) {
	trace("waiting for data to be fetched");
	wait();
      }
    } catch (Exception e) {}

    // A failed fetch returns the state to CE_EMPTY, so a woken waiter takes over the fetch.
    if (state == CE_EMPTY) {
      trace("data fetch failed, setting must fetch to true");
      state = CE_DATA_BEING_FETCHED;
      b = true;
    }

    return b;
  }

  public synchronized void dataFetchFailed() {
    trace("data fetch failed");
    state = CE_EMPTY;
    notify();
  }

  public synchronized void dataWriteFailed() {
    trace("data write failed");
    // A failed write still leaves any RAM copy usable.
    if (ref != null) {
      state = CE_FWRITE_FAILED;
    } else {
      state = CE_EMPTY;
    }
    notify();
  }

  public boolean available() {
    return state == CE_READY;
  }

  public void ready() {
    trace("data ready");
    state = CE_READY;
  }

  public void cacheHit() {
    // These values drive the replacement order.
    numHits++;
    lastAccessedTime = (new Date()).getTime();
  }

  public synchronized void deleteCachedFile() throws IOException {
    trace("deleting cached file");
    // Without a writer, a reader in a state other than CE_READY gets an IOException instead of
    // waiting.
    fw = null;
    File f = new File(fileOnDisk);
    if (f.exists()) 
      f.delete();  
  }

  private void trace(String s) {}
}

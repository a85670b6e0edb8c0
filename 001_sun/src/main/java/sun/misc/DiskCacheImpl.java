package sun.misc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import sun.server.misc.ExProperties;

// The disk part of the cache

public class DiskCacheImpl implements DiskCache {
  private String path;
  private int size;
  private CacheReplacer replacer;
  private int maxRamCacheEntrySize;
  private int maxDiskCacheEntrySize;
  private String metaFile;
  private String mapperFile;
  /**
   * Bytes still free out of size; reserved by checkSpace and returned by giveBack.
   */
  private int availableSpace;

  private static final String META_FILE   = "metaFile";
  /**
   * Lower bound for one reclaim pass: 3 * 50 * 1024 = 153600 bytes, so small misses do not trigger
   * eviction every time.
   */
  private static final int NUM_BYTES_TO_FREE = 3 * 50 * 1024;
  private Hashtable urlMapper = new Hashtable();

  private ExProperties fileMapper = new ExProperties();
  private FetchContents fc;

  public DiskCacheImpl(String path, int size, 
		       CacheReplacer replacer, int maxRamCacheEntrySize,
		       int maxDiskCacheEntrySize) {
    p("path:"+path+"size"+size);
    // no trailing separator, so that fileMapper's keys are the names flushDeadWood looks up
    this.setPath(new File(path).getPath());
    this.setSize(size);
    this.setReplacementPolicy(replacer);
    this.setMaxRamCacheEntrySize(maxRamCacheEntrySize);
    this.setMaxDiskCacheEntrySize(maxDiskCacheEntrySize);
    (new File(path)).mkdirs();
    // Appends a separator only when the path lacks one, so "/c" and "/c/" both give the meta file
    // directly under the directory.
    if (!path.endsWith("/") && !path.endsWith("\\")) {
      this.metaFile = path+File.separatorChar+META_FILE;
    } else {
      this.metaFile = path+META_FILE;
    }
    
    // Entries reloaded from the meta file reserve space and fill fileMapper; flushDeadWood below
    // needs that mapping to tell kept files from stray ones, so this must run first.
    synchronized (urlMapper) {
      try {
	reincarnate();
      } catch (IOException e) {
	p("exception "+e.getMessage()+" for "+metaFile);
      }
    }
    // clean up the stuff on disk
    this.flushDeadWood(new File(path));
    // start the meta data writer
    new MetaWriter(this).start();
  }

  public void setPath(String path) {
	  this.path = path;
  }

  public void setSize(int size) {
	  this.size = size;
	  this.availableSpace = size;
  }

  public void setReplacementPolicy(CacheReplacer replacer) {
	  this.replacer = replacer;
  }

  public void setMaxRamCacheEntrySize(int maxRamCacheEntrySize) {
	  this.maxRamCacheEntrySize = maxRamCacheEntrySize;
  }

  public void setMaxDiskCacheEntrySize(int maxDiskCacheEntrySize) {
	  this.maxDiskCacheEntrySize = maxDiskCacheEntrySize;
  }

  /**
   * Returns the entry read locked; the caller must pass it to dropReadLock when done. If the entry
   * is new, the FetchContents is called and its result is stored. An uncacheable result is
   * returned as is and holds no lock.
   */
  public URLContents getReadLockedContents(URL url, FetchContents fc) 
                                                          throws IOException {
    URLContents urlc = null;
    int len = 0;
    // kept on the instance for an entry's fetch of a lost file; this lookup fetches with its own
    this.fc = fc;
    p("in get - locking urlMapper");
    CacheEntryImpl ce;
    synchronized (urlMapper) {
      ce = (CacheEntryImpl) urlMapper.get(url);
      if (ce == null) {
	p("creating new entry");
	ce = createEntry(url);
      }
      // must lock fist so that ref count is bumped (read lock)
      getReadLock(ce);
    }
    // wait for read lock to be available for the entry
    p("unlocking urlMapper - waiting in mustFetch");

    boolean mustFetch = ce.mustFetchData();

    p("mustFetch is "+ mustFetch);
    if (mustFetch == true) {
      // this entry is being created for this url ...	
      try {
	urlc = applicationFetch(url, fc); 
	if (!urlc.cacheable()) {
	  // the application fetch has told us it should not be
	  // cached so we cancel any effects (change the state and
	  // set data stream to fetch fail)
	  p("No content length - not caching "+url);
	  cancel(ce);
	  return urlc;
	}
	p("Storing contents in cache ....");
	// store the contents using our disk format
	ce.setContents(urlc);
	p("Stored it");
      }  catch (IOException e) {
	// cancel the effects of creating an entry
	p("application fetch failed, cancelling "+url);
	// change the state from being fetched
	cancel(ce);
	// rethrow and pass the exception higher
	throw e;
      }
    } 
    ce.cacheHit();
    // count the hit of this object and return 
    return ce;
  }

  /**
   * Only CacheEntryImpl values are counted; anything else, such as an uncacheable fetch result, is
   * ignored. When the count reaches zero, a thread waiting in waitForNoReaders is woken.
   */
  public void dropReadLock(URLContents urlc) {
    synchronized (urlMapper) {
      if (urlc instanceof CacheEntryImpl) {
	CacheEntryImpl ce = (CacheEntryImpl) urlc;
	p("dropping read lock for "+ce.getURL().toString());
	ce.refCount--;
	if (ce.refCount == 0) {
	  // notify potential writers
	  p("Ref count is zero so notifying");
	  urlMapper.notifyAll();
	}
      }
    }
  }

  /**
   * Blocks until no reader holds the entry. The entry leaves urlMapper first, so no new reader can
   * find it while this waits.
   */
  public void remove(URL url) {
    // try and remove entry from disk - this can not be ATOMIC
    // if entry is not in the hashtable then remove returns NULL
    // and is harmless
    p(" in remove - locking urlMapper");
    synchronized (urlMapper) {
      CacheEntryImpl ce = (CacheEntryImpl) urlMapper.remove(url);
      p("removed from urlMapper");
      if (ce != null) {
	waitForNoReaders(ce); 
	p("deleting cached file "+ce.fileOnDisk);
	try {
	  ce.deleteCachedFile();
	  p("giving back disk space to pool");
	  this.giveBack(ce.getContentLength());
	  p("removing from meta table");
	  fileMapper.remove(ce.fileOnDisk);
	} catch (FileNotFoundException e) {
	  p("File not found???");
	  this.giveBack(ce.getContentLength());
	  fileMapper.remove(ce.fileOnDisk);
	} catch (IOException e) {
	  e.printStackTrace();
	}
      } else {
	p("null entry - returning");
      }
    }
  }

  public CacheEntry[] entries() {
    synchronized (urlMapper) {
      int size = urlMapper.size();
      CacheEntryImpl entries[] = new CacheEntryImpl[size];
      int i = 0;

      // The loop stops at size so a count that differs from the element count cannot overrun the
      // array.
      for (Enumeration e = urlMapper.elements(); 
	   e.hasMoreElements();) {
	CacheEntryImpl ce = (CacheEntryImpl) e.nextElement();
        entries[i++] = ce;
        if (i == size) {
	  break;
        }
      }
      if (i != size) {
	p("Why is i: "+i+" not size: "+size);
      }
      return entries;
    }
  }

  // maps a URL to protocol/host/file

  String URLToFileSimple(URL url) {   
    String protocol = url.getProtocol();
    String host = url.getHost();
    String fn   = url.getFile();
    
    String dirName = protocol+File.separatorChar+host; 
    // Adds a separator unless the file part already starts with one.
    if (fn.indexOf(File.separatorChar) != 0) {
      dirName = dirName+File.separatorChar;
    }
    String fileName = dirName+fn;
    p("returning "+fileName+ " as the disk file");
    
    return fileName;
  }

  // maps a URL to a file under the cache path that is not
  // already used by another URL
  
  String URLToFile(URL url) { 
    String urlString = url.toString();
    String urlHost = url.getHost();
    String file = "index.htm";
    int i = 1;

    if (!urlString.endsWith("/")) {
      // the last path segment names the file
      file = urlString.substring(urlString.lastIndexOf("/")+1,
			     urlString.length()); 
    }
    String parentDir = null;
    int index = urlHost.indexOf(".");
    int rIndex = urlHost.lastIndexOf(".");
    if (index == -1) {
      parentDir = urlHost;
    } else if (index == rIndex) {
      parentDir = urlHost.substring(0, index);
    } else {
      parentDir = urlHost.substring(index+1, rIndex);
    }
    file = toPathSegment(file);
    parentDir = toPathSegment(parentDir);
    String filename = path+File.separatorChar+parentDir+File.separatorChar+file;
    synchronized (urlMapper) {
      String inMapper = fileMapper.getProperty(filename);
      // append a counter to the name while it is mapped to another URL
      while ((inMapper != null) && !inMapper.equals(urlString)) {
        file = file+(i++);
        filename = path+File.separatorChar+parentDir+File.separatorChar+file;
        inMapper = fileMapper.getProperty(filename);
      }
      fileMapper.put(filename, urlString);
    }
    File rep = new File(filename);
    // if the file exists on disk then the disk has more info 
    // than our meta data - we delete it
    if (rep.exists()) {
      rep.delete();
    }
    p("MAPPER returning "+filename+" for "+urlString);
    return filename;
  }
  
  // turns a name into a single path segment below its directory
  private static String toPathSegment(String name) {
    String s = name.replace('/', '_').replace('\\', '_')
                   .replace(File.separatorChar, '_');
    if (s.length() == 0 || s.equals(".") || s.equals("..")) {
      s = "_" + s;
    }
    return s;
  }

  String getMetaFile() {
    return metaFile;
  }

  Hashtable getMeta() {
    return urlMapper;
  }

  URLContents applicationFetch(URL url) throws IOException {
    return applicationFetch(url, fc);
  }

  URLContents applicationFetch(URL url, FetchContents fc) throws IOException {
    int len = -1;
    try {
      p("calling application fetch");
      URLContents urlc = fc.fetch(url);
      p("application fetch returned");
      len = urlc.getContentLength();
      // Only a positive length below maxDiskCacheEntrySize and below the cache size is cached; an
      // unknown length (-1) or zero marks the result uncacheable, and so does finding no room.
      if (len > 0 && len < maxDiskCacheEntrySize && len < size && urlc.cacheable()) {
	// we want to cache this one
	// we must try and make space here
	p("Storable entry - trying to make space");
	if (!makeSpaceIfNeeded(len)) {
	  urlc.setCacheable(false);
	}
      } else {
	// no point wating time
	urlc.setCacheable(false);
      }
      return urlc;
    } catch (IOException e) {
      throw e;
    }
  }

  private void giveBack(int size) {
    synchronized (urlMapper) {
      this.availableSpace += size;
    }
  }

  private boolean checkSpace(int size) {
    synchronized (urlMapper) {
      // Reserves strictly less than what is free: with 100 bytes left, a 100 byte request fails.
      if (this.availableSpace <= size) {
	p(" no space for storing file");
	return false;
      } else {
	p(" space is available");
	this.availableSpace -= size;
	return true;
      }
    }
  }

  private void getReadLock(CacheEntryImpl ce) {
    synchronized (urlMapper) {
      p("bumping ref count for read lock");
      ce.refCount++;
    }
  }
  
  /**
   * Uses wait, which releases urlMapper so readers can call dropReadLock. An interrupt ends the
   * wait early without rethrowing.
   */
  private void waitForNoReaders(CacheEntryImpl ce) {
    synchronized (urlMapper) {
      // wait for current readers to finish
      try {
	if (ce != null) {
	  p("waiting for ref count to go to 0 for "+ce.getURL());
	  while (ce.refCount > 0) {
	    urlMapper.wait();
	  }
	  p("Wow ref count is zero for "+ce.getURL());
	}
      } catch (Exception e) {
      }
    }
  }

  /**
   * Callers must hold urlMapper; URLToFile reserves the disk name in fileMapper.
   */
  private CacheEntryImpl createEntry(URL url) {
    // this is called from withing a synch block so no need to sync
    String fileName = URLToFile(url);
    CacheEntryImpl ce = new CacheEntryImpl(this, url, fileName,
				 this.maxRamCacheEntrySize);
    p("created new entry and put in urlMapper");
    urlMapper.put(url, ce);
    return ce;
  }

  private void reincarnate() throws IOException {
    ExProperties meta = new ExProperties();
    meta.load(metaFile);
    for (Enumeration e = meta.keys(); e.hasMoreElements(); ) {
      String urlString = (String) e.nextElement();
      // a line with a field missing or not a number is skipped, as one whose file is gone is
      try {
	reincarnate(urlString, meta.getProperty(urlString));
      } catch (NoSuchElementException ex) {
	p("unreadable meta line for "+urlString);
      } catch (NumberFormatException ex) {
	p("unreadable meta line for "+urlString);
      }
    }
  }

  private void reincarnate(String urlString,  String value) {
    p("reincarnating "+urlString+" from "+value);
    // value is fileOnDisk:contentLength:contentType:lastModified:lastAccess
    StringTokenizer st = new StringTokenizer(value, ":");
    String fileOnDisk  = st.nextToken(); 
    int    contentLength = Integer.parseInt(st.nextToken());
    String contentType   = st.nextToken();
    long   lastMod       = Long.parseLong(st.nextToken());
    long   lastAcc       = Long.parseLong(st.nextToken()); 

    File file = new File(fileOnDisk);
    if (!file.exists()) {
      p("REINCARNATE: "+fileOnDisk+" does not exist");
      // it is ok to have this thing in the meta file
      return;
    }
    // as soon as we find out the file is valid, we
    // need to reserve space ...
    if (!checkSpace(contentLength)) {
      // there is no space for this file, so we just delete it
      // and don't load it
      p("Space not available to reincarnate -returning ");
      file.delete();
      return;
    }
    
    // lets fill in the mapper if we have to
    
    String mapped = fileMapper.getProperty(fileOnDisk);
    
    if (mapped == null) {
      // fill in 
      fileMapper.put(fileOnDisk, urlString);
    } else if (!mapped.equals(urlString)) {
      return;
    } 
    
    try {
      // proceed and reinstate the meta data
      URL url            = new URL(urlString); 
      
      // create a CacheEntry in loaded state
      CacheEntryImpl ce  = new CacheEntryImpl(this, url, fileOnDisk,
					this.maxRamCacheEntrySize,
					contentLength, contentType,
					lastMod, lastAcc);
      // try and add it
      urlMapper.put(url, ce);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void p(String s) {
  }

  /**
   * Order matters: the read lock taken in getReadLockedContents is dropped before remove,
   * otherwise remove would wait on this thread's own count forever.
   */
  private void cancel(CacheEntryImpl ce) {
    // note that we do not want to wait for readers here
    // as this entry should have just been created
    // there should be no readers
    ce.dataFetchFailed();
    dropReadLock(ce);
    remove(ce.getURL());
  }

  private boolean reclaim(int size) {
    Enumeration es = null;
    p("in reclaim - calling chooseReplacements");
    // we have to return at least 'size' spots
    es = replacer.chooseReplacements(this, size);
    p("Back from choose replacements"); 
    boolean chosen = es.hasMoreElements();
    while (es.hasMoreElements()) {
      CacheEntryImpl ce = (CacheEntryImpl) es.nextElement();
      p("throwing away "+ ce.getURL()+" lat: "+ce.lastAccessTime());
      p("calling remove");
      remove(ce.getURL());
    }
    return chosen;
  }

  private boolean makeSpaceIfNeeded(int size) {
    // Loops until the reservation succeeds; each pass evicts what the replacer chooses. When it
    // chooses nothing, nothing is reserved and false is returned.
    while (!this.checkSpace(size)) {
      // calculate space needs and call reclaim
      // at least NUM_BYTES_TO_FREE
      int freeSpace = NUM_BYTES_TO_FREE;
      if (size > NUM_BYTES_TO_FREE) {
	freeSpace = size;
      }
      p("freeing "+freeSpace);
      if (!reclaim(freeSpace)) {
	return false;
      }
    }
    return true;
  }

  /**
   * Deletes files and directories with no fileMapper entry, recursing into directories, then
   * removes the directory if it is empty.
   */
  private void flushDeadWood(File f) {
    String files[] = f.list();
    for (int i = 0; i < files.length; i++) {
      if (!files[i].equals(META_FILE) && !files[i].equals(metaFile)) {
	File file = new File(f, files[i]);
	Object hasMapping = fileMapper.get(file.toString());
	if (hasMapping == null) {
	  // a file on disk but not in meta table - delete
	  if (file.isDirectory()) {
	    p(file+" IS A DIR");
	    flushDeadWood(file);
	  } else {
	    p("removing file "+file);
	    file.delete();
	  }
	} 
      }
    }
    // now check if the directory is empty and remove it

    if (f.list().length == 0) {
      p("removing empty dir: "+f);
      f.delete();
    } 
  }
}

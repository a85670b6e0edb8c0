package sun.server.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import sun.misc.CacheReplacer;
import sun.misc.DiskCache;
import sun.misc.FetchContents;
import sun.misc.URLContents;

import sunw.server.util.ExProperties;

/**
 * A Disk Cache implementation
 *
 */ 

public class DiskCacheImpl implements DiskCache {
    private String path;		// base dir for cache (not storage)
    private int    size;
    private CacheReplacer replacer;
    private int    maxRamCacheEntrySize;
    private int    maxDiskCacheEntrySize;
    private String metaFile;		   // name of meta data file
    private String mapperFile; // name of mapper file (not using yet)
    private int    availableSpace;	   // amount of size remaining
    private static final String META_FILE = "metaFile";
    /**
     * Smallest amount asked of the replacer per pass: 150 * 1024 = 153600 bytes.
     */
    private static final int NUM_BYTES_TO_FREE = 150 *  1024;

    /**
     * Picks a disk file name and registers the entry; the shown caller holds the urlMapper lock.
     */
    private URLContentsImpl createEntry(URL url) {
	String disk_file_name = URLToFile(url);
	URLContentsImpl entry = new URLContentsImpl(this, url, 
					      disk_file_name, 
					      maxRamCacheEntrySize);
	p("created new entry and put in urlMapper");
	urlMapper.put(url, entry);
	return entry;
    }
    /**
     * Maps URL to URLContentsImpl. Its monitor also guards the counters, refCount and
     * availableSpace. Threads wait on it until an entry's readers drop to zero.
     */
    private Hashtable urlMapper = new Hashtable();

    /**
     * Maps disk file path to URL string. It keeps two URLs from sharing one file, and
     * flushDeadWood deletes every file whose path is not a key here.
     */
    private ExProperties fileMapper = new ExProperties();

    private FetchContents fc;	// app fetch method obj

    public DiskCacheImpl(String p, int s, CacheReplacer r,
			 int ramCacheEntrySize,
			 int diskCacheEntrySize) {
	p("path:"+p+"size"+s);

	// Fields are set before anything reads them: URLToFile needs path, and reincarnate needs
	// metaFile and availableSpace. The path is kept without a trailing separator, so that
	// fileMapper's keys are the names flushDeadWood looks up.
	setPath(new File(p).getPath());
	setSize(s);
	setReplacementPolicy(r);
	setMaxRamCacheEntrySize(ramCacheEntrySize);
	setMaxDiskCacheEntrySize(diskCacheEntrySize);
	File f = new File(p);
	f.mkdirs();
	// Avoids a doubled separator: with '/' as separator, "/c/" and "/c" both give "/c/metaFile".
	if (p.endsWith("/") || p.endsWith("\\"))
	    metaFile = p+META_FILE;
	else
	    metaFile = p+File.separatorChar+META_FILE;
	// A meta file that cannot be loaded is logged, and the cache starts empty.
	synchronized (urlMapper) {
	    try {
		reincarnate();
	    } catch (IOException ex) {
		p("exception "+ex.getMessage()+" for "+metaFile);
	    }
	}
	// Must run after reincarnate has filled fileMapper; run earlier, it would delete every cached
	// file.
	flushDeadWood(new File(p));
	new MetaWriter(this).start();
    }

    /**
     * Set the path to the document base of the cache
     * directory.
     */
    public void setPath(String p) {
	path = p;
    }

    /**
     * Set size (in bytes) of cache.
     */
    public void setSize(int sizeInBytes) {
	size = sizeInBytes;
	// Resets to the full size, dropping any reservations already counted.
	availableSpace = sizeInBytes;
    }

    /**
     * Set the replacement strategy to be used.
     */
    public void setReplacementPolicy(CacheReplacer cacheReplacer) {
	replacer = cacheReplacer;
    }

    /**
     * Set max size of an entry to keep in RAM - helps 
     * in allocating buffer before-hand
     */
    public void setMaxRamCacheEntrySize(int byteSize) {
	maxRamCacheEntrySize = byteSize;
    }

    /**
     * Set max limits of entries not to be
     * stored in the disk cache
     */
    public void setMaxDiskCacheEntrySize(int byteSize) {
	maxDiskCacheEntrySize = byteSize;
    }

    /**
     * Get a read locked contents.
     * Contents are locked until dropReadLock() is called.
     * Doesn't return until lock on contents is acquired.
     * Can throw an exception if creating a new entry and 
     * can't open the file, etc.
     */
    public URLContents getReadLockedContents(URL url,
	FetchContents ectf) throws IOException {
	URLContentsImpl entry = null;
	boolean fetchNeeded = false;
	int i=0;

	// Kept on the instance for an entry's fetch of a lost file; this lookup fetches with its own.
	fc = ectf;
	p("in get - locking urlMapper");
	synchronized (urlMapper) {
	    numLookups++;
	    entry = (URLContentsImpl)urlMapper.get(url);
	    if (entry == null) 
	    {
		numMisses++;
		p("creating new entry");
		plog("Creating entry # "+urlMapper.size());
		entry = createEntry(url);
	    } 
	    else 
	    {
		numHits++;
	    }

	    if ((numLookups % 50) == 0) {
		plog("STATS: total: "+numLookups+
		    " hits: "+ numHits + " numMisses: "+numMisses);
	    }

	    /**
	     * bump up read ref count and return
	     */
	    entry.refCount++;
	} 
	/**
	 * find out if we need to fetch using the application method
	 */
	p("unlocking urlMapper - waiting in mustFetch");
	plog("unlocking urlMapper - waiting in mustFetch for "+url);
	// Called after releasing urlMapper, since it may wait for another thread's fetch; holding the
	// lock would stall every lookup.
	fetchNeeded = entry.mustFetchData();
	p("mustFetch is "+fetchNeeded);
	plog("Returned from mustFetch for "+url);

	if (fetchNeeded) {
	    URLContents dynamicEntry;
	    try {
		dynamicEntry = applicationFetch(url, ectf); // ask app to get data
		// For an uncacheable result, cancel drops this caller's reference and removes the entry,
		// and the caller gets the fetched contents instead.
		if (!dynamicEntry.cacheable()) {
		    p("No content length - not caching "+url);
		    cancel(entry); // tell other threads to forget this
		    return dynamicEntry;
		} else {
		    p("Storing contents in cache ....");
		    entry.setContents(dynamicEntry);
		    p("Stored it");
		}
	    } catch (IOException ex) {
		p("application fetch failed, cancelling "+url);
		// cancel releases this caller's reference before remove waits for readers, so remove does
		// not wait on this thread.
		cancel(entry); // tells all waiting threads to give up
		throw ex;
	    }	    
	} else {
	    // someone else made the fetch
	}

	entry.cacheHit();
	return entry;
    }

    private int numHits = 0;
    private int numMisses = 0;
    private int numLookups = 0;

    /**
     * Drops Read Lock.
     * Must be called if a contents have been provided by the cache
     * otherwise it will never have its read ref count go to 0.
     */
    public void dropReadLock(URLContents c) {
	// Each get needs exactly one matching call. notifyAll fires only when the count reaches zero,
	// waking the threads in waitForNoReaders. The contents of an uncacheable fetch, which
	// getReadLockedContents hands back unlocked, are no entry and hold no lock.
	if (!(c instanceof URLContentsImpl))
	    return;
	synchronized (urlMapper) {
	    URLContentsImpl f;
	    f = (URLContentsImpl)c;
	    p("dropping read lock for "+f.getURL().toString());
	    f.refCount--; 
	    if (f.refCount == 0) {
		p("Ref count is zero so notifying");
		urlMapper.notifyAll();
	    }
	} 
    }

    public void remove(URL url) {
	URLContentsImpl c;
	
	p(" in remove - locking urlMapper");
	// Removing the entry first makes new lookups create a fresh one. The wait in waitForNoReaders
	// releases urlMapper so readers can drop their locks.
	synchronized(urlMapper) {
	    c = (URLContentsImpl)urlMapper.remove(url);
	    p("removed from urlMapper");
	    if (c != null) {
		waitForNoReaders(c); // wait for readers to finish
		// now remove contents
		p("deleting cached file "+c.fileOnDisk);
		try { 
		    p("removing from meta table");
		    // The name is freed before the file goes, and the space is given back even if the file
		    // is already missing.
		    fileMapper.remove(c.fileOnDisk);
		    c.deleteCachedFile(); 
		    p("giving back disk space to pool");
		    giveBack(c.getContentLength());
		} catch (FileNotFoundException ex) {
		    p("File not found???");
		    // if file isn't there then put back
		    giveBack(c.getContentLength());
						// and take out of file map
		    fileMapper.remove(c.fileOnDisk);
		} catch (IOException ex) {
		    ex.printStackTrace();	// else show trace
		}
	    } else {
		p("null entry - returning");
	    }
	}
    }

    public URLContents[] entries() {
	synchronized(urlMapper) {
	    URLContentsImpl[] entries = new URLContentsImpl[urlMapper.size()];
	    int i = 0;
	    int max = entries.length;
	    Enumeration e = urlMapper.elements();

	    while(e.hasMoreElements()) {
		entries[i++] = (URLContentsImpl)e.nextElement();
		if (i == max)
		    break;
	    }

	    if (i != max) {
		p("Why is i: "+i+" not size: "+max);
	    }

	    return entries;
	}
    }
    
    private void reincarnate() throws IOException {
	ExProperties ep = new ExProperties();
	
	ep.load(metaFile);
	Enumeration urlList = ep.keys();
	while (urlList.hasMoreElements()) {
	    String urlString = (String)urlList.nextElement();
	    String metaVal = ep.getProperty(urlString);
	    // A line with a field missing or not a number is skipped, as one whose file is gone is.
	    try {
		reincarnate(urlString, metaVal);
	    } catch (NoSuchElementException ex) {
		p("unreadable meta line for "+urlString);
	    } catch (NumberFormatException ex) {
		p("unreadable meta line for "+urlString);
	    }
	}
    }

    private void reincarnate(String u, String metaVal) {
	p("reincarnating "+u+" from "+metaVal);
	StringTokenizer st = new StringTokenizer(metaVal, ":");
	// format is diskFile:size:contentType:lastModified:lastAccessTime
	String diskFile;
	int    contentLen;
	String contentType;
	long    lastModified;
	long    lastAccessTime;
	
	// Fewer than five fields, or a size or time that is not a number, throws an unchecked
	// exception, and reincarnate() skips the line.
	diskFile = st.nextToken();
	contentLen = Integer.parseInt(st.nextToken());
	contentType = st.nextToken();
	lastModified = Long.parseLong(st.nextToken());
	lastAccessTime = Long.parseLong(st.nextToken());

	File f = new File(diskFile);
	    
	if (!f.exists()) {
	    p("REINCARNATE: "+diskFile+" does not exist");
	    return;
	}

	// On success checkSpace has already reserved contentLen; otherwise the file is deleted.
	if (!checkSpace(contentLen)) {
	    p("Space not available to reincarnate -returning ");
	    f.delete();
	    return;
	} else {
	    // The first URL to claim a disk file keeps it.
	    String oldURL = fileMapper.getProperty(diskFile);
	    if (oldURL == null)
		fileMapper.put(diskFile, u);
	    else if (!oldURL.equals(u)) 
		// file is used for another url - skip this entry
		return;
	}

	try {
	    URL url = new URL(u);

	    URLContentsImpl uc = new URLContentsImpl(this, url,
					  diskFile, 
					  maxRamCacheEntrySize,
					  contentLen,
					  contentType,
					  lastModified,
					  lastAccessTime);
	    urlMapper.put(url, uc);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }


    /**
     * call the application and tell it to 
     * save information.
     */
    URLContents applicationFetch(URL url) throws IOException {
	return applicationFetch(url, fc);
    }

    URLContents applicationFetch(URL url, FetchContents fc) throws IOException {
	// A length of zero or less, or of maxDiskCacheEntrySize or the cache size or more, is not
	// cached; with a limit of 100000, a length of 100000 is refused. Otherwise space is reserved,
	// evicting entries as needed, and when nothing can be evicted the contents are not cached.
	URLContents dynamicEntry;
    
	try {
	    p("calling application fetch");
	    dynamicEntry = fc.fetch(url); //app fetch
	    p("application fetch returned");

	    int contentLen = dynamicEntry.getContentLength();

	    // if not cacheble do nothing
	    if ((contentLen <= 0) ||
		(contentLen >= maxDiskCacheEntrySize) ||
		(contentLen >= size) ||
		(!dynamicEntry.cacheable())) {
		dynamicEntry.setCacheable(false);
	    } else {
		p("Storable entry - trying to make space");
		if (!makeSpaceIfNeeded(contentLen))
		    dynamicEntry.setCacheable(false);
	    }
	    return dynamicEntry;

	} catch (IOException e) {
	   throw e;
	}
    }

    // gives back n bytes

    private void giveBack(int n) {
	synchronized(urlMapper) {
	    availableSpace += n;
	}
    }

    private boolean checkSpace(int n) {
	synchronized(urlMapper) {
	    // The test is strict: with 100 bytes left, a request for 100 fails. Success reserves n.
	    if (availableSpace <= n) {
		p(" no space for storing file");
		return false;
	    } else {
		p(" space is available");
		availableSpace -= n;
		return true;
	    }
	}
    }

    // waits for read refcount in entry to go to 0

    private void waitForNoReaders(URLContentsImpl f) {
	synchronized (urlMapper) {
	    try {
		if (f != null) {
		    p("waiting for ref count to go to 0 for "+f.getURL());
		    plog("waiting for not readers in "+f.getURL());
		    // wait releases urlMapper so dropReadLock can run. An interrupt ends the wait,
		    // possibly with readers still present.
		    while (f.refCount > 0) {
			urlMapper.wait();
		    }
		    plog("back from wait for no readers in "+f.getURL());
		    p("Wow ref count is zero for "+f.getURL());
		}
	    } catch (Exception ex) { // InterruptedException 
		// not much we can do if some one interrupted
	    }
	}
    }


    /**
     * url to filename mapper - this is hierarchical.
     * The returned name is relative and has the form
     * protocol/host/file.
     */

    String URLToFileSimple(URL url) {
	String proto = url.getProtocol();
	String host = url.getHost();
	String file = url.getFile();
	String fname;

	fname = proto + File.separatorChar + host;

	if (file.indexOf(File.separatorChar) != 0)
	    fname += File.separatorChar;

	fname += file;

	p("returning "+fname +" as the disk file");
	return fname;
    }


    /**
     * url to filename mapper - this is flat.
     * Files are saved under the base directory in one subdirectory
     * named after the host with its first and last labels dropped.
     * For example http://www.sub.example/filename would be 
     * converted to the file name /mybase/sub/filename
     * if the base directory is /mybase.
     */

    String URLToFile(URL url) {
	String s = url.toString();
	String t = "index.htm";
	String host;
	String retval;
	String sub_dirs = null;
	int appendNum = 1;

	// The name is the text after the last '/', including any query; a URL ending in '/' gets
	// "index.htm".
	if (!s.endsWith("/")) // don't append index to files
	    t = s.substring(s.lastIndexOf("/")+1, s.length());
	// A name that is a dot segment or holds a separator would not stay in the host's directory:
	// it is named as a directory is.
	if (t.equals(".") || t.equals("..") || t.indexOf(File.separatorChar) != -1)
	    t = "index.htm";

	host = url.getHost(); 
	int start = host.indexOf(".");
	int end   = host.lastIndexOf(".");
	if (start == -1)
	    sub_dirs = host;
	else if (start == end)
	    sub_dirs = host.substring(0, start);
	else
	    sub_dirs = host.substring(start+1, end);
	// Likewise a host part such as ".." from the host "....": it is named "_".
	if (sub_dirs.equals(".") || sub_dirs.equals("..") || sub_dirs.indexOf(File.separatorChar) != -1)
	    sub_dirs = "_";

	retval = path + File.separatorChar +
	    sub_dirs + File.separatorChar + t;

	// if file has already been mapped to a different
	// url then map it to another file name
	synchronized(urlMapper) {
	    String mapped_url = fileMapper.getProperty(retval);
	    // Suffixes accumulate: a taken "page" becomes "page1", then "page12", then "page123".
	    while (mapped_url != null) {
		if (mapped_url.equals(s))
		    break;
		// already being used by another url
		// make a new name for the disk file
		t += appendNum++;
		retval = path + File.separatorChar +
		    sub_dirs + File.separatorChar + t;
		mapped_url = fileMapper.getProperty(retval);
	    }
	    // Claims the name for this URL before returning; any file already there is deleted below.
	    fileMapper.put(retval, s);
	}

	File f = new File(retval);
	if (f.exists())
	    f.delete();

	p("MAPPER returning "+retval+" for "+url);
	return retval;
    }

    // package methods which are called by 
    // entry and put here to keep within package

    String getMetaFile() {
	return metaFile;
    }

    Hashtable getMeta() {	// call when already synced
	return urlMapper;
    }

    private void cancel(URLContentsImpl f) {
	    // Order matters: waiters learn the fetch failed, this thread's reference is dropped, and
	    // then remove waits for the other readers.
	    f.dataFetchFailed();
        dropReadLock(f); // do explict unlock
	    remove(f.getURL()); // abort fetch
    }

    /**
     * call replacement policy to get the
     * items to remove.
     * enumeration contains ordered items 
     * to remove - each item is a CacheEntry
     * which can be deleted
     */
    private boolean reclaim(int n) {
	Enumeration deleteList;
	p("in reclaim - calling chooseReplacements");
	// The replacer decides what goes. Each chosen entry goes through remove, which waits for its
	// readers.
	deleteList = replacer.chooseReplacements(this, n);
	p("Back from choose replacements");
	boolean chosen = deleteList.hasMoreElements();
	
	while (deleteList.hasMoreElements()) {
	    URLContentsImpl e = (URLContentsImpl)deleteList.nextElement();
	    
	    p("throwing away "+ e.getURL() + " lat: "+e.lastAccessTime());
	    p("calling remove");
	    remove(e.getURL()); // this entry is to be reclaimed
	}
	return chosen;
    }

    /**
     * start deleting oldest entry
     * to make space. If the contents are larger than 150K then
     * free enough to make space for the contents. Otherwise just
     * free a block of 150K since small entries free up a lot of 
     * space.
     */
    private boolean makeSpaceIfNeeded(int contentsSize) {
	int neededAmount;
	// Loops until the reservation succeeds. A 200K entry frees 200K per pass; a 10K entry frees
	// 150K. When the replacer chooses nothing, nothing is reserved and false is returned.
	while(!checkSpace(contentsSize)) {
	    if (contentsSize > NUM_BYTES_TO_FREE)
		neededAmount = contentsSize;
	    else
		// frees up 150K
		neededAmount = NUM_BYTES_TO_FREE;
	    p("freeing "+neededAmount);
	    if (!reclaim(neededAmount))
		return false;
	}
	return true;
    }
    
    /**
     * recursive bottom up routine
     * which removes files that are not
     * in the file mapper and are not the
     * meta file. Directories left empty
     * are removed too, except the base path.
     */
    private void flushDeadWood(File f) {
	String entry[] = f.list();
	int i;
	// fileMapper keys must match new File(f, name).toString() exactly, or live files are deleted.
	// Names equal to META_FILE are kept at every depth.
	for (i = 0; i < entry.length; i++) {
	    if (entry[i].equals(META_FILE) ||
		(entry[i].equals(metaFile))) // skip the save file
		continue;
	    File sub = new File(f, entry[i]);

	    // if not in file mapper then considering
	    // it a dead file and remove it

	    if (fileMapper.get(sub.toString()) == null) {
		    // not in the cache load with directory files
		    if (sub.isDirectory()) {
			p(sub + " IS A DIR");
			flushDeadWood(sub);
		    } else {
			p("removing file "+sub);
			sub.delete();
		    }
		}
	}

	// Empty directories are removed, but never the base path, which is compared as a string.
	if (f.list().length == 0 &&
	    !(f.toString().equals(path))) {
	    p("removing empty dir: "+f);
	    f.delete();
	}
	
    }

    private void p(String s) {
    }

    private void plog(String s) {
    }
}

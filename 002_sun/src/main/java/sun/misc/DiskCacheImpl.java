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
import sun.server.util.TraceLog;

/**
* This is an implementation of the DiskCache interface/
*/

public class DiskCacheImpl implements DiskCache {
	private String path;
	private int size;
	private CacheReplacer replacer;
	private int maxRamCacheEntrySize;
	private int maxDiskCacheEntrySize;
	private String metaFile;
	private String mapperFile;
	private int availableSpace;
	private static final String META_FILE = "metaFile";
	/**
	 * 153600 = 150 * 1024. This is the least amount asked to be freed in one reclaim round.
	 */
	private static final int NUM_BYTES_TO_FREE=153600; //150kb
	/**
	 * Maps URL to entry. Its monitor guards all cache state: availableSpace, reference counts,
	 * fileMapper updates, and the waits for readers.
	 */
	private Hashtable urlMapper = new Hashtable();
	/**
	 * Maps a disk path to the URL string that owns it. One path never serves two URLs.
	 */
	private ExProperties fileMapper = new ExProperties();
	private FetchContents fc;
	private TraceLog proxyLog;

	private int numHits;
	private int numMisses;
	private int numLookups;

	public DiskCacheImpl(String path,int size,CacheReplacer cr,int maxRamCacheEntrySize,int maxDiskCacheEntrySize,TraceLog proxyLog) {

		debug("path:" + path + "size" + size);
		this.proxyLog = proxyLog;
		// No trailing separator, so that fileMapper's keys are the names flushDeadWood looks up.
		setPath(new File(path).getPath());
		setSize(size);
		setReplacementPolicy(cr);
		setMaxRamCacheEntrySize(maxRamCacheEntrySize);
		setMaxDiskCacheEntrySize(maxDiskCacheEntrySize);
		File f = new File(path);

		f.mkdirs();
		// Avoids a doubled separator. "/cache" and "/cache/" both give "/cache/metaFile".
		if ((!path.endsWith ("/")) && (!path.endsWith ("\\"))) {
			metaFile = path + File.separatorChar + META_FILE;
		} else {
			metaFile = path + META_FILE;
		}

		synchronized(urlMapper) {
			try {
				// Saved metadata must be loaded before flushDeadWood. That call deletes every file
				// not in fileMapper, so reversing the order would empty the cache.
				reincarnate();
			} catch (IOException e) {
				debug("exception " + e.getMessage() + " for " + metaFile);
			}
		}

		flushDeadWood(new File(path));

		// start the background meta-data writer
		(new MetaWriter(this)).start();
	}

	public void setPath(String path) { this.path = path; }

	public void setSize(int size) { 
		this.size = size; 
		// Resets the free space to the full size, ignoring entries already loaded.
		this.availableSpace = size;
	}

	public void setReplacementPolicy(CacheReplacer cr) { 
		this.replacer = cr; 
	}

	public void 	setMaxRamCacheEntrySize(int maxRamCacheEntrySize) { 
		this.maxRamCacheEntrySize = maxRamCacheEntrySize;
	}

	public void setMaxDiskCacheEntrySize(int maxDiskCacheEntrySize) {
		this.maxDiskCacheEntrySize = maxDiskCacheEntrySize;
	}

	/**
	 * Lookup and reference counting happen under the monitor. The fetch runs outside it so a slow
	 * fetch does not block other lookups. When uncacheable contents are returned, the read
	 * reference has already been dropped.
	 */
	public URLContents getReadLockedContents(URL url,FetchContents app) throws IOException {

		boolean mustFetch;
		CacheEntryImpl entry = null;
		int loopCounter=0;

		/* the datastructures are modified within a monitor on
	                             urlMapper*/
		// Kept on the instance for an entry's fetch of a lost file; this lookup fetches with its own.
		fc = app;
		debug("in get - locking urlMapper");
		synchronized(urlMapper) {
			numLookups++;
			entry = (CacheEntryImpl)urlMapper.get(url);			
			if(entry == null) {
				numMisses++;
				// create a new entry
				debug("creating new entry");
				plog("Creating entry # " + urlMapper.size());
				entry = createEntry(url);
			} else { numHits++; }
			if((numLookups % 50) == 0) {
				plog("STATS: total: " + numLookups + " hits: " + numHits + 
					" numMisses: " + numMisses);
			}
			// Raised before the monitor is released, so a concurrent remove waits for this reader.
			entry.refCount++;
		}
		/* fetch the contents (if necessary) - this is done outside the
		                    monitor on urlMapper */
		debug("unlocking urlMapper - waiting in mustFetch");
		plog("unlocking urlMapper - waiting in mustFetch for " + url);
		mustFetch = entry.mustFetchData();
		debug("mustFetch is " + mustFetch);
		plog("Returned from mustFetch for " + url);
		if(mustFetch) {
			try {
				URLContents contents = applicationFetch(url, app);
				if(!contents.cacheable()) {
					debug("No content length - not caching " + url);
					// cancel drops this call's read reference and removes the entry. The fetched
					// contents are handed back uncached.
					cancel(entry);
					return contents;
				}
				debug("Storing contents in cache ....");
				entry.setContents(contents);
				debug("Stored it");
			} catch (IOException e) {
				debug("application fetch failed, cancelling " + url);
				cancel(entry);
				throw e;
			}
		}
		entry.cacheHit();
		return entry;
	}

	public void dropReadLock(URLContents prevEntry) {
		synchronized(urlMapper) {
			if(!(prevEntry instanceof CacheEntryImpl)) return;
			CacheEntryImpl entry = (CacheEntryImpl)prevEntry;
			debug("dropping read lock for " + entry.getURL().toString());
			entry.refCount--;
			// wake up the threads waiting for an entry to have no readers
			if(entry.refCount == 0) {
				debug("Ref count is zero so notifying");
				urlMapper.notifyAll();
			}
		}
	}

	public void remove(URL url) {
		debug(" in remove - locking urlMapper");
		synchronized(urlMapper) {
			CacheEntryImpl entry = (CacheEntryImpl)urlMapper.remove(url);
			debug("removed from urlMapper");
			if(entry == null) {
				debug("null entry - returning");
				return;
			}
			// The entry is already out of urlMapper, so new lookups create a fresh entry instead
			// of adding readers. The wait releases the monitor so current readers can finish.
			waitForNoReaders(entry);
			debug("deleting cached file " + entry.fileOnDisk);
			try {
				debug("removing from meta table");
				fileMapper.remove(entry.fileOnDisk);
				entry.deleteCachedFile();
				debug("giving back disk space to pool");
				// The entry's length goes back to the pool whether or not the file was found.
				giveBack(entry.getContentLength());
			} catch(FileNotFoundException e) {
				debug("File not found???");
				giveBack(entry.getContentLength());
				fileMapper.remove(entry.fileOnDisk);
			} catch (IOException ie) { ie.printStackTrace(); }
		}
	}

	public URLContents[] entries() {
		synchronized(urlMapper) {
			int index=0;
			int maxSize = urlMapper.size();
			CacheEntryImpl[] elem = new CacheEntryImpl[maxSize];
			Enumeration e = urlMapper.elements();
			while(e.hasMoreElements()) {
				elem[index++] = (CacheEntryImpl)e.nextElement();
				if(index == maxSize) break;
			}
			if(index != maxSize) debug("Why is i: " + index + " not size: " + maxSize);
			return elem;
		}
	}

	/**
	* if we use simple mode - the resulting file name is
	* protocol, host and url file joined by the separator.
	*
	* "http://host.example/docs/index.html" will return
	* "http/host.example/docs/index.html"
	* (on Unix)
	*/
	String URLToFileSimple(URL url) {
		String protocol = url.getProtocol();
		String host = url.getHost();
		String fileName = url.getFile();
		String relPart = protocol + File.separatorChar + host;
		// Adds a separator only if the file part does not already start with one.
		if(fileName.indexOf(File.separatorChar) != 0) relPart += File.separatorChar;
		String diskFile = relPart + fileName;
		debug("returning " + diskFile + " as the disk file");
		return diskFile;
	}
	/**
	*
	* creates a path.  like all hashes, colisions are inevital for 
	* such two part hash functions.  This is dealt with by ensuring
	* that for each unique URL mapped to a particular external string
	* there is no other url will map to the same string (ie, two urls
	* can't map to a string but one url may map to many strings.
	*/
	String URLToFile(URL url) {
		int count=1;
		String urlLocation = url.toString();
		
		String simpleFName = "index.htm";
		if (!urlLocation.endsWith ("/")) {
			simpleFName = urlLocation.substring(urlLocation.lastIndexOf("/")+1,urlLocation.length());
		}
		String host = url.getHost();
		String dir = null;

		int firstDot = host.indexOf(".");
		int lastDot = host.lastIndexOf(".");
		if(firstDot == -1) dir = host;
		else if(firstDot == lastDot) dir = host.substring(0,firstDot);
		else dir = host.substring(firstDot + 1,lastDot);
		simpleFName = toPathSegment(simpleFName);
		dir = toPathSegment(dir);
        
		String retVal = path + File.separatorChar + dir + File.separatorChar + simpleFName;
		String match;
		synchronized(urlMapper) {
			match = fileMapper.getProperty(retVal);
			while((match != null) && (!match.equals(urlLocation))) {
				/* name already taken by another url - try a numbered variant */
				simpleFName = simpleFName + count++;
				retVal = path + File.separatorChar + dir + File.separatorChar + simpleFName;	
				match = fileMapper.getProperty(retVal);
			}

			// The name is reserved under the monitor, so two URLs cannot claim the same path.
			fileMapper.put(retVal,urlLocation);
		}
		File file = new File(retVal);
		// Any leftover file at the chosen path is deleted before new contents are written there.
		if(file.exists()) 
			file.delete();

		debug("MAPPER returning " + retVal + " for " + urlLocation);
		return retVal;
	}

	// turns a name from the URL into one path segment below its directory
	private static String toPathSegment(String name) {
		String s = name.replace('\\', '_');
		if (s.equals(".") || s.equals("..")) s = "_" + s;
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
		URLContents contents = null;
		try {

			debug("calling application fetch");
			contents = fc.fetch(url);
			debug("application fetch returned");
			int newLength = contents.getContentLength();
			// Space is reserved only for cacheable contents whose length is strictly between 0 and
			// maxDiskCacheEntrySize, and below the cache size, when room can be made. Everything else
			// is marked uncacheable.
			if(newLength > 0 && newLength < maxDiskCacheEntrySize && newLength < size && contents.cacheable()) {
				debug("Storable entry - trying to make space");
				if(!makeSpaceIfNeeded(newLength)) contents.setCacheable(false);
			} else {
				contents.setCacheable(false);
			}
			return contents;
		} catch (IOException e) { throw e;
		}
	}

	private void giveBack(int size) {
		synchronized(urlMapper) {
			availableSpace += size;
		}
	}

	private boolean checkSpace(int needed)  {
		synchronized(urlMapper) {
			// Succeeds only when needed is strictly less than the free space. The space is
			// deducted at once, and remove later returns it through giveBack.
			if(availableSpace <= needed) {
				debug(" no space for storing file");
				return false;
			} else {
				debug(" space is available");
				availableSpace -= needed;
				return true;
			}
		}
	}

	private void waitForNoReaders(CacheEntryImpl entry) {
		synchronized(urlMapper) {
			if(entry == null) return;
			try {
				debug("waiting for ref count to go to 0 for " + entry.getURL());
				plog("waiting for not readers in " + entry.getURL());
				// Rechecked after every wake-up, because a notify may have been meant for another
				// entry.
				while(entry.refCount > 0) 
					urlMapper.wait();
				plog("back from wait for no readers in " + entry.getURL());
				debug("Wow ref count is zero for " + entry.getURL());
			} catch (Exception e) { }
		}
	}

	/**
	 * Called with the urlMapper monitor held. URLToFile's own lock on it is reentrant.
	 */
	private CacheEntryImpl createEntry(URL url) {
			String disk = URLToFile(url);
			CacheEntryImpl rop = new CacheEntryImpl(this,url,disk,maxRamCacheEntrySize);
			debug("created new entry and put in urlMapper");
			urlMapper.put(url,rop);
			return rop;
	}

	private void reincarnate() throws IOException {
		ExProperties ep = new ExProperties();
		ep.load(metaFile);
		Enumeration keys = ep.keys();
		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			// A line with a field missing or not a number is skipped, as one whose file is gone is.
			try {
				reincarnate(key,ep.getProperty(key));
			} catch (NoSuchElementException e) {
				debug("unreadable meta line for " + key);
			} catch (NumberFormatException e) {
				debug("unreadable meta line for " + key);
			}
		}
	}


	/**
	 * data has the MetaWriter layout "file:length:type:lastModified:lastAccess", for example
	 * "/c/example/b.html:512:text/html:0:0".
	 */
	private void reincarnate(String key,String data) {

		debug("reincarnating " + key + " from " + data);
		StringTokenizer st = new StringTokenizer(data,":");
		String fileName = st.nextToken();
		int length = Integer.parseInt(st.nextToken());
		String contentType = st.nextToken();
		long lastModified = (Long.parseLong(st.nextToken()));
		long lastAccess = Long.parseLong(st.nextToken());

		File f = new File(fileName);
		if(!f.exists()) {
			debug("REINCARNATE: " + fileName + " does not exist");
			return;
		}
		// Reloaded entries consume space. If none is left, the file is deleted instead of loaded.
		if(checkSpace(length) == false) {
			debug("Space not available to reincarnate -returning ");
			f.delete();
			return;
		}

		String oldMap = fileMapper.getProperty(fileName);
		if(oldMap == null) {
			fileMapper.put(fileName,key);
		} else if(!oldMap.equals(key))
			return ;

		try {
			URL url = new URL(key);
			CacheEntryImpl ue = new CacheEntryImpl(this,url,fileName,maxRamCacheEntrySize,length,contentType,lastModified,lastAccess);
			urlMapper.put(url,ue);
		} catch (Exception e) { e.printStackTrace(); }
	}

	private void debug(String s) {
	}

	private void cancel(CacheEntryImpl entry) {
		// The order matters. This caller's reference must be dropped before remove, because remove
		// waits for the count to reach 0 and would otherwise wait on this thread forever.
		entry.dataFetchFailed();
		dropReadLock(entry);
		remove(entry.getURL());
	}

	private boolean reclaim(int numBytes) {
		debug("in reclaim - calling chooseReplacements");
		Enumeration e = replacer.chooseReplacements(this,numBytes);
		debug("Back from choose replacements");
		boolean chosen = e.hasMoreElements();

		while(e.hasMoreElements()) {
			CacheEntryImpl entry = (CacheEntryImpl)e.nextElement();
			debug("throwing away " + entry.getURL() + " lat: " + entry.lastAccessTime());
			debug("calling remove");
			remove(entry.getURL());
		}
		return chosen;
	}

	/**
	 * Repeats until space is reserved. Each round asks for at least 153600 bytes, or numBytes if
	 * larger: a 200000-byte request asks for 200000. When the replacer chooses nothing, nothing is
	 * reserved and false is returned.
	 */
	private boolean makeSpaceIfNeeded(int numBytes) {
		while(!checkSpace(numBytes)) {
			int numBytesToFree = NUM_BYTES_TO_FREE;
			if(numBytes > NUM_BYTES_TO_FREE) numBytesToFree = numBytes;
			debug("freeing " + numBytesToFree);
			if(!reclaim(numBytesToFree)) return false;
		}
		return true;
	}



	/**
	 * Deletes files not recorded in fileMapper, recursing into unrecorded directories. Directories
	 * left empty are removed, except the cache root. Keys are compared as full path strings.
	 */
	private void flushDeadWood(File f) {
		String[] files = f.list();
		for(int i = 0 ; i < files.length; i++) {
			if(files[i].equals(META_FILE)) continue;
			if(files[i].equals(metaFile)) continue;
			File file = new File(f,files[i]);
			if(fileMapper.get(file.toString()) == null)  {
				if(file.isDirectory()) {
					debug(file + " IS A DIR");
					flushDeadWood(file);
				} else {
					debug("removing file " + file);
					file.delete();
				}
			}
		}
		// The listing is re-read after the deletions above.
		if( (f.list().length == 0) && (!f.toString().equals(path))) {
			debug("removing empty dir: " + f);
			f.delete();
		}
	}

	private void plog(String name) {
		// Does nothing without a log, and flushes after every line.
		if(name != null  && proxyLog != null) {
			proxyLog.write("" + name);
			proxyLog.flush();
		}
	}

}

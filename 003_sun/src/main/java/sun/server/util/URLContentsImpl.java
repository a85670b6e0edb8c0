package sun.server.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import sun.misc.URLContents;

/**
 * The contents of a URL: either just fetched from a connection, or an
 * entry of a DiskCacheImpl. An entry's data is written to its file on
 * disk by a FileWriter; a small entry is also kept in memory.
 */
public class URLContentsImpl implements URLContents {
    private URL url;
    private InputStream is;
    private int len = -1;
    private String type;
    private long date;
    private int status = 200;
    private String message = "OK";
    private boolean canCache = true;
    private Hashtable headers;

    // Disk cache entries only
    private DiskCacheImpl dc;
    String fileOnDisk;
    int refCount;			// readers holding the entry
    private int maxRamCacheEntrySize;
    private byte[] bytes;		// in-memory copy of a small entry
    private FileWriter fw;
    private int numHits;
    private long lastAccessTime;

    private static final int EMPTY = 0;
    private static final int BEING_FETCHED = 1;
    private static final int BEING_FILLED = 2;
    private static final int READY = 3;
    private static final int WRITE_FAILED = 4;
    private int state = READY;

    /**
     * Contents read from an open connection.
     */
    public URLContentsImpl(URLConnection urlc) throws IOException {
	url = urlc.getURL();
	is = urlc.getInputStream();
	len = urlc.getContentLength();
	type = urlc.getContentType();
	date = urlc.getLastModified();
    }

    /**
     * A new cache entry, whose data is still to be fetched.
     */
    URLContentsImpl(DiskCacheImpl dc, URL url, String fileOnDisk, int maxRamCacheEntrySize) {
	this.dc = dc;
	this.url = url;
	this.fileOnDisk = fileOnDisk;
	this.maxRamCacheEntrySize = maxRamCacheEntrySize;
	lastAccessTime = System.currentTimeMillis();
	state = EMPTY;
    }

    /**
     * A cache entry whose data is already in its file (read back from the
     * meta file at start).
     */
    URLContentsImpl(DiskCacheImpl dc, URL url, String fileOnDisk, int maxRamCacheEntrySize,
		    int len, String type, long lastModified, long lastAccessTime) {
	this(dc, url, fileOnDisk, maxRamCacheEntrySize);
	this.len = len;
	this.type = type;
	this.date = lastModified;
	this.lastAccessTime = lastAccessTime;
	state = READY;
    }

    public URL getURL() {
	return url;
    }

    public InputStream getContents() throws IOException {
	if (dc == null)
	    return is;
	FileWriter writer;
	synchronized (this) {
	    if (bytes != null)
		return new ByteArrayInputStream(bytes);
	    writer = fw;
	}
	// wait (outside the lock) for a writer still filling the file
	if (state == READY || (writer != null && writer.waitForDone()))
	    return new FileInputStream(fileOnDisk);
	throw new IOException("No contents for " + url);
    }

    public int getContentLength() {
	return len;
    }

    public String getContentType() {
	return type;
    }

    public long getLastModifiedDate() {
	return date;
    }

    public void setResponseCode(int code) {
	status = code;
    }

    public void setResponseMessage(String msg) {
	message = msg;
    }

    public int getResponseCode() {
	return status;
    }

    public String getResponseMessage() {
	return message;
    }

    public boolean cacheable() {
	return canCache;
    }

    public void setCacheable(boolean canCache) {
	this.canCache = canCache;
    }

    public void setHeaders(Hashtable headers) {
	this.headers = headers;
    }

    public Hashtable getHeaders() {
	return headers;
    }

    public int numHits() {
	return numHits;
    }

    public long lastAccessTime() {
	return lastAccessTime;
    }

    public void cacheHit() {
	numHits++;
	lastAccessTime = System.currentTimeMillis();
    }

    public boolean available() {
	return state == READY;
    }

    /**
     * True for the one caller that must fetch the data and then call
     * setContents or dataFetchFailed; other callers wait for it.
     */
    synchronized boolean mustFetchData() {
	while (state == BEING_FETCHED) {
	    try {
		wait();
	    } catch (InterruptedException e) {
	    }
	}
	if (state == EMPTY || (state == WRITE_FAILED && bytes == null)) {
	    state = BEING_FETCHED;
	    return true;
	}
	return false;
    }

    /**
     * Takes the fetched contents: keeps a small body in memory and starts
     * writing the body to the entry's file.
     */
    synchronized void setContents(URLContents c) throws IOException {
	len = c.getContentLength();
	type = c.getContentType();
	date = c.getLastModifiedDate();
	status = c.getResponseCode();
	message = c.getResponseMessage();
	headers = c.getHeaders();
	try {
	    InputStream in = c.getContents();
	    if (len > 0 && len < maxRamCacheEntrySize) {
		bytes = new byte[len];
		new DataInputStream(in).readFully(bytes);
		in = new ByteArrayInputStream(bytes);
	    }
	    fw = new FileWriter(this, fileOnDisk, in);
	    fw.start();
	    state = BEING_FILLED;
	} finally {
	    if (state != BEING_FILLED)
		state = EMPTY;
	    notifyAll();
	}
    }

    synchronized void dataFetchFailed() {
	state = EMPTY;
	notifyAll();
    }

    synchronized void dataWriteFailed() {
	state = (bytes != null) ? WRITE_FAILED : EMPTY;
	notifyAll();
    }

    synchronized void ready() {
	state = READY;
    }

    synchronized void deleteCachedFile() throws IOException {
	fw = null;
	File f = new File(fileOnDisk);
	if (f.exists())
	    f.delete();
    }
}

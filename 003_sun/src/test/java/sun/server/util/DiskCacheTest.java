package sun.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import sun.misc.FetchContents;
import sun.misc.URLContents;

/**
 * The proxy's disk cache (DiskCacheImpl) in a directory of its own, and the writer of its files.
 */
public class DiskCacheTest {
    /**
     * Asks nothing of a server: it notes the URLs it is asked for and fails, after a gate opens
     * if it has one.
     */
    static class Fetcher implements FetchContents {
	Vector asked = new Vector();
	Object gate;
	boolean open;

	public URLContents fetch(URL url) throws IOException {
	    asked.addElement(url.toString());
	    if (gate != null) {
		synchronized (gate) {
		    gate.notifyAll();
		    while (!open) {
			try {
			    gate.wait();
			} catch (InterruptedException e) {
			}
		    }
		}
	    }
	    throw new IOException("no server for " + url);
	}

	void open() {
	    synchronized (gate) {
		open = true;
		gate.notifyAll();
	    }
	}
    }

    /**
     * Hands back contents of its length, whose download stalls until released when it stalls.
     */
    static class Origin implements FetchContents {
	int length = 10000, fetches;
	boolean stall, released;

	public URLContents fetch(URL url) {
	    fetches++;
	    InputStream in = new ByteArrayInputStream(new byte[length]);
	    if (stall)
		in = new InputStream() {
		    public int read() {
			synchronized (Origin.this) {
			    while (!released)
				try { Origin.this.wait(); } catch (InterruptedException e) { }
			}
			return -1;
		    }
		};
	    return new sun.misc.URLContentsImpl(url, in, length, "text/plain", 0);
	}

	synchronized void release() {
	    released = true;
	    notifyAll();
	}
    }

    static int read(DiskCacheImpl dc, String url, FetchContents f) throws IOException {
	URLContents c = dc.getReadLockedContents(new URL(url), f);
	try {
	    InputStream in = c.getContents();
	    int n = 0, r;
	    while ((r = in.read(new byte[4096])) > 0)
		n += r;
	    in.close();
	    return n;
	} finally {
	    dc.dropReadLock(c);
	}
    }

    File dir;

    @After
    public void clean() throws IOException {
	Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    DiskCacheImpl cache() throws IOException {
	dir = Files.createTempDirectory("cache").toFile();
	return new DiskCacheImpl(dir.getPath(), 1000000, null, 1000, 102400);
    }

    static Thread lookup(final DiskCacheImpl dc, final String url, final FetchContents f) {
	Thread t = new Thread() {
	    public void run() {
		try {
		    dc.getReadLockedContents(new URL(url), f);
		} catch (IOException e) {
		}
	    }
	};
	t.start();
	return t;
    }

    @Test
    public void aURLEndingInADotSegmentIsCachedInItsHostsDirectory() throws Exception {
	DiskCacheImpl dc = cache();
	File file = new File(dc.URLToFile(new URL("http://www.example.com/docs/..")));
	assertEquals(dir.getCanonicalFile(), file.getCanonicalFile().getParentFile().getParentFile());
    }

    /**
     * A lookup that waits for another's fetch of its URL, and takes it over when that fails,
     * fetches with its own fetcher even when a later lookup of another URL brought another.
     */
    @Test
    public void aLookupFetchesWithItsOwnFetcher() throws Exception {
	DiskCacheImpl dc = cache();
	Fetcher first = new Fetcher(), mine = new Fetcher(), other = new Fetcher();
	first.gate = new Object();
	Thread t1;
	synchronized (first.gate) {
	    t1 = lookup(dc, "http://www.example.com/a.html", first);
	    while (first.asked.isEmpty())
		first.gate.wait();
	}
	Thread t2 = lookup(dc, "http://www.example.com/a.html", mine);
	while (t2.getState() != Thread.State.WAITING)
	    Thread.sleep(10);
	lookup(dc, "http://www.example.com/b.html", other).join();
	first.open();
	t1.join();
	t2.join();
	assertEquals("[http://www.example.com/a.html]", mine.asked.toString());
	assertEquals("[http://www.example.com/b.html]", other.asked.toString());
    }

    /**
     * As the proxy does: the contents of a page without a length, which the cache does not keep,
     * are handed back when the request is done.
     */
    @Test
    public void uncachedContentsAreHandedBack() throws Exception {
	DiskCacheImpl dc = cache();
	final URL url = new URL("http://www.example.com/a.html");
	URLContents c = dc.getReadLockedContents(url, new FetchContents() {
	    public URLContents fetch(URL u) {
		return new sun.misc.URLContentsImpl(u, new ByteArrayInputStream("page".getBytes()), -1, "text/html", 0);
	    }
	});
	dc.dropReadLock(c);
	assertEquals(0, dc.entries().length);
    }

    /**
     * Contents as large as the whole cache are handed back uncached, and what the cache holds
     * stays.
     */
    @Test(timeout = 20000)
    public void contentsLargerThanTheCacheAreNotKept() throws Exception {
	dir = Files.createTempDirectory("cache").toFile();
	DiskCacheImpl dc = new DiskCacheImpl(dir.getPath(), 25000, new sun.misc.CacheReplacerImpl(), 1000, 102400);
	Origin o = new Origin();
	assertEquals(10000, read(dc, "http://www.example.com/a.html", o));
	o.length = 30000;
	assertEquals(30000, read(dc, "http://www.example.com/b.html", o));
	assertEquals(30000, read(dc, "http://www.example.com/b.html", o));
	assertEquals(10000, read(dc, "http://www.example.com/a.html", o));
	assertEquals(3, o.fetches);
    }

    /**
     * While downloads still in progress hold the cache's room, contents are handed back uncached.
     */
    @Test(timeout = 20000)
    public void contentsAreNotKeptWhileDownloadsHoldTheRoom() throws Exception {
	dir = Files.createTempDirectory("cache").toFile();
	DiskCacheImpl dc = new DiskCacheImpl(dir.getPath(), 25000, new sun.misc.CacheReplacerImpl(), 1000, 102400);
	Origin slow = new Origin(), o = new Origin();
	slow.stall = true;
	try {
	    dc.dropReadLock(dc.getReadLockedContents(new URL("http://www.example.com/a.html"), slow));
	    dc.dropReadLock(dc.getReadLockedContents(new URL("http://www.example.com/b.html"), slow));
	    assertEquals(10000, read(dc, "http://www.example.com/c.html", o));
	    assertEquals(10000, read(dc, "http://www.example.com/c.html", o));
	    assertEquals(2, o.fetches);
	} finally {
	    slow.release();
	}
    }

    /**
     * The cache's files are kept across a restart when its path ends in a separator.
     */
    @Test
    public void restartWithPathEndingInSeparatorKeepsTheFiles() throws Exception {
	dir = Files.createTempDirectory("cache").toFile();
	String path = dir.getPath() + File.separator;
	DiskCacheImpl dc = new DiskCacheImpl(path, 1000000, null, 1000, 102400);
	Origin o = new Origin();
	assertEquals(10000, read(dc, "http://www.example.com/a.html", o));
	// the meta file as MetaWriter writes it every five minutes
	URLContentsImpl c = (URLContentsImpl) dc.entries()[0];
	Files.write(new File(dir, "metaFile").toPath(),
	    (c.getURL() + "=" + c.fileOnDisk + ":10000:text/plain:0:0\n").getBytes());
	dc = new DiskCacheImpl(path, 1000000, null, 1000, 102400);
	assertEquals(10000, read(dc, "http://www.example.com/a.html", o));
	assertEquals(1, o.fetches);
    }

    /**
     * A line of the meta file with a field missing, or whose file name holds a colon, is skipped.
     */
    @Test
    public void restartSkipsMetaLinesItCannotRead() throws Exception {
	DiskCacheImpl dc = cache();
	Origin o = new Origin();
	assertEquals(10000, read(dc, "http://www.example.com/a.html", o));
	URLContentsImpl c = (URLContentsImpl) dc.entries()[0];
	Files.write(new File(dir, "metaFile").toPath(),
	    ("http://www.example.com/b.html=" + dir + "/example/b.html:12\n"
	     + c.getURL() + "=" + c.fileOnDisk + ":10000:text/plain:0:0\n"
	     + "http://www.example.com/c.html=C:/cache/example/c.html:10000:text/plain:0:0\n").getBytes());
	dc = new DiskCacheImpl(dir.getPath(), 1000000, null, 1000, 102400);
	assertEquals(10000, read(dc, "http://www.example.com/a.html", o));
	assertEquals(1, o.fetches);
    }

    @Test
    public void aWriterWhoseInputFailsClosesItsFile() throws Exception {
	dir = Files.createTempDirectory("cache").toFile();
	File file = new File(dir.getCanonicalFile(), "a.html");
	InputStream in = new InputStream() {
	    int n;
	    public int read() throws IOException {
		if (n++ < 3)
		    return 'x';
		throw new IOException("connection reset");
	    }
	};
	FileWriter w = new FileWriter(null, file.getPath(), in);
	w.run();
	assertFalse(w.waitForDone());
	// The process's open files, as Linux lists them.
	File[] fds = new File("/proc/self/fd").listFiles();
	for (int i = 0; i < fds.length; i++) {
	    String target;
	    try {
		target = Files.readSymbolicLink(fds[i].toPath()).toString();
	    } catch (IOException e) {
		continue;
	    }
	    assertFalse(target, target.startsWith(file.getPath()));
	}
    }
}

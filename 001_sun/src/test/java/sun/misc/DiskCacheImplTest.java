package sun.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

public class DiskCacheImplTest {
	static final int LEN = 160 * 1024;	// above the 150 KB that one reclaim round frees
	int fetches;
	int length = LEN;
	File dir;

	FetchContents origin = new FetchContents() {
		public URLContents fetch(URL url) {
			fetches++;
			return new URLContentsImpl(url, new ByteArrayInputStream(new byte[length]), length, "text/plain", 0);
		}
	};

	// its downloads stall until released
	final boolean[] released = new boolean[1];
	FetchContents slowOrigin = new FetchContents() {
		public URLContents fetch(URL url) {
			InputStream in = new InputStream() {
				public int read() {
					synchronized (released) {
						while (!released[0])
							try { released.wait(); } catch (InterruptedException e) { }
					}
					return -1;
				}
			};
			return new URLContentsImpl(url, in, LEN, "text/plain", 0);
		}
	};

	@After
	public void clean() throws IOException {
		if (dir.exists())	// an empty cache removes its directory
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	int read(DiskCache dc, String name) throws Exception {
		URLContents c = dc.getReadLockedContents(new URL("http://127.0.0.1/" + name), origin);
		try {
			InputStream is = c.getContents();
			int n = 0, r;
			while ((r = is.read(new byte[8192])) > 0) n += r;
			is.close();
			Thread.sleep(5);	// access times apart
			return n;
		} finally {
			dc.dropReadLock(c);
		}
	}

	@Test
	public void storesHitsAndReplacesLeastRecentlyUsed() throws Exception {
		dir = Files.createTempDirectory("cache").toFile();
		DiskCache dc = new DiskCacheImpl(dir.getPath(), 2 * LEN + LEN / 2, new CacheReplacerImpl(), 0, 2 * LEN);
		assertEquals(LEN, read(dc, "a"));
		assertEquals(LEN, read(dc, "b"));
		assertEquals(LEN, read(dc, "a"));
		assertEquals(2, fetches);
		// no room for c: b, used least recently, is thrown out
		assertEquals(LEN, read(dc, "c"));
		assertFalse(new File(dir, "0.0/b").exists());
		read(dc, "a");
		assertEquals(3, fetches);
		read(dc, "b");
		assertEquals(4, fetches);
	}

	// contents larger than the whole cache are handed back uncached, and what the cache holds stays
	@Test(timeout = 20000)
	public void contentsLargerThanTheCacheAreNotKept() throws Exception {
		dir = Files.createTempDirectory("cache").toFile();
		DiskCache dc = new DiskCacheImpl(dir.getPath(), 2 * LEN + LEN / 2, new CacheReplacerImpl(), 0, 4 * LEN);
		assertEquals(LEN, read(dc, "a"));
		length = 3 * LEN;
		assertEquals(3 * LEN, read(dc, "b"));
		assertEquals(3 * LEN, read(dc, "b"));
		assertEquals(LEN, read(dc, "a"));
		assertEquals(3, fetches);
	}

	// while downloads still in progress hold the cache's room, contents are handed back uncached
	@Test(timeout = 20000)
	public void contentsAreNotKeptWhileDownloadsHoldTheRoom() throws Exception {
		dir = Files.createTempDirectory("cache").toFile();
		DiskCache dc = new DiskCacheImpl(dir.getPath(), 2 * LEN + LEN / 2, new CacheReplacerImpl(), 0, 2 * LEN);
		try {
			dc.dropReadLock(dc.getReadLockedContents(new URL("http://127.0.0.1/a"), slowOrigin));
			dc.dropReadLock(dc.getReadLockedContents(new URL("http://127.0.0.1/b"), slowOrigin));
			assertEquals(LEN, read(dc, "c"));
			assertEquals(LEN, read(dc, "c"));
			assertEquals(2, fetches);
		} finally {
			synchronized (released) {
				released[0] = true;
				released.notifyAll();
			}
		}
	}

	// a line of the meta file with a field missing, or whose file name holds a colon, is skipped
	@Test
	public void restartSkipsMetaLinesItCannotRead() throws Exception {
		dir = Files.createTempDirectory("cache").toFile();
		DiskCache dc = new DiskCacheImpl(dir.getPath(), 2 * LEN + LEN / 2, new CacheReplacerImpl(), 0, 2 * LEN);
		assertEquals(LEN, read(dc, "a"));
		CacheEntryImpl e = (CacheEntryImpl) dc.entries()[0];
		String meta = "http://127.0.0.1/b=" + dir + "/0.0/b:12\n"
			+ e.getURL() + "=" + e.fileOnDisk + ":" + LEN + ":text/plain:0:0\n"
			+ "http://127.0.0.1/c=C:/cache/0.0/c:" + LEN + ":text/plain:0:0\n";
		Files.write(new File(dir, "metaFile").toPath(), meta.getBytes());
		dc = new DiskCacheImpl(dir.getPath(), 2 * LEN + LEN / 2, new CacheReplacerImpl(), 0, 2 * LEN);
		assertEquals(LEN, read(dc, "a"));
		assertEquals(1, fetches);
	}

	// notes the URLs it is asked for and fails, after its gate opens if it has one
	static class Fetcher implements FetchContents {
		Vector asked = new Vector();
		Object gate;
		boolean open;

		public URLContents fetch(URL url) throws IOException {
			asked.addElement(url.toString());
			if (gate != null) {
				synchronized (gate) {
					gate.notifyAll();
					while (!open)
						try { gate.wait(); } catch (InterruptedException e) { }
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

	static Thread lookup(final DiskCache dc, final String url, final FetchContents f) {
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

	// a lookup that waits for another's fetch of its URL, and takes it over when that fails,
	// fetches with its own fetcher even when a later lookup of another URL brought another
	@Test(timeout = 20000)
	public void aLookupFetchesWithItsOwnFetcher() throws Exception {
		dir = Files.createTempDirectory("cache").toFile();
		DiskCache dc = new DiskCacheImpl(dir.getPath(), 2 * LEN + LEN / 2, new CacheReplacerImpl(), 0, 2 * LEN);
		Fetcher first = new Fetcher(), mine = new Fetcher(), other = new Fetcher();
		first.gate = new Object();
		Thread t1;
		synchronized (first.gate) {
			t1 = lookup(dc, "http://127.0.0.1/a", first);
			while (first.asked.isEmpty())
				first.gate.wait();
		}
		Thread t2 = lookup(dc, "http://127.0.0.1/a", mine);
		while (t2.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		lookup(dc, "http://127.0.0.1/b", other).join();
		first.open();
		t1.join();
		t2.join();
		assertEquals("[http://127.0.0.1/a]", mine.asked.toString());
		assertEquals("[http://127.0.0.1/b]", other.asked.toString());
	}

	// the cache's files are kept across a restart when its path ends in a separator
	@Test
	public void restartWithPathEndingInSeparatorKeepsTheFiles() throws Exception {
		dir = Files.createTempDirectory("cache").toFile();
		String path = dir.getPath() + File.separator;
		DiskCache dc = new DiskCacheImpl(path, 2 * LEN, new CacheReplacerImpl(), 0, 2 * LEN);
		assertEquals(LEN, read(dc, "a"));
		// the meta file as MetaWriter writes it every five minutes
		StringBuilder meta = new StringBuilder();
		for (CacheEntry c : dc.entries()) {
			CacheEntryImpl e = (CacheEntryImpl) c;
			meta.append(e.getURL() + "=" + e.fileOnDisk + ":" + e.getContentLength() + ":text/plain:0:0\n");
		}
		Files.write(new File(dir, "metaFile").toPath(), meta.toString().getBytes());
		dc = new DiskCacheImpl(path, 2 * LEN, new CacheReplacerImpl(), 0, 2 * LEN);
		assertTrue(new File(dir, "0.0/a").exists());
		assertEquals(LEN, read(dc, "a"));
		assertEquals(1, fetches);
	}
}

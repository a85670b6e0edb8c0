package sun.server.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Saves the entries of a disk cache to its meta file every five minutes,
 * one line "url=file:length:type:lastModified:lastAccess" for each entry
 * whose data is on disk, so that the cache finds them again at start.
 */
class MetaWriter extends Thread {
    private DiskCacheImpl dc;

    MetaWriter(DiskCacheImpl dc) {
	this.dc = dc;
	setDaemon(true);
    }

    public void run() {
	while (true) {
	    try {
		// The first save comes five minutes after start, not at once: 5 * 60 * 1000 = 300000 ms
		// between saves.
		sleep(5 * 60 * 1000);
		String metaFile = dc.getMetaFile();
		// Lines go to a ".new" file first, and it takes the meta file's name only once it is
		// closed.
		File tmp = new File(metaFile + ".new");
		PrintStream ps = new PrintStream(new FileOutputStream(tmp));
		ps.println("#Auto-save @ " + new Date());
		Hashtable entries = dc.getMeta();
		// Holding the table's lock keeps entries from being added or removed while its keys are
		// enumerated.
		synchronized (entries) {
		    Enumeration e = entries.keys();
		    while (e.hasMoreElements()) {
			URL url = (URL) e.nextElement();
			URLContentsImpl c = (URLContentsImpl) entries.get(url);
			// An entry whose data is not on disk is left out.
			if (c.available())
			    ps.println(url + "=" + c.fileOnDisk + ":" +
				       c.getContentLength() + ":" +
				       c.getContentType() + ":" +
				       c.getLastModifiedDate() + ":" +
				       c.lastAccessTime());
		    }
		}
		ps.close();
		File f = new File(metaFile);
		f.delete();
		tmp.renameTo(f);
	    } catch (Exception e) {
		System.err.println("Cannot save the disk cache meta file: " + e);
	    }
	}
    }
}

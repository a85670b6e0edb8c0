package sun.misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Every 5 minutes writes all entries in state CE_READY to the meta file, in the format the reload in
 * DiskCacheImpl parses.
 */
public class MetaWriter extends Thread {
  boolean success = true;
  boolean done    = false;
  DiskCacheImpl dc;

  MetaWriter(DiskCacheImpl dc) {
    this.dc = dc;
  }

  public void run() {
    while (true) {
      String metaFile = null;
      File rep   = null;
      try {
	p("meta-writer nap time");
	// sleep for 5 min
	Thread.sleep(5 * 60 * 1000);
	p("meta-writer woke up");
	metaFile = dc.getMetaFile();
	Hashtable ht = dc.getMeta();
	// Writes to a ".new" file first and renames it afterwards, so a failed write leaves the
	// previous meta file in place.
	String tempFile = metaFile+".new";
	PrintStream ps = new PrintStream(new FileOutputStream(tempFile));
	p("opening "+tempFile+" for write");
	ps.println("#Auto-save @ "+(new Date()));
	
	// The table is read without holding its monitor.
	for (Enumeration e = ht.keys(); e.hasMoreElements(); ){   
	  URL urlname = (URL) e.nextElement();
	  CacheEntryImpl ce = (CacheEntryImpl) ht.get(urlname);
	  // CE_READY: the entry is stored on disk
	  if (ce.state == CacheEntryImpl.CE_READY) {
	    // write all the cached entries in the file
	    String reincarnation = ce.fileOnDisk+":"+
	      ce.getContentLength()+":"+
	      ce.getContentType()+":"+
	      ce.getLastModifiedDate()+":"+
	      ce.lastAccessTime();
	    ps.println(urlname.toString()+"="+reincarnation);
	  } 
	}
	ps.close();
	p("wrote file and ready to rename");
	rep = new File(tempFile);
	File orig = new File(metaFile);
	if (rep.exists()) {
	  rep.renameTo(orig);
	} 
      } catch (Exception e) {
	p("Exception caught while writing "+metaFile);
	if (rep != null && rep.exists()) 
	  rep.delete();
	e.printStackTrace();
      }
    }
  }

  private void p(String s) {
  }
}

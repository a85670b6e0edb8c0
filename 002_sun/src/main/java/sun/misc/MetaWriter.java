/*
 * Runs forever, saving the cache's URL table to disk every five minutes. Each available entry is
 * written as url=file:length:type:lastModified:lastAccess, the colon-separated order that
 * DiskCacheImpl.reincarnate parses. Lines go to a temporary metaFile.new first, which is then
 * renamed onto the meta file.
 */
package sun.misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class MetaWriter extends Thread {
        boolean success = true;
        boolean done = false;
        DiskCacheImpl dc;


        MetaWriter(DiskCacheImpl dc ) {
		this.dc = dc;
        }

	public void run() {
		while(true) {
			String metaFileName = null;
			File newFile = null;
			try {
				debug("meta-writer nap time");
				// 1000*60*5 is 300000 ms, so the first save happens five minutes after the thread
				// starts.
				sleep(1000*60*5);	
				debug("meta-writer woke up");
				metaFileName = dc.getMetaFile();
				Hashtable urlMapper = dc.getMeta();

				String tmp = metaFileName + ".new";

				PrintStream ps = new PrintStream(new FileOutputStream(tmp));
				debug("opening " + tmp + " for write");
				ps.println("#Auto-save @ " + new Date());

				Enumeration e = urlMapper.keys();	 
				while(e.hasMoreElements()) {
					URL url = (URL)e.nextElement();
					CacheEntryImpl entry = (CacheEntryImpl)urlMapper.get(url);
					if(entry.available()) {
						String value = entry.fileOnDisk + ":" +
							entry.getContentLength() + ":" +
							entry.getContentType()+":" + 
							(entry.getLastModifiedDate() + ":" +
							entry.lastAccessTime());
						ps.println(url.toString() + "=" + value);
					}
				}
				ps.close();
				debug("wrote file and ready to rename");
				newFile = new File(tmp);
				File oldFile = new File(metaFileName);
				// The rename comes only after the whole table has been printed and the stream
				// closed.
				if(newFile.exists()) newFile.renameTo(oldFile);
			} catch (Exception ioe) {
				ioe.printStackTrace();
				debug("Exception caught while writing " + metaFileName);
				// On failure the temporary file is removed, and the loop simply tries again in the
				// next round.
				if(newFile != null && newFile.exists()) newFile.delete();
			}
		}
	}
		
	private void debug(String x) {
	}

}

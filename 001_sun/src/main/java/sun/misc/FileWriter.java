/*
 * Copies an input stream into a file on its own thread, creating missing parent directories first,
 * then wakes any thread blocked in waitForDone. On success the entry is told it is ready; on any
 * exception the partial file is deleted, success becomes false and the entry is told the write
 * failed. The no-argument constructor yields a writer that is already done.
 */
package sun.misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileWriter extends Thread {
  boolean success = true;
  boolean done    = false;
  InputStream is = null;
  CacheEntryImpl ce;
  String file;

  FileWriter(CacheEntryImpl ce, String file, InputStream is) {
    this.ce   = ce; 
    this.is   = is;
    this.file = file;
  }
  // a writer that is already done
  FileWriter() {
    // success stays true, so waitForDone on this writer returns true at once.
    done = true;
  }

  public void run() {
    try {
      p("Checking directories for "+file);
      File createFile = new File(file);
      String parentDir = createFile.getParent();
      File dir = new File(parentDir);
      dir.mkdirs();
      p("opening file for output");
      FileOutputStream fos = new FileOutputStream(createFile);
      int val;
      while ((val = is.read()) != -1) {
	fos.write(val);
      } 
      fos.close();
      synchronized (this) {
	done = true;
	notify();
	if (ce != null) {
	  ce.ready();
	}
      } 
    } catch (Exception e) {
      p("exception caught - while creating "+file); 
      e.printStackTrace();

      // delete it
      new File(file).delete();
      synchronized (this) {
	done = true;
	success = false;
	p("notifying done");
	notify();
      }
      if (ce != null)
	ce.dataWriteFailed();
    }
  }

  /**
   * An interrupt ends the wait early and returns the current success value, which is true unless
   * the write has already failed.
   */
  synchronized boolean waitForDone() {
    try {
      p("wait for done");
      while (!done) {
	wait();
      }
    } catch (Exception e) {
    }
    return success;
  }

  private void p(String s) {
  }
}

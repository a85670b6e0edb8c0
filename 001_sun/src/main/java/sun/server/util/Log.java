/*
 * Base for logs that write through a TextOutputStream to a stream or file. Subclasses decide how a
 * message looks using level, date and useGMT, while stream changes, level changes, flush and close
 * all lock the log.
 */
package sun.server.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;

import sun.server.misc.TextOutputStream;

/**
 * Abstract class defining the base function of all logging
 *
 */
public abstract class Log {

  protected TextOutputStream out;
  protected int level;
  protected Date date = new Date();
  protected boolean useGMT;

  public synchronized void useGMT(boolean useGMT) {
    this.useGMT = useGMT;
  }

  public synchronized void setOutputStream(OutputStream os) {
    // Any earlier stream is closed before it is replaced.
    if (out != null)
      close();

    out = new TextOutputStream(os);
  }

  public void setFile(String filename) throws IOException {
    setFile(filename, true);
  }

  public void setFile(String filename,
		      boolean useExistingFile) throws IOException {
    // Appending opens the file read-write, seeks to its end and writes through its descriptor;
    // otherwise the file is truncated.
    if (useExistingFile) {
      RandomAccessFile f = new RandomAccessFile(filename, "rw");
      f.seek(f.length());
      setOutputStream(new FileOutputStream(f.getFD()));
    }
    else
      setOutputStream(new FileOutputStream(filename));
  }

  public synchronized void setLevel(int level) {
    this.level = level;
  }

  public synchronized int getLevel() {
    return level;
  }

  public synchronized void flush() {
    // out must already be set; I/O errors are printed, not thrown.
    try {
      out.flush();
    } catch (java.io.IOException e) {
      System.err.println("Log.flush() : " + e);
    }
  }

  public synchronized void close() {
    try {
      out.close();
    } catch (java.io.IOException e) {
      System.err.println("Log.close() : " + e);
    }
  }
}

package sun.server.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Subclass of Log that keeps track of methods being called and related info.
 * 
 * 
 */
public class TraceLog extends Log {

  /** 
   * Constructor.
   */
  public TraceLog() {
  }

  /**
   * Constructor.
   */
  public TraceLog(OutputStream os) {
    setOutputStream(os);
  }

  /**
   * Constructor.
   */
  public TraceLog(String filename) throws IOException {
    setFile(filename);
  }

  /**
   * Write a trace message.
   * @param mesg the trace message
   */
  public void write(String mesg) {
    // Plain messages are logged at level 1.
    write(1, mesg);
  }

  /**
   * Write a trace message.
   * @param level indicates the relevance of the message
   * @param text the trace message
   */
  public synchronized void write(int level, String text) {
    // A message is written only when the logger's level is at least the message's level. The level
    // starts at 0, so nothing is written until setLevel raises it.
    if (this.level >= level) {
      date.setTime(System.currentTimeMillis());

      try {
	out.print("[");
	// useGMT picks GMT time over local time for the timestamp.
	out.print(useGMT ? date.toGMTString() : date.toString());
	out.print("] ");
	out.println(text);
      } catch (IOException e) {
	System.err.println("TraceLog.write() : " + e);
      }

    }
  }

  /**
   * Write a trace message.
   * @param exception the trace message
   */
  public void write(Exception exception) {
    write(1, exception);
  }

  /**
   * Write a trace message.
   * @param level indicates the relevance of the message
   * @param exception the trace message
   */
  public synchronized void write(int level, Exception exception) {
    if (this.level >= level) {
      write(level, exception.toString());
      // The stack trace goes to the same stream, right after the message line, under the same
      // lock.
      exception.printStackTrace(new PrintStream(out));
    }
  }
}

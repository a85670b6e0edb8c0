package sun.server.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A Log class to control writing "logs" to a TextOutputStream.
 * This particular class implements a *trace* log that can be 
 * used for purposes such as Debugging... 
 *
 * @see Log
 */
public class TraceLog extends Log {

    /**
     * Create a trace log with no output attached yet.
     */
    public TraceLog() { }


    /**
     * Set the log to write to the given OutputStream.
     *
     * @param outStream    OutputStream to write the log to
     */
    public TraceLog(OutputStream outStream) { 
	// Level stays 0, so nothing is written until setLevel is called.
	setOutputStream(outStream);
    }


    /**
     * Set the log to write to the file with the the given name,
     * appending to any existing file contents.
     *
     * @param name    String name of file to dump the log 
     */
    public TraceLog(String name) throws IOException {
	setFile(name);
    }

   /**
     * Write the string to the log IF THE LOG LEVEL IS AT LEAST ONE (1)
     *
     * @param message message to write to the log 
     */
    public void write(String message) {
	// Level 1 is the default message level.
	write(1,message);
    }


    /**
     * Write the string to the log IF THE GIVEN LEVEL DOES NOT EXCEED
     * getLevel().  Current time and date will be prepended to message.
     *
     * @param message message to write to the log 
     */
    public synchronized void write(int forceLevel, String message) {
	// A higher level means more output. With level 2, messages at levels 1 and 2 are written and
	// level 3 is dropped.
	if (level >= forceLevel) {
	    // The shared Date is updated under this method's lock.
	    date.setTime(System.currentTimeMillis());
	    try {
		out.print("[");
		out.print((useGMT) ? date.toGMTString() : date.toString());
		out.print("] ");
		out.println(message);
	    } catch (IOException e) {
		System.err.println("TraceLog.write() : " + e);
		e.printStackTrace(System.err);
	    }
	}
    }


    /**
     * Write the info about the exception to the log 
     * IF THE LOG LEVEL IS AT LEAST ONE (1)
     *
     * @param e exception to write to the log 
     * @see       #write(int, String)
     */
    public void write(Exception e) {
	write(1,e);
    }


    /**
     * Write the info about the exception to the log
     * IF THE GIVEN LEVEL DOES NOT EXCEED getLevel().  Current time and
     * date will be prepended to message.
     *
     * @param e exception to write to the log 
     */
    public synchronized void write(int forceLevel, Exception e) {
	if (level >= forceLevel) {
	    // This re-enters synchronized write(int, String). Java locks are reentrant, so the thread
	    // does not block on itself.
	    write(forceLevel,e.toString());
	    // The stack trace follows the timestamped line and carries no timestamp of its own.
	    e.printStackTrace(new PrintStream(out));
	}
    }

}

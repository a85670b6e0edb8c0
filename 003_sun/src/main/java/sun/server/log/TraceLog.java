/*
 * Writes each message as "[time] message" plus the line separator, using GMT or local format. A
 * message is kept only when the log's level is at least the message's level. The one-argument
 * forms use level 2. Exceptions add their stack trace to the same stream.
 */
package sun.server.log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Logs trace messages, each prefixed with a bracketed timestamp.
 */
 
public class TraceLog extends Log {

    public TraceLog() {
	super();
    }
    
    public TraceLog(OutputStream out) {
	super(out);
    }
    
    public void write(String s) {
	write(2, s);
    }
    
    public synchronized void write(int level, String s) {
	// Example: with setLevel(1), write(s) asks for level 2, 1 >= 2 fails, and the message is
	// dropped.
	if (this.level >= level) {
	    date.setTime(System.currentTimeMillis());
	    try {
		print("[");
		print(useGMT ? date.toGMTString() : date.toString());
		print("] ");
		println(s);
	    } catch (IOException e) {
		System.err.println("TraceLog.write() : " + e);
		e.printStackTrace(System.err);
	    }
	}
    }
    
    public void write(Exception e) {
	write(2, e);
    }
    
    public synchronized void write(int level, Exception e) {
	if (this.level >= level) {
	    write(level, e.toString());
	    // The trace goes through a new PrintStream on out, not through print.
	    e.printStackTrace(new PrintStream(out));
	}
    }
}

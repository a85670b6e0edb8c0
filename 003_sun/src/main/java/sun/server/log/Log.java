/*
 * Abstract base for text logs written as bytes to an OutputStream, plus two process-wide TraceLog
 * slots, error and event, shared by all threads. Both slots start as a NullTraceLog that discards
 * output, and a setter replaces a slot only while it still holds a NullTraceLog, so later calls
 * return false. Each instance keeps a level, an options list and a GMT flag. Subclasses write
 * through print and println. A level of 0 turns flush and close into no-ops.
 */
package sun.server.log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.StringTokenizer;

public abstract class Log {

    /**
     * Error log.  Shared by all threads.
     */
    private static TraceLog errorLog = new NullTraceLog();
    
    /**
     * Set error log.  The first set wins.
     */
    public synchronized static boolean setErrorLog(TraceLog log) {
	// Passing null leaves the slot null, and later calls then fail because null is not an instance
	// of NullTraceLog.
	if (errorLog instanceof NullTraceLog) {
	    errorLog = log;
	    return true;
	}
	return false;
    }

    /**
     * Get error log.
     */
    public static TraceLog getErrorLog() {
	return errorLog;
    }
    
    /**
     * Event log.  Shared by all threads.
     */
    private static TraceLog eventLog = new NullTraceLog();
    
    /**
     * Set event log.  The first set wins.
     */
    public synchronized static boolean setEventLog(TraceLog log) {
	if (eventLog instanceof NullTraceLog) {
	    eventLog = log;
	    return true;
	}
	return false;
    }

    /**
     * Get event log.
     */
    public static TraceLog getEventLog() {
	return eventLog;
    }
    

    /**
     * Set by the one-argument constructor or setOutputStream; every print call writes here.
     */
    protected OutputStream out;
    /**
     * A single Date reused by subclasses for timestamps, so it must only be touched under the
     * instance lock.
     */
    protected Date date = new Date();
    
    /**
     * Log level.
     */
    protected int level;
    
    /**
     * Log options.
     */
    protected String options[];

    /**
     * GMT format?
     */
    protected boolean useGMT;
    
    
    public Log() {
    }
    
    public Log(OutputStream out) {
	setOutputStream(out);
    }
    
    public synchronized void useGMT(boolean use) {
	useGMT = use;
    }
    
    /**
     * close() does nothing while level is 0, so the previous stream is closed only at a nonzero
     * level.
     */
    public synchronized void setOutputStream(OutputStream newout) {
	if (out != null) {
	    close();
	}
	out = newout;
    }
    
    public synchronized void setLevel(int level) {
	this.level = level;
    }

    public synchronized int getLevel() {
	return level;
    }

    /**
     * Set log options (space-delimited string of options).
     */
    public synchronized void setOptions(String s) {
	// StringTokenizer skips repeated spaces, so "a  b" gives {"a","b"}, while an all-space string
	// gives zero tokens and clears options to null.
	if (s == null) {
	    options = null;
	} else {
	    StringTokenizer t = new StringTokenizer(s, " ");
	    int n = t.countTokens();
	    if (n < 1) {
		options = null;
	    } else {
		options = new String[n];
		for (int i = 0; i < n; i++) {
		    options[i] = t.nextToken();
		}
	    }
	}
    }
    
    /**
     * Returns the internal array itself, so callers who change it change the log's options.
     */
    public synchronized String[] getOptions() {
	return options;
    }
    
    public synchronized void flush() {
	// Level 0 means logging is off, so the stream is not touched at all.
	if (level == 0) {
	    return;
	}
	try {
	    out.flush();
	} catch (IOException e) {
	    System.err.println("Log.flush() : " + e);
	    e.printStackTrace(System.err);
	}
    }
    
    public synchronized void close() {
	if (level == 0) {
	    return;
	}
	try {
	    out.close();
	} catch (IOException e) {
	    System.err.println("Log.close() : " + e);
	    e.printStackTrace(System.err);
	}
    }

    /**
     * Converts with the platform default charset. The lock keeps one string's bytes together, but
     * a println pair can interleave unless the caller holds the lock, as TraceLog.write does.
     */
    protected synchronized void print(String s) throws IOException {
	out.write(s.getBytes());
    }
    
    protected void print(int i) throws IOException {
	print(String.valueOf(i));
    }
    
    protected void print(long l) throws IOException {
	print(String.valueOf(l));
    }

    protected void println(String s) throws IOException {
	print(s);
	println();
    }
    
    protected void println(int i) throws IOException {
	print(i);
	println();
    }
    
    protected void println(long l) throws IOException {
	print(l);
	println();
    }
    
    /**
     * Falls back to "\n" when the property is not set.
     */
    protected final static String lineSeparator = System.getProperty("line.separator", "\n");
    
    protected void println() throws IOException {
	print(lineSeparator);
    }
    
    //
    // Write a debug message to stderr
    //
    private void p(String msg) {
	System.err.println(msg);
	System.err.flush();
    }
}

package sun.server.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;

import sun.server.misc.TextOutputStream;

/**
 * A Log class to control writing "logs" to a TextOutputStream.
 * This base class doesn't know what a log is, or how to write 
 * to one, but does handle all the plumbing.
 *
 * @see TraceLog
 */

public abstract class Log {
    protected TextOutputStream out;
    /**
     * level starts at 0, so a TraceLog writes nothing until setLevel raises it to at least 1.
     */
    protected int level;
    /**
     * One Date shared by every write and updated only under the log's lock.
     */
    protected Date date = new Date();
    protected boolean useGMT;

    /**
     * Use GMT for date if set to true, local machine time if set to
     * false.
     *
     * @param doFlag true to use GMT, false for local time
     */
    public synchronized void useGMT(boolean doFlag) {
	useGMT = doFlag;
    }

    
    /**
     * Set the log to write to the given OutputStream, closing
     * any stream that is already attached.
     *
     * @param outStream    OutputStream to write the log to
     */
    public synchronized void setOutputStream(OutputStream outStream) {
	// Replacing the stream closes the old one first.
	if (out != null)
	    close();
	out = new TextOutputStream(outStream);
    }

    /**
     * Set the log to write to the file with the the given name,
     * appending to any existing file contents.
     *
     * @param name    String name of file
     * @see       TraceLog
     */
    public void setFile(String name) throws IOException {
	// Appending is the default.
	setFile(name, true);
    }


    /**
     * Set the log to write to the file with the the given name.
     * If "append" is true, then the data is appended to the 
     * existing file.  Otherwise, the file is replaced.
     *
     * @param name    String name of file
     * @param append  Do we append to the file
     * @see       TraceLog
     */
    public void setFile(String name, boolean append) throws IOException {
	if (append) {
	    // Mode "rw" creates the file if it is missing. Seeking to its length puts the shared
	    // descriptor at the end.
	    RandomAccessFile r = new RandomAccessFile(name,"rw");
	    r.seek(r.length());
	    // The FileOutputStream writes through that descriptor at its current position, so output
	    // is appended.
	    setOutputStream(new FileOutputStream(r.getFD()));
	} else {
	    setOutputStream(new FileOutputStream(name));
	}
    }

    /**
     * Set the log level 
     *
     * @param aLevel  new log level
     */
    public synchronized void setLevel(int aLevel) {
	level = aLevel;
    }
    

    /**
     * Get the current log level 
     */
    public synchronized int getLevel() {
	return level;
    }

    public synchronized void flush() {
	try {
	    // If no stream has been set, out is null here. IOExceptions are only reported to
	    // System.err, never thrown.
	    out.flush();
	} catch (IOException e) {
	    System.err.println("Log.flush() : " + e);
	    e.printStackTrace(System.err);
	}
    }

    public synchronized void close() {
	try {
	    out.close();
	} catch (IOException e) {
	    System.err.println("Log.close() : " + e);
	    e.printStackTrace(System.err);
	}
    }
}

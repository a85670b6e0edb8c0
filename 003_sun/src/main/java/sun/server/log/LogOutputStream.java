package sun.server.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;

import sun.server.misc.Alarm;
import sun.server.misc.AlarmHandler;
import sun.server.misc.AlarmManager;

/**
 * A buffered file stream that renames full files to numbered backups and can flush itself on a
 * timer.
 */
public class LogOutputStream extends OutputStream implements AlarmHandler {
    
    protected byte buf[];

    protected int count;
    protected static final String lineSeparator = System.getProperty("line.separator", "\n");
    
    long written;
    int size;
    
    File outfile;
    long rollover;
    final int NUMFILES = 9;

    private FileOutputStream out;

    // The one alarm manager for all Autoflush streams to share
    private static AlarmManager am = new AlarmManager();
    private int flushtime;  // Time to flush (in seconds)

    static {
	// One alarm thread is started when the class loads and serves every instance.
	Thread t = new Thread(am, "Logging Alarm Manager");
	t.start();
    }

    public LogOutputStream(File file, long rollover, int bufsize,
			   int autoflush) throws IOException 
    {
	buf = new byte[bufsize];
	this.rollover = rollover;
	this.outfile = file;
	flushtime = autoflush;

	// Make sure the directory exists.
	String parent = file.getParent();
	if (parent != null) {
	    File dir = new File(parent);
	    if (!dir.exists()) {
		dir.mkdirs();
	    }
	}

	// rollover first?  just in case...
	if (rollover != 0 && file.length() >= rollover) {
	    rolloverFile();
	}

	// Open through a RandomAccessFile to append at the end of the file
	RandomAccessFile raf = new RandomAccessFile(file, "rw");
	raf.seek(raf.length());
	out = new FileOutputStream(raf.getFD());

	// set the autoflusher
	if (autoflush > 0) {
	    Alarm a = new Alarm(this);
	    // autoflush is in seconds and the alarm takes milliseconds, so 30 becomes 30000.
	    a.setTimeFromNow((autoflush) * 1000);    
	    am.schedule(a);
	}
    }

    public LogOutputStream(File file) throws IOException {
	this(file, 100000, 512); // default rollover is 100k
    }

    public LogOutputStream(File file, long rollover, int bufsize)
	 throws IOException 
    {
	this(file, rollover, bufsize, 0); // no autoflush
    }

    public synchronized void write(int b) throws IOException {
	written++;
        // A zero-length buffer means unbuffered. This single-byte path counts toward written but
        // never checks the rollover limit itself.
        if (buf.length > 0) {
	    if (count == buf.length) {
		flush();
	    }
	    buf[count++] = (byte)b;
	} else {
	    out.write(b);
        }
    }
    
    public void write(byte b[]) throws IOException {
	write(b, 0, b.length);
    }

    public synchronized void write(byte b[], int off, int len) throws IOException {
	int left = buf.length - count;
	written += len;
	// Data that does not fit goes out directly, after the buffer is flushed, so byte order is
	// kept.
	if (len <= left) {
	    System.arraycopy(b, off, buf, count, len);
	    count += len;
	} else {
	    flush();
	    out.write(b, off, len);
	}

	// written includes bytes still in the buffer, so they are flushed before the file is renamed.
	if (rollover != 0 && written >= rollover) {
	    flush();  // write out buffered data before rolling over
	    rolloverFile();
	}
    }

    private Date lastflush = new Date();
    public synchronized void flush() throws IOException { 
	// Remember last flush time for AutoFlush
	if (flushtime != 0) {
	    lastflush = new Date();
	}
	out.write(buf, 0, count);
	out.flush();
	count = 0;
    }

    /**
     * Writes out the buffer, closes the file and ends the autoflush.
     */
    public synchronized void close() throws IOException {
	flush();
	flushtime = 0;	// the alarm is then not scheduled again
	out.close();
    }

    /**
     *  autoFlush implementation
     */
    public void handleAlarm(Alarm a) {

	// in case someone sets it to zero without telling the am.
	if (flushtime == 0) {
	    return;
	}
	
	// dont flush if fresh
        long now = a.getTime();
	long lastflusht = lastflush.getTime();
	// Skips the flush if one already happened within flushtime. For example, with 30 s and the
	// last flush 20 s ago, nothing is written.
	if (now >= lastflusht + flushtime * 1000) {
	    try {
		flush();
	    } catch (IOException e) {
		System.err.println("Autoflush: error writing to log file " + 
		    outfile);
		e.printStackTrace(System.err);
	    }
	}
	
	// Reuse the alarm... schedule again for flush_time seconds from now
	a.setTimeFromNow(flushtime * 1000); 
	am.schedule(a);
    }

    // Shift the numbered backup files and start a new log file
    void rolloverFile() throws IOException {
	if (out != null) {
		out.flush();
	    out.close();
	}

	// Keeps NUMFILES backups. ".9" is dropped, then higher numbers are renamed first so nothing is
	// overwritten, and the live file becomes ".1".
	File file = new File(outfile.getAbsolutePath() + "." + NUMFILES);
	if (file.exists()) {
	    file.delete();
	}
	int i = NUMFILES - 1; // highest number name of file
	while (i > 0) {
	    file = new File(outfile.getAbsolutePath() + "." + i);
	    if (file.exists()) {
		file.renameTo(new File(outfile.getAbsolutePath() + "." + (i+1)));
	    }
	    i--;
	}
	file = new File(outfile.getAbsolutePath() + "." + 1);
	outfile.renameTo(file);

	// Starts a new, empty live file and resets the byte count for the next limit.
	out = new FileOutputStream(outfile);
	written = 0;
    }
}

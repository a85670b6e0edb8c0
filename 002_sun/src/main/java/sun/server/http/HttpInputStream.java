/*
 * Buffers bytes from an underlying stream for the request head and body, and refills its array in
 * fill whenever a read finds it empty. When timeout is positive, each fill is guarded by an alarm
 * on one shared alarm-manager thread. If the alarm fires, handleAlarm closes the source and marks
 * the stream closed; a read that then fails is treated as end of input, and later fills read
 * nothing. reset rebinds the instance to a new source, and startChunking makes later fills decode
 * chunked transfer encoding.
 */
package sun.server.http;

import java.io.IOException;
import java.io.InputStream;
import java.servlet.ServletInputStream;

import sun.server.misc.Alarm;
import sun.server.misc.AlarmHandler;
import sun.server.misc.AlarmManager;

public class HttpInputStream extends ServletInputStream implements AlarmHandler {
    
    /**
     * One manager thread, started when the class loads, serves the alarms of every instance.
     */
    protected static AlarmManager am = new AlarmManager();
    
    static {
	(new Thread(am, "Alarm Manager")).start();
    }
    
    protected InputStream in;
    protected byte[] buf;
    protected int count;
    protected int pos;
    protected Alarm alarm = new Alarm(this);
    protected long timeout;
    protected boolean closed;
    protected boolean chunking = false;
    protected ChunkedInputStream chunkIn;

    public HttpInputStream(int size) {
	this.buf = new byte[size];
    }
    
    public HttpInputStream() {
	this(512);
    }
    
    /**
     * Bytes still buffered from the previous source are discarded, but the buffer array itself is
     * kept.
     */
    public void reset(InputStream in, long timeout) {
	this.in = in;
	this.timeout = timeout;
	this.pos = 0;
	this.count = 0;
	this.closed = false;
	chunking = false;
    }
    
    public int read() throws IOException {
	if (pos >= count) {
	    fill();
	    if (pos >= count)
		return -1;
	}
	return buf[pos++] & 0xff;
    }
    
    public int read(byte b[], int off, int len) throws IOException {
	int avail = count - pos;
	if (avail <= 0) {
	    fill();
	    avail = count - pos;
	    if (avail <= 0)
		return -1;
	}
	if (avail < len)
	    len = avail;
	System.arraycopy(buf, pos, b, off, len);
	pos += len;
	return len;
    }
    
    public int readLine(byte b[], int off, int len) throws IOException {
	int avail = count - pos;
        if (avail <= 0) {
            fill();
            avail = count - pos;
            if (avail <= 0)
                return -1;
        }
        if (avail < len)
            len = avail;
	int n = copyLine(buf, pos, b, off, len);
        pos += n;
        return n;
    }
    
    /**
     * Copies through the first LF inclusive, or len bytes if no LF occurs; for example, src "GET
     * /\nHost" with len 10 copies and returns 6.
     */
    private static int copyLine(byte[] src, int src_off, byte[] dst, int dst_off, int len) {
        int i = src_off;
        while (len-- > 0) {
            if (src[i++] == '\n')
                break;
        }
        System.arraycopy(src, src_off, dst, dst_off, i - src_off);
        return i - src_off;
    }
    
    public long skip(long n) throws IOException {
	long avail = count - pos;
        // Example: with 100 bytes buffered, skip(150) consumes them and asks the source to skip
        // the other 50.
        if (n <= avail) {
            pos += n;
            return n;
        }
        pos += avail;
	if (chunking)
	    return avail + chunkIn.skip(n - avail);
	return avail + in.skip(n - avail);
    }
    
    public int available() throws IOException {
	if (chunking)
	    return count - pos + chunkIn.available();
        return count - pos + in.available();
    }
    
    public boolean eof() throws IOException {
        if (pos >= count) {
            fill();
            if (pos >= count)
                return true;
        }
        return false;
    }
    
    protected void fill() throws IOException {
	if (closed)
	    return;
	
	int n;
	
	// Guard the read with an alarm that closes the stream on timeout.
	if (timeout > 0) {
	    alarm.setTimeFromNow(timeout);
	    am.schedule(alarm);
	    try {
		if (chunking)
		    n = chunkIn.read(buf, 0, buf.length);
		else
		    n = in.read(buf, 0, buf.length);
	    } 
	    catch (IOException e) {
		// An IOException raised after the alarm closed the source is the timeout, and it is
		// reported as end of input rather than as an error.
		am.cancel(alarm);
		if (closed)
		    return;
		throw e;
	    }
	    am.cancel(alarm);
	}
	else {
	    if (chunking)
		n = chunkIn.read(buf, 0, buf.length);
	    else
		n = in.read(buf, 0, buf.length);
	}
	// At end of input pos and count are left equal, so callers see no data and return -1.
	if (n > 0) {
	    pos = 0;
	    count = n;
	}
    }
    
    public void handleAlarm(Alarm expired) {
	try {
	    if (chunking)
		chunkIn.close();
	    else
		in.close();
	}
	catch (IOException e) { }
	closed = true;
    } 
    
    // Should not close
    public void close() { }
    
    public void startChunking() {
	chunking = true;
	if (chunkIn == null) 
	    chunkIn = new ChunkedInputStream(in);
	else
	    chunkIn.reset(in);
    }

}

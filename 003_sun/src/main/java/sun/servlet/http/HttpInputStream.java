package sun.servlet.http;

import java.io.IOException;
import java.io.InputStream;
import java.servlet.ServletInputStream;

/**
 * The buffered input stream of a connection, read one request after
 * another.  init sets the raw stream; next starts the count of the
 * bytes of a new request.
 */
public class HttpInputStream extends ServletInputStream {

    protected InputStream in;
    protected byte[] buf;
    protected int count;
    protected int pos;
    protected int total;

    public HttpInputStream(int size) {
	buf = new byte[size];
    }

    public HttpInputStream() {
	this(512);
    }

    /**
     * Reads from a new raw stream, dropping what is buffered.
     */
    public void init(InputStream in) throws IOException {
	this.in = in;
	pos = 0;
	count = 0;
    }

    /**
     * Starts a new request: the byte count goes back to zero, what is
     * buffered stays.
     */
    public void next() {
	// Bytes left in buf from the last request are counted when they are read, not here.
	total = 0;
    }

    /**
     * Returns the number of bytes read since next.
     */
    public int getTotalBytes() {
	return total;
    }

    public int read() throws IOException {
	if (pos >= count) {
	    fill();
	    // fill changes nothing when the raw read gives no bytes, so pos >= count still holds and
	    // means the end.
	    if (pos >= count)
		return -1;
	}
	total++;
	return buf[pos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
	if (len <= 0)
	    return 0;
	int avail = count - pos;
	if (avail <= 0) {
	    fill();
	    avail = count - pos;
	    if (avail <= 0)
		return -1;
	}
	// At most what is buffered is returned, refilling only when empty, so fewer than len bytes may
	// come back.
	if (avail < len)
	    len = avail;
	System.arraycopy(buf, pos, b, off, len);
	pos += len;
	total += len;
	return len;
    }

    public int readLine(byte[] b, int off, int len) throws IOException {
	if (len <= 0)
	    return 0;
	int avail = count - pos;
	if (avail <= 0) {
	    fill();
	    avail = count - pos;
	    if (avail <= 0)
		return -1;
	}
	if (avail < len)
	    len = avail;
	int i = pos;
	// Stops after the first '\n' or after len bytes; with "GET /\nHost" buffered and len 100, 6
	// bytes come back.
	while (len-- > 0)
	    if (buf[i++] == '\n')
		break;
	int n = i - pos;
	System.arraycopy(buf, pos, b, off, n);
	pos = i;
	total += n;
	return n;
    }

    public int available() throws IOException {
	return count - pos + in.available();
    }

    private void fill() throws IOException {
	// Runs only when the buffer is empty, so writing from index 0 loses nothing.
	int n = in.read(buf, 0, buf.length);
	if (n > 0) {
	    pos = 0;
	    count = n;
	}
    }
}

package java.servlet;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream for reading a request's data, one line at a time
 * if needed.
 */
public abstract class ServletInputStream extends InputStream {

    protected ServletInputStream() { }

    /**
     * Reads bytes into b, starting at off, until len bytes are read
     * or a newline is read; the newline is kept.  Returns the number
     * of bytes read, or -1 at the end of the stream.
     */
    public int readLine(byte[] b, int off, int len) throws IOException {
	// A zero or negative len returns 0 without reading, so it is not taken for end of stream.
	if (len <= 0)
	    return 0;
	int count = 0, c;
	while ((c = read()) != -1) {
	    b[off++] = (byte)c;
	    count++;
	    // A line longer than len comes back in pieces of len bytes, and only the last piece ends
	    // in the newline.
	    if (c == '\n' || count == len)
		break;
	}
	// -1 only when the stream ends before any byte. A last line without a newline returns its
	// count.
	return count > 0 ? count : -1;
    }
}

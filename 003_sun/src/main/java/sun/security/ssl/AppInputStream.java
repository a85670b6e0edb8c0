/*
 * Serves application bytes from the input record r. Whenever r is empty, it asks the socket to
 * read the next record into r and tries again. It reports end of stream only when r is empty and
 * the socket says the connection is closed. All three methods are synchronized, so callers take
 * turns on the one record.
 */
package sun.security.ssl;

import java.io.IOException;

class AppInputStream extends SSLInputStream {

    private SSLSocket	socket;

    AppInputStream(SSLSocket s)
    {
	socket = s;
    }

    /* Turn off checks on the format of a record's header fields */
    public void disableFormatChecks() {
	r.disableFormatChecks(); }


    public synchronized int read() throws IOException {
	while (true) {
	    if (r.available() != 0)
		return r.read();
	    if (socket.isConnectionClosed())
		return -1;
	    socket.read(r);
	}
    }

    public synchronized int read(byte b[], int off, int len) throws IOException {
	while (true) {
	    if (r.available() != 0) {
		// This returns at most what the current record holds, so a short count does not mean the
		// stream has ended.
		len = Math.min(len, r.available());
		r.read(b, off, len);
		return len;
	    }
	    if (socket.isConnectionClosed())
		return -1;
	    socket.read(r);
	}
    }

    public synchronized long skip(long n) throws IOException {
	long		origN = n;

	while (n > 0) {
	    if (r.available() == 0 && socket.isConnectionClosed())
		return origN - n;
	    if (r.available() == 0)
		socket.read(r);

	    int	skipped;

	    skipped = (int) Math.min(n, (long)r.available());
	    r.skip(skipped);
	    n -= skipped;
	}
	return origN;
    }
}

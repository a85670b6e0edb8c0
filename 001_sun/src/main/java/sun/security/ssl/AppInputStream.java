package sun.security.ssl;

import java.io.IOException;

class AppInputStream extends SSLInputStream {
    private SSLSocket c;

    // always blocking
    // should be a way to implement timeout reads
    AppInputStream(SSLSocket c) {
	this.c = c;
    }

    public void disableFormatChecks() {
	r.disableFormatChecks();
    }

    // XXX alert_warning close_notify may have appeared ...

    // READ ONE BYTE
    public synchronized int read() throws IOException {
	// A record is read from the socket only when nothing is buffered.
	if (r.available() < 1)
	    c.read(r);
	return r.read ();
    }

    // READ MANY BYTES: blocks until some data is available
    public synchronized int read (byte b [], int off, int len)
    throws IOException
    {
        int amount = 0;

	if (r.available() == 0)
	    c.read (r);
	// Returns at most what one record holds, so a short count does not mean end of stream.
	amount = Math.min (len, r.available ());
	r.read (b, off, amount);
	return amount;
    }

    public synchronized long skip (long count) throws IOException {
	long	retval = count;

	// Reads records until the full count is skipped, so the return value always equals the
	// request.
	while (count > 0) {
	    int	bytes;

	    if (r.available() == 0)
		c.read (r);
	    bytes = (int) Math.min (count, (long)r.available ());
	    r.skip (bytes);
	    count -= bytes;
	}
	return retval;
    }

    // XXX should implement InputStream methods as receiving app data
    // can cause the handshake code to run ...
    // methods:  mark, reset, markSupported, available
}

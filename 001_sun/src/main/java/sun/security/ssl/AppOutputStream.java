package sun.security.ssl;

import java.io.IOException;

class AppOutputStream extends SSLOutputStream {
    private SSLSocket c;

    AppOutputStream(SSLSocket	c) {
	// Every record this stream sends is application data.
	super(new OutputRecord (Record.ct_application_data));
	this.c = c;
    }

    // XXX Lost Byte problems
    // XXX unsynchronized flag bit (and socket too) for concurrent writes

    public void write(byte b[], int off, int len)
	throws IOException 
    { 
	// Locking the socket keeps flush and other writers from sending this record buffer midway
	// through a copy.
	synchronized (c) {
	    while (len > 0) {
		int amount  = Math.min (len, r.available ());

		// A full buffer is sent before more is copied. Less than a full record stays buffered
		// until flush.
		if (amount == 0)
		    c.write (r);
		else {
		    r.write (b, off, amount);
		    len -= amount;
		    off += amount;
		}
	    }
	}
    }
	
    public void flush() throws IOException {
	synchronized (c) { c.write (r); }
    }
}

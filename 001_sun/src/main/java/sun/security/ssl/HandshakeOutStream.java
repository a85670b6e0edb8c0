/*
 * Buffers handshake bytes in one handshake-type OutputRecord set up with the given MD5 and SHA
 * digests; write fills the record and hands it to the socket whenever it has no room, and flush
 * hands it over unconditionally.
 */
package sun.security.ssl;

import java.io.IOException;
import java.security.MessageDigest;

class HandshakeOutStream extends SSLOutputStream {
    private SSLSocket		conn;
    HandshakeOutStream(SSLSocket c, MessageDigest m[], MessageDigest s[]) {
	super(new OutputRecord(Record.ct_handshake));
	r.initHashes(m, s);
	conn = c;
    }
    void doHashes() {
	r.doHashes();
    }
    public void write(byte b[], int off, int len) throws IOException {
	while (len > 0) {
	    int count = Math.min(len, r.available());
	    
	    if (count == 0) {
		conn.write(r);
	    } else {
		r.write(b, off, count);
		off += count;
		len -= count;
	    }
	}
    }
    public void flush() throws IOException {
	conn.write(r);
    }
}

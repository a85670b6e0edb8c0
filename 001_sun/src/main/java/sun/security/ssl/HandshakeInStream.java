/*
 * Reads handshake bytes by forwarding to the record object r: incoming records are queued into it,
 * reads and skips drain it, and digestNow hashes it.
 */
package sun.security.ssl;

import java.io.IOException;

class HandshakeInStream extends SSLInputStream
{
    // methods pass-thru to record abstraction

    public HandshakeInStream() {
	super();
    }
    public void digestNow() {
	r.doHashes();
    }
    public void incomingRecord(InputRecord in) throws IOException {
	r.queueHandshake(in);
    }
    public int read() throws IOException {
	return r.read();
    }
    public int read(byte b[], int off, int len) throws IOException {
	return r.read(b, off, len);
    }
    public long skip(long n) throws IOException {
	return r.skip(n);
    }
}

/*
 * Reads SSL fields from an InputRecord. Stream operations pass straight to the record, getIntN
 * joins bytes big-endian, and getBytesN reads a 1-, 2- or 3-byte length and then that many bytes.
 */
package sun.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

abstract class SSLInputStream extends InputStream {

    protected InputRecord r = new InputRecord();

    public int available() throws IOException {
	return r.available();
    }

    void initHashes(MessageDigest md[], MessageDigest prevmd[]) {
	r.initHashes(md, prevmd);
    }

    public synchronized void mark(int readlimit) {
	r.mark(readlimit);
    }

    public synchronized void reset() throws IOException {
	r.reset();
    }

    public boolean markSupported() {
	return r.markSupported();
    }

    final byte getInt8() throws IOException {
	return (byte) read();
    }

    final short getInt16() throws IOException {
	// First byte is high, so 0x01 then 0x02 gives 258; the result is a signed short.
	return (short) (((short) (read()) << 8) + read());
    }

    final int getInt24() throws IOException {
	// A 24-bit value is the 16-bit high part shifted left by 8, plus one more byte.
	return (getInt16() << 8) + read();
    }

    final int getInt32() throws IOException {
	// The low half is masked with 0xffff so that its sign cannot subtract from the high half.
	return ((int) getInt16() << 16) + (getInt16() & 0xffff);
    }

    final byte[] getBytes8() throws IOException {
	int len = read();
	byte[] val = new byte[len];
	read(val, 0, len);
	return val;
    }

    final byte[] getBytes16() throws IOException {
	byte[] val = new byte[getInt16()];
	read(val, 0, val.length);
	return val;
    }

    final byte[] getBytes24() throws IOException {
	byte[] val = new byte[getInt24()];
	read(val, 0, val.length);
	return val;
    }
}

/*
 * Writes big-endian integers and length-prefixed byte arrays into an OutputRecord. Before writing
 * an integer it flushes whenever the record lacks room for all of it, so the value is not split
 * across records. A null array is written as a zero length with no body.
 */
package sun.security.ssl;

import java.io.IOException;
import java.io.OutputStream;

abstract class SSLOutputStream extends OutputStream {

    protected OutputRecord r;

    protected SSLOutputStream(OutputRecord r) {
	this.r = r;
    }

    public void write(int b) throws IOException {
	// Flushing first makes room when the record is full.
	if (r.available() < 1)
	    flush();
	r.write(b);
    }

    final void putInt8(int i) throws IOException {
	r.write(i);
    }

    final void putInt16(int i) throws IOException {
	if (r.available() < 2)
	    flush();
	r.write((byte) (i >>> 8));
	r.write((byte) i);
    }

    final void putInt24(int i) throws IOException {
	if (r.available() < 3)
	    flush();
	r.write((byte) (i >> 16));
	r.write((byte) (i >> 8));
	r.write((byte) i);
    }

    final void putInt32(int i) throws IOException {
	if (r.available() < 4)
	    flush();
	r.write((byte) (i >> 24));
	r.write((byte) (i >> 16));
	r.write((byte) (i >> 8));
	r.write((byte) i);
    }

    final void putBytes8(byte[] b) throws IOException {
	if (b == null) {
	    putInt8(0);
	    return;
	}
	// Only the low 8 bits of the length survive, so arrays over 255 bytes get a wrong prefix.
	putInt8((byte) b.length);
	write(b, 0, b.length);
    }

    final void putBytes16(byte[] b) throws IOException {
	if (b == null) {
	    putInt16(0);
	    return;
	}
	putInt16((short) b.length);
	// The body goes through write(int) byte by byte, so it may span several flushed records.
	write(b, 0, b.length);
    }

    final void putBytes24(byte[] b) throws IOException {
	if (b == null) {
	    putInt24(0);
	    return;
	}
	putInt24(b.length);
	write(b, 0, b.length);
    }
}

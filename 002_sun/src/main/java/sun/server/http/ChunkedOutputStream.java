package sun.server.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a response body with "Transfer-Encoding: chunked": each
 * write becomes one chunk, done() writes the last chunk.
 */
class ChunkedOutputStream extends OutputStream {
    private OutputStream out;
    private static final byte[] CRLF = { '\r', '\n' };

    ChunkedOutputStream(OutputStream out) {
	this.out = out;
    }

    /**
     * Lets one instance write another response body.
     */
    void reset(OutputStream out) {
	this.out = out;
    }

    public void write(int b) throws IOException {
	write(new byte[] { (byte)b }, 0, 1);
    }

    public void write(byte b[], int off, int len) throws IOException {
	// a chunk of size 0 would end the body
	if (len == 0)
	    return;
	// Size in lower-case hex without leading zeros, e.g. 300 bytes gives "12c".
	byte[] size = Integer.toHexString(len).getBytes();
	out.write(size, 0, size.length);
	out.write(CRLF, 0, 2);
	out.write(b, off, len);
	out.write(CRLF, 0, 2);
    }

    public void flush() throws IOException {
	out.flush();
    }

    /**
     * Write the last chunk, which ends the body.
     */
    void done() throws IOException {
	// The "0" line followed by the empty trailer line. Without this call the reader never sees the
	// body end.
	out.write('0');
	out.write(CRLF, 0, 2);
	out.write(CRLF, 0, 2);
	out.flush();
    }
}

package sun.server.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the body of a request sent with "Transfer-Encoding: chunked",
 * giving the data of its chunks.
 */
class ChunkedInputStream extends InputStream {
    private InputStream in;
    private int remaining;
    private boolean eof;

    ChunkedInputStream(InputStream in) {
	reset(in);
    }

    /**
     * Lets one instance read another body; a partly read chunk and the end mark are dropped.
     */
    void reset(InputStream in) {
	this.in = in;
	remaining = 0;
	eof = false;
    }

    public int read() throws IOException {
	byte[] b = new byte[1];
	if (read(b, 0, 1) == -1)
	    return -1;
	return b[0] & 0xff;
    }

    public int read(byte b[], int off, int len) throws IOException {
	if (eof)
	    return -1;
	if (remaining == 0) {
	    // chunk-size [; extension] CRLF; the last chunk has size 0
	    String line = readLine();
	    // Chunk extensions after ';' are dropped, e.g. "1a;x=y" gives size 0x1a = 26.
	    int semi = line.indexOf(';');
	    if (semi != -1)
		line = line.substring(0, semi);
	    try {
		remaining = Integer.parseInt(line.trim(), 16);
	    } catch (NumberFormatException e) {
		throw new IOException("bad chunk size: " + line);
	    }
	    if (remaining == 0) {
		// skip the trailer up to its empty line
		while (readLine().length() > 0)
		    ;
		eof = true;
		return -1;
	    }
	}
	// Never reads past the chunk, so the CRLF after its data is never returned as data.
	int n = in.read(b, off, Math.min(len, remaining));
	if (n == -1)
	    throw new IOException("chunked body ends early");
	remaining -= n;
	if (remaining == 0)
	    readLine();		// the CRLF after the chunk's data
	return n;
    }

    public int available() throws IOException {
	// Never counts past the current chunk, and is 0 between chunks even when more bytes are
	// buffered.
	return Math.min(remaining, in.available());
    }

    public void close() throws IOException {
	in.close();
    }

    private String readLine() throws IOException {
	StringBuffer buf = new StringBuffer();
	int c;
	// A line ends at LF, and a CR anywhere in it is dropped.
	while ((c = in.read()) != '\n') {
	    if (c == -1)
		throw new IOException("chunked body ends early");
	    if (c != '\r')
		buf.append((char)c);
	}
	return buf.toString();
    }
}

/*
 * Buffers response bytes and sends them to the connection stream or, after startChunking, through
 * a chunked encoder. Every write and print first asks the response to emit its status line and
 * headers, so res must be assigned before any output. written counts every byte accepted, headers
 * included, and is what size reports.
 */
package sun.server.http;

import java.io.IOException;
import java.io.OutputStream;
import java.servlet.ServletOutputStream;

public class HttpOutputStream extends ServletOutputStream {

    protected OutputStream out;
    protected byte[] buf;
    protected int count;
    protected int written;
    protected boolean chunking = false;
    protected ChunkedOutputStream chunkOut;
    HttpResponse res;

    public HttpOutputStream(int size) {
	this.buf = new byte[size];
    }
    
    public HttpOutputStream() { 
	this(512);  
    }

    public void reset(OutputStream out) {
	// Terminates a chunked body left over from the previous response before rebinding to the new
	// stream.
	if (chunking) {
	    try { chunkOut.done(); } catch (IOException e) { }
	}
	this.chunking = false;
	this.out = out;
	this.written = 0;
	this.count = 0;
    }
	
    public void startChunking() throws IOException {
	flush();	// the headers go before the chunks
	chunking = true;
	if (chunkOut == null) 
	    chunkOut = new ChunkedOutputStream(out);
	else
	    chunkOut.reset(out);
    }
    
    public int size() {
	return written;
    }
    
    public void write(int b) throws IOException {
	res.writeHeaders();
	if (count == buf.length)
	    flush();
	buf[count++] = (byte)b;
	written++;
    }
    
    public void write(byte b[], int off, int len) throws IOException {
	res.writeHeaders();
	if (len <= (buf.length - count)) {
	    System.arraycopy(b, off, buf, count, len);
	    count += len;
	}
	else {
	    // Data that doesn't fit is sent directly after the buffered bytes; for example, with 500
	    // of 512 bytes buffered, a 20-byte write flushes 500 bytes and then sends 20 unbuffered.
	    flush();
	    if (chunking)
		chunkOut.write(b, off, len);
	    else
		out.write(b, off, len);
	}
	written += len;
    }

    public void flush() throws IOException {
	if (chunking) {
	    chunkOut.write(buf, 0, count);
	    chunkOut.flush();
	} 
	else {
	    out.write(buf, 0, count);
	    out.flush();
	}
	count = 0;
    }
    
    public void print(String s) throws IOException {
	res.writeHeaders();
	int slen = s.length();
	int buflen = buf.length;
	for (int i = 0; i < slen; i++) {
	    if (count == buflen)
		flush();
	    // Only the low eight bits of each char are kept.
	    buf[count++] = (byte)s.charAt(i);
	}
	written += slen;
    }
    
    public void print(int i) throws IOException {
	print(String.valueOf(i));
    }

    public void print(long l) throws IOException {
	print(String.valueOf(l));
    }

    public void println(String s) throws IOException {
	print(s);
	println();
    }

    public void println(int i) throws IOException {
	print(i);
	println();
    }

    public void println(long l) throws IOException {
	print(l);
	println();
    }

    public void println() throws IOException {
	print("\r\n");
    }

    public void close() {
	try {
	    flush();
	    if (chunking)
		chunkOut.done();
	    // Cleared so that a later reset does not terminate the same chunked body a second time.
	    chunking = false;
	}
	catch (IOException e) { }
    }
}

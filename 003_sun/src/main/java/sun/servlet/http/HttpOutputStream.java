package sun.servlet.http;

import java.io.IOException;
import java.io.OutputStream;
import java.servlet.ServletOutputStream;
import java.util.Observable;
import java.util.Observer;

/**
 * The buffered output stream of a connection, written one response
 * after another.  Before the first byte of a response goes out, and at
 * the latest when it is flushed, its observers are told, so that the
 * response can write its status line and headers first.
 */
public class HttpOutputStream extends ServletOutputStream {

    protected OutputStream out;
    protected byte[] buf;
    protected int count;
    protected int total;
    private boolean committed;
    private Committer committer = new Committer();

    public HttpOutputStream(int size) {
	buf = new byte[size];
    }

    public HttpOutputStream() {
	this(512);
    }

    /**
     * Writes to a new raw stream from now on.
     */
    public void init(OutputStream out) throws IOException {
	this.out = out;
	// committed and total are kept; next resets them.
	count = 0;
    }

    /**
     * Starts a new response.
     */
    public void next() {
	// total also counts the status line and headers, which the observer writes through this
	// stream.
	total = 0;
	committed = false;
    }

    public void addObserver(Observer o) {
	committer.addObserver(o);
    }

    /**
     * Returns the number of bytes written since next.
     */
    public int getTotalBytes() {
	return total;
    }

    public void write(int b) throws IOException {
	// Observers are told before the first byte is buffered, so what they write comes ahead of the
	// data.
	commit();
	if (count == buf.length)
	    writeBuffer();
	buf[count++] = (byte)b;
	total++;
    }

    public void write(byte[] b, int off, int len) throws IOException {
	commit();
	// A write larger than the free room sends the held bytes first, then this one directly,
	// keeping the order; with 500 of 512 held, a 20-byte write sends 500, then 20.
	if (len <= buf.length - count) {
	    System.arraycopy(b, off, buf, count, len);
	    count += len;
	} else {
	    writeBuffer();
	    out.write(b, off, len);
	}
	total += len;
    }

    public void flush() throws IOException {
	commit();
	writeBuffer();
	out.flush();
    }

    /**
     * Flushes the response; the connection stays open.
     */
    public void close() throws IOException {
	// The raw stream stays open for the next response.
	flush();
    }

    private void writeBuffer() throws IOException {
	if (count > 0) {
	    out.write(buf, 0, count);
	    count = 0;
	}
    }

    private void commit() {
	if (!committed) {
	    // Set before observers are told, so their own writes through this stream don't tell them
	    // again.
	    committed = true;
	    committer.commit();
	}
    }

    private class Committer extends Observable {
	void commit() {
	    setChanged();
	    notifyObservers();
	}
    }
}

package sun.server.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sun.server.util.Cacheable;

/**
 * A file held in memory with its MIME type and modification time; 003's
 * FileServlet keeps it in an LRUCache.
 */
class CachedFile implements Cacheable {
    private byte[] data;
    private String type;
    private long modified;
    private Object context;

    /**
     * Read length bytes of the file from in.
     */
    CachedFile(InputStream in, int length, String type, long modified)
	throws IOException
    {
	// read may return fewer bytes than asked, hence the loop. A stream that ends before length
	// bytes throws instead of leaving zeros at the tail.
	data = new byte[length];
	for (int n = 0, i; n < length; n += i) {
	    i = in.read(data, n, length - n);
	    if (i == -1)
		throw new IOException("file shorter than " + length + " bytes");
	}
	this.type = type;
	this.modified = modified;
    }

    public int size() {
	return data.length;
    }

    public boolean replaceNotify() {
	return true;
    }

    public Object getContext() {
	return context;
    }

    public void setContext(Object context) {
	this.context = context;
    }

    int length() {
	return data.length;
    }

    String mimeType() {
	return type;
    }

    long lastModified() {
	return modified;
    }

    /**
     * Each call gives a new stream, so readers don't share a position; they do share the one data
     * array.
     */
    InputStream getInputStream() {
	return new ByteArrayInputStream(data);
    }

    void writeTo(OutputStream out) throws IOException {
	out.write(data, 0, data.length);
    }
}

package sun.servlet.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import sun.server.util.ExDate;

/**
 * The headers of a request or a response, each a name and a value.
 * Names are matched ignoring case; a name is held once.
 */
public class MimeHeaders {

    /**
     * Grows by doubling: 10, 20, 40.
     */
    private MimeHeaderField[] fields = new MimeHeaderField[10];
    private int count;

    /**
     * Removes all the headers.
     */
    public void clear() {
	// Field objects stay in the array for add to reuse.
	count = 0;
    }

    /**
     * Returns the value of the named header, or null.
     */
    public String getHeader(String name) {
	MimeHeaderField f = find(name);
	// null only when the header is absent.
	return f == null ? null : f.value.toString();
    }

    public void putHeader(String name, String value) {
	// An existing header of that name, in any case, gets the new value.
	field(name).value.setString(value);
    }

    public void putIntHeader(String name, int value) {
	putHeader(name, String.valueOf(value));
    }

    /**
     * Sets the named header to the date, in the form of RFC 1123.
     */
    public void putDateHeader(String name, long date) {
	putHeader(name, new ExDate(date).toGMTString());
    }

    /**
     * Returns the value of the header whose name is the len bytes of b
     * at off, adding the header if there is none, for the caller to set.
     */
    public MessageBytes putHeader(byte[] b, int off, int len) {
	for (int i = 0; i < count; i++)
	    if (fields[i].name.equalsIgnoreCase(b, off, len))
		return fields[i].value;
	MimeHeaderField f = add();
	// The name points into b without copying.
	f.name.setBytes(b, off, len);
	return f.value;
    }

    /**
     * Returns the names of the headers.
     */
    public Enumeration names() {
	Vector v = new Vector(count);
	for (int i = 0; i < count; i++)
	    v.addElement(fields[i].name.toString());
	return v.elements();
    }

    /**
     * Writes each header as a line "name: value".
     */
    public void write(OutputStream out) throws IOException {
	for (int i = 0; i < count; i++) {
	    fields[i].name.write(out);
	    out.write(':');
	    out.write(' ');
	    fields[i].value.write(out);
	    // Each line ends with CR LF; the empty line after the headers is the caller's.
	    out.write('\r');
	    out.write('\n');
	}
    }

    private MimeHeaderField find(String name) {
	for (int i = 0; i < count; i++)
	    if (fields[i].name.equalsIgnoreCase(name))
		return fields[i];
	return null;
    }

    private MimeHeaderField field(String name) {
	MimeHeaderField f = find(name);
	if (f == null) {
	    f = add();
	    f.name.setString(name);
	}
	return f;
    }

    private MimeHeaderField add() {
	if (count == fields.length) {
	    MimeHeaderField[] n = new MimeHeaderField[count * 2];
	    System.arraycopy(fields, 0, n, 0, count);
	    fields = n;
	}
	MimeHeaderField f = fields[count];
	// A field left by clear is reused and its MessageBytes set again.
	if (f == null)
	    fields[count] = f = new MimeHeaderField();
	count++;
	return f;
    }
}

class MimeHeaderField {
    final MessageBytes name = new MessageBytes();
    final MessageBytes value = new MessageBytes();
}

package sun.server.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * A string, backed by an array of bytes and an offset.
 * <p>This is often more space efficient than java.lang.String, since
 * (a) this is backed by the entire byte array, instead of a per-string copy,
 * and (b) this stores a single byte per character, instead of two bytes per
 * character.
 * <p>The one wrinkle is that creating a MessageString with
 * an array of bytes sets the data for this MessageString, it doesn't copy it,
 * so be sure to make a copy beforehand if necessary.
 */
class MessageString {
    /** the bytes of the string */
    protected byte buf[];

    /** offset into the bytes */
    protected int off;

    /** number of bytes in the string */
    protected int len;

    /**
     * Reset this instance. Note that the underlying byte array is no
     * longer backing this MessageString.
     */
    public void reset() {
	// Only buf is cleared, so off and len keep their old values. isSet reports false until set is
	// called again.
	buf = null;
    }

    /**
     * Sets this to be backed by buf starting at offset off for length len.
     */
    public void set(byte buf[], int off, int len) {
	this.buf = buf;
	this.off = off;
	this.len = len;
    }

    public boolean isSet() {
	if (buf == null) {
	    return false;
        }
        else {
            return true;
        }
    }
        

    /**
     * Returns the bytes as a string.
     *
     * @exception        ArrayIndexOutOfBoundsException   if out-of-bounds
     */
    public String toString() {
        // The 0 is the high byte of every char, so each byte maps to the char with the same
        // unsigned value, from 0 to 255.
        return new String(buf, 0, off, len);
    }

    /**
     * Returns the bytes as an integer, for instance if the string is "200",
     * this will return the integer 200. If there's no string there, or
     * if it isn't an integer, then NumberFormatException is thrown.
     *
     * @exception NumberFormatException if number is empty or is not a valid integer
     */
    public int toInteger() throws NumberFormatException {
	byte buf[] = this.buf;
	int len = this.len;
	int off = this.off;
	byte b; // holds byte from buf for the duration of the if statement
        int result;

	// Only digits are accepted, with no sign and no spaces, and an empty string throws. For "200"
	// the result goes 2, then 20, then 200.
	if (len > 0 && isDigit(b = buf[off++])) {
	    result = (b - '0');
	} else {
            throw new NumberFormatException();
	}

	while (--len > 0) {
	    if (isDigit(b = buf[off++])) {
		result = result * 10 + b - '0';
	    } else {
                throw new NumberFormatException();
	    }
	}

        return result;
    }

    /**
     * Return true if b is a digit (0-9).
     * @param b  the byte
     */
    protected static final boolean isDigit(byte b) {
	if (b >= '0' && b <= '9') {
	    return true;
        }
        else {
            return false;
        }
    }

    /** if necessary, lop off anything of the form ";..." at the end.
     *
     * @exception IllegalArgumentException if string cannot be parsed
     */
    public long toDate() throws IllegalArgumentException {
	byte buf[] = this.buf;
	int len = this.len;
	int off = this.off;
	int beg = off;

	// The scan runs backwards from the last byte and stops at the first ';' it finds, which is the
	// last one in the string. The very first byte is never checked. For example, "a;b;c" is cut to
	// "a;b".
	for (int i = off + len; --i > beg;) {
	    if (buf[i] == ';') {
		len = i - beg;
                break;
	    }
	}

	// Date.parse throws IllegalArgumentException when the remaining text is not a date.
	return Date.parse(new String(buf, 0, off, len));
    }

    /**
     * Return true if this string equals the one passed in.
     */
    public boolean equals(String s) {
        int len = this.len;
	if (len != s.length()) {
	    return false;
        }

	byte buf[] = this.buf;
	int off = this.off;

	for (int i = 0; i < len; ++i) {
	    // Bytes are compared as signed values, so bytes 0x80 and above never equal any char. Only
	    // ASCII text can match.
	    if (buf[off++] != s.charAt(i)) {
		return false;
            }
        }

	return true;
    }

    /**
     * Return true if this string equals the bytes passed in.
     */
    public boolean equals(byte bytes[], int off2, int len2) {
	// Lengths are checked first, so two empty ranges are equal.
	if (len2 != len) {
	    return false;
        }

	byte buf[] = this.buf;
	int off = this.off;

        while (true) {
            if (len2-- <= 0) {
                return true;
            }

            if (bytes[off2++] != buf[off++]) {
                break;
            }
        }

	return false;
    }

    /**
     * Return true if this string equals the one passed in, ignoring case.
     */
    public boolean equalsIgnoreCase(String s) {
        int len = this.len;
	if (len != s.length()) {
	    return false;
        }

	byte buf[] = this.buf;
	int off = this.off;

	for (int i = 0; i < len; ++i) {
	    if (toLower(buf[off++]) != toLower((byte) s.charAt(i))) {
		return false;
            }
        }

	return true;
    }

    /**
     * Return true if this string equals the bytes passed in, ignoring case.
     */
    public boolean equalsIgnoreCase(byte bytes[], int off2, int len2) {
	if (len2 != len) {
	    return false;
        }

	byte buf[] = this.buf;
	int off = this.off;

        while (true) {
            if (len2-- <= 0) {
                return true;
            }

            if (toLower(bytes[off2++]) != toLower(buf[off++])) {
                break;
            }
        }

	return false;
    }

    /**
     * Returns b with ASCII upper-case letters lowercased.
     */
    protected static final byte toLower(byte b) {
	// Only ASCII A to Z change. All other bytes, including non-ASCII ones, are returned unchanged.
	if (b >= 'A' && b <= 'Z') {
	    return (byte) ('a' + b - 'A');
        }
        else {
            return b;
        }
    }
    /**
     * Write out the entire message.
     */
    public void write(OutputStream out) throws IOException {
        // This writes only this slice, not the whole backing array.
        out.write(buf, off, len);
    }
}

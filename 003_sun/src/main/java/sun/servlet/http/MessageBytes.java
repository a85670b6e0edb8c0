package sun.servlet.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A string held as bytes of a larger array: an offset and a length into
 * the array, one byte per character.  Setting the bytes does not copy
 * them.
 */
public class MessageBytes {

    private byte[] bytes;
    private int offset;
    private int length;

    /**
     * Sets this to the len bytes of b starting at off.
     */
    public void setBytes(byte[] b, int off, int len) {
	// No copy is made; b must not change while this is in use.
	bytes = b;
	offset = off;
	length = len;
    }

    /**
     * Sets this to the characters of s, one byte each.
     */
    public void setString(String s) {
	int len = s.length();
	byte[] b = new byte[len];
	// Keeps the low byte of each char; chars above 255 lose their high byte.
	s.getBytes(0, len, b, 0);
	setBytes(b, 0, len);
    }

    /**
     * Unsets this.
     */
    public void reset() {
	// offset and length stay, but isSet is false and toString returns null.
	bytes = null;
    }

    public boolean isSet() {
	return bytes != null;
    }

    public byte[] getBytes() {
	return bytes;
    }

    public int getOffset() {
	return offset;
    }

    public int getLength() {
	return length;
    }

    public String toString() {
	if (bytes == null)
	    return null;
	// High byte 0: each byte becomes a char from 0 to 255.
	return new String(bytes, 0, offset, length);
    }

    /**
     * Returns the bytes as a decimal integer.
     *
     * @exception NumberFormatException if they are not one
     */
    public int toInteger() throws NumberFormatException {
	int len = length;
	int off = offset;
	if (len <= 0)
	    throw new NumberFormatException();
	int result = 0;
	while (len-- > 0) {
	    byte b = bytes[off++];
	    if (b < '0' || b > '9')
		throw new NumberFormatException();
	    // Digits only, so a sign or space fails; "042" gives 42.
	    result = result * 10 + b - '0';
	}
	return result;
    }

    /**
     * Returns true if this equals s, ignoring case.
     */
    public boolean equalsIgnoreCase(String s) {
	if (bytes == null || length != s.length())
	    return false;
	int off = offset;
	for (int i = 0; i < length; i++)
	    if (toLower(bytes[off++]) != toLower((byte)s.charAt(i)))
		return false;
	return true;
    }

    /**
     * Returns true if this equals the len bytes of b at off, ignoring case.
     */
    public boolean equalsIgnoreCase(byte[] b, int off, int len) {
	if (bytes == null || length != len)
	    return false;
	int o = offset;
	for (int i = 0; i < len; i++)
	    if (toLower(bytes[o++]) != toLower(b[off++]))
		return false;
	return true;
    }

    private static byte toLower(byte b) {
	if (b >= 'A' && b <= 'Z')
	    return (byte)(b - 'A' + 'a');
	return b;
    }

    /**
     * Writes the bytes to out.
     */
    public void write(OutputStream out) throws IOException {
	out.write(bytes, offset, length);
    }
}

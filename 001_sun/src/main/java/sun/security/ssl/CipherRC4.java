/*
 * Base for RC4 ciphers backed by the jsafe native library. encrypt and decrypt both apply the same
 * native xor, because XORing with the same RC4 keystream undoes itself.
 */
package sun.security.ssl;

abstract
class CipherRC4 extends CipherBox {

    static {
	System.loadLibrary ("jsafe");
    }

    private long algObj; // Algorithm object, from C.
    private long keyObj; // JSafe RC4 key object, from C.

    protected native void finalize();
    protected native void nativeInit (byte[] kData);
    private native void xor (byte [] b, int offset, int count);

    public int decrypt (byte buffer[], int offset, int count) {
	// Range check: a 10-byte buffer with offset 4 allows a count of up to 6, and a count of 7
	// throws.
	if (buffer.length - offset < count)
	    throw new IllegalArgumentException ();
	xor (buffer, offset, count);
	return count;
    }

    public int encrypt (byte buffer[], int offset, int count) {
	if (buffer.length - offset < count)
	    throw new IllegalArgumentException ();
	xor (buffer, offset, count);
	return count;
    }

    protected CipherRC4() {
    }

}

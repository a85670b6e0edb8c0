package sun.security.ssl;

/**
 * RC4 stream cipher, implemented by a native library.
 */

class CipherRC4 extends CipherBox {

    static {
	// A load failure leaves canDo false, so hasRC4 reports false and newCipherBox returns null
	// instead of a box.
	try {
	    System.loadLibrary("jsafe");
	    canDo = true;
	} catch (UnsatisfiedLinkError e) {
	} catch (Exception e) {
	}
    }

    private long algObj, keyObj;
    protected native void finalize ();
    protected native void nativeInit (byte[] keyBytes);
    public static boolean hasRC4() { return canDo; }
    protected static boolean canDo;
    private native void xor (byte[] b, int offset, int len);

    /** This is a stream cipher; ignores block count. */
    public int decrypt (byte[] b, int offset, int len) {
	// Rejects ranges running past the buffer end. xor works in place, so the output length equals
	// the input length.
	if (b.length - offset < len)
	    throw new IllegalArgumentException ();
	xor (b, offset, len);
	return len;
    }

    /** This is a stream cipher; ignores block count.  */
    public int encrypt (byte[] b, int offset, int len) {
	if (b.length - offset < len)
	    throw new IllegalArgumentException ();
	xor (b, offset, len);
	return len;
    }

    /** Keyless constructor, used to create cipher boxes */
    protected CipherRC4() { }


    public int keySize()			{ return 16; }
    public int keyMaterialSize()		{ return 16; }
    public String toString()			{ return "RC4_128"; }

    /**
     * Creates a new RC4 cipher box, using the key material
     * provided; the IV must be empty.
     */
    public CipherBox newCipherBox (byte[] key, byte[] iv) {
	if (!canDo)
	    return null;
	// RC4 takes no IV: null or empty is accepted, anything else throws.
	if (iv != null && iv.length != 0)
	    throw new IllegalArgumentException ();
	CipherRC4 c = new CipherRC4 ();
	c.nativeInit (key);
	return c;
    }
}

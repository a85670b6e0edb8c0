package sun.security.ssl;

/**
 * Symmetric bulk cipher used to protect SSL records.
 */
abstract class CipherBox {

    /** Encrypts buffer in-place, and returns length of resulting output. */
    public abstract int encrypt (byte[] b, int offset, int len);

    /** Decrypts buffer in-place, and returns length of resulting output */
    public abstract int decrypt (byte[] b, int offset, int len);

    /**
     * Creates a new cipher box, using the key material and IV.
     *
     * @param decodedKey
     *		a byte array containing just the bytes of the raw 
     * 		secret key, which would need to be decoded before use.
     *
     * @param iv
     *		the IV.
     */
    public abstract CipherBox newCipherBox (byte[] decodedKey, byte[] iv);


    /**
     * Returns the number of bytes of key material used by this cipher.
     */
    public abstract int keyMaterialSize();



    /**
     * Returns the size of the encryption key, in bytes.  For example,
     * DES uses 8 byte keys; it ignores the other bit in each byte.
     */
    public abstract int keySize();

    /**
     * Returns the size of the initialization vector, in bytes.
     * The IV is always the block size, or zero.
     */
    public int initVectorSize()		{ return 0; }


    /**
     * <em>getCipherType</em> returns the SSL-specific cipher type
     * of this object.
     */
    public int getCipherType()			{ return 0; }  // null tag.


    /**
     * Returns a kind of bulk cipher for use with the SSL protocol.
     *
     * @param type One of the SSL bulk cipher types
     * @param obfus Obfuscation bits should be used (e.g. for EXPORT)
     */
    public static CipherBox newCipher(int type, boolean obfus)
    {
	// Export mode allows null, RC4_40 and DES40. Otherwise RC4, DES and 3DES are allowed. Any
	// other pairing falls through to the throw.
	if (obfus)
	    switch (type) {
	    case CipherSpec.bca_null:
		return new CipherNULL ();
	    case CipherSpec.bca_rc4:
		return new CipherRC4_40 ();
	    case CipherSpec.bca_des40:
		return new CipherDES_40 ();
	    }
	else
	    switch (type) {
	    case CipherSpec.bca_rc4:
		return new CipherRC4 ();
	    case CipherSpec.bca_des:
		return new CipherDES ();
	    case CipherSpec.bca_3des:
		return new Cipher3DES ();
	    }
	// The message names the mode so an unsupported pairing can be told apart.
	throw new IllegalArgumentException("Cipher type = " + type 
		+ ", " + (obfus ? "exportable" : "US Domestic"));
    }

}

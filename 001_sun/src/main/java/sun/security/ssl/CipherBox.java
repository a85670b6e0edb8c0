package sun.security.ssl;

abstract
class CipherBox {

    public abstract int encrypt(byte buffer[], int offset, int count);

    // returns length of decrypted data.
    public abstract int decrypt(byte buffer[], int offset, int count);

    // factory
    public abstract CipherBox newCipherBox(byte key[], byte iv[]);

    // how much key material we need (bytes)
    public abstract int keyMaterialSize();  	

    // length of the keys we're dealing with (bytes)
    public abstract int keySize();				

    // initialization vector for block ciphers
    public int initVectorSize() { return 0; }	 

    /**
     * 0 unless a subclass overrides it.
     */
    public int getCipherType() { return 0; }

    /**
     * export chooses 40-bit RC4 or null. Otherwise only 128-bit RC4 is allowed, and other codes
     * throw IllegalArgumentException.
     */
    public static CipherBox newCipher (int cipher, boolean export) {

	if (export) {
	    switch (cipher) {
		case CipherSpec.bca_null:
		    return new CipherNULL ();
		case CipherSpec.bca_rc4:
		    return new CipherRC4_40 ();
		default:
		    throw new IllegalArgumentException("Cipher type = "
			+ cipher + ", exportable");
	    }
	} else {
	    switch (cipher) {
		case CipherSpec.bca_rc4:
		    return new CipherRC4_128 ();

		default:
		    throw new IllegalArgumentException("Cipher type = "
			+ cipher + ", US Domestic");
	    }
	}
    }
}

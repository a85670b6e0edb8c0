package sun.security.ssl;

/**
 * Exportable RC4: only 40 bits of secret key material are used.
 */

final class CipherRC4_40 extends CipherRC4 {

    public String toString()			{ return "RC4_40"; }
    /**
     * Same as the parent but builds a CipherRC4_40, so keyMaterialSize reports 5 while keySize
     * stays 16.
     */
    public CipherBox newCipherBox (byte[] key, byte[] iv) {
	if (!canDo)
	    return null;
	if (iv != null && iv.length != 0)
	    throw new IllegalArgumentException ();
	CipherRC4_40 c = new CipherRC4_40 ();
	c.nativeInit (key);
	return c;
    }


    public int keyMaterialSize()		{ return 5; }
}

package sun.security.ssl;

/**
 * Exportable DES: only 5 bytes of key material are used.
 */

final class CipherDES_40 extends AcmeCBC {
    private CipherDES_40(byte[] preKey, byte[] preIv)
    {
	super(new DesCipher(preKey));
	cbc.setIv(preIv);
    }

    /** Keyless constructor, used only to create cipher boxes */
    CipherDES_40() { }


    public String toString() {return "DES40_CBC";}

    /**
     * Creates a new CBC DES cipher box, using the key material
     * and initialization vector in the parameters.
     */
    public CipherBox newCipherBox (byte[] key, byte[] iv) {
	return new CipherDES_40 (key, iv);
    }


    /**
     * Only 5 bytes come from key material while the DES key is 8 bytes. newCipherBox passes key to
     * DesCipher as given.
     */
    public int keyMaterialSize()		{ return 5; }
    public int keySize()			{ return 8; }
}

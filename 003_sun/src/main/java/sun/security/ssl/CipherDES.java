package sun.security.ssl;

final class CipherDES extends AcmeCBC {
    private CipherDES(byte[] preKey, byte[] preIv)
    {
        super(new DesCipher(preKey));
        cbc.setIv(preIv);
    }

    /** Keyless constructor, used only to create cipher boxes */
    CipherDES() { }


    public String toString() {return "DES_CBC";}

    /**
     * Creates a new CBC DES cipher box, using the key material
     * and initialization vector in the parameters.
     */
    public CipherBox newCipherBox (byte[] key, byte[] iv) {
	return new CipherDES (key, iv);
    }


    /**
     * keyMaterialSize equals keySize: all 8 key bytes come from key material.
     */
    public int keyMaterialSize()		{ return 8; }
    public int keySize()			{ return 8; }
}

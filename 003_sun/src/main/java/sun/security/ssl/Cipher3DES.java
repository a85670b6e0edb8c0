package sun.security.ssl;

final class Cipher3DES extends AcmeCBC {
    private Cipher3DES(byte[] preKey, byte[] preIv)
    {
        // setIv copies one block of preIv into the chain state.
        super(new Des3Cipher(preKey));
        cbc.setIv(preIv);
    }

    /** Keyless constructor, used only to create cipher boxes */
    Cipher3DES() { }


    public String toString() {return "3DES_EDE_CBC";}


    /**
     * Creates a new CBC 3DES cipher box, using the key material
     * and initialization vector in the parameters.
     */
    public CipherBox newCipherBox(byte[] key, byte[] iv) {
	return new Cipher3DES (key, iv);
    }


    /**
     * All 24 key bytes come straight from key material.
     */
    public int keyMaterialSize() {
	return 24;
    }
    public int keySize() { return 24; }
}

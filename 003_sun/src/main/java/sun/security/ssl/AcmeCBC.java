package sun.security.ssl;

/**
 * DES_CBC_40, DES_CBC and 3DES_EDE_CBC pass through this code.
 */
abstract class AcmeCBC extends BlockCipherBox {

    /** CBC block cipher holding the relevant key */
    protected CbcBlockCipher cbc;


    /** Wraps the given block cipher in CBC mode */
    protected AcmeCBC(BlockCipher basic)
    {
	cbc = new CbcBlockCipher(basic);
    }

    /** Constructs a keyless instance, used only to create cipher boxes */
    protected AcmeCBC() { }

    /**
     * Pads provided buffer with SSL padding, updates its length,
     * and then encrypts the padded buffer in-place.
     */
    public int encrypt(byte[] b, int offset, int len) {
	// Padding comes first so the loop runs over whole blocks only. The padded length is what the
	// caller gets back.
	len = addPadding(b, offset, len);
	for (int k = 0; k < len; k += blockSize) {
	    cbc.encrypt(b, offset + k, b, offset + k);
	}
	return len;
    }

    /** Decrypts buffer in-place, updates its length, and removes padding */
    public int decrypt(byte[] b, int offset, int len)
    {
	// Decrypts len bytes block by block in place, chained through cbc's IV, before the trailing
	// padding is stripped.
	for (int k = 0; k < len; k += blockSize) {
	    cbc.decrypt(b, offset + k, b, offset + k);
	}
	return removePadding(b, offset, len);
    }
}

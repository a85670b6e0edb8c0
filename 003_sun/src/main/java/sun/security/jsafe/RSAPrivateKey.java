package sun.security.jsafe;

import java.security.InvalidKeyException;

import sun.security.x509.AlgorithmId;

/** Standard PKCS8 RSA private key */
public final class RSAPrivateKey extends JSafePrivateKey
implements RSAKey {
    
    private static final AlgorithmId oid =
	new AlgorithmId(AlgorithmId.RSAEncryption_oid);

    /**
     * Not serialized; init() fills it from the native key.
     */
    private transient int modulusLen;

    /** Reads the key from its PKCS#8 encoding. */
    public RSAPrivateKey(byte[] encoded) throws InvalidKeyException {
	super(encoded);
    }

    /** Returns the length of the associated key, in bits. */
    public int getModulusLen() throws InvalidKeyException 
    {
	// modulusLen is filled only by native_init, so the native key is set up first.
	init ();
	return modulusLen;
    }
    
    /**
     * Always returns false; this key format doesn't distinguish RSA
     * keys that can only sign.
     */
    public boolean isSigningOnly() throws InvalidKeyException 
    {
	return false;
    }
    
    /**
     * Parse the key.  Called by the PKCS8 key parsing
     * in the superclass.
     */
    protected void parseKeyBits() throws InvalidKeyException {
	// Parsing here means setting up the native key from the full encoding.
	init();
    }
    
    /**
     * Initialize the JSAFE implentation of the key.
     */
    synchronized void init() throws InvalidKeyException {
	if (!super.initted) {
	    // native_init receives the whole PKCS#8 encoding and returns the modulus length in bits.
	    modulusLen = native_init(getEncoded());
	}
    }
    
    private native int native_init(byte[] privateKeyData);
	
    public final String toString() {
	// Keeps key material out of logs and string concatenation.
	return "<private key ... not printable>";
    }
}

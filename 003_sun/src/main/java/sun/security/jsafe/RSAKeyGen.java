package sun.security.jsafe;

import sun.security.pkcs.PKCS8Key;
import sun.security.util.BigInt;
import sun.security.util.DerValue;

/**
 * Generic RSA key generator.
 */
public
class RSAKeyGen extends KeyGen {

    /**
     * 65537 = 2^16 + 1.
     */
    public static final int F4 = 65537; // use this as common exponent
    public static final int F0 = 3;     // ... this is normally avoided

    // Keys in important forms, filled in by the native key generator.
    private byte[] modulus;
    private byte[] exponent;
    private byte[] pkcs8;

    /** Constructs the RSA key generator. */
    public RSAKeyGen() {
	super("RSA");
    }
    
    /**
     * Generates an RSA keypair... This method initializes both the
     * key size and the "seed" into the key generator.
     */
    public void generate(int keysize, int exponent) {
	// prng comes from initialize(), so calling this before initialize() throws
	// NullPointerException.
	byte[] seed = new byte [16];

	/*
	 * Seed bytes need to be unpredictable.  Must use PRNG.
	 */
	prng.nextBytes (seed);
	genKeys (keysize, exponent, seed);

	try {
	    publicKey = RSAPublicKey.makeKey (
		new BigInt(modulus),
		new BigInt(exponent));
	    PKCS8Key p8Key = new RSAPrivateKey (pkcs8);
	    if (!(p8Key instanceof RSAPrivateKey))
		throw new Exception ("Wasn't returned a JSAFE RSA key");
	    privateKey = (JSafePrivateKey) p8Key;
	} catch (Exception e) {
	    // Every failure, checked or not, is rethrown as a SecurityException that carries only the
	    // message.
	    throw new SecurityException (
		"RSA KeyGen: " + e.getMessage ());
	}
    }

    private native void genKeys(int keysize, int exponent, byte[] seed);

    /**
     * Generates an RSA keypair with the default exponent (Fermat Four);
     * see {@link #generate(int, int) the two argument form}.
     */
    public void generate(int keysize) {
	generate(keysize, F4);
    }
}

package sun.security.jsafe;

import java.security.InvalidKeyException;

import sun.security.pkcs.PKCS8Key;
import sun.security.x509.AlgorithmId;

/**
 * A generic JSafe private key file.
 */
public abstract class JSafePrivateKey extends PKCS8Key {
    /**
     * These are transient, so a deserialized key must be set up again through init().
     */
    protected transient boolean initted;
    protected transient long keyObj;
    
    static {
	System.loadLibrary("jsafe");
    }
    
    // Only subclasses should instantiate this class.
    JSafePrivateKey() {}

    /** Makes a JSafePrivateKey from its PKCS#8 encoding; init() sets it up when it is used. */
    JSafePrivateKey(byte[] encoded) throws InvalidKeyException {
	super(encoded);
    }

    /**
     * Makes a JSafePrivateKey from encoded key data and the appropriate
     * algorithm identifier.
     */
    JSafePrivateKey(byte[] input, AlgorithmId algid)
	throws InvalidKeyException
    {
	// Both are required, because encode() and init() below build on them.
	if ((algid == null) || (input == null))
	    throw new RuntimeException("null key param");
	this.algid = algid;
	this.key = input;
	// Encode before init(): a subclass's init() may read the encoded form through getEncoded().
	getEncoded();
	init();
    }
    
    // Sets up the native key object.
    abstract void init() throws InvalidKeyException;
    
    protected native void finalize();
}

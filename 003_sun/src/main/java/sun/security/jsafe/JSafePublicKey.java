package sun.security.jsafe;

import java.security.InvalidKeyException;

import sun.security.x509.AlgorithmId;
import sun.security.x509.X509Key;

/**
 * A generic JSafe public key file.
 */
public abstract class JSafePublicKey extends X509Key {
    JSafePublicKey() {}
    
    /** Whether the native key object has been set up. */
    boolean initted = false;
    
    /** Handle to the native key object. */
    long keyObj;
    
    static {
	System.loadLibrary("jsafe");
    }
    
    /**
     * Make a JSafePublicKey with the given algorithm identifier.
     */
    JSafePublicKey(AlgorithmId algid) {
	// Leaves the key bits and the native object unset. A subclass sets the key and calls init()
	// before use.
	this();
	this.algid = algid;
    }
    
    // Sets up the native key object.
    abstract void init() throws InvalidKeyException;
    
    protected native void finalize();
}

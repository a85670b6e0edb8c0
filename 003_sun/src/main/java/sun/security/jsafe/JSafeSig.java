package sun.security.jsafe;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import sun.security.x509.AlgorithmId;

/**
 * Base class for all Signature algorithms defined in the JSafe crypto
 * engine.
 */
abstract
class JSafeSig extends Signature {
    // Private key that will be used for signing.
    protected JSafePrivateKey privateKey;
    
    // Public key that will be used for verification.
    private JSafePublicKey publicKey;
    
    // Algorithm ID of the current key.
    protected AlgorithmId keyAlg;
    
    // Key size in bits.
    protected int keybits = 512;  // default is 512 bits
    
    // Signature parameters for seeding randomizer
    protected byte[] seed;
    
    // The signature algorithm to use, and the limit on signature size.
    protected AlgorithmId sigAlg;
    /**
     * Passed to the native signer as its output limit. It stays 0 unless a subclass sets it.
     */
    protected int siglimit;
    
    /**
     * Handle to the Algoritm object.
     */
    private long algObj;
    
    /**
     * Handle for the software randomizer object we use.
     */
    private long randomizer;
    
    static {
	System.loadLibrary("jsafe");
    }
    
    /**
     * Creates the engine and its native algorithm objects.
     */
    protected
    JSafeSig(String name) {
	super(name);
	// Native algorithm objects are created before any key is known, so one engine can later be set
	// up for either signing or verifying.
	initAlg();  // Initialize JSafe Algorithm objects.
    }
    
    /**
     * Initializes the Signature object.
     */
    private native void initAlg();
    
    /**
     * Method used by subclasses to determine if a given algorithm ID
     * is appropriate for the algorithm they implement.
     *
     * @return true if the ID is appropriate, false otherwise
     */
    abstract boolean checkKeyAlg(AlgorithmId id);
    
    /**
     * Initializes the object for signing.  From now on the
     * <code>engine<i>XXX</i></code> methods work with signature
     * algorithms, not message digest algorithms.
     */
    protected final void engineInitSign(PrivateKey key)
    throws InvalidKeyException {
	// Drop any verify key so that only the signing key is in use.
	publicKey = null;
	
	// check for proper JSafe object
	if (!(key instanceof JSafePrivateKey))
	    throw new InvalidKeyException(
		"Key is not implemented using JSAFE.");
	privateKey = (JSafePrivateKey) key;
	
	// check Algorithm ID for suitability of this signature algorithm
	keyAlg = privateKey.getAlgorithmId();
	// The subclass decides whether the key's algorithm fits. This runs before the native key is
	// set up.
	if (!checkKeyAlg(keyAlg))
	    throw new InvalidKeyException(
		"Signature algorithm doesn't support this key type:  "
		+ keyAlg);
	
	// check if key is initialized
	privateKey.init();
	// Native sign setup runs only after the key's native object exists.
	initSign();
    }
    
    /**
     * Sign initialization, performed by subclass.
     */
    abstract void initSign();
    
    /**
     * Initializes this object for verication.  From now on the 
     * engineXXX methods work only for verifying.
     */
    protected
    void engineInitVerify(PublicKey key) throws InvalidKeyException {
	// Check for proper JSafe object.
	if (!(key instanceof JSafePublicKey))
	    throw new InvalidKeyException(
		"Key is not implemented using JSAFE.");
	publicKey = (JSafePublicKey) key;
	
	// check Algorithm ID for suitability of this signature algorithm
	keyAlg = publicKey.getAlgorithmId();
	if (!checkKeyAlg(keyAlg))
	    throw new InvalidKeyException(
		"Signature algorithm doesn't support this key type:  "
		+ keyAlg);
	
	// Check if key is initialized.
	publicKey.init();
	// Only one key is held at a time, and the signing key is dropped once the verify key is
	// accepted.
	privateKey = null;
	initVerify();
    }
    
    abstract void initVerify();
    
    /**
     * Updates the data to be signed or verified using the specified
     * byte.
     *
     * @param b the byte to use for the update.
     */
    protected
    void engineUpdate(byte b) throws SignatureException {
	// The single byte goes through the array path, so the state check lives in one place.
	byte[] data = new byte[1];
	data[0] = b;
	update(data, 0, 1);
    }
    
    /**
     * Updates the data to be signed or verified, using the specified
     * array of bytes, starting at the specified offset.
     */
    protected
    void engineUpdate(byte[] data, int off, int len)
    throws SignatureException {
	// state is set by Signature's initSign or initVerify. Before either is called, updates are
	// rejected.
	if (state == SIGN) {
	    updateSign(data, off, len);
	} else if  (state == VERIFY) {
	    updateVerify(data, off, len);
	} else {
	    throw new SignatureException("illegal Signature state, "
	                                 + state);
	}
    }
    
    private native
    void updateSign(byte[] data, int off, int len)
    throws SignatureException;
    
    private native
    void updateVerify(byte[] data, int off, int len)
    throws SignatureException;
    
    /**
     * Returns the signature bytes of all the data updated.
     * The format of the signature depends on the underlying
     * signature scheme.
     */
    protected 
    byte[] engineSign() throws SignatureException {
	if (state != SIGN) {
	    throw new SignatureException("illegal Signature state");
	}
	// Signing is refused unless the object was set up with initSign.
	return doSign(siglimit);
    }
    
    private native
    byte[] doSign(int siglimit) throws SignatureException;
    
    /**
     * Verifies the passed-in signature.
     */
    protected
    boolean engineVerify(byte[] signature)
    throws SignatureException {
	if (state != VERIFY) {
	    throw new SignatureException("illegal Signature state");
	}
	return doVerify(signature);
    }

    private native
    boolean doVerify(byte[] signature) throws SignatureException;
    
    protected 
    String engineToString() {
	// Reads sigAlg, which only subclasses assign.
	return "[JSAFE "+sigAlg.getName()+" Signature engine]";
    }
    
    /**
     * @exception InvalidParameterException
     */
    protected
    void engineSetParameter(String param, Object value)
    throws InvalidParameterException {
	// No parameters are supported, so both parameter accessors always throw.
	throw new InvalidParameterException("setParameter not supported");
    }

    /**
     * @exception InvalidParameterException
     */
    protected
    Object engineGetParameter(String param)
    throws InvalidParameterException {
	throw new InvalidParameterException("getParameter not supported");
    }

    protected native void finalize();
}

/*
 * Runs signing and verification in the native library. A key is parsed, checked through
 * checkKeyAlg and committed by key.init(), and its native handle then goes to initSign or
 * initVerify. Data goes to the native update chosen by the Signature state, and engineSign or
 * engineVerify finishes the operation. Key generation uses the subclass's KeyGen with keyAlg and
 * keybits.
 */
package sun.security.jsafe;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Random;

import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X509Key;

/**
 * This is a superclass for the signature engines implemented
 * natively by the "jsafe" library.
 */

abstract class JSafeSig extends Signature {
    protected AlgorithmId sigAlg;
    /**
     * Native handles: keyObj is copied from the committed key in initKey, while algObj and
     * randomizer are left to native code.
     */
    private long algObj, keyObj, randomizer;

    protected X509Key privateKey;
    private X509Key publicKey;
    protected AlgorithmId keyAlg;

    /**
     * keybits stays 512 until engineInitializeKeyGeneration(int) changes it; siglimit stays 0
     * unless checkKeyAlg sets it, and it is the limit passed to doSign.
     */
    protected int keybits = 512, siglimit;

    static {
	// native implementation:  same shared library
        System.loadLibrary("jsafe");
	}

    protected JSafeSig(String name) {
	super(name);
	initAlg();
    }

    native private void initAlg();

    //
    // Used to sanity check key algorithms:  RSA keys don't work
    // with DSA, etc.
    //

    abstract boolean checkKeyAlg (AlgorithmId alg);

    /**
     * The algorithm check runs before key.init(), so a key of the wrong type is rejected before it
     * reaches the native layer; keyObj is read only after init() has produced it.
     */
    private void initKey (X509Key k)
    throws InvalidKeyException {
	if (! (k instanceof JSafeKey))
	    throw new InvalidKeyException (
		"Key is not implemented using JSAFE."
		);
	JSafeKey key = (JSafeKey)k;

	// JSAFE key objects know the algorithm they use
	keyAlg = key.getAlgorithmId();
	if (!checkKeyAlg (keyAlg))
	    throw new InvalidKeyException (
		"Signature algorithm doesn't support this key type:  "
		+ keyAlg
		);

	//
	// commit the key to the native layer and get the key
	// object JSafe depends on.
	//
	key.init ();
	keyObj = key.keyObj;
    }

    protected abstract void parsePrivateKey (byte [] encoded, String format)
    throws InvalidKeyException;

    protected final void engineInitializePrivate(byte encoded[], String format)
    throws InvalidKeyException {
	try {
	    // make sure the encoding parses as DER
	    new DerValue (encoded);
	    publicKey = null;

	    parsePrivateKey (encoded, format);
	    initKey (privateKey);
	    initSign (keyObj);
	} catch (IOException e) {
	    throw new InvalidKeyException ("initializePrivate");
	}
    }

    abstract void initSign (long keyObj);

    protected void engineInitializePublic(byte encoded[], String format)
    throws InvalidKeyException {
	//
	// only format supported
	//
	if (!format.equals ("X.509"))
	    throw new InvalidKeyException ("Unsupported key format, "
		+ format);

	try {
	    // A throwaway KeyGen is created only to pick the key class: DSA engines get a
	    // DSAPublicKey, and all others get an RSAPublicKey.
	    publicKey = (getKeyGen () instanceof DSAKeyGen) ? (X509Key) new DSAPublicKey () : new RSAPublicKey ();
	    publicKey.decode (new DerValue (encoded).toByteArray ());
	    initKey (publicKey);
	    privateKey = null;
	    initVerify (keyObj);
	} catch (IOException e) {
	    throw new InvalidKeyException ("initializePublic");
	}
    }

    abstract void initVerify (long keyObj);

    protected void engineInitializeKeyGeneration(byte encoded[], String format)
    throws InvalidKeyException {
	//
	// only format supported
	//
	if (!format.equals ("X.509"))
	    throw new InvalidKeyException ("Unsupported algorithm format, "
		+ format);

	try {
	    publicKey = privateKey = null;
	    // Only parses and checks the algorithm ID, keeping it in keyAlg for engineGenerateKeyPair.
	    keyAlg = AlgorithmId.parse (new DerValue (encoded));

	    if (!checkKeyAlg (keyAlg))
		throw new InvalidKeyException (
		    "Signature algorithm doesn't support this key type:  "
		    + keyAlg
		    );
	} catch (IOException e) {
	    throw new InvalidKeyException ("initializeAlgorithm");
	}
    }

    protected void engineInitializeKeyGeneration(int value)
    throws InvalidParameterException {
	keybits = value;
    }

    protected Key [] engineGenerateKeyPair(Random r)
    throws KeyException {
	Key pair [] = new Key [2];
	// Sets the random source and keyAlg, generates with keybits, then reads both keys; the public
	// key comes first in the pair, and its algorithm ID replaces keyAlg.
	KeyGen KG = getKeyGen ();

	KG.setRandom(r);
	KG.setKeyParams(keyAlg);
	KG.generate (keybits);

	publicKey = KG.getPublicKey ();
	privateKey = KG.getPrivateKey ();

	pair [0] = publicKey;
	pair [1] = privateKey;
	keyAlg = publicKey.getAlgorithmId ();
	return pair;
    }

    abstract KeyGen getKeyGen ();

    protected void engineUpdate(byte b)
    throws SignatureException {
	byte b2 [] = new byte [1];
	b2 [0] = b;
	// Goes through the public update, so single bytes also get the Signature state check and the
	// routing to engineUpdate(byte[],int,int).
	update (b2, 0, 1);
    }

    protected void engineUpdate(byte[] input, int offset, int len)
    throws SignatureException {
	// The Signature class sets state to SIGN or VERIFY after a successful init; any other value
	// means no key was set.
	if (state == SIGN)
	    updateSign (input, offset, len);
	else if (state == VERIFY)
	    updateVerify (input, offset, len);
	else
	    throw new SignatureException ("illegal Signature state, "
		+ state);
    }

    native private void updateSign (byte[] input, int offset, int len)
	throws SignatureException;

    native private void updateVerify (byte[] input, int offset, int len)
	throws SignatureException;

    protected byte[] engineSign()
    throws SignatureException {
	if (state != SIGN)
	    throw new SignatureException ("illegal Signature state");
	return doSign (siglimit);
    }

    native private byte []
    doSign (int limit) throws SignatureException;

    protected boolean engineVerify(byte[] sig)
    throws SignatureException {
	if (state != VERIFY)
	    throw new SignatureException ("illegal Signature state");
	return doVerify (sig);
    }

    native private boolean doVerify (byte sig [])
	throws SignatureException;

    protected String engineToString() {
	return "[JSAFE " + sigAlg.getName () + " Signature engine]";
    }

    protected AlgorithmId engineGetAlgorithm()
    { return sigAlg; }

    protected String engineGetAlgorithmName() { return sigAlg.getName (); }

    protected void engineSetParameter(String param, Object value)
    throws InvalidParameterException {
	throw new InvalidParameterException ("setParameter not supported");
    }

    protected Object engineGetParameter(String param)
    throws InvalidParameterException {
	throw new InvalidParameterException ("getParameter not supported");
    }

    native protected void finalize ();
}

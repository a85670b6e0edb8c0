package sun.security.jsafe;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import sun.security.x509.AlgorithmId;

/**
 * Abstract base class for all generic key generators.
 */
public abstract class KeyGen extends KeyPairGenerator {

    static {
	System.loadLibrary("jsafe");
    }

    // PRNG to use during key generation.
    protected SecureRandom prng;

    protected AlgorithmId params;
    
    /**
     * Stays 0 if initialize() was never called.
     */
    private int keysize;

    // Output: the subclass sees these and either builds or computes
    // them, and the superclass returns them.
    protected JSafePublicKey publicKey;
    protected JSafePrivateKey privateKey;


    // Only subclasses should be able to construct this.
    protected KeyGen(String name) 
    {
	super(name);
    }

    /**
     * Only stored; this class never reads params.
     */
    protected void setKeyParams(AlgorithmId alg)
    {
	params = alg;
    }

    /**
     * Generates public and private keys of the indicated size, using
     * the pseudorandom bitstream from the caller's "random" object.
     */
    protected abstract void generate(int keysize);

    /**
     * Only stores the values. Nothing is checked or generated until generateKeyPair().
     */
    public final void initialize(int keysize, SecureRandom prng)
    {
	this.prng = prng;
	this.keysize = keysize;
    }

    /**
     * Generates a keypair using parameters from <code>initialize</code>.
     * Each call to this function generates a new keypair.
     */
    public final KeyPair generateKeyPair() {
	// generate() must fill publicKey and privateKey. The pair holds whatever they refer to after
	// the call.
	generate(keysize);
	return new KeyPair(publicKey, privateKey);
    }
}

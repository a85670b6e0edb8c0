/*
 * Base for native-backed key-pair generators: callers set a random source and parameters, call
 * generate, then read the two keys, which stay null until generate sets them.
 */
package sun.security.jsafe;

import java.security.InvalidKeyException;
import java.util.Random;

import sun.security.x509.AlgorithmId;
import sun.security.x509.X509Key;

abstract class KeyGen {
    protected Random generator;
    protected X509Key privateKey, publicKey;
    protected AlgorithmId params;

    static {
	// native implementation:  same shared library
	System.loadLibrary("jsafe");
    }

    protected KeyGen() {}

    protected void setRandom(Random r) { generator = r; }

    protected void setKeyParams(AlgorithmId params) {
	this.params = params;
    }

    public abstract void generate(int keySize) throws InvalidKeyException;

    public final X509Key getPublicKey() { return publicKey; }

    public final X509Key getPrivateKey() { return privateKey; }
}

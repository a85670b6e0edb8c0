/*
 * Generates an RSA key pair natively and wraps it as jsafe key objects. The public key is rebuilt
 * from the modulus and the requested exponent, and the private key from the pkcs8 bytes.
 */
package sun.security.jsafe;

import java.io.IOException;
import java.security.InvalidKeyException;

import sun.security.util.BigInt;

class RSAKeyGen extends KeyGen {

    // Standard fixed values for public exponent
    public static final int F4 = 0x10001;	// 2^16 + 1
    public static final int F0 = 3;

    private byte[] modulus;
    private byte[] exponent;
    private byte[] pkcs8;

    private native void genKeys(int keybits, int pubexp);

    public void generate(int keySize)
	    throws InvalidKeyException {
	generate(keySize, F4);
    }

    public void generate(int keySize, int pubExp)
		throws InvalidKeyException {
	genKeys(keySize, pubExp);

	try {
	    publicKey = RSAPublicKey.makeKey(new BigInt(modulus),
					     new BigInt(pubExp));
	    privateKey = new RSAPrivateKey(pkcs8);
	} catch (IOException e) {
	    // A DER encoding failure is reported as InvalidKeyException, without the cause.
	    throw new InvalidKeyException("RSA Key Gen");
	}
    }

}

/*
 * Generates a DSA key pair in native code and wraps the results as JSafe DSA keys that share one
 * algorithm ID.
 */
package sun.security.jsafe;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import sun.security.x509.AlgIdDSA;
import sun.security.x509.AlgorithmId;

class DSAKeyGen extends KeyGen
{
    private byte p [], q [], g [];

    private byte x [], y [];
    AlgorithmId id;

    public void generate (int keySize)
    throws InvalidKeyException
    {
	//
	// Round the key size up to a multiple of 64, then clamp it
	// to the range 512..1024 bits.
	//
	if (keySize % 64 != 0) {
	    // Rounds up, for example 600 becomes 663, and 663 minus 663 % 64 = 23 gives 640; an input
	    // of 100 rounds to 128 and is then raised to 512.
	    keySize += 63;
	    keySize -= keySize % 64;
	}
	if (keySize < 512) keySize = 512;
	else if (keySize > 1024) keySize = 1024;

	genKeys (keySize);

	try {
	    id  = new AlgIdDSA (new BigInteger (1, p), new BigInteger (1, q), new BigInteger (1, g));
	    publicKey = new DSAPublicKey (y, id);
	    privateKey = new DSAPrivateKey (id, x);
	} catch (java.security.ProviderException e) {
	    throw new InvalidKeyException ("DSA Key Gen");
	}
    }

    native private void genKeys (int size);
}

/*
 * Wraps a DSA private value x with its p, q and g parameters. These come from a given algorithm ID
 * or from the "JSafe.DSAPrivate" storage encoding, and init() passes them to the native layer.
 */
package sun.security.jsafe;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

import sun.security.x509.AlgIdDSA;
import sun.security.x509.AlgorithmId;

/**
 * A DSA private key, for X.509 AlgorithmId keys.
 */
class DSAPrivateKey extends JSafeKey implements PrivateKey {
    private static final String storageFormat = "JSafe.DSAPrivate";

    protected AlgIdDSA dsaAlg;
    /**
     * Requires dsaAlg, which only the algorithm-ID constructor and init() set; the encoded-form
     * constructor leaves it null.
     */
    byte[] getP() { return dsaAlg.getP().toByteArray(); }
    byte[] getQ() { return dsaAlg.getQ().toByteArray(); }
    byte[] getG() { return dsaAlg.getG().toByteArray(); }
    byte[] getX() { return key; }

    public DSAPrivateKey () {}

    DSAPrivateKey (AlgorithmId alg, byte [] x)
    throws InvalidKeyException {
	algid = alg;
	key = x;
	if (alg instanceof AlgIdDSA)
	    dsaAlg = (AlgIdDSA)alg;
	else throw new InvalidKeyException ("Not a DSA Algorithm ID");
    }

    DSAPrivateKey (byte [] encoded, String format)
    throws InvalidKeyException {
	if (!format.equals (storageFormat))
	    throw new InvalidKeyException ("Unsupported key format, "
		+ format);
	decode (new ByteArrayInputStream (encoded));
	// Converts the decoded plain algorithm ID to an AlgIdDSA so that init() passes its instanceof
	// check.
	algid = DSAPublicKey.dsaAlgId (algid);
    }

    public String getFormat () { return storageFormat; }

    public synchronized void init ()
    throws InvalidKeyException {
	if (algid instanceof AlgIdDSA)
	    dsaAlg = (AlgIdDSA)algid;
	else throw new InvalidKeyException ("Not a DSA Algorithm ID");
	// Parameters are passed as BigInteger two's-complement bytes, which may carry a leading zero
	// byte.
	initPrivate (getP(), getQ(), getG(), getX());
    }

    native private void initPrivate (byte p [], byte q [],
				     byte g [], byte x []);

    //
    // Private key material is never printed.
    //
    public String toString ()
    {
	return "<private key ... not printable>";
    }
}

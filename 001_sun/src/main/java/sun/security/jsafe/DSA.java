package sun.security.jsafe;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

import sun.security.x509.AlgorithmId;
import sun.security.x509.X509Key;

public final class DSA extends JSafeSig {
    // Initialization only executed when class is accessed
    private static final AlgorithmId alg =
	new AlgorithmId(AlgorithmId.shaWithDSA_oid);

    public DSA() {
	super();
	sigAlg = alg;
    }

    native protected void initSign (long keyObj);

    native protected void initVerify (long keyObj);

    protected boolean checkKeyAlg (AlgorithmId alg) {
	siglimit = 48;
	return (alg.equals(AlgorithmId.DSA_oid));
    }

    protected KeyGen getKeyGen() {
	return new DSAKeyGen();
    }

    protected void parsePrivateKey (byte[] encoded, String format)
    throws InvalidKeyException {
	X509Key k = new DSAPrivateKey (encoded, format);
	keyAlg = k.getAlgorithmId();
	privateKey = k;
    }

    //
    // Unsupported entry points; they always throw.
    //

    protected void engineInitSign (PrivateKey key)
    { throw new AbstractMethodError (); }

    protected void engineInitVerify (PublicKey key)
    { throw new AbstractMethodError (); }
}

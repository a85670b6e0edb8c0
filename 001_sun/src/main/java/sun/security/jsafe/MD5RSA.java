package sun.security.jsafe;

import java.security.PrivateKey;
import java.security.PublicKey;

import sun.security.x509.AlgorithmId;

public final class MD5RSA extends RSASig {
    // Initialization only executed when class is accessed
    public static final AlgorithmId alg =
	new AlgorithmId(AlgorithmId.md5WithRSAEncryption_oid);

    public MD5RSA() {
	super();
	sigAlg = alg;
    }

    native protected void initSign (long keyObj);

    native protected void initVerify (long keyObj);

    //
    // Unsupported entry points; they always throw.
    //

    protected void engineInitSign (PrivateKey key)
    { throw new AbstractMethodError (); }

    protected void engineInitVerify (PublicKey key)
    { throw new AbstractMethodError (); }
}

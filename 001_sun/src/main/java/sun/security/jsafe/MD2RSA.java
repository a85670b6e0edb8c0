package sun.security.jsafe;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

import sun.security.x509.AlgorithmId;

public final class MD2RSA extends RSASig {
    // Initialization only executed when class is accessed
    public static final AlgorithmId alg =
	new AlgorithmId(AlgorithmId.MD2withRSA_oid);

    public MD2RSA() {
	super(alg.getName());
	sigAlg = alg;
    }

    native protected void initSign (long keyObj);

    native protected void initVerify (long keyObj);

    //
    // JDK 17's entry points hand on to the JSafe ones.
    //

    protected void engineInitSign (PrivateKey key) throws InvalidKeyException
    { engineInitializePrivate (key.getEncoded (), key.getFormat ()); }

    /**
     * Both entry points pass the key's encoding and format on. A public key must be in X.509
     * format or it is rejected.
     */
    protected void engineInitVerify (PublicKey key) throws InvalidKeyException
    { engineInitializePublic (key.getEncoded (), key.getFormat ()); }
}

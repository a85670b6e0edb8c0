/*
 * Signs and verifies with SHA1withDSA through the shared native signature engine. The standard
 * init entry points pass the key's encoding and format to the base class, which parses, checks and
 * commits the key.
 */
package sun.security.jsafe;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

import sun.security.util.KnownOIDs;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X509Key;

public final class DSA extends JSafeSig {
    // Initialization only executed when class is accessed
    private static final AlgorithmId alg =
	new AlgorithmId(ObjectIdentifier.of(KnownOIDs.SHA1withDSA));

    public DSA() {
	super(alg.getName());
	sigAlg = alg;
    }

    native protected void initSign (long keyObj);

    native protected void initVerify (long keyObj);

    /**
     * Besides the check, this sets the signature length limit to 48, which engineSign later hands
     * to the native signer.
     */
    protected boolean checkKeyAlg (AlgorithmId alg) {
	siglimit = 48;
	return (alg.equals(AlgorithmId.DSA_oid));
    }

    protected KeyGen getKeyGen() {
	return new DSAKeyGen();
    }

    /**
     * DSAPrivateKey accepts only its own "JSafe.DSAPrivate" storage format here.
     */
    protected void parsePrivateKey (byte[] encoded, String format)
    throws InvalidKeyException {
	X509Key k = new DSAPrivateKey (encoded, format);
	keyAlg = k.getAlgorithmId();
	privateKey = k;
    }

    //
    // JDK 17's entry points hand on to the JSafe ones.
    //

    protected void engineInitSign (PrivateKey key) throws InvalidKeyException
    { engineInitializePrivate (key.getEncoded (), key.getFormat ()); }

    protected void engineInitVerify (PublicKey key) throws InvalidKeyException
    { engineInitializePublic (key.getEncoded (), key.getFormat ()); }
}

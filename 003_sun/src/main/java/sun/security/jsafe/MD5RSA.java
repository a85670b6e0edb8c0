package sun.security.jsafe;

import sun.security.x509.AlgorithmId;

/**
 * MD5 with RSA signatures (PKCS #1), done by the JSafe library; the
 * Provider registers it as "MD5withRSA".
 */
public final class MD5RSA extends JSafeSig {

    public MD5RSA() {
	super("MD5withRSA");
	sigAlg = new AlgorithmId(AlgorithmId.MD5withRSA_oid);
    }

    /**
     * Only RSA keys; the signature is at most 256 bytes (2048 bit keys).
     */
    boolean checkKeyAlg(AlgorithmId id) {
	// The key check also sets the signature limit: 2048 bits / 8 = 256 bytes.
	siglimit = 256;
	return id.equals(AlgorithmId.RSAEncryption_oid);
    }

    /**
     * Both inits are done natively, by the JSafe library.
     */
    native void initSign();

    native void initVerify();
}

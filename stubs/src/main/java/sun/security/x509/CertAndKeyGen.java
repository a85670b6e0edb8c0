package sun.security.x509;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

/**
 * Stand-in for sun.security.x509.CertAndKeyGen of JDK 1.1, which JDK 17 lacks in this
 * form: makes a key pair and a self-signed certificate, handed on to the JDK's keytool
 * CertAndKeyGen (keys and signatures come from the installed providers).
 */
public final class CertAndKeyGen {
    private sun.security.tools.keytool.CertAndKeyGen gen;

    /** The key type is the one the signature algorithm names, e.g. RSA for MD5withRSA. */
    public CertAndKeyGen(String sigAlg) throws NoSuchAlgorithmException {
	this(sigAlg.substring(sigAlg.indexOf("with") + 4), sigAlg);
    }

    public CertAndKeyGen(String keyType, String sigAlg) throws NoSuchAlgorithmException {
	gen = new sun.security.tools.keytool.CertAndKeyGen(keyType, sigAlg);
    }

    public void generate(int keyBits) { gen.generate(keyBits); }

    public PrivateKey getPrivateKey() { return gen.getPrivateKey(); }

    /** A certificate for the new public key, signed with its private key, valid for validity seconds. */
    public X509Cert getSelfCert(X500Name myname, long validity)
    throws GeneralSecurityException, IOException {
	return new X509Cert(gen.getSelfCertificate(myname, validity).getEncoded());
    }
}

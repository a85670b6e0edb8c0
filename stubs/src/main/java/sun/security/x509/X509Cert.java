package sun.security.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.Date;

import sun.security.util.BigInt;

/**
 * Stand-in for sun.security.x509.X509Cert of JDK 1.1, which JDK 17 lacks:
 * an X.509 certificate, handed on to the JDK's X509CertImpl.
 */
public class X509Cert implements java.security.Certificate {
    private X509CertImpl cert;

    public X509Cert() {}

    public X509Cert(byte[] data) throws IOException {
	this(data, 0, data.length);
    }

    public X509Cert(byte[] buf, int offset, int len) throws IOException {
	decode(new ByteArrayInputStream(buf, offset, len));
    }

    /** Reads one DER encoded certificate. */
    public void decode(InputStream in) throws IOException {
	try {
	    cert = new X509CertImpl(in);
	} catch (CertificateException e) {
	    throw new IOException(e.getMessage());
	}
    }

    public void encode(OutputStream out) throws IOException {
	out.write(getSignedCert());
    }

    /** The DER encoding of the signed certificate. */
    public byte[] getSignedCert() {
	try {
	    return cert.getEncoded();
	} catch (CertificateException e) {
	    throw new CertException(CertException.err_ENCODING, e.getMessage());
	}
    }

    public String getFormat() { return "X.509"; }

    public X500Name getSubjectName() { return (X500Name) cert.getSubjectDN(); }

    public X500Name getIssuerName() { return (X500Name) cert.getIssuerDN(); }

    public Principal getPrincipal() { return getSubjectName(); }

    public Principal getGuarantor() { return getIssuerName(); }

    public Date getNotBefore() { return cert.getNotBefore(); }

    public Date getNotAfter() { return cert.getNotAfter(); }

    public BigInt getSerialNumber() { return new BigInt(cert.getSerialNumber()); }

    /**
     * The subject's key; as in JDK 1.1, a key class registered in the SUN provider
     * as "PublicKey.X.509.<algorithm>" parses it.
     */
    public PublicKey getPublicKey() {
	PublicKey key = cert.getPublicKey();
	String name = Security.getProvider("SUN").getProperty(
	    "PublicKey.X.509." + key.getAlgorithm());
	if (name == null)
	    return key;
	try {
	    X509Key k = (X509Key) Class.forName(name).newInstance();
	    k.decode(key.getEncoded());
	    return k;
	} catch (Exception e) {
	    throw new CertException(CertException.err_INVALID_PUBLIC_KEY, e.toString());
	}
    }

    /** Checks that the certificate was signed with the private half of key. */
    public void verify(PublicKey key) {
	try {
	    cert.verify(key);
	} catch (Exception e) {
	    throw new CertException(CertException.verf_INVALID_SIG, e.toString());
	}
    }

    /** The algorithm with which the issuer signed the certificate. */
    public AlgorithmId getIssuerAlgorithmId() {
	try {
	    return AlgorithmId.get(cert.getSigAlgName());
	} catch (NoSuchAlgorithmException e) {
	    throw new CertException(CertException.err_INVALID_FORMAT, e.toString());
	}
    }

    /** A signer for the subject, with the given algorithm and the subject's private key. */
    public X500Signer getSigner(AlgorithmId algorithmId, PrivateKey privateKey)
    throws NoSuchAlgorithmException, InvalidKeyException {
	Signature sig = Signature.getInstance(algorithmId.getName());
	sig.initSign(privateKey);
	return new X500Signer(sig, getSubjectName());
    }

    public boolean equals(Object other) {
	return other instanceof X509Cert && cert.equals(((X509Cert) other).cert);
    }

    public int hashCode() { return cert.hashCode(); }

    public String toString() { return cert.toString(); }

    /**
     * detailed is ignored; JDK 1.1's X509Cert printed more when it was true.
     */
    public String toString(boolean detailed) { return cert.toString(); }
}

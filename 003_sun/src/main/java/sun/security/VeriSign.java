package sun.security;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;

import sun.security.x509.X500Name;
import sun.security.x509.X509Cert;

/**
 * The certificates of VeriSign's certification authorities, by subject
 * name:  those of the JDK's trusted CA certificates (lib/security/cacerts)
 * that VeriSign issued.
 */
public final class VeriSign
{
    private VeriSign () {}

    /** The CA certificate of that name, or null if VeriSign has none. */
    public static X509Cert getCert (X500Name name) throws IOException
    {
	try {
	    // The store is read again on every call. With no password it is read without its integrity
	    // check.
	    KeyStore cacerts = KeyStore.getInstance (new File (
		System.getProperty ("java.home"), "lib/security/cacerts"),
		(char []) null);

	    for (Enumeration e = cacerts.aliases (); e.hasMoreElements (); ) {
		Certificate c = cacerts.getCertificate ((String) e.nextElement ());
		X509Cert cert = new X509Cert (c.getEncoded ());

		// The subject must be equal and the issuer's name must contain "VeriSign". The first such
		// alias wins.
		if (cert.getSubjectName ().equals (name)
			&& cert.getIssuerName ().toString ().indexOf ("VeriSign") >= 0)
		    return cert;
	    }
	} catch (Exception e) {
	    // Any failure, such as a missing store or an entry that won't encode, becomes an
	    // IOException.
	    throw new IOException ("CA certificates: " + e);
	}
	return null;
    }
}

package sun.security.ssl;

import java.io.IOException;

import sun.security.x509.X500Name;

/*
 * Encoded distinguished name, as the certificate request lists the
 * certificate authorities it accepts:  a length, then the DER encoding.
 */
final
class DistinguishedName
{
    byte name [];

    DistinguishedName (SSLInputStream s) throws IOException
    {
	// Two length bytes, then that many bytes of name.
	name = s.getBytes16 ();
    }

    DistinguishedName (X500Name n) throws IOException
    {
	name = n.getEncoded ();
    }

    int length ()
    {
	// The two length bytes plus the DER: a 100 byte name takes 102.
	return 2 + name.length;
    }

    void send (SSLOutputStream s) throws IOException
    {
	s.putBytes16 (name);
    }
}

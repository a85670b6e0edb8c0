/*
 * Handshake message asking the peer for a certificate: a list of acceptable certificate type
 * codes, then acceptable authorities. Parsing and send use the same layout, a byte list with an
 * 8-bit length, then a 16-bit count followed by each name.
 */
package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;

/** The CertificateRequest handshake message.
 */

final class CertificateRequest extends HandshakeMessage {

    // Types of certificate
    final static int cct_rsa_sign = 1;
    final static int cct_dss_sign = 2;
    final static int cct_rsa_fixed_dh = 3;
    final static int cct_dss_fixed_dh = 4;
    final static int cct_rsa_ephemeral_dh = 5;
    final static int cct_dss_ephemeral_dh = 6;
    final static int cct_fortezza_dms = 20;

    byte[]			certificate_types;
    DistinguishedName[]		certificate_authorities;

    protected int messageType()			{ return ht_certificate_request; }

    CertificateRequest() { }

    CertificateRequest(SSLInputStream s) throws IOException {
	certificate_types = s.getBytes8();
	// This value is a count of names, not a byte length; DistinguishedName parses each name from
	// the stream in turn.
	int	len = s.getInt16();
	certificate_authorities = new DistinguishedName [len];
	for (int i = 0; i < len; i++) {
	    certificate_authorities[i] = new DistinguishedName(s);
	}
    }

    protected int messageLength() {
	// This counts 1 byte for the type list length and 2 for the name count, matching send; for
	// example, two types and no authorities give 5.
	int	len = 1 + certificate_types.length + 2;
	for (int i = 0; i < certificate_authorities.length; i++) {
	    len += certificate_authorities[i].length();
	}
	return len;
    }

    protected void send(SSLOutputStream s) throws IOException {
	s.putBytes8 (certificate_types);
	s.putInt16 (certificate_authorities.length);
	for (int i = 0; i < certificate_authorities.length; i++) {
	    certificate_authorities[i].send (s);
	}
    }


    void print(PrintStream s) throws IOException {
	throw new IOException("CertificateRequest print NYI");
    }
}

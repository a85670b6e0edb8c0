/*
 * Handshake certificate request with type codes and fields but no wire form. Parsing, sending and
 * printing each throw IOException, so any path that reads, sends or prints one ends in that
 * exception.
 */
package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;

final
class CertificateRequest extends HandshakeMessage {

    /**
     * Client certificate type codes; fortezza_dms is 20 rather than the next number in sequence.
     */
    static final int cct_rsa_sign = 1;
    static final int cct_dss_sign = 2;
    static final int cct_rsa_fixed_dh = 3;
    static final int cct_dss_fixed_dh = 4;
    static final int cct_rsa_ephemeral_dh = 5;
    static final int cct_dss_ephemeral_dh = 6;
    static final int cct_fortezza_dms = 20;

    byte[]			certificate_types;
    DistinguishedName[]	certificate_authorities;

    protected int messageType() { return ht_certificate_request; };

    CertificateRequest()
    {
	// unimplemented, not used
    }

    CertificateRequest(SSLInputStream in)
    throws IOException
    {
	// unimplemented, not used
	throw new IOException ("CertificateRequest NYI");
    }

    protected int  messageLength()
    {
	// bogus value
	return Integer.MAX_VALUE;
    }

    protected void send(SSLOutputStream out)
    throws IOException
    {
	throw new IOException ("CertificateRequest NYI");
    }

    void print(PrintStream out)
    throws IOException
    {
	throw new IOException ("CertificateRequest NYI");
    }
}

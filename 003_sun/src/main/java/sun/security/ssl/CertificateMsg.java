/*
 * Wraps a certificate chain as a handshake message, either built from a CertChain to send or
 * parsed from the stream, where CertChain checks the chain.
 */
package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;

/** The CertificateMsg handshake message.
 *
 */

final class CertificateMsg extends HandshakeMessage {

    private CertChain	certs;

    protected int messageType()			{ return ht_certificate; }

    CertificateMsg (CertChain certs) {
	this.certs = certs;
    }

    CertificateMsg (SSLInputStream s) throws IOException {
	// do an X.509 cert chain
	certs = new CertChain (s);
    }

    protected int messageLength()
    {
	// This is the chain bytes plus 3 for the 24-bit length prefix that send writes in front of
	// them.
	return certs.encodedLength ();
    }


    protected void send (SSLOutputStream s) throws IOException
    {
	certs.send (s);
    }


    void print(PrintStream s) throws IOException {
	s.println("*** Certificate chain");
    }

    public CertChain getCertificateChain ()
    {
	return certs;
    }
}

/*
 * Handshake certificate message that carries a CertChain. It is built from a chain for sending or
 * parsed from a stream on receipt, and its length and encoding come from the chain.
 */
package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;

final
class CertificateMsg extends HandshakeMessage {

    private CertChain	certs;

    protected int messageType() { return ht_certificate; };

    CertificateMsg(CertChain chain) {
	certs = chain;
    }

    CertificateMsg(SSLInputStream in)
    throws IOException
    {
	certs = new CertChain (in);
    }

    protected int messageLength() {
	return certs.encodedLength ();
    }

    protected void send (SSLOutputStream out)
    throws IOException
    {
	certs.send (out);
    }

    void print (PrintStream out)
    throws IOException
    {
	// Prints only a header line, not the certificates themselves.
	out.println("*** Certificate chain");
    }

    public CertChain getCertChain() {
	return certs;
    }
}

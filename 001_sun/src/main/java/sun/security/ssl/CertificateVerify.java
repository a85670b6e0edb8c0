package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;

final
class CertificateVerify extends HandshakeMessage {

    SSLSignature	signature;

    protected int messageType() { return ht_certificate_verify; };

    CertificateVerify(SSLInputStream in)
    throws IOException
    {
	throw new IOException ("CertificateVerify NYI");
    }

    protected int  messageLength()
    {
	// bogus value
	return Integer.MAX_VALUE;
    }

    protected void send (SSLOutputStream out)
    throws IOException
    {
	throw new IOException ("CertificateVerify NYI");
    }

    void print (PrintStream out)
    throws IOException
    {
	throw new IOException ("CertificateVerify NYI");
    }
}

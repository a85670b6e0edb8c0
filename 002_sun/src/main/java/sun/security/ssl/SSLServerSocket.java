package sun.security.ssl;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Key;

/**
 * Server socket that creates SSLSockets.  Binding and other IP-specific socket
 * details are identical to Java's ServerSocket; its children just have
 * some extra confidentiality/integrity guarantees.
 */

public final
class SSLServerSocket extends ServerSocket
{
    private CertChain	chain;
    private Key		privateKey;

    /**
     * Creates an SSL server socket which listens for
     * connections on a specified port.
     */
    public SSLServerSocket (
	int	    port,
	CertChain   certs,
	Key	    privateKey
	) throws IOException
    {
	// 50 is the listen backlog.
	this (port, 50, certs, privateKey);
    }

    /**
     * Creates an SSL server socket which listens for
     * connections on a specified port.
     */
    public SSLServerSocket (
	int	    port,
	int	    count,
	CertChain   certs,
	Key	    privateKey
	) throws IOException, SSLException
    {
	super (port, count);

	// A null chain or key is rejected with SSLException, so toString and accept can rely on both.
	if (certs != null)
	    this.chain = certs;
	else
	    throw new SSLException ("Certificate chain is empty.");
	if (privateKey != null)
	    this.privateKey = privateKey;
	else
	    throw new SSLException ("No private key provided.");
    }

    /**
     * Returns a client connection, accepted from this authenticated-SSL
     * server socket.  This is essentially identical to doing accept(),
     * except that SSL sockets return a different type, with extra methods.
     * Blocks until a connection is made.
     */
    public Socket accept () throws IOException
    {
	SSLSocket	s;

	// Each connection gets its own SSLSocket sharing this chain and key. doneConnect runs only
	// after implAccept has attached the accepted connection.
	s = new SSLSocket (this.chain, this.privateKey);
	implAccept (s);
	s.doneConnect ();
	return s;
    }

    /**
     * Describes the socket and the subject name of its certificate chain.
     */
    public String toString ()
    {
	return "[SSL: "
	    + super.toString ()
	    + ", my name = " + this.chain.getSubjectName ()
	    + "]";
    }

    /**
     * Finalizer only closes the socket by invoking close method.
     */
    public void finalize ()
    {
	// An IOException from close is ignored, so finalization never throws it.
	try {
	    close ();
	} catch (IOException e) {
	    // ignore ...
	}
    }
}

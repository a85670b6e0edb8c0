package sun.security.ssl;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Key;

/**
 * Provides the server side of the SSL socket.
 *
 */

public final
class SSLServerSocket extends ServerSocket {

    // Certificate chain supplied by this server.
    private CertChain   chain;

    // Corresponding private key.
    private Key		privateKey;


    /**
     * Creates a new secure server socket with a backlog of 50.
     *
     * @param port the port to accept connections on.
     * @param chain the certificate chain to use when clients connect.
     * @param privateKey the private key corresponding to the certificate.
     */
    public SSLServerSocket(int port, CertChain chain,Key privateKey)
    	throws IOException
    {
	// The default queue holds 50 pending connections.
	this(port, 50, chain, privateKey);
    }

    /**
     * Creates a new secure server socket.
     *
     * @param port the port to accept connections on.
     * @param backlog the maximum number of connections to hold in a queue.
     * @param chain the certificate chain to use when clients connect.
     * @param privateKey the private key corresponding to the certificate.
     */
    public SSLServerSocket(int port, int backlog,
    			   CertChain chain,Key privateKey)
    	throws IOException
    {
	super(port, backlog);
	this.chain = chain;
	this.privateKey = privateKey;
    }


    /**
     * Accepts a new connection, constructing a connected socket which
     * sends protected SSL data.
     */
    public Socket accept() throws IOException {
	// Every accepted socket shares the same chain and private key.
	SSLSocket       	s = new SSLSocket(chain,privateKey);
	// implAccept connects the socket first, and doneConnect runs only once it is connected.
	implAccept(s);
	s.doneConnect();
	return s;
    }

    /**
     * Returns the socket as a string.
     */
    public String toString() {
	// Throws NullPointerException if the socket was built with a null chain.
	return "[SSL: " + super.toString() + ", my name = " +
	        chain.getSubjectName() + "]";
    }

    /**
     * Called from garbage collection thread before collecting this
     * object.
     */
    public void finalize() {
	// An IOException from close is ignored because nothing can handle it during collection.
	try {
	    close();
	} catch (IOException e) { }
    }
}

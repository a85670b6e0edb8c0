package sun.security.ssl;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import sun.security.AuthContext;

/**
 * This class implements a "server socket" for SSL.
 *
 */
public final
class SSLServerSocket extends ServerSocket {

    /*
     * Create an SSL server socket with a backlog of 50.
     */
    public SSLServerSocket(int port) throws IOException {
	super(port, 50);
    }

    /*
     * Create an SSL server socket.
     */
    public SSLServerSocket(int port, int backlog) throws IOException {
	super(port, backlog);
    }

    /*
     * Create an SSL server socket with the given AuthContext and a
     * backlog of 50.
     */
    public SSLServerSocket(
	int			port,
	AuthContext		context)
    throws IOException
    {
	this(port, 50, context);
    }

    // Requires a non-null AuthContext
    public SSLServerSocket(int port, int backlog, AuthContext context)
	throws IOException, SSLException
    {
	super(port, backlog);
	// super() has to come first, so the port is already bound when this check throws.
	if (context == null)
	    throw new SSLException("No Authentication context given");
	// Set authContext.
	authContext = context;
    }
    
    // Initialize the default list of enabled cipher suites when
    // this server socket is constructed.
    private String[]	enabledCipherSuites = SSLSocket.getDefaultCipherSuites();

    public String[]	getEnabledCipherSuites ()
    {
	// Returns a copy, so callers cannot change this socket's list.
	return (String[])enabledCipherSuites.clone();
    }

    public void	setEnabledCipherSuites (String[] suites)
    {
	enabledCipherSuites = SSLSocket.filterEnabledCipherSuites(suites);
    }

    public void	setNeedClientAuth (boolean flag) { needClientAuth = flag; }

    private boolean	needClientAuth = false;
    /**
     * Field initializers run after super() but before the constructor body, so the context
     * assigned in the constructor replaces this default.
     */
    private AuthContext	authContext = AuthContext.getDefault();
    
    // Accepts a connection into a new SSL socket and completes its setup.
    public Socket accept() throws IOException {
	SSLSocket s = new SSLSocket(authContext, needClientAuth);
	
	// implAccept connects the socket first. Cipher suites are then set before doneConnect()
	// finishes the setup.
	implAccept(s);
	// When the list is null, the new socket keeps its own setting.
	if (enabledCipherSuites != null)
	    s.setEnabledCipherSuites(enabledCipherSuites);
	s.doneConnect();
	return s;
    }

    public String toString() {
	return new StringBuffer("[SSL: ")
	    .append(super.toString())
	    .append("]")
	    .toString();
					      
    }
}

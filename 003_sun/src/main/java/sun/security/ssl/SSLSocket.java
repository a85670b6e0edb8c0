package sun.security.ssl;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;

import sun.security.AuthContext;
import sun.security.jsafe.Provider;
import sun.security.x509.X509Cert;

/**
 * This is an implementation of SSL.  Client sockets connect to some
 * peer SSL server; server sockets handshake with a connecting client.
 * The session is carried either by this socket itself or by some
 * other, already connected socket supplied by the application.
 */

public final class SSLSocket extends Socket
{
    /*
     * The socket that carries the data:  this socket itself, or an
     * existing connection that SSL is layered over.
     */
    private Socket		self;

    /**
     * Connection states. cs_START moves to cs_HANDSHAKE on handshake init, and cs_HANDSHAKE to
     * cs_DATA when the handshaker is done. cs_DATA moves to cs_RENEGOTIATE on a new handshake and
     * returns to cs_DATA when it completes. Any failure moves to cs_ERROR, and cs_CLOSED is final.
     */
    private static final int	cs_START = 0;
    private static final int	cs_HANDSHAKE = 1;
    private static final int	cs_DATA = 2;
    private static final int	cs_RENEGOTIATE = 3;
    private static final int	cs_ERROR = 4;
    private static final int	cs_CLOSED = 5;

    /**
     * Alert level and description codes as written on the wire in alert records.
     */
    static final byte		alert_warning = 1;
    static final byte		alert_fatal = 2;

    static final byte		alert_close_notify = 0;
    static final byte		alert_unexpected_message = 10;
    static final byte		alert_bad_record_mac = 20;
    static final byte		alert_decompression_failure = 30;
    static final byte		alert_handshake_failure = 40;
    static final byte		alert_no_certificate = 41;
    static final byte		alert_bad_certificate = 42;
    static final byte		alert_unsupported_certificate = 43;
    static final byte		alert_certificate_revoked = 44;
    static final byte		alert_certificate_expired = 45;
    static final byte		alert_certificate_unknown = 46;
    static final byte		alert_illegal_parameter = 47;

    private int			connectionState;
    private boolean		wantClientCert;
    private boolean		roleIsServer;
    private String[]		enabledCipherSuites;

    private MAC			readMAC;
    private MAC			writeMAC;
    private CipherBox		readCipher;
    private CipherBox		writeCipher;

    private AuthContext		authContext;
    private Session		sess;
    private Handshaker		handshaker;

    private InputStream		sockInput;
    private OutputStream	sockOutput;
    private AppInputStream	input;
    private AppOutputStream	output;

    /*
     * Make sure the crypto provider is installed before any
     * socket is created.
     */
    static {
	Provider.install ();
    }


    /**
     * Establishes a connection to the named host and port.
     * Uses the default authentication context.
     *
     * @param host the name of the host with the remote peer
     * @param port the server port to which connection is made
     * @exception IOException if an I/O error occurs when creating
     *		the socket
     */
    public SSLSocket (String host, int port)
    throws IOException, UnknownHostException
    {
	this (AuthContext.getDefault (), host, port);
    }

    /**
     * Establishes a connection to the named host and port.
     * Uses the default authentication context.
     *
     * @param address the address of the host with the remote peer
     * @param port the server port to which connection is made
     * @exception IOException if an I/O error occurs when creating
     *		the socket
     */
    public SSLSocket (InetAddress address, int port)
    throws IOException, UnknownHostException
    {
	this (AuthContext.getDefault (), address, port);
    }

    /**
     * Establishes an SSL client connection to the named host and port.
     *
     * @param authContext holds the authentication policy that will be used
     * @param host the name of the host with the remote peer
     * @param port the server port to which connection is made
     * @exception IOException if an I/O error occurs when creating
     *		the socket
     */
    public SSLSocket (AuthContext authContext, String host, int port)
    throws IOException, UnknownHostException
    {
	super (host, port);
	// super has already connected, and the socket carries its own data.
	self = this;
	this.authContext = authContext;
	sess = new Session ();
	init (false);
	doneConnect ();
    }

    /**
     * Establishes an SSL client connection to the named host and port.
     *
     * @param authContext holds the authentication policy that will be used
     * @param address the address of the host with the remote peer
     * @param port the server port to which connection is made
     * @exception IOException if an I/O error occurs when creating
     *		the socket
     */
    public SSLSocket (AuthContext authContext, InetAddress address, int port)
    throws IOException, UnknownHostException
    {
	super (address, port);
	self = this;
	this.authContext = authContext;
	sess = new Session ();
	init (false);
	doneConnect ();
    }

    //
    // Unconnected server-side socket; handshaking is set up by
    // doneConnect once it has been connected.
    //
    SSLSocket (AuthContext authContext, boolean wantClientCert)
	    throws IOException
    {
	this.authContext = authContext;
	this.wantClientCert = wantClientCert;
	sess = new Session ();
	self = this;
	// No doneConnect here: the socket is not yet connected, and doneConnect must be called once it
	// is.
	init (true);
    }

    /*
     * Creates an SSL socket in "client mode" atop an existing data
     * connection.
     */
    public SSLSocket (Socket self, AuthContext authContext)
    throws IOException
    {
	this.authContext = authContext;
	sess = new Session ();
	this.self = self;
	init (false);
	doneConnect ();
    }

    /*
     * Creates an SSL socket in "server mode" atop an existing data
     * connection.
     */
    public SSLSocket (Socket self,
    AuthContext authContext, boolean wantClientCert)
    throws IOException
    {
	this.authContext = authContext;
	sess = new Session ();
	this.wantClientCert = wantClientCert;
	this.self = self;
	init (true);
	doneConnect ();
    }

    /*
     * Used by the constructors to initialize the socket state.
     */
    private void init (boolean roleIsServer)
    {
	this.roleIsServer = roleIsServer;
	connectionState = cs_START;

	/*
	 * Until a handshake completes, records are neither encrypted
	 * nor MACed.
	 */
	try {
	    // The connection starts with a null cipher and null MAC, so records go out unprotected until
	    // the cipher spec changes.
	    readCipher = new CipherNULL ();
	    readMAC = new NullMAC ();
	    writeCipher = new CipherNULL ();
	    writeMAC = new NullMAC ();
	} catch (Exception e) {
	    // "can't happen" because null ciphers and MACs always work
	}

	/*
	 * Unless overridden by the user, all non-null, non-anonymous
	 * cipher suites are enabled.
	 */
	this.enabledCipherSuites = getDefaultCipherSuites ();
    }

    /**
     * Returns false for cipher suites with null bulk encryption
     * or anonymous authentication (they must be explicitly
     * activated), true for all others.
     */
    private static boolean enableByDefault (String name)
    {
	// Only these two prefixes are excluded; any other name, including an unknown one, is enabled.
	if (name.startsWith ("SSL_RSA_WITH_NULL_")
	    || name.startsWith ("SSL_DH_anon_")) {

	    return false;
	}
	return true;
    }

    //
    // Cap off the initialization for any socket sort:  set up the
    // pending handshake and grab the streams of the carrying socket.
    //
    void doneConnect () throws IOException
    {
	try {
	    if (roleIsServer)
		svrHandshakeInit (wantClientCert);
	    else
		clntHandshakeInit ();
	} catch (NoSuchAlgorithmException e) {
	    // Wrapped because the constructors declare only IOException.
	    throw new IOException (e.toString ());
	}
	if (self == this) {
	    // super is required here because getInputStream and getOutputStream are overridden to
	    // return the SSL application streams, not the raw connection.
	    sockInput = super.getInputStream ();
	    sockOutput = super.getOutputStream ();
	} else {
	    sockInput = self.getInputStream ();
	    sockOutput = self.getOutputStream ();
	}
    }

    //
    // Writes trusted outgoing data, arranges for it to be encrypted
    // and MACed.
    //
    synchronized void write (OutputRecord outputRecord)
    throws IOException
    {
	if (outputRecord.contentType () == Record.ct_application_data) {
	    // Only application data checks the connection state. Handshake and alert records go out in
	    // any state, using whatever write cipher is current.
	    switch (connectionState) {
	    //
	    // All initial handshaking goes through here,
	    // until the connection has data protection.
	    //
	    case cs_HANDSHAKE:
		/*
		 * Need to use the initial handshake mechanics to
		 * kickstart things; some apps wrongly assume that
		 * cipher suite parameters are available before
		 * any application data has been read or written.
		 */
		InputRecord inputRecord = new InputRecord ();

		// Sends the first handshake message, then pumps incoming records with reading false until
		// the handshake completes. Application data arriving in this mode throws "Discarding app
		// data".
		handshaker.kickstart ();
		clearPipeline (inputRecord, false);

		/*
		 * The handshake is already done, so the input
		 * stream must not check record formats again.
		 */
		getInputStream ();
		input.disableFormatChecks ();
		break;

	    case cs_DATA:
	    case cs_RENEGOTIATE:
		// all is fine.
		break;
	    case cs_CLOSED:
		throw new SocketException ("Socket closed");
	    default:
		throw new SSLProtocolError ("State error, send app data");
	    }
	}
	// The MAC is added before encryption, then the record is sent. The receive path mirrors this
	// with decrypt followed by checkMAC. Before any cipher change, both are the null cipher and
	// null MAC.
	outputRecord.addMAC (writeMAC);
	outputRecord.encrypt (writeCipher);
	outputRecord.write (sockOutput);
    }

    //
    // Reads trusted incoming data, arranges for it to be MACed
    // and decrypted.  This may return a zero length record.
    //
    void read (InputRecord inputRecord)
    throws IOException
    {
	clearPipeline (inputRecord, true);
    }

    private synchronized void clearPipeline (InputRecord inputRecord,
    boolean reading)
    throws IOException
    {
	for (;;) {
	    if (connectionState == cs_CLOSED
		    || connectionState == cs_ERROR)
		break;

	    try {
		if (!inputRecord.read (sockInput))
		    throw new EOFException ();
	    } catch (SSLProtocolError e) {
		// On EOF no exception is raised. The state becomes cs_ERROR and the record is closed, so
		// later loops stop at once.
		e.printStackTrace (System.err);
		fatal (alert_unexpected_message, e.toString ());
	    } catch (EOFException e) {

		/*
		 * On EOF the connection is marked as failed and
		 * the record is closed and handed back.
		 */
		connectionState = cs_ERROR;
		inputRecord.close ();
		return;
	    }
	    inputRecord.decrypt (readCipher);
	    if (!inputRecord.checkMAC (readMAC))
		fatal (alert_bad_record_mac, "bad record MAC");

	    switch (inputRecord.contentType ()) {
	    case Record.ct_handshake:
		// A handshake record with nothing pending means a new handshake is starting. The init
		// moves cs_DATA to cs_RENEGOTIATE. From any other state it throws SSLProtocolError, which
		// is not caught here.
		if (handshaker == null) {
		    try {
			if (roleIsServer)
			    svrHandshakeInit (wantClientCert);
			else
			    clntHandshakeInit ();
		    } catch (NoSuchAlgorithmException e) {
			fatal (alert_handshake_failure, e.toString ());
		    }
		}
		try {
		    handshaker.process_record (inputRecord);
		} catch (NoSuchAlgorithmException e) {
		    fatal (alert_handshake_failure, e.toString ());
		} catch (SSLException e) {
		    // If the handshaker already closed the connection, rethrow as is rather than trying to
		    // send another alert.
		    if (connectionState == cs_CLOSED)
			throw e;
		    fatal (alert_handshake_failure, e.toString ());
		}

		/*
		 * Session (client or server) is done.  Bind the
		 * negotiated session with this connection.
		 */
		if (handshaker.isDone ()) {
		    // Clearing handshaker makes the next handshake record start a fresh renegotiation.
		    sess = handshaker.getSession ();
		    handshaker = null;
		    connectionState = cs_DATA;
		}
		// When the handshake is driven from write (reading false), return as soon as it reaches
		// cs_DATA. When reading, keep looping until an application data record arrives. A
		// handshake record that does not finish the handshake always loops again.
		if (reading == false && connectionState == cs_DATA)
		    return;
		else
		    continue;

	    case Record.ct_alert:
		recvAlert (inputRecord);
		continue;

	    case Record.ct_change_cipher_spec:
		// A change cipher spec record is accepted only during a handshake or renegotiation, and
		// must hold exactly one byte of value 1. Anything else is a fatal unexpected_message.
		if ((connectionState != cs_HANDSHAKE
			    && connectionState != cs_RENEGOTIATE)
			    || inputRecord.available () != 1
			    || inputRecord.read () != 1)
		    fatal (alert_unexpected_message,
			"illegal change cipher spec msg, state = "
			+ connectionState);
		// Only the read side switches here. The write side switches separately through
		// changeWriteCiphers, so each direction moves to the new keys on its own schedule. The
		// next record received is decrypted with the new read cipher and MAC.
		changeReadCiphers ();

		/* next message MUST be a finished (Handshake) record */
		continue;

	    /*
	     * Application data is handed to the reader; while only
	     * handshaking, it is rejected.
	     */
	    case Record.ct_application_data:
		// Application data is accepted during renegotiation as well as after the handshake, but
		// never before the first handshake completes.
		if (connectionState != cs_DATA
			&& connectionState != cs_RENEGOTIATE)
		    fatal (alert_unexpected_message,
			"application data in state " + connectionState);
		if (!reading)
		    throw (new SSLException ("Discarding app data"));
		return;

	    default:
		fatal (alert_unexpected_message, "unknown record content type "
		    + inputRecord.contentType ());
		continue;
	    }
	}
	inputRecord.close ();
    }

    private void clntHandshakeInit ()
    throws SSLProtocolError, NoSuchAlgorithmException
    {
	// A handshake can start only from cs_START or cs_DATA. An already pending handshake, an error
	// or a closed socket all throw instead.
	switch (connectionState) {
	case cs_START:
	    connectionState = cs_HANDSHAKE;
	    break;

	case cs_DATA:
	    connectionState = cs_RENEGOTIATE;
	    break;

	case cs_HANDSHAKE:	// initial handshake was aborted
	case cs_RENEGOTIATE:	// renegotiatation was aborted
	default:
	    throw new SSLProtocolError ("State, client handshake init");
	}
	handshaker = new ClientHandshaker (this, authContext);
	handshaker.setEnabledCipherSuites (enabledCipherSuites);
    }

    private void svrHandshakeInit (boolean wantClientCert)
    throws SSLProtocolError, NoSuchAlgorithmException
    {
	switch (connectionState) {
	case cs_START:
	    connectionState = cs_HANDSHAKE;
	    break;

	case cs_DATA:
	    connectionState = cs_RENEGOTIATE;
	    break;

	case cs_HANDSHAKE:	// initial handshake was aborted
	case cs_RENEGOTIATE:	// renegotiatation was aborted
	default:
	    throw new SSLProtocolError ("State, server handshake init");
	}
	handshaker = new ServerHandshaker (this, authContext,
	    wantClientCert);
	handshaker.setEnabledCipherSuites (enabledCipherSuites);
    }

    /**
     * Binds a given session to this socket connection.
     */
    void joinSession (Session sess)
    {
	this.sess = sess;
    }

    //
    // Change read side cipher suites, e.g. following rehandshaking.
    //
    private void changeReadCiphers ()
    throws SSLException
    {
	if (connectionState != cs_HANDSHAKE
		&& connectionState != cs_RENEGOTIATE)
	    throw new SSLProtocolError ("State error, change cipher specs");
	try {
	    if (roleIsServer) {
		// The server reads what the client writes, so it takes the client-side cipher and MAC. The
		// client takes the server-side ones.
		readCipher = handshaker.newClntCipher ();
		readMAC = handshaker.newClntMAC ();
	    } else {
		readCipher = handshaker.newSvrCipher ();
		readMAC = handshaker.newSvrMAC ();
	    }
	} catch (NoSuchAlgorithmException e) {
	    throw new SSLException ("Algorithm missing:  " + e);
	}
    }

    void changeWriteCiphers ()
    throws SSLException
    {
	if (connectionState != cs_HANDSHAKE
		&& connectionState != cs_RENEGOTIATE)
	    throw new SSLProtocolError ("State error, change cipher specs");
	try {
	    if (roleIsServer) {
		// Mirror of changeReadCiphers: each side writes with its own role's cipher and MAC.
		writeCipher = handshaker.newSvrCipher ();
		writeMAC = handshaker.newSvrMAC ();
	    } else {
		writeCipher = handshaker.newClntCipher ();
		writeMAC = handshaker.newClntMAC ();
	    }
	} catch (NoSuchAlgorithmException e) {
	    throw new SSLException ("Algorithm missing:  " + e);
	}
    }

    boolean isConnectionClosed ()
    {
	// cs_ERROR counts as closed, as does cs_CLOSED.
	if (connectionState == cs_CLOSED || connectionState == cs_ERROR)
	    return true;
	return false;
    }

    //
    // Handle an incoming alert record.
    //
    private void recvAlert (InputRecord inrec)
    throws IOException
    {
	byte level = (byte) inrec.read ();
	byte description = (byte) inrec.read ();

	if (level == alert_fatal) {
	    connectionState = cs_ERROR;

	    // Looks like session can't be resumed ...
	    sess.invalidate();

	    // super.close closes the raw connection. this.close is overridden and would try to send
	    // close_notify.
	    if (self == this)
		super.close ();
	    else
		self.close ();
	} else if (level == alert_warning) {
	    // The peer is closing, so close our side too. The handshaker is not told.
	    if (description == alert_close_notify) {
		/*
		 * The peer is closing; close our side too.
		 */
		close ();
		return;
	    }
	    // Other warnings go only to a pending handshake; outside a handshake they are dropped.
	    if (handshaker != null)
		handshaker.handshakeAlert (description);
	} else {
	    // Any level other than 1 (warning) or 2 (fatal) is itself a fatal error.
	    fatal (alert_unexpected_message, "illegal alert level " + level);
	}
    }


    /**
     * Provide printable names for SSL alerts.
     */
    private static String alertDescription (byte description)
    {
	// The mask prints the description as unsigned 0 to 255; for example, (byte) -56 prints as
	// "<200>".
	return "<" + (description & 0x0ff) + ">";
    }


    private void sendAlert (byte level, byte description)
    throws IOException
    {
	/*
	 * The socket's closed; don't write any alert.
	 */
	if (connectionState == cs_CLOSED)
	    return;

	OutputRecord	outputRecord;

	outputRecord = new OutputRecord (Record.ct_alert);
	// An alert record carries two bytes: level, then description.
	outputRecord.write (level);
	outputRecord.write (description);
	write (outputRecord);
    }

    void warning (byte desc)
    throws IOException
    {
	sendAlert (alert_warning, desc);
    }

    void fatal (byte desc, String reason)
    throws IOException
    {
	// cs_ERROR is set before the alert is sent, and cs_CLOSED only after the socket is closed,
	// because sendAlert writes nothing once the state is cs_CLOSED. This method always ends by
	// throwing SSLException.
	connectionState = cs_ERROR;
	sendAlert (alert_fatal, desc);

	if (self == this)
	    super.close ();
	else
	    self.close ();
	connectionState = cs_CLOSED;

	/*
	 * Invalidate the session to prevent its resumption.
	 */
	sess.invalidate ();

	throw new SSLException (reason);
    }

    /**
     * Closes the SSL connection.  SSL includes an application level
     * shutdown handshake, you should close SSL sockets explicitly
     * rather than leaving it for finalization.
     */
    public synchronized void close ()
    throws IOException
    {
	// cs_START has no peer, so nothing is sent. cs_ERROR has already sent its alert, so only the
	// socket is closed.
	switch (connectionState) {
	case cs_START:		// nothing was set up yet
	    connectionState = cs_CLOSED;
	    return;

	case cs_ERROR:		// error already reported
	    if (self == this)
		super.close ();
	    else
		self.close ();
	    connectionState = cs_CLOSED;
	    return;

	case cs_CLOSED:		// socket was already closed
	    return;

	default:		// active connection: send close_notify
	    // close_notify is sent while the state is still active, since sendAlert skips when it is
	    // cs_CLOSED. A carrying socket supplied by the application is not closed here.
	    warning (alert_close_notify);
	    connectionState = cs_CLOSED;
	    if (self == this)
		super.close ();
	    return;
	}
    }

    /**
     * Finalization.  Calls close.
     */
    protected void finalize ()
    {
	try {
	    // If close fails, fall back to closing the raw socket, but only when this socket carries
	    // its own data.
	    close ();
	} catch (IOException e) {
	    try {
		if (self != this)
		    return;
		super.close ();
	    } catch (IOException e1) {
		// ignore
            }
	}
    }

    /**
     * Returns a printable string identifying the cipher suite
     * returned by this socket.
     */
    public String getActiveCipherSuite ()
    {
	return sess.getCipherSpec ().toString ();
    }

    /**
     * Returns the default set of cipher suites.  These enable
     * non-null bulk ciphers and authenticated cipher suites, to
     * enforce privacy.
     *
     * This default policy can be overridden by explicit calls
     * to setEnabledCipherSuites.
     *
     * @return an array of enabled cipher suite names.
     */
    public static String[] getDefaultCipherSuites ()
    {
	String[]	allSuites = getSupportedCipherSuites ();
	int		length = allSuites.length;
	int		index;
	String[]	ret;

	// Two passes: count, then fill. For example, 10 supported suites with 3 excluded yield an
	// array of 7, kept in supported order.
	for (int i = 0; i < allSuites.length; i++) {
	    if (enableByDefault (allSuites [i]) == false) {
		length--;
	    }
	}
	ret = new String [length];
	index = 0;
	for (int i = 0; i < allSuites.length; i++) {
	    if (enableByDefault (allSuites [i]) == true) {
		ret [index++] = allSuites [i];
	    }
	}
	return ret;
    }

    /**
     * Returns the current list of enabled cipher suites.
     *
     * @return an array of enabled cipher suite names.
     */
    public String[] getEnabledCipherSuites ()
    {
	// A copy is returned, so callers cannot change the enabled list.
	return (String[]) enabledCipherSuites.clone ();
    }

    /**
     * @exception NullPointerException if self is null.
     */
    public InetAddress getInetAddress ()
    {
	if (self == this)
	    return super.getInetAddress ();
	else
	    return self.getInetAddress ();
    }

    /**
     * Returns an input stream which reads data from the SSL
     * data channel for this connection.
     */
    public InputStream getInputStream ()
    {
	if (input == null)
	    input = new AppInputStream (this);
	return input;
    }

    /**
     * @exception NullPointerException if self is null.
     */
    public int getLocalPort ()
    {
	if (self == this)
	    return super.getLocalPort ();
	else
	    return self.getLocalPort ();
    }

    /**
     * Returns an output stream writing data to the SSL
     * data channel for this connection.
     */
    public OutputStream getOutputStream ()
    {
	if (output == null)
	    output = new AppOutputStream (this);
	return output;
    }

    /**
     * Returns the certificate chain which was used by the peer
     * to establish its identity.
     *
     * @exception SSLPeerUnverified if the peer's identity is unknown
     * @return the chain used by the peer, or null
     */
    public X509Cert[] getPeerCertificateChain ()
    throws SSLPeerUnverified
    {
	return sess.getPeerCertificateChain ();
    }

    /**
     * @exception NullPointerException if self is null.
     */
    public int getPort ()
    {
	if (self == this)
	    return super.getPort ();
	else
	    return self.getPort ();
    }

    /**
     * Returns information about the ciphers and peers associated
     * with this socket's sessions.  Only server SSLSockets return
     * their session; client SSLSockets return null.
     */
    public Session getSession ()
    {
	// Client sockets always return null here, even after a handshake.
	if (roleIsServer)
	    return sess;
	else
	    return null;
    }

    /**
     * Returns a list of all the ciphers that can be supported
     * by the SSL implementation.
     */
    public static String[] getSupportedCipherSuites ()
    {
	return CipherSpec.supportedCipherSuites;
    }

    /**
     * @exception NullPointerException if self is null.
     */
    public int getSoLinger () throws SocketException
    {
	if (self == this)
	    return super.getSoLinger ();
	else
	    return self.getSoLinger ();
    }

    synchronized public int getSoTimeout () throws SocketException
    {
	if (self == this)
	    return super.getSoTimeout ();
	else
	    return self.getSoTimeout ();
    }

    /**
     * @exception NullPointerException if self is null.
     */
    public boolean getTcpNoDelay () throws SocketException
    {
	if (self == this)
	    return super.getTcpNoDelay ();
	else
	    return self.getTcpNoDelay ();
    }

    public void setEnabledCipherSuites (String [] cipherSuites)
    throws IllegalArgumentException
    {
	/*
	 * The new list also applies to a handshake that is
	 * already pending.
	 */
	enabledCipherSuites = filterEnabledCipherSuites (cipherSuites);
	// A handshake already pending also receives the new list.
	if (handshaker != null)
	    handshaker.setEnabledCipherSuites (enabledCipherSuites);
    }

    /**
     * @exception NullPointerException if self is null.
     */
    public void setSoLinger (boolean b, int i) throws SocketException
    {
	if (self == this)
	    super.setSoLinger (b, i);
	else
	    self.setSoLinger (b, i);
    }

    synchronized public void setSoTimeout (int i) throws SocketException
    {
	if (self == this)
	    super.setSoTimeout (i);
	else
	    self.setSoTimeout (i);
    }

    /**
     * @exception NullPointerException if self is null.
     */
    public void setTcpNoDelay (boolean on) throws SocketException
    {
	if (self == this)
	    super.setTcpNoDelay (on);
	else
	    self.setTcpNoDelay (on);
    }

    /*
     * Verifies that the list of cipher suites are all supported
     * and returns a list of suites that can be enabled, else throws.
     */
    static String[] filterEnabledCipherSuites (String[] inputs)
    throws IllegalArgumentException
    {
	int			j, i;
	String			suite;

	// Every name must exactly match a supported suite. Otherwise the first bad name is thrown as
	// IllegalArgumentException and the current list is left unchanged. The result is a copy in
	// input order, and duplicates are kept. An empty input gives an empty list.
	String[] allSuites = CipherSpec.supportedCipherSuites;

	// first, make sure the list is OK
	String[] ret = new String [inputs.length];
    suites:
	for (i = 0; i < inputs.length; ++i) {

	    suite = inputs [i];
	    for (j = 0;  j < allSuites.length; ++j) {
		if (suite.equals (allSuites [j]))
		    continue suites;
	    }
	    throw new IllegalArgumentException (suite);
	}

	for (i = 0; i < ret.length; ++i) {
            ret [i] = inputs [i];
        }

	return ret;
    }

    /**
     * Returns a string describing this SSL socket.  Includes the
     * cipher suite name, but no information about the subjectDN
     * of the peer.
     */
    public String toString ()
    {
	StringBuffer	buf = new StringBuffer (80);

	buf.append ("[" + getActiveCipherSuite () + ": ");
	if (self == this)
	    buf.append (super.toString ());
	else
	    buf.append (self.toString ());
	buf.append ("]");
	return buf.toString ();
    }
}

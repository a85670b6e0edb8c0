package sun.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

/**
 * A socket whose data is protected by SSL version 3.  Server sockets
 * come from SSLServerSocket.accept(), with the server's certificate
 * chain and private key; client sockets connect to an SSL server.
 * The handshake runs when application data is first read or written.
 */
public final
class SSLSocket extends Socket
{
    // connection states
    private static final int	cs_HANDSHAKE = 1;
    private static final int	cs_DATA = 2;
    private static final int	cs_ERROR = 4;
    private static final int	cs_CLOSED = 5;

    // alert levels and descriptions
    static final byte		alert_warning = 1;
    static final byte		alert_fatal = 2;

    static final byte		alert_close_notify = 0;
    static final byte		alert_unexpected_message = 10;
    static final byte		alert_bad_record_mac = 20;
    static final byte		alert_handshake_failure = 40;

    private int			state;

    // server only:  what the server presents
    private CertChain		chain;
    private Key			privateKey;

    private String		enabledCipherSuites [] =
				    CipherSpec.supportedCipherSuites;

    Session			sess;

    private InputStream		sockInput;
    private OutputStream	sockOutput;
    private AppInputStream	input;
    private AppOutputStream	output;

    /*
     * An unconnected server socket; the server socket connects it,
     * then calls doneConnect.
     */
    SSLSocket(CertChain chain, Key privateKey)
    {
	this.chain = chain;
	this.privateKey = privateKey;
	// Not connected yet; doneConnect runs once the server socket connects it.
	sess = new Session(this);
    }

    /**
     * Connects to an SSL server at the named host and port.
     */
    public SSLSocket(String host, int port) throws IOException
    {
	super(host, port);
	sess = new ClientSession(this);
	// The client hello goes out at once, before any application read or write.
	doneConnect();
    }

    /*
     * The socket is connected:  set up the handshake.  A client sends
     * its hello at once.
     */
    void doneConnect() throws IOException
    {
	// super is needed: this class overrides the getters to give the application streams.
	sockInput = super.getInputStream();
	sockOutput = super.getOutputStream();
	state = cs_HANDSHAKE;
	try {
	    if (sess instanceof ClientSession)
		sess.pending = new ClientPendingCipherSpec(this);
	    else
		sess.pending = new ServerPendingCipherSpec(this,
		    chain, privateKey);
	} catch (NoSuchAlgorithmException e) {
	    throw new SSLException(e.toString());
	}
	// Set once pending exists, so suites chosen before connect still apply.
	sess.pending.setEnabledCipherSuites(enabledCipherSuites);
	// Only the client starts; the server waits for the client hello.
	if (sess instanceof ClientSession)
	    sess.pending.kickstart();
    }

    /*
     * Sends a record, with the MAC and encryption now in force.
     * Application data waits for the handshake to finish.
     */
    synchronized void write(OutputRecord r) throws IOException
    {
	// An empty record is not sent and uses no MAC sequence number.
	if (r.isEmpty())
	    return;
	if (r.contentType() == Record.ct_application_data) {
	    // Reads records without taking application data, driving the handshake to its end.
	    if (state == cs_HANDSHAKE)
		readRecords(new InputRecord(), false);
	    if (state != cs_DATA)
		throw new SocketException("Socket closed");
	}
	// Hashed before the MAC and encryption, so the handshake hashes cover plain message bytes.
	r.doHashes();
	// The MAC covers the plain data and is then encrypted with it.
	r.addMAC(sess.writeMAC);
	r.encrypt(sess.writeCipher);
	r.write(sockOutput);
    }

    /*
     * Reads the next record of application data into r; r stays
     * empty at the end of the connection.  Handshake, change cipher
     * spec and alert records met on the way are dealt with here.
     */
    void read(InputRecord r) throws IOException
    {
	readRecords(r, true);
    }

    private void readRecords(InputRecord r, boolean reading)
    throws IOException
    {
	for (;;) {
	    if (state == cs_CLOSED)
		return;
	    if (state == cs_ERROR)
		throw new SSLException("SSL connection failed");

	    try {
		// End of stream is a clean close, unless the handshake was still pending.
		if (!r.read(sockInput)) {
		    state = cs_CLOSED;
		    super.close();
		    if (sess.pending != null)
			throw new SSLHandshakeFailure(
			    "peer closed the connection during the handshake");
		    return;
		}
	    } catch (SSLProtocolError e) {
		// The alert goes out before rethrowing; fatal also closes the socket.
		fatal(alert_unexpected_message);
		throw e;
	    }
	    // Decrypted first, since the MAC is inside the encryption.
	    r.decrypt(sess.readCipher);
	    if (!r.checkMAC(sess.readMAC)) {
		fatal(alert_bad_record_mac);
		throw new SSLProtocolError("bad record MAC");
	    }

	    switch (r.contentType()) {
	    case Record.ct_handshake:
		if (sess.pending == null) {
		    fatal(alert_unexpected_message);
		    throw new SSLProtocolError("handshake after handshake");
		}
		try {
		    sess.pending.process_record(r);
		} catch (NoSuchAlgorithmException e) {
		    fatal(alert_handshake_failure);
		    throw new SSLException(e.toString());
		} catch (IOException e) {
		    fatal(alert_handshake_failure);
		    throw e;
		}
		if (sess.pending.isDone()) {
		    sess.handshakeDone();
		    state = cs_DATA;
		    // From write, return once the handshake ends, so its data can go.
		    if (!reading)
			return;
		}
		continue;

	    case Record.ct_change_cipher_spec:
		// Change cipher spec is a single byte of value 1, allowed only once the master secret is
		// known.
		if (sess.pending == null || sess.pending.master == null
			|| r.available() != 1 || r.read() != 1) {
		    fatal(alert_unexpected_message);
		    throw new SSLProtocolError("illegal change cipher spec");
		}
		sess.changeReadCiphers();
		continue;

	    case Record.ct_alert:
		recvAlert(r);
		continue;

	    case Record.ct_application_data:
		// Application data is refused during the handshake or while write drives it.
		if (state != cs_DATA || !reading) {
		    fatal(alert_unexpected_message);
		    throw new SSLProtocolError("application data "
			+ "during the handshake");
		}
		// r holds the data for the caller.
		return;

	    default:
		fatal(alert_unexpected_message);
		throw new SSLProtocolError("unknown record content type "
		    + r.contentType());
	    }
	}
    }

    private void recvAlert(InputRecord r) throws IOException
    {
	byte	level = (byte) r.read();
	byte	description = (byte) r.read();

	// A fatal alert ends the connection with no alert sent back.
	if (level == alert_fatal) {
	    state = cs_ERROR;
	    super.close();
	    throw new SSLException("fatal alert received, " + description);
	}
	// close_notify is answered with our own close_notify through close.
	if (description == alert_close_notify)
	    close();
	else if (sess.pending != null)
	    sess.pending.handshake_alert(description);
    }

    private void sendAlert(byte level, byte description) throws IOException
    {
	OutputRecord	r = new OutputRecord(Record.ct_alert);

	r.write(level);
	r.write(description);
	write(r);
    }

    /*
     * Tells the peer of a fatal error and closes the connection.
     */
    void fatal(byte description) throws IOException
    {
	// Only one fatal alert is sent; later errors just throw.
	if (state == cs_ERROR || state == cs_CLOSED)
	    return;
	state = cs_ERROR;
	try {
	    sendAlert(alert_fatal, description);
	} finally {
	    // The socket is closed even if the alert cannot be sent.
	    super.close();
	}
    }

    /**
     * Closes the connection, telling the peer so.
     */
    public synchronized void close() throws IOException
    {
	if (state == cs_CLOSED)
	    return;
	try {
	    // After an error no close_notify is sent.
	    if (state != cs_ERROR) {
		// Buffered application data is flushed so it reaches the peer before close_notify.
		if (output != null)
		    output.flush();
		sendAlert(alert_warning, alert_close_notify);
	    }
	} finally {
	    // Closed even when sending fails.
	    state = cs_CLOSED;
	    super.close();
	}
    }

    /**
     * Returns the stream of application data read from the peer.
     */
    public InputStream getInputStream()
    {
	// One stream per socket, made on first use.
	if (input == null)
	    input = new AppInputStream(this);
	return input;
    }

    /**
     * Returns the stream of application data sent to the peer.
     */
    public OutputStream getOutputStream()
    {
	if (output == null)
	    output = new AppOutputStream(this);
	return output;
    }

    /**
     * Sets the cipher suites this end accepts (names as in
     * CipherSpec.getSupportedCipherSuites()).
     */
    public void setEnabledCipherSuites(String suites[])
    {
	// Before connect the suites are only stored; during the handshake they go to pending too.
	enabledCipherSuites = suites;
	if (sess.pending != null)
	    sess.pending.setEnabledCipherSuites(suites);
    }

    /**
     * Returns the name of the cipher suite in use.
     */
    public String getActiveCipherSuite()
    {
	return sess.getCipherSuite();
    }
}

/*
 * Builds the client side of an SSL handshake on Handshaker's shared streams, hashes and cipher
 * spec. kickstart sends the hello. Handshaker.process_record then passes each complete server
 * message to process_message. The server hello fixes the suite, the server random and the session.
 * The certificate and key exchange messages set serverKey, and a certificate request only sets a
 * flag. On server hello done, serverHelloDone writes all of the client's messages, derives the
 * keys and switches ciphers. The server's finished message is checked last, against the [0]
 * hashes.
 */
package sun.security.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import sun.security.AuthContext;
import sun.security.jsafe.RSAPublicKey;

/**
 * The client's side of the handshake:  offers the enabled cipher suites in
 * its hello, takes the server's choice, certificate chain and key, sends
 * the pre-master secret encrypted with that key, and its finished message,
 * then checks the server's.  Asked for a certificate, it sends the chain of
 * its authentication context and signs the handshake with its key, or warns
 * that it has none.
 */
final class ClientHandshaker extends Handshaker
{
    /**
     * The key that encrypts the pre-master secret: taken from the server's leaf certificate, or
     * replaced by the temporary key of an export key exchange; still null at server hello done
     * means the server sent no certificate.
     */
    private PublicKey		serverKey;
    private boolean		certRequested;

    ClientHandshaker (SSLSocket conn, AuthContext authContext)
	throws NoSuchAlgorithmException
    {
	super (conn, authContext);
    }

    void kickstart () throws IOException
    {
	ClientHello	h = new ClientHello (random);
	// Room for ten two-byte suite codes, one for each value of b from 10 down to 1.
	byte		suites [] = new byte [20];
	int		n = 0;

	// the suites this end enables, the strongest first
	for (byte b = 10; b > 0; b--)
	    if (spec.maybeSetCipherSuite ((byte) 0, b)) {
		// Each enabled suite goes in as 0 then b; if only 10 and 3 are enabled, the list is
		// 0,10,0,3 and n ends at 4.
		suites [n++] = 0;
		suites [n++] = b;
	    }
	h.cipher_suites = new byte [n];
	System.arraycopy (suites, 0, h.cipher_suites, 0, n);
	// An empty session id asks for a new session rather than resuming one.
	h.session_id = new byte [0];
	// Kept for the key derivation and for checking the server's key exchange signature.
	clnt_random = h.clnt_random;
	h.write (output);
	flush ();
	// Once state is no longer -1, a hello request is ignored, and process_record's ordering check
	// counts from the client hello.
	state = HandshakeMessage.ht_client_hello;
    }

    void process_message (byte type, int length)
	throws IOException, NoSuchAlgorithmException
    {
	switch (type) {
	case HandshakeMessage.ht_hello_request:
	    // a request during a handshake is ignored
	    if (state == -1)
		kickstart ();
	    break;

	case HandshakeMessage.ht_server_hello:
	    serverHello (new ServerHello (input));
	    break;

	case HandshakeMessage.ht_certificate:
	    CertChain chain = new CertificateMsg (input).getCertificateChain ();
	    spec.peerCerts = chain;
	    session.setPeerCerts (chain.getX509CertChain ());
	    // The first certificate of the chain is the server's own.
	    serverKey = chain.getX509CertChain () [0].getPublicKey ();
	    break;

	case HandshakeMessage.ht_server_key_exchange:
	    // Only export RSA suites accept a temporary server key.
	    if (spec.key_exchange_algorithm != CipherSpec.kea_rsa_export)
		throw new SSLProtocolError ("unexpected server key exchange");
	    try {
		RSA_ServerKeyExchange mesg = new RSA_ServerKeyExchange (input,
		    length, (RSAPublicKey) serverKey);
		RSAPublicKey key = mesg.getPublicKey ();

		if (!mesg.verify (key, clnt_random, svr_random))
		    conn.fatal (SSLSocket.alert_handshake_failure,
			"server key exchange doesn't verify");
		serverKey = key;
	    } catch (InvalidKeyException e) {
		conn.fatal (SSLSocket.alert_handshake_failure, e.toString ());
	    }
	    break;

	case HandshakeMessage.ht_certificate_request:
	    // Only noted here; the client's chain is sent in serverHelloDone, after all of the
	    // server's messages.
	    certRequested = true;
	    break;

	case HandshakeMessage.ht_server_hello_done:
	    serverHelloDone ();
	    break;

	case HandshakeMessage.ht_finished:
	    // The [0] hashes cover every message up to the server's finished message, the client's own
	    // messages included.
	    if (!new Finished (input).verify (md5 [0], sha1 [0],
		    Finished.server, master))
		conn.fatal (SSLSocket.alert_handshake_failure,
		    "server 'finished' message doesn't verify");
	    break;

	default:
	    throw new SSLProtocolError (
		"Illegal client handshake msg, " + type);
	}
    }

    private void serverHello (ServerHello mesg) throws IOException
    {
	// Both the major and the minor version must equal this end's.
	if (mesg.v_major != Record.v_major || mesg.v_minor != Record.v_minor)
	    conn.fatal (SSLSocket.alert_handshake_failure,
		"version mismatch, server is v" + mesg.v_major
		+ "." + mesg.v_minor);
	if (!spec.maybeSetCipherSuite (mesg.cipher_suite [0],
		mesg.cipher_suite [1]))
	    conn.fatal (SSLSocket.alert_handshake_failure,
		"server chose a suite not offered, "
		+ mesg.cipher_suite [0] + "." + mesg.cipher_suite [1]);
	if (mesg.compression_method != 0)
	    conn.fatal (SSLSocket.alert_handshake_failure,
		"compression not supported, " + mesg.compression_method);
	svr_random = mesg.svr_random;
	// The session exists from here on, so a later certificate message can store the peer chain in
	// it, and calculateKeys can store the master secret.
	session = new Session (spec, mesg.sessionId);
    }

    private void serverHelloDone ()
	throws IOException, NoSuchAlgorithmException
    {
	// Hashes the server hello done now, before the client's messages that are written below go
	// into the same digests.
	input.digestNow ();
	if (serverKey == null)
	    conn.fatal (SSLSocket.alert_handshake_failure,
		"server sent no certificate");

	CertChain chain = null;
	PrivateKey key = (PrivateKey) authContext.get (AuthKeys.privateRSA);

	if (certRequested) {
	    chain = (CertChain) authContext.get (AuthKeys.chainRSA);
	    if (chain == null || key == null) {
		chain = null;
		conn.warning (SSLSocket.alert_no_certificate);
	    } else
		new CertificateMsg (chain).write (output);
	}

	RSA_ClientKeyExchange pre = new RSA_ClientKeyExchange (random,
	    serverKey);
	pre.write (output);
	// Adds the certificate and key exchange to the hashes before verifyHashes clones them, so the
	// certificate verify message signs both.
	output.doHashes ();
	// Sets master, which the certificate verify and finished messages need.
	calculateKeys (pre.preMaster);

	if (chain != null) {
	    try {
		new CertificateVerify (verifyHashes (), key).write (output);
	    } catch (GeneralSecurityException e) {
		conn.fatal (SSLSocket.alert_handshake_failure, e.toString ());
	    }
	    // The finished messages must also cover the certificate verify message.
	    output.doHashes ();
	}

	// Computed before the change of cipher spec, but written after it, so it goes out under the
	// new keys.
	Finished finish = new Finished (md5 [1], sha1 [1],
				    Finished.client, master);
	sendChangeCipherSpec ();
	finish.write (output);
	flush ();
    }
}

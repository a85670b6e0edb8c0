package sun.security.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import sun.security.AuthContext;
import sun.security.jsafe.RSAKey;
import sun.security.jsafe.RSAPublicKey;
import sun.security.x509.X509Cert;

/**
 * The server's side of the handshake:  answers the client's hello with
 * its hello, the certificate chain of the authentication context and,
 * for an export suite with a key longer than 512 bits, a temporary RSA
 * key signed with it; when it wants a client certificate, asks for one
 * from the CAs the trust decider accepts, and takes the client's chain if
 * the decider trusts it and the client's certificate verify message proves
 * its key; takes the pre-master secret from the client's key exchange,
 * checks the client's finished message and sends its own.
 */
final class ServerHandshaker extends Handshaker
{
    /**
     * This starts as the server's long-lived key. For an export suite it is replaced by the
     * temporary key, which then decrypts the client's key exchange.
     */
    private PrivateKey		keyExchangeKey;
    private boolean		wantClientCert;
    /**
     * Stays null until a client chain is trusted, and a null here fails the certificate verify.
     */
    private PublicKey		clientKey;

    ServerHandshaker (SSLSocket conn, AuthContext authContext,
	boolean wantClientCert) throws NoSuchAlgorithmException
    {
	super (conn, authContext);
	this.wantClientCert = wantClientCert;
    }

    /** A server asks the client to start a handshake. */
    void kickstart () throws IOException
    {
	new HelloRequest ().write (output);
	flush ();
    }

    void process_message (byte type, int length)
	throws IOException, NoSuchAlgorithmException
    {
	switch (type) {
	case HandshakeMessage.ht_client_hello:
	    clientHello (new ClientHello (input));
	    break;

	case HandshakeMessage.ht_certificate:
	    clientCertificate (new CertificateMsg (input).getCertificateChain ());
	    break;

	case HandshakeMessage.ht_client_key_exchange:
	    // When a certificate was asked for, the client's chain must arrive before its key
	    // exchange.
	    if (wantClientCert && clientKey == null)
		conn.fatal (SSLSocket.alert_handshake_failure,
		    "client sent no certificate");
	    RSA_ClientKeyExchange pre = new RSA_ClientKeyExchange (input,
		length, keyExchangeKey);
	    calculateKeys (pre.preMaster);
	    break;

	case HandshakeMessage.ht_certificate_verify:
	    try {
		if (clientKey == null || !new CertificateVerify (input).verify (
			verifyHashes (), clientKey))
		    conn.fatal (SSLSocket.alert_handshake_failure,
			"client certificate verify message doesn't verify");
	    } catch (GeneralSecurityException e) {
		conn.fatal (SSLSocket.alert_handshake_failure, e.toString ());
	    }
	    break;

	case HandshakeMessage.ht_finished:
	    clientFinished (new Finished (input));
	    break;

	default:
	    throw new SSLProtocolError (
		"Illegal server handshake msg, " + type);
	}
    }

    private void clientHello (ClientHello mesg)
	throws IOException, NoSuchAlgorithmException
    {
	input.digestNow ();
	// Only the major version must match, so a differing minor version passes.
	if (mesg.v_major != Record.v_major)
	    conn.fatal (SSLSocket.alert_handshake_failure,
		"version mismatch, client is v" + mesg.v_major
		+ "." + mesg.v_minor);

	CertChain chain = (CertChain) authContext.get (AuthKeys.chainRSA);
	keyExchangeKey = (PrivateKey) authContext.get (AuthKeys.privateRSA);
	if (chain == null || keyExchangeKey == null)
	    conn.fatal (SSLSocket.alert_handshake_failure,
		"no server key and certificate");

	// the first of the client's suites that is enabled here
	byte	suites [] = mesg.cipher_suites;
	int	i;

	// Suites are pairs of bytes taken in the client's order, and an odd trailing byte is ignored.
	// For 6 bytes the loop tries i = 0, 2 and 4, and it ends at 6 when none is enabled.
	for (i = 0; i + 1 < suites.length; i += 2)
	    if (spec.maybeSetCipherSuite (suites [i], suites [i + 1]))
		break;
	// An empty list, or one with no match, leaves i + 1 at or beyond the length.
	if (i + 1 >= suites.length)
	    conn.fatal (SSLSocket.alert_handshake_failure,
		"no cipher suites in common");

	clnt_random = mesg.clnt_random;
	session = new Session (spec);

	ServerHello	h = new ServerHello ();

	h.v_major = Record.v_major;
	h.v_minor = Record.v_minor;
	h.svr_random = svr_random = new RandomCookie (random);
	h.sessionId = session.getId ();
	h.cipher_suite = new byte [] { suites [i], suites [i + 1] };
	h.compression_method = 0;
	h.write (output);
	new CertificateMsg (chain).write (output);

	// A 1024 bit server key with an export suite adds a temporary key exchange, while a 512 bit
	// key is used as it is.
	if (spec.key_exchange_algorithm == CipherSpec.kea_rsa_export)
	    try {
		if (((RSAKey) keyExchangeKey).getModulusLen () > 512)
		    exportKeyExchange ();
	    } catch (InvalidKeyException e) {
		conn.fatal (SSLSocket.alert_handshake_failure, e.toString ());
	    }
	if (wantClientCert) {
	    CertificateRequest r = new CertificateRequest ();
	    X509Cert cas [] = authContext.getTrustDecider ().getAcceptedCAs ("sslv3");

	    // Only RSA signing certificates are asked for.
	    r.certificate_types = new byte [] { CertificateRequest.cct_rsa_sign };
	    r.certificate_authorities = new DistinguishedName [cas.length];
	    for (int k = 0; k < cas.length; k++)
		r.certificate_authorities [k] =
		    new DistinguishedName (cas [k].getSubjectName ());
	    r.write (output);
	}
	// ServerHelloDone closes the flight, and flush sends all of it together.
	new ServerHelloDone ().write (output);
	flush ();
    }

    /*
     * Export suites exchange the pre-master secret under a temporary
     * 512 bit RSA key, signed with the server's key; the authentication
     * context keeps it for all connections.
     */
    private void exportKeyExchange ()
	throws IOException, NoSuchAlgorithmException, InvalidKeyException
    {
	// Locking the shared context means concurrent handshakes make only one temporary key pair.
	synchronized (authContext) {
	    if (authContext.get (AuthKeys.privateRSAephemeral) == null) {
		KeyPairGenerator g = KeyPairGenerator.getInstance ("RSA");

		g.initialize (512, random);
		KeyPair pair = g.generateKeyPair ();
		authContext.put (AuthKeys.publicRSAephemeral, pair.getPublic ());
		authContext.put (AuthKeys.privateRSAephemeral, pair.getPrivate ());
	    }
	}
	// The temporary public key is signed with the long-lived key, so the swap below must come
	// after this write.
	new RSA_ServerKeyExchange (
	    (RSAPublicKey) authContext.get (AuthKeys.publicRSAephemeral),
	    keyExchangeKey, clnt_random, svr_random).write (output);
	keyExchangeKey = (PrivateKey) authContext.get (AuthKeys.privateRSAephemeral);
    }

    /* The client's chain, if the trust decider trusts it for SSL. */
    private void clientCertificate (CertChain chain) throws IOException
    {
	X509Cert certs [] = chain.getX509CertChain ();

	if (!authContext.getTrustDecider ().isTrustedFor (certs, "sslv3"))
	    conn.fatal (SSLSocket.alert_bad_certificate,
		"client certificate not trusted");
	spec.peerCerts = chain;
	session.setPeerCerts (certs);
	// The first certificate is the client's own, and its key checks the certificate verify
	// message.
	clientKey = certs [0].getPublicKey ();
    }

    private void clientFinished (Finished mesg) throws IOException
    {
	// A null master means no key exchange came yet, so a finished message before it fails.
	if (master == null
		|| !mesg.verify (md5 [1], sha1 [1], Finished.client, master))
	    conn.fatal (SSLSocket.alert_handshake_failure,
		"client 'finished' message doesn't verify");
	// The client's finished message is hashed in now, so the server's finished covers it.
	input.digestNow ();

	Finished finish = new Finished (md5 [0], sha1 [0],
				    Finished.server, master);
	// The change cipher spec goes first so that the finished message is sent under the new keys.
	sendChangeCipherSpec ();
	finish.write (output);
	flush ();
	// The session is cached only after a complete handshake.
	Session.cacheServerSession (session, authContext);
    }
}

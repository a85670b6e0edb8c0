/*
 * Drives the client side of the handshake: process_message reads each server message from input
 * and dispatches on its type. getKickstartMessage builds the ClientHello and saves clnt_random;
 * serverHello checks the version and picks the suite; serverCertificate takes the server key.
 * serverHelloDone then sends the premaster secret, derives keys and sends ChangeCipherSpec and the
 * client Finished, and serverFinished checks the server's Finished.
 */
package sun.security.ssl;

import static sun.security.ssl.HandshakeMessage.*;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.InvalidKeyException;
import java.security.Key;

import sun.security.jsafe.RSAPublicKey;

final
class ClientPendingCipherSpec extends PendingCipherSpec
{
    private Key	serverKey;

    /**
     * The flag passed up is true exactly when trustedCerts is non-null; the one-argument form
     * passes null, hence false.
     */
    ClientPendingCipherSpec(SSLSocket s, CertChain trustedCerts)
	throws NoSuchAlgorithmException
    {
	super(s, trustedCerts, trustedCerts != null);
    }

    ClientPendingCipherSpec(SSLSocket s)
	throws NoSuchAlgorithmException
    {
	this(s, null);
    }

    /* Message Processing Routines ---------------------------------------- */

    protected void process_message(byte type, int length)
	    throws IOException, NoSuchAlgorithmException {
	// state holds the type of the last message handled normally, so types must arrive in
	// non-decreasing order: after a ServerHello (2), a HelloRequest (0) raises this error, while a
	// repeat of the same type passes.
	if (state > type) {
	    throw new SSLProtocolError(
		"Handshake message sequence violation, " + type);
	}

	switch (type) {
	case ht_hello_request:
	    serverHelloRequest(new HelloRequest(input));
	    break;

	case ht_server_hello:
	    serverHello(new ServerHello(input));
	    break;

	case ht_certificate:
	    serverCertificate(new CertificateMsg(input));
	    break;

	case ht_server_key_exchange:
	    // Only RSA key exchange parses this message, handing over serverKey cast to RSAPublicKey;
	    // an InvalidKeyException becomes an SSLException.
	    switch (key_exchange_algorithm) {
	    case kea_rsa:
	    case kea_rsa_export:
		try {
		    serverKeyExchange(new RSA_ServerKeyExchange(input,
						    length, (RSAPublicKey)
						    serverKey));
		} catch (InvalidKeyException e) {
		    throw new SSLException("Server key, " + e);
		}
		break;

	    default:
		throw new SSLProtocolError(
		    "unsupported key exchange algorithm = "
				+ key_exchange_algorithm );
	    }
	    break;

	case ht_certificate_request:
	    // certificate requests are not supported
	    conn.fatal((byte) 41);
	    break;

	case ht_server_hello_done:
	    serverHelloDone(new ServerHelloDone(input));
	    break;

	case ht_finished:
	    serverFinished(new Finished(input));
	    break;

	default:
	    throw new SSLProtocolError(
		"Illegal client handshake msg, " + type);
	}

	state = type;
    }

    private void serverHelloRequest(HelloRequest mesg)
	throws IOException
    {
	kickstart();
    }

    private void serverHello(ServerHello mesg) throws IOException
    {
	//
	// Check and save protocol version and pick cipher suite
	//
	if (mesg.v_major != 3 || mesg.v_minor > 0) {
	    // Example: version 3.0 passes, while 3.1 or 2.0 reaches this throw.
	    throw new SSLProtocolError(
		"version mismatch, server is v"
			+ mesg.v_major + "." + mesg.v_minor);
	}

	svr_random = mesg.svr_random;

	// The server's choice must also be enabled locally, or maybeSetCipherSuite returns false.
	if (!maybeSetCipherSuite(mesg.cipher_suite[0], mesg.cipher_suite[1])) {
	    throw new SSLProtocolError(
		"Can't support cipher suite ["
		    + mesg.cipher_suite[0] + ", "
		    + mesg.cipher_suite[1] + "]");
	}

	if (mesg.compression_method !=0) {
	    throw new SSLProtocolError(
		"compression type not supported, "
		+ mesg.compression_method);
	}
    }

    private void serverCertificate(CertificateMsg mesg) throws IOException
    {
	peerCerts = mesg.getCertChain();

	if (peerCerts.getX509CertChain().length == 0) {
	    //
	    // The cipher suites we support need the server to
	    // identify itself.
	    //
	    conn.fatal((byte) 42);
	} else {
	    // The first chain entry's public key becomes serverKey, which a later ServerKeyExchange
	    // reads.
	    serverKey = peerCerts.getX509CertChain()[0].getPublicKey();

	    // the server certificate is not validated
	    System.out.println("+++ IMPLICITLY TRUSTING SSL SERVER +++");
	}
    }

    private void serverKeyExchange(RSA_ServerKeyExchange mesg)
	throws IOException, NoSuchAlgorithmException
    {
	// The signature covers both randoms, so clnt_random from getKickstartMessage and svr_random
	// from serverHello must already be set; on success the message's key replaces serverKey.
	RSAPublicKey	pubkey = mesg.getPublicKey();

	//
	// Check the signature over the client and server randoms.
	//
	if (!mesg.verify(pubkey, clnt_random, svr_random)) {
	    conn.fatal(SSLSocket.alert_handshake_failure);
	    return;
	}

	serverKey = pubkey;
	
    }

    private void serverHelloDone(ServerHelloDone mesg)
	throws IOException, NoSuchAlgorithmException
    {
	input.digestNow();

	switch (key_exchange_algorithm) {

	case kea_rsa_export:
	case kea_rsa:
	    {
		PreMasterSecret		pre;
		Finished		finish;

		// The premaster secret is built from the shared generator and the first certificate's
		// public key, written out, turned into keys, then forgotten.
		pre = new PreMasterSecret(CipherSpec.generator, 
			peerCerts.getX509CertChain()[0].getPublicKey());
		pre.write(output);

		calculateKeys(pre.preMaster);
		pre.forget();

		// Outgoing hashes are taken after the key exchange is written and before the Finished is
		// built from hash index 1; ChangeCipherSpec goes out before the Finished, and flush pushes
		// the buffered record.
		output.doHashes();

		// index 1: client side hashes
		finish = new Finished(
			md5 [1], sha1 [1],
			Finished.client, master);

		sendChangeCipherSpec();
		finish.write(output);
		output.flush();
	    }
	    break;

	default:
	    throw new SSLProtocolError(
		"unsupported key exchange algorithm = "
			+ key_exchange_algorithm);
	}
    }

    private void serverFinished(Finished mesg) throws IOException
    {
	// index 0: server side hashes
	if (!mesg.verify(md5[0], sha1[0], Finished.server, master)) {
	    conn.fatal((byte) 47);
	    throw new SSLProtocolError(
		"server 'finished' message doesn't verify");
	}
    }

    /* CREATION ... of produced handshake messages */

    protected HandshakeMessage getKickstartMessage()
    {
	ClientHello h = new ClientHello(generator);
	int		i = 0;

	clnt_random = h.clnt_random;

	// We don't resume sessions yet
	h.session_id = new byte [0];
	// Ten bytes hold five two-byte codes in preference order, each with first byte 0 and matching
	// a case maybeSetCipherSuite accepts; its DES codes 0x08–0x0A are not offered.
	h.cipher_suites = new byte [10];

	// order is important!

	// RC4-128-SHA, RC4-128-MD5, RC4-40-MD5
	h.cipher_suites[i++] = 0x00;
	h.cipher_suites[i++] = 0x05;

	h.cipher_suites[i++] = 0x00;
	h.cipher_suites[i++] = 0x04;

	h.cipher_suites[i++] = 0x00;
	h.cipher_suites[i++] = 0x03;

	// NULL-SHA, NULL-MD5
	h.cipher_suites[i++] = 0x00;
	h.cipher_suites[i++] = 0x02;

	h.cipher_suites[i++] = 0x00;
	h.cipher_suites[i++] = 0x01;

	return h;
    }

    /* PROCESS ALERTS ... received from the server */

    void handshake_alert(byte alertCode) throws SSLProtocolError
    {
	// Every alert reaching here is printed and then raised as SSLProtocolError.
	System.out.println("SSL -- handshake alert not dealt with, "
			    + alertCode);

	throw new SSLProtocolError(
	    "handshake alert not dealt with:  " + alertCode);
    }
}

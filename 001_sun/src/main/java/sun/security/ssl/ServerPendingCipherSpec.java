package sun.security.ssl;

import static sun.security.ssl.HandshakeMessage.*;

import java.io.IOException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

/*
 * The server side of the SSLv3 handshake:  answers the client's hello
 * with the server's hello, certificate chain and hello done, takes the
 * pre-master secret from the client's key exchange, checks the
 * client's finished message and sends its own.
 */
final
class ServerPendingCipherSpec extends PendingCipherSpec
{
    /**
     * Handed to PreMasterSecret to recover the client's pre-master secret from its key exchange.
     */
    private Key		privateKey;

    ServerPendingCipherSpec(SSLSocket s, CertChain certs, Key privateKey)
	throws NoSuchAlgorithmException
    {
	super(s, certs, false);
	this.privateKey = privateKey;
    }

    /* Message Processing Routines ---------------------------------------- */

    protected void process_message(byte type, int length)
	    throws IOException, NoSuchAlgorithmException {
	// state holds the type of the last message handled. Types must not go down: a repeat of the
	// same type passes, but an earlier type throws.
	if (state > type) {
	    throw new SSLProtocolError(
		"Handshake message sequence violation, " + type);
	}

	switch (type) {
	case ht_client_hello:
	    clientHello(new ClientHello(input));
	    break;

	case ht_client_key_exchange:
	    clientKeyExchange(new PreMasterSecret(input, length, privateKey));
	    break;

	case ht_finished:
	    clientFinished(new Finished(input));
	    break;

	default:
	    throw new SSLProtocolError(
		"Illegal server handshake msg, " + type);
	}

	// Set only after the message was handled, so a message that throws leaves state where it was.
	state = type;
    }

    private void clientHello(ClientHello mesg) throws IOException
    {
	// the hello goes into the hashes before our answer does
	input.digestNow();

	if (mesg.v_major != 3) {
	    conn.fatal(SSLSocket.alert_handshake_failure);
	    throw new SSLProtocolError(
		"version mismatch, client is v"
			+ mesg.v_major + "." + mesg.v_minor);
	}

	clnt_random = mesg.clnt_random;

	//
	// Take the first of the client's cipher suites that is enabled here.
	//
	byte	suites [] = mesg.cipher_suites;
	int	i;

	// Suites come as two-byte pairs, and a trailing odd byte is ignored. The loop stops at the
	// first pair maybeSetCipherSuite accepts, so the client's order decides.
	for (i = 0; i + 1 < suites.length; i += 2) {
	    if (maybeSetCipherSuite(suites[i], suites[i + 1]))
		break;
	}
	// i only passes the last pair when no pair was accepted. For example, 4 bytes with none
	// accepted ends at i = 4.
	if (i + 1 >= suites.length) {
	    conn.fatal(SSLSocket.alert_handshake_failure);
	    throw new SSLHandshakeFailure("no cipher suites in common");
	}

	ServerHello	h = new ServerHello();

	h.v_major = 3;
	h.v_minor = 0;
	h.svr_random = svr_random = new RandomCookie(generator);
	// sessions are not resumed
	h.sessionId = new SessionId(false);
	h.cipher_suite = new byte [2];
	h.cipher_suite[0] = suites[i];
	h.cipher_suite[1] = suites[i + 1];
	h.compression_method = 0;
	// Hello, certificate and hello done go out together in one flush, and the client answers with
	// its key exchange.
	h.write(output);

	new CertificateMsg(certs).write(output);
	new ServerHelloDone().write(output);
	output.flush();
    }

    private void clientKeyExchange(PreMasterSecret mesg)
	throws IOException, NoSuchAlgorithmException
    {
	calculateKeys(mesg.preMaster);
	// The pre-master secret is needed only to derive the keys.
	mesg.forget();
    }

    private void clientFinished(Finished mesg)
	throws IOException, NoSuchAlgorithmException
    {
	// index 1: client side hashes
	if (master == null
		|| !mesg.verify(md5[1], sha1[1], Finished.client, master)) {
	    conn.fatal((byte) 47);
	    throw new SSLProtocolError(
		"client 'finished' message doesn't verify");
	}

	// the client's finished message is part of what ours covers
	input.digestNow();

	// index 0: server side hashes
	Finished	finish = new Finished(md5[0], sha1[0],
				    Finished.server, master);

	// The change_cipher_spec must go before our finished message so that the message is written
	// under the new ciphers.
	sendChangeCipherSpec();
	finish.write(output);
	output.flush();
    }

    /* CREATION ... of produced handshake messages */

    protected HandshakeMessage getKickstartMessage()
    {
	return new HelloRequest();
    }

    /* PROCESS ALERTS ... received from the client */

    void handshake_alert(byte alertCode) throws SSLProtocolError
    {
	// Any alert from the client during the handshake ends it with an exception.
	throw new SSLProtocolError(
	    "handshake alert not dealt with:  " + alertCode);
    }
}

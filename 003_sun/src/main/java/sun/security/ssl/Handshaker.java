package sun.security.ssl;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import sun.security.AuthContext;

/**
 * One SSL handshake, as seen by one end of a connection.  It takes the
 * peer's handshake messages from the handshake records the socket reads,
 * answers them, and derives the keys of the cipher spec it negotiates:  the
 * socket takes its new ciphers and MACs from it when the cipher spec
 * changes, and its session once the handshake is done.
 */
abstract class Handshaker
{
    /**
     * One generator, shared by all handshakes.
     */
    static SecureRandom		random = new SecureRandom ();

    protected CipherSpec	spec = new CipherSpec ();

    protected SSLSocket		conn;
    protected AuthContext	authContext;
    protected Session		session;

    // type of the last handshake message, -1 before the first
    protected int		state = -1;

    // both ends hash all handshake messages:  [1] for the client's
    // finished message, [0] for the server's, which covers the client's
    protected MessageDigest	md5 [], sha1 [];
    protected HandshakeInStream	input;
    protected HandshakeOutStream output;

    protected RandomCookie	clnt_random, svr_random;
    protected byte		master [];

    Handshaker (SSLSocket conn, AuthContext authContext)
	throws NoSuchAlgorithmException
    {
	this.conn = conn;
	this.authContext = authContext;
	// Both digests of a pair are fed the same messages. [1] is finished at the client's finished
	// message while [0] goes on.
	md5 = new MessageDigest [] { MessageDigest.getInstance ("MD5"),
				MessageDigest.getInstance ("MD5") };
	sha1 = new MessageDigest [] { MessageDigest.getInstance ("SHA"),
				MessageDigest.getInstance ("SHA") };
	input = new HandshakeInStream ();
	input.initHashes (md5, sha1);
	output = new HandshakeOutStream (conn, md5, sha1);
    }

    /** Sends the first message of a handshake this end starts. */
    abstract void kickstart () throws IOException;

    /** Handles one complete handshake message, of the given type and length. */
    abstract void process_message (byte type, int length)
	throws IOException, NoSuchAlgorithmException;

    /** A warning alert from the peer during the handshake. */
    void handshakeAlert (byte description) throws SSLProtocolError
    {
	throw new SSLProtocolError ("handshake alert " + description);
    }

    boolean isDone ()
    {
	// State changes only on messages from the peer, so this is true once the peer's finished
	// message is taken.
	return state == HandshakeMessage.ht_finished;
    }

    Session getSession ()
    {
	return session;
    }

    void setEnabledCipherSuites (String suites [])
    {
	spec.setEnabledCipherSuites (suites);
    }

    // the ciphers and MACs of the negotiated keys, for each direction
    CipherBox newClntCipher () throws NoSuchAlgorithmException
    {
	return check (spec.newClntCipher ());
    }

    CipherBox newSvrCipher () throws NoSuchAlgorithmException
    {
	return check (spec.newSvrCipher ());
    }

    MAC newClntMAC () throws NoSuchAlgorithmException
    {
	return spec.newClntMAC ();
    }

    MAC newSvrMAC () throws NoSuchAlgorithmException
    {
	return spec.newSvrMAC ();
    }

    // a cipher without its native library makes no boxes
    private CipherBox check (CipherBox box) throws NoSuchAlgorithmException
    {
	if (box == null)
	    throw new NoSuchAlgorithmException (spec.algCipher.toString ());
	return box;
    }

    /*
     * Takes the data of a handshake record; messages may span records,
     * and one record may hold several.
     */
    void process_record (InputRecord r)
	throws IOException, NoSuchAlgorithmException
    {
	input.incomingRecord (r);
	// Four bytes make a header: one of type, three of length.
	while (input.available () >= 4) {
	    // The mark lets an incomplete message rewind to its header.
	    input.mark (4);
	    byte type = input.getInt8 ();
	    int	length = input.getInt24 ();

	    if (input.available () < length) {
		// The message ends in a later record. It is read again from its header when that record
		// comes.
		input.reset ();
		return;
	    }
	    // Reset now returns to the start of the body.
	    input.mark (length);
	    // A hello request may come at any time and doesn't move the state.
	    if (type != HandshakeMessage.ht_hello_request) {
		// the certificate verify message follows the key exchange
		if (type < state
			&& type != HandshakeMessage.ht_certificate_verify)
		    throw new SSLProtocolError (
			"Handshake message sequence violation, " + type);
		state = type;
	    }
	    process_message (type, length);

	    // past what the message didn't read, and into the hashes
	    input.reset ();
	    input.skip (length);
	    input.digestNow ();
	}
    }

    /*
     * The hashes of the handshake so far that the client's certificate
     * verify message signs.
     */
    Finished verifyHashes () throws SSLProtocolError
    {
	try {
	    // Clones, so the running digests go on after this. The sender is empty.
	    return new Finished ((MessageDigest) md5 [0].clone (),
		(MessageDigest) sha1 [0].clone (), new byte [0], master);
	} catch (CloneNotSupportedException e) {
	    throw new SSLProtocolError (e.toString ());
	}
    }

    /*
     * Sends the handshake messages written so far.
     */
    void flush () throws IOException
    {
	// Written messages enter the hashes before they are sent.
	output.doHashes ();
	output.flush ();
    }

    /*
     * Sends what is written, then the change of cipher spec, and writes
     * with the new ciphers from then on.
     */
    void sendChangeCipherSpec () throws IOException
    {
	flush ();
	OutputRecord r = new OutputRecord (Record.ct_change_cipher_spec);
	// The change cipher spec message is the single byte 1.
	r.write (1);
	conn.write (r);
	// Changed only after the change message is sent, so that message goes under the old ciphers.
	conn.changeWriteCiphers ();
    }

    /*
     * The master secret from the pre-master secret and the two randoms,
     * then the MAC secrets, keys and IVs of both directions from it.
     */
    void calculateKeys (byte preMaster [])
	throws NoSuchAlgorithmException
    {
	// A 48 byte master secret, kept in the session.
	master = expand (preMaster, clnt_random, svr_random, 48);
	session.setMasterSecret (master);

	int macLen = spec.algMAC.MAClen ();
	int keyLen = spec.algCipher.keyMaterialSize ();
	// Export suites take no IVs from the block; they are hashed below.
	int ivLen = spec.is_exportable ? 0 : spec.algCipher.initVectorSize ();
	// The randoms are in server, client order here. With macLen 16, keyLen 5 and ivLen 0 the block
	// is 2 * 21 = 42 bytes.
	byte block [] = expand (master, svr_random, clnt_random,
				2 * (macLen + keyLen + ivLen));
	// Parts in order: client MAC, server MAC, client key, server key, client IV, server IV. With
	// 16, 5, 0 they start at 0, 16, 32, 37, 42, 42.
	int off = 0;

	spec.clntMacSecret = part (block, off, macLen);
	spec.svrMacSecret = part (block, off += macLen, macLen);
	spec.clntWriteKey = part (block, off += macLen, keyLen);
	spec.svrWriteKey = part (block, off += keyLen, keyLen);
	spec.clntWriteIV = part (block, off += keyLen, ivLen);
	spec.svrWriteIV = part (block, off += ivLen, ivLen);

	if (spec.is_exportable) {
	    // final keys (and IVs) are hashes of the keys and randoms
	    MessageDigest md = MessageDigest.getInstance ("MD5");
	    // The full key size, to which the shorter key material is hashed up.
	    int	keySize = spec.algCipher.keySize ();
	    int	ivSize = spec.algCipher.initVectorSize ();

	    spec.clntWriteKey = part (hash (md, spec.clntWriteKey, clnt_random,
				svr_random), 0, keySize);
	    spec.svrWriteKey = part (hash (md, spec.svrWriteKey, svr_random,
				clnt_random), 0, keySize);
	    // IVs are hashed from the randoms alone.
	    spec.clntWriteIV = part (hash (md, new byte [0], clnt_random,
				svr_random), 0, ivSize);
	    spec.svrWriteIV = part (hash (md, new byte [0], svr_random,
				clnt_random), 0, ivSize);
	}
    }

    /*
     * MD5 (secret + SHA ("A" + secret + r1 + r2)) + MD5 (secret + SHA ("BB"
     * + ...)) + ..., to the given length.
     */
    private static byte[] expand (byte secret [], RandomCookie r1,
	RandomCookie r2, int length) throws NoSuchAlgorithmException
    {
	MessageDigest md5 = MessageDigest.getInstance ("MD5");
	MessageDigest sha = MessageDigest.getInstance ("SHA");
	byte result [] = new byte [length];

	// Each round gives 16 bytes. Round i uses i+1 copies of 'A'+i ("A", "BB", "CCC"), so 48 bytes
	// take three rounds.
	for (int i = 0; i * 16 < length; i++) {
	    for (int j = 0; j <= i; j++)
		sha.update ((byte) ('A' + i));
	    sha.update (secret);
	    sha.update (r1.random_bytes);
	    sha.update (r2.random_bytes);
	    md5.update (secret);
	    // digest() resets both digests for the next round.
	    md5.update (sha.digest ());
	    // The last round copies only what is left: 42 bytes end with 10 of round 2.
	    System.arraycopy (md5.digest (), 0, result, i * 16,
			    Math.min (16, length - i * 16));
	}
	return result;
    }

    private static byte[] hash (MessageDigest md, byte b [],
	RandomCookie r1, RandomCookie r2)
    {
	md.update (b);
	md.update (r1.random_bytes);
	md.update (r2.random_bytes);
	return md.digest ();
    }

    /**
     * A copy of len bytes from off. off + len must not pass the end of b.
     */
    private static byte[] part (byte b [], int off, int len)
    {
	byte result [] = new byte [len];

	System.arraycopy (b, off, result, 0, len);
	return result;
    }
}

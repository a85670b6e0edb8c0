package sun.security.ssl;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import sun.security.jsafe.MD5;
import sun.security.jsafe.SHA1;

/**
 * Handshake state shared by both ends. Subclasses supply the first message sent and handle each
 * incoming message; this class splits records into messages, keeps the running digests and derives
 * the session keys.
 */
abstract
class PendingCipherSpec extends CipherSpec
{
    private static final boolean	dbg_keygen = false;
    protected static final boolean	dbg_print_handshake = false;

    protected SSLSocket			conn;
    protected CertChain			certs;
    protected int			state;

    protected MessageDigest		md5[];
    protected MessageDigest		sha1[];
    protected HandshakeOutStream	output;
    protected HandshakeInStream		input;

    protected RandomCookie		clnt_random;
    protected RandomCookie		svr_random;
    protected byte			master[];

    /**
     * Construct context based on the connection we're speaking over,
     * the certificates we're presenting, if any, and whether to keep
     * a third copy of each handshake digest.
     */
    public PendingCipherSpec (
	SSLSocket	conn,
	CertChain	certs,
	boolean		obey_tls)
	throws NoSuchAlgorithmException
    {
	this.conn = conn;

	// Two MD5 and two SHA1 digests, or three of each.
	this.md5 = getDigests ("MD5", obey_tls);
	this.sha1 = getDigests ("SHA1", obey_tls);

	this.output = new HandshakeOutStream (
	    this.conn, this.md5, this.sha1);
	this.input = new HandshakeInStream ();
	// The handshake output stream, the handshake input stream and the connection's input stream
	// all feed the same digest objects, so every handshake byte sent or received updates one set
	// of hashes.
	input.initHashes (this.md5, this.sha1);

	((SSLInputStream)conn.getInputStream ()).initHashes (
	    this.md5, this.sha1);

	// isDone is true only once state equals ht_finished.
	this.state = 1;
	this.certs = certs;
    }

    // Return two digest objects of the given algorithm, or three
    // if obey_tls is set.
    private MessageDigest[] getDigests (String alg, boolean obey_tls)
	throws NoSuchAlgorithmException
    {
	// Each array slot is a separate instance, so each keeps its own running hash. TLS gets a third
	// copy.
	MessageDigest	temp = getDigest (alg);

	if (!obey_tls) {
	    MessageDigest	array [] = {
				temp,
				getDigest (alg),
			};
	    return array;
	}

	MessageDigest	array [] = {
			    temp,
			    getDigest (alg),
			    getDigest (alg),
			};
	return array;
    }

    /**
     * Only "MD5" and "SHA1" are recognised; any other name throws NoSuchAlgorithmException.
     */
    static MessageDigest getDigest (String alg)
	throws NoSuchAlgorithmException
    {
	if (alg.equals ("MD5"))
	    return new MD5 ();
	if (alg.equals ("SHA1"))
	    return new SHA1 ();
	throw new NoSuchAlgorithmException (alg);
    }


    /**
     * Check whether this is done ... i.e. the handshake has reached
     * the finished state.
     */
    public boolean isDone ()
    {
	if (this.state != HandshakeMessage.ht_finished)
	    return false;
	return true;
    }

    protected void process_record (InputRecord r)
	throws IOException, NoSuchAlgorithmException
    {
	byte		messageType;
	int		messageLen;

	this.input.incomingRecord (r);

	// Process handshake messages.  They may or may not be
	// byte-aligned, w.r.t. record boundaries.  For example, several
	// short ones could be sent in one record, as well as ones that
	// span multiple records.
	while (this.input.available () > 0) {
	    // The header is 4 bytes: a 1-byte type and a 3-byte length. The mark lets an incomplete
	    // message be re-read from its header once the next record arrives.
	    this.input.mark (4);
	    messageType = this.input.getInt8 ();
	    messageLen = this.input.getInt24 ();

	    // wait for the rest of an incomplete message
	    if (this.input.available () < messageLen) {
		this.input.reset ();
		return;
	    }

	    // This mark sits at the start of the body, so the client hello reset below returns here
	    // rather than to the header.
	    this.input.mark (messageLen);

	    process_message (messageType, messageLen);

	    // add the data from this message to each message digest
	    this.input.digestNow ();

	    // step past the whole client hello message
	    if (messageType == HandshakeMessage.ht_client_hello) {
		// This skips the whole client hello body however many bytes process_message read.
		this.input.reset ();
		this.input.skip (messageLen);
	    }
	}
    }

    /** Initiate the handshake by sending the first message. */
    protected void kickstart () throws IOException
    {
	HandshakeMessage	mesg;

	mesg = getKickstartMessage ();
	mesg.write (this.output);

	// state records the type of the message just sent.
	this.output.flush ();

	this.state = mesg.messageType ();
    }

    protected abstract HandshakeMessage getKickstartMessage ();

    /**
     * Processes incoming handshake messages
     */
    protected abstract void process_message (
	    byte	messageType,
	    int		messageSize)
	throws IOException, NoSuchAlgorithmException;

    /**
     * Process alerts received on the handshake stream.
     */
    abstract void handshake_alert (byte description)
	throws SSLProtocolError;

    /**
     * Switch our output cipher suite to the one we just negotiated.
     */
    protected void sendChangeCipherSpec () throws IOException
    {
	OutputRecord	r;

	// Pending handshake bytes go out before the change cipher spec record, so they are sent under
	// the old write cipher.
	this.output.flush ();

	// use current cipher to send message ... then change it.

	r = new OutputRecord (Record.ct_change_cipher_spec);
	r.write (1);
	this.conn.write (r);

	this.conn.sess.changeWriteCiphers ();
    }

    /*
     * Handshaking messages ... master secret and
     * key generation.
     */

    protected void calculateKeys (byte premaster[])
	throws NoSuchAlgorithmException
    {
	// This must run first: calculateKeys reads this.master, and both nonces must already be set.
	calculateMasterSecret (premaster);
	calculateKeys ();
    }

    /*
     * Calculate the master secret from its various components.
     *
     * The master secret is the catenation of three MD5 hashes, each
     * consisting of the pre-master secret and a SHA1 hash.  Those three
     * SHA1 hashes are of (different) constant strings ("A", "BB", and
     * "CCC"), the pre-master secret, and the nonces provided by the
     * client and the server.
     */
    private void
    calculateMasterSecret (byte premaster []) throws NoSuchAlgorithmException
    {
	MessageDigest	md5 = getDigest ("MD5");
	MessageDigest	sha = getDigest ("SHA1");
	int		i;

	// 48 bytes is three 16-byte MD5 outputs.
	this.master = new byte [48];

	for (i = 0; i < 3; i++) {
	    int	j;

	    if (i != 0) {
		md5.reset ();
		sha.reset ();
	    }

	    // update SHA1 w/string "A", "BB" or "CCC", and then the
	    // pre-master secret and the two nonces.

	    for (j = 0; j <= i; j++)
		sha.update ((byte)('A' + i));
	    sha.update (premaster);
	    // The client nonce is hashed before the server nonce here. The key block below uses the
	    // reverse order.
	    sha.update (this.clnt_random.random_bytes);
	    sha.update (this.svr_random.random_bytes);

	    // Update MD5 w/pre-master secret, and then the SHA1 hash.
	    md5.update (premaster);
	    md5.update (sha.digest ());

	    // place the hash output into our master secret buffer

	    System.arraycopy (md5.digest (), 0, this.master, 16 * i, 16);
	}
    }

    /*
     * Calculate the secrets needed for the negotiated cipher and MAC:
     * key/iv for traffic in each direction, plus MAC keys for each
     * direction.  MAC keys are at the front, then the write keys and
     * then the IVs.
     *
     * Keys are generated from the master key and the two random strings
     * by hashing with SHA1 and MD5.
     */
    private void calculateKeys () throws NoSuchAlgorithmException
    {
	// MAC secrets + cipher keys/ivs (both directions)
	int		MAClen = this.algMAC.MAClen ();
	int		expanded_key_material_len =
			    algCipher.keyMaterialSize ();
	int		ivLen = algCipher.initVectorSize ();
	int		key_block_len;
	int		bytes_left;

	// For example, a 16-byte MAC, 5 bytes of key material and an 8-byte IV give 2*(16+5+8) = 58.
	// Exportable suites leave out the IVs, giving 2*(16+5) = 42.
	key_block_len = 2 * (MAClen		// sig keys
	    + expanded_key_material_len		// cipher keys
	    + (is_exportable ? 0 : ivLen)	// ivs
	    );

	// Generate all the keying material for this session.

	MessageDigest	md5, sha;
	byte		key_block [];
	int		hash_len;

	key_block = new byte [key_block_len];
	md5 = getDigest ("MD5");
	sha = getDigest ("SHA1");
	hash_len = 16;
	bytes_left = key_block_len;

	// Each round yields 16 bytes. For 58 bytes, rounds 0 to 3 run and the last one copies only 10
	// bytes.
	for (int i = 0; bytes_left > 0; i++) {
	    int	j;

	    for (j = 0; j <= i; j++)
		sha.update ((byte)('A' + i));
	    sha.update (this.master);
	    sha.update (this.svr_random.random_bytes);
	    sha.update (this.clnt_random.random_bytes);

	    md5.update (this.master);
	    md5.update (sha.digest ());

	    System.arraycopy (md5.digest (), 0,
		key_block, i * hash_len, Math.min (bytes_left, hash_len));

	    md5.reset ();
	    sha.reset ();
	    bytes_left -= hash_len;
	}

	// Partition it.  The MAC secrets are first, then the
	// cipher keys, then the IVs.

	int	offset = 0;

	this.clntMacSecret = new byte [MAClen];
	this.svrMacSecret = new byte [MAClen];
	System.arraycopy (key_block, offset, this.clntMacSecret,
	    0, MAClen);
	offset += MAClen;
	System.arraycopy (key_block, offset, this.svrMacSecret,
	    0, MAClen);
	offset += MAClen;

	this.clntWriteKey = new byte [expanded_key_material_len];
	this.svrWriteKey = new byte [expanded_key_material_len];
	System.arraycopy (key_block, offset, this.clntWriteKey,
	    0, expanded_key_material_len);
	offset += expanded_key_material_len;
	System.arraycopy (key_block, offset, this.svrWriteKey,
	    0, expanded_key_material_len);
	offset += expanded_key_material_len;

	// Exportable suites allocate the IV arrays here, but fill them only below, from the nonces.
	if (ivLen != 0) {
	    this.clntWriteIV = new byte [ivLen];
	    this.svrWriteIV = new byte [ivLen];
	    if (!is_exportable) {
		System.arraycopy (key_block, offset,
		    this.clntWriteIV, 0, ivLen);
		offset += ivLen;
		System.arraycopy (key_block, offset,
		    this.svrWriteIV, 0, ivLen);
		offset += ivLen;
	    }

	} else
	    {
	    this.clntWriteIV = null;
	    this.svrWriteIV = null;
	    }

	// export ciphers derive their final keys and IVs from MD5
	// hashes of the expanded keys and the nonces

	if (is_exportable) {
	    // Final keys are cut from a 16-byte MD5 digest, so keySize() and ivLen must not exceed 16.
	    int	export_keyLen = algCipher.keySize ();

	    md5.reset ();
	    // The expanded key is hashed before the field is replaced with the shorter final key.
	    md5.update (this.clntWriteKey);
	    md5.update (this.clnt_random.random_bytes);
	    md5.update (this.svr_random.random_bytes);
	    this.clntWriteKey = new byte [export_keyLen];
	    System.arraycopy (md5.digest (), 0, this.clntWriteKey,
		0, export_keyLen);

	    // The server key hashes the server nonce first, mirroring the client key.
	    md5.reset ();
	    md5.update (this.svrWriteKey);
	    md5.update (this.svr_random.random_bytes);
	    md5.update (this.clnt_random.random_bytes);
	    this.svrWriteKey = new byte [export_keyLen];
	    System.arraycopy (md5.digest (), 0, this.svrWriteKey,
		0, export_keyLen);

	    if (ivLen != 0) {
		md5.reset ();
		md5.update (this.clnt_random.random_bytes);
		md5.update (this.svr_random.random_bytes);
		System.arraycopy (md5.digest (), 0, this.clntWriteIV,
		    0, ivLen);

		md5.reset ();
		md5.update (this.svr_random.random_bytes);
		md5.update (this.clnt_random.random_bytes);
		System.arraycopy (md5.digest (), 0, this.svrWriteIV,
		    0, ivLen);
	    }
	}
    }
}

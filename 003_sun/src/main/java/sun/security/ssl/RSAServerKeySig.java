package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import sun.security.jsafe.JSafePrivateKey;
import sun.security.jsafe.RSAPublicKey;

/**
 * This class represents the "signed params" of the
 * RSA Server Key Exchange message.
 *
 */
final
class RSAServerKeySig extends SSLSignature {
    byte md5_hash[];	/* MD5 of Nonce and params */
    byte sha_hash[];	/* Sha of Nonce and params */
    byte signature[];

    int signature_type() { return sig_rsa; }
    /**
     * Counts only the signature bytes, not the two-byte length prefix that send() writes.
     * RSA_ServerKeyExchange.messageLength() adds that prefix in its constant 6.
     */
    int length() { return signature.length; }

    /* compute the hash of the data */
    private byte [] calcHash(MessageDigest digest,
	  byte random1[], byte random2[], byte modulus[], byte exp[]) {
	// The fields are fed in the order client nonce, server nonce, modulus, exponent. The signing
	// constructor and verify() both use this method, so the digests can only match if that order
	// stays the same.
	digest.update(random1);
	digest.update(random2);

	// Each key field gets a two-byte big-endian length before it, the same framing that send()
	// writes with putBytes16. For example, a 128-byte modulus is preceded by 0x00, 0x80. A length
	// over 65535 keeps only its low 16 bits.
	int len = modulus.length;
	digest.update((byte)(len >> 8));
	digest.update((byte)(len & 0x0ff));
	digest.update(modulus);

	len = exp.length;
	digest.update((byte)(len >> 8));
	digest.update((byte)(len & 0x0ff));
	digest.update(exp);

	return digest.digest();
    }

    /* 
     * Construct the signed params ... used by server, after it generates
     * its ephemeral RSA keys.  On the client it's decoded using the next
     * constructor, and verified using "verify()" below.
     */
    RSAServerKeySig(RSAPublicKey pub,
	    PrivateKey priv,
	    RandomCookie client_nonce,
	    RandomCookie server_nonce)
	throws NoSuchAlgorithmException, InvalidKeyException {

	MessageDigest	md;
	
	// XXX we need to cache hashes (MD5, SHA) across successive sends
	// of the same server nonce, to cheapen re-handshaking ... a new
	// client nonce restarts things; efficient to cache on server,
	// save client from extra work too

	// Digest the two nonces and the public key ...
	md = MessageDigest.getInstance("MD5");
	md5_hash = calcHash (md,
		client_nonce.random_bytes,
		server_nonce.random_bytes,
		pub.getModulus (), pub.getExponent ());

	md = MessageDigest.getInstance("SHA");
	sha_hash = calcHash (md,
		client_nonce.random_bytes,
		server_nonce.random_bytes,
		pub.getModulus (), pub.getExponent ());

	// Concatenate the MD5 and SHA digests
	byte	digest [] = new byte [36];
	// The signed block is 36 bytes: MD5 in bytes 0..15 and SHA in bytes 16..35. The reading
	// constructor splits the decrypted block at these same offsets.
	System.arraycopy(md5_hash, 0, digest, 0, 16);
	System.arraycopy(sha_hash, 0, digest, 16, 20);

	// Sign the result of the digest.
	//
	// XXX use another PrivateKey API to use SHA-only if only SHA
	// was needed ... or cache that signature on the server.
	if (priv instanceof JSafePrivateKey) 
	    signature = padAndEncrypt(digest, (JSafePrivateKey)priv);
	else  {
	    // Only a JSafePrivateKey can sign, because the native padAndEncrypt takes that type.
	    throw new InvalidKeyException ("bad private key");
	}
    }

    private native byte[] padAndEncrypt(byte data[], JSafePrivateKey key);

    /*
     * Construct an RSA signed params ... reads the signature and uses an
     * RSA public key to decrypt it.  This is the first part of verifying
     * the parms; the second part is to verify that these decrypted values
     * match the expected values.
     */
    RSAServerKeySig(SSLInputStream s, int len, RSAPublicKey key)
    throws InvalidKeyException, IOException {
	// Read the signature
	signature = s.getBytes16();

	// Set up room for the signature.
	md5_hash = new byte[16];
	// The decrypted block must hold at least 36 bytes. Otherwise the arraycopy calls below throw
	// IndexOutOfBoundsException.
	sha_hash = new byte[20];
	// Decrypt the signature ...
	byte b [] = decryptAndUnpad (key, signature);

	// ... and recover its meaning.
	System.arraycopy (b, 0, md5_hash, 0, 16);
	System.arraycopy (b, 16, sha_hash, 0, 20);
    }

    private native byte[] decryptAndUnpad (RSAPublicKey key, byte res []);

    /*
     * Verify that we have a correct signature, using the RSA public key
     * as well as the two previously seen ClientHello/hello request "nonces".
     * The RSA key is just a SubjectPublicKey otherwise not validated.
     *
     * This is phase two of correctly handling such signatures, phase one
     * being done inside of the constructor which decrypted the two hashes.
     */
    boolean verify(RSAPublicKey key,
	    RandomCookie client_nonce, RandomCookie server_nonce)
    throws NoSuchAlgorithmException {
	MessageDigest	md;
	byte		md5 [], sha [];
	int		i;

	// Compute digests ...
	md = MessageDigest.getInstance("MD5");
	// If the MD5 hashes differ, this returns false before any SHA digest is computed.
	md5 = calcHash (md,
		client_nonce.random_bytes,
		server_nonce.random_bytes,
		key.getModulus (), key.getExponent ());

	// ... then verify them.
	for (i = 0; i < 16; i++)
	    if (md5 [i] != md5_hash [i])
		return false;

	md = MessageDigest.getInstance("SHA");
	sha = calcHash (md,
		client_nonce.random_bytes,
		server_nonce.random_bytes,
		key.getModulus (), key.getExponent ());

	for (i = 0; i < 20; i++)
	    if (sha [i] != sha_hash [i])
		return false;

	// Yay, it matched!
	return true;
    }

    void send (SSLOutputStream s) throws IOException {
	s.putBytes16 (signature);
    }

    void print (PrintStream s) {
	s.println ("RSA Signature:");
	s.print ("  MD5 Hash:  { ");
	for (int i = 0; i < md5_hash.length; i++) {
	    if (i != 0) s.print (", ");
	    s.print (md5_hash [i] & 0x0ff);
	}
	s.println (" }");

	s.print ("  SHA1 Hash:  { ");
	for (int i = 0; i < sha_hash.length; i++) {
	    if (i != 0) s.print (", ");
	    s.print (sha_hash [i] & 0x0ff);
	}
	s.println (" }");
    }

    static {
        // The library is loaded when the class initializes, so the native methods are linked
        // before any constructor can call them.
        System.loadLibrary("jsafe");
    }

}

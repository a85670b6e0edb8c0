/*
 * Builds and checks the RSA signature on the server key exchange parameters. Signing hashes both
 * randoms and the key's modulus and exponent with MD5 and SHA1 through calcHash. It joins the two
 * hashes into 36 bytes and passes them to native padAndEncrypt. Parsing reads a signature with a
 * two-byte length prefix and recovers the 36 bytes through native decryptAndUnpad, splitting them
 * into the two hash fields. verify recomputes both hashes and compares them byte by byte, and send
 * writes only the signature.
 */
package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;
import java.security.NoSuchAlgorithmException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;

import sun.security.jsafe.JSafeKey;
import sun.security.jsafe.RSAPublicKey;

/**
 *
 * This represents an RSA signature on the ServerKeyExchange
 * handshake message.  There are two message digests concatenated
 * with each other before being signed.
 *
 */

final class RSAServerKeySig extends SSLSignature
{

    /**
     * Holds the 16-byte MD5 and 20-byte SHA1 results, whether computed when signing or recovered
     * from a received signature.
     */
    byte md5_hash[];
    byte sha_hash[];

    /**
     * The encoded signature; length() reports its size without the two-byte prefix that send adds.
     */
    byte signature[];

    int signature_type()
    {
    	return sig_rsa;
    }

    int length()
    {
     	return signature.length;
    }


    // Digests both randoms, then the modulus and exponent, each
    // preceded by its two-byte length.
    private byte [] calcHash (MessageDigest 	md,
			      byte[] 		client_rand,
			      byte[] 		server_rand,
			      byte[] 		our_modulus,
			      byte[] 		our_exponent)
    {
    	int len;

	md.update (client_rand);
    	md.update (server_rand);

    	len = our_modulus.length;
    	// Length goes out big-endian in two bytes, so a 128-byte modulus gives 0x00 then 0x80;
    	// lengths above 65535 lose their high bits.
    	md.update ((byte) (len >> 8));
    	md.update ((byte) (len & 0xFF));
    	md.update (our_modulus);

    	len = our_exponent.length;
    	md.update ((byte) (len >> 8));
    	md.update ((byte) (len & 0xFF));
    	md.update (our_exponent);

    	// digest() also resets md, though each caller fetches its own digest anyway.
    	return md.digest ();
    }



    /*
     * Hashes both randoms and the RSA public key with MD5 and with SHA1,
     * then signs the concatenated hashes with the signing key.
     */
    RSAServerKeySig (RSAPublicKey serverKey, Key signingKey,
		     RandomCookie client, RandomCookie server)
    	throws NoSuchAlgorithmException, InvalidKeyException
    {
    	MessageDigest	md;

	md = PendingCipherSpec.getDigest ("MD5");
    	md5_hash = calcHash (md,
			client.random_bytes, server.random_bytes,
			serverKey.getModulus (),
			serverKey.getExponent ());

	md = PendingCipherSpec.getDigest ("SHA1");
    	sha_hash = calcHash (md,
			client.random_bytes, server.random_bytes,
			serverKey.getModulus (),
			serverKey.getExponent ());

    	// MD5 fills bytes 0 to 15 and SHA1 fills bytes 16 to 35.
    	byte hashes [] = new byte [16 + 20];

    	System.arraycopy (md5_hash, 0, hashes, 0, 16);
    	System.arraycopy (sha_hash, 0, hashes, 16, 20);

	// Only JSafeKey signing keys are accepted; any other Key, or null, ends in
	// InvalidKeyException.
	if (signingKey instanceof JSafeKey) {
	    JSafeKey jskey = (JSafeKey)signingKey;
    	    signature = padAndEncrypt (hashes, jskey);
	} else {
	    throw new InvalidKeyException("bad private key");
	}
    }

    private native byte[] padAndEncrypt (byte[] hash, JSafeKey key);


    /**
     * bytes_left is not read here; the signature's size comes from its own two-byte prefix.
     */
    RSAServerKeySig (
		SSLInputStream input,
		int bytes_left,
		RSAPublicKey serverKey)
	    throws InvalidKeyException, IOException
    {
	signature = input.getBytes16 ();
	md5_hash = new byte [16];
	sha_hash = new byte [20];

	// The recovered bytes must number at least 36, or the copies below throw
	// IndexOutOfBoundsException.
	byte	hashes [] = decryptAndUnpad (serverKey, signature);

	System.arraycopy (hashes, 0, md5_hash, 0, 16);
	System.arraycopy (hashes, 16, sha_hash, 0, 20);
    }

    private native byte[] decryptAndUnpad (RSAPublicKey pub,
	byte[] signature);

    boolean verify (RSAPublicKey sigKey,
			RandomCookie client, RandomCookie server)
	    throws NoSuchAlgorithmException
    {
    	MessageDigest	md;
	byte		hash [];

	md = PendingCipherSpec.getDigest ("MD5");
    	hash = calcHash (md,
			client.random_bytes, server.random_bytes,
			sigKey.getModulus (),
			sigKey.getExponent ());
	// Returns at the first differing byte.
	for (int i=0; i < 16; i++) {
	    if (hash [i] != md5_hash [i])
	        return false;
	}

	// SHA1 is only computed once all 16 MD5 bytes have matched.
	md = PendingCipherSpec.getDigest ("SHA1");
    	hash = calcHash (md,
			client.random_bytes, server.random_bytes,
			sigKey.getModulus (),
			sigKey.getExponent ());
	for (int i=0; i < 20; i++) {
	    if (hash [i] != sha_hash [i])
	        return false;
	}
	return true;
    }


    void send (SSLOutputStream s)
	    throws IOException
    {
	s.putBytes16 (signature);
    }


    void print (PrintStream s)
    {
	s.println ("RSA Signature:");

	s.print ("  MD5 Hash:  { ");
	for (int i = 0; i < md5_hash.length; i++) {
	    if (i != 0)
		s.print (", ");
	    // Masking prints each byte as unsigned decimal, so byte -1 prints 255.
	    s.print (0xff & ((int) md5_hash [i]));
	}
	s.println (" }");

	s.print ("  SHA1 Hash:  { ");
	for (int i = 0; i < sha_hash.length; i++) {
	    if (i != 0)
		s.print (", ");
	    s.print (0xff & ((int) sha_hash [i]));
	}
	s.println (" }");
    }
}

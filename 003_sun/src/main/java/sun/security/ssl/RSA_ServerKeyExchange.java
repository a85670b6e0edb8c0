package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import sun.security.jsafe.RSAPublicKey;

/*
 * This class represents the RSA Server Key Exchange message: an RSA
 * public key (modulus and exponent) together with a signature over
 * it and the hello nonces.
 * 
 */
final
class RSA_ServerKeyExchange extends ServerKeyExchange
{

    byte rsa_modulus[];
    byte rsa_exponent[];
    RSAServerKeySig signed_params;

    int KeyExchangeAlgorithm () { return 0; }

    /*
     * Builds the message from the RSA public key, signing it with the
     * given private key and the two nonces.
     */
    RSA_ServerKeyExchange(RSAPublicKey key,
	    PrivateKey privateKey,
	    RandomCookie client_nonce,
	    RandomCookie server_nonce)
    throws NoSuchAlgorithmException, InvalidKeyException {
	rsa_modulus = key.getModulus ();
	rsa_exponent = key.getExponent ();
	signed_params = new RSAServerKeySig (key, privateKey,
	    client_nonce, server_nonce);
    }

    /*
     * This parses the RSA public key and the signature thereon.
     * XXX It's currently assumed that the signature is a block type
     * 0 or 1 one with RSA/SHA/MD5 --- or is empty.
     */
    RSA_ServerKeyExchange(SSLInputStream s, int length, RSAPublicKey key)
    throws IOException, InvalidKeyException {
	int		messageLength;

	rsa_modulus = s.getBytes16 ();
	rsa_exponent = s.getBytes16 ();

	// These are the bytes read so far: both key fields plus their two-byte prefixes. For example,
	// a 128-byte modulus and a 3-byte exponent give 135. The remainder of length is the signature.
	messageLength = rsa_modulus.length + 2 + rsa_exponent.length + 2;
	signed_params = new RSAServerKeySig (s, length - messageLength, key);
    }

    RSAPublicKey getPublicKey () throws IOException, InvalidKeyException {
	return RSAPublicKey.makeKey(rsa_modulus, rsa_exponent);
    }

/**
 * Verify that the exponent and modulus were properly signed.
 * Returns false if signature verification fails.
 */
    boolean verify (RSAPublicKey key,
	    RandomCookie client_nonce,
	    RandomCookie server_nonce) throws NoSuchAlgorithmException {
	// The hashes are recomputed from the modulus and exponent of key. They are compared with the
	// hashes decrypted by the key that was given to the parsing constructor.
	return signed_params.verify (key, client_nonce, server_nonce);
    }
    
/**
 * Returns the length of the message.
 */
    protected int messageLength () {
	// The 6 covers the three two-byte length prefixes: modulus, exponent and signature.
	return 6 + rsa_modulus.length + rsa_exponent.length +
		signed_params.length ();
    }

    protected void send(SSLOutputStream s) throws IOException {
	// Fields are written in the order the parsing constructor reads them: modulus, exponent, then
	// signature.
	s.putBytes16 (rsa_modulus);
	s.putBytes16 (rsa_exponent);
	signed_params.send (s);
    }

    void print (PrintStream s) throws IOException {
	s.println ("*** RSA ServerKeyExchange");
    }
}

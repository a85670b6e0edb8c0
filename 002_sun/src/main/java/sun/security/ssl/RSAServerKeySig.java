/*
 * Builds and checks the signature carried in an RSA server key exchange. The client nonce, the
 * server nonce and the length-prefixed modulus and exponent are hashed with both MD5 and SHA1, and
 * the two hashes are joined into 36 bytes that a native RSA routine signs. The reading constructor
 * recovers the two hashes from a received signature, and verify recomputes them from the nonces
 * and key it is given, then compares.
 */
package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import sun.security.jsafe.JSafeKey;
import sun.security.jsafe.RSAPublicKey;

final
class RSAServerKeySig extends SSLSignature
{
    byte	md5_hash [];
    byte	sha_hash [];

    byte	signature [];

    int signature_type ()
	{ return sig_rsa; }

    int length ()
	{ return this.signature.length; }

    // Hash part is (client) nonce + (server) nonce + parameters.
    private byte[]
    calcHash (MessageDigest digest,
	byte clnt_random [],
	byte svr_random [],
	byte modulus [],
	byte exponent [])
    {
	digest.update (clnt_random);
	digest.update (svr_random);
	// Modulus and exponent are each preceded by their length as two big-endian bytes, so only the
	// low 16 bits of each length enter the hash.
	int	len = modulus.length;
	digest.update ((byte)(len >> 8));
	digest.update ((byte)len);
	digest.update (modulus);
	len = exponent.length;
	digest.update ((byte)(len >> 8));
	digest.update ((byte)len);
	digest.update (exponent);

	// Each caller passes a new digest from getDigest, so no earlier input is mixed into the
	// result.
	return digest.digest ();
    }

    /**
     * Create a signed representation of this key exchange parameter.
     */
    RSAServerKeySig (
	RSAPublicKey key,
	Key privateKey,
	RandomCookie clnt,
	RandomCookie svr
	) throws NoSuchAlgorithmException, InvalidKeyException
    {
	md5_hash = calcHash (PendingCipherSpec.getDigest ("MD5"),
	    clnt.random_bytes, svr.random_bytes,
	    key.getModulus (), key.getExponent ());
	sha_hash = calcHash (PendingCipherSpec.getDigest ("SHA1"),
	    clnt.random_bytes, svr.random_bytes,
	    key.getModulus (), key.getExponent ());

	// 16 bytes of MD5 hash followed by 20 bytes of SHA1 hash
	byte	buf [] = new byte [36];

	System.arraycopy (md5_hash, 0, buf, 0, 16);
	System.arraycopy (sha_hash, 0, buf, 16, 20);

	// Only a JSafeKey can be handed to the native signer; any other key type fails with
	// InvalidKeyException.
	if (privateKey instanceof JSafeKey)
	    signature = padAndEncrypt (buf, (JSafeKey)privateKey);
	else
	    throw new InvalidKeyException ("bad private key");
    }
    private native byte[] padAndEncrypt (byte in [], JSafeKey key);

    RSAServerKeySig (SSLInputStream is, int len, RSAPublicKey key)
	throws InvalidKeyException, IOException
    {
	signature = is.getBytes16 ();

	md5_hash = new byte [16];
	sha_hash = new byte [20];
	byte decrypted[] = decryptAndUnpad (key, signature);
	// A null result or one shorter than 36 bytes is rejected, and any bytes past the first 36 are
	// ignored.
	if (decrypted == null || decrypted.length < 36)
	    throw new IOException ("bad RSA signature length");
	System.arraycopy (decrypted, 0, md5_hash, 0, 16);
	System.arraycopy (decrypted, 16, sha_hash, 0, 20);
    }
    private native byte[] decryptAndUnpad (RSAPublicKey key, byte decrypt[]);

    boolean verify (
	RSAPublicKey key,
	RandomCookie clnt,
	RandomCookie svr
	) throws NoSuchAlgorithmException
    {
	byte[] hash;
	
	// Valid only if:

	//   ((MD5(<nonces><parameters>) == signed MD5 hash)
	//	&& ((SHA(<nonces><parameters>) == signed SHA hash))
	hash = calcHash (PendingCipherSpec.getDigest ("MD5"),
	    clnt.random_bytes, svr.random_bytes,
	    key.getModulus (), key.getExponent ());
	// Returns at the first differing byte, so SHA1 is computed only once all 16 MD5 bytes match.
	for (int i = 0; i < 16; i++)
	    if (hash [i] != this.md5_hash [i])
		return false;

	hash = calcHash (PendingCipherSpec.getDigest ("SHA1"),
	    clnt.random_bytes, svr.random_bytes,
	    key.getModulus (), key.getExponent ());
	for (int i = 0; i < 20; i++)
	    if (hash [i] != this.sha_hash [i])
		return false;

	return true;
    }

    void send (SSLOutputStream out)
	throws IOException
    {
	// Modulus and exponent are written by RSA_ServerKeyExchange.send before this call.
	out.putBytes16 (this.signature);
    }

    void print (PrintStream s)
    {
	int	i;

	s.println ("RSA Signature:");
	s.print ("  MD5 Hash:  { ");
	for (i = 0; i < this.md5_hash.length; i++) {
	    if (i != 0)
		s.print (", ");
	    // Masking prints each byte as unsigned, so a byte of -1 shows as 255.
	    s.print (this.md5_hash [i] & 0x0ff);
	}
	s.println (" }");

	s.print ("  SHA1 Hash:  { ");
	for (i = 0; i < this.sha_hash.length; i++) {
	    if (i != 0)
		s.print (", ");
	    s.print (this.sha_hash [i] & 0x0ff);
	}
	s.println (" }");
    }
}

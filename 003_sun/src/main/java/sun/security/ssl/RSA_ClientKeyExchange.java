package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/*
 * The RSA Client Key Exchange message:  the 48 byte pre-master secret
 * (protocol version, then 46 random bytes), encrypted with the server's
 * RSA key (PKCS #1 block type 2).
 */
final
class RSA_ClientKeyExchange extends ClientKeyExchange
{
    byte		preMaster [];
    private byte	encrypted [];

    int KeyExchangeAlgorithm () { return CipherSpec.kea_rsa; }

    /* Client side:  a new secret, encrypted for the server. */
    RSA_ClientKeyExchange (SecureRandom generator, Key serverKey)
    throws IOException
    {
	// The array is filled with random bytes first, and then bytes 0 and 1 are overwritten, so 46
	// random bytes remain after the version.
	preMaster = new byte [48];
	generator.nextBytes (preMaster);
	preMaster [0] = Record.v_major;
	preMaster [1] = Record.v_minor;
	encrypted = rsa (Cipher.ENCRYPT_MODE, serverKey, preMaster);
    }

    /* Server side:  reads the encrypted secret and decrypts it. */
    RSA_ClientKeyExchange (SSLInputStream s, int length, Key privateKey)
    throws IOException
    {
	encrypted = new byte [length];
	s.read (encrypted, 0, length);
	preMaster = rsa (Cipher.DECRYPT_MODE, privateKey, encrypted);
	// Any length other than 48 after the padding is removed is refused.
	if (preMaster.length != 48)
	    throw new SSLHandshakeFailure ("Bad pre-master secret");
    }

    private static byte[] rsa (int mode, Key key, byte b [])
    throws SSLException
    {
	try {
	    Cipher rsa = Cipher.getInstance ("RSA/ECB/PKCS1Padding");
	    KeyFactory kf = KeyFactory.getInstance ("RSA");

	    // the JDK's cipher takes the key in the JDK's form
	    rsa.init (mode, mode == Cipher.ENCRYPT_MODE
		? (Key) kf.generatePublic (new X509EncodedKeySpec (key.getEncoded ()))
		: kf.generatePrivate (new PKCS8EncodedKeySpec (key.getEncoded ())));
	    return rsa.doFinal (b);
	} catch (GeneralSecurityException e) {
	    // Every cryptographic failure, including bad padding, ends the handshake.
	    throw new SSLHandshakeFailure ("Pre-master secret, " + e);
	}
    }

    /**
     * An RSA block is as long as the modulus, so a 1024 bit key gives 128 bytes.
     */
    protected int messageLength () { return encrypted.length; }

    protected void send (SSLOutputStream s) throws IOException
    {
	s.write (encrypted, 0, encrypted.length);
    }

    void print (PrintStream s) throws IOException
    {
	s.println ("*** ClientKeyExchange, RSA PreMasterSecret");
    }
}

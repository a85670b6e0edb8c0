package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Random;

import sun.security.jsafe.RSACipher;
import sun.security.jsafe.RSAPublicKey;

/*
 * The RSA ClientKeyExchange message:  the 48 byte pre-master secret
 * (protocol version, then 46 random bytes), encrypted with the
 * server's RSA public key.
 */
final
class PreMasterSecret extends ClientKeyExchange
{
    private static final SecureRandom defaultGenerator = new SecureRandom();

    byte		preMaster [];
    byte		encrypted [];

    int KeyExchangeAlgorithm() {
	return CipherSpec.kea_rsa;
    }

    /*
     * Client side:  makes up the secret, encrypted for the server.
     */
    PreMasterSecret(Random generator, Key serverKey) throws IOException
    {
	// A plain Random is replaced by the shared SecureRandom, since the secret must be
	// unpredictable.
	if (!(generator instanceof SecureRandom))
	    generator = defaultGenerator;

	preMaster = new byte [48];
	generator.nextBytes(preMaster);
	// The version overwrites the first two random bytes; 46 random bytes remain.
	preMaster [0] = Record.v_major;
	preMaster [1] = Record.v_minor;

	// a certificate gives the key in the JDK's form:  take it in JSafe's
	if (serverKey instanceof java.security.interfaces.RSAPublicKey) {
	    java.security.interfaces.RSAPublicKey	k =
		(java.security.interfaces.RSAPublicKey) serverKey;

	    // BigInteger.toByteArray gives big-endian two's complement, with a leading zero byte when
	    // the top bit is set.
	    serverKey = RSAPublicKey.makeKey(k.getModulus().toByteArray(),
		k.getPublicExponent().toByteArray());
	}

	try {
	    RSACipher	rsa = new RSACipher();

	    rsa.initialize(serverKey, true);
	    encrypted = rsa.padAndEncrypt(preMaster);
	} catch (InvalidKeyException e) {
	    throw new SSLKeyError("Server key, " + e);
	}
    }

    /*
     * Server side:  reads the encrypted secret and decrypts it.
     */
    PreMasterSecret(SSLInputStream s, int length, Key privateKey)
    throws IOException
    {
	encrypted = new byte [length];
	s.read(encrypted, 0, length);

	try {
	    RSACipher	rsa = new RSACipher();

	    rsa.initialize(privateKey, false);
	    preMaster = rsa.decryptAndUnpad(encrypted);
	} catch (InvalidKeyException e) {
	    throw new SSLKeyError("Private key, " + e);
	} catch (SecurityException e) {
	    throw new SSLHandshakeFailure("Pre-master secret, " + e);
	}
	// Any length but 48 fails the handshake, as does a null result.
	if (preMaster == null || preMaster.length != 48)
	    throw new SSLHandshakeFailure("Bad pre-master secret");
    }

    // clears the secret, once the keys are made from it
    void forget()
    {
	// Zeroes the array in place; preMaster must not be used afterwards.
	for (int i = 0; i < preMaster.length; i++)
	    preMaster [i] = 0;
    }

    protected int messageLength()
    {
	// Only the encrypted bytes are sent, so the length is the RSA output size.
	return encrypted.length;
    }

    protected void send(SSLOutputStream s) throws IOException
    {
	s.write(encrypted, 0, encrypted.length);
    }

    void print(PrintStream s) throws IOException
    {
	s.println("*** ClientKeyExchange, RSA PreMasterSecret");
    }
}

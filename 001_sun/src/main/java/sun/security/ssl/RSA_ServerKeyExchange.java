package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;
import java.security.NoSuchAlgorithmException;
import java.security.InvalidKeyException;
import java.security.Key;

import sun.security.jsafe.RSAPublicKey;

/**
 *
 * This represents an RSA ServerKeyExchange message.
 *
 */


final class RSA_ServerKeyExchange extends ServerKeyExchange
{

    /* public key parameters */
    byte rsa_modulus [];
    byte rsa_exponent [];


    // signature on the parameters above, by the server
    RSAServerKeySig signed_params;

    int KeyExchangeAlgorithm()
    {
    	return 0;
    }

     /*
      * Builds the message from the given RSA public key and signs it,
      * together with both randoms, using the private key.
      */
     RSA_ServerKeyExchange (
			RSAPublicKey ephemeralKey,
			Key	privateKey,
			RandomCookie clntNonce,
			RandomCookie svrNonce)
	throws NoSuchAlgorithmException, InvalidKeyException
     {
	// record parameters...
	rsa_modulus = ephemeralKey.getModulus ();
    	// The key's arrays are stored as returned and sent in this order.
    	rsa_exponent = ephemeralKey.getExponent ();

	signed_params = new RSAServerKeySig (ephemeralKey, privateKey,
		clntNonce, svrNonce);
     }


     /*
      * Parses an RSA ServerKeyExchange handshake message.
      */
    RSA_ServerKeyExchange (
	SSLInputStream in,
	int bytes_left,
	RSAPublicKey pkey)
	    throws IOException, InvalidKeyException
    {
	// Fields are read in the order send writes them: modulus, exponent, then the signature.
	rsa_modulus = in.getBytes16 ();
	rsa_exponent = in.getBytes16 ();

	// bytes remaining for signed_params
	int sigSize = bytes_left - (2 + rsa_modulus.length)
                                 - (2 + rsa_exponent.length);
	// pkey decrypts the signature now, before verify is called.
	signed_params = new RSAServerKeySig (in, sigSize, pkey);
    }

     // get the public key carried in this message...
     RSAPublicKey getPublicKey ()
	throws IOException
     {
    	// The key is built from the received fields, which nothing here has checked against the
    	// signature.
    	return RSAPublicKey.makeKey(rsa_modulus, rsa_exponent);
     }

     // Verify the signature
     boolean verify (RSAPublicKey verifyKey,
			RandomCookie clntNonce, RandomCookie svrNonce)
	throws NoSuchAlgorithmException
     {
    	return signed_params.verify (verifyKey, clntNonce, svrNonce);
     }


    protected int messageLength()
    {
	// The 6 counts three two-byte length prefixes: modulus, exponent and signature.
	return 6
	    + rsa_modulus.length
	    + rsa_exponent.length
	    + signed_params.length ();
    }


    protected void send(SSLOutputStream s) throws IOException
    {
        s.putBytes16 (rsa_modulus);
        s.putBytes16 (rsa_exponent);
        signed_params.send (s);
    }


    void print (PrintStream s)
	throws IOException
    {
	s.println ("*** RSA ServerKeyExchange");
    }


}

package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import sun.security.jsafe.RSAPublicKey;

final
class RSA_ServerKeyExchange extends ServerKeyExchange
{
    byte rsa_modulus [];
    byte rsa_exponent [];

    RSAServerKeySig signed_params;

    /**
     * Get the algorithm used by this key exchange method (RSA)
     */
    int KeyExchangeAlgorithm ()
	{ return 0; }

    /*
     * Create a signed RSA server key exchange.
     */
    RSA_ServerKeyExchange (
	RSAPublicKey key,
	Key privateKey,
	RandomCookie clnt,
	RandomCookie svr
	) throws NoSuchAlgorithmException, InvalidKeyException
    {
	// These same values are both sent and signed.
	this.rsa_modulus = key.getModulus ();
	this.rsa_exponent = key.getExponent ();
	this.signed_params = new RSAServerKeySig (key,
	    privateKey, clnt, svr);
    }

    /*
     * Construct an RSA server key exchange from incoming bytes.
     * The signature must be checked separately with verify().
     */
    RSA_ServerKeyExchange (SSLInputStream is,
	int len, RSAPublicKey key)
	throws IOException, InvalidKeyException
    {
	this.rsa_modulus = is.getBytes16 ();
	this.rsa_exponent = is.getBytes16 ();
	// For example, len 140 with a 64-byte modulus and a 3-byte exponent leaves 140 - 66 - 5 = 69
	// bytes for the signature with its prefix.
	int signed_params_len = len
	    - (this.rsa_modulus.length + 2) - (this.rsa_exponent.length + 2);
	this.signed_params = new RSAServerKeySig (is,
	    signed_params_len, key);
    }

    /**
     * Obtain the server key from this key exchange parameter block
     */
    RSAPublicKey getPublicKey () throws IOException
    {
	return RSAPublicKey.makeKey (rsa_modulus, rsa_exponent); 
    }

    /**
     * Verify the signature over the server key parameters.
     */
    boolean verify (
	RSAPublicKey svr_key,
	RandomCookie clnt,
	RandomCookie svr
	) throws NoSuchAlgorithmException
    {
	// The hash covers svr_key's modulus and exponent, not the stored fields.
	return signed_params.verify (svr_key, clnt, svr);
    }

    /**
     * This must equal the byte count written by send.
     */
    protected int messageLength ()
    {
	// length of modulus and exponent, plus sig, each with its 2-byte length
	return 2 + this.rsa_modulus.length
		+ 2 + this.rsa_exponent.length
		+ 2 + this.signed_params.length ();
    }

    protected void send (SSLOutputStream out) throws IOException
    {
	out.putBytes16 (this.rsa_modulus);
	out.putBytes16 (this.rsa_exponent);

	this.signed_params.send (out);
    }

    void print (PrintStream s) throws IOException
    {
	s.println ("*** RSA ServerKeyExchange");
    }
}

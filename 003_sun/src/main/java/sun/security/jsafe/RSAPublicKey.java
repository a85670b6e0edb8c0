package sun.security.jsafe;

import java.io.IOException;
import java.security.InvalidKeyException;

import sun.security.util.BigInt;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;

public class RSAPublicKey extends JSafePublicKey implements RSAKey {
    
    /**
     * RSAPublicKey Algorithm Identifier ... this is the DEFAULT
     * OID, not necessarily the one used.
     */
    private static final AlgorithmId AlgIdRSA = new AlgorithmId (
		AlgorithmId.RSAEncryption_oid);
    
    private BigInt modulus, exponent;
    
    
    /**
     * modulus is set only by parseKeyBits(), so calling this before parsing throws
     * NullPointerException.
     */
    public byte[] getModulus() {
	return modulus.toByteArray();
    }

    public byte[] getExponent() {
	return exponent.toByteArray();
    }

    /**
     * Leaves modulus and exponent null until parseKeyBits() runs.
     */
    public RSAPublicKey () {}

    /**
     * Parse an X.509 format RSA public key.
     */
    protected void parseKeyBits() throws IOException {
	// Parse the key ... get modulus, exponent.
	DerInputStream is = new DerInputStream (super.key);
	// Any count other than two is rejected by the length test below.
	DerValue keyseq[] = is.getSequence (2);

	// Check for malformed keys.
	if (keyseq.length != 2)
	    throw new IOException ("RSA public key parse error");

	// The order is modulus first, then public exponent, as in the X.509 RSA key layout.
	modulus = new BigInt (keyseq[0].getBigInteger ());
	exponent = new BigInt (keyseq[1].getBigInteger ());

	// Set up the native key.
	init ();
    }

    /*
     * Length of the modulus in bits, counted in whole octets.
     */
    public int getModulusLen () {
	// For example, a 128-byte array gives 1024.
	return modulus.toByteArray().length * 8;
    }



    /**
     * RSA keys are as good for signing as they are for encryption, as
     * far as this public key format is concerned.   (But the RSA key
     * params distinguish them.)
     */
    public boolean isSigningOnly () {
	return false;
    }


    /*
     * Sets up the native key from the modulus and exponent, once.
     */
    synchronized void init() {
	// The flag makes setup run only once; later calls reuse the native object.
	if (!super.initted) {
	    native_init (modulus.toByteArray (),
			 exponent.toByteArray ());
	    super.initted = true;
	}
    }

    private native void native_init(byte[] modulus, byte[] exponent);

    public static RSAPublicKey makeKey(
		    byte[] modulus, byte[] pubExp)
    throws IOException, InvalidKeyException
    {
	return makeKey (new BigInt(modulus), new BigInt(pubExp));
    }



    /**
     * Make an RSA key, given its modulus and public exponent.
     */
    static RSAPublicKey makeKey (
		BigInt modulus, BigInt pubExp)
    throws IOException, InvalidKeyException
    {
	DerOutputStream os = new DerOutputStream ();
	os.putInteger (modulus.toBigInteger ());
	os.putInteger (pubExp.toBigInteger ());
	DerOutputStream seq = new DerOutputStream ();
	// The result is SEQUENCE { modulus, exponent }, the same layout
	// that parseKeyBits() reads back.
	seq.write (DerValue.tag_Sequence, os);
	// Always uses the default RSA algorithm identifier.
	return new RSAPublicKey (AlgIdRSA,
		seq.toByteArray ());
    }

    /*
     * Like the X509Key super contructor, though specified in detail.
     * In this case, checks that the encoded RSA key has two integers
     * ("e" and "n", as BER-encoded INTEGERs) in a SEQUENCE.
     */
    RSAPublicKey(AlgorithmId id, byte key []) 
    throws IOException, InvalidKeyException
    {
	super();
	this.algid = id;
	this.key = key;
	// encode() builds the full encoding from algid and key. parseKeyBits() then extracts modulus
	// and exponent and sets up the native key.
	this.encode ();
	parseKeyBits ();
    }

    public String toString() {
	String s = "";

	s = s + "algorithm = " + algid.toString();
	s = s + ", exponent = 0x" + exponent.toString ();
	s = s + ", modulus = \n" + modulus.toString ();
	s = s + "\n";
	return s;
    }
}

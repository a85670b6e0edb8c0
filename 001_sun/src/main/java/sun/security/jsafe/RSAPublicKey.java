/*
 * Represents an RSA public key whose key bytes are a DER SEQUENCE of two INTEGERs, modulus then
 * exponent. makeKey encodes n and e into that form, and the package constructor parses it straight
 * back, so modulus, exponent and key agree for keys built that way. parseKeyBits does the same
 * parse for bytes restored through decode. init hands n and e to native code once, on first use.
 */
package sun.security.jsafe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.PublicKey;

import sun.security.util.BigInt;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;

public class RSAPublicKey extends JSafeKey implements PublicKey, RSAKey {

   /** 
    * Modulus and exponent
    */
    private BigInt modulus;
    private BigInt exponent;

    /**
     * Requires modulus to be set by parseKeyBits or the two-argument constructor; the no-argument
     * constructor leaves it null.
     */
    public byte[] getModulus() {
	return modulus.toByteArray();
    }

    public byte[] getExponent() {
	return exponent.toByteArray();
    }

    public RSAPublicKey() {
    }

    /** initialise fields from de-serialized key 
     */
    protected void parseKeyBits() throws IOException {
	DerInputStream in = new DerInputStream(key);
	DerValue[] rsaKeyComponents = in.getSequence(2);
	// Rejects a sequence with any count other than two components.
	if (rsaKeyComponents.length != 2)
	    throw new IOException("RSA public key parse error");

	modulus  = new BigInt(rsaKeyComponents[0].getBigInteger());
	exponent = new BigInt(rsaKeyComponents[1].getBigInteger());
    }

    /** return the length of the modulus in bits */
    public int getModulusLen() {
	// Counts the bytes of the modulus's byte array, so a 128-byte array reports 1024 bits, which
	// RSACipher divides back to 128.
	return 8*modulus.toByteArray().length;
    }
    
    public boolean isSigningOnly() {
        return false;
    }

    public synchronized void init()
	    throws InvalidKeyException {
	// The initted flag keeps repeated calls from running native_init again.
	if (!initted) {
	    native_init(modulus.toByteArray(), exponent.toByteArray());
	    initted = true;
	}
    }

    private native void native_init(byte [] n, byte [] e);

    public static RSAPublicKey makeKey(byte [] n, byte [] e) 
	    throws IOException {
	return makeKey(new BigInt(n), new BigInt(e));
    }

    static RSAPublicKey makeKey(BigInt n, BigInt e) 
	    throws IOException {

	/* sequence the modulus and exponent */
	DerOutputStream sequence = new DerOutputStream();
	sequence.putInteger(n.toBigInteger());
	sequence.putInteger(e.toBigInteger());
	
	DerOutputStream out = new DerOutputStream();
	// Wraps the two INTEGERs in an outer SEQUENCE tag, which is what getSequence expects when the
	// key is parsed.
	out.write(DerValue.tag_Sequence, sequence);
	
	return new RSAPublicKey(new AlgorithmId(AlgorithmId.RSAEncryption_oid),
				out.toByteArray());
    }

    RSAPublicKey(AlgorithmId mechO, byte [] keyBits) throws IOException {
	algid = mechO;
	key = keyBits;

	DerInputStream in = new DerInputStream(keyBits);
	DerValue[] rsaKeyComponents = in.getSequence(2);
	if (rsaKeyComponents.length != 2)
	    throw new IOException("RSA public key parse error");
	
	modulus  = new BigInt(rsaKeyComponents[0].getBigInteger());
	exponent = new BigInt(rsaKeyComponents[1].getBigInteger());
    }

    public java.lang.String toString() {
        return (
            "algorithm = " + algid.toString() + 
            ", exponent = 0x" + exponent.toString() + 
            ", modulus = \n" + modulus.toString() +
            "\n"
        );
    }
    
    // overrides superclass
    public void encode(OutputStream buf) throws InvalidKeyException, IOException
    {
        super.encode(buf);
    }

    // overrides superclass
    public void decode(InputStream in) throws InvalidKeyException
    {
        super.decode(in);
    }
}

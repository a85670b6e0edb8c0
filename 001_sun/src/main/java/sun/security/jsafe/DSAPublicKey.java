/*
 * Represents a DSA public value y with its p, q and g parameters, keeping the raw y bytes
 * alongside their DER INTEGER encoding in the inherited key field. A key is built from an
 * algorithm ID with encoded bits, from an algorithm ID with raw y, or by decoding. init() then
 * hands the parameters and y to the native layer.
 */
package sun.security.jsafe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.spec.DSAParameterSpec;

import sun.security.util.BigInt;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.x509.AlgIdDSA;
import sun.security.x509.AlgorithmId;

/**
 * A DSA public key, for X.509 AlgorithmId keys.
 */
public class DSAPublicKey extends JSafeKey implements PublicKey {
    protected AlgIdDSA algDSA;
    protected byte[] y;
    byte[] getP() { return algDSA.getP().toByteArray(); }
    byte[] getQ() { return algDSA.getQ().toByteArray(); }
    byte[] getG() { return algDSA.getG().toByteArray(); }
    byte[] getY() { return y; }

    public DSAPublicKey() {}

    protected void parseKeyBits() throws IOException {
	DerInputStream stream = new DerInputStream(key);
	// y is stored as the two's-complement bytes of the parsed INTEGER.
	y = stream.getBigInteger().toByteArray();
    }

    DSAPublicKey(AlgorithmId alg, byte[] key) throws InvalidKeyException {
	if (alg instanceof AlgIdDSA)
	    algDSA = (AlgIdDSA) alg;
	else
	    throw new InvalidKeyException("Not a DSA Algorithm ID");

	// A malformed key encoding surfaces as InvalidKeyException rather than IOException.
	try {
	    this.algid = alg;
	    this.key = key;
	    parseKeyBits();
	} catch(IOException e) {
	    throw new InvalidKeyException("DSA public key bits");
	}
    }

    DSAPublicKey(byte[] y, AlgorithmId alg) throws InvalidKeyException {
	if (alg instanceof AlgIdDSA)
	    algDSA = (AlgIdDSA) alg;
	else
	    throw new InvalidKeyException("Not a DSA Algorithm ID");
	this.algid = alg;
	this.y = y;
	try {
	    DerOutputStream stream = new DerOutputStream();
	    // Builds the DER INTEGER form of y so that the key field matches the raw value.
	    stream.putInteger(new BigInt(y).toBigInteger());
	    this.key = stream.toByteArray();
	} catch (IOException e) {
	    throw new InvalidKeyException();
	}
    }

    /**
     * Re-derives algDSA from algid, because decode() sets only algid.
     */
    public void init() throws InvalidKeyException {
	if (algid instanceof AlgIdDSA)
	    algDSA = (AlgIdDSA)algid;
	else throw new InvalidKeyException("Not a DSA Algorithm ID");
	initPublic(getP(),getQ(),getG(),getY());
    }

    native private void initPublic(byte[] p, byte[] q,
				   byte[] g, byte[] y);

    public String toString() {
	StringBuffer buffer = new StringBuffer();
	buffer.append("algorithm = ");
	buffer.append(algid.toString());
	buffer.append(",\nY =");
	buffer.append(new BigInt(y));
	buffer.append("\n");
	return buffer.toString();
    }

    /**
     * Widens the inherited protected encode to public access.
     */
    public void encode(OutputStream out)
    throws InvalidKeyException, IOException  {
	super.encode(out);
    }
    public void decode(InputStream in) throws InvalidKeyException {
	super.decode(in);
	algid = dsaAlgId(algid);
    }

    // JDK 17 parses a DSA algorithm ID as a plain AlgorithmId, the parameters apart
    static AlgIdDSA dsaAlgId(AlgorithmId id) throws InvalidKeyException {
	// Any failure, including absent parameters or a spec that is not DSA, becomes
	// InvalidKeyException; on success p, q and g go into a new AlgIdDSA.
	try {
	    DSAParameterSpec s = id.getParameters().getParameterSpec(DSAParameterSpec.class);
	    return new AlgIdDSA(s.getP(), s.getQ(), s.getG());
	} catch (Exception e) {
	    throw new InvalidKeyException("Not a DSA Algorithm ID");
	}
    }
}

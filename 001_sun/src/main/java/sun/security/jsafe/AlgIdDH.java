/*
 * Holds Diffie-Hellman algorithm parameters and converts between the parsed fields and a DER
 * SEQUENCE of prime p, generator g and an optional private-value length.
 */
package sun.security.jsafe;

import java.io.IOException;

import sun.security.util.BigInt;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;

/**
 * This class represents D-H Algorithm Identifiers;
 * it supports D-H parameters (p and g) and their DER encoding.
 */

public class AlgIdDH extends AlgorithmId {
    // Parameters
    private BigInt p, g;
    /**
     * Bit length of the private value, or -1 when the encoding carries none.
     */
    private int xLen;

    public AlgIdDH() {}

    AlgIdDH (DerValue val) throws IOException {
	super(DH_oid);
	super.params = val;
	parseParams();
    }

    AlgIdDH (BigInt p, BigInt g) throws IOException {
	super(DH_oid);
	this.p = p;
	this.g = g;
	// The encoding built below holds only p and g, so -1 keeps this field in step with it.
	this.xLen = -1;
	DerOutputStream tmp = new DerOutputStream();
	tmp.putInteger(p);
	tmp.putInteger(g);
	super.params = new DerValue(DerValue.tag_Sequence, tmp.toByteArray());
    }

    /**
     * Reads p and g, reads a third INTEGER only if bytes remain, then rejects any bytes left after
     * that.
     */
    protected void parseParams() throws IOException {
	if (super.params.tag != DerValue.tag_Sequence)
	    throw new IOException("D-H Algorithm ID parsing error");
	p = super.params.data.getInteger();
	g = super.params.data.getInteger();
	if (super.params.data.available() == 0)
	    xLen = -1;
	else xLen = super.params.data.getInteger().toInt();
	if (super.params.data.available () != 0)
	    throw new IOException("AlgIdDH params, extra = " +
				  super.params.data.available());
    }

    protected String paramsToString() {
	String xLenStr = "";
	if (xLen != -1)
	    xLenStr = ", Keylen = " + xLen + " bits";
	return xLenStr + ", G =" + g + ", P =\n" + p + "\n    ";
    }
}

package sun.security.util;

import java.math.BigInteger;

/**
 * Stand-in for sun.security.util.BigInt of JDK 1.1, which JDK 17 lacks:
 * an unsigned big-endian integer, held as a java.math.BigInteger.
 */
public final class BigInt {
    private BigInteger value;

    public BigInt(byte[] data) { value = new BigInteger(1, data); }

    public BigInt(int i) { value = BigInteger.valueOf(i); }

    public BigInt(BigInteger i) { value = i; }

    /** The magnitude, most significant byte first, without a sign byte. */
    public byte[] toByteArray() {
	byte[] b = value.toByteArray();
	if (b.length == 1 || b[0] != 0)
	    return b;
	byte[] r = new byte[b.length - 1];
	System.arraycopy(b, 1, r, 0, r.length);
	return r;
    }

    public int toInt() { return value.intValue(); }

    public BigInteger toBigInteger() { return value; }

    public String toString() { return value.toString(16); }
}

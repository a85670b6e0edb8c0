package sun.security.ssl;

import java.security.MessageDigest;

/**
 * The SSLv3 record MAC:  a keyed hash over the sequence number, the
 * content type and length of a record, and its data.  Each direction
 * of a connection has its own MAC (secret and sequence number).
 *
 *	hash (secret + pad2 + hash (secret + pad1 + seq_num
 *		+ type + length + content))
 */
abstract
class MAC {

    protected byte		secret [];
    protected byte		pad1 [];
    protected byte		pad2 [];
    protected MessageDigest	digest;

    // 64 bit sequence number, counts records sent/received
    private long		sequence;

    MAC() {}

    MAC(byte[] secret) {
	this.secret = secret;
    }

    static byte[] genPad(byte b, int count) {
	byte	pad [] = new byte [count];

	for (int i = 0; i < count; i++)
	    pad [i] = b;
	return pad;
    }

    // length of the MAC (bytes)
    public abstract int MAClen();

    // factory
    public abstract MAC newMAC(byte[] secret);

    /*
     * Computes the MAC of the next record, with the given content
     * type and data.
     */
    byte[] compute(byte type, byte buf[], int offset, int len) {
	byte	temp [];

	digest.update(secret);
	digest.update(pad1);
	// The sequence number as 8 big-endian bytes, high byte first.
	for (int i = 56; i >= 0; i -= 8)
	    digest.update((byte) (sequence >> i));
	digest.update(type);
	// Length as 2 big-endian bytes; a len over 65535 would lose its high bits.
	digest.update((byte) (len >> 8));
	digest.update((byte) len);
	digest.update(buf, offset, len);
	// digest() also resets the digest, so the outer hash starts fresh.
	temp = digest.digest();

	digest.update(secret);
	digest.update(pad2);
	digest.update(temp);

	// Counts every compute, so both ends must MAC each record once and in the same order.
	sequence++;
	return digest.digest();
    }
}

/*
 * A SHA1-based SSL MAC with 40-byte pads of 0x36 and 0x5c and a 20-byte result; newMAC builds a
 * keyed instance from a secret.
 */
package sun.security.ssl;

import sun.security.jsafe.SHA1;

final class SHAmac extends MAC {

    static final byte SHA_pad1[];
    static final byte SHA_pad2[];

    static {
    	SHA_pad1 = MAC.genPad((byte)0x36, 40);
    	SHA_pad2 = MAC.genPad((byte)0x5c, 40);
    }

    SHAmac() {}

    SHAmac(byte[] secret) {
	super(secret);
	pad1 = SHA_pad1;
	pad2 = SHA_pad2;
	digest = new SHA1();
    }

    public int MAClen() {
	return 20;
    }

    public MAC newMAC(byte[] secret) {
	return new SHAmac(secret);
    }

    public String toString() { return "SHA"; }
}

/*
 * The SSLv3 record MAC built on MD5: the keyed instance sets the pads and digest that MAC.compute
 * hashes over.
 */
package sun.security.ssl;

import sun.security.jsafe.MD5;

final class MD5mac extends MAC {

    static final byte MD5_pad1[];
    static final byte MD5_pad2[];

    static {
    	// SSLv3 uses 48 pad bytes with MD5, repeating 0x36 and 0x5c.
    	MD5_pad1 = MAC.genPad((byte)0x36, 48);
    	MD5_pad2 = MAC.genPad((byte)0x5c, 48);
    }

    MD5mac() {}

    MD5mac(byte[] secret) {
	super(secret);
	pad1 = MD5_pad1;
	pad2 = MD5_pad2;
	digest = new MD5();
    }

    public int MAClen() {
	// An MD5 digest is 16 bytes.
	return 16;
    }

    public MAC newMAC(byte[] secret) {
	return new MD5mac(secret);
    }

    public String toString() { return "MD5"; }
}

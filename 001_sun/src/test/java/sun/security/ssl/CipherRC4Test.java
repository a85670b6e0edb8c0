/*
 * Checks the 40-bit and 128-bit RC4 cipher boxes against known keystreams. Encrypting zero bytes
 * with RC4 yields the keystream itself, so the output can be compared directly.
 */
package sun.security.ssl;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

public class CipherRC4Test {
    static String keystream(CipherRC4 prototype, String key) {
	// BigInteger turns the hex key into bytes; "01..." keys need no sign byte, so the key keeps
	// its length.
	CipherBox box = prototype.newCipherBox(new BigInteger(key, 16).toByteArray(), null);
	byte[] b = new byte[16];
	box.encrypt(b, 0, 8);
	// Two 8-byte calls show the cipher state runs on across calls.
	box.encrypt(b, 8, 8);
	// %032x restores leading zero digits that BigInteger drops.
	return String.format("%032x", new BigInteger(1, b));
    }

    // RFC 6229, keystream at offset 0, the key stream running on across calls
    @Test public void rc4GivesThePublishedKeystreams() {
	assertEquals("b2396305f03dc027ccc3524a0a1118a8", keystream(new CipherRC4_40(), "0102030405"));
	assertEquals("9ac7cc9a609d1ef7b2932899cde41b97",
	    keystream(new CipherRC4_128(), "0102030405060708090a0b0c0d0e0f10"));
    }
}

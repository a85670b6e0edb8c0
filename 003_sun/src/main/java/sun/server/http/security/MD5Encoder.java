package sun.server.http.security;

/**
 * Encodes an MD5 digest as the 32 lower-case hex digits HTTP digest
 * authentication uses.
 */
class MD5Encoder {

    private static final char[] HEX = {
	'0', '1', '2', '3', '4', '5', '6', '7',
	'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    static String encode(byte[] digest) {
	char[] buf = new char[digest.length * 2];
	for (int i = 0; i < digest.length; i++) {
	    // Bytes are signed, so the high nibble is masked after the shift: byte -1 gives "ff". 16
	    // bytes give 32 digits.
	    buf[2 * i] = HEX[(digest[i] >> 4) & 0xf];
	    buf[2 * i + 1] = HEX[digest[i] & 0xf];
	}
	return new String(buf);
    }
}

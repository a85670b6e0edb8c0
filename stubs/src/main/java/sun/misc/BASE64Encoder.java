/*
 * Stand-in for the JDK 1.1 class sun.misc.BASE64Encoder, which JDK 17 lacks
 * (written from its callers in 002_sun and 003_sun); hands on to java.util.Base64.
 */
package sun.misc;

import java.util.Base64;

/**
 * Base64 (RFC 1521) in lines of 76 characters, each ending with a newline.
 */
public class BASE64Encoder extends CharacterEncoder {

    private static final Base64.Encoder encoder =
	Base64.getMimeEncoder(76, new byte[] { '\n' });

    public String encodeBuffer(byte buf[]) {
	if (buf.length == 0)
	    return "";
	return encoder.encodeToString(buf) + "\n";
    }
}

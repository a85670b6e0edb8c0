/*
 * Stand-in for the JDK 1.1 class sun.misc.BASE64Decoder, which JDK 17 lacks
 * (written from its callers in 001_sun, 002_sun and 003_sun); hands on to java.util.Base64.
 */
package sun.misc;

import java.io.IOException;
import java.util.Base64;

/**
 * Decodes Base64 (RFC 1521) text, in one line or several.
 */
public class BASE64Decoder extends CharacterDecoder {

    public byte[] decodeBuffer(String inputString) throws IOException {
	try {
	    return Base64.getMimeDecoder().decode(inputString);
	} catch (IllegalArgumentException e) {
	    throw new IOException(e.getMessage());
	}
    }
}

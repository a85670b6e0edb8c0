/*
 * Stand-in for the JDK 1.1 class sun.misc.CharacterDecoder, which JDK 17 lacks
 * (written from its callers in 001_sun, 002_sun and 003_sun).
 */
package sun.misc;

import java.io.IOException;

/**
 * Decodes the text made by a CharacterEncoder back into bytes.
 */
public abstract class CharacterDecoder {

    /**
     * Line ends in the text are skipped; badly formed text throws IOException.
     */
    public abstract byte[] decodeBuffer(String inputString) throws IOException;
}

/*
 * Stand-in for the JDK 1.1 class sun.misc.CharacterEncoder, which JDK 17 lacks
 * (written from its callers in 002_sun and 003_sun).
 */
package sun.misc;

/**
 * Encodes bytes as printable text.
 */
public abstract class CharacterEncoder {

    /**
     * The encoded buffer in lines, each ending with a newline.
     */
    public abstract String encodeBuffer(byte buf[]);
}

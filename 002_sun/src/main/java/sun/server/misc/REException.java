package sun.server.misc;

/**
 * Indicate an error in a regular expression.
 *
 */
public class REException extends Exception {
    /**
     * Only this package can create these exceptions.
     */
    REException(String s) {
	super(s);
    }
}

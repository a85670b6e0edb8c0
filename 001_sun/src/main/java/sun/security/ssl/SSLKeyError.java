package sun.security.ssl;

/**
 *
 * This exception is thrown when an error with one's cryptographic
 * keys has occurred.
 *
 */

public class SSLKeyError extends SSLException {

    /**
     * Key errors can be created only within this package.
     */
    SSLKeyError(String message) {
	super(message);
    }
}

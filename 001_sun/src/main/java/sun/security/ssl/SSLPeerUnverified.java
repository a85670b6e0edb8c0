package sun.security.ssl;

/**
 *
 * This exception is thrown when the peer cannot be verified.
 *
 */


public class SSLPeerUnverified extends SSLException {
    /**
     * Raised only from within this package.
     */
    SSLPeerUnverified(String message) {
	super(message);
    }
}

package sun.security.ssl;

/**
 *
 * This exception is thrown when a peer sends a message which does not
 * comply with the SSL protocol stream.
 *
 */

public class SSLProtocolError extends SSLException {

    /**
     * Protocol errors can be created only by classes in this package.
     */
    SSLProtocolError(String message) {
	super(message);
    }
}

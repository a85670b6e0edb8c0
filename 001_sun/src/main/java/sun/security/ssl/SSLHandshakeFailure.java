package sun.security.ssl;

/**
 *
 * This exception is thrown when a handshake failure has occurred.
 *
 */

public class SSLHandshakeFailure extends SSLException {

    /**
     * Only classes in this package can raise a handshake failure.
     */
    SSLHandshakeFailure(String message) {
	super(message);
    }
}

package sun.security.ssl;

import java.io.IOException;

/**
 *
 * This is the base class for all SSL exceptions.
 *
 */


public class SSLException extends IOException {
   /**
    * Package-private, so only this package can create these exceptions.
    */
   SSLException(String message) {
	super(message);
    }
}

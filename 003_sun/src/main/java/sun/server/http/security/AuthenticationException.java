package sun.server.http.security;

/**
 * Thrown when a request fails an authentication scheme of a realm.
 */
public class AuthenticationException extends Exception {

    public AuthenticationException(String cause, String scheme, String realm) {
	// For example, "Basic authentication in realm users failed: bad password".
	super(scheme + " authentication in realm " + realm + " failed: " + cause);
    }
}

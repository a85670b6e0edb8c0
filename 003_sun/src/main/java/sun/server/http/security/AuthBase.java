package sun.server.http.security;

import java.io.IOException;
import java.security.Principal;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;

import sun.server.realm.Realm;

/**
 * An abstract HTTP authentication scheme.
 */

public abstract class AuthBase {
    private String scheme;

    /** realm for this authentication scheme */
    protected Realm realm;

    /**
     * Accept a realm for authentication and the scheme used.
     */
    protected AuthBase(Realm r, String scheme) {
	// The realm must be non-null, because fail and getAuthenticatedPrincipal call realm.getName()
	// without a check.
	this.realm = r;
	this.scheme = scheme;
    }


    /**
     * Get the scheme for this authentication.
     */
    public final String getScheme() {
	return scheme;
    }


    /**
     * Return the realm associated with this authentication.
     */
    public final Realm getRealm() {
	return realm;
    }


    /**
     * Build AuthenticationException, assorting it with this
     * authentication's scheme and realm.
     */
    protected String fail(String cause) throws AuthenticationException {
	// This always throws. The String return type only lets callers write "return fail(...)" or
	// assign the result, so the compiler accepts paths that never return.
	throw new AuthenticationException(cause, scheme, realm.getName());
    }


    /**
     * Get authorization header, otherwise throw an
     * AuthenticationException.
     */
    protected String getAuthHeader(HttpServletRequest req)
	throws AuthenticationException
    {
	String auth;

	auth = req.getHeader("Authorization");
	if (auth == null) {
	    auth = fail("Authorization header required");
	}
	return auth;
    }


    /**
     * This method returns the authenticated user name if
     * successful.
     * 
     * All exceptions, such as RealmException happening while
     * checking for the authentication of the client must be
     * encapsulated into an AuthenticationException.
     */
    protected abstract String authenticate(HttpServletRequest req)
	throws AuthenticationException;


    /**
     * Wraps the real authenticate, and returns the authenticated
     * Principal (a User object) if the authentication is sucessful.
     * Otherwise throw an AuthenticationException.
     */
    public Principal getAuthenticatedPrincipal(HttpServletRequest req)
	throws AuthenticationException
    {
	String userName;
	Principal result;

	// Callers only ever see AuthenticationException, tagged with this scheme and realm name,
	// whatever authenticate or realm.getUser throws.
	try {
	    userName = authenticate(req);
	    result = realm.getUser(userName); // may throw a BadRealmException
	} catch (AuthenticationException ae) {
	    // Rethrown as is so the cause from authenticate is not rewrapped and its message is kept.
	    throw ae;
	} catch (Exception e) {
	    throw new AuthenticationException(e.getMessage(), scheme, realm.getName());
	}
	return result;
    }

    /**
     * Send a challenge.
     */
    public abstract void sendError(HttpServletRequest req,
				   HttpServletResponse resp)
	throws IOException;
}

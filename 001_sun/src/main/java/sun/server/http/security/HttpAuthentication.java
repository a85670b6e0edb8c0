package sun.server.http.security;

import java.io.IOException;

import sun.server.http.HttpRequest;
import sun.server.http.HttpResponse;
import sun.server.http.HttpSecurityAclInfo;

/**
 * An HTTP authentication scheme over the users of one realm, whose
 * passwords are in the realm's keyfile.
 */
public abstract class HttpAuthentication {
    private String scheme;
    private String realm;
    private HttpSecurityAclInfo aclInfo;

    protected HttpAuthentication(String scheme, String realm,
				 HttpSecurityAclInfo aclInfo) {
	this.scheme = scheme;
	this.realm = realm;
	this.aclInfo = aclInfo;
    }

    public String getScheme() {
	return scheme;
    }

    public String getRealm() {
	return realm;
    }

    /**
     * The password of a user of the realm; an unknown user is refused.
     */
    protected String getPassword(String user) throws AuthenticationException {
	String pass = null;
	try {
	    // An IOException getting the realm's password file is reported as a bad realm.
	    pass = aclInfo.getPasswordFile(realm).getPasswd(user);
	} catch (IOException e) {
	    fail("Bad realm");
	}
	// A null password means the user is unknown, so this never returns null.
	if (pass == null)
	    fail("No such user " + user);
	return pass;
    }

    /**
     * The Authorization header of a request; a request without one is refused.
     */
    protected String getAuthHeader(HttpRequest req)
	throws AuthenticationException
    {
	String auth = req.getHeader("Authorization");
	// Never returns null: a missing header throws.
	if (auth == null)
	    fail("Authorization header required");
	return auth;
    }

    /**
     * Always throws, so code after a call to fail runs only when the check passed.
     */
    protected void fail(String cause) throws AuthenticationException {
	throw new AuthenticationException(cause, scheme, realm);
    }

    /**
     * Returns the name of the user the request authenticates.
     */
    public abstract String authenticate(HttpRequest req)
	throws AuthenticationException;

    /**
     * Send the challenge of the scheme.
     */
    public abstract void sendError(HttpRequest req, HttpResponse res)
	throws IOException;
}

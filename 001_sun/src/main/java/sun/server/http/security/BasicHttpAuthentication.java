/*
 * Checks HTTP Basic credentials in a request's Authorization header against the realm's password
 * file and returns the user name. When a request is refused, it sends the Basic challenge for the
 * realm.
 */
package sun.server.http.security;

import java.io.IOException;

import sun.misc.BASE64Decoder;
import sun.server.http.HttpRequest;
import sun.server.http.HttpResponse;
import sun.server.http.HttpSecurityAclInfo;

/**
 * HTTP Basic authentication: the client sends
 * "Basic " + base64(user ":" password).
 */
public class BasicHttpAuthentication extends HttpAuthentication {

    public BasicHttpAuthentication(String realm, HttpSecurityAclInfo aclInfo) {
	super("Basic", realm, aclInfo);
    }

    public String authenticate(HttpRequest req)
	throws AuthenticationException
    {
	String auth = getAuthHeader(req);
	String decoded = null;

	if (!auth.startsWith("Basic "))
	    fail("Wrong scheme");
	try {
	    byte buf[] = new BASE64Decoder().decodeBuffer(auth.substring(6).trim());
	    decoded = new String(buf, 0);
	} catch (IOException e) {
	    fail("Failure while decoding");
	}
	// The credentials are split at the first colon, so "bob:pa:ss" gives user "bob" and password
	// "pa:ss"; a user name therefore cannot contain a colon.
	int i = decoded.indexOf(':');
	if (i == -1)
	    fail("Missing user or password");
	String user = decoded.substring(0, i);
	if (!getPassword(user).equals(decoded.substring(i + 1)))
	    fail("Wrong password");
	return user;
    }

    public void sendError(HttpRequest req, HttpResponse res)
	throws IOException
    {
	// The 401 response carries a challenge that names the realm whose password is expected.
	res.setHeader("WWW-Authenticate", "Basic realm=\"" + getRealm() + "\"");
	res.sendError(401);
    }
}

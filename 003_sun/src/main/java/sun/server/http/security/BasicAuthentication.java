package sun.server.http.security;

import java.io.IOException;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;
import java.util.StringTokenizer;

import sun.server.realm.BadRealmException;
import sun.server.realm.NoSuchUserException;
import sun.server.realm.PassphraseAuth;
import sun.server.realm.Realm;
import sun.server.realm.User;
import sun.misc.BASE64Decoder;

/**
 * HTTP basic authentication. The format of the authentication is:
 * authentication = scheme ' ' encodedString
 * scheme = "Basic"
 * encodedString is the result of the following algorithm
 * 	by the client:
 *  1. append the user name, a colon, and the user's passphrase
 *	one after the other.
 *  2. base64-encode the preceding string.
 *
 * The server-side algorithm is a reverse process of what the client does.
 */
public class BasicAuthentication extends AuthBase {

    public BasicAuthentication(Realm r) {
	super(r, "Basic");
    }

    private BASE64Decoder Base64D = new BASE64Decoder();

    protected String authenticate(HttpServletRequest req)
	throws AuthenticationException
    {
	String authRequest;
	String decodedRequest;
	StringTokenizer st;

	String userName, pass;
	User u;
	byte[] bdata;

	authRequest = getAuthHeader(req);
	st = new StringTokenizer(authRequest);

	try {
	    // first token is scheme
	    authRequest = st.nextToken();
	    if (!authRequest.equals("Basic")) {
		fail("Wrong scheme: " + authRequest);
	    }

	    // next token is base64-encoded request
	    authRequest = st.nextToken();

	    // decode it
	    bdata = Base64D.decodeBuffer(authRequest);
	    decodedRequest = new String(bdata, 0);
	    
	} catch(Exception ioe) {
	    return fail("Failure while decoding");
	}

	// parse the decoded data
	st = new StringTokenizer(decodedRequest, ":");
	userName = null;
	pass = null;
	if (st.hasMoreTokens())
	    userName = st.nextToken();
	// the passphrase is all that follows the colon after the user name, colons included
	if (st.hasMoreTokens())
	    pass = st.nextToken("").substring(1);
	if (userName == null  ||  pass == null)
	    return fail("Missing user or password");


	// now check password
	try {
	    // get the user
	    u = realm.getUser(userName);

	    // cast it to right type
	    if (u instanceof PassphraseAuth) {
		PassphraseAuth user = (PassphraseAuth) u;

		// authenticate
		if (user.authenticate(pass) == false) {
		    fail("Wrong password");
		}

		// authentication successfully finished. we are done.
		return userName;
	    } else {
		return fail("Account doesn't support basic authentication");
	    }
	} catch (AuthenticationException ae) {
	    throw ae;
	} catch (NoSuchUserException nsue) {
	    return fail("No such user");
	} catch (BadRealmException bre) {
	    return fail("Bad realm");
	}
    }


    /**
     * Send a bad pass error.
     */
    public void sendError(HttpServletRequest req,
			  HttpServletResponse resp)
	throws IOException
    {
	StringBuffer sb;

	sb = new StringBuffer("Basic realm=\"");
	sb.append(getRealm());
	sb.append("\"");

	resp.setHeader("WWW-Authenticate", sb.toString());
	resp.sendError(resp.SC_UNAUTHORIZED);
    }
}

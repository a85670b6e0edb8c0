/*
 * Gives each client address one nonce and checks Digest Authorization headers. The header is
 * parsed into its fields, and its nonce must be the one issued to the request's address. The
 * response is then recomputed from the realm's stored password and compared with the one sent. A
 * refused request gets a challenge carrying the realm and that address's nonce, so sendError must
 * run for an address before a client there can answer.
 */
package sun.server.http.security;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

import sun.server.http.HttpRequest;
import sun.server.http.HttpResponse;
import sun.server.http.HttpSecurityAclInfo;

/**
 * HTTP Digest authentication with MD5.  Each client address is given a
 * nonce; the client answers with
 * MD5(MD5(user:realm:password):nonce:MD5(method:uri)).
 */
public class DigestAuthentication extends HttpAuthentication {

    // client address -> nonce
    private Hashtable nonces = new Hashtable();
    private Random random = new Random();

    public DigestAuthentication(String realm, HttpSecurityAclInfo aclInfo) {
	super("Digest", realm, aclInfo);
    }

    /**
     * The nonce of the client of a request, made on its first call.
     */
    public synchronized String generateNonce(HttpRequest req) {
	String addr = req.getRemoteAddr();
	String nonce = (String) nonces.get(addr);

	// A nonce is made only on the first call for an address; the same nonce is then reused for
	// every later challenge and check from that address.
	if (nonce == null) {
	    try {
		nonce = MD5Digest.hash(addr + ":" + System.currentTimeMillis() +
				       ":" + random.nextLong());
	    } catch (NoSuchAlgorithmException e) {
		throw new SecurityException("No MD5 support");
	    }
	    nonces.put(addr, nonce);
	}
	return nonce;
    }

    public String authenticate(HttpRequest req)
	throws AuthenticationException
    {
	Properties auth = parseHeader(getAuthHeader(req));

	if (auth == null)
	    fail("Missing digest header");
	String user = auth.getProperty("username");
	String nonce = auth.getProperty("nonce");
	String uri = auth.getProperty("uri");
	String response = auth.getProperty("response");
	if (user == null || nonce == null || uri == null || response == null)
	    fail("Unrecognized format for digest header");
	// If no challenge was ever sent to this address, nonces.get returns null, so any header from
	// it fails here.
	if (!nonce.equals(nonces.get(req.getRemoteAddr())))
	    fail("Invalid nonce");
	// The uri field only has to be a prefix of the request URI.
	if (!req.getRequestURI().startsWith(uri))
	    fail("Wrong URI");
	try {
	    if (!MD5Digest.computeDigest(user, getPassword(user), getRealm(),
					 req.getMethod(), uri, nonce).equals(response))
		fail("Wrong password");
	} catch (NoSuchAlgorithmException e) {
	    fail("MD5 is not supported");
	}
	return user;
    }

    /**
     * The fields of a header "Digest name="value", ...", or null if it is
     * not one.
     */
    private static Properties parseHeader(String header) {
	Properties fields = new Properties();

	if (!header.startsWith("Digest"))
	    return null;
	// substring(6) drops "Digest", so 'Digest username="bob", nonce="n1"' yields username=bob and
	// nonce=n1. A token without '=' makes the whole header unparseable, and null comes back.
	StringTokenizer st = new StringTokenizer(header.substring(6), ",");
	while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    int i = token.indexOf('=');
	    if (i == -1)
		return null;
	    String value = token.substring(i + 1).trim();
	    if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
		value = value.substring(1, value.length() - 1);
	    fields.put(token.substring(0, i).trim(), value);
	}
	return fields;
    }

    public void sendError(HttpRequest req, HttpResponse res)
	throws IOException
    {
	res.setHeader("WWW-Authenticate", "Digest realm=\"" + getRealm() +
		      "\", nonce=\"" + generateNonce(req) + "\"");
	res.sendError(401);
    }
}

package sun.server.http.security;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import sun.server.realm.BadRealmException;
import sun.server.realm.NoSuchUserException;
import sun.server.realm.Realm;

// digest auth
public class DigestAuthentication extends AuthBase {

    // private key used to generate tokens to send to clients
    private final String PRIVATEKEY = "PRIVATE_KEY_PLACEHOLDER";

    // period of time to consider a nonce invalid
    private final long NONCEEXPIRATION = 24*60*60*1000; // 24 hrs

    // address -> NonceTableElement
    private Hashtable nonceTable;

    public DigestAuthentication(Realm r) {
	super(r, "Digest");
	nonceTable = new Hashtable();
    }

    /**
     * Set when a nonce entry is dropped, read by the next sendError to send stale=true, then
     * cleared there.
     */
    private boolean stale;


    private String getUserPassword(String user)
	throws AuthenticationException
    {
	String pass;

	try {
	    // The realm's auth info must be a String passphrase; any other type is reported as "can't
	    // get passphrase".
	    pass = (String)realm.getUser(user).getAuthInfo();
	}  catch (ClassCastException cce) {
	    pass = fail("can't get passphrase");
	} catch (BadRealmException bre) {
	    pass = fail("bad realm");
	} catch (NoSuchUserException nsue) {
	    pass = fail("no such user");
	}

	return pass;
    }


    public String authenticate(HttpServletRequest req)
	throws AuthenticationException
    {
	String user, pass, nonce, uri, response;
	Properties authRequest;


	authRequest = parseHeader(getAuthHeader(req));

	// check for syntactical errors
	if (authRequest == null)
	    return fail("Missing digest header");
	if (authRequest.containsKey("username") == false ||
	    authRequest.containsKey("response")== false ||
	    authRequest.containsKey("nonce") == false ||
	    authRequest.containsKey("realm") == false ||
	    authRequest.containsKey("uri") == false)
	{
	    return fail("Unrecognized format for digest header");
	}

	// extract salient data
	user = authRequest.getProperty("username");
	response = authRequest.getProperty("response");
	nonce = authRequest.getProperty("nonce");
	uri = authRequest.getProperty("uri");

	// check that item is in this domain (tree prefix)
	String remoteAddr = req.getRemoteAddr();
	// The uri field must be a prefix of the requested URI: uri "/docs" accepts a request for
	// "/docs/a.html".
	if (req.getRequestURI().startsWith(uri) == false)
	    return fail("Wrong URI");

	// verify that client has already asked this server for the file
	if (nonceTable.containsKey(remoteAddr) == false) {
	    return fail("Invalid nonce");
	}

	// get user's information
	pass = getUserPassword(user);

	// compute hash of client's information
	String sessionHash;

	try {
	    // The expected response is MD5(MD5(user:realm:pass):nonce:MD5(method:uri)), with no qop or
	    // cnonce.
	    sessionHash = MD5Digest.computeDigest
		(user, pass, getRealm().getName(),
		 req.getMethod(), uri, nonce);
	} catch (java.security.NoSuchAlgorithmException nsae) {
	    return fail("MD5 is not supported");
	}

	// check for same password
	if (sessionHash.equals(response) == false) {
	    return fail("Unrecognized password");
	}

	// before continuing, check for staleness of nonce
	NonceTableElement nte =
	    (NonceTableElement) nonceTable.get(remoteAddr);
	// An entry expires 86,400,000 ms (24 h) after it was issued. Removing it makes the next
	// challenge issue a fresh nonce.
	if ((System.currentTimeMillis() - nte.timeStamp) > NONCEEXPIRATION)
	{
	    nonceTable.remove(remoteAddr);
	    stale = true;
	    return fail("Stale nonce");
	}

	// now check that client machine hasn't changed addresses in between
	if (nte.nonce.equals(nonce) == false) {
	    nonceTable.remove(remoteAddr);
	    stale = true;
	    return fail("Client address has changed");
	}	

	// this is a valid login !!
	return user;
    }


    /**
     * Digest authorization header extractor.
     */
    public static Properties parseHeader(String request) {
	StringTokenizer st;
	Properties result = new Properties();
	String token;
	int pos;
	String key, value;

	// "Digest" is 6 characters, so substring(6) leaves only the fields. Fields are split on
	// commas: Digest username="u", uri="/x" gives {username=u, uri=/x}. A token without "="
	// rejects the whole header.
	if (request.startsWith("Digest") == false)
	    return null;

	// run through all fields tokens
	st = new StringTokenizer(request.substring(6), ",", false);

	while (st.hasMoreTokens()) {
	    token = st.nextToken();
	    pos = token.indexOf('=');
	    if (pos == -1)
		return null;
	    key = token.substring(0, pos).trim();
	    value = token.substring(pos+1).trim();
	    if (value.startsWith("\"")) {
		int length;

		// check for a quote at the end
		length = value.length();
		// A quoted value must also end with a quote; both quotes are stripped.
		if (value.startsWith("\"", length-1) == false)
		    return null;
		value = value.substring(1, length-1);
	    }
	    result.put(key, value);
	}

	return result;
    }

    /**
     * Compute MD5(host-address, timestamp, privateKey).
     */
    public String generateNonce(HttpServletRequest req)
	throws NoSuchAlgorithmException
    {
	String nonce;
	String addr;

	addr = req.getRemoteAddr();

	// check if one such nonce exists
	if (nonceTable.containsKey(addr))
	    return ((NonceTableElement)nonceTable.get(addr)).nonce;

	// fetch currentTime
	long currentTimeMillis = System.currentTimeMillis();

	// calculate the MD5 hash of the concatenated information
	nonce = MD5Digest.hash(new String(addr+":"+currentTimeMillis+":"+ PRIVATEKEY));

	// create a new entry on the table
	NonceTableElement nte = new NonceTableElement();
	nte.timeStamp = currentTimeMillis;
	nte.nonce = nonce;
	nonceTable.put(addr, nte);

	return nonce;
    }

    /**
     * Send a bad pass error.
     */
    public void sendError(HttpServletRequest req,
			  HttpServletResponse resp)
	throws IOException
    {
	String nonce;
	StringBuffer sb;
	String staleFlag;
	
	staleFlag = stale ? "true" : "false";


	String addr = req.getRemoteAddr();
	try {
	    if (nonceTable.containsKey(addr)) {
		nonce = ((NonceTableElement)nonceTable.get(addr)).nonce;
	    } else {
		// generateNonce also stores the new entry, so the following authenticate finds it in
		// nonceTable.
		nonce = generateNonce(req);
	    }
	} catch (NoSuchAlgorithmException e) {
	    throw new IOException("No MD5 support ??");
	}

	sb =  new StringBuffer
	    ("Digest realm=\"").append(getRealm()).append("\",\n")
	    .append("\tnonce=\"").append(nonce).append("\",\n")
	    .append("\tdomain=\"").append(req.getRequestURI()).append("\",\n")
	    .append("\tstale=").append(staleFlag).append(",\n")
	    .append("\talgorithm=MD5");

	resp.setHeader("WWW-Authenticate", sb.toString());
	resp.sendError(resp.SC_UNAUTHORIZED);

	// reset stale flag
	stale = false;
    }
}

package sun.server.http;

import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * This is a simple class to represent Netscape-style cookies
 * Also includes cookies to be set by sessions etc.
 * @memo This class is a convenience class for cookie management.
 * 
 */
public class Cookie {
    /**
     * Each entry is one "name=value" string. write and toString read props[0] without a check, so
     * the array must hold at least one entry.
     */
    private String[] props; // the name=value parts of the cookie
    /**
     * Milliseconds since the epoch. 0 means no expires attribute is written.
     */
    private long expiry;
    private String path;
    private String domain;
    private boolean secure;

    /**
     * This constructor builds a cookie with one name and value.  It can
     * be immediately written to an HttpOutputStream using write(HttpOutputStream)
     * @memo Constructor to build cookie with one name and value
     * @param name the name of the cookie
     * @param value the value of the cookie
     */
    public Cookie(String name, String value) {
	props = new String[1];
	props[0] = new StringBuffer().append(name).append("=")
	    .append(value).toString();
    }

    /**
     * This constructor is for multi cookie.
     * @memo Constructor to build cookie with multiple values
     * @param props Array of Strings like this: {"a=1","b=2","c=3"}
     */
    public Cookie(String[] props) {
	this.props = props;
    }

    /**
     * This constructor is for multi cookie.
     * @memo Constructor to build cookie with multiple values
     * @param props Array of Strings of cookie labels
     * @param expiry The expiration date/time. (>0)
     * @param path The path which identifies this cookie
     * @param domain The domain which identifies this cookie
     * @param secure True if cookie is only to be sent using SSL.
     */
    public Cookie(String[] props, long expiry, String path, 
	String domain, boolean secure) {
	this.props = props;
	this.expiry = expiry;
	this.path = path;
	this.domain = domain;
	this.secure = secure;
    }

    /**
     * Builds a cookie from a string, such as one sent by a client.
     * The string is split at semicolons and spaces, and every part
     * is kept as one name=value entry.
     * @memo builds a new cookie from a string
     * @param s a string to build the Cookie
     */
    public Cookie(String s) {
	// Both ';' and ' ' are separators, so "a=1; b=2" gives {"a=1","b=2"}. A value that contains a
	// space is split into two entries. An empty or all-separator string gives a zero-length array.
	StringTokenizer st = new StringTokenizer(s,"; ");
	int numTokens = st.countTokens();
	    
	String[] tokens = new String[numTokens];
	
	for (int i=0; i<numTokens; i++) {
	    tokens[i] = st.nextToken();
	}
	
	props = tokens;

    }

    /*
     * Returns an array of all of the cookie names/values
     */
    public String[] getCookieNames() {
	return props;
    }

    /**
     * set the expiration date of this cookie
     * @memo expire a cookie
     * @param expiry a date for which the cookie will expire
     */
    public void setExpires(long expiry) {
	this.expiry = expiry;
    }

    /**
     * set the path to which the cookie applys.
     * @memo The web path/documents to which this cookie applys
     * @param path The path which identifies this cookie
     */
    public void setPath(String path) {
	this.path = path;
    }

    /**
     * set the domain to which this cookie applies
     * @memo the domain to which this cookie applies
     * @param domain The domain to which this cookie applies
     */
    public void setDomain(String domain) {
	this.domain = domain;
    }

    /**
     * marks the cookie as secure, so that it is only sent
     * over secure connections (SSL)
     */
    public void setSecure() {
	this.secure = true;
    }

    /**
     * This writes the cookie to an HttpOutputStream.
     * Just as you would with setStatus() and setHeader()
     * do it before writing any thing other than headers.
     * @memo Writes the cookie to an HttpOutputStream
     */
    public void write(HttpOutputStream out) throws IOException {
	// Only the first entry has no "; " before it. For example, {"a=1","b=2"} with path "/" prints
	// "a=1; b=2; path=/" followed by a line end.
	out.print(props[0]);
	for (int i=1; i<props.length; i++) {
	    out.print(new StringBuffer().append("; ").append(props[i])
		.toString());
	}
	if (expiry != 0) {
	    out.print("; expires=");
	    out.print(new Date(expiry).toGMTString());
	}
	if (path != null) {
	    out.print("; path=");
	    out.print(path);
	}
	if (domain != null) {
	    out.print("; domain=");
	    out.print(domain);
	}
	if (secure) {
	    out.print("; secure");
	}
	out.println();
    }

    /**
     * returns the cookie as a string.
     */
    public String toString() {
	// Same layout as write(), but with no trailing line end.
	return append(new StringBuffer(), this).toString();
    }

    // multiple cookies with same name are returned as comma seperated
    public String getValues(String name){
	StringBuffer s = new StringBuffer();
	StringTokenizer st;
	String key,value;
	boolean first = true;

	// iterate thru key values
	for (int i=0; i<props.length; i++) {
	    if (props[i].startsWith(name)){
			st = new StringTokenizer(props[i],"=");
			key=st.nextToken();
			// all after the first '=', which may hold more; none: empty
			value=(props[i].length() > key.length()) ? props[i].substring(key.length() + 1) : "";
			if (name.equals(key.trim())){
				if (!first) s.append(","); first = false;
				s.append(value);
			}
	    }
	}
	if (s.length()>0) 
		return s.toString(); 

	return null;
    }

    /**
     * Cookies are joined by ", ". An empty array gives null, not "".
     */
    public static String toString(Cookie[] cookies) {
	int len = cookies.length;
	if (len == 0) return null;
	StringBuffer buf = new StringBuffer();
	append(buf, cookies[0]);
	for (int i = 1 ; i < len ; i++) {
	    buf.append(", ");
	    append(buf, cookies[i]);
	}
	return buf.toString();
    }

    /**
     * Shared by both toString methods. Keep this in step with write() so the written form and the
     * string form match.
     */
    protected static StringBuffer append(StringBuffer buf, Cookie cookie) {
	buf.append(cookie.props[0]);
	for (int i=1; i<cookie.props.length; i++) {
	    buf.append("; ");
	    buf.append(cookie.props[i]);
	}
	if (cookie.expiry != 0) {
	    buf.append("; expires=");
	    buf.append(new Date(cookie.expiry).toGMTString());
	}
	if (cookie.path != null) {
	    buf.append("; path=");
	    buf.append(cookie.path);
	}
	if (cookie.domain != null) {
	    buf.append("; domain=");
	    buf.append(cookie.domain);
	}
	if (cookie.secure) {
	    buf.append("; secure");
	}
	return buf;
    }
}

package sun.server.http;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.servlet.http.HttpUtils;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import sun.servlet.ServletConnection;
import sun.servlet.http.HttpRequest;
import sun.servlet.http.InvalidRequestException;
import sun.servlet.http.MessageBytes;
import sun.servlet.http.MimeHeaders;

/**
 * HTTP request used by the HTTP service.  Allows the request path,
 * method and parameters to be overridden.
 */

public class HttpServiceRequest extends HttpRequest implements Cloneable {

    MessageBytes requestPath;
    String authType;
    Dictionary params;
    String exMethod;

    /**
     * Wrapping the stream in an HttpInputStream lets setRawInputStream swap the socket stream for
     * each connection.
     */
    HttpServiceRequest() {
	// Use an HttpInputStream so the raw stream can be replaced later
	in = new HttpInputStream();
    }
    
    public void reset() throws IOException {
	// Parsed parameters, the overriding path and method belong to one request and are cleared
	// before the base reset.
	params = null;
	requestPath = null;
	exMethod = null;

	super.reset();
    }
    
    /**
     * Get the request path (everything past [protocol]://[host]:[port])
     */
    public MessageBytes getRequestPath() {
	if (requestPath != null)
	    return requestPath;
	else
	    return super.getRequestPath();
    }
    
    /**
     * Set custom request path
     */
    void setRequestPath(MessageBytes mb) {
	requestPath = mb;
    }
    
    /**
     * Get the parameter from the query string.
     */
    public String getParameter(String name) {
	// Parameters that were set or already parsed take priority over the query string and the body.
	if (params != null)
	    return (String)params.get(name);
	if (getMethod().equals("GET"))
	    return super.getParameter(name);
	else if (getMethod().equals("POST")) {
	    String str = getPostedBody();
	    if (str == null) return null;
	    // A POST body can be read only once, so it is parsed a single time and kept in params for
	    // later calls.
	    params = HttpUtils.parseQueryString(str);
	    return (String)params.get(name);
	}
	// Methods other than GET and POST have no parameters.
	return null;
    }
    
    /**
     * Get an enumeration of all the parameter keys given from the URL.
     */
    public Enumeration getParameterNames() {
	if (params != null)
	    return params.keys();
	if (getMethod().equals("GET"))
	    return super.getParameterNames();
	else if (getMethod().equals("POST")) {
	    String str = getPostedBody();
	    // An empty or unreadable POST returns null here, not an empty enumeration as other methods
	    // get.
	    if (str == null) return null;
	    params = HttpUtils.parseQueryString(str);
	    return params.keys();
	}
	Vector v = new Vector();
	return v.elements();
    }

    void setParameters(Dictionary pp) {
	params = pp;
    }
    
    /**
     * Return the method type of the request (e.g. GET or POST)
     */
    public String getMethod() {
	// A method set by setMethod hides the method on the request line.
	if (exMethod != null)
	    return exMethod;
	else
	    return super.getMethod();
	
    }
    
    void setMethod(String m) {
	exMethod = m;
    }
    
    /**
     * Clears the parsed parameters and moves on to the next request.
     * @exception IOException
     */
    public boolean next() throws IOException, InvalidRequestException {
	// Parsed POST parameters are dropped so the next request on this connection cannot see them.
	params = null;
	return (super.next());
    }
    
    InputStream getRawInputStream() {
	return ((HttpInputStream)in).getRawInputStream();
    }
    
    void setRawInputStream(InputStream newInput) throws IOException {
	in.init(newInput);
    }
    
    /*
     * set the headers.
     */
    void setHeaders(MimeHeaders h) {
	headers = h;
    }
    
    ServletConnection getConnection() {
	return con;
    }

    private String getPostedBody() {
	int ll = getContentLength();
	// An unknown content length, given as a negative value, gives no body.
	if (ll < 0)
		return null;
	// Reads in chunks of at most 4096 bytes. For example, a length of 10000 takes reads of 4096,
	// 4096 and 1808.
	byte[] buf = new byte[Math.min(ll, 4096)];
	ByteArrayOutputStream body = new ByteArrayOutputStream(buf.length);
	int count = 0;
	try {
		InputStream is = getInputStream();
		while (count < ll) {
			// Never asks for more than the remaining declared length, so bytes of the next
			// pipelined request are not taken.
			int ret = is.read(buf, 0, Math.min(buf.length, ll - count));
			if (ret <=0 ) {
				throw new EOFException("short read");	
			}
			body.write(buf, 0, ret);
			count += ret;
		}
	} catch (IOException ie) {
		// a short read still returns what is in the buffer
	}
	byte[] data = body.toByteArray();
	// This deprecated constructor sets the high byte to zero, so each byte becomes one char with
	// no charset decoding.
	return new String(data, 0, 0, data.length);
    }

    public Object clone() {
	try {
	    // A shallow copy: the clone shares params, headers and streams with this request.
	    return super.clone();
	} catch (Exception e) {	// should never happen
	    return null;
	}
    }
}

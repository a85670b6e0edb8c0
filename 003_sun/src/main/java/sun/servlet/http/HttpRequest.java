package sun.servlet.http;

import java.io.IOException;
import java.servlet.ServletInputStream;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpUtils;
import java.util.Enumeration;
import java.util.Hashtable;

import sun.servlet.ServletConnection;

/**
 * An HTTP request read from a connection.  One request object serves
 * the requests of a connection one after another: init takes the
 * connection, next reads the request line and the headers of the next
 * request, finish skips what the servlet left of its data.
 */
public class HttpRequest implements HttpServletRequest {

    protected ServletConnection con;
    protected HttpInputStream in;
    protected MimeHeaders headers = new MimeHeaders();

    /**
     * These point into buf without copying; when buf grows they keep the old array, whose bytes
     * stay as they were.
     */
    private final MessageBytes requestLine = new MessageBytes();
    private final MessageBytes method = new MessageBytes();
    private final MessageBytes requestURI = new MessageBytes();
    private final MessageBytes requestPath = new MessageBytes();
    private final MessageBytes queryString = new MessageBytes();
    private final MessageBytes protocol = new MessageBytes();
    private String servletPath;
    private String pathInfo;
    private String remoteUser;
    private String authType;
    private boolean keepAlive;
    private Hashtable queryParams;
    private int headerBytes;

    /**
     * The request line and all headers lie one after another in buf, which doubles from 512 up to
     * MAX_BUFFER_SIZE.
     */
    private byte[] buf = new byte[512];
    private int count;

    /**
     * Limit for the request line and headers together, line ends included.
     */
    private static final int MAX_BUFFER_SIZE = 32768;

    /**
     * Reads its requests from the connection.
     */
    public void init(ServletConnection con) throws IOException {
	this.con = con;
	in.init(con.getInputStream());
    }

    /**
     * Forgets the request read last.
     */
    public void reset() throws IOException {
	headers.clear();
	servletPath = null;
	pathInfo = null;
	remoteUser = null;
	authType = null;
	keepAlive = false;
	queryParams = null;
	// The next request is read into buf from its start, so values of the last one must not be kept
	// past next.
	count = 0;
    }

    /**
     * Reads the next request's line and headers.  Returns false if the
     * connection ends before a request.
     *
     * @exception InvalidRequestException if the request is not of a legal form
     */
    public boolean next() throws IOException, InvalidRequestException {
	reset();
	in.next();
	// -1 only when the stream ends before the first byte of the line.
	int nread = readLine(0);
	if (nread == -1)
	    return false;
	// nread - 1 leaves out the LF.
	parseRequestLine(buf, 0, nread - 1);
	count = nread;
	// A request line without a protocol has no headers, so none are read.
	if (isFullRequest()) {
	    // A length of 1 is the lone LF, a CR LF already turned into LF, that ends the headers.
	    while ((nread = readLine(count)) > 1) {
		parseHeader(buf, count, nread - 1);
		count += nread;
	    }
	    // The stream ended where a header line or the empty line should be.
	    if (nread == -1)
		throw new InvalidRequestException();
	    // A 1.1 request must name its host.
	    if (protocol.equalsIgnoreCase("HTTP/1.1") && getHeader("Host") == null)
		throw new InvalidRequestException();
	    String conn = getHeader("Connection");
	    // Only "Connection: Keep-Alive" keeps the connection; the protocol version alone doesn't.
	    keepAlive = conn != null && conn.equalsIgnoreCase("Keep-Alive");
	}
	// Marks where the data starts, so finish can tell how much of it was read.
	headerBytes = in.getTotalBytes();
	return true;
    }

    /**
     * Skips the data of the request that the servlet did not read, so
     * that the next request starts at its first byte.
     */
    public void finish() throws IOException {
	// With Content-Length 100, 200 header bytes and 30 bytes read by the servlet, total is 230 and
	// left is 70. Without a readable length it is -1, so nothing is skipped.
	int left = getContentLength() - (in.getTotalBytes() - headerBytes);
	byte[] b = new byte[512];
	while (left > 0) {
	    int n = in.read(b, 0, Math.min(left, b.length));
	    if (n <= 0)
		break;
	    left -= n;
	}
    }

    /**
     * Returns the number of bytes of this request read so far.
     */
    public int getTotalBytes() {
	return in.getTotalBytes();
    }

    /**
     * Returns true if the request line names a protocol, so that the
     * request has headers and wants them in the response.
     */
    public boolean isFullRequest() {
	return protocol.isSet();
    }

    /**
     * Returns true if the request names a full URL, as a request to a
     * proxy does.
     */
    public boolean isProxyRequest() {
	return requestPath.getLength() == 0 ||
	    requestPath.getBytes()[requestPath.getOffset()] != '/';
    }

    /**
     * Returns the request line, without its line end.
     */
    public MessageBytes getRequestLine() {
	return requestLine;
    }

    /**
     * Returns the path of the request URI, without the query string.
     */
    public MessageBytes getRequestPath() {
	return requestPath;
    }

    public boolean getKeepAlive() {
	return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
	this.keepAlive = keepAlive;
    }

    public void setServletPath(String servletPath) {
	this.servletPath = servletPath;
    }

    public void setPathInfo(String pathInfo) {
	this.pathInfo = pathInfo;
    }

    public void setRemoteUser(String remoteUser) {
	this.remoteUser = remoteUser;
    }

    public void setAuthType(String authType) {
	this.authType = authType;
    }

    public String getMethod() {
	return method.toString();
    }

    public String getRequestURI() {
	return requestURI.toString();
    }

    public String getServletPath() {
	return servletPath;
    }

    public String getPathInfo() {
	return pathInfo;
    }

    public String getPathTranslated() {
	if (pathInfo == null)
	    return null;
	return con.getRealPath(pathInfo);
    }

    public String getQueryString() {
	return queryString.toString();
    }

    public String getRemoteUser() {
	return remoteUser;
    }

    public String getAuthType() {
	return authType;
    }

    public String getHeader(String name) {
	return headers.getHeader(name);
    }

    public Enumeration getHeaderNames() {
	return headers.names();
    }

    /**
     * -1 when the header is missing or not a number.
     */
    public int getContentLength() {
	String len = getHeader("Content-Length");
	try {
	    if (len != null)
		return Integer.parseInt(len.trim());
	} catch (NumberFormatException e) {
	}
	return -1;
    }

    public String getContentType() {
	return getHeader("Content-Type");
    }

    public String getProtocol() {
	if (protocol.isSet())
	    return protocol.toString();
	// A request line without a protocol counts as HTTP/0.9.
	return "HTTP/0.9";
    }

    public String getServerName() {
	return con.getServerName();
    }

    public int getServerPort() {
	return con.getServerPort();
    }

    public String getRemoteHost() {
	return con.getRemoteHost();
    }

    public String getRemoteAddr() {
	return con.getRemoteAddr();
    }

    public ServletInputStream getInputStream() throws IOException {
	return in;
    }

    /**
     * Returns the named parameter of the query string, or null.
     */
    public String getParameter(String name) {
	Hashtable params = getQueryParameters();
	return params == null ? null : (String)params.get(name);
    }

    public Enumeration getParameterNames() {
	Hashtable params = getQueryParameters();
	if (params == null)
	    params = new Hashtable();
	return params.keys();
    }

    private Hashtable getQueryParameters() {
	// Parsed on first use and kept until reset.
	if (queryParams == null && queryString.isSet())
	    queryParams = HttpUtils.parseQueryString(queryString.toString());
	return queryParams;
    }

    /**
     * Parses "METHOD URI[?QUERY] [PROTOCOL]", which ends with '\n' at
     * off + len.
     */
    private void parseRequestLine(byte[] b, int off, int len)
	throws InvalidRequestException
    {
	requestLine.setBytes(b, off, len);
	int end = off + len;
	int i = off;

	while (i < end && b[i] != ' ')
	    i++;
	// No space means no URI, which is not a legal request line.
	if (i == off || i == end)
	    throw new InvalidRequestException();
	method.setBytes(b, off, i - off);

	// Runs of spaces between the parts are allowed.
	while (i < end && b[i] == ' ')
	    i++;
	int uri = i;
	while (i < end && b[i] != ' ' && b[i] != '?')
	    i++;
	if (i == uri)
	    throw new InvalidRequestException();
	requestPath.setBytes(b, uri, i - uri);
	if (i < end && b[i] == '?') {
	    int qs = ++i;
	    while (i < end && b[i] != ' ')
		i++;
	    queryString.setBytes(b, qs, i - qs);
	} else
	    queryString.reset();
	// Spans the path and the query, as in "/a?b=1".
	requestURI.setBytes(b, uri, i - uri);

	while (i < end && b[i] == ' ')
	    i++;
	if (i == end)
	    protocol.reset();
	else {
	    int prot = i;
	    while (i < end && b[i] != ' ')
		i++;
	    protocol.setBytes(b, prot, i - prot);
	    while (i < end && b[i] == ' ')
		i++;
	    // Nothing may follow the protocol.
	    if (i != end)
		throw new InvalidRequestException();
	}
    }

    /**
     * Parses "Name: value", which ends with '\n' at off + len.
     */
    private void parseHeader(byte[] b, int off, int len)
	throws InvalidRequestException
    {
	int end = off + len;
	int i = off;
	// The name ends at ':' or a space; "Host : x" gives the name "Host" and the value "x".
	while (i < end && b[i] != ':' && b[i] != ' ')
	    i++;
	int nameLen = i - off;
	while (i < end && b[i] == ' ')
	    i++;
	if (nameLen == 0 || i == end || b[i] != ':')
	    throw new InvalidRequestException();
	i++;
	while (i < end && b[i] == ' ')
	    i++;
	// A repeated name overwrites the earlier value, so only the last one is kept.
	headers.putHeader(b, off, nameLen).setBytes(b, i, end - i);
    }

    /**
     * Reads a line into buf at off, growing buf as needed, with a
     * CR LF at its end turned into a single LF.  Returns its length with
     * the LF, or -1 if the stream ends first.
     */
    private int readLine(int off) throws IOException, InvalidRequestException {
	int start = off;
	while (true) {
	    // in.readLine stops at an LF or when the room left is full, so a long line arrives in
	    // pieces.
	    int nread = in.readLine(buf, off, buf.length - off);
	    if (nread == -1) {
		if (off == start)
		    return -1;
		throw new InvalidRequestException();
	    }
	    off += nread;
	    if (buf[off - 1] == '\n') {
		// CR LF becomes LF: "GET / HTTP/1.0\r\n" of 16 bytes returns 15.
		if (off - start > 1 && buf[off - 2] == '\r')
		    buf[--off - 1] = '\n';
		return off - start;
	    }
	    if (off == buf.length) {
		// A line still without an LF when buf is at its limit is rejected.
		if (off == MAX_BUFFER_SIZE)
		    throw new InvalidRequestException();
		byte[] b = new byte[Math.min(off * 2, MAX_BUFFER_SIZE)];
		// All earlier lines are copied too, since the next header is read at count after them.
		System.arraycopy(buf, 0, b, 0, off);
		buf = b;
	    }
	}
    }
}

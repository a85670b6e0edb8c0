/*
 * Parses an HTTP request head read from an HttpInputStream and answers servlet queries from the
 * parsed pieces. readHeaders drives the work: it reads the request line, then the headers unless
 * the request has no protocol, then checks Host for HTTP/1.1. readLine appends each line to buf at
 * offset count, turning CR LF into LF, and the method, URI, query, protocol and headers are
 * MessageString slices set from those bytes. reset must run between requests on a reused instance,
 * while RequestHeader objects are kept for reuse. Host, port and client details come from the
 * handler.
 */
package sun.server.http;

import java.io.IOException;
import java.servlet.ServletInputStream;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpUtils;
import java.util.Hashtable;

public class HttpRequest implements HttpServletRequest {
    
    final MessageString method = new MessageString();
    final MessageString requestLine = new MessageString();
    final MessageString requestURI = new MessageString();
    String requestPath;
    String servletPath;
    String pathInfo;
    final MessageString queryString = new MessageString();
    Hashtable queryStringTable;
    final MessageString protocol = new MessageString();
    String remoteUser;
    String authType;
    private HttpInputStream in;
    private byte[] buf = new byte[512];
    private int count;
    private RequestHeader[] headers = new RequestHeader[10];
    private int numHeaders;
    private HttpServerHandler handler;

    String authHeader;

    /**
     * readLine doubles buf from 512 up to this cap (512, 1024, ... 32768), and a line still
     * unfinished at the cap is rejected.
     */
    private static final int MAX_BUFFER_SIZE = 32768;

    HttpRequest(HttpServerHandler handler, HttpInputStream in) {
	this.handler = handler;
	this.in = in;
    }

    void reset() {
	authHeader = null;
	count = 0;
	numHeaders = 0;
	remoteUser = null;
	authType = null;
	queryStringTable = null;
    }

    public String getMethod() {
	return method.toString();
    }

    public String getRequestURI() {
	return requestURI.toString();
    }

    public String getRequestPath() {
	return requestPath;
    }

    public String getServletPath() {
	return servletPath;
    }

    public String getPathInfo() {
	return pathInfo;
    }

    public String getPathTranslated() {
	if (pathInfo != null)
	    return handler.server.getRealPath(pathInfo, handler.docRoot);
	return null;
    }

    public String getQueryString() {
	if (queryString.isSet())
	    return queryString.toString();
	return null;
    }

    public String getParameter(String name) {
	if (queryString.isSet()) {
	    return (String)getParameters().get(name);
	}
	return null;
    }

    public Hashtable getParameters() {
	if (queryStringTable == null && ! queryString.isSet())
	    return null;

	// The query string is parsed only once and stays cached until reset.
	if (queryStringTable == null)
	    queryStringTable = HttpUtils.parseQueryString(getQueryString());

	return queryStringTable;
    }

    public String getProtocol() {
	if (protocol.isSet())
	    return protocol.toString();
	// A request line without a protocol is treated as an HTTP/0.9 simple request.
	return "HTTP/0.9";
    }

    public int getContentLength() {
	return getIntHeader("Content-Length", -1);
    }

    public String getContentType() {
	return getHeader("Content-Type");
    }

    public String getRemoteHost() {
	return handler.client.getHostName();
    }

    public String getRemoteAddr() {
	return handler.client.getHostAddress();
    }

    public String getRemoteUser() {
	return remoteUser;
    }

    public String getAuthType() {
	return authType;
    }

    public int getServerPort() {
	return handler.params.getPort();
    }

    public String getServerName() {
	return handler.params.getHost();
    }

    public ServletInputStream getInputStream() {
	return in;
    }

    public String getHeader(String name) {
	// A value stored in authHeader overrides any Authorization header received.
	if (authHeader != null && name.equals("Authorization"))
	    return authHeader;

	RequestHeader h = findHeader(name);
	if (h == null)
	    return null;
	return h.value.toString();
    }

    public int getIntHeader(String name, int def) {
	RequestHeader h = findHeader(name);
	// A missing header, or a value that fails to parse as an integer, yields def.
	try {
	    if (h == null)
		return def;
	    return h.value.toInteger();
	}
	catch (NumberFormatException e) { }
	return def;
    }

    public long getDateHeader(String name, long def) {
	RequestHeader h = findHeader(name);
	try {
	    if (h == null)
		return def;
	    return h.value.toDate();
	}
	catch (IllegalArgumentException e) { }
	return def;
    }

    public String getHeaderName(int i) {
	if (i >= 0 && i < numHeaders)
	    return headers[i].name.toString();
	return null;
    }

    public String getHeader(int i) {
	if (i >= 0 && i < numHeaders)
	    return headers[i].value.toString();
	return null;
    }

    boolean isSimpleRequest() {
	if (!protocol.isSet())
	    return true;
	return false;
    }

    boolean keepAlive() {
	RequestHeader h = findHeader("Connection");
	// Returns true only when a Connection header is present and its value equals Keep-Alive.
	if (h != null && h.value.equals("Keep-Alive"))
	    return true;
	return false;
    }

    String getHost() {
	RequestHeader h = findHeader("HOST");
	if (h != null)
	    return h.value.toString();
	return null;
    }

    void readHeaders()  throws InvalidRequestException, IOException {
	readRequestLine();
	if (!isSimpleRequest())
	    readRequestHeaders();
	// If it is 1.1 and no HOST header, it is bad.
	if (getProtocol().equals("HTTP/1.1") && getHost()==null)
	    throw new InvalidRequestException();
    }

    private void readRequestLine() throws InvalidRequestException, IOException {
	int nread = readLine(count);
	// nread-1 leaves the trailing LF out of the stored length, though parsing still stops at that
	// LF.
	parseRequestLine(buf, count, nread-1);
	count += nread;
    }

    /**
     * Trace for "GET /a?x=1 HTTP/1.0\n": method "GET", requestPath "/a", queryString "x=1",
     * requestURI "/a?x=1", protocol "HTTP/1.0". Without a protocol, the protocol slice is reset,
     * which marks a simple request.
     */
    private void parseRequestLine(byte[] buf, int off, int len) throws InvalidRequestException {

	requestLine.set(buf, off, len);

	int i = off;
	byte b;

	// Parse the method.
	do {
	    if ((b = buf[i++]) == ' ')
		break;
	    if (b == '\n')
		throw new InvalidRequestException();
	} while (true);
	method.set(buf, 0, i - 1);

	// Parse the request URI.
	do {
	    if ((b = buf[i++]) != ' ')
		break;
	    if (b == '\n')
		throw new InvalidRequestException();
	} while (true);
	int uriLoc = i - 1;
	while (b != '?' && b != ' ' && b != '\n')
	    b = buf[i++];
	// This String constructor takes each byte as a char with a zero high byte.
	requestPath = new String(buf, 0, uriLoc, i - uriLoc - 1);
	if (b == '?') {
	    int qsLoc = i;
	    while ((b = buf[i++]) != ' ' && b != '\n')
		;
	    queryString.set(buf, qsLoc, i - qsLoc - 1);
	}
	else
	    queryString.reset();
	requestURI.set(buf, uriLoc, i - uriLoc - 1);
	// Skip past whitespace.
	while (b == ' ')
	    b = buf[i++];

	if (b == '\n')
	    protocol.reset();
	else {
	    // Parse the protocol.
	    int protLoc = i - 1;
	    while ((b = buf[i++]) != ' ' && b != '\n')
		;
	    protocol.set(buf, protLoc, i - protLoc - 1);
	    // Skip past whitespace.
	    while (b == ' ')
		b = buf[i++];
	}

	// Anything other than the LF after the protocol, such as a fourth token, rejects the request.
	if (b != '\n')
	    throw new InvalidRequestException();
    }

    private void readRequestHeaders() throws IOException {
	// A line of length 1, holding only the LF, is the blank line that ends the headers.
	for (int nread; (nread = readLine(count)) > 1;) {
	    try {
		parseHeader(buf, count, nread-1);
	    }
	    catch (IllegalArgumentException e) {
		// Malformed header syntax is reported as an invalid request.
		throw new InvalidRequestException();
	    }
	    // count advances so that the next line is appended after this one instead of overwriting
	    // it.
	    count += nread;
	}
    }

    /**
     * Example: "Host: a" with off 0 and len 7 gives name "Host" (nameLen 4) and value "a", while
     * "X:" gives an empty value. The name ends at ':' or a space, and only spaces may come before
     * the colon.
     */
    private void parseHeader(byte[] buf, int off, int len) {
	int i = off;
	byte b;
	do {
	    if ((b = buf[i++]) == ':')
		break;
	    // Whitespace ends the name; the ':' is checked below.
	    if (b == ' ') {
		break;
	    }
	    if (b == '\n')
		throw new IllegalArgumentException();
	} while (true);
	int nameLen = i - off - 1;
	// Skip past whitespace.
	while (b == ' ')
	    b = buf[i++];

	if (b != ':')
	    throw new IllegalArgumentException();

	RequestHeader h = findHeader(buf, off, nameLen);
	// A repeated header name reuses its entry, so the later value replaces the earlier one.
	if (h == null) {
	    h = addHeader(buf, off, nameLen);
	}

	while ((b = buf[i++]) == ' ')
	    ;
	// i - 1 is the first non-space value byte, and the length is whatever remains of len after it.
	h.value.set(buf, i - 1, len - (i - off - 1));
    }

    private RequestHeader findHeader(String name) {
	for (int i = 0; i < numHeaders; i++)
	    if (headers[i].name.equalsIgnoreCase(name))
		return headers[i]; 
	return null;
    }

    private RequestHeader findHeader(byte[] buf, int off, int len) {
	for (int i = 0; i < numHeaders; i++)
	    if (headers[i].name.equalsIgnoreCase(buf, off, len))
		return headers[i]; 
	return null;
    }
  
    private RequestHeader addHeader(byte[] buf, int off, int len) {
	if (numHeaders == headers.length) {
	    RequestHeader[] h = new RequestHeader[numHeaders * 2];
	    System.arraycopy(headers, 0, h, 0, numHeaders);
	    headers = h;
	}
	// Entries from earlier requests are reused, because reset only zeroes numHeaders.
	RequestHeader h = headers[numHeaders];
	if (h == null)
	    headers[numHeaders] = h = new RequestHeader();
	numHeaders++;
	h.name.set(buf, off, len);
	return h;
    }

    private int readLine(int off) throws IOException, InvalidRequestException {
	int startOff = off;
	do {
	    // in.readLine may return only part of a line when its buffered bytes run out first, so
	    // reading repeats until an LF arrives.
	    int nread = in.readLine(buf, off, buf.length - off);
	    if (nread == -1)
		throw new InvalidRequestException();
	    off += nread;
	    if (buf[off - 1] == '\n') {
		// Collapse a trailing CR LF into a single LF.
		if (off > 1 && buf[off - 2] == '\r')
		    buf[--off - 1] = '\n';
		// For "Host: a\r\n" this returns 8 bytes ending in LF instead of 9.
		return off - startOff;
	    }
	    else if (off == buf.length) {
		// Line longer than buffer.
		if (off == MAX_BUFFER_SIZE)
		    throw new InvalidRequestException();
		// Grow the buffer, up to MAX_BUFFER_SIZE.
		int size = off * 2;
		if (size > MAX_BUFFER_SIZE)
		    size = MAX_BUFFER_SIZE;
		byte[] b = new byte[size];
		System.arraycopy(buf, 0, b, 0, off);
		buf = b;
	    }
	} while (true);
    }
}

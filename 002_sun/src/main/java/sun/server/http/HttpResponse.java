/*
 * Holds a servlet response's status and headers and writes them lazily through HttpOutputStream,
 * whose write and print methods call writeHeaders before the first body byte. Headers live in a
 * reusable array of ResponseHeader entries, matched by name ignoring case; setting or unsetting a
 * name that is absent adds an entry. writeHeaders chooses the framing: with no Content-Length, a
 * keep-alive HTTP/1.1 connection gets chunked transfer, and otherwise keep-alive is switched off
 * on the handler. When simpleResponse is true, no status line or headers are sent.
 */
package sun.server.http;

import java.io.IOException;
import java.servlet.ServletOutputStream;
import java.servlet.http.HttpServletResponse;

public class HttpResponse implements HttpServletResponse {
    
    boolean simpleResponse;
    boolean http11;
    private int statusCode;
    private String statusMsg;
    private HttpOutputStream out;
    private int startTotalBytes;
    private int startEntityBytes;
    private ResponseHeader[] headers = new ResponseHeader[10];
    private int numHeaders;
    private HttpServerHandler handler;
    private boolean headersWritten = false;

    HttpResponse(HttpServerHandler handler, HttpOutputStream out) {
	this.handler = handler;
	this.out = out;
	headersWritten = false;
    }
    
    void reset() {
	numHeaders = 0;
	startTotalBytes = 0;
	startEntityBytes = 0;
	headersWritten = false;
    }
    
    public void setStatus(int statusCode, String msg) {
        this.statusCode = statusCode;
        this.statusMsg = msg;
    }
    
    /**
     * For example, setStatus(404) sets the message "Not Found"; codes not listed get "Unknown".
     */
    public void setStatus(int statusCode) {
        this.statusCode = statusCode;
        this.statusMsg = statusMsg(statusCode);
    }
    
    protected String statusMsg(int statusCode) {
	switch (statusCode) {
	  case 200:
	    return "OK";
	  case 201:
	    return "Created";
	  case 202:
	    return "Accepted";
	  case 204:
	    return "No Content";
	  case 301:
	    return "Moved Permanently";
	  case 302:
	    return "Moved Temporarily";
	  case 304:
	    return "Not Modified";
	  case 400:
	    return "Bad Request";
	  case 401:
	    return "Unauthorized";
	  case 403:
	    return "Forbidden";
	  case 404:
	    return "Not Found";
	  case 500:
	    return "Internal Server Error";
	  case 501:
	    return "Not Implemented";
	  case 502:
	    return "Bad Gateway";
	  case 503:
	    return "Service Unavailable";
	  default:
	    return "Unknown";
	}
    }
    
    public int getStatusCode() {
	return statusCode;
    }
    
    public void setContentLength(int len) {
	setIntHeader("Content-Length", len);
    }

    public void setContentType(String type) {
	setHeader("Content-Type", type);
    }
    
    public void setHeader(String name, String value) {
	findHeader(name).setValue(value);
    }

    public void setIntHeader(String name, int value) {
	findHeader(name).setIntValue(value);
    }

    public void setDateHeader(String name, long value) {
	findHeader(name).setDateValue(value);
    }

    public void unsetHeader(String name) {
	findHeader(name).unsetValue();
    }
    
    private ResponseHeader findHeader(String name) {
	for (int i = 0; i < numHeaders; i++) {
	    if (headers[i].name.equalsIgnoreCase(name))
		return headers[i]; 
	}
	if (numHeaders == headers.length) {
	    ResponseHeader[] h = new ResponseHeader[numHeaders * 2];
	    System.arraycopy(headers, 0, h, 0, numHeaders);
	    headers = h;
	}
	// Entries beyond numHeaders are left over from earlier responses and are reused.
	ResponseHeader h = headers[numHeaders];
	if (h == null)
	    headers[numHeaders] = h = new ResponseHeader(); 
	numHeaders++;
	h.name = name;
	return h;
    }

    public ServletOutputStream getOutputStream() {
	return out;
    }

    void writeHeaders() throws IOException {
	if (headersWritten)
	    return;
	// Set before writing because the stream's print calls back into writeHeaders, and the flag
	// makes that call return at once; after this point, setStatus or setHeader calls no longer
	// reach the client.
	headersWritten = true;
	if (!simpleResponse) {
	    boolean chunking = false;
	    // Only a header that is present and set counts; an unset entry does not.
	    if (!isSetHeader("Content-Length")) {
		if (handler.keepAlive && http11)
		    chunking = true;
		else
		    handler.keepAlive = false;
	    }
	    if (handler.keepAlive)
		setHeader("Connection", "Keep-Alive");
	    if (chunking)
		setHeader("Transfer-Encoding", "chunked");
	    writeStatusLine();
	    writeResponseHeaders();
	    // Started after the header bytes are buffered; startChunking flushes them unencoded before
	    // the body is encoded.
	    if (chunking)
		out.startChunking();
	}
    }

    private boolean isSetHeader(String name) {
	for (int i = 0; i < numHeaders; i++)
	    if (headers[i].name.equalsIgnoreCase(name))
		return headers[i].isSet(); 
	return false;
    }

    private void writeStatusLine() throws IOException {
	// a chunked body (kept alive, no length) needs HTTP/1.1
	out.print(handler.keepAlive && http11 && !isSetHeader("Content-Length") ? "HTTP/1.1 " : "HTTP/1.0 ");
	out.print(statusCode);
	out.write(' ');
	out.println(statusMsg);
    }

    private void writeResponseHeaders() throws IOException {
	for (int i = 0; i < numHeaders; i++)
	    if (headers[i].isSet())
		headers[i].write(out);
	// The empty line ends the header block, and everything written after it counts toward
	// getEntityBytes.
	out.println();
	startEntityBytes = out.size();
    }

    public void sendError(int code) throws IOException {
	// A configured error servlet renders the page with the status already set; without one, the
	// built-in HTML page is used.
	ErrorServlet err = handler.getServer().getErrorServlet();
	if (err != null) {
	    setStatus(code);
	    err.service(handler.req, this);
	}
	else
	    sendError(code, null);
    }

    public void sendError(int code, String msg) throws IOException {
	setStatus(code);
	setContentType("text/html");
	setDateHeader("Date", System.currentTimeMillis());
	setHeader("Server", handler.serverInfo);
	writeHeaders();
	sendSimpleError(msg);
    }
        
    /**
     * Example: code 404 gives the title "404 Not Found" in both TITLE and H1, and msg is inserted
     * into the HTML unchanged.
     */
    private void sendSimpleError(String msg) throws IOException {
	String title = statusCode + " " + statusMsg;
	out.print("<HEAD><TITLE>");
	out.print(title);
	out.println("</TITLE></HEAD>");
	out.print("<H1>");
	out.print(title);
	out.println("</H1><BODY>");
	if (msg != null) {
	    out.print(msg);
	    out.println("<P>");
	}
	out.println("</BODY>");
	out.flush();
    }
	
    public void sendRedirect(String location) throws IOException {
	// Discards the headers set so far and clears the written flag before building the 302.
	reset();
	setStatus(SC_MOVED_TEMPORARILY);
	setContentType("text/html");
	setDateHeader("Date", System.currentTimeMillis());
	setHeader("Server", handler.serverInfo);
	setHeader("Location", location);
	writeHeaders();
	out.println("<HEAD><TITLE>Document moved</TITLE></HEAD>");
	out.println("<BODY><H1>Document moved</H1>");
	out.print("This document has moved <A HREF=\"");
	out.print(location);
	out.println("\">here</A>.<P>");
	out.println("</BODY>");
    }
	
    int getTotalBytes() {
	return out.size() - startTotalBytes;
    }
    
    int getEntityBytes() {
	return out.size() - startEntityBytes;
    }
    
    
}

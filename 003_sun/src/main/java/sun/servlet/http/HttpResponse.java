package sun.servlet.http;

import java.io.IOException;
import java.servlet.ServletOutputStream;
import java.servlet.http.HttpServletResponse;
import java.util.Observable;
import java.util.Observer;

import sun.servlet.ServletConnection;

/**
 * An HTTP response written to a connection.  One response object
 * serves the requests of a connection one after another: init takes
 * the connection, next starts a new response, finish flushes it.  The
 * status line and the headers go out before the first byte of the
 * data, when the output stream tells its observer.
 */
public class HttpResponse implements HttpServletResponse, Observer {

    protected ServletConnection con;
    protected HttpOutputStream out;
    protected MimeHeaders headers = new MimeHeaders();

    private int status;
    private String statusMessage;
    private String protocol;
    private boolean keepAlive;
    private boolean headersWritten;
    private int entityStart;

    /**
     * Writes its responses to the connection.
     */
    public void init(ServletConnection con) throws IOException {
	this.con = con;
	out.init(con.getOutputStream());
	// This response observes the stream, so its status line and headers go out before the data.
	out.addObserver(this);
    }

    /**
     * Starts a new response: no protocol, so no status line and no
     * headers, until setProtocol is called.
     */
    public void next() throws IOException {
	reset();
	// With no protocol, update writes no status line or headers, as a request without a protocol
	// expects.
	protocol = null;
	keepAlive = false;
	headersWritten = false;
	entityStart = 0;
	out.next();
    }

    /**
     * Forgets the status and the headers set so far.
     */
    public void reset() {
	headers.clear();
	// Status 200 with its usual message.
	setStatus(SC_OK);
    }

    /**
     * Sends what is left of the response; one that doesn't keep the
     * connection alive closes its output, so that a stream it was
     * pointed at, such as a filter's, sees its end.
     */
    public void finish() throws IOException {
	out.flush();
	if (!keepAlive)
	    out.close();
    }

    /**
     * Sets the protocol of the status line, such as "HTTP/1.0".
     */
    public void setProtocol(String protocol) {
	this.protocol = protocol;
    }

    public void setKeepAlive(boolean keepAlive) {
	this.keepAlive = keepAlive;
    }

    /**
     * Returns true if the connection stays open for another request.
     */
    public boolean getKeepAlive() {
	return keepAlive;
    }

    public int getStatus() {
	return status;
    }

    public MimeHeaders getHeaders() {
	return headers;
    }

    /**
     * Returns the number of bytes written, status line and headers
     * included; those still held are sent first, so that all the bytes
     * counted have gone out.
     */
    public int getTotalBytes() {
	try {
	    // Flushing commits, so with nothing written yet the headers would go out early; the flush
	    // is skipped then.
	    if (out.getTotalBytes() != 0)
		out.flush();
	} catch (IOException e) {
	    // the bytes are lost with the connection
	}
	return out.getTotalBytes();
    }

    /**
     * Returns the number of bytes of data written.
     */
    public int getEntityBytes() {
	// 0 until the headers are out; with 150 header bytes and 1150 in all, 1000.
	return headersWritten ? out.getTotalBytes() - entityStart : 0;
    }

    public void setStatus(int sc) {
	setStatus(sc, null);
    }

    /**
     * Sets the status and the message of the status line; a null
     * message stands for the usual one of the status.
     */
    public void setStatus(int sc, String msg) {
	status = sc;
	statusMessage = msg;
    }

    public void setContentLength(int len) {
	headers.putIntHeader("Content-Length", len);
    }

    public void setContentType(String type) {
	headers.putHeader("Content-Type", type);
    }

    public void setHeader(String name, String value) {
	headers.putHeader(name, value);
    }

    public void setDateHeader(String name, long date) {
	headers.putDateHeader(name, date);
    }

    public ServletOutputStream getOutputStream() {
	return out;
    }

    public void sendError(int sc) throws IOException {
	sendError(sc, null);
    }

    /**
     * Sends a short HTML page naming the status, with msg if not null.
     */
    public void sendError(int sc, String msg) throws IOException {
	// The status and type must be set before the first println, which sends the headers.
	setStatus(sc);
	setContentType("text/html");
	// sendError(404) gives the title "404 Not Found".
	String title = sc + " " + statusMsg(sc);
	out.println("<HEAD><TITLE>" + title + "</TITLE></HEAD>");
	out.println("<BODY><H1>" + title + "</H1>");
	if (msg != null)
	    out.println(msg + "<P>");
	out.println("</BODY>");
	out.flush();
    }

    public void sendRedirect(String location) throws IOException {
	setStatus(SC_MOVED_TEMPORARILY);
	setContentType("text/html");
	setHeader("Location", location);
	out.println("<HEAD><TITLE>Document moved</TITLE></HEAD>");
	out.println("<BODY><H1>Document moved</H1>");
	out.println("This document has moved <A HREF=\"" + location + "\">here</A>.<P>");
	out.println("</BODY>");
    }

    /**
     * Called by the output stream before the data: writes the status
     * line and the headers.  Without a length the data ends with the
     * connection, so the connection is not kept alive.
     */
    public void update(Observable o, Object arg) {
	// Once per response; next clears headersWritten.
	if (headersWritten)
	    return;
	headersWritten = true;
	try {
	    if (protocol != null) {
		// Without a length the client finds the data's end only by the connection closing.
		if (headers.getHeader("Content-Length") == null)
		    keepAlive = false;
		// keepAlive, settled here, decides in finish whether the output is closed.
		if (keepAlive)
		    headers.putHeader("Connection", "Keep-Alive");
		// A line such as "HTTP/1.0 200 OK".
		out.print(protocol + " " + status + " " +
			  (statusMessage != null ? statusMessage : statusMsg(status)));
		out.println();
		headers.write(out);
		out.println();
	    }
	} catch (IOException e) {
	    // the same fault comes again with the data that follows
	}
	// Data bytes are counted from here.
	entityStart = out.getTotalBytes();
    }

    protected String statusMsg(int sc) {
	switch (sc) {
	case 200: return "OK";
	case 201: return "Created";
	case 202: return "Accepted";
	case 204: return "No Content";
	case 301: return "Moved Permanently";
	case 302: return "Moved Temporarily";
	case 304: return "Not Modified";
	case 400: return "Bad Request";
	case 401: return "Unauthorized";
	case 403: return "Forbidden";
	case 404: return "Not Found";
	case 500: return "Internal Server Error";
	case 501: return "Not Implemented";
	case 502: return "Bad Gateway";
	case 503: return "Service Unavailable";
	default: return "Unknown";
	}
    }
}

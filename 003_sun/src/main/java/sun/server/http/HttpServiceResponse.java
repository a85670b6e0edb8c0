package sun.server.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Observable;

import sun.servlet.http.HttpResponse;

/**
 * HTTP response used by the HTTP service.  Supports filter chains and
 * error servlets.
 */

public class HttpServiceResponse extends HttpResponse implements Cloneable {
    
    HttpServiceHandler handler;

    // For FilterChain
    FilterManager filterManager;
    
    /**
     * Construct an HttpResponse for sending a response back to the client.
     */
    public HttpServiceResponse(HttpServiceHandler hsth) {
	handler = hsth;
	// An HttpOutputStream is used so setRawOutputStream can point the same response at a new
	// socket.
	out = new HttpOutputStream();
    }
    
    void setFilterManager(FilterManager fm) {
	filterManager = fm;
    }
    
    /**
     * Return the raw outputstream.  Needs to be first casted into
     * HttpOutputStream
     */
    OutputStream getRawOutputStream() {
	return ((HttpOutputStream)out).getRawOutputStream();
    }
    
    /**
     * Takes a raw OutputStream and re-init HttpOutputStream with it.  This
     * allows re-use of HttpOutputStream across multiple sockets.
     */
    void setRawOutputStream(OutputStream newOut) throws IOException {
	out.init(newOut);
    }

    public void update(Observable o, Object arg) {
	if (filterManager != null) {
	    // When the filter manager sets up a chain, that chain handles the notification and the
	    // default handling is skipped.
	    if (!filterManager.setUpChain(handler.req, this,
					    headers.getHeader("Content-Type")))
		super.update(o, arg);
	} else {
	    super.update(o, arg);
	}
    }		
    
    /**
     * sendError.  Used by servlets to send error response.
     * If we have an ErrorServlet installed, pass control to it and let it 
     * handle the writeable portion.  This is available if you want to send
     * important data along with your error.
     * In the common case, the error servlet wants to receive all the 
     * requests for the given error code.  If you don't, then use 
     * sendError(int, String).
     * @param sc
     * @see #sendError(int, String)
     */
    public void sendError(int sc) throws IOException{
        ErrorServlet es = handler.getService().getErrorServlet();
        if (es != null) {
	    // The status is set before the error servlet runs, so the servlet can read it and write
	    // its own body.
	    setStatus(sc);
	    es.service(handler.req, this);
	} else {
	    // The cast picks the two-argument overload; calling sendError(sc) here would recurse.
	    sendError(sc, (String)null);
	}
    }

    /**
     * Returns the handler associated with this response
     */
    HttpServiceHandler getHandler() {
        return handler;
    }

    public Object clone() {
	try {
	    // A shallow copy that shares the handler, filter manager and streams.
	    return super.clone();
	} catch (Exception e) {	// should never happen
	    return null;
	}
    }
}

package sun.server.http;

import java.servlet.Servlet;
import java.servlet.ServletContext;
import java.util.Enumeration;

/**
 * The context of the running servlets.
 * Attributes are not supported; getAttribute always returns null.
 */
class HttpServletContext implements ServletContext {
    
    private HttpService service;
    private HttpServiceParameters params;

    HttpServletContext(HttpService s) {
	service = s;
	// The service must already hold HttpServiceParameters, or this cast fails.
	params = ((HttpServiceParameters)service.getServiceParameters());
    }
    
    public Object getAttribute(String name) {
        return null;
    }

    public Servlet getServlet(String name) {
	try { 
	    // Any failure to find or load the servlet becomes null for the caller.
	    return service.getServletInfo().getServlet(name);
	} catch (Exception ex) { 
	    return null;
	}
    }
    
    public Enumeration getServlets() {
	return service.getServletInfo().getLoadedServlets();
    }
    
    /**
     * Write the message into the servlet log file.
     */
    public void log(String msg) {
	service.eventLog.write(msg);
    }
    
    /**
     * Get the name and version of the web server under which servlet
     * is running.
     */
    public String getServerInfo() {
	// The version comes from the service parameters at the time of each call.
	return "JavaWebServer/" + params.getVersion();
    }
    
    /**
     * Get a real path for a user-supplied filename, resolved against
     * the service root.
     */
    public String getRealPath(String file) {
        // Paths are resolved against the service root, not a virtual host's doc root.
        return service.getRealPath(file, service.getServiceRoot());
    }
    
    /**
     * Get mime type of a filename.
     */
    public String getMimeType(String file) {
        return service.getMimeType(file);
    }

    /**
     * Returns the service for this context
     */
     HttpService getService() {
         return service;
     } 

    /**
     * Returns the service parameters for this context
     */
     HttpServiceParameters getServiceParameters() {
         return params;
     }

}

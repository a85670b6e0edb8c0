package sun.server.http;

import java.io.IOException;
import java.servlet.Servlet;
import java.util.Properties;

import sun.server.ServletInfo;
import sun.server.log.TraceLog;

/**
 * An object for managing servlet information.  This sub-class handles
 * context, logging, and servlet-specific loading and life-cycle.
 */
class HttpServletInfo extends ServletInfo {
    // The event and error logs.
    private TraceLog eventLog;
    private TraceLog errorLog;

    /** 
     * Allocate servlet information and context.
     */
    HttpServletInfo(HttpService service) throws IOException, Exception {
	super(service);
	// The HTTP context replaces the superclass context before any servlet is loaded, so
	// loadServlet hands it to every servlet.
	super.servletContext = new HttpServletContext(service);
	this.eventLog = service.eventLog;
	this.errorLog = service.errorLog;
    }

    /**
     * Log an error with this service's error log.
     */
    protected void logError(Exception ex) {
	errorLog.write(ex);
	// Flushed after each write so entries reach the log even if the server stops without warning.
	errorLog.flush();
    }
    
    /**
     * Log an event with this service's event log.
     */
    protected void logEvent(int level, String msg) {
	eventLog.write(level, msg);
	eventLog.flush();
    }
    
    /**  
     * Load a servlet and initialize it with its servlet config.
     */
    protected Servlet loadServlet(String name, String className, 
			String codebase, Properties initArgs) throws Exception {
	Servlet servlet = super.loadServlet(name, className, codebase, initArgs);
	// init runs before the servlet is returned, so callers only ever get initialized servlets; an
	// exception from init reaches the caller.
	servlet.init(new HttpServletConfig(servletContext, initArgs));
	return servlet;
    }

    /**
     * Save information
     */
    protected void save() {
	super.save();
    }

}

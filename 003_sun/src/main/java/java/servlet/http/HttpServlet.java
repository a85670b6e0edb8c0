package java.servlet.http;

import java.io.IOException;
import java.servlet.Servlet;
import java.servlet.ServletConfig;
import java.servlet.ServletContext;
import java.servlet.ServletException;
import java.servlet.ServletRequest;
import java.servlet.ServletResponse;
import java.util.Enumeration;

/**
 * The base of servlets that answer HTTP requests.  A subclass
 * implements service(HttpServletRequest, HttpServletResponse).
 */
public abstract class HttpServlet implements Servlet, ServletConfig {

    /**
     * Null until init, so the ServletConfig methods below throw NullPointerException before it.
     */
    private ServletConfig config;

    protected HttpServlet() { }

    /**
     * Keeps the configuration; subclasses that override this call
     * super.init(config) first.
     */
    public void init(ServletConfig config) throws ServletException {
	// A subclass whose init skips super.init leaves config null.
	this.config = config;
    }

    public ServletConfig getServletConfig() {
	return config;
    }

    public ServletContext getServletContext() {
	return config.getServletContext();
    }

    public String getInitParameter(String name) {
	return config.getInitParameter(name);
    }

    public Enumeration getInitParameterNames() {
	return config.getInitParameterNames();
    }

    /**
     * Writes the servlet's class name and the message to the servlet log.
     */
    public void log(String msg) {
	// getClass gives the subclass, so each servlet's log lines carry its own name.
	getServletContext().log(getClass().getName() + ": " + msg);
    }

    public String getServletInfo() {
	return null;
    }

    public void destroy() { }

    /**
     * Hands an HTTP request on to service(HttpServletRequest,
     * HttpServletResponse).
     */
    public void service(ServletRequest req, ServletResponse res)
	throws ServletException, IOException
    {
	// A request or response that isn't HTTP fails here with a ClassCastException.
	service((HttpServletRequest)req, (HttpServletResponse)res);
    }

    /**
     * Services an HTTP request.
     */
    public abstract void service(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException;
}

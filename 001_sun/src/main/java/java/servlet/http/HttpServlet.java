package java.servlet.http;

import java.io.IOException;
import java.servlet.Servlet;
import java.servlet.ServletContext;
import java.servlet.ServletException;
import java.servlet.ServletRequest;
import java.servlet.ServletResponse;
import java.servlet.ServletStub;

/**
 * Base of the HTTP servlets: keeps the stub given at init and hands each
 * request to <code>service(HttpServletRequest, HttpServletResponse)</code>,
 * which the subclass writes.
 */
public abstract class HttpServlet implements Servlet {

    private ServletStub stub;

    public void init(ServletStub stub) throws ServletException {
	// A subclass that overrides init must call super.init, or the context, init parameters and log
	// all fail on a null stub.
	this.stub = stub;
    }

    public ServletContext getServletContext() {
	return stub.getServletContext();
    }

    public String getInitParameter(String name) {
	return stub.getInitParameter(name);
    }

    /**
     * Writes a message to the server's log under this servlet.
     */
    public void log(String msg) {
	getServletContext().log(this, msg);
    }

    public void service(ServletRequest req, ServletResponse res)
	throws ServletException, IOException {
	// The casts throw ClassCastException unless the server passes HTTP request and response
	// objects.
	service((HttpServletRequest)req, (HttpServletResponse)res);
    }

    /**
     * Answers one HTTP request, whatever its method.
     */
    public abstract void service(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException;

    public void destroy() {
    }

    public String getServletInfo() {
	// No description by default; a subclass overrides this to give one.
	return null;
    }
}

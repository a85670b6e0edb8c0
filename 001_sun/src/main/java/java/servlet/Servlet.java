package java.servlet;

import java.io.IOException;

/**
 * A servlet: a small program the server loads, initializes with its stub,
 * hands requests to and finally destroys.
 */
public interface Servlet {

    /**
     * Initializes the servlet; the stub gives its context and init parameters.
     */
    public void init(ServletStub stub) throws ServletException;

    /**
     * Answers one request.
     */
    public void service(ServletRequest req, ServletResponse res)
	throws ServletException, IOException;

    /**
     * Called once when the servlet is unloaded.
     */
    public void destroy();

    /**
     * Returns a one-line description of the servlet.
     */
    public String getServletInfo();
}

package java.servlet;

import java.io.IOException;

/**
 * A servlet: a small program run inside a server.  The server calls
 * init once, then service for each request, then destroy when the
 * servlet is removed.
 */
public interface Servlet {

    /**
     * Initializes the servlet with its configuration.
     */
    public void init(ServletConfig config) throws ServletException;

    /**
     * Returns the configuration given to init.
     */
    public ServletConfig getServletConfig();

    /**
     * Services a single request.
     */
    public void service(ServletRequest req, ServletResponse res)
	throws ServletException, IOException;

    /**
     * Returns a short description of the servlet.
     */
    public String getServletInfo();

    /**
     * Called once when the servlet is removed from the server.
     */
    public void destroy();
}

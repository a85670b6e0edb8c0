package java.servlet;

import java.util.Enumeration;

/**
 * The servlet's view of the server it runs in.
 */
public interface ServletContext {

    /**
     * Returns the named loaded servlet, or null.
     */
    public Servlet getServlet(String name) throws ServletException;

    /**
     * Returns the loaded servlets.
     */
    public Enumeration getServlets();

    /**
     * Writes a message to the servlet log.
     */
    public void log(String msg);

    /**
     * Translates a virtual path into a real file name.
     */
    public String getRealPath(String path);

    /**
     * Returns the MIME type of the file, or null.
     */
    public String getMimeType(String file);

    /**
     * Returns the name and version of the server.
     */
    public String getServerInfo();

    /**
     * Returns the named attribute of the server, or null.
     */
    public Object getAttribute(String name);
}

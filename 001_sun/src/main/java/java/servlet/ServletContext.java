package java.servlet;

/**
 * The servlet's view of the server it runs in.
 */
public interface ServletContext {

    /**
     * Returns the name and version of the server.
     */
    public String getServerInfo();

    /**
     * Writes a message from the servlet to the server's log.
     */
    public void log(Servlet servlet, String message);
}

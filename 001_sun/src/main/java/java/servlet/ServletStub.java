package java.servlet;

/**
 * What the server gives one servlet: its context and its init parameters.
 */
public interface ServletStub {

    /**
     * The context this servlet logs to and asks the server's name from.
     */
    public ServletContext getServletContext();

    /**
     * Returns the init parameter of that name, or null.
     */
    public String getInitParameter(String name);
}

package java.servlet;

import java.util.Enumeration;

/**
 * The configuration a server gives a servlet when it initializes it.
 */
public interface ServletConfig {

    /**
     * Returns the context the servlet runs in.
     */
    public ServletContext getServletContext();

    /**
     * Returns the value of the named init parameter, or null.
     */
    public String getInitParameter(String name);

    /**
     * Returns the names of the init parameters.
     */
    public Enumeration getInitParameterNames();
}

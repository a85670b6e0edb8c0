package java.servlet.http;

import java.servlet.ServletRequest;
import java.util.Enumeration;

/**
 * An HTTP request made to a servlet.
 */
public interface HttpServletRequest extends ServletRequest {

    /**
     * Returns the method of the request, such as GET or POST.
     */
    public String getMethod();

    /**
     * Returns the URI of the request, as sent by the client.
     */
    public String getRequestURI();

    /**
     * Returns the part of the URI that selected the servlet.
     */
    public String getServletPath();

    /**
     * Returns the part of the path after the servlet path, or null.
     */
    public String getPathInfo();

    /**
     * Returns the path info translated into a real file name, or null.
     */
    public String getPathTranslated();

    /**
     * Returns the query string of the URI, or null.
     */
    public String getQueryString();

    /**
     * Returns the name of the authenticated user, or null.
     */
    public String getRemoteUser();

    /**
     * Returns the authentication scheme of the request, or null.
     */
    public String getAuthType();

    /**
     * Returns the value of the named header, or null.
     */
    public String getHeader(String name);

    /**
     * Returns the names of the headers.
     */
    public Enumeration getHeaderNames();
}

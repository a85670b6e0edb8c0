package java.servlet.http;

import java.servlet.ServletRequest;

/**
 * An HTTP request as a servlet sees it.
 */
public interface HttpServletRequest extends ServletRequest {

    /**
     * The HTTP method, as GET or POST; service gets every method, so the servlet checks this
     * itself.
     */
    public String getMethod();

    /**
     * The whole URI as requested; getRequestPath gives it without the query string.
     */
    public String getRequestURI();

    /**
     * Returns the path of the request URI, without the query string.
     */
    public String getRequestPath();

    /**
     * Returns the path after the servlet's own, or null.
     */
    public String getPathInfo();

    /**
     * Returns the path info as a file system path, or null.
     */
    public String getPathTranslated();

    /**
     * Returns the query string after '?', or null.
     */
    public String getQueryString();

    /**
     * Returns the value of a query string parameter, or null.
     */
    public String getParameter(String name);

    /**
     * Returns the value of the named header, or null.
     */
    public String getHeader(String name);

    /**
     * Returns the value of the i-th header, or null.
     */
    public String getHeader(int i);

    /**
     * Returns the name of the i-th header, or null.
     */
    public String getHeaderName(int i);

    public String getAuthType();

    public String getRemoteUser();
}

package java.servlet.http;

import java.io.IOException;
import java.servlet.ServletResponse;

/**
 * A servlet's response to an HTTP request.
 */
public interface HttpServletResponse extends ServletResponse {

    /**
     * The HTTP status codes, for setStatus and sendError.
     */
    public static final int SC_OK = 200;
    /**
     * 204 and 304 responses carry no body.
     */
    public static final int SC_NO_CONTENT = 204;
    public static final int SC_MOVED_TEMPORARILY = 302;
    /**
     * 304 tells the client its cached copy is still current.
     */
    public static final int SC_NOT_MODIFIED = 304;
    public static final int SC_BAD_REQUEST = 400;
    /**
     * 401 asks for credentials; 403 refuses whatever the credentials.
     */
    public static final int SC_UNAUTHORIZED = 401;
    public static final int SC_FORBIDDEN = 403;
    public static final int SC_NOT_FOUND = 404;
    public static final int SC_INTERNAL_SERVER_ERROR = 500;
    public static final int SC_SERVICE_UNAVAILABLE = 503;

    /**
     * Sets the status code of the response.
     */
    public void setStatus(int sc);

    /**
     * Sets the status code of the response and its message.
     */
    public void setStatus(int sc, String msg);

    /**
     * Sets the named header to a string value.
     */
    public void setHeader(String name, String value);

    /**
     * Sets the named header to a date, given in milliseconds.
     */
    public void setDateHeader(String name, long date);

    /**
     * Sends an error response with the status code.
     */
    public void sendError(int sc) throws IOException;

    /**
     * Sends an error response with the status code and a message.
     */
    public void sendError(int sc, String msg) throws IOException;

    /**
     * Sends a redirect to the location.
     */
    public void sendRedirect(String location) throws IOException;
}

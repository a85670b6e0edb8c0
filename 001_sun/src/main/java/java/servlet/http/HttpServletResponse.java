/*
 * Adds the HTTP parts of a reply to the generic response: the status with an optional message,
 * named headers (a date among them) and the error and redirect replies.
 */
package java.servlet.http;

import java.io.IOException;
import java.servlet.ServletResponse;

/**
 * An HTTP response as a servlet writes it.
 */
public interface HttpServletResponse extends ServletResponse {

    /**
     * Standard HTTP status codes, for setStatus and sendError.
     */
    public static final int SC_OK = 200;
    public static final int SC_NO_CONTENT = 204;
    public static final int SC_MOVED_TEMPORARILY = 302;
    public static final int SC_BAD_REQUEST = 400;
    public static final int SC_FORBIDDEN = 403;
    public static final int SC_NOT_FOUND = 404;
    public static final int SC_BAD_GATEWAY = 502;

    public void setStatus(int code);

    public void setStatus(int code, String msg);

    public void setHeader(String name, String value);

    public void setDateHeader(String name, long date);

    /**
     * Sends an error page for the status code.
     */
    public void sendError(int code) throws IOException;

    public void sendError(int code, String msg) throws IOException;

    public void sendRedirect(String location) throws IOException;
}

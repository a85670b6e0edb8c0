package java.servlet;

import java.io.IOException;
import java.util.Enumeration;

/**
 * A request made to a servlet.
 */
public interface ServletRequest {

    /**
     * Returns the length of the request data, or -1 if not known.
     */
    public int getContentLength();

    /**
     * Returns the MIME type of the request data, or null.
     */
    public String getContentType();

    /**
     * Returns the protocol and version of the request.
     */
    public String getProtocol();

    /**
     * Returns the host name the request was sent to.
     */
    public String getServerName();

    /**
     * Returns the port the request was received on.
     */
    public int getServerPort();

    /**
     * Returns the name of the client host.
     */
    public String getRemoteHost();

    /**
     * Returns the IP address of the client.
     */
    public String getRemoteAddr();

    /**
     * Returns the stream of the request data.
     */
    public ServletInputStream getInputStream() throws IOException;

    /**
     * Returns the value of the named parameter, or null.
     */
    public String getParameter(String name);

    /**
     * Returns the names of the parameters.
     */
    public Enumeration getParameterNames();
}

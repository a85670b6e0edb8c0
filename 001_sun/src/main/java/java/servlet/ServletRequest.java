package java.servlet;

/**
 * A request as a servlet sees it.
 */
public interface ServletRequest {

    /**
     * Returns the length of the request data, or -1 if unknown.
     */
    public int getContentLength();

    public String getContentType();

    public String getProtocol();

    public String getServerName();

    public int getServerPort();

    public String getRemoteHost();

    public String getRemoteAddr();

    /**
     * Returns the stream the request data is read from.
     */
    public ServletInputStream getInputStream();
}

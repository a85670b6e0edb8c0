package java.servlet;

/**
 * A response as a servlet writes it.
 */
public interface ServletResponse {

    public void setContentLength(int len);

    public void setContentType(String type);

    /**
     * Returns the stream the response data is written to.
     */
    public ServletOutputStream getOutputStream();
}

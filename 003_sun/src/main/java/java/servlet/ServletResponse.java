package java.servlet;

import java.io.IOException;

/**
 * A servlet's response to a request.
 */
public interface ServletResponse {

    /**
     * Sets the length of the response data.
     */
    public void setContentLength(int len);

    /**
     * Sets the MIME type of the response data.
     */
    public void setContentType(String type);

    /**
     * Returns the stream for writing the response data.
     */
    public ServletOutputStream getOutputStream() throws IOException;
}

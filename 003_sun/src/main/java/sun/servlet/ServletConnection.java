package sun.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The connection a request arrives on and its response leaves by, as
 * seen by the request and the response.
 */
public interface ServletConnection {

    /**
     * Returns the host name of the server.
     */
    public String getServerName();

    /**
     * Returns the port of the server.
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
     * Translates a virtual path into a real file name.
     */
    public String getRealPath(String path);

    /**
     * Returns the stream the requests are read from.
     */
    public InputStream getInputStream() throws IOException;

    /**
     * Returns the stream the responses are written to.
     */
    public OutputStream getOutputStream() throws IOException;
}

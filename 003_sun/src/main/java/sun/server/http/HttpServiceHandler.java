package sun.server.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.StringTokenizer;

import sun.server.ServiceHandler;
import sun.server.log.TraceLog;
import sun.servlet.ServletConnection;
import sun.servlet.http.InvalidRequestException;
import sun.servlet.http.MessageBytes;

/**
 * Serves one connection at a time, reusing a single request and response pair for each keep-alive
 * request on it.
 */
class HttpServiceHandler extends ServiceHandler implements ServletConnection {

    HttpService service;
    HttpServiceParameters params;

    InetAddress client;
    String serverInfo;
    String docRoot;
    final HttpServiceRequest req = new HttpServiceRequest();

    private final HttpServiceResponse res = new HttpServiceResponse(this);

    private int numRequests;
    private int keepAliveCount;

    private TraceLog eventLog;
    private HttpLog  accessLog;
    private HttpLog  agentLog;
    private HttpLog  refererLog;
    private TraceLog errorLog;

    // The filter manager.
    FilterManager filterManager;
    Thread filterThread;

    private Socket socket;

    public HttpServiceHandler(HttpService service, FilterManager filterManager) {
        super(service);
        this.service       = service;
        this.params        = (HttpServiceParameters)service.getServiceParameters();
        this.serverInfo    = "JavaWebServer/" + params.getVersion();
        this.accessLog     = service.accessLog;
        this.agentLog      = service.agentLog;
        this.refererLog    = service.refererLog;
        this.errorLog      = service.errorLog;
        this.eventLog      = service.eventLog;

        this.filterManager = filterManager;
        if (filterManager != null) {
          res.setFilterManager(filterManager);
        }
    }

    protected void handleConnection(Socket socket) {
        try {
            this.socket = socket;
            client = socket.getInetAddress();
            keepAliveCount = params.getKeepAliveCount();
            // The keep-alive timeout is set in seconds, and the socket timeout takes milliseconds,
            // hence the factor of 1000.
            socket.setSoTimeout(params.getKeepAliveTimeout() * 1000);
            numRequests = 0;
            docRoot = service.getServiceRoot();
            req.init(this);
            res.init(this);
            // Requests are handled one after another on the socket until one of them ends
            // keep-alive.
            while(handleRequest(req, res))
                ;

            // Wait for a filter thread to finish before closing the socket
            if (filterThread != null ) {
              try {
                // The socket must stay open until the filter thread is done writing, so the join
                // comes before the close in finally.
                filterThread.join();
              }
              catch (Exception e1) {
              }
              filterThread = null;
            }

        } catch (IOException e) {
            errorLog.write("IOException when handling request");
            errorLog.write(e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    public boolean handleRequest(HttpServiceRequest req,
                                 HttpServiceResponse res)
            throws IOException
    {
        // The response is reset before reading, so an error reply while reading the header uses a
        // clean response.
        res.next();

        // service the protocol
        try {
            if (!req.next())
                return false;
        } catch (InvalidRequestException e) {
            errorLog.write("Invalid request from " + client);
            errorLog.flush();
            res.sendError(res.SC_BAD_REQUEST);
            return false;
        } catch (InterruptedIOException e) {
            // Nothing was read at all, this might be a clean non block close
            if (req.getTotalBytes() == 0)
                return false;
            throw e;
        } catch (IOException e) {
            errorLog.write("IOException when reading header");
            errorLog.write(e);
            errorLog.flush();
            res.sendError(res.SC_INTERNAL_SERVER_ERROR);
            return false;
        }

        // If a full request, add protocol and server headers.
        if (req.isFullRequest()) {
            // Only requests that carry a protocol version get a status line and headers; simple
            // requests get the body only.
            res.setProtocol("HTTP/1.0");
            res.setHeader("Server", serverInfo);
        }

        RulesOutput info;
        String uri = req.getRequestPath().toString();

        // Check if the server is a proxy server and the request proxy.
        if (params.getEnableProxy() && req.isProxyRequest()) {
            proxyRequestParse(uri);
            if (uri.startsWith("http"))
                info = new RulesOutput("http://", uri, "proxy");
            else if (uri.startsWith("ftp"))
                info = new RulesOutput("ftp://", uri, "ftpproxy");
            else {
                res.sendError(res.SC_BAD_REQUEST);
                return false;
            }
        }

        else {

            info = service.applyRules(uri);

            if(info == null) {
                res.sendError(res.SC_BAD_REQUEST);
                return false;
            }
        }

        // Check for * path, and if so, append the rest of the path to rest
        String servletName = (String)info.target;
        String path = info.path;
        String rest = info.rest;
        // A path starting with '*' marks a suffix match. Its remainder is added to rest and the
        // servlet path becomes "/", so everything goes into the path info.
        if (path.charAt(0) == '*') {
            rest += path.substring(1);
            path = "/";
        }

        // docRoot is reset on every request so a virtual host chosen for one request does not
        // carry over to the next.
        docRoot = params.getDocRoot(null);
        if (params.vhostHint && params.getEnableVirtualHosts())
            setDocRoot(req.getHeader("Host"), servletName, rest);

        // Set the servlet path and path info
        if (path.equals("/"))
            req.setPathInfo("/" + rest);
        else {
            req.setServletPath(path);
            req.setPathInfo(rest.length() > 0 ? rest : null);
        }

        if (service.inShutdown())
            res.sendError(res.SC_SERVICE_UNAVAILABLE);

        else {
            // Check authorization
            HttpSecurity sec;
            if ((sec = service.getHttpSecurity()) == null ||
        sec.checkAccess(servletName.toString(), req, res)) {

                // Handle persistent connections
                res.setKeepAlive(req.getKeepAlive() &&
                                     ++numRequests < keepAliveCount);

                try {
                    // Service the request
                    service.getServletInfo()
                           .getAndLoadServlet(servletName)
                           .service(req, res);

                    // Make sure the request is complete
                    req.finish();
                    res.finish();
                    service.performanceInfo.update(req);

                    // Catch generic exceptions
                } catch (Exception e) {

                    // The request's data may be left unread: end the connection with this response
                    res.setKeepAlive(false);

                    // If there wasn't already an HTTP error, send error
                    if (res.getTotalBytes() == 0) {
                        res.sendError(res.SC_INTERNAL_SERVER_ERROR,
                                "The servlet invoked by the requested URL " +
                                uri + " raised an exception.");
                    }

                    // Low severity for "Broken Pipe" exceptions, otherwise severe
                    int severity;
                    // Severity: 3 for a "Broken Pipe" socket error, 2 for other socket errors, 1
                    // for everything else.
                    if(e instanceof SocketException) {
                        if("Broken Pipe".equals(e.getMessage())) {
                            severity = 3;
                        } else {
                            severity = 2;
                        }
                    } else {
                        severity = 1;
                    }

                    // Write to the error log.
                    errorLog.write(severity, "Exception in servlet " + servletName);
                    errorLog.write(severity, e);
                    errorLog.flush();

                    // End the response cut short, so that a filter fed by it sees the end
                    res.finish();
                }
            }
        }

        // Logging runs for every request that gets this far, including refused, unauthorized and
        // shutdown responses.
        accessLog.write(req, res);
        agentLog.write(req, res);
        refererLog.write(req, res);

        // Termination
        return res.getKeepAlive();
    }

    HttpService getService() {
        return service;
    }

    Object getTransportSecurityData() {
        return socket;
    }

    private void proxyRequestParse(String uri) {

        MessageBytes protocolMB = new MessageBytes();
        MessageBytes hostMB     = new MessageBytes();
        MessageBytes urlMB      = new MessageBytes();
        MessageBytes portMB     = new MessageBytes();

        byte[] bytes = new byte[uri.length()];
        uri.getBytes(0, uri.length(), bytes, 0);

        int protoSlash = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '/' && i != 0 && bytes[i-1] == ':') {
                protocolMB.setBytes(bytes, 0, i-1);
                protoSlash = i;
                break;
            }
        }

        int slash = protoSlash;
        // The host runs from after the slashes up to the next ':' or '/'.
        while (slash < bytes.length && bytes[slash] == '/')
            slash++;
        int slashcolon = slash;
        while (slashcolon < bytes.length &&
                bytes[slashcolon] != ':' && bytes[slashcolon] != '/')
            slashcolon++;
        hostMB.setBytes(bytes, slash, slashcolon-slash);

        if (isLocal(hostMB.toString())) {
            String portNum;
            // Get the port number
            if (slashcolon < bytes.length && bytes[slashcolon] == ':') {
                slash = slashcolon;
                while (slash < bytes.length && bytes[slash] != '/')
                    slash++;
                // :80/ = 4
                portMB.setBytes(bytes, slashcolon+1, slash-slashcolon-1);
                portNum = portMB.toString();
            }
            else
                portNum = "80";

            // Is the port this server's or is it someone else's proxy?
            int masqPort = params.getPort();
            int slashloc;
            if (portNum.equals(new Integer(masqPort).toString())) {
                slashloc = slash;
            }
        }
    }


    // Check if the host string passed in, "hoststr", is an address for this
    // server.
    private boolean isLocal(String hoststr) {
        if ((service.getProxyProperties().matchLocalHost(hoststr)) != null)
            return true;
        else
            return false;
    }

    // Records a filter thread that is joined when the connection ends.
    void setFilterThread(Thread filterThread) {
      this.filterThread = filterThread;
    }

    private void setDocRoot(String host, String servletName, String rest) {
        // Exit if no host header
        if (host == null)
            return;

        // Exit if servlet name is not file or cgi-bin
        if (!servletName.equals("file") && !servletName.equals("cgi-bin"))
            return;

        // Exit if path starts with admin or applet
        if (rest.startsWith("admin") || rest.startsWith("applet"))
            return;

        // Strip off anything after a ':' or '.'
        StringTokenizer st = new StringTokenizer(host, ":.");
        // Exit if nothing is left of the host
        if (!st.hasMoreTokens())
            return;
        host = st.nextToken();

        String newDocRoot = params.getDocRoot(host);
        if (newDocRoot != null)
            docRoot = newDocRoot;
    }

    public String getServerName() {
        return params.getHost();
    }

    public int getServerPort() {
        return params.getPort();
    }

    public String getRemoteHost() {
        return client.getHostName();
    }

    public String getRemoteAddr() {
        return client.getHostAddress();
    }

    public String getRealPath(String filename) {
        return service.getRealPath(filename, docRoot);
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

}

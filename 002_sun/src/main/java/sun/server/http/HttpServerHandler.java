package sun.server.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.servlet.http.HttpServletResponse;
import java.util.StringTokenizer;

import sun.server.ServerHandler;
import sun.server.util.TraceLog;

/**
 * This class handles individual HTTP requests.
 */
public class HttpServerHandler extends ServerHandler {
    HttpServer server;
    HttpServerParameters params;
    InetAddress client;
    String serverInfo;
    boolean keepAlive;
    String docRoot;
    private final HttpInputStream in = new HttpInputStream();
    private final HttpOutputStream out = new HttpOutputStream();
    final HttpRequest req = new HttpRequest(this, in);
    private final HttpResponse res = new HttpResponse(this, out);
    private int numRequests;
    private int keepAliveCount;
    private TraceLog eventLog;
    private CommonLog accessLog;
    private TraceLog errorLog;

    /**
     * Construct a handler.
     * The parent server is passed in for future reference.
     * @param server the parent server instance
     */
    public HttpServerHandler(HttpServer server) {
	super(server);
	this.server = server;
	this.params = (HttpServerParameters) server.getServerParameters();
	this.serverInfo = params.getName() + "/" + params.getVersion();
	this.accessLog = server.accessLog;
	this.errorLog = server.errorLog;
	this.eventLog = server.eventLog;
	out.res = res;
    }


    /**
     * Handle a socket from the driver.
     *
     * Requests are read in a loop until the input ends or the
     * connection is no longer kept alive. The number of requests
     * seen by the handler is counted against the keep-alive count.
     */
    protected void handleConnection(Socket s) {
	try {
	    client = s.getInetAddress();
	    keepAliveCount = params.getKeepAliveCount();
	    // The keep-alive timeout is configured in seconds and passed to the stream in
	    // milliseconds.
	    in.reset(s.getInputStream(), params.getKeepAliveTimeout() * 1000);
	    out.reset(s.getOutputStream());
	    // Per-connection state is reset because one handler is reused for many sockets.
	    numRequests = 0;
	    keepAlive = false;
	    // The loop stops at end of input or after any request that did not set keepAlive.
	    while (!in.eof()) {
		handleRequest();
		if (!keepAlive) {
		    break;
		}
	    }
	} catch (IOException e) {
	    server.error("HttpServerHandler.handleConnection()", e);
	} finally {
	    try { s.close(); } catch (IOException e) { }
	}
    }

    /**
     * Handle an HTTP request. Read incoming headers, apply rules,
     * enforce access control, handle keep-alive, invoke the
     * servlet, and write the outgoing headers. The output stream is
     * then flushed and the request is written to the access log.
     */
    public void handleRequest() throws IOException {
	req.reset();
	res.reset();
	keepAlive = false;	// set again below only for a request that may keep the connection
	// This value is replaced by setDocRoot() once rules have been applied.
	docRoot = server.serverRoot;

	// read incoming headers
	try {
	    req.readHeaders();
	} catch (InvalidRequestException e) {
	    errorLog.write("Invalid request from " + client);
	    res.sendError(HttpServletResponse.SC_BAD_REQUEST);
	    return;
	} catch (IOException e) {
	    server.error("HttpServerHandler.handleRequest()", e);
	    res.sendError(500);
	    return;
	}

	// check for chunked input
	String encoding = req.getHeader("Transfer-Encoding");
	// Only an exact "chunked" value switches the input to chunked decoding.
	if ("chunked".equals(encoding)) {
	    in.startChunking();
	}

	// initialize the response object from the request object
	res.simpleResponse = req.isSimpleRequest();
	String protocol = req.getProtocol();
	// Any protocol other than HTTP/0.9 or HTTP/1.0 is handled as HTTP/1.1.
	res.http11 = !"HTTP/0.9".equals(protocol) && !"HTTP/1.0".equals(protocol);
	res.setStatus(HttpServletResponse.SC_OK);

	// set date header
	res.setDateHeader("Date", System.currentTimeMillis());

	// set the server header
	res.setHeader("Server", serverInfo);

	// apply rules
	RulesOutput rules;
	// An absolute URL in the request line marks a proxy request, but it is only proxied when
	// proxying is enabled.
	boolean proxyRequest = req.requestPath.indexOf("://") != -1;
	if (params.getEnableProxy() && proxyRequest) {
	    // This may reduce the path to a local one, which is why the scheme is tested again after
	    // it.
	    proxyRequestParse(req.requestPath);
	    if (req.requestPath.startsWith("http")) {
		rules = new RulesOutput("http://", req.requestPath, "proxy");
	    } else if (req.requestPath.startsWith("ftp")) {
		rules = new RulesOutput("ftp://", req.requestPath, "ftpproxy");
	    } else if (!req.requestPath.startsWith("/")
		       || (rules = server.applyRules(req.requestPath)) == null) {
		/*The Url is not HTTP nor FTP, nor reduced to a local path */
		res.sendError(HttpServletResponse.SC_BAD_REQUEST);
		return;
	    }
	} else {
	    rules = server.applyRules(req.requestPath);
	    if (rules == null) {
		res.sendError(HttpServletResponse.SC_BAD_REQUEST);
		return;
	    }
	}
	String realm = (String) rules.target;
	String servletPath = rules.path;
	String pathInfo = rules.rest;
	setDocRoot(req.getHost(), realm, pathInfo);
	// For the root servlet path the whole rest becomes path info with a leading '/'.
	if (servletPath.equals("/")) {
	    req.servletPath = null;
	    req.pathInfo = new StringBuffer().append("/").append(pathInfo).toString();
	} else {
	    req.servletPath = servletPath;
	    req.pathInfo = (pathInfo.length() > 0) ? pathInfo : null;
	}

	// handle special case - shutdown mode
	if (server.inShutdown()) {
	    res.sendError(503);
	    // fall through and finish off request
	} else {
	    // handle rules and incoming ACLs
	    if (!server.aclInfo.checkAccess(realm, req, res)) {
		// fall through and finish off request
	    } else {
		// service keep-alive
		if (++numRequests < keepAliveCount) {
		    keepAlive = req.keepAlive();
		}

		try {
		    // invoke the servlet
		    server.servletInfo.getAndLoadServlet(realm).service(req, res);
		    res.writeHeaders();
                    server.performanceInfo.update(req);
		} catch (Exception e) {
		    // ensure some error status is transmitted to client
		    if (res.getTotalBytes() == 0) {
			res.sendError(500,
			    "The servlet invoked by the requested URL " +
			    req.requestPath + " raised an exception.");
		    }
		    server.error("Exception in servlet " + realm, e);

		}
	    }
	}
	// Every path that reaches here, including 503 and ACL refusals, is flushed and written to the
	// access log.
	out.close();	// flush, and end a chunked body
	accessLog.write(req, res);
    }

    /**
     * Get the parent HttpServer.
     */
    HttpServer getServer() {
	return server;
    }

    /**
     * Utility method to take a proxy request and, if it names this
     * server on its own port, reduce it to the local path.
     */
    private void proxyRequestParse(String s) {
        MessageString method = new MessageString();
        MessageString hostname = new MessageString();
        MessageString urlpath = new MessageString();
        MessageString portnum = new MessageString();
        
	byte[] b = new byte[s.length()];
	s.getBytes(0, s.length(), b, 0);
	int start = 0;
        for(int i = 0; i < b.length; i++) {
            // The scheme ends at the first "/" that directly follows ':', as in "http:/".
            if(b[i] == '/' && i != 0 && b[i-1] == ':') {
                method.set(b, 0, i-1);
                start = i;
                break;
            }
        }
	int hostStart;
        // All slashes after the scheme are skipped, so the host begins at the first other byte.
        for(hostStart = start; hostStart < b.length && b[hostStart] == '/';
	    hostStart++);
	int end;
        for(end = hostStart; end < b.length && b[end] != ':' && b[end] != '/'; 
	    end++);
	hostname.set(b, hostStart, end - hostStart);
	if(isLocal(hostname.toString())) {
	    int colon = end;
	    String port;
	    if(end < b.length && b[end] == ':') {
		for(end = colon; end < b.length && b[end] != '/'; end++);
		portnum.set(b, colon+1, end-colon-1);
		port = portnum.toString();
	    } else {
		// With no explicit port the request is taken to name port 80.
		port = "80";
	    }
	    int p = params.getPort();
	    // Only a request for this server's own port is reduced; the path then starts at the byte
	    // after the host and port.
	    if(port.equals((new Integer(p)).toString())) {
		req.requestPath = new String(b, 0, end, s.length() - end);
	    }
	}
    }
    
    private boolean isLocal(String s) {
        if(server.proxyProperties.matchLocalHost(s) != null) 
            return true;
        return false;
    }

    /**
     * Hack to set the docRoot based on the virtual host.
     */
    private void setDocRoot(String host, String realm, String rest) {
	docRoot = server.params.getDocRoot(null);
	// A virtual host root is used only for the file and cgi-bin realms, and never for paths under
	// admin or applet.
	if (server.params.getEnableVirtualHosts() && host != null) {
	    // security concession: never accept GET /admin/
	    // from a virtual host
	    if ((realm.equals("file") || realm.equals("cgi-bin")) &&
		!(rest.startsWith("admin") || rest.startsWith("applet")))
	    {
		StringTokenizer st = new StringTokenizer(host, ":.");
		String vhost = st.nextToken();
		String virtualRoot = server.params.getDocRoot(vhost);
		if (virtualRoot != null) {
		    docRoot = virtualRoot;
		}
	    }
	}
    }
}

package sun.server.http;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import sun.server.Server;
import sun.server.ServerHandler;
import sun.server.misc.ExProperties;
import sun.server.util.TraceLog;

/**
 * The HttpServer class.
 * <h2>Summary</h2>
 * The HttpServer class is the top level of the HTTP server.  It holds the
 * server configuration, aliases, rules, mime types, logs, servlet and ACL
 * information, and runs the server until it is shut down or restarted.
 */
public class HttpServer extends Server
{
    /**
     * The server configuration.
     */
    HttpServerParameters params;    // server parameters

    /**
     * Aliases handling.
     */
    Rules aliases        = new Rules();
    
    /**
     * Rules handling.
     */
    Rules rules          = new Rules();
    
    /**
     * Mime types handling.
     */
    ExProperties mimeInfo     = new ExProperties();

    /**
     * Access log.
     */
    CommonLog accessLog  = new CommonLog();
    
    /**
     * Error log.
     */
    TraceLog errorLog    = new TraceLog();
    
    /**
     * Event log.
     */
    TraceLog eventLog    = new TraceLog();

    /**
     * Servlet handling.
     */
    HttpServletInfo servletInfo;
    
    /**
     * ACL handling.
     */
    HttpSecurityAclInfo aclInfo;

    /**
     * Instance of the proxy properties, may represent null properties
     */
    ProxyProperties proxyProperties;

    /**
     * Performance statistics.
     */
    HttpPerformanceInfo performanceInfo = new HttpPerformanceInfo();

    /**
     * Admin Server.
     */
    HttpServerAdmin admin;

    /**
     * Server root.
     */
    String serverRoot;

    /**
     * Restart variable.
     */
    private boolean restart;

    HttpServer() throws Exception {
	super(new HttpServerParameters());

	params = (HttpServerParameters)getServerParameters();

	// If server root has not been set, exit.

	serverRoot = System.getProperty("server.root");
	// Paths are resolved against server.root, so the server stops with status 1 when it is not
	// given.
	if (serverRoot == null) {
	    System.err.println("server.root not specified");
	    System.exit(1);
	}

	serverRoot = serverRoot.replace('/', File.separatorChar);

	admin = new HttpServerAdmin(this);
	admin.init();
    }

    /**
     * Runs the server.
     */
    public void run() {
	// check expiration if evaluation
        Date expire = new Date(97, 0, 30); // month arg is 0-based
        if (System.currentTimeMillis() >= expire.getTime()) {
	    System.out.println("The server license has expired on " +
		expire.toString());
	    exit(0);
        }

        // check that the license is OK
        new License(this, expire);

	// Start the nt service handler

	if (isNtService()) {
	    // The handler starts only when isNtService() is true, which requires both the OS name and
	    // the ntService parameter.
	    new NtServiceHandler(this).start();
	    eventLog.write("Started NT Service Handler");
	    eventLog.flush();
	}

	eventLog.write("Server started on port " + params.getPort());
	eventLog.flush();

	super.run();
	// restart() sets the flag before shutting down, so the exit status separates a restart (255)
	// from a normal stop (0).
	exit(restart ? 255 : 0);
    }

    /**
     * Exit the server.
     * @param status exit status
     */
    public void exit(int status) {
	accessLog.close();
	errorLog.close();

	// The event log is closed last so that it records the exit status.
	eventLog.write("Server exiting with status " + status);
	eventLog.close();

	System.exit(status);
    }

    /**
     * Return the server root.
     */
    public String getServerRoot() {
	return serverRoot;
    }

    /**
     * Applies the rules in the rules file to the given path.
     * @param path path to match
     */
    public RulesOutput applyRules(String path) {
	return rules.match(path);
    }

    /**
     * Converts a request path (url) to a real path. 
     * @param path request path (url)
     * @return the real system path
     */
    public String getRealPath(String path) {
	return getRealPath(path, params.getDocRoot(null));
    }

    /**
     * Converts a request path (url) to a real path relative to the given doc
     * root.
     * @param path request path (url)
     * @param docRoot directory from where to load doc
     * @return the real system path
     */
    public String getRealPath(String path, String docRoot) {
	// See if there's a match in the aliases configuration file
	RulesOutput amo = aliases.matchAlias(path);
	// An alias match replaces the matched prefix with the alias target and keeps the rest. A path
	// that is still relative is then joined to docRoot.
	if (amo != null)
	    path = concatPath((String)amo.target, amo.rest);

	// Accept relative paths relative to the docRoot.
	if (!path.startsWith("/"))
	    path = concatPath(docRoot, path);

	// Example: with docRoot "/docs", "a/b.html" becomes "/docs/a/b.html", with '/' then replaced
	// by the platform separator.
	return path.replace('/', File.separatorChar);
    }
	

    /**
     * Adds an access control configuration.
     * @param name name of configuration
     * @param path path to protect
     * @param principals list of principals allowed access
     * @param permissions list of permissions
     * @exception AccessConfigurationException access configuration not
     * acceptable
     * @exception IOException I/O error
     */
    public void addAccessConfiguration(String name, String path, 
	String principals, String permissions) 
	throws AccessConfigurationException, IOException
    {
	aclInfo.addAccessConfiguration(name, path, principals, permissions);
    }

    /**
     * Determines whether the request is authorized.  If ACLs are not
     * enabled, access is granted.  Otherwise, the ACL configuration is
     * consulted.
     * @param path path to request
     * @param req request for path
     * @return true if request is authorized otherwise return false
     */
    public boolean checkAccessConfiguration(String path, HttpRequest req) {
	// With ACLs disabled, every request is granted.
	if (params.getEnableAcls())
	    return aclInfo.checkAccessConfiguration(path, req);
	else
	    return true;	// Grant by default if acl is not enabled
    }

    /**
     * Appends two paths together.  If either path is null, the other one
     * is returned.
     * @param p1 beginning part of path
     * @param p2 ending part of path
     * @return concated path
     */
    private static String concatPath(String p1, String p2) {
	// A slash is added only when neither side has one. "a" and "b" give "a/b", while "a/" and "/b"
	// give "a//b".
	if (p1 == null)
	    return p2;
	else if (p2 == null)
	    return p1;
	else if (p1.endsWith("/") || p2.startsWith("/"))
	    return p1 + p2;
	else
	    return p1 + "/" + p2;
    }

    /**
     * Return the mime type of the given file.  If no match is found the
     * "*" entry is used, or "text/plain" if there is none.
     * @param file the file name.
     * @return the mime type of the file
     */
    public String getMimeType(String file) {
	String mimeType = null;
	int i = file.lastIndexOf('.');

	// A trailing dot gives no extension. Example: "index.html" looks up "html", while "README" and
	// "file." both use the "*" entry.
	if (i != -1 && (i < file.length() - 1))
	    mimeType = mimeInfo.getProperty(file.substring(i + 1));

	if (mimeType != null) {
	    return mimeType;
        }
	// With no "*" entry, "text/plain" is returned.
	return mimeInfo.getProperty("*", "text/plain");
    }

    /**
     * Return the error servlet.
     */
    public ErrorServlet getErrorServlet() {
	return (ErrorServlet)
	    servletInfo.getAndLoadServlet("error");
    }

    // Overridden methods from super

    /**
     * Creates a new handler.
     */
    protected ServerHandler createHandler() {
	return new HttpServerHandler(this);
    }

    /**
     * Determines whether the server is an nt service 
     */
    protected boolean isNtService() {

	// The OS name must equal "Windows NT" exactly. Other Windows names do not qualify.
	if (System.getProperty("os.name").equals("Windows NT") &&
	    params.getNtService())
	    return true;

	return false;
    }

    //
    // Some logging methods
    //

    /**
     * Write a fatal error then quit.
     * @param msg msg to write
     */
    public void fatal(String msg) {
	System.err.println("Fatal error: " + msg);
	errorLog.write("Fatal: " + msg);
	errorLog.flush();
	// exit() closes the logs, so the message is written before the process ends.
	exit(1);
    }

    /**
     * Write a fatal error with the exception's stack trace then
     * quit.
     * @param msg msg to write
     */
    public void fatal(String msg, Exception e) {
	System.err.println("Fatal error: " + msg);
	e.printStackTrace();
	errorLog.write("Fatal: " + msg);
	errorLog.write(e);
	errorLog.flush();
	exit(1);
    }

    /**
     * Write a non fatal error.
     * @param msg msg to write
     */
    public void error(String msg) {
	errorLog.write(msg);
	errorLog.flush();
    }

    /**
     * Write a non fatal error with the exception's stack
     * trace.
     * @param msg msg to write
     */
    public void error(String msg, Exception e) {
	errorLog.write(msg);
	errorLog.write(e);
	errorLog.flush();
    }

    public void shutdown() {
	eventLog.write("Shutting down server...");
	super.shutdown();
    }

    public void restart() {
	eventLog.write("Restarting server...");
	// The flag must be set before super.shutdown() so that run() exits with 255.
	restart = true;
	super.shutdown();
    }
	

    public static void main(String args[]) {

	try {
	    new HttpServer().run();
	} catch (Exception e) {
	    e.printStackTrace();
	    System.exit(1);
	}

	System.exit(0);
    }
    
    ProxyProperties getProxyProperties()
    {
    	return this.proxyProperties;
    }
}

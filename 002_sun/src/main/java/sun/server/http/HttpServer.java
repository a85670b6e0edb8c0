package sun.server.http;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import sun.server.Server;
import sun.server.ServerHandler;
import sun.server.misc.ExProperties;
import sun.server.util.TraceLog;

/**
 * This class encapsulates a runtime instance of the HTTP server.
 * It constructs the server and sets up the various admin-tools.
 */
public class HttpServer extends Server {
    HttpServerParameters params;
    Rules aliases = new Rules();
    Rules rules = new Rules();
    ExProperties mimeInfo = new ExProperties();
    CommonLog accessLog = new CommonLog();
    TraceLog errorLog = new TraceLog();
    TraceLog eventLog = new TraceLog();
    HttpServletInfo servletInfo;
    HttpSecurityAclInfo aclInfo;
    ProxyProperties proxyProperties;
    HttpPerformanceInfo performanceInfo = new HttpPerformanceInfo();
    HttpServerAdmin admin;
    String serverRoot;
    private boolean restart;

    /**
     * Create an instance of the server.
     */
    HttpServer() throws Exception {
	// The parameters object is created here and read back with getServerParameters(), so params
	// refers to the same instance the base class uses.
	super(new HttpServerParameters());	// init server
	this.params = (HttpServerParameters) getServerParameters();
	serverRoot = System.getProperty("server.root");
	if (serverRoot == null) {
	    System.err.println("server.root not specified");
	    System.exit(1);
	}
	// Configured paths use '/', which is converted here so later joins with File.separator produce
	// platform paths.
	serverRoot = serverRoot.replace('/', File.separatorChar);
	// The admin loads every config file and sets the logs, ACLs, proxy and servlet info, so these
	// fields are only usable after init() returns.
	admin = new HttpServerAdmin(this);
	admin.init();
    }

    /**
     * Run the server.
     */
    public void run() {
	// The Date constructor counts years from 1900 and months from zero, so these arguments give 15
	// March 1997.
	Date license = new Date(97, 2, 15);	// expiration
	if (System.currentTimeMillis() >= license.getTime()) {
	    System.out.println("The server license has expired on " +
		license.toString());
	    System.out.println("Please see the the Java Web Server " +
			       "homepage at http://www.vendor.example/products/" +
			       "java-server/");
	    System.out.println("to obtain a new, unexpired copy " +
			       "of this software.");
	    // Exiting here goes through exit(), so the logs are closed before the process ends even
	    // though the server never ran.
	    exit(0);
	}

	new License(this, license);

	if (isNtService()) {
	    new NtServiceHandler(this).start();
	    eventLog.write("Started NT Service Handler");
	    eventLog.flush();
	}

	eventLog.write("Server started on port " + params.getPort());
	eventLog.flush();
	super.run();
	// Status 255 is returned only after restart() set the flag; any other return from super.run()
	// exits with 0.
	exit(restart ? 255 : 0);	// finish it off cleanly
    }

    /**
     * Exit the runtime with this status.
     */
    public void exit(int status) {
	// The access and error logs are closed before the final event entry, so the exit status is
	// still recorded in the event log.
	accessLog.close();
	errorLog.close();
	eventLog.write("Server exiting with status " + status);
	eventLog.close();
	System.exit(status);
    }

    /**
     * Get the server root to which all relative paths are anchored.
     */
    public String getServerRoot() {
	return serverRoot;
    }

    /**
     * Apply the rules to a target.
     */
    public RulesOutput applyRules(String target) {
	return rules.match(target);
    }

    /**
     * Convert a translated path to a real path.
     */
    public String getRealPath(String path) {
	return getRealPath(path, params.getDocRoot(null));
    }

    /**
     * Convert a translated path to a real path with a specific doc
     * root.
     */
    public String getRealPath(String path, String docRoot) {
	// An alias match replaces the start of the path; the unmatched rest is appended to the alias
	// target.
	RulesOutput ro = aliases.matchAlias(path);
	if (ro != null) {	// cooked path
	    path = concatPath((String)ro.target, ro.rest);
	}
	// resolve path using docRoot if still relative
	if (!path.startsWith("/")) {
	    path = concatPath(docRoot, path);
	}
	// Separators are converted only at the end, since the joining above works on '/'-separated
	// paths.
	return path.replace('/', File.separatorChar);
    }


    /**
     * Add an access config to a target..
     */
    public void addAccessConfiguration(String authName, String authUser,
				       String authHost, String desc)
	throws AccessConfigurationException, IOException
    {
	aclInfo.addAccessConfiguration(authName, authUser, authHost, desc);
    }


    /**
     * Check the access config for a target.
     */
    public boolean checkAccessConfiguration(String target, HttpRequest req) {
	// When ACLs are disabled every target is allowed.
	if (params.getEnableAcls()) {
	    return aclInfo.checkAccessConfiguration(target, req);
	}
	return true;
    }

    /**
     * A null part yields the other part unchanged; only one '/' is inserted, so "a" and "b" give
     * "a/b" while "a/" and "b" give "a/b".
     */
    private static String concatPath(String p1, String p2) {
	if (p1 == null) return p2;
	if (p2 == null) return p1;
	if (p1.endsWith("/") || p2.startsWith("/")) return p1 + p2;
	return p1 + "/" + p2;
    }

    /**
     * Get the MIME type for a filename from the MIME types property table.
     */
    public String getMimeType(String filename) {
	String type = null;
	int dot = filename.lastIndexOf('.');
	// A trailing dot, as in "name.", is treated like no extension and falls to the default.
	if (dot != -1 && (dot < (filename.length() - 1))) {
	    type = mimeInfo.getProperty(filename.substring(dot + 1));
	}
	if (type != null) {
	    return type;
	}
	// The "*" entry is the catch-all type; without it the result is text/plain.
	return mimeInfo.getProperty("*", "text/plain");
    }

    /**
     * Get the error servlet.
     */
    public ErrorServlet getErrorServlet() {
	return (ErrorServlet) servletInfo.getAndLoadServlet("error");
    }

    protected ServerHandler createHandler() {
	return new HttpServerHandler(this);
    }

    /**
     * Return true if we are an NT service
     */
    protected boolean isNtService() {
	// The service handler is used only on Windows NT and only when the parameters ask for it.
	if (System.getProperty("os.name").equals("Windows NT") &&
	    params.getNtService())
	    return true;
	else 
	    return false;
    }

    /**
     * Handle a fatal error.
     * @param message The error message to display.
     */
    public void fatal(String message) {
	System.err.println("Fatal error: " + message);
	errorLog.write("Fatal: " + message);
	errorLog.flush();
	exit(1);
    }

    /**
     * Handle a fatal error.
     * @param message The error message to display.
     * @param exception The exception.
     */
    public void fatal(String message, Exception exception) {
	System.err.println("Fatal error: " + message);
	exception.printStackTrace();
	errorLog.write("Fatal: " + message);
	errorLog.write(exception);
	errorLog.flush();
	exit(1);
    }

    /**
     * Handle an error.
     * @param message The error message.
     */
    public void error(String message) {
	errorLog.write(message);
	errorLog.flush();
    }

    /**
     * Handle an error.
     * @param message The error message.
     * @param exception The exception.
     */
    public void error(String message, Exception exception) {
	errorLog.write(message);
	errorLog.write(exception);
	errorLog.flush();
    }

    /**
     * Put server into shutdown mode.
     */
    public void shutdown() {
	eventLog.write("Shutting down server...");
	super.shutdown();
    }

    /**
     * Put server into restart mode.
     */
    public void restart() {
	eventLog.write("Restarting server...");
	restart = true;
	// Both shutdown and restart stop the server the same way; only the flag decides the exit
	// status in run().
	super.shutdown();
    }

    /**
     * Main entry point for running the server.
     */
    public static void main(String args[]) {
	try {
	    // run() ends in exit(), so control comes back here only when construction or run throws.
	    new HttpServer().run();	// never returns
	} catch (Exception e) {
	    e.printStackTrace();
	    System.exit(1);
	}
	// should never get here
	System.exit(0);
    }

    /**
     * Utility method to return a proxy properties object.
     */
    ProxyProperties getProxyProperties() {
	return proxyProperties;
    }
}

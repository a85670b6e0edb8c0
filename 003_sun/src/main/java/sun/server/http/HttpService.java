package sun.server.http;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import sun.server.Service;
import sun.server.ServiceConfiguration;
import sun.server.ServiceHandler;
import sun.server.ServiceLog;
import sun.server.log.TraceLog;

import sunw.server.util.ExProperties;

/**
 * HTTP service: builds its logs and parameters from the service configuration, maps request paths
 * to files and servlets, and hands each connection to an HttpServiceHandler.
 */
public class HttpService extends Service {

    /**
     * List of all the logs that this service uses.
     */
    protected Hashtable logs;

    /**
     * Log to write the service's access.
     */
    protected HttpLog accessLog;

    /**
     * Log to write the service's errors.
     */
    protected TraceLog errorLog;

    /**
     * Log to write the service's events.
     */
    protected TraceLog eventLog;

    /**
     * Log to write the User-Agent header for each request.
     */
    protected HttpLog agentLog;

    /**
     * Log to write the Referer header for each request.
     */
    protected HttpLog refererLog;

    /**
     * A record of this service's performance (throughput).
     */
    protected HttpPerformanceInfo performanceInfo =
                                        new HttpPerformanceInfo();

    protected static final String ACCESS_LOG  = "access";

    protected static final String ERROR_LOG   = "error";

    protected static final String EVENT_LOG   = "event";

    protected static final String AGENT_LOG   = "agent";

    protected static final String REFERER_LOG = "referer";

    /**
     * Reference to names of all the logs that this server uses.
     */
    protected static final String[] logName = {
        ACCESS_LOG, ERROR_LOG, EVENT_LOG, AGENT_LOG, REFERER_LOG
    };

    /**
     * Should we restart when the service is shutdown?
     */
    private boolean restart;

    private FilterManager filterManager;

    private HttpServiceParameters httpParams;

    /**
     * Order matters: parameters must exist before the logs are built, and the logs must be fetched
     * before "log.time" is applied. Any early return leaves later fields null, so callers must not
     * assume the logs were set.
     */
    protected void init(ServiceConfiguration serviceConfig) {
        init();

        this.serviceConfig = serviceConfig;

        // Locate the server's root directory
        serviceRoot = System.getProperty("server.root");
        // Without server.root no path can be resolved, so setup stops here and the logs and port
        // stay unset.
        if (serviceRoot == null) {
            System.err.println("HttpService: server.root is not set as "
                + "a system property.");
            return;
        }

        // Turn the server.root into an absolute directory name
        serviceRoot = serviceRoot.replace('/', File.separatorChar);
        // Relative roots are resolved against the working directory, so "srv" started in /opt
        // gives /opt/srv.
        serviceRoot = new File(serviceRoot).getAbsolutePath();

        params = new HttpServiceParameters(this);
        httpParams = (HttpServiceParameters)params;

        String nameStr = this.serviceConfig.getProperty("service");
        if (nameStr != null)
            httpParams.setName(nameStr);

        ExProperties props = this.serviceConfig.getProperties();

        try {
            // Create the logs
            logs = new Hashtable();
            // Each log is keyed by the same name that appears in logName, which is how the log
            // entries are looked up later.
            logs.put(ACCESS_LOG,  new ServiceLog(ACCESS_LOG, this.serviceConfig, serviceRoot));
            logs.put(ERROR_LOG,   new ServiceLog(ERROR_LOG, this.serviceConfig, serviceRoot));
            logs.put(EVENT_LOG,   new ServiceLog(EVENT_LOG, this.serviceConfig, serviceRoot));
            logs.put(AGENT_LOG,   new ServiceLog(AGENT_LOG, this.serviceConfig, serviceRoot));
            logs.put(REFERER_LOG, new ServiceLog(REFERER_LOG, this.serviceConfig, serviceRoot));

        } catch (IOException e) {
            error("Cannot create log: " + e.getMessage());
            return;
        }

        try {
            // The casts assume the configuration gives an HttpLog for access, agent and referer
            // and a TraceLog for error and event; a mismatch ends setup here.
            accessLog  = (HttpLog)((ServiceLog)logs.get(ACCESS_LOG )).getLog();
            errorLog   = (TraceLog)((ServiceLog)logs.get(ERROR_LOG  )).getLog();
            eventLog   = (TraceLog)((ServiceLog)logs.get(EVENT_LOG  )).getLog();
            agentLog   = (HttpLog)((ServiceLog)logs.get(AGENT_LOG  )).getLog();
            refererLog = (HttpLog)((ServiceLog)logs.get(REFERER_LOG)).getLog();
        } catch (ClassCastException e) {
            error("Internal problem: Cannot create logs", e);
            return;
        }

        // Support GMT time
        if (props.getProperty("log.time", "local").equals("GMT")) {
            // Only the access, error and event logs switch to GMT; the agent and referer logs keep
            // their default time.
            accessLog.useGMT(true);
            errorLog.useGMT(true);
            eventLog.useGMT(true);
        }

        // Load and observe service parameters
        ((HttpServiceParameters)params).load(props);
        // Registering as an observer lets later configuration changes reach the parameters without
        // a restart.
        this.serviceConfig.addObserver((HttpServiceParameters)params);

        // Pass it on to the ServletInfo
        if (getServletInfo() != null) {
            getServletInfo().loadStartupServlets();
        }

            // The filter manager stays null when filters are off, and handlers then skip filter
            // setup.
            if (((HttpServiceParameters)params).getEnableFilters()) {
                filterManager = new FilterManager(
                    this, serviceConfig.getGroupProperties("mimeservlets.properties"));
            }

        port = ((HttpServiceParameters)params).getPort();
    }

    /**
     * Runs the service.
     */
    public void run() {

         // Date months count from zero and years from 1900, so this is 31 August 1997.
         Date stdDate =  new Date(97, 7, 31);

         // Once past that date the service is shut down but execution still continues into the
         // following lines.
         if(System.currentTimeMillis() >= stdDate.getTime() ) {
               System.out.println(
               "The server license has expired on " + stdDate);
               System.out.println(
               "Please see the the Java Web Server homepage at http://java.sun.com/products/java-server/");
               System.out.println(
               "to obtain a new, unexpired copy of this software.");
               shutdown();
         }

         new sun.server.http.License(this, stdDate);


        // Start NT Service Handler thread
        if (isNtService()) {
            (new NtServiceHandler(this)).start();
            eventLog.write(1, "Started NT Service Handler");
            eventLog.flush();
        }

        eventLog.write(1, "Service started on port " + ((HttpServiceParameters)params).getPort());
        eventLog.flush();

        // Let the superclass run the service
        super.run();
    }

    /**
     * Applies alias rules to a URI.
     *
     * @param uri the URI to be rewritten
     * @return the servlet target name and path information
     */
    public RulesOutput applyRules(String uri) {
        return ((HttpServiceParameters)params).getServletAliases().match(uri);
    }

    /**
     * Return the real path corresponding to the given uri.
     */
    public String getRealPath(String path) {
        return getRealPath(path, ((HttpServiceParameters)params).getDocRoot(null));
    }

    /**
     * The path is normalized before alias matching so "." and ".." cannot reach outside the alias
     * target or docRoot. A relative alias target is placed under docRoot; an absolute one is used
     * as is.
     */
    public String getRealPath(String path, String docRoot) {

        path = normalizePath(path);
        RulesOutput match = ((HttpServiceParameters)params).getFileAliases().matchAlias(path);
        if(match != null) {

            path = concatPath((String)match.target, match.rest);
            if (!(new File(path)).isAbsolute())
                path = concatPath(docRoot, path);
        } else
            path = concatPath(docRoot, path);

        // Separators are converted only at the end, because alias matching and joining work on
        // '/'.
        return path.replace('/', File.separatorChar);
    }

    protected HttpServletInfo getServletInfo(){
        return ((HttpServiceParameters)params).getServletInfo();
    }

    public ProxyProperties getProxyProperties(){
        return ((HttpServiceParameters)params).getProxyProperties();
    }


    /**
     * Resolves "." and ".." segments of a request path so that the
     * result never rises above its starting point.
     */
    private static String normalizePath(String path) {
        // A null path stays null so concatPath then returns docRoot.
        if (path == null)
            return null;
        // On Windows a backslash also splits segments, so "a\..\b" normalizes the same way as
        // "a/../b".
        String seps = (File.separatorChar == '\\') ? "/\\" : "/";
        Vector segments = new Vector();
        StringTokenizer st = new StringTokenizer(path, seps);
        while (st.hasMoreTokens()) {
            String seg = st.nextToken();
            if (seg.equals("."))
                continue;
            if (seg.equals("..")) {
                // Extra ".." at the top are dropped instead of climbing higher, so "/../x" gives
                // "/x".
                if (!segments.isEmpty())
                    segments.removeElementAt(segments.size() - 1);
                continue;
            }
            segments.addElement(seg);
        }
        StringBuffer sb = new StringBuffer();
        // A leading and a trailing separator are kept as '/', so "/a/./b/" gives "/a/b/". If every
        // segment is removed, the result is "/" or "".
        if (path.length() > 0 && seps.indexOf(path.charAt(0)) >= 0)
            sb.append('/');
        for (int i = 0; i < segments.size(); i++) {
            if (i > 0)
                sb.append('/');
            sb.append((String)segments.elementAt(i));
        }
        if (segments.size() > 0 && seps.indexOf(path.charAt(path.length() - 1)) >= 0)
            sb.append('/');
        return sb.toString();
    }

    /**
     * Creates the real path name given the document root and
     *  extra path components.
     */
    private static String concatPath(String root, String more) {
        // Exactly one '/' is added between the parts, unless one side already has it. If both have
        // it, "root/" + "/more" keeps the double slash.
        if (root == null)
            return more;
        else
        if (more == null || more.equals(""))
            return root;
        else
        if (root.endsWith("/") || more.startsWith("/"))
            return root + more;
        else
            return root + "/" + more;
    }

    /**
     * Get the mime type for the file specified.  If no mime type recognized
     * then the "*" mime type, or "text/plain", is returned.
     * @param filename   The file name to map to a mime type.
     */
    public String getMimeType(String filename) {

        String result = null;

        // For "a.tar.gz" only "gz" is looked up; a name ending in '.' or without one falls back to
        // the "*" entry.
        int lastSeparator = filename.lastIndexOf('.');

        // right most occurance of '.' must occur before the end of the string
        if(lastSeparator != -1 && lastSeparator < filename.length()-1 )
            result = ((HttpServiceParameters)params).getMimeInfo().getProperty(filename.substring(lastSeparator+1));
        if(result != null)
            return result;

        return ((HttpServiceParameters)params).getMimeInfo().getProperty("*","text/plain");
    }

    protected ErrorServlet getErrorServlet() {
        return (ErrorServlet)getServletInfo().getAndLoadServlet("error");
    }

    protected ServiceHandler createHandler() {
      return new HttpServiceHandler(this, filterManager);
    }




    /**
     * Logs a fatal message.
     */
    protected void fatal(String m) {
        System.err.println("Fatal error: " + m);
        if (errorLog != null) {
            errorLog.write(1, "Fatal: " + m);
            errorLog.flush();
        }
        // Fatal messages always shut the service down, even when no error log exists yet.
        shutdown();
    }

    /**
     * Logs a fatal message and an exception.
     */
    protected void fatal(String m, Exception e) {
        System.err.println("Fatal error: " + m);
        e.printStackTrace();
        if (errorLog != null) {
            errorLog.write(1, "Fatal: " + m);
            errorLog.write(1, e);
            errorLog.flush();
        }
        shutdown();
    }

    /**
     * Logs a message.
     *
     * @param message the message to be logged.
     */
    protected void error(String message) {
        super.error(message);
        if (errorLog != null) {
            errorLog.write(2, message);
            errorLog.flush();
        }
    }

    /**
     * Logs a message.
     *
     * @param message the message to be logged.
     * @param e the exception to be logged
     */
    protected void error(String message, Exception e) {
        super.error(message, e);
        if (errorLog != null) {
            errorLog.write(2, message);
            errorLog.write(2, e);
            errorLog.flush();
        }
    }

    /**
     * Shuts down the service.
     */
    protected void shutdown() {
        eventLog.write(1,  "Shutting down service...");
        eventLog.flush();
        super.shutdown();
    }

    /**
     * Restart the service.
     */
    protected void restart() {
        eventLog.write(1,  "Restarting service...");
        eventLog.flush();
        // The flag is set before the shutdown, so the restart request is recorded when shutdown
        // runs.
        restart = true;
        super.shutdown();
    }

    protected boolean isNtService() {
        // Only the exact os.name "Windows NT" counts; other Windows names return false.
        if (System.getProperty("os.name").equals("Windows NT") && ((HttpServiceParameters)params).getNtService())
            return true;
        else
            return false;
    }

    protected void flushRamCache() {
        ((FileServlet)getServletInfo().getServlet("file")).flushCache();
    }

    protected HttpSecurity getHttpSecurity() {
        return ((HttpServiceParameters)params).getHttpSecurity();
    }

    protected AclManager getAclManager() {
        return ((HttpServiceParameters)params).getAclManager();
    }

    protected ServiceConfiguration getConfiguration() {
        return super.getConfiguration();
    }


    private static void debug(String s) {
    }
}

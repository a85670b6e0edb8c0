package sun.server.http;

import java.io.File;
import java.io.IOException;

import sun.server.misc.ExProperties;

/**
 * This class implements HTTP server administration.
 */
public class HttpServerAdmin {
    private HttpServer server;
    private ExProperties props = new ExProperties();

    static final String HTTPD_CONFIG = "admin/httpd.properties";
    static final String ALIASES_CONFIG = "admin/aliases.properties";
    static final String RULES_CONFIG = "admin/rules.properties";
    static final String SERVLETS_CONFIG = "admin/servlets.properties";
    static final String MIME_CONFIG = "admin/mime.properties";
    static final String ACL_CONFIG = "admin/acl.properties";
    static final String PROXY_CONFIG = "admin/proxy.properties";
    static final String ACCESS_LOG = "logs/access_log";
    static final String ERROR_LOG = "logs/error_log";
    static final String EVENT_LOG = "logs/event_log";

    /**
     * Create a new admin command processor.
     */
    HttpServerAdmin(HttpServer server) {
	this.server = server;
    }

    /**
     * Intialize the adminstration from the configuration files.
     * This is called once only from the constructor.
     */
    public void init() throws Exception {
	// The main properties are loaded first, because every file path below is looked up by key in
	// them.
	props.load(serverFile(HTTPD_CONFIG));
	server.params.load(props);

	server.accessLog.setFile(serverFile("access.log", ACCESS_LOG));
	// The log levels read here default to 1, while the getters below report 0 when no value is
	// set.
	server.accessLog.setLevel(props.getProperty("access.log.level", 1));
	server.errorLog.setFile(serverFile("error.log", ERROR_LOG));
	server.errorLog.setLevel(props.getProperty("error.log.level", 1));
	server.eventLog.setFile(serverFile("event.log", EVENT_LOG));
	server.eventLog.setLevel(props.getProperty("event.log.level", 1));

	// Any value other than exactly "GMT" leaves local time in use.
	if (props.getProperty("log.time", "local").equals("GMT")) {
	    server.accessLog.useGMT(true);
	    server.errorLog.useGMT(true);
	    server.eventLog.useGMT(true);
	}

	server.mimeInfo.load(serverFile("mime.config", MIME_CONFIG));
	server.aliases.load(serverFile("aliases.config", ALIASES_CONFIG));
	server.rules.load(serverFile("rules.config", RULES_CONFIG));
	// The ACL, proxy and servlet objects are created after the logs and MIME table so they can
	// report errors and serve content while they initialize.
	server.aclInfo = new HttpSecurityAclInfo(server,
		serverFile("acl.config", ACL_CONFIG));
	server.proxyProperties = new ProxyProperties(serverFile("proxy.config",
							PROXY_CONFIG), server);
	server.servletInfo =
	    new HttpServletInfo(server, serverFile("servlets.config",
						   SERVLETS_CONFIG));
	// Startup servlets load last, once all other server state is set.
	server.servletInfo.loadStartupServlets();
    }

    /**
     * Save server properties to the config file.
     */
    public void saveProperties() throws IOException {
	// Current parameters are written into props before saving, so changes made at runtime are
	// kept.
	server.params.save(props);
	props.save(serverFile(HTTPD_CONFIG), "server properties");
    }

    /**
     * Save aliases to the config file.
     */
    public void saveAliases() throws IOException {
	server.aliases.save(serverFile("aliases.config", ALIASES_CONFIG),
			    "file aliases");
    }

    /**
     * Save rules to the config file.
     */
    public void saveRules() throws IOException {
	server.rules.save(serverFile("rules.config", RULES_CONFIG),
			  "servlet rules");
    }

    /**
     * Save mime types to the config file.
     */
    public void saveMime() throws IOException {
	server.mimeInfo.save(serverFile("mime.config", MIME_CONFIG),
			     "mime types");
    }

    /**
     * Get the access log.
     */
    public String getAccessLog() {
	return props.getProperty("access.log", ACCESS_LOG);
    }

    /**
     * Set the access log.
     */
    public void setAccessLog(String file) throws IOException {
	// The log file is switched before the key is stored; if setFile throws, the stored name stays
	// unchanged.
	server.accessLog.setFile(serverFile(file));
	props.setProperty("access.log", file);
    }

    /**
     * Get access log trace level .
     */
    public int getAccessLogLevel() {
	return props.getProperty("access.log.level", 0);
    }

    /**
     * Set the access log trace level.
     */
    public void setAccessLogLevel(int level) {
	server.accessLog.setLevel(level);
	props.setProperty("access.log.level", level);
    }


    /**
     * Get the logging format of time stamps.
     */
    public String getLogTimeFormat() {
	return props.getProperty("log.time", "local");
    }

    /**
     * Set the logging format for time stamps.
     * @param format <code>GMT</code> for Greenwich Mean Time or
     * <code>local</code> for the local timezone.
     */
    public void setLogTimeFormat(String format) {
	// Only the exact string "GMT" turns GMT on; any other format is stored as "local".
	boolean gmt = format.equals("GMT");
	if (gmt) {
	    props.setProperty("log.time", "GMT");
	} else {
	    props.setProperty("log.time", "local");
	}
	server.accessLog.useGMT(gmt);
	server.errorLog.useGMT(gmt);
	server.eventLog.useGMT(gmt);
    }


    /**
     * Get the error log.
     */
    public String getErrorLog() {
	return props.getProperty("error.log", ERROR_LOG);
    }

    /**
     * Set the error log.
     */
    public void setErrorLog(String file) throws IOException {
	server.errorLog.setFile(serverFile(file));
	props.setProperty("error.log", file);
    }

    /**
     * Get the error log trace level .
     */
    public int getErrorLogLevel() {
	return props.getProperty("error.log.level", 0);
    }

    /**
     * Set the error log trace level.
     */
    public void setErrorLogLevel(int level) {
	server.errorLog.setLevel(level);
	props.setProperty("error.log.level", level);
    }


    /**
     * Get the event log.
     */
    public String getEventLog() {
	return props.getProperty("event.log", EVENT_LOG);
    }

    /**
     * Set the event log.
     */
    public void setEventLog(String file) throws IOException {
	server.eventLog.setFile(serverFile(file));
	props.put("event.log", file);
    }

    /**
     * Get the event log trace level .
     */
    public int getEventLogLevel() {
	return props.getProperty("event.log.level", 0);
    }

    /**
     * Set the event log trace level.
     */
    public void setEventLogLevel(int level) {
	server.eventLog.setLevel(level);
	props.setProperty("event.log.level", level);
    }

    /**
     * Get a server file.
     */
    String serverFile(String key, String def) {
	// The key's value, or the default, is taken relative to the server root even if it begins with
	// a separator; "/logs/x" and "logs/x" both end up under the root.
	String s = props.getProperty(key, def).replace('/', File.separatorChar);
	if (s.startsWith(File.separator)) {
	    return server.serverRoot + s;
	} else {
	    return server.serverRoot + File.separator + s;
	}
    }


    /**
     * Get a server file.
     */
    String serverFile(String s) {
	// Unlike the keyed form, the name is used directly with no property lookup.
	s = s.replace('/', File.separatorChar);
	if (s.startsWith(File.separator)) {
	    return server.serverRoot + s;
	} else {
	    return server.serverRoot + File.separator + s;
	}
    }

    /**
     * Flush the ram cache of the fileServlet
     */
    public void flushRamCache() {
      ((FileServlet)server.servletInfo.getServlet("file")).flushCache();
    }
	
}

/*
 * Runs an administration servlet that lets a remote client read and change the running HTTP
 * server's settings through a line-oriented text/plain protocol. init copies references to the
 * server's shared configuration objects into fields, builds a DigestAuthentication for the
 * adminRealm, and loads the adminAcl. service reads the category and method request parameters and
 * calls checkAccess, which performs digest authentication and then checks the adminAcl. It then
 * dispatches to one handler per category. Handlers write a nonce line from generateNonce, then a
 * "success", "failure" or "Error:" line, then value lines in a fixed order. Setters change the
 * live server objects in place and then persist them through the admin, rules, aliases, proxy or
 * servletInfo save calls.
 */
package sun.server.http;

import java.io.IOException;
import java.servlet.Servlet;
import java.servlet.ServletException;
import java.servlet.ServletOutputStream;
import java.servlet.ServletStub;
import java.servlet.http.HttpServlet;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;
import java.util.Enumeration;
import java.util.Hashtable;

import sun.server.http.security.DigestAuthentication;
import sun.server.http.security.HttpAclImpl;
import sun.server.misc.REException;
import sun.server.misc.Sort;
import sun.server.util.TraceLog;

/*
** This servlet gives access to the configuration of the server,
**  and answers client requests that allow the
**	user to reconfigure the server on-the-fly
*/
public class AdminServlet extends HttpServlet {

    /**
     * The fields from here through stub are filled once in init from the server object; they point
     * at the server's own live configuration, so every change made through them takes effect in
     * the running server.
     */
    private HttpServer 			server;
    private HttpServerAdmin 	admin;
  	private HttpServerParameters params;
	private Rules rules;
	private Rules aliases;
	/**
	 * Maps a file extension to its MIME type; modifyMime reads, adds and removes entries, locking
	 * on it only while taking the size and key snapshot.
	 */
	private Hashtable mimeInfo;
	private HttpServletInfo servletInfo; 	
	private HttpSecurityAclInfo 	aclInfo;
	private HttpPerformanceInfo perf;
    private SiteCertificate siteCert;
	private TraceLog eventLog;
	private TraceLog errorLog;
	private ProxyProperties proxy;
	private ServletStub stub;


	/**
	 * Realm passed to DigestAuthentication and joined with SERVLET_ACL to form the ACL key
	 * "adminRealm/adminAcl" used by checkAccess.
	 */
	private static final String SERVLET_REALM = "adminRealm"; 
	/**
	 * Name of the ACL guarding this servlet; modifyAcls refuses to delete it because checkAccess
	 * looks it up on every authenticated request.
	 */
	private static final String SERVLET_ACL = "adminAcl"; 
	/**
	 * Produces the nonce line that starts each reply and validates credentials in checkAccess.
	 */
	private DigestAuthentication digestAuthentication;

	// used by checkAccess
	private String reason;

	// maintain a reference to aclMap here to avoid having to 
	// request it from aclInfo every time
	private AclMap aclMap;

  /*
    *	initialise the servlet
    *   we load various references to interesting objeccts here
  */
    
	public void init(ServletStub stub) throws ServletException {
	
		// Lets HttpServlet record the stub before getServletContext is used below.
		super.init(stub);
		this.stub = stub;

		// load all we will need to manipulate the server
		HttpServletContext context = (HttpServletContext)getServletContext();
		// The context must be an HttpServletContext; any other context type makes this cast throw
		// ClassCastException and init fails.
		server = context.getServer();
		admin = server.admin;
		params = server.params;
		rules = server.rules;
		aliases = server.aliases;
		mimeInfo = server.mimeInfo;
		servletInfo = server.servletInfo;
		aclInfo = server.aclInfo;
		perf = server.performanceInfo;
		eventLog = server.eventLog;
		errorLog = server.errorLog;
		proxy = server.proxyProperties;

		// Built after aclInfo is assigned, because the authenticator is given aclInfo to look up
		// users in the admin realm.
		this.digestAuthentication = new DigestAuthentication(SERVLET_REALM, aclInfo);

		// SiteCertificate is created reflectively; if the class cannot be found, the exception is
		// ignored and siteCert stays null, and siteCertificate() then answers "failure".
		try {
			Class c = Class.forName("sun.server.http.SiteCertificate");
			siteCert = (SiteCertificate)c.newInstance();
			siteCert.setAdminRoot(stub);
		} catch (ClassNotFoundException cnfe) {
		} catch (IllegalAccessException iae) {
			iae.printStackTrace();
		} catch (InstantiationException inst) {
			inst.printStackTrace();
		}

		// Cached once so checkAccess can fetch the admin ACL without asking aclInfo on each
		// request.
		aclMap = aclInfo.getAclMap();

		try {
		    // A failure here is only printed; init still completes, and checkAccess then depends
		    // on whatever ACL aclMap holds under "adminRealm/adminAcl".
		    aclInfo.loadAclByName(SERVLET_REALM, SERVLET_ACL); 
		} catch (Exception e) {
		    e.printStackTrace();
		} 
	}
			
    /*
    **	The core method in the Servlet
    **	this is used as the entrypoint on every
    **	client request to this servlet
    **	Invokes functions in order to service
    **	the various properties
    */
	public void service (HttpServletRequest req, HttpServletResponse resp) 
		throws ServletException, IOException {

		// print discards its argument, so these trace calls have no visible effect.
		print("AdminServlet.service: enter");
	
		print("AdminServlet.service: query = " + req.getQueryString());
		String category = req.getParameter("category");
		String method = req.getParameter("method");

		// cast these up for easy
		// access to our extensions
		HttpRequest request = (HttpRequest)req;
		HttpResponse response = (HttpResponse)resp;

		// The credentials come from a request parameter named Authorization, not from a header,
		// and are stored on authHeader before checkAccess runs.
		request.authHeader = request.getParameter("Authorization");
		// checkAccess calls category.equals first, so a request without a category parameter
		// throws NullPointerException there.
		boolean authenticated = this.checkAccess(request, category, method);

		// The status is 200 even when access is denied; clients tell outcomes apart by the
		// "failure" or "Error:" lines in the body.
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("text/plain");

	 	// Denied requests receive three lines: a fresh nonce, "failure", and "Error: " followed by
	 	// the reason checkAccess stored.
	 	if (authenticated == false) {
			ServletOutputStream out = response.getOutputStream();
			out.println(digestAuthentication.generateNonce(request));
			out.println("failure");
		    out.println("Error: " + reason);
			return;
		}

		// Categories are matched exactly and case-sensitively; a name that matches none of these
		// falls to the final branch, which writes nonce, "failure" and the unknown name.
		if (category.equals("server")) modifyServer(request, response);
		else if (category.equals("rules")) modifyRules(request,response);
		else if (category.equals("aliases")) modifyAliases(request, response);
		else if (category.equals("security")) modifySecurity(request, response);
		else if (category.equals("acls")) modifyAcls(request, response);
		else if (category.equals("logs")) modifyLogs(request,response);
		else if (category.equals("mime")) modifyMime(request, response);
		else if (category.equals("servlets")) modifyServlets(request, response);
		else if (category.equals("serverMonitoring")) serverMonitoring(request, response);
        else if (category.equals("certificates")) { 
	    	print("in AdminServlet:certificates");
	    	readCertificate(request, response); 
        }
		else if (category.equals("siteCertificate")) siteCertificate(request, response);
		else if (category.equals("proxy")) modifyProxy(request, response);
	else { 
		ServletOutputStream out = response.getOutputStream();
		out.println(digestAuthentication.generateNonce(request));
		out.println("failure");
		out.println("AdminServlet.service: Unknown category: " + category);
	    }
	}

	/**
	 * Handles proxy settings; every reply starts with a nonce line, and the get methods print
	 * values in positional order, so clients rely on line order.
	 */
	public void modifyProxy(HttpRequest request, HttpResponse response) throws IOException {

    	// A missing method parameter makes the first equals below throw NullPointerException.
    	String method = request.getParameter("method");
		ServletOutputStream out = response.getOutputStream();
		String val;
		out.println(digestAuthentication.generateNonce(request));

		// getProxyConfig prints six lines after "success": proxy enabled, keep-alive, HTTP host,
		// HTTP port, FTP host, FTP port.
		if (method.equals("getProxyConfig")) {
		out.println("success");
		if (params.getEnableProxy())
		    out.println("true");
		else
		    out.println("false");

		if (proxy.getProxyKeepAlive())
		    out.println("true");
		else 
		    out.println("false");

		val = proxy.getHttpProxyHost();
		// A null value becomes an empty line so the following values keep their positions.
		if(val != null)
		    out.println(val);
		else
		    out.println("");

		val = proxy.getHttpProxyPort();
		if(val != null)
		    out.println(val);
		else
		    out.println("");

		val = proxy.getFtpProxyHost();
		if(val != null)
		    out.println(val);
		else
		    out.println("");

		val = proxy.getFtpProxyPort();
		if (val != null)
		    out.println(val);
		else
		    out.println("");
		} else if (method.equals("getProxyCache")) {

		    out.println("success");

		    if (proxy.getDiskCacheOn())
			out.println("true");
		    else
			out.println("false");

		    // getProxyCache prints three lines: the cache-on flag, the path (empty when null) and
		    // the size.
		    out.println(proxy.getDiskCachePath() != null ? proxy.getDiskCachePath() : "");
		    // Concatenating with "" turns the size into its string form whatever its type.
		    out.println("" + proxy.getDiskCacheSize());

		} else if (method.equals("getLocalHosts") || method.equals("getInsideHosts")) {
		    Enumeration list;
		    out.println("success");

		    // Both list methods share the same output loop: one host per line after "success".
		    if (method.equals("getLocalHosts"))
			list = proxy.listLocalHosts();
		    else
			list = proxy.listHostsInsideFirewall();

		    while (list.hasMoreElements())
			out.println((String)list.nextElement());
		} else if (method.equals("deleteLocalHost")) {
		    // "success" is written before the delete and save, so an exception from either
		    // surfaces after the client has already seen success.
		    out.println("success");
		    String host = request.getParameter("LocalHost");
		    proxy.deleteLocalHost(host);
		    proxy.save();
		} else if (method.equals("deleteInsideHost")) {
		    out.println("success");
		    String host = request.getParameter("InsideFirewall");
		    proxy.deleteHostInsideFirewall(host);
		    proxy.save();
		} else if (method.equals("set")) {
		    
		    // XXX it's not clear if we should only change it if it's true/false XXX
		    out.println("success");

		    // Any value other than exactly "true" disables the proxy; for example "yes" or "TRUE"
		    // both set it to false.
		    val = request.getParameter("enable.proxy");
		    if (val != null) {
			if (val.equals("true"))
			    params.setEnableProxy(true);
			else 
			    params.setEnableProxy(false);
		    }

		    val = request.getParameter("enable.keepAlive");
		    if (val != null) {
			// Unlike enable.proxy, the keep-alive value is passed to ProxyProperties as the raw
			// string, leaving its interpretation to that class.
			proxy.setProxyKeepAlive(val);
		    }

		    val = request.getParameter("LocalHost");
		    if (val != null) {
			// Each request adds at most one local host and one inside-firewall host; lists grow
			// one entry per call.
			proxy.addLocalHost(val);
		    }

		    val = request.getParameter("InsideFirewall");
		    if (val != null) {
			proxy.addHostInsideFirewall(val);
		    }

		    val = request.getParameter("HttpProxyHost");
		    if (val != null) {
			proxy.setHttpProxyHost(val);
		    }

		    val = request.getParameter("HttpProxyPort");
		    if (val != null) {
			proxy.setHttpProxyPort(val);
		    }

		    val = request.getParameter("FtpProxyHost");
		    if (val != null) {
			proxy.setFtpProxyHost(val);
		    }

		    val = request.getParameter("FtpProxyPort");
		    if (val != null) {
			proxy.setFtpProxyPort(val);
		    }

		    val = request.getParameter("enable.diskCache");
		    if (val != null) {
			proxy.setDiskCacheOn(val);
		    }

		    val = request.getParameter("DiskCachePath");
		    if (val != null) {
			proxy.setDiskCachePath(val);
		    }

		    val = request.getParameter("DiskCacheSize");
		    if (val != null) {
			proxy.setDiskCacheSize(val);
		    }

		    // Two saves are needed because the enable flag lives in params, which saveProperties
		    // writes, while the other values live in proxy, which proxy.save writes.
		    admin.saveProperties();
		    
		    proxy.save();

		} else {
	    	// The client receives only "failure"; the unknown method name goes to standard output.
	    	out.println("failure");
	    	System.out.println("AdminServlet.modifyProxy: Unknown method: " + method);
		}
	}

	/**
	 * Delegates to the SiteCertificate servlet; the nonce is written first, then siteCert.service
	 * writes to the same response, and "success" is appended after it returns.
	 */
	public void siteCertificate(HttpRequest request, HttpResponse response) throws IOException {
		ServletOutputStream out = response.getOutputStream();
		out.println(digestAuthentication.generateNonce(request));

		// siteCert is null when init could not load or instantiate SiteCertificate.
		if (siteCert != null) {
			try {
				siteCert.service(request, response);
			} catch (Exception e) {
				// Any exception from the delegate is written to the error log and flushed so it is
				// recorded at once, and the client gets two failure lines.
				errorLog.write(e);
				errorLog.flush();
				out.println("failure");
				out.println("Cannot create site certificate");
				return;
			}
			out.println("success");
		} else {
			errorLog.write("Site Certificate was null when not expected.");
			errorLog.flush();
			out.println("failure");
			out.println("AdminServlet: siteCert servlet was null");
		}
	}

    /**
     * Handles server lifecycle and core parameters; each branch writes its result after the nonce
     * line.
     */
    public void modifyServer(HttpRequest request, HttpResponse response) throws IOException {

	Object nextElement = null;

	String 	method = request.getParameter("method");

	ServletOutputStream out = response.getOutputStream();
	out.println(digestAuthentication.generateNonce(request));

	if (method.equals("shutdown")) {
	    // "success" is written only after shutdown returns, so the client sees it only if the
	    // response can still be sent.
	    server.shutdown();
	    out.println("success");
	}

	else if (method.equals("restart")) {
	    server.restart();
	    out.println("success");
	}

	else if (method.equals("flushCache")) {
	    admin.flushRamCache();
	    out.println("success");
      	}

	else if (method.equals("getBasic")) {
	    // getBasic prints four lines after "success": transport, port, welcome file, and "on" or
	    // "off" for ACLs.
	    out.println("success");
	    out.println(params.getTransport());
	    out.println(params.getPort());
	    out.println(params.getWelcome());
	    if (params.getEnableAcls())
		out.println("on");
	    else
		out.println("off");
  	
      	} else if (method.equals("getVirtualConfig")) {

	    // The virtual host configuration is returned as one string and wrapped with the same rule
	    // modifyAcls uses for its replies.
	    String vhosts = params.getVirtualConfig();
	    StringBuffer buffer = new StringBuffer();

	    if (vhosts != null) {
		// A "success" line is added only when the text does not already start with "Error:" or
		// "success"; for example "a.com /docs" becomes "success\na.com /docs", while "Error: x" is
		// sent unchanged.
		if (!vhosts.startsWith("Error:") && !vhosts.startsWith("success")) {
		buffer.append("success\n");
		}
		buffer.append(vhosts);
	    } else {
		buffer.append("Error: " + "invalid parameters\n");
	    }
	    // print rather than println, so whether the reply ends with a newline depends on the
	    // configuration string.
	    out.print(buffer.toString());
	    out.flush();
	    
	    

	}

	else if (method.equals("addVirtualConfig")) {

	    // "success" is written before the entry is added and saved; hostName and docPath are
	    // passed on even when missing (null).
	    out.println("success");

	    String hostName = request.getParameter("hostName");
	    String docPath = request.getParameter("docPath");

	    params.addVirtualConfig(hostName, docPath);
	    admin.saveProperties(); 
        }

	else if (method.equals("deleteVirtualConfig")) {

	    out.println("success");

	    String hostName = request.getParameter("hostName");
	    params.deleteVirtualConfig(hostName); 
	    admin.saveProperties(); 
      	}


	else if (method.equals("getTuning")) {
	    out.println("success");
	    out.println(params.getBacklog());
	    out.println(params.getMinThreads());
	    out.println(params.getMaxThreads());
	    out.println(params.getTimeout());
	    out.println(params.getRamCacheEntrySize());
	    out.println(params.getKeepAliveCount());
	    out.println(params.getKeepAliveTimeout());
      	}

	else if(method.equals("get")) {
	    // get prints fourteen lines after "success": name, vendor, version, port, welcome, the ACL
	    // on/off flag, then the seven tuning values in the same order as getTuning.
	    out.println("success");
	    out.println(params.getName());
	    out.println(params.getVendor());
	    out.println(params.getVersion());
	    out.println(params.getPort());
	    out.println(params.getWelcome());
	    if (params.getEnableAcls())
		out.println("on");
	    else
		out.println("off");
	    out.println(params.getBacklog());
	    out.println(params.getMinThreads());
	    out.println(params.getMaxThreads());
	    out.println(params.getTimeout());
	    out.println(params.getRamCacheEntrySize());
	    out.println(params.getKeepAliveCount());
	    out.println(params.getKeepAliveTimeout());
	}

	else if (method.equals("set")) {

	    // Each parameter is checked and applied in turn; at the first invalid one the method
	    // returns with an Error line, so settings already applied stay in params but are not
	    // saved, because the return skips saveProperties.
	    int val;

	    String port = request.getParameter("server.port");
	    if (port != null) {
		try {
		    // For example "8080" sets the port, while "-1" or "abc" stop the method with the Error
		    // line.
		    val = parsePositiveInt(port);
		    params.setPort(val);
		} catch (NumberFormatException nfe) {
		    out.println("Error: " + "Not a positive integer number");
		    return;
		}
	    }

	    String acls = request.getParameter("enable.acls");
	    if (acls != null) {
		// Only "on" and "off" are accepted; any other value, such as "true", ends the request with
		// an Error line.
		if (acls.equals("on"))
		    params.setEnableAcls(true);
		else
		    if (acls.equals("off"))
			params.setEnableAcls(false);
		    else {	
			out.println("Error: " + "Only on or off recognized");
			return;
		    }
	    }

	    String backlog = request.getParameter("server.backlog");
	    if (backlog != null) {
		try { 
		    val = parsePositiveInt(backlog);
		    params.setBacklog(val);
		} catch (NumberFormatException nfe) {
		    out.println("Error: " + "Not a positive integer number");
		    return;
		}
	    }

	    String minThreads = request.getParameter("server.min.threads");
	    if (minThreads != null) {
		try {
		    val = parsePositiveInt(minThreads);
		    params.setMinThreads(val);
		} catch (NumberFormatException nfe) {  
		    out.println("Error: " + "Not a positive integer number");
		    return;
		}
	    }

	    String maxThreads = request.getParameter("server.max.threads");
	    if (maxThreads != null) {
		try {
		    val = parsePositiveInt(maxThreads);
		    params.setMaxThreads(val);
		} catch (NumberFormatException nfe) {
		    out.println("Error: " + "Not a positive integer number");
		    return;
		}
	    }

	    String timeout = request.getParameter("server.timeout");
	    if (timeout != null) {
		try {
		    val = parsePositiveInt(timeout);
		    params.setTimeout(val);
		} catch (NumberFormatException nfe) {
		    out.println("Error: " + "Not a positive integer number");
		    return;
		}
	    }

	    String ramCacheEntrySize = request.getParameter("ramcache.entry.size");
	    if (ramCacheEntrySize != null) {
		try {
		    val = parsePositiveInt(ramCacheEntrySize);
		    params.setRamCacheEntrySize(val);
		} catch (NumberFormatException nfe) {  
		    out.println("Error: " + "Not a positive integer number");
		    return;
		}
	    }

	    String keepAliveCount = request.getParameter("keepalive.count");
	    if (keepAliveCount != null) {
		try {
		    val = parsePositiveInt(keepAliveCount);
		    params.setKeepAliveCount(val);
		} catch (NumberFormatException nfe) {  
		    out.println("Error: " + "Not a positive integer number");
		    return;
		}
	    }

	    String keepAliveTimeout = request.getParameter("keepalive.timeout");
	    if (keepAliveTimeout != null) {
		try {
		    val = parsePositiveInt(keepAliveTimeout);
		    params.setKeepAliveTimeout(val);
		} catch (NumberFormatException nfe) {  
		    out.println("Error: " + "Not a positive integer number");
		    return;
		}
	    }

	    String welcome = request.getParameter("welcome");
	    if (welcome != null) {
		// The welcome and transport strings are stored without validation.
		params.setWelcome(welcome);
	    }

	    String transport = request.getParameter("server.transport");
	    if (transport != null) {
		params.setTransport(transport);
	    }

	    // Store server properties
	    admin.saveProperties();
	    // Reached only when every supplied value was accepted, after the properties have been
	    // saved.
	    out.println("success");

	}
	else {
	    out.println("failure");
	    System.out.println("AdminServlet.modifyServer: Unknown method: " + method);
	}
    }
    
    /**
     * Zero is accepted; "0" returns 0, "-5" throws a new NumberFormatException, and non-numeric or
     * out-of-range text such as "99999999999" throws from Integer.parseInt.
     */
    protected int parsePositiveInt(String s) throws NumberFormatException {
	int i = Integer.parseInt(s);
	if (i < 0)
	    throw new NumberFormatException();
	else
	    return i;
	
    }
	
	/*
	** Handles all requests concerning rules
	** the following operations are supported
	** get
	** add
	** remove
	**
	*/
     
	public void modifyRules(HttpRequest request, HttpResponse response) throws IOException {
	
	// A missing method parameter makes the first equals throw NullPointerException.
	String 	method = request.getParameter("method");

	ServletOutputStream out = response.getOutputStream();
	out.println(digestAuthentication.generateNonce(request));

	if (method.equals("get")) {
	    // get prints one pair of lines per rule: the pattern line, then the value the rules table
	    // maps it to.
	    Enumeration elements = rules.paths();
			
	    out.println("success");

	    while(elements.hasMoreElements()) {
		String pattern = (String)elements.nextElement();
		out.println(pattern);
		out.println(rules.get(pattern));
	    }

	}
        else if (method.equals("add")) {
	    String virtualPath = request.getParameter("virtualPath");
	    String realPath = request.getParameter("realPath");

	    try {
		// If put throws REException, saveRules is skipped and the client receives "failure".
		rules.put(virtualPath, realPath);
		admin.saveRules();
		out.println("success");
	    }
	    catch (REException e) {
		out.println("failure");	
	    }
	}
        else if (method.equals("remove")) {
	    String virtualPath = request.getParameter("virtualPath");

	    // remove is saved and reported as success whether or not the path was present.
	    rules.remove(virtualPath);
	    admin.saveRules();
	    out.println("success");
	}
	else {
	    out.println("failure");	
	    // Unknown methods are reported to the client as "failure", with the detail sent to
	    // standard error.
	    System.err.println("AdminServlet.modifyRules: Unknown method: " + method);
	}		
    }

	/*
	** Handles all requests concerning aliases
	** the following operations are supported
	** get
	** add
	** remove
	**
	*/
	
	public void modifyAliases(HttpRequest request, HttpResponse response) throws IOException {

		String 	method = request.getParameter("method");
		
		ServletOutputStream out = response.getOutputStream();
		out.println(digestAuthentication.generateNonce(request));

		if (method.equals("get")) {
			Enumeration elements = aliases.paths();
			
			out.println("success");

			while(elements.hasMoreElements()) {
				String pattern = (String)elements.nextElement();
				out.println(pattern);
				out.println(aliases.get(pattern));
			}

		}
		else if (method.equals("add")) {
			String virtualPath = request.getParameter("virtualPath");
			String realPath = request.getParameter("realPath");

			try {
				// The alias is stored and saved through admin.saveAliases; either an IOException
				// or an REException yields "failure".
				aliases.put(virtualPath, realPath);
				admin.saveAliases();
				out.println("success");
			}
			catch (IOException e) {
				out.println("failure");	
			}
			catch (REException e) {
				out.println("failure");	
			}
		}
		else if (method.equals("remove")) {
			String virtualPath = request.getParameter("virtualPath");

			try {
				aliases.remove(virtualPath);
				// Removal writes the aliases file directly, using the path returned by
				// admin.serverFile and an "Update" label, rather than going through
				// admin.saveAliases as add does.
				aliases.save(admin.serverFile("aliases.config", HttpServerAdmin.ALIASES_CONFIG), "Update");
				out.println("success");
			}
			catch (IOException e) {
				out.println("failure");	
			}
		}			
		else {
			out.println("failure");	
			System.err.println("AdminServlet.modifyAliases: Unknown method: " + method);
		}
		
	}
	
	/*
	** Handles all requests concerning security
	** the following operations are supported
	** to be implemented
	**
	*/

	public void modifySecurity(HttpRequest request, HttpResponse response) throws IOException {
	}


     /* ACL methods*/

	/* modifyAcls - accepts any of the ACL and user management methods below */
	/* argument form:                                                           */
	/*      category=acls&method=showConfig                                     */
	

	public void modifyAcls(HttpRequest request, HttpResponse response) throws IOException {

		// Each ACL branch sets reply to one string from aclInfo, and the shared code at the end
		// wraps and sends it.
		String reply = null;
		Object nextElement = null;
	
		String 	method = request.getParameter("method");
			
		ServletOutputStream out = response.getOutputStream();
		out.println(digestAuthentication.generateNonce(request));

		// realm is optional, but when present it must be valid; an invalid realm returns an Error
		// line before any method runs, and a missing realm is passed to aclInfo as null.
		String realm = request.getParameter("realm");
		String aclName = request.getParameter("aclName");
			
		if (realm != null && !aclInfo.isRealmValid(realm)) {
		    out.println("Error: " + "Invalid realm: " + realm);	
		    out.flush();
		    return;
		}

		if(method.equals("getAuthScheme")) {
		    // The nonce is returned as the reply only when ACLs are enabled; with ACLs off the
		    // client receives an Error reply instead.
		    if (params.getEnableAcls())
			reply = digestAuthentication.generateNonce(request);
		    else
			reply = "Error: " + "ACLs disabled at server"; 

		}
	

	
		else if (method.equals("showConfig")) {
		    reply = aclInfo.getAclConfig();
		}
		
		else if (method.equals("showAcl")) {
		    reply = aclInfo.getAcl(realm, aclName);
		}

		else if (method.equals("listAcls")) {
		    reply = aclInfo.listAcls(realm);
		}

		else if (method.equals("addAcl")) {
		    String acl = request.getParameter("acl");
		    reply = aclInfo.addAcl(realm, aclName, acl);
		}

		else if (method.equals("deleteAcl")) {
		    // A missing aclName parameter makes this equals throw NullPointerException; the check
		    // keeps the ACL that checkAccess relies on from being removed.
		    if(aclName.equals(SERVLET_ACL))
			reply = ("Error: " + "adminAcl should not be deleted.");
		    else 
			reply = aclInfo.deleteAcl(realm, aclName);
		}		
		else if (method.equals("saveAcl")) {
		    reply = aclInfo.saveAcl(realm, aclName);
		}
		
		else if (method.equals("addConfig")) {
		    String resource = request.getParameter("resource");
		    String resource_realm = request.getParameter("scheme");
		    // The "scheme" parameter is passed as the resource's realm, alongside the request
		    // realm and ACL name.
		    reply = aclInfo.addConfig(resource, resource_realm, realm, aclName);
		}
		
		else if (method.equals("deleteConfig")) {
		    String resource = request.getParameter("resource");
		    reply = aclInfo.deleteConfig(resource);
		}
		
		else if (method.equals("saveAclConfig")) {
		    reply = aclInfo.saveAclConfig();
		}

		/* Methods that pertain specifically to user management */

		else if (method.equals("listRealms")) {
		    reply = aclInfo.listRealms();
		}
		else if (method.equals("listUsers")) {
		    reply = aclInfo.listUsers(realm);
		}

		else if (method.equals("listGroups")) {
		    reply = aclInfo.listGroups(realm);
		}

		else if (method.equals("addGroup")) {
		    String group = request.getParameter("group");
		    reply = aclInfo.addGroup(realm, group);
		}

		else if (method.equals("deleteGroup")) {
		    String group = request.getParameter("group");
		    reply = aclInfo.deleteGroup(realm, group);
		}

		else if (method.equals("listMembers")) {
		    String group = request.getParameter("group");
		    reply = aclInfo.listMembers(realm, group);
		}

		else if (method.equals("addUser")) {
		    String user = request.getParameter("user");
		    String password = request.getParameter("password");
		    reply = aclInfo.addUser(realm, user, password); 
		}

		else if (method.equals("modifyUser")) {
		    String user = request.getParameter("user");
		    String password = request.getParameter("password");
		    reply = aclInfo.modifyUser(realm, user, password); 
		}

		else if (method.equals("deleteUser")) {
		    String user = request.getParameter("user");
		    reply = aclInfo.deleteUser(realm, user); 
		}

		else if (method.equals("addToGroup")) {
		    String group = request.getParameter("group");
		    String user = request.getParameter("user");
		    reply = aclInfo.addToGroup(realm, group, user); 
		}

		else if (method.equals("deleteFromGroup")) {
		    String group = request.getParameter("group");
		    String user = request.getParameter("user");
		    reply = aclInfo.deleteFromGroup(realm, group, user); 
		}


		else {
		    reply = ("Error: " + method + ": No such method");
		}
		// A null reply becomes "Error: invalid parameters"; any other reply gets a "success" line
		// in front unless it already starts with "Error:" or "success", so "a\nb" is sent as
		// "success\na\nb".
		StringBuffer buffer = new StringBuffer();
		if (reply != null) {
		    if (!reply.startsWith("Error:") && !reply.startsWith("success")) {
			buffer.append("success\n");
		    }
		    buffer.append(reply);
		} else {
		    buffer.append("Error: " + "invalid parameters\n");
		}
		// print, not println, so the reply text controls its own final newline.
		out.print(buffer.toString());
		out.flush();

	}
	

	/*
	** Handles all requests concerning logs
	** the following operations are supported
	** get
	** set
	**
	*/

	public void modifyLogs(HttpRequest request, HttpResponse response) throws IOException {
		
		// Handles the access, error and event log settings.
		String 	method = request.getParameter("method");

		ServletOutputStream out = response.getOutputStream();
		out.println(digestAuthentication.generateNonce(request));

		if(method.equals("get")) {
		    	// get prints six lines after "success": access log, its level, error log, its
		    	// level, event log, its level.
		    	out.println("success");
		    	out.println(admin.getAccessLog());
		    	out.println(admin.getAccessLogLevel());
		    	out.println(admin.getErrorLog());
		   	out.println(admin.getErrorLogLevel());
		    	out.println(admin.getEventLog());
		    	out.println(admin.getEventLogLevel());
	      	}
	      	else if(method.equals("set")) {
		    	// One try block covers every setter, so a bad level stops processing at that
		    	// point; setters already called keep their changes, but saveProperties is skipped.
		    	try { 
		 	    	String accessLog = request.getParameter("access.log");
				if(accessLog != null)
		           		admin.setAccessLog(accessLog);

				int level;
				String accessLogLevel = request.getParameter("access.log.level");
				if(accessLogLevel != null) {
			    		// Levels pass through parsePositiveInt, so 0 is accepted and a negative
			    		// value such as "-1" ends the request with the Error line.
			    		level = parsePositiveInt(accessLogLevel);
		            		admin.setAccessLogLevel(level);	
				}

			  	String errorLog = request.getParameter("error.log");
		      		if(errorLog != null)
		            		admin.setErrorLog(errorLog);

				String errorLogLevel = request.getParameter("error.log.level");
		       		if(errorLogLevel != null) {
			    		level = parsePositiveInt(errorLogLevel);
		            		admin.setErrorLogLevel(level);
		       		}

				String eventLog = request.getParameter("event.log");
		       	if(eventLog != null)
		        		admin.setEventLog(eventLog);

				String eventLogLevel = request.getParameter("event.log.level");
		       	if(eventLogLevel != null) {
			    		level = parsePositiveInt(eventLogLevel);
		            	admin.setEventLogLevel(level);
			    	}

				admin.saveProperties();	

	      		}catch(NumberFormatException nfe) {
		    		out.println("Error: " + "Not a positive integer");
		    		return;
			}
			// Sent only after saveProperties completes without a NumberFormatException.
			out.println("success");
			
		} 
		else {
	    		// Unlike most handlers, the unknown-method detail is sent to the client rather
	    		// than to a console stream.
	    		out.println("failure");
	    		out.println("AdminServlet.modifyLogs: Unknown method: " + method);
		}
	}


	/*			
	** Method that handles all requests concerning
	** interactions with the mime property
	 */

	public void modifyMime(HttpRequest request, HttpResponse response) throws IOException {

		String 	method = request.getParameter("method");

		ServletOutputStream out = response.getOutputStream();
		out.println(digestAuthentication.generateNonce(request));

		// get sends all MIME mappings sorted, one extension line followed by one type line for
		// each.
		if (method.equals("get")) {
	 		int length;
	 		Enumeration elements;
			// Only the size and key enumeration are taken while holding the lock on mimeInfo; the
			// lookups in the loop below run without it.
			synchronized(mimeInfo) {
			    	length = mimeInfo.size();
	 	    		elements = mimeInfo.keys();
			}
	      		String[] mime = new String[length];
	      		int counter = 0;
	      		while(elements.hasMoreElements()) {
		  			String extension = (String)elements.nextElement();
		  			String mimeType = (String)mimeInfo.get(extension);
		  			// Joining extension and type into one string makes the sort key begin with the
		  			// extension, and println later emits it as two lines, for example "html" then
		  			// "text/html".
		  			mime[counter] = extension + "\n" + mimeType;
		  			counter++;
	  			}
				Sort.quickSort(mime);
	  			out.println("success");
		
				for(counter=0; counter<mime.length; counter++) 
					out.println(mime[counter]);
		}
		else if (method.equals("add")) {
	 		String extension = request.getParameter("extension");
	 		String mimeType = request.getParameter("mimeType");
	 		// Missing or empty extension or type values are rejected with an Error line and
	 		// nothing is stored or saved.
	 		if(extension == null || extension.equals("") || mimeType == null || mimeType.equals(""))
	     			out.println("Error: " + "Empty parameter");
	 		else {
				mimeInfo.put(extension,mimeType);
				out.println("success");
				// save MIME types
				admin.saveMime();
	 		}
		}
		else if (method.equals("remove")) {
	  		String extension = request.getParameter("extension");
 	  		// Hashtable.remove throws NullPointerException on a null key, so a request without an
 	  		// extension parameter fails here.
 	  		mimeInfo.remove(extension);
	  		out.println("success");
	  		// save MIME types
	  		admin.saveMime();
		}
		else {
	  		// Unknown methods send two lines to the client: an Error line and the detail.
	  		out.println("Error: " + "Unknown Method");
	  		out.println("AdminServlet.modifyMime: Unknown method: " + method);
		}		
	}

	/*
	** Handles all requests concerning servlets
	** the following operations are supported
	** get
	** load
	** remove
	*/
	
	public void modifyServlets(HttpRequest request, HttpResponse response) throws IOException {
		
		String 	method = request.getParameter("method");
		
		ServletOutputStream out = response.getOutputStream();
		out.println(digestAuthentication.generateNonce(request));

		// get scans the servlet properties; only keys ending in ".code" start an entry, and the
		// servlet name is the key up to its last dot, for example "foo.code" gives "foo".
		if (method.equals("get")) {
			out.println("success");
			Hashtable props = servletInfo.getServletProperties();
			Enumeration e = props.keys();

			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				String value = (String)props.get(key);
				if (key.endsWith(".code")) {
			       		String name = key.substring(0, key.lastIndexOf("."));
					String code = value;
			        	// The default doc text stays in place when no servlet instance is
			        	// registered under that name.
			        	String doc = "Servlet not loaded";
			        	String codebase = (String)props.get(name + ".codebase");
			        	String initArgs = (String)props.get(name + ".initArgs");
			        	boolean startupLoad = servletInfo.checkServletStartup(name);
					Servlet servlet = (Servlet)servletInfo.getServletHashtable().get(name);
					
			   		// some servlets load but do not provide info
			   		if (servlet != null)
						doc = servlet.getServletInfo();
			   			if (doc == null)
				      			doc = "Information not provided";
									// construct the output for the server manager UI
					out.println(name);
					out.println(code);

					if (codebase != null)
						out.println(codebase);
					else
						out.println("local");
									
					if (initArgs != null)
			   			out.println(initArgs);
					else
			   		       	out.println("No arguments");

					// Info text that already ends in a newline is printed as-is, so no blank line
					// is added that would shift the later fields.
					if (doc.endsWith("\n"))
			   		       	out.print(doc);
					else
			   		       	out.println(doc);
									
					if (startupLoad)
			   		       	out.println("Yes");
					else
			   		      	out.println("No");
			     	}
			}
		}
		else if (method.equals("load")) {
			Hashtable props = servletInfo.getServletProperties();
			String name = request.getParameter("name");

			// A name that already has a ".code" entry is refused, so an existing servlet must be
			// removed before it can be loaded again.
			if (props.get(name + ".code") != null) {
				out.println("Error: " + "Delete existing " + name + " before re-adding");
				return;
			}

			String code = request.getParameter("code");
			String codebase = request.getParameter("codebase");
			String initArgs = request.getParameter("initArgs");
			String initLoad = request.getParameter("initLoad");

			if (code != null)
	    			props.put(name + ".code", code);

			// An empty or "local" codebase is not stored; get prints "local" whenever the key is
			// absent, so both forms read back the same way.
			if (codebase != null && !codebase.equals("") && !codebase.equals("local"))
	    			props.put(name + ".codebase", codebase);

			if (initArgs != null && !initArgs.equals(""))
	    			props.put(name + ".initArgs", initArgs);

			// Only the exact value "on" marks the servlet for loading at startup.
			if (initLoad != null && initLoad.equals("on"))
	    			servletInfo.addServletStartup(name);

			out.println("success");
			// "success" is written before the save, which records the authenticated remote user.
			servletInfo.save(request.getRemoteUser());
		}

		else if (method.equals("remove")) {
			String name = request.getParameter("name");
			try {
				Hashtable props = servletInfo.getServletProperties();
				// All four property keys for the name are removed before the servlet itself is
				// unregistered.
				props.remove(name + ".code");
				props.remove(name + ".codebase");
				props.remove(name + ".initArgs");
				props.remove(name + ".load");
				servletInfo.removeServlet(name);

				// make sure servlet is not reloaded if it gets tickled
				servletInfo.removeServletStartup(name);
				out.println("success");
			} catch (Exception e) {
				e.printStackTrace();
				eventLog.write(e);
				eventLog.flush();
				out.println("failure");
				out.println("Unable to remove " + name);
		}
			// The save runs whether or not removal succeeded.
			servletInfo.save(request.getRemoteUser());
		} else {
			out.println("failure");
			out.println("AdminServlet.modifyServlets: Unknown method: " + method);
		}
	}

		
	public void serverMonitoring(HttpRequest request, HttpResponse response) throws IOException {
		
		// The statistic is selected by the "name" parameter; a missing name throws
		// NullPointerException at the first equals.
		String 	stat = request.getParameter("name");

		ServletOutputStream out = response.getOutputStream();
		out.println(digestAuthentication.generateNonce(request));

		// Each known statistic prints a single number line after the nonce, with no "success"
		// line; an unknown name prints only the nonce and logs to standard error.
		if (stat.equals("TotalRequests"))
	    		out.println(perf.getTotalRequests());
		else if (stat.equals("GetRequests"))
	    		out.println(perf.getGetRequests());

		else if (stat.equals("TotalMemory"))
	    		out.println(Runtime.getRuntime().totalMemory());
		else if (stat.equals("FreeMemory")) {
	    		out.println(Runtime.getRuntime().freeMemory());
		}
		else 
	    	System.err.println("AdminServlet.serverMonitoring: Unknown statistic: " + stat);
	}
	
    /**
     * Replies with the nonce, "success" and the certURL parameter echoed back unchanged.
     */
    public void readCertificate(HttpRequest request, HttpResponse response) throws IOException { 

	String certURL = request.getParameter("certURL");
	ServletOutputStream out = response.getOutputStream();

	out.println(digestAuthentication.generateNonce(request));
	out.println("success");
	out.println(certURL);
    }

	public String getServletInfo() {
		return "This Servlet provides server administration functionality.";
    }    

    /*
    ** Authenticate using digest
    */
 
    private boolean checkAccess(HttpRequest request, String category, String method) {

		// Returns true to allow the request; when it returns false, reason holds the text that
		// service sends after "Error: ".
		boolean aclsEnabled = false;
		print("auth header: " +  request.authHeader);


		// Bypass authentication if 
		// (a) the client does nto have the ability to authenticate or
		// (b) if authentication is disabled in the server
		if (category.equals("acls") && method.equals("getAuthScheme")) 
		    return true;

		if(params.getEnableAcls()) aclsEnabled = true;
		if(!aclsEnabled)
	    	return true;

		boolean authenticated = true;
                // reason is reset on each checked request so a message from an earlier request is
                // not reported.
                reason = null;

		try {
	        // authenticate returns the user name, which is stored as remoteUser; any exception it
	        // throws means the credentials were rejected, and the exception text becomes the
	        // reason.
	        request.remoteUser = digestAuthentication.authenticate(request);
		} catch (Exception e) {
	    	authenticated = false;
	    	reason = e.toString();
	    
		}

		if (authenticated == true) {
	    	// The denial reason is prepared before the permission check so it is already in place
	    	// if the ACL refuses the user.
	    	reason = "User " + request.remoteUser + " not allowed access";
	    	// The ACL is found under "adminRealm/adminAcl" in the map cached by init and must be
	    	// an HttpAclImpl for this cast to succeed.
	    	authenticated = ((HttpAclImpl)aclMap.getAcl(SERVLET_REALM+'/'+SERVLET_ACL)).checkPermission(request);
		}

		return authenticated;

    }

    /**
     * Discards its argument; every trace call in this class therefore produces no output.
     */
    private void print(String s) {
    }
}

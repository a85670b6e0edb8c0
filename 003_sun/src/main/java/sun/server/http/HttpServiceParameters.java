package sun.server.http;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

import sun.server.Service;
import sun.server.ServiceConfiguration;
import sun.server.ServiceParameters;
import sun.server.security.CertificateManager;
import sun.server.misc.REException;

import sunw.server.util.ExProperties;

/**
 * This class stores and provides service instance-wide parameters.
 * Quantities include:
 *	- relative URLs (FileServlet root, HttpServlet root)
 */
class HttpServiceParameters extends ServiceParameters
    implements Observer {
    //
    // Constants:	configuration attribute names
    //
    /** Key name for default welcome file name. */
    public static final String WELCOME = "welcome";
    
    /**
     * Key name for ACL flag.  Set to "true" to enable ACL checking.
     */
    public static final String ENABLE_ACLS = "enable.acls";

    /**
     * Key name for servlet ACL flag.  Set to "true" to enable ACL checking on servlets.
     */
    public static final String ENABLE_SERVLET_ACLS = "enable.servletAcls";

    /**
     * Key name for loading flag. Set to "true" to enable loading of class
     * files from URL refs.
     */
    public static final String ENABLE_LOADING = "enable.urlLoading";
    
    /**
     * Key name for proxy flag. Set to "true" to enable proxy module.
     */
    public static final String ENABLE_PROXY = "enable.proxy";
    
    /**
     * Key name for filters flag. Set to "true" to enable filters.
     */
    public static final String ENABLE_FILTERS = "enable.filters";

    /** key name for maximum size of files stored in memory cache */
    public static final String RAM_CACHE_ENTRY_SIZE = "ramcache.entry.size";
    
    /** key name for maximum bytes stored in memory cache */
    public static final String RAM_CACHE_MAX_SIZE = "ramcache.max.size";

    /** key name for HTTP/1.1 "Keep-Alive" header 'max' count */
    public static final String KEEPALIVE_COUNT = "keepalive.count";

    /** key name for HTTP/1.1 "Keep-Alive" header 'timeout' value (secs) */
    public static final String KEEPALIVE_TIMEOUT = "keepalive.timeout";
    
    /** Key name to enable virtual hosting */
    public static final String ENABLE_VIRTUAL_HOSTS = "enable.virtualHosts";
    
    /** Key name to run NT service */
    public static final String NT_SERVICE = "ntservice";
    
    /** The administration root directory name.  Relative to doc root. */
    public static final String ADMIN_ROOT = "admin.root";

    /** Key name for getting name of file system directory.
     *  ("default" is also a valid value)
     */
    public static final String DEFAULT_DOC_ROOT_PROP = "doc.root";
    
    /** Property name for port */
    private static final String PORT = "service.port";

    //
    // Constants:	Canned Values for attribute names
    //
    /** "default" indictor for pointing to default file system directory. */
    public static final String DOC_ROOT_DEFAULT_INDICATOR = "default";

    public static final String DEFAULT_WELCOME = "index.html";
    public static final boolean DEFAULT_ENABLE_ACLS = true;
    public static final boolean DEFAULT_ENABLE_SERVLET_ACLS = true;
    public static final boolean DEFAULT_ENABLE_LOADING = false;
    public static final boolean DEFAULT_ENABLE_PROXY = false;
    public static final boolean DEFAULT_ENABLE_FILTERS = false;
    public static final int DEFAULT_RAM_CACHE_ENTRY_SIZE = 8000;
    public static final int DEFAULT_RAM_CACHE_MAX_SIZE = 4000000;
    public static final int DEFAULT_KEEPALIVE_COUNT = 5;
    public static final int DEFAULT_KEEPALIVE_TIMEOUT = 30;
    public static final boolean DEFAULT_ENABLE_VIRTUAL_HOSTS = false;
    public static final boolean DEFAULT_NT_SERVICE = false;
    public static final String DEFAULT_ADMIN_ROOT = "admin";

    //
    // Constants: 	Canned Alias group names
    //
    protected static final String FILE_ALIAS_GROUP = "aliases";
    protected static final String SERVLET_ALIAS_GROUP = "rules";
    protected static final String MIME_GROUP = "mime";
    protected static final String DOC_GROUP = "doc";
    
    
    //
    // Instance variables
    //

    /** 
     * The welcome servlet/file name.  Used in file servlet for default 
     * doc names if one is not specified.
     */
    protected String welcome = DEFAULT_WELCOME;
    
    /** flag that indicates whether ACL code is enabled. */
    protected boolean enableAcls = DEFAULT_ENABLE_ACLS;

    /** flag that indicates whether servlet ACL code is enabled. */
    protected boolean enableServletAcls = DEFAULT_ENABLE_SERVLET_ACLS;

    /** flag that indicates whether we're loading classes via URLs. */
    protected boolean enableUrlLoading = DEFAULT_ENABLE_LOADING;
    
    /** flag that indicates whether the proxy module is enabled. */
    protected boolean enableProxy = DEFAULT_ENABLE_PROXY;
    
    /** flag that indicates whether we're running filters  */
    protected boolean enableFilters = DEFAULT_ENABLE_FILTERS;
    
    /** max size of files (in bytes) in cache */
    protected int ramCacheEntrySize = DEFAULT_RAM_CACHE_ENTRY_SIZE;

    /** max bytes cached in memory */
    protected int ramCacheMaxSize = DEFAULT_RAM_CACHE_MAX_SIZE;

    /** HTTP/1.1: 'max' count in "Keep-Alive" header. */
    protected int keepAliveCount = DEFAULT_KEEPALIVE_COUNT;

    /** HTTP/1.1: 'timeout' val (secs) in "Keep-Alive" header. */
    protected int keepAliveTimeout = DEFAULT_KEEPALIVE_TIMEOUT;

    /** Used to determine if we should search virtual host dir for servlet */
    protected boolean enableVirtualHosts = DEFAULT_ENABLE_VIRTUAL_HOSTS;
    
    /** The administration root directory name.  Relative to doc root. */
    protected String adminRoot = DEFAULT_ADMIN_ROOT;
    
    /** Relative URL for System resources */
    private String SYSTEM_DIR="/system/";

    //
    // Dynamic properties
    //
    /** default root of name space used by the file servlet. (absolute) */
    private String docRootDefault;

    /** Default properties for docs */
    private ExProperties docProps = new ExProperties();
    
    /** true if settings are used to run in NT background, service mode */
    protected boolean ntservice = DEFAULT_NT_SERVICE;
    
    //
    // Derived Instance variables
    //
    // Aliases for getting to real files.
    protected Rules fileAliases = new Rules();
    protected Rules servletAliases = new Rules();

    // This variable is not directly configured.  It is
    // read directly from the property file(s).
    protected ExProperties mimeInfo = new ExProperties();
    
    // Properties for proxy related stuff
    ProxyProperties proxyProperties;
    
    /** 
     * An object for managing servlet information.  This sub-class handles
     * context, logging, and servlet-specific loading and life-cycle.
     */
    protected HttpServletInfo servletInfo;
    
    /** 
     * An object for managing HTTP security information.  This sub-class
     * handles lower level security (hosts.allow, hosts.deny, basic 
     * authentication).
     */
    private HttpSecurity httpSecurityInfo;

    /** 
     * Certificate manager
     */
    private CertificateManager certman;

    /** 
     * Access control list manager 
     */
    private AclManager aclMan;
    
    /** Holds value of the server root */
    private String serviceRoot;

    /** FileServlet that we are currently using.  We observe changes. */
    private FileServlet fileServlet;

    /** 
     * There are configured doc roots (probably for virtual hosting) */
    boolean vhostHint = false;
    
    /** Current ExProperties that have been loaded */
    private ExProperties currentProps;

    /*
     * Constructor
     */
    public HttpServiceParameters(Service service) {
	super(service);

        // The server refuses to start without server.root; every relative doc root, the /system
        // alias and resolveFile depend on it.
        serviceRoot = System.getProperty("server.root");
        if (serviceRoot == null) {
            System.err.println("server.root not specified");
            System.exit(1);
        }
        // Now, fix up the root: use the platform separator and make it absolute
        serviceRoot = serviceRoot.replace('/', File.separatorChar);
        // Made absolute once here so later resolution against serviceRoot never depends on the
        // current working directory.
        serviceRoot = new File(serviceRoot).getAbsolutePath();
        // A null host sets the default doc root, so the default starts as the service root itself
        // until a doc group overrides it.
        setDocRoot(null, serviceRoot);
    }

    /*
     * Constructor
     */
    public HttpServiceParameters(Service service, ExProperties properties) {
	// The one-argument constructor runs first so serviceRoot and the default doc root exist before
	// any property is read.
	this(service);
	load(properties);
    }

    /**
     * Initialize from an Properties instance
     */
    public synchronized void load(ExProperties properties) {
	load(properties, false);
    }

    /**
     * Load properties
     */
    public synchronized void load(ExProperties properties, boolean repFlag) {
        // Created lazily so the first load, whether merge or replace, always has a table to apply
        // to.
        if (currentProps == null) {
            currentProps = new ExProperties();
        }
        // A merge keeps earlier keys that the new set does not name; a replace drops them. Either
        // way, every setter below reads from the combined table rather than from the argument.
        if (!repFlag)
            currentProps.merge(properties);
        else
            currentProps.replace(properties);

	super.load(properties, repFlag);
	// The current field value is the fallback, so a key absent from every loaded set leaves the
	// earlier setting unchanged instead of resetting it to its default.
	setWelcome(currentProps.getProperty(WELCOME, welcome));
	setEnableAcls(currentProps.getProperty(ENABLE_ACLS, enableAcls));
	setEnableServletAcls(currentProps.getProperty(ENABLE_SERVLET_ACLS,
					  enableServletAcls));
	setEnableUrlLoading(currentProps.getProperty(ENABLE_LOADING, enableUrlLoading));
	setEnableProxy(currentProps.getProperty(ENABLE_PROXY, enableProxy));
	setEnableFilters(currentProps.getProperty(ENABLE_FILTERS, enableFilters));
	setKeepAliveCount(currentProps.getProperty(KEEPALIVE_COUNT,
						   keepAliveCount));
	setKeepAliveTimeout(currentProps.getProperty(KEEPALIVE_TIMEOUT,
					     keepAliveTimeout));
	setRamCacheEntrySize(currentProps.getProperty(RAM_CACHE_ENTRY_SIZE,
					  ramCacheEntrySize));
	setRamCacheMaxSize(currentProps.getProperty(RAM_CACHE_MAX_SIZE,
					  ramCacheMaxSize));
	setEnableVirtualHosts(currentProps.getProperty(ENABLE_VIRTUAL_HOSTS,
						       enableVirtualHosts));

        setAdminRoot(currentProps.getProperty(ADMIN_ROOT, adminRoot));
	setNtService(currentProps.getProperty(NT_SERVICE, ntservice));
	// A port not given keeps the port already held by the superclass.
	super.setPort(currentProps.getProperty(PORT, port));

        HttpService service = (HttpService) this.service;

        // Alocate and load our servlet information
        try {
	    // A full load builds the helpers from scratch. A replace only updates the existing ones
	    // and assumes a full load created them first; a flag turned on only by a later replace
	    // finds no helper to update.
	    if (!repFlag) {
		// Do the complete initialization
		servletInfo = new HttpServletInfo(service);
		// The security, ACL and certificate helpers exist only when ACLs are enabled at full load;
		// otherwise their getters return null.
		if (getEnableAcls()) {
		    httpSecurityInfo = new HttpSecurity(service);
		    aclMan = new AclManager(service);
		    certman = new CertificateManager();
		}
		if (getEnableProxy()) {
		    proxyProperties=new ProxyProperties(service);
		    // The proxy reads the combined table, not just the new properties, so it sees keys
		    // from earlier loads too.
		    proxyProperties.load(currentProps);
		}
	    } else {
		// Do a partial replacement
		servletInfo.updateProperties(properties);
		if (getEnableAcls())
		    httpSecurityInfo.updateProperties(properties);
		if (getEnableProxy())
		    proxyProperties.load(currentProps);
	    }
        } catch (IOException e) {
	    // Load failures are reported and loading goes on, so doc roots, mime types and aliases are
	    // still read.
	    service.error("Cannot load properties: " + e.getMessage());
        } catch(Exception e) {
	    service.error("Cannot load properties", e);
        }

        // get those docRoots from configuration
	ServiceConfiguration sconf = service.getConfiguration();
	ExProperties docRoots = null;
        try {
	    // A missing group shows up as IllegalArgumentException; each group is optional and a
	    // missing one leaves the previous value.
	    docRoots = sconf.getGroupProperties(DOC_GROUP);
	    processDocRoots(docRoots);
	}  catch (IllegalArgumentException iae) {
	    // No doc roots.  Do nothing
	}
	
	// now read in mime stuff
	try {
	    // The mime table is swapped for the new group object rather than merged with the old one.
	    mimeInfo = sconf.getGroupProperties(MIME_GROUP);
	}  catch (IllegalArgumentException iae) {
	    // No mime types.  Do nothing
	}

	// next, file aliases
	try {
	    // get those file aliases from configuration
	    fileAliases.load(sconf.getGroupProperties(FILE_ALIAS_GROUP));
	    // also, add item to aliases that points to /system directory
	    String sysFileDir=serviceRoot+SYSTEM_DIR;
	    // The /system alias is added after the configured aliases, so a configured /system entry
	    // is overwritten here. A bad expression in the configured aliases skips this step as well.
	    sysFileDir=sysFileDir.replace('/', File.separatorChar);
	    fileAliases.put(SYSTEM_DIR, sysFileDir);

	}  catch (REException re) {
	    // Do nothing for bad regular expression
	}  catch (IllegalArgumentException iae) {
	    // No file aliases.  Do nothing
	}
	    
	// next, servlet aliases
	try {
	    // Servlet aliases load on every call, including partial replacements from update.
	    servletAliases.load(sconf.getGroupProperties(SERVLET_ALIAS_GROUP));
	}  catch (IllegalArgumentException iae) {
	    // no servlet aliases
	}

        // Certificates load only when ACLs were enabled at some full load and certman exists.
        if (certman != null)
            certman.load(properties);
    }

    //
    // Property access methods
    //

    /**
     * get default welcome file name.  This is the file name subsequent to 
     * a slash in a URL like:  http://www.host.example/docroot/systemonly/
     * Often will be index.html
     */
    public String getWelcome() {
	return welcome;
    }

    /**
     * Set the name of the default welcome file.
     * @exception IllegalArgumentException.
     * @see #getWelcome
     */
    public void setWelcome(String welcome) {
	// Null is refused so the file servlet always gets a name to append to directory URLs.
	if (welcome == null) throw new IllegalArgumentException();
	this.welcome = welcome;
	// If we are currently using a file servlet, notify it of the change.
	if (fileServlet != null)
	    fileServlet.welcomeChanged(this.welcome);
    }

    /**
     * Get file ACL enabling flag.
     */
    public boolean getEnableAcls() {
	return enableAcls;
    }

    /**
     * Get URL loading enabling flag.
     */
    public boolean getEnableUrlLoading() {
	return enableUrlLoading;
    }

    /**
     * Set URL loading enabling flag.
     */
    public void setEnableUrlLoading(boolean flag) {
	enableUrlLoading = flag;
    }

    /**
     * Set the acl enabling flag.
     */
    public void setEnableAcls(boolean flag) {
	enableAcls = flag;
    }

    /**
     * Set the servlet acl enabling flag.
     */
    public void setEnableServletAcls(boolean flag) {
	enableServletAcls = flag;
    }

    /**
     * Get the virtual hosts enabled flag.
     */
    public boolean getEnableVirtualHosts() {
	return enableVirtualHosts;
    }
    
    /**
     * Enable/disable virtual hosts.
     */
    public void setEnableVirtualHosts(boolean flag) {
	enableVirtualHosts = flag;
    }
    
    /**
     * Get the proxy enabled flag.
     */
    public boolean getEnableProxy() {
	return enableProxy;
    }
    
    /**
     * Enable/disable proxy.
     */
    public void setEnableProxy(boolean flag) {
	enableProxy=flag;
    }
    
    /**
     * Get the filters enabled flag.
     */
    public boolean getEnableFilters() {
	return enableFilters;
    }

    /**
     * Enable/disable filters.
     */
    public void setEnableFilters(boolean flag) {
	enableFilters=flag;
    }
    
    /**
     * Get the admin root
     */
    public String getAdminRoot() {
	return adminRoot;
    }
    
    /**
     * Set the admin root directory
     */
    public void setAdminRoot(String root) {
	adminRoot = root;
    }

    /** 
     * Return the default doc root. This should not be called directly
     * unless necessary.  Use request.getService().getRealPath() instead.
     * @see sun.server.http.HttpService#getRealPath
     */
    public String getDocRoot(String host) {
	// A null host returns the default root; a host with no entry of its own returns null, with no
	// fallback to the default.
	if (host == null)
	    return docRootDefault;
	// Synchronized on docProps so a lookup does not run in the middle of processDocRoots.
	synchronized (docProps) {
	    // The key is "doc.root." plus the host, so the doc group has to use that form for host
	    // lookups to match.
	    return docProps.getProperty(DEFAULT_DOC_ROOT_PROP + "." + host);
	}
    }
    
    /**
     * Getter for RAM cache entry size.
     */
    public int getRamCacheEntrySize() {
	return ramCacheEntrySize;
    }

    /**
     * Setter for RAM cache entry size.
     */
    public void setRamCacheEntrySize(int sz) {
	// Negative sizes are refused; zero is accepted.
	if (sz < 0) {
	    throw new IllegalArgumentException();
	}
	ramCacheEntrySize = sz;
    }

    /**
     * Getter for RAM cache max size.
     */
    public int getRamCacheMaxSize() {
	return ramCacheMaxSize;
    }

    /**
     * Setter for RAM cache max size.
     */
    public void setRamCacheMaxSize(int sz) {
	if (sz < 0) {
	    throw new IllegalArgumentException();
	}
	ramCacheMaxSize = sz;
    }

    /**
     * HTTP/1.1: Getter for "max" count in "Keep-Alive" header.
     */
    public int getKeepAliveCount() {
	return keepAliveCount;
    }

    /**
     * HTTP/1.1: Setter for "max" count in "Keep-Alive" header.
     */
    public void setKeepAliveCount(int max) {
	// Zero is accepted; only negative counts are refused.
	if (max < 0) {
	    throw new IllegalArgumentException();
	}
	keepAliveCount = max;
    }

    /**
     * HTTP/1.1: Getter for "timout" value in "Keep-Alive" header.
     */
    public int getKeepAliveTimeout() {
	return keepAliveTimeout;
    }

    /**
     * HTTP/1.1: Setter for "timout" value in "Keep-Alive" header.
     */
    public void setKeepAliveTimeout(int timeout) {
	// In seconds; zero is accepted, negatives are refused.
	if (timeout < 0) {
	    throw new IllegalArgumentException();
	}
	keepAliveTimeout = timeout;
    }

    /**
     * Getter for "run as means NT Service" attribute.
     */
    public boolean getNtService() {
	return ntservice;
    }

    /**
     * Setter for "run as means NT Service" attribute.
     */
    public void setNtService(boolean flag) {
	ntservice = flag;
    }

    //
    // MORE PROPERTY GET functions
    //

    /**
     * return table of aliases from document real URL to
     * actual local filesystem location.
     */
    public Rules getFileAliases() {
	return fileAliases;
    }

    /**
     * return table of servlet aliases.
     */
    public Rules getServletAliases() {
	return servletAliases;
    }

    /**
     * Get table of mime info.
     */
    public ExProperties getMimeInfo() {
	return mimeInfo;
    }

    /**
     * Get table of proxy properties.
     */
    public ProxyProperties getProxyProperties() {
	return proxyProperties;
    }

    /**
     * Get certificate manager.
     */
    public CertificateManager getCertificateManager() {
	return certman;
    }

    /**
     * Return servlet information.
     */
    public HttpServletInfo getServletInfo() {
	return servletInfo;
    }
    
    //
    // Observer methods
    //

    public void update(Observable o, Object arg) {
	ExProperties props;
	
	// Anything that is not an ExProperties, null excepted, is ignored without a trace.
	try {  // do a rudimentary type check
	    props = (ExProperties)arg;
	    debug("Update called with " + props);
	    // Notifications always do a partial replace, which needs an earlier full load.
	    load(props, true);	// do partial replacement
	} catch (ClassCastException e) {
	    return;
	}
    }
    
    
    //
    // Package methods
    //

    /**
     * Returns the HttpSecurity instance
     */
    HttpSecurity getHttpSecurity() {
	return httpSecurityInfo;
    }

    /**
     * Returns the AclManager instance
     */
    AclManager getAclManager() {
	return aclMan;
    }

    /**
     * Register the FileServlet
     */
    void registerFileServlet(FileServlet fs) {
	fileServlet = fs;
    }
    
    //
    // Private methods
    //

    private static void debug(String str) {
    }
    
    /**
     * Given a path, determine it's absolute path.  If the path is not
     * absolute to begin with, we use the service root to resolve it.
     */
    private String resolveFile(String path) {
        File f = new File(path);
        if (!f.isAbsolute())
            f = new File(serviceRoot, path.replace('/', File.separatorChar));
        return f.getAbsolutePath();
    }

    /**
     * We take a host of properties and use them to set our docRoot properties
     */
    private void processDocRoots(ExProperties props) {
        synchronized (docProps) { 
            // A new table each time, so host roots removed from the configuration disappear. The
            // lock is on the old object while the field is swapped, so readers that have already
            // fetched the new object do not wait for it.
            docProps = new ExProperties();
            Enumeration e = props.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                setDocRoot(key, props.getProperty(key));
            }
        }
    }
    
    /**
     * Set host-specific doc root
     */
    private void setDocRoot(String host, String path) {
        String fullPath;
        // "default" takes the current default root, so an entry loaded before the default key is
        // set gets the older default.
        if (path.equals(DOC_ROOT_DEFAULT_INDICATOR))
            fullPath = docRootDefault;
        else
            fullPath = resolveFile(path);
        // The key "doc.root" itself names the default root, not a host.
        if (host != null && host.equals(DEFAULT_DOC_ROOT_PROP))
            host = null;
        if (host == null) {
            docRootDefault = fullPath;
        }
        else {
            // Once set, vhostHint stays true for the life of this object.
            vhostHint = true;
            docProps.setProperty(host, fullPath);
        }
    }
}

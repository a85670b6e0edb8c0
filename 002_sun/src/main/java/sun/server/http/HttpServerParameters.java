/*
 * Holds the HTTP server's settings, each starting from a DEFAULT_ constant, and moves them to and
 * from an ExProperties under fixed keys. load keeps a reference to the given properties, passes
 * each value through its setter so the range checks apply, then lets the superclass load its own
 * part; save writes the same keys and then calls the superclass. The default document root lives
 * in a field, while per-host roots are stored as "doc.root.<host>" entries read and written
 * straight through the properties kept by load. The no-arg constructor instead takes the document
 * root from the server.root system property.
 */
package sun.server.http;

import java.io.File;
import java.util.Enumeration;

import sun.server.ServerParameters;
import sun.server.misc.ExProperties;

public class
HttpServerParameters
extends ServerParameters
{
/**
 * Set only by load; it holds the per-host doc roots that getDocRoot, setDocRoot and the
 * virtual-config methods read and change, so those host calls need load to have run first.
 */
private ExProperties props;

public static final String  DEFAULT_WELCOME         = "index.html";
public static final boolean DEFAULT_ENABLE_ACLS     = true;
public static final boolean DEFAULT_ENABLE_LOADING  = false;
public static final boolean DEFAULT_ENABLE_PROXY    = false;
public static final int     DEFAULT_RAM_CACHE_ENTRY_SIZE = 8000;
public static final int     DEFAULT_KEEP_ALIVE_COUNT = 5;
public static final int     DEFAULT_KEEP_ALIVE_TIMEOUT = 30;
public static final boolean DEFAULT_ENABLE_VIRTUAL_HOSTS = false;

public static final boolean DEFAULT_NT_SERVICE = false;

public static final String  DEFAULT_ADMIN_ROOT      = "admin";
public static final String  DEFAULT_DOC_ROOT        = "public_html";

protected String  welcome              = DEFAULT_WELCOME;
protected boolean enableAcls           = DEFAULT_ENABLE_ACLS;
protected boolean enableUrlLoading     = DEFAULT_ENABLE_LOADING;
protected boolean enableProxy          = DEFAULT_ENABLE_PROXY;
protected int     ramCacheEntrySize    = DEFAULT_RAM_CACHE_ENTRY_SIZE;
protected int     keepAliveCount       = DEFAULT_KEEP_ALIVE_COUNT;
protected int     keepAliveTimeout     = DEFAULT_KEEP_ALIVE_TIMEOUT;
protected boolean enableVirtualHosts   = DEFAULT_ENABLE_VIRTUAL_HOSTS;

protected String  adminRoot            = DEFAULT_ADMIN_ROOT;
protected String  docRoot              = DEFAULT_DOC_ROOT;

protected boolean ntservice            = DEFAULT_NT_SERVICE;

public
HttpServerParameters()
{
	String    serverRoot;
	
	serverRoot = System.getProperty("server.root");
	// Without server.root there is no document root, so the whole process exits with status 1.
	if (serverRoot == null) {
		System.err.println("server.root not specified");
		System.exit(1);
	}
	// Slashes become the platform separator, for example "a/b" becomes "a\b" on Windows; a null
	// host sets the default root field.
	setDocRoot(null, serverRoot.replace('/', File.separatorChar) );
}

public
HttpServerParameters(ExProperties props)
{
	load(props);
}


public String
getWelcome()
{
	return welcome;
}

public void
setWelcome(String value)
{
	if (value == null)
		throw new IllegalArgumentException();
	this.welcome = value; 
}

public boolean
getEnableAcls()
{
	return enableAcls;
}

public boolean
getEnableUrlLoading()
{
	return enableUrlLoading;
}

public void
setEnableUrlLoading(boolean value)
{
	this.enableUrlLoading = value;
}

public void
setEnableAcls(boolean value)
{
	this.enableAcls = value; 
}

public boolean
getEnableVirtualHosts()
{
	return enableVirtualHosts;
}

public void
setEnableVirtualHosts(boolean value)
{
	this.enableVirtualHosts = value; 
}

public boolean
getEnableProxy()
{
	return enableProxy;
}

public void
setEnableProxy(boolean value)
{
	this.enableProxy = value; 
}

public String
getAdminRoot()
{
	return adminRoot;
}

public void
setAdminRoot(String value)
{
	this.adminRoot = value; 
}

public String
getDocRoot(String host)
{
	// A null host gives the default root field; any other host is looked up under
	// "doc.root.<host>", for example host "h" reads "doc.root.h".
	return host == null ? docRoot : 
		props.getProperty("doc.root." + host); 
}

public void
setDocRoot(String host, String value)
{
	if (host == null) {
		this.docRoot = value;
		return;
	}
	props.setProperty("doc.root." + host, value);
}

/**
 * Output alternates a name line and a root line; with the default "public_html" and one host "h"
 * mapped to "/x" it yields "doc.root\npublic_html\nh\n/x\n". It holds the same lock as add,
 * delete, load and save.
 */
public synchronized String
getVirtualConfig()
{
	StringBuffer buffer;
	String       prefix;
	int          prefixLength;
	char         NEW_LINE = '\n';

	buffer = new StringBuffer(256);
	prefix = "doc.root.";
	prefixLength = prefix.length();

	// the default doc root comes first, then one key/value pair per virtual host
	buffer.append("doc.root").append(NEW_LINE).
	append(docRoot).append(NEW_LINE);
	for (Enumeration e = props.propertyNames(); e.hasMoreElements(); ) {
		String key = (String)e.nextElement();
		if (key.startsWith(prefix)) {
			buffer.append(key.substring(prefixLength)).append(NEW_LINE);
			buffer.append(props.getProperty(key)).append(NEW_LINE);
		}
	}
	return buffer.toString();
}

public synchronized void
addVirtualConfig(String host, String docRoot)
{
	// The name "doc.root" means the default root: it is stored under the bare key and also copied
	// into the field, so getDocRoot(null) and save see the new value.
	if (host.equals("doc.root")) {
		props.put(host, docRoot);
		this.docRoot = docRoot;
		return;
	}
	props.put("doc.root." + host, docRoot);
}

public synchronized void
deleteVirtualConfig(String host)
{
	if (host.equals("doc.root")) {
		props.remove(host);
		// Removing the default root resets the field to DEFAULT_DOC_ROOT instead of keeping the
		// removed value.
		this.docRoot = DEFAULT_DOC_ROOT;
		return;
	}
	props.remove("doc.root." + host);
}

public int
getRamCacheEntrySize()
{
	return ramCacheEntrySize;
}

public void
setRamCacheEntrySize(int value)
{
	// Zero is accepted; only negative sizes throw.
	if (value < 0)
		throw new IllegalArgumentException();
	ramCacheEntrySize = value;
}

public int
getKeepAliveCount()
{
	return keepAliveCount;
}

public void
setKeepAliveCount(int value)
{
	if (value < 0)
		throw new IllegalArgumentException();
	keepAliveCount = value;
}

public int
getKeepAliveTimeout()
{
	return keepAliveTimeout;
}

public void
setKeepAliveTimeout(int value)
{
	if (value < 0)
		throw new IllegalArgumentException();
	keepAliveTimeout = value;
}

public boolean
getNtService()
{
	return ntservice;
}

public void
setNtService(boolean value)
{
	ntservice = value;
}

public synchronized void
load(ExProperties props)
{
	// Stored first, so the per-host lookups done later go to this same properties set.
	this.props = props;
	// Each key falls back to the current field, so a missing key keeps the default. A null welcome
	// or a negative number throws IllegalArgumentException midway, after the earlier fields are
	// already set.
	setWelcome(props.getProperty("welcome", welcome));
	setEnableAcls(props.getProperty("enable.acls", enableAcls));
	setEnableUrlLoading(props.getProperty("enable.urlLoading", enableUrlLoading));
	setEnableProxy(props.getProperty("enable.proxy", enableProxy));
	setKeepAliveCount(props.getProperty("keepalive.count", keepAliveCount));
	setKeepAliveTimeout(props.getProperty("keepalive.timeout", keepAliveTimeout));
	setRamCacheEntrySize(props.getProperty("ramcache.entry.size", ramCacheEntrySize));
	setEnableVirtualHosts(props.getProperty("enable.virtualHosts", enableVirtualHosts));
	setAdminRoot(props.getProperty("admin.root", adminRoot));
	setDocRoot(null, props.getProperty("doc.root", docRoot));
	setNtService(props.getProperty("ntservice", ntservice));
	super.load(props);
}

public synchronized void
save(ExProperties props)
{
	// Writes into the properties passed in; per-host "doc.root.<host>" entries are not copied
	// here, only the default root is.
	props.setProperty("welcome", welcome); 
	props.setProperty("enable.acls", enableAcls);
	props.setProperty("enable.urlLoading", enableUrlLoading);
	props.setProperty("enable.proxy", enableProxy);
	props.setProperty("keepalive.count", keepAliveCount);
	props.setProperty("keepalive.timeout", keepAliveTimeout);
	props.setProperty("ramcache.entry.size", ramCacheEntrySize);
	props.setProperty("enable.virtualHosts", enableVirtualHosts);
	props.setProperty("admin.root", adminRoot);
	props.setProperty("doc.root", docRoot);
	props.setProperty("ntservice", ntservice);

	super.save(props);
}

}

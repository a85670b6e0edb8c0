package sun.server;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Key;
import java.util.StringTokenizer;

import sun.security.jsafe.KeyStore;
import sun.security.ssl.CertChain;
import sun.server.misc.ExProperties;

/**
 * ServerParameters provides server properties that are common to all server
 * implementations.  Properties include the server name, version, transport,
 * vendor, host name, port number, and thread pool parameters.
 *
 */
public class ServerParameters 
{
    /**
     * Default server name.
     */
    public static final String DEFAULT_NAME	    = "unknown";

    /**
     * Default server version.
     */
    public static final String DEFAULT_VERSION	    = "unknown";

    /**
     * Default server vendor.
     */
    public static final String DEFAULT_VENDOR	    = "unknown";

    /**
     * Default server host.
     */
    public static final String DEFAULT_HOST	    = defaultHost();

    /**
     * Default server transport.
     */
    public static final String DEFAULT_TRANSPORT    = "tcp";

    /**
     * Default server port.
     */
    public static final int DEFAULT_PORT	    = 8080;

    /**
     * Default backlog.
     */
    public static final int DEFAULT_BACKLOG	    = 50;

    /**
     * Default minimum number of threads.
     */
    public static final int DEFAULT_MIN_THREADS	    = 10;

    /**
     * Default maximum number of threads.
     */
    public static final int DEFAULT_MAX_THREADS	    = 50;

    /**
     * Default thread timeout (in seconds).
     */
    public static final int DEFAULT_TIMEOUT	    = 60;

    /**
     * Default grace period between revocation notification and the loss of all
     * rights.
     */
    public static final int DEFAULT_GRACE	    = 30;

    /**
     * The server name.
     */
    protected String name	    = DEFAULT_NAME;

    /**
     * The server version.
     */
    protected String version	    = DEFAULT_VERSION;

    /**
     * The server transport.
     */
    protected String transport	    = DEFAULT_TRANSPORT;

    /**
     * The server vendor.
     */
    protected String vendor	    = DEFAULT_VENDOR;

    /**
     * The login used to run the server
     * (null means the current user).
     */
    protected String user;

    /**
     * The login group used to run the server
     * (null means the current group).
     */
    protected String group;

    /**
     * The fully qualified host name for this server.
     */
    protected String host	    = DEFAULT_HOST;

    /**
     * The port this server will listen on.
     */
    protected int port		    = DEFAULT_PORT;

    /**
     * The backlog.
     */
    protected int backlog	    = DEFAULT_BACKLOG;

    /**
     * The minimum number of threads.
     */
    protected int minThreads	    = DEFAULT_MIN_THREADS;

    /**
     * The maximum number of threads.
     */
    protected int maxThreads	    = DEFAULT_MAX_THREADS;

    /**
     * The thread timeout (in seconds).
     */
    protected int timeout	    = DEFAULT_TIMEOUT;

    /**
     * The grace period (in seconds) between revocation notification and the 
     * loss of all rights.
     */
    protected int grace		    = DEFAULT_GRACE;

    /**
     * Constructor.
     */
    public ServerParameters() {
    }

    /**
     * Constructor.
     * @param props server properties
     */
    public ServerParameters(ExProperties props) {
	// The fields already hold their defaults at this point, so load() falls back to them for any
	// key the properties lack.
	load(props);
    }

    /**
     * Return the server name.
     */
    public synchronized String getName() {
	return name;
    }
    
    /**
     * Set the server name.
     * @exception IllegalArgumentException name is null
     */
    public synchronized void setName(String name) {
	// Every String setter rejects null, so name, version, transport, vendor and host stay non-null
	// once set through a setter.
	if (name == null)
	    throw new IllegalArgumentException();

	this.name = name;
    }
    
    /**
     * Return the server version.
     */
    public synchronized String getVersion() {
	return version;
    }
    
    /**
     * Set the server version.
     * @exception IllegalArgumentException version is null
     */
    public synchronized void setVersion(String version) {
	if (version == null)
	    throw new IllegalArgumentException();

	this.version = version;
    }
    
    /**
     * Return the server transport.
     */
    public synchronized String getTransport() {
	return transport;
    }
    
    /**
     * Set the server transport.
     * @exception IllegalArgumentException transport is null
     */
    public synchronized void setTransport(String transport) {
	if (transport == null)
	    throw new IllegalArgumentException();

	this.transport = transport;
    }
    
    /**
     * Return the server vendor.
     */
    public synchronized String getVendor() {
	return vendor;
    }
    
    /**
     * Set the server vendor.
     * @exception IllegalArgumentException vendor is null
     */
    public synchronized void setVendor(String vendor) {
	if (vendor == null)
	    throw new IllegalArgumentException();

	this.vendor = vendor;
    }

    /**
     * Return the server login.
     */
    public synchronized String getUser() {
	return user;
    }

    /**
     * Set the server login.
     */
    public synchronized void setUser(String user) {
	this.user = user;
    }

    /**
     * Return the server login group.
     */
    public synchronized String getGroup() {
	return group;
    }

    /**
     * Set the server login group.
     */
    public synchronized void setGroup(String group) {
	this.group = group;
    }

    /**
     * Return the host.
     */
    public synchronized String getHost() {
	return host;
    }

    /**
     * Set the server host.
     * @exception IllegalArgumentException host is null
     */
    public synchronized void setHost(String host) {
	if (host == null)
	    throw new IllegalArgumentException();

	this.host = host;
    }

    /**
     * Return the port.
     */
    public synchronized int getPort() {
	return port;
    }
    
    /**
     * @exception IllegalArgumentException port < 0
     */
    public synchronized void setPort(int port) {
	// Only negative ports are rejected; 0 is accepted as is.
	if (port < 0)
	    throw new IllegalArgumentException();

	this.port = port;
    }

    /**
     * Return the backlog.
     */
    public synchronized int getBacklog() {
	return backlog;
    }
    
    /**
     * @exception IllegalArgumentException backlog < 0
     */
    public synchronized void setBacklog(int backlog) {
	if (backlog < 0)
	    throw new IllegalArgumentException();

	this.backlog = backlog;
    }
    
    /**
     * Return the minimum number of threads.
     */
    public synchronized int getMinThreads() {
	return minThreads;
    }
    
    /**
     * @exception IllegalArgumentException minThreads < 0
     */
    public synchronized void setMinThreads(int minThreads) {
	if (minThreads < 0)
	    throw new IllegalArgumentException();

	this.minThreads = minThreads;
    }
    
    /**
     * Return the maximum number of threads.
     */
    public synchronized int getMaxThreads() {
	return maxThreads;
    }
    
    /**
     * @exception IllegalArgumentException maxThreads < 0
     */
    public synchronized void setMaxThreads(int maxThreads) {
	if (maxThreads < 0)
	    throw new IllegalArgumentException();

	this.maxThreads = maxThreads;
    }
    
    /**
     * Return the timeout.
     */
    public synchronized int getTimeout() {
	return timeout;
    }
    
    /**
     * @exception IllegalArgumentException timeout < 0
     */
    public synchronized void setTimeout(int timeout) {
	if (timeout < 0)
	    throw new IllegalArgumentException();

	this.timeout = timeout;
    }

    /**
     * Return the grace period.
     */
    public synchronized int getGrace() {
	return grace;
    }
    
    /**
     * @exception IllegalArgumentException grace < 0
     */
    public synchronized void setGrace(int grace) {
	if (grace < 0)
	    throw new IllegalArgumentException();

	this.grace = grace;
    }
    
    /**
     * Reset the server parameters to default values.
     */
    public synchronized void reset() {
	// The host goes back to DEFAULT_HOST, which was computed once when the class loaded, so there
	// is no new lookup. The key and certificate chain are left as they were.
	name		= DEFAULT_NAME;
	version		= DEFAULT_VERSION;
	transport	= DEFAULT_TRANSPORT;
	vendor		= DEFAULT_VENDOR;
	user		= null;
	group		= null;
	host		= DEFAULT_HOST;
	port		= DEFAULT_PORT;
	backlog		= DEFAULT_BACKLOG;

	minThreads	= DEFAULT_MIN_THREADS;
	maxThreads	= DEFAULT_MAX_THREADS;
	timeout		= DEFAULT_TIMEOUT;

	grace		= DEFAULT_GRACE;
    }
    
    /**
     * Load server parameters from the given properties.
     */
    public synchronized void load(ExProperties props) {
	// Each default is the field's current value, so a key that is absent keeps the value already
	// held rather than the class default. Call reset() first to load over the defaults.
	setName(props.getProperty("server", name));
	setVersion(props.getProperty("server.version", version));
	setTransport(props.getProperty("server.transport", transport));
	setVendor(props.getProperty("server.vendor", vendor));
	// User and group take no fallback, so if server.user or server.group is missing, the field is
	// set to whatever getProperty returns for that key.
	setUser(props.getProperty("server.user"));
	setGroup(props.getProperty("server.group"));
	setHost(props.getProperty("server.host", host));
	// A negative value here makes the setter throw IllegalArgumentException out of load(). The
	// settings above it are already applied by then, and the keys are not read.
	setPort(props.getProperty("server.port", port));
	setBacklog(props.getProperty("server.backlog", backlog));
	setMinThreads(props.getProperty("server.min.threads", minThreads));
	setMaxThreads(props.getProperty("server.max.threads", maxThreads));
	setTimeout(props.getProperty("server.timeout", timeout));
	setGrace(props.getProperty("server.grace", grace));

	// Keys are read after every plain setting, from server.keys or "admin/keys" when that key is
	// absent.
	try {
	    readKeys(props.getProperty(PROP_KEYS, DEFAULT_KEYS));
	} catch (IOException e) {
	    // Both are cleared together on an I/O failure, so a key is never kept alongside a chain
	    // from an earlier load.
	    chain = null;
	    privKey = null;
	}
    }
    
    /**
     * Save server parameters in the given properties.
     */
    public synchronized void save(ExProperties props) {
	props.setProperty("server", name);
	props.setProperty("server.version", version);
	props.setProperty("server.transport", transport);
	props.setProperty("server.vendor", vendor);

	// Null user and group are skipped, so the saved properties have no such keys. A later load
	// then reads the key as absent. The key file setting and the keys themselves are not saved.
	if (user != null)
	    props.setProperty("server.user", user);

	if (group != null)
	    props.setProperty("server.group", group);

	props.setProperty("server.host", host);
	props.setProperty("server.port", port);
	props.setProperty("server.backlog", backlog);
	props.setProperty("server.min.threads", minThreads);
	props.setProperty("server.max.threads", maxThreads);
	props.setProperty("server.timeout", timeout);
	props.setProperty("server.grace", grace);
    }
    
    /**
     * Return the default host.
     */
    private static String defaultHost() {
	// Order of preference: the host name if it contains a dot, then the short name joined with the
	// domain from /etc/resolv.conf, then the IP address.
	String host = null;
	String ip = null;

	try {
	    InetAddress addr = InetAddress.getLocalHost();
	    host = addr.getHostName();
	    ip = addr.getHostAddress();

	    if (host.indexOf('.') == -1) {
		// Host name is not fully qualified
		File resolv = new File("/etc/resolv.conf");
		if (resolv.exists() && resolv.canRead()) {
		    DataInputStream in =
			new DataInputStream(new FileInputStream(resolv));

		    String line;
		    while ((line = in.readLine()) != null) {
			StringTokenizer tokenizer = new StringTokenizer(line);
			// Only a line of exactly two tokens whose first token is "domain" counts. A line with
			// extra tokens after the domain is skipped.
			if (tokenizer.countTokens() == 2 &&
			    tokenizer.nextToken().equals("domain")) {
			    String domain = tokenizer.nextToken();
			    in.close();
			    return host + "." + domain;
			}
		    }
		    return ip;
		} else
		    return ip;
	    }

	    return host;
	} catch (UnknownHostException e) {
	    // Null here makes DEFAULT_HOST null as well, and the same null comes back after reset().
	    return null;
	} catch (Exception e) {
	    // Any other failure happens after getLocalHost() succeeded, so ip is normally set and is
	    // returned as the fallback.
	    e.printStackTrace(System.err);
	    return ip;
	}
    }

    // Keystore support

    /**
     * Default key file.
     */
    private final String DEFAULT_KEYS   = "admin/keys";

    /**
     * Key file property.
     */
    private final String PROP_KEYS   = "server.keys";

    /**
     * Certificate chain for this server.
     */
    private CertChain chain;

    /**
     * Private key for this server.
     */
    private Key privKey;

    /**
     * Return this server's private key. 
     */
    public Key getPrivateKey() {
	return privKey;
    }

    /**
     * Return the Certificate chain for this server. 
     */
    public CertChain getCertChain() {
	return chain;
    }

    /**
     * Read key file and load the private key and CertChain from it.
     */
    private void readKeys(String file) throws IOException {
	KeyStore kStore = new KeyStore(file);

	// If either getter throws IOException, load() clears both fields.
	privKey = kStore.getPrivateKey();
	chain = kStore.getCertChain();
    }
}

package sun.server;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.StringTokenizer;

import sunw.server.util.ExProperties;

/**
 * This class holds all of the parameters for a service in one 
 * place.
 *
 * Note the local host name may not include the domain. In that case
 * the domain from /etc/resolv.conf is appended to the default host name.
 */
public class ServiceParameters {
    // The service name
    public static final String DEFAULT_NAME = "unknown";
    protected String name = DEFAULT_NAME;

    // The service version
    public static final String DEFAULT_VERSION = "unknown";
    protected String version = DEFAULT_VERSION;

    // The service transport (tcp or ssl)
    public static final String DEFAULT_TRANSPORT = "tcp";
    protected String transport = DEFAULT_TRANSPORT;

    // The service vendor
    public static final String DEFAULT_VENDOR = "unknown";
    protected String vendor = DEFAULT_VENDOR;

    // The user the service runs as (under UNIX)
    protected String user;

    // The group the service runs as (under UNIX)
    protected String group;

    // The host name of the server
    public static final String DEFAULT_HOST = defaultHost(); 
    /**
     * Computed once when the class is initialized, so every instance and reset() share one host
     * value, and later host or resolver changes are not seen.
     */
    protected String host = DEFAULT_HOST;

    // The port to listen on
    public static final int DEFAULT_PORT = 8080;
    protected int port = DEFAULT_PORT;

    // The connection backlog
    public static final int DEFAULT_BACKLOG = 50;
    protected int backlog = DEFAULT_BACKLOG;

    // The minimum number of service threads
    public static final int DEFAULT_MIN_THREADS = 10;
    protected int minThreads = DEFAULT_MIN_THREADS;

    // The maximum number of service threads
    public static final int DEFAULT_MAX_THREADS = 50;
    protected int maxThreads = DEFAULT_MAX_THREADS;

    // The service timeout (in seconds)
    public static final int DEFAULT_TIMEOUT = 60;
    protected int timeout = DEFAULT_TIMEOUT;

    // The service grace period (in seconds)
    public static final int DEFAULT_GRACE = 30;
    protected int grace = DEFAULT_GRACE;

    // The service that holds this set of parameters
    protected Service service;

    // The end point Descriptor
    protected String endpointClass = "unknown";    

    /**
     * Creates a new service parameters object.
     */
    public ServiceParameters(Service service) {
	this.service = service;
    }

    /**
     * Creates a new service parameters object with the parameters
     * from the specified properties.
     */
    public ServiceParameters(Service service, ExProperties properties) {
	this(service);
	// load runs after this(service), so the field initializers are already set and serve as the
	// fallbacks for keys that are missing.
	load(properties);
    }

    /**
     * Gets the service that holds this set of parameters.
     * @return the service
     */
    public Service getService() {
	return service;
    }

    /**
     * Sets the service that holds this set of parameters.
     */
    public void setService(Service service) {
	this.service = service;
    }

    /**
     * Returns the service name.
     * The service name defaults to DEFAULT_NAME.
     *
     * @return service name
     * @see #setName
     * @see #DEFAULT_NAME
     */
    public synchronized String getName() {
	return name;
    }

    /**
     * Set the service name.
     * @see #getName
     */
    public synchronized void setName(String name) {
	// Null is rejected, so the name, version, transport, vendor and host getters never return
	// null.
	if (name == null) {
	    throw new IllegalArgumentException();
	}
	this.name = name;
    }

    /**
     * Returns the service version.
     * The service version defaults to DEFAULT_VERSION.
     *
     * @return service version
     * @see #setVersion
     * @see #DEFAULT_VERSION
     */
    public synchronized String getVersion() {
	return this.version;
    }

    /**
     * Set the service version .
     * @see #getVersion
     */
    public synchronized void setVersion(String version) {
	if (version == null) {
	    throw new IllegalArgumentException();
	}
	this.version = version;
    }

    /**
     * Returns the service transport.
     * The service transport defaults to DEFAULT_TRANSPORT.
     *
     * @return service transport
     * @see #setTransport
     * @see #DEFAULT_TRANSPORT
     */
    public synchronized String getTransport() {
	return transport;
    }

    /**
     * Set the service transport.
     * @see #getTransport
     */
    public synchronized void setTransport(String transport) {
	if (transport == null) {
	    throw new IllegalArgumentException();
	}
	this.transport = transport;
    }

    /**
     * Returns the service vendor.
     * The service vendor defaults to DEFAULT_VENDOR.
     *
     * @return service vendor
     * @see #setVendor
     * @see #DEFAULT_VENDOR
     */
    public synchronized String getVendor() {
	return vendor;
    }

    /**
     * Set the service vendor.
     * @see #getVendor
     */
    public synchronized void setVendor(String vendor) {
	if (vendor == null) {
	    throw new IllegalArgumentException();
	}
	this.vendor = vendor;
    }

    /**
     * Returns the username that identifies the user that runs the
     * service (on UNIX). By default, the user is null.
     *
     * @return service user (on UNIX) that runs the service
     * @see #setUser
     */
    public synchronized String getUser() {
	return user;
    }

    /**
     * Set the user that runs the service (on UNIX).
     * @see #getUser
     */
    public synchronized void setUser(String user) {
	this.user = user;
    }

    /**
     * Returns the group that runs the service (on UNIX).
     * By default, the group is null.
     *
     * @return service group that runs the service
     * @see #setGroup
     */
    public synchronized String getGroup() {
	return group;
    }

    /**
     * Set the group the service runs as (on UNIX).
     * @see #getGroup
     */
    public synchronized void setGroup(String group) {
	this.group = group;
    }

    /**
     * Returns the local host name.
     * The host defaults to DEFAULT_HOST.
     *
     * @return localhost name
     * @see #setHost
     * @see #DEFAULT_HOST
     */
    public synchronized String getHost() {
	return host;
    }

    /**
     * Set the local host name.
     * @see #getHost
     */
    public synchronized void setHost(String host) {
	if (host == null) {
	    throw new IllegalArgumentException();
	}
	this.host = host;
    }

    /**
     * Gets the localhost port to listen on.
     * The service port defaults to DEFAULT_PORT.
     *
     * @return a port that the service listens to for clients
     * @see #setPort
     * @see #DEFAULT_PORT
     */
    public synchronized int getPort() {
	return port;
    }

    /**
     * Sets the localhost port to listen on.
     * @see #getPort
     */
    public synchronized void setPort(int port) {
	// Only negative values are rejected; 0 and numbers above 65535 pass this check.
	if (port < 0) {
	    throw new IllegalArgumentException();
	}
	this.port = port;
    }

    /**
     * Gets the size of the connection queue of the service.
     * The connection queue size defaults to DEFAULT_BACKLOG.
     *
     * @return the size of the connection queue 
     * @see #setBacklog
     * @see #DEFAULT_BACKLOG
     */
    public synchronized int getBacklog() {
	return backlog;
    }

    /**
     * Sets the size of the connection queue of the service.
     * @see #getBacklog
     */
    public synchronized void setBacklog(int backlog) {
	if (backlog < 0) {
	    throw new IllegalArgumentException();
	}
	this.backlog = backlog;
    }

    /**
     * Gets the minimum number of threads the service will support.
     * The minimum number of service threads default to DEFAULT_MIN_THREADS.
     *
     * @return the minimum number of service threads
     * @see #setMinThreads
     * @see #DEFAULT_MIN_THREADS
     */
    public synchronized int getMinThreads() {
	return minThreads;
    }

    /**
     * Sets the minimum number of threads the service will support.
     * @see #getMinThreads
     */
    public synchronized void setMinThreads(int minThreads) {
	// Only negative counts are rejected; this value is not compared with maxThreads.
	if (minThreads < 0) {
	    throw new IllegalArgumentException();
	}
	this.minThreads = minThreads;
    }

    /**
     * Gets the maximum number of threads the service will support.
     *
     * @return the maximum number of service threads
     * @see #setMaxThreads
     * @see #DEFAULT_MAX_THREADS
     */
    public synchronized int getMaxThreads() {
	return maxThreads;
    }

    /**
     * Sets the maximum number of threads the service will support.
     * @see #getMaxThreads
     */
    public synchronized void setMaxThreads(int maxThreads) {
	if (maxThreads < 0) {
	    throw new IllegalArgumentException();
	}
	this.maxThreads = maxThreads;
    }

    /**
     * Gets the connection timeout in seconds for an idle connection.
     * The timeout defaults to DEFAULT_TIMEOUT.
     *
     * @return the connection timeout in seconds
     * @see #setTimeout
     * @see #DEFAULT_TIMEOUT
     */
    public synchronized int getTimeout() {
	return timeout;
    }

    /**
     * Sets the connection timeout in seconds.
     * @see #getTimeout
     */
    public synchronized void setTimeout(int timeout) {
	if (timeout < 0) {
	    throw new IllegalArgumentException();
	}
	this.timeout = timeout;
    }

    /**
     * Gets the connection grace period in seconds.
     * The grace period defaults to DEFAULT_GRACE.
     *
     * @return the connection grace period in seconds
     * @see #setGrace
     * @see #DEFAULT_GRACE
     */
    public synchronized int getGrace() {
	return grace;
    }

    /**
     * Sets the connection grace period in seconds.
     * @see #getGrace
     */
    public synchronized void setGrace(int grace) {
	if (grace < 0) {
	    throw new IllegalArgumentException();
	}
	this.grace = grace;
    }

    /**
     * Resets to default values.
     */
    public synchronized void reset() {
	// keydata is reset as well, but endpointClass and service keep their current values.
	name = DEFAULT_NAME; 
	version = DEFAULT_VERSION; 
	transport = DEFAULT_TRANSPORT;
	vendor = DEFAULT_VENDOR;
	user = null;
	group = null;
	host = DEFAULT_HOST;
	port = DEFAULT_PORT;
	backlog = DEFAULT_BACKLOG;
	minThreads = DEFAULT_MIN_THREADS;
	maxThreads = DEFAULT_MAX_THREADS;
	timeout = DEFAULT_TIMEOUT;
	grace = DEFAULT_GRACE;
	keydata = DEFAULT_KEYS;
    }

    /**
     * Loads all service parameters (overwritting old values) using the
     * specified properties.
     */
    public synchronized void load(ExProperties properties) { 
	load (properties, false);
    }

    /**
     * Loads all service parameters (overwritting old values) using the
     * specified properties. If skipServiceLoad is true, nothing is loaded.
     */
    public synchronized void load(ExProperties properties, boolean skipServiceLoad) { 
	
	// debug() does nothing, but the message, including the properties' string form, is still built
	// on every call.
	debug(new StringBuffer("Load ").append(properties).toString());

	// When skipServiceLoad is true, no field changes, including keydata and endpointClass.
	if (!skipServiceLoad) {

	    // Each current value is the fallback, so a missing key keeps the earlier setting. A bad
	    // value makes its setter throw partway through, and the fields set before it stay changed.
	    setName(properties.getProperty("service", name));
	    setVersion(properties.getProperty("service.version", version));
	    setTransport(properties.getProperty("service.transport", transport));
	    setVendor(properties.getProperty("service.vendor", vendor));
	    // user and group have no fallback, so a missing key sets them back to null.
	    setUser(properties.getProperty("service.user"));
	    setGroup(properties.getProperty("service.group"));
	    setHost(properties.getProperty("service.host", host));
	    // The int default picks the numeric form of getProperty, and its result goes straight to
	    // the range check in setPort.
	    setPort(properties.getProperty("service.port", port));
	    setBacklog(properties.getProperty("service.backlog", backlog));
	    setMinThreads(properties.getProperty("service.min.threads", 
						   minThreads));
	    setMaxThreads(properties.getProperty("service.max.threads", 
						   maxThreads));
	    setTimeout(properties.getProperty("service.timeout", timeout));
	    setGrace(properties.getProperty("service.grace", grace));	    
	    // Unlike the fields above, keydata falls back to DEFAULT_KEYS rather than to its current
	    // value.
	    keydata = properties.getProperty(PROP_KEYS, DEFAULT_KEYS);
	    // endpointClass keeps its current value, "unknown" at first, when the key is absent.
	    endpointClass = properties.getProperty(ENDPOINT_CLASS, endpointClass);
	}
    }
    

    /**
     * Return the local host name as per /etc/resolv.conf and java.
     * The following are the steps:
     * Using InetAddress.getLocalhost(), determine the IP and host name.
     * If the host name has a '.', assume it is already FQDN and retrun it.
     * If it doesnt, open '/etc/resolv.conf' and read the domain name if it
     * exists.
     *
     * If the local host is unknown, "localhost" is returned. If no domain
     * name can be found, or any other step fails, the host address is returned.
     */
    private static String defaultHost() {
	InetAddress host = null;
	File resolv = null;
	DataInputStream reader = null;
	String line = null;
	StringTokenizer tokenizer = null;
	
	// Temporary variables
	String hostName = null;
	String hostAddress = null;

	try {
	    // An UnknownHostException here gives "localhost".
	    host = InetAddress.getLocalHost();
	    hostName = host.getHostName(); // Get name as per InetAddress
	    hostAddress  = host.getHostAddress();
	    // A dot means the name already has a domain. A bare name such as "alpha" goes on to the
	    // resolver file.
	    if (hostName.indexOf('.') != -1) {
		// has domain name in the host.
		return hostName;
	    }

	    // Read '/etc/resolv.conf' to determine the domain name.
	    resolv = new File("/etc/resolv.conf");
	    // Without a readable resolver file, the numeric address is returned, not the short name.
	    if ((!resolv.exists()) || (!resolv.canRead())) {
		// Has no domain name. Return the host address.
		return hostAddress;
	    }

	    reader = new DataInputStream(new FileInputStream(resolv));
	    while ((line = reader.readLine()) != null) {
		// Process each line of /etc/resolv.conf
		tokenizer = new StringTokenizer(line);
		// Only lines with exactly two whitespace-separated tokens count, and the first "domain"
		// line wins. For example, "alpha" with "domain beta.org" gives "alpha.beta.org". Lines
		// such as "search" or "nameserver" are skipped.
		if (tokenizer.countTokens() == 2) { // line should have 2 toks
		    String token1 = tokenizer.nextToken();
		    if (token1.equals("domain")) { //First token should be domain
			String domainName = tokenizer.nextToken();//2nd token is domain name
			reader.close();
			return hostName + "." + domainName;
		    }
		}
	    }
	    // No domain line found
	    reader.close();
	    return hostAddress;

	} catch (UnknownHostException e) {
	    return "localhost";
	} catch (Exception e) {
	    // Any other failure, such as a read error, is printed and yields the address obtained so
	    // far.
	    e.printStackTrace(System.err);
	    return hostAddress;
	} 
    }


    private static final String DEFAULT_KEYS = "admin/keys";    
    private static final String PROP_KEYS = "service.keys";
    private static final String ENDPOINT_CLASS  = "service.endpoint.class";

    private String keydata = DEFAULT_KEYS;
    
    /**
     * Builds the properties read by EndpointDescriptor.fromProperties. Port and backlog are
     * written as decimal strings, e.g. 8080 becomes "8080".
     */
    EndpointDescriptor getEndpointDescriptor() throws ConfigurationException {
	Properties props = new Properties();
	
	props.put("sun.server.ConnectionEndpoint.port", 
		  Integer.toString(port));

	props.put("sun.server.ConnectionEndpoint.backlog", 
		  Integer.toString(backlog));

	// The comparison is case-sensitive, so only "ssl" adds keydata, under the key endpointClass +
	// ".keydata".
	if (transport.equals("ssl")) {
	    props.put(endpointClass + ".keydata", 
		      keydata);
	}

	props.put("sun.server.EndpointDescriptor", endpointClass);

	return EndpointDescriptor.fromProperties(props);
    }

    /**
     * Intentionally empty, so debug calls in this class have no effect.
     */
    private static void debug(String msg) {
    }
}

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
 * Server parameters. Adjust these at your own risk.
 * The setter and getter methods are synchronized for thread safety.
 */

public class ServerParameters {

  public static final String DEFAULT_NAME = "unknown";

  public static final String DEFAULT_VERSION = "unknown";

  public static final String DEFAULT_VENDOR = "unknown";

  /**
   * This is computed once when the class loads. It may do a DNS lookup and read /etc/resolv.conf.
   */
  public static final String DEFAULT_HOST = defaultHost();

  public static final String DEFAULT_TRANSPORT = "tcp";

  public static final int DEFAULT_PORT = 8080;

  public static final int DEFAULT_BACKLOG = 50;

  public static final int DEFAULT_MIN_THREADS = 10;

  public static final int DEFAULT_MAX_THREADS = 50;

  public static final int DEFAULT_TIMEOUT = 60;

  public static final int DEFAULT_GRACE = 30;

  /**
   * Default constructor.
   */
  public ServerParameters() {
  }

  /**
   * Construct ServerParameters using an ExProperties instance.
   * @param props the server parameters properties, as an Exproperties instance.
   */
  public ServerParameters(ExProperties props) {
    // The fields start at their defaults. load() uses those as fallbacks for any missing property.
    load(props);
  }

  /**
   * Get server name.
   * @return the server name (default is "unknown").
   */
  public synchronized String getName() {
    return name;
  }

  /**
   * Set server name.
   * @param n the server name.
   */
  public synchronized void setName(String n) {
    if (n == null)
      throw new IllegalArgumentException();
    name = n;
  }

  /**
   * Get server version.
   * @return server version (default is "unknown").
   */
  public synchronized String getVersion() {
    return version;
  }

  /**
   * Set server version.
   * @param v the server version.
   */
  public synchronized void setVersion(String v) {
    if (v == null)
      throw new IllegalArgumentException();
    version = v;
  }

  /**
   * Get the transport type. Valid values are "tcp" (plaintext)
   * and "ssl" (SSL).
   * @return the transport type.
   */
  public synchronized String getTransport() {
    return transport;
  }

  /**
   * Set the transport type.
   * @param t the transport type.
   */
  public synchronized void setTransport(String t) {
    if (t == null)
      throw new IllegalArgumentException();
    transport = t;
  }

  /**
   * Get vendor.
   * @return vendor string (default is "unknown").
   */
  public synchronized String getVendor() {
    return vendor;
  }

  /**
   * Set vendor.
   * @param v the server vendor.
   */
  public synchronized void setVendor(String v) {
    if (v == null)
      throw new IllegalArgumentException();
    vendor = v;
  }

  /**
   * Get user.
   * @return the user string (default is null).
   */
  public synchronized String getUser() {
    return user;
  }

  /**
   * Set user.
   * @param u the user.
   */
  public synchronized void setUser(String u) {
    user = u;
  }

  /**
   * Get group.
   * @return the group string (default is null).
   */
  public synchronized String getGroup() {
    return group;
  }

  /**
   * Set group.
   * @param g the group.
   */
  public synchronized void setGroup(String g) {
    group = g; 
  }

  /**
   * Get host name, which is computed dynamically.
   * @return the host name.
   */
  public synchronized String getHost() {
    return host;
  }

  /**
   * Set host name.
   * @param h the host name.
   */
  public synchronized void setHost(String h) {
    if (h == null)
      throw new IllegalArgumentException();
    host = h;
  }

  /**
   * Get port. The default is 8080.
   * @return port number.
   */
  public synchronized int getPort() {
    return port;
  }

  /**
   * Set port.
   * @param p the port number.
   */
  public synchronized void setPort(int p) {
    // 0 passes this check. Only negative values are rejected, and there is no upper bound.
    if (p < 0)
      throw new IllegalArgumentException();
    port = p;
  } 

  /**
   * Get backlog. This is used when the server socket is created.
   * It defaults to 50.
   * @return the socket backlog.
   */
  public synchronized int getBacklog() {
    return backlog;
  }

  /**
   * Set the backlog.
   * @param b the backlog.
   */
  public synchronized void setBacklog(int b) {
    if (b < 0)
      throw new IllegalArgumentException();
    backlog = b;
  }

  /**
   * Get the minimum number of threads in the server handler pool.
   * The pool is used to process client connections.
   * Use getMaxThreads() to limit the number of threads that can
   * be created when many clients connect. The default value is 10.
   * @return minimum thread count.
   */
  public synchronized int getMinThreads() {
    return minThreads;
  }

  /**
   * Set minimum thread count.
   * @param m the minimum thread count.
   */
  public synchronized void setMinThreads(int m) {
    if (m < 0)
      throw new IllegalArgumentException();
    minThreads = m;
  }

  /** 
   * Get the maximum number of threads in the server handler pool.
   * The pool is used to process client connections.
   * If the pool becomes larger than this number, connection
   * attempts will be queued by the operating system.
   * The default value is 50.
   * @return the maximum thread count.
   */
  public synchronized int getMaxThreads() {
    return maxThreads;
  }

  /**
   * Set maximum number of threads that can be created.
   * @param m the maximum number of threads.
   */
  public synchronized void setMaxThreads(int m) {
    // This is not checked against minThreads. The server loop never grows the pool past this
    // value, even when more connections are waiting.
    if (m < 0)
      throw new IllegalArgumentException();
    maxThreads = m;
  }

  /**
   * Get timeout (in seconds). The server handler thread
   * is terminated if no connection is received in
   * this time period, and the number of threads in the pool
   * exceeds the specified minimum. The object here is to
   * allow the pool size to shrink when the connection demand is low.
   * The default is 60 seconds.
   * @return the timeout (in seconds).
   */
  public synchronized int getTimeout() {
    return timeout;
  }

  /**
   * Set timeout (in seconds). 
   * @param t the timeout (in seconds).
   */
  public synchronized void setTimeout(int t) {
    if (t < 0)
      throw new IllegalArgumentException();
    timeout = t;
  }

  /**
   * Get grace period (in seconds). When the server is
   * terminated, it will wait for all threads to finish
   * before exiting. This constant sets the number of seconds
   * to wait for all threads to finish. The default is 30 seconds.
   * @return the grace period (in seconds).
   */
  public synchronized int getGrace() {
    return grace;
  }

  /**
   * Set grace period (in seconds). 
   * @param g the grace period (in seconds).
   */
  public synchronized void setGrace(int g) {
    if (g < 0)
      throw new IllegalArgumentException();
    grace = g;
  }

  /**
   * Reset parameters to defaults.
   */
  public synchronized void reset () {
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
  }

  /**
   * Set parameters from server properties.
   */
  public synchronized void load(ExProperties props) {
    setName(props.getProperty("server", name));
    setVersion(props.getProperty("server.version", version));
    setTransport(props.getProperty("server.transport", transport));
    setVendor(props.getProperty("server.vendor", vendor));
    // There is no default here, so a missing "server.user" or "server.group" resets the field to
    // null.
    setUser(props.getProperty("server.user"));
    setGroup(props.getProperty("server.group"));
    setHost(props.getProperty("server.host", host));
    setPort(props.getProperty("server.port", port));
    setBacklog(props.getProperty("server.backlog", backlog));
    setMinThreads(props.getProperty("server.min.threads", minThreads));
    setMaxThreads(props.getProperty("server.max.threads", maxThreads));
    setTimeout(props.getProperty("server.timeout", timeout));
    setGrace(props.getProperty("server.grace", grace));
    try {
      readKeys(props.getProperty(PROP_KEYS, DEFAULT_KEYS));
    } catch (IOException e) {
      chain = null;
      privateKey = null;
    }
  }

  /** 
   * Save parameters into a server properties table.
   * @param props the server parameters properties.
   */
  public synchronized void save(ExProperties props) {
    props.setProperty("server", name);
    props.setProperty("server.version", version);
    props.setProperty("server.transport", transport);
    props.setProperty("server.vendor", vendor);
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

  // server name
  protected String name = DEFAULT_NAME;

  // server version
  protected String version = DEFAULT_VERSION;

  // transport
  protected String transport = DEFAULT_TRANSPORT;

  // server vendor
  protected String vendor = DEFAULT_VENDOR;

  // user name for daemon
  protected String user;

  // group name for daemon
  protected String group;

  // server host
  protected String host = DEFAULT_HOST;

  // server port
  protected int port = DEFAULT_PORT;

  // server backlog
  protected int backlog = DEFAULT_BACKLOG;

  // minimum handler thread pool size
  protected int minThreads = DEFAULT_MIN_THREADS;

  // maximum handler thread pool size
  protected int maxThreads = DEFAULT_MAX_THREADS;

  // server timeout
  protected int timeout = DEFAULT_TIMEOUT;

  // grace period
  protected int grace = DEFAULT_GRACE;

  /**
   * Returns the host name if it already contains a dot. Otherwise it appends the first "domain"
   * entry from /etc/resolv.conf. If there is no resolv.conf or no domain line, it returns the IP
   * address. It returns "localhost" if the local host cannot be resolved.
   */
  private static String defaultHost () {
    // attempt to compute a fully-qualified hostname
    // first get host address
    String hostName;
    String hostAddress = null;
    try {
      InetAddress ia = InetAddress.getLocalHost();
      hostName = ia.getHostName();
      hostAddress = ia.getHostAddress();
      if (hostName.indexOf('.') == -1) {
	// attempt to append domain name
	File f = new File("/etc/resolv.conf");
	if (!f.exists() || !f.canRead())
	  return hostAddress;
	DataInputStream in =
	  new DataInputStream(new FileInputStream(f));
	String line;
	String domain;
	while ((line = in.readLine()) != null) {
	  StringTokenizer st = new StringTokenizer(line);
	  // Only lines with exactly two tokens are considered, such as "domain example.org".
	  if (st.countTokens() == 2) {
	    String token = st.nextToken();
	    if (token.equals("domain")) {
	      domain = st.nextToken();
	      in.close();
	      return hostName + "." + domain;
	    }
	  }
	}
      } else
	return hostName;
    } catch (UnknownHostException e) {
      return "localhost";
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
    // This is reached when resolv.conf has no domain line, or after another exception. In that
    // case hostAddress may still be null.
    return hostAddress;
  }

  final private String DEFAULT_KEYS = "admin/keys";

  final private String PROP_KEYS = "server.keys";

  private Key privateKey;
  
  private CertChain chain;

  /**
   * Get private key. Null if not set.
   * @return private key.
   */
  public Key getPrivateKey () {
    return privateKey;
  }

  /**
   * Get certificate chain. Null if not set.
   * @return certificate chain.
   */
  public CertChain getCertChain () {
    return chain;
  }

  private void readKeys (String keystore) throws IOException {
    KeyStore ks = new KeyStore(keystore);
    privateKey = ks.getPrivateKey();
    chain = ks.getCertChain();
  }

}

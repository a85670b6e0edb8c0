/*
 * Holds the proxy's settings, read once at construction from a file of key=value lines and written
 * back by save() in the same format. The settings are HTTP and FTP upstream proxy host and port,
 * disk and RAM cache sizes and switches, keep-alive, log file and log level, and two host lists.
 * Each host list is kept twice, as a Vector for listing and saving and in a RegexpPool for pattern
 * matching, and add/delete keep the two in step. Several setters also push the new value outward,
 * into ProxyServlet's static proxy and log state, into JVM system properties or into HttpClient. A
 * malformed line or unknown key in the file ends the whole process through exit().
 */
package sun.server.http;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import sun.net.www.http.HttpClient;
import sun.server.misc.RegexpPool;
import sun.server.util.TraceLog;

class ProxyProperties {

    private String          fileName;
    private TraceLog        errorLog;
    private Vector          hosts = new Vector(10,10);      // hosts reached without the upstream proxy
    private Vector          localHosts = new Vector(5,1);
    /**
     * Pattern pool mirroring hosts; each entry uses the host string as both pattern and value, so
     * a match returns the configured pattern text.
     */
    private RegexpPool      re = new RegexpPool();
    /**
     * Same arrangement as re, but mirroring localHosts.
     */
    private RegexpPool      reLocal = new RegexpPool();
    private String          HttpProxyHost;
    /**
     * Default ports apply until the file or a setter replaces them; they are plain strings, never
     * parsed here.
     */
    private String          HttpProxyPort = "80";
    private String          FtpProxyHost;
    private String          FtpProxyPort = "8080";
    private String          diskCachePath;
    private int             ramCacheEntrySize;
    private int             diskCacheSize;
    private boolean         diskCacheOn = false;
    private boolean         proxyKeepAlive = false;
    private int             proxyLogLevel = 1;
    private HttpServer      server;
    private static final String INSIDER_LIST = "InsideFirewall";
    private static final String LOCAL_HOSTS = "LocalHosts";
    private static final String HTTP_PROXY_HOST = "HttpProxyHost";
    private static final String HTTP_PROXY_PORT = "HttpProxyPort";
    private static final String FTP_PROXY_HOST = "FtpProxyHost";
    private static final String FTP_PROXY_PORT = "FtpProxyPort";
    private static final String PROXY_CACHE_PATH = "DiskCachePath";
    private static final String PROXY_CACHE_SIZE = "DiskCacheSize";
    private static final String PROXY_CACHE_ON = "enable.diskCache";
    private static final String PROXY_KEEP_ALIVE = "enable.keepAlive";
    private static final String RAM_CACHE_ENTRY_SIZE = "MaxRamCacheEntrySize";
    private static final String PROXY_LOG_NAME = "proxy.log";
    private static final String PROXY_LOG_LEVEL = "proxy.log.level";
    /**
     * Relative to the server root; getProxyLog() resolves it through serverFile.
     */
    private String          proxyLog = "logs/proxy_log";

    ProxyProperties(String filename, HttpServer server) {
        fileName = filename;
        errorLog = server.errorLog;
        this.server = server;
        // Read before load() so that an enable.keepAlive line in the file overrides the system
        // property.
        String s = System.getProperty("http.keepAlive");
        if(s != null)
            proxyKeepAlive = Boolean.valueOf(s).booleanValue();
        // Setters called from load() may call into ProxyServlet. setProxy and setProxyLog return
        // at once while ProxyServlet's static pp is still null, so during construction they
        // usually have no effect.
        load();
    }

    Enumeration listLocalHosts() {
        return localHosts.elements();
    }

    boolean addLocalHost(String host) {
        return add(host, localHosts, reLocal);
    }

    boolean deleteLocalHost(String host) {
        return delete(host, localHosts, reLocal);
    }

    String matchLocalHost(String host) {
        // ProxyServlet treats a non-null result as a hit; the result is the stored pattern, not
        // the host passed in.
        return (String) reLocal.match(host);
    }

    /* these hosts will be the hosts inside firewall*/

    Enumeration listHostsInsideFirewall() {
        return hosts.elements();
    }

    boolean addHostInsideFirewall(String host) {
        return add(host, hosts, re);
    }

    boolean deleteHostInsideFirewall(String host) {
        return delete(host, hosts, re);
    }

    String matchHostInsideFirewall(String host) {
        // Used by ProxyServlet.processConnection to decide whether to bypass the upstream proxy
        // for this host.
        return (String) re.match(host);
    }

    void save() {
        try {
            // The file is truncated and rewritten as a whole, so any setting not written below is
            // lost on the next load.
            FileOutputStream out = new FileOutputStream(fileName);
            PrintStream printstream = new PrintStream(out);
            // Port lines are written only with their host, so a port set without a host is not
            // saved.
            if (getHttpProxyHost()!=null) {
                printstream.println(HTTP_PROXY_HOST+'='+getHttpProxyHost());
                printstream.println(HTTP_PROXY_PORT+'='+getHttpProxyPort());
            }
            if (getFtpProxyHost()!=null) {
                printstream.println(FTP_PROXY_HOST+'='+getFtpProxyHost());
                printstream.println(FTP_PROXY_PORT+'='+getFtpProxyPort());
            }
            // Empty lists are skipped entirely, because writeEnumeration would leave "key=" with
            // no value, which load() rejects.
            if (!localHosts.isEmpty()) {
                printstream.print(LOCAL_HOSTS+'=');
                writeEnumeration(localHosts, printstream);
            }
            if (!hosts.isEmpty()) {
                printstream.print(INSIDER_LIST+'=');
                writeEnumeration(hosts, printstream);
            }
            if (diskCachePath != null) {
                printstream.println(PROXY_CACHE_PATH+'='+diskCachePath);
                printstream.println(PROXY_CACHE_SIZE+'='+diskCacheSize);
            }
            printstream.println(RAM_CACHE_ENTRY_SIZE+'='+ramCacheEntrySize);
            printstream.println(PROXY_CACHE_ON +'='+ diskCacheOn);
            printstream.println(PROXY_KEEP_ALIVE +'='+ proxyKeepAlive);
            printstream.println(PROXY_LOG_NAME +'='+ proxyLog);
            printstream.println(PROXY_LOG_LEVEL +'='+ proxyLogLevel);
            // PrintStream absorbs write errors, so in practice only a failure to open the file
            // reaches the catch below.
            printstream.close();
        } catch (IOException  ioex) {
            errorLog.write("IOException while saving " + fileName);
            ioex.printStackTrace();
        }
    }

    String getHttpProxyHost() {
        return HttpProxyHost;
    }

    String getHttpProxyPort() {
        return HttpProxyPort;
    }

    String getFtpProxyHost() {
        return FtpProxyHost;
    }

    String getFtpProxyPort() {
        return FtpProxyPort;
    }

    boolean getProxyKeepAlive() {
        return proxyKeepAlive;
    }

    String getProxyLog() {
        return serverFile(proxyLog);
    }

    int getProxyLogLevel() {
        return proxyLogLevel;
    }

    void setProxyLogLevel(String s) {
        // Throws NumberFormatException on non-numeric input; load() catches only IOException, so a
        // bad value escapes the constructor.
        proxyLogLevel = Integer.parseInt(s);
    }

    void setProxyLog(String s) {
        proxyLog = s;
        ProxyServlet.setProxyLog();
    }

    void setProxyKeepAlive(String s) {
        // Case-insensitive here ("TRUE" counts), unlike setDiskCacheOn, which needs exactly
        // "true".
        proxyKeepAlive = s.equalsIgnoreCase("true") ? true : false;
        // The raw string is stored and HttpClient is reset so later connections pick up the new
        // keep-alive setting.
        System.getProperties().put("http.keepAlive", s);
        HttpClient.resetProperties();
    }

    void setHttpProxyHost(String s) {
        HttpProxyHost = s;
        // Re-applies the upstream proxy to the JVM-wide properties; ProxyServlet.setProxy does
        // nothing until the servlet has been initialised.
        ProxyServlet.setProxy();
    }

    void setHttpProxyPort(String s) {
        HttpProxyPort = s;
        ProxyServlet.setProxy();
    }

    void setFtpProxyHost(String s) {
        FtpProxyHost = s;
    }

    void setFtpProxyPort(String s) {
        FtpProxyPort = s;
    }

    void setDiskCachePath(String s) {
        diskCachePath = s;
    }

    void setDiskCacheSize(String s) {
        diskCacheSize = Integer.parseInt(s);
    }

    void setDiskCacheOn(String s) {
        // Case-sensitive: "True" or "TRUE" turns the disk cache off.
        if(s.equals("true") == true)
            diskCacheOn = true;
        else
            diskCacheOn = false;
    }

    void setRamCacheEntrySize(String s) {
        ramCacheEntrySize = Integer.parseInt(s);
    }

    int getRamCacheEntrySize() {
        return ramCacheEntrySize;
    }

    String getDiskCachePath() {
        return diskCachePath;
    }

    int getDiskCacheSize() {
        return diskCacheSize;
    }

    boolean getDiskCacheOn() {
        return diskCacheOn;
    }

    /**
     * Example, on a system using '/' as separator with server root /opt/web: "logs/proxy_log"
     * becomes /opt/web/logs/proxy_log, and "/logs/x" becomes /opt/web/logs/x without a doubled
     * separator.
     */
    private String serverFile(String path) {
        //convert '/' to the platform file separator
        String newpath = path.replace('/',File.separatorChar);
        String serverroot = server.getServerRoot();

        if (newpath.startsWith(File.separator)) {
            return serverroot + newpath;
        } else {
            return serverroot + File.separator + newpath;
        }
    }

    /**
     * Returns false for a duplicate or when the pool rejects the pattern. Because pool.add runs
     * first, a rejected pattern never reaches the Vector, so the two copies stay consistent.
     */
    private boolean add(String host, Vector v, RegexpPool pool) {
        boolean added = false;
        if (!v.contains(host)) {
            try{
                pool.add(host,host);
                v.addElement(host);
                added = true;
            } catch (Exception e) {}
        }
        return added;
    }

    /**
     * Returns false if the host was never added; otherwise removes it from both the Vector and the
     * pattern pool.
     */
    private boolean delete(String host, Vector v, RegexpPool pool) {
        boolean removed = false;
        if (v.contains(host)) {
            v.removeElement(host);
            pool.delete(host);
            removed = true;
        }
        return removed;
    }

    /**
     * Writes the elements joined by commas and ends the line, e.g. a Vector of "x" and "y" gives
     * "x,y", the format parseCommaList reads back.
     */
    private void writeEnumeration(Vector v, PrintStream p) {
        Enumeration elems = v.elements();
        boolean first = true;
        while (elems.hasMoreElements()) {
            if (!first) p.print(",");
            else first = false;
            p.print((String) elems.nextElement());
        }
        p.println();
    }

    /**
     * Lines starting with '#' and empty lines are skipped. Every other line must yield a key token
     * and a value token split on '=', or the process exits.
     */
    private void load() {
        String oneLine, property, value;
        try{
             FileInputStream fis = new FileInputStream(fileName);
             DataInputStream in = new DataInputStream(fis);
             for (;;) {
            oneLine = in.readLine();
            if (oneLine == null) break;
            if (oneLine.startsWith("#") || oneLine.equals("") ) continue;
            // StringTokenizer drops empty tokens, so "Key=" has no second token and exits. In
            // "Key=a=b" the value is only "a". "=v" reads "v" as the key and then exits.
            StringTokenizer st = new StringTokenizer(oneLine, "=");
            if (st.hasMoreTokens()) {
                property = st.nextToken();
            } else {
                exit("Invalid properties file format in " + fileName);
                break;
            }
            if (st.hasMoreTokens()) {
                value = st.nextToken();
            } else {
                exit("Invalid properties file format in " + fileName);
                break;
            }
            if (property.equals(INSIDER_LIST)) {
                parseCommaList(value, hosts, re);
            } else if (property.equals(LOCAL_HOSTS)) {
                parseCommaList(value, localHosts, reLocal);
            } else if (property.equals(HTTP_PROXY_HOST)) {
                setHttpProxyHost(value);
            } else if (property.equals(HTTP_PROXY_PORT)) {
                setHttpProxyPort(value);
            } else if (property.equals(FTP_PROXY_HOST)) {
                setFtpProxyHost(value);
            } else if (property.equals(FTP_PROXY_PORT)) {
                setFtpProxyPort(value);
            } else if (property.equals(PROXY_CACHE_PATH)) {
                setDiskCachePath(value);
            } else if (property.equals(PROXY_CACHE_SIZE)) {
                        setDiskCacheSize(value);
            } else if (property.equals(RAM_CACHE_ENTRY_SIZE)) {
                        setRamCacheEntrySize(value);
            } else if (property.equals(PROXY_CACHE_ON)) {
                setDiskCacheOn(value);
            } else if (property.equals(PROXY_KEEP_ALIVE)) {
                setProxyKeepAlive(value);
            } else if (property.equals(PROXY_LOG_NAME)) {
                setProxyLog(value);
            } else if (property.equals(PROXY_LOG_LEVEL)) {
                setProxyLogLevel(value);
            } else {
                // Any key not matched above is fatal, so a misspelt key stops the server rather
                // than being ignored.
                exit("Invalid property " + property + " in " + fileName);
            }
             }
         } catch (IOException ioex) {
            ioex.printStackTrace();
            // A missing or unreadable file is also fatal, because load() runs from the
            // constructor.
            exit("IOException while reading " + fileName);
        }
    }

    /**
     * Empty items are skipped by StringTokenizer ("a,,b" gives a and b), and repeated hosts are
     * dropped by add().
     */
    private void parseCommaList(String s, Vector v, RegexpPool pool) {
        StringTokenizer st = new StringTokenizer(s, ",");
        while (st.hasMoreTokens()) {
            String host = st.nextToken();
            add(host, v, pool);
        }
    }

    /**
     * Writes the message to the server's error log and to standard output, then terminates the JVM
     * with status 1.
     */
    private void exit(String message) {
        errorLog.write(message);
        System.out.println(message);
        System.exit(1);
    }
}

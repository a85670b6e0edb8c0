/*
 * Holds the proxy settings of an HttpService: upstream HTTP and FTP proxy host and port, disk and
 * RAM cache settings, keep-alive, the proxy log name and level, and two host lists (hosts inside
 * the firewall and local hosts), each kept in step with a RegexpPool used for matching. Settings
 * arrive as ExProperties through load, either called directly or through update when an Observable
 * notifies this observer, and each key is routed to its setter. Some setters pass the change on:
 * to static ProxyServlet calls, to a disk cache rebuild, or to the http.keepAlive system property.
 * save writes the current values as key=value lines, with the host lists comma-separated, in the
 * same form that load reads back.
 */
package sun.server.http;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

import sun.net.www.http.HttpClient;
import sun.server.log.TraceLog;
import sun.server.misc.RegexpPool;

import sunw.server.util.ExProperties;

/** handles proxy properties */

class ProxyProperties implements Observer {
        
        /**
         * Name of the file that the private load() reads and save() writes.
         */
        private String fileName;
        /**
         * Taken from the service in the constructor; save and exit write their messages to it.
         */
        private TraceLog errorLog;
        /** regular expressions of hosts and domains inside the firewall */
        private Vector hosts = new Vector(10,10);
        /**
         * Kept in step with reLocal: an entry is added to both or to neither, so listing and
         * matching agree.
         */
        private Vector localHosts = new Vector(5,1);
        /**
         * Each pattern is stored with the host string itself as its value, so the match methods
         * return the pattern text that matched.
         */
        private RegexpPool re = new RegexpPool();
        private RegexpPool reLocal = new RegexpPool();
        
        /** string value of the HTTP Proxy Host Name */
        private String HttpProxyHost;
        /** string value of the HTTP Proxy Port */
        private String HttpProxyPort = "80";
        /** string value of the FTP Proxy Host Name */
        private String FtpProxyHost;
        /** string value of the FTP Proxy Port */
        private String FtpProxyPort = "8080";
        
        // path to disk cache
        private String diskCachePath;
        // ram cache entry size
        private int ramCacheEntrySize;
        // disk cache size
        private int diskCacheSize;
        // disk cache on
        private boolean diskCacheOn = false;
        
        // keep alive std property
        private boolean proxyKeepAlive= false;
        
        /**
         * Stays 1 until proxy.log.level is loaded; save always writes it back.
         */
        private int proxyLogLevel = 1;
        
        /**
         * Supplies the error log, the service root used by serviceFile, and the servlet registry
         * searched by getProxyServlet.
         */
        private HttpService service;
        
        /** Property keys for the Proxy Handler */
        private static final String INSIDER_LIST = "proxy.hosts.insidefirewall";
        /**
         * These keys are both the names load dispatches on and the names save writes, so changing
         * one changes the file format in both directions.
         */
        private static final String LOCAL_HOSTS = "proxy.hosts.local";
        private static final String HTTP_PROXY_HOST= "proxy.http.host";
        private static final String HTTP_PROXY_PORT= "proxy.http.port";
        private static final String FTP_PROXY_HOST= "proxy.ftp.host";
        private static final String FTP_PROXY_PORT= "proxy.ftp.port";
        private static final String PROXY_CACHE_PATH="proxy.diskcache.path";
        private static final String PROXY_CACHE_SIZE= "proxy.diskcache.size";
        private static final String PROXY_CACHE_ON= "proxy.diskcache.enable";
        private static final String PROXY_KEEP_ALIVE= "proxy.keepalive.enable";
        private static final String RAM_CACHE_ENTRY_SIZE = "proxy.ramcache.entrysize";
        private static final String PROXY_LOG_NAME = "proxy.log.name";
        private static final String PROXY_LOG_LEVEL = "proxy.log.level";
        
        /**
         * Relative to the service root; getProxyLog resolves it, e.g. root "/srv" gives
         * "/srv/logs/proxy_log" where the separator is '/'.
         */
        private String proxyLog = "logs/proxy_log";
        
        /**
         * Looked up lazily by getProxyServlet, not in the constructor.
         */
        private ProxyServlet proxyServlet;
        
        /** constructor */
        public ProxyProperties(HttpService service) {
            this.errorLog = service.errorLog;
            this.service = service;
            
            // A keep-alive value set on the JVM at start-up replaces the default of false; the
            // setter also stores it back and resets the HttpClient properties.
            String value = System.getProperty("http.keepAlive");
            if (value != null) {
                this.setProxyKeepAlive(value);
            }
        }
        
        /** Update routine, it is called by the Observer class */
        public void update(Observable o, Object s) {
            // at the moment simply load anything ...
            try {
                // An argument that is not ExProperties throws ClassCastException, which is caught,
                // so such notifications change nothing.
                ExProperties ep = (ExProperties)s;
                this.load(ep);
            } catch ( ClassCastException e ) {
            }
        }
        
        /**
         * Enumerates the live Vector; entries added or deleted during enumeration show up in it.
         */
        Enumeration listLocalHosts() {
            return localHosts.elements();
        }
        
        /**
         * True only when the host was new and its pattern was accepted by reLocal.
         */
        boolean addLocalHost(String s) {
            return add(s, localHosts, reLocal);
        }
        
        boolean deleteLocalHost(String s) {
            return delete(s, localHosts, reLocal);
        }
        
        /**
         * Null when no pattern matches; otherwise the pattern string that add stored as the value.
         */
        String matchLocalHost(String s) {
            return (String)reLocal.match(s);
        }
        
        Enumeration listHostsInsideFirewall() {
            return hosts.elements();
        }
        
        boolean addHostInsideFirewall(String s) {
            return add(s, hosts, re);
        }
        
        boolean deleteHostInsideFirewall(String s) {
            return delete(s, hosts, re);
        }
        
        String matchHostInsideFirewall(String s) {
            return (String)re.match(s);
        }
        
        void save() {
            // routine to save all information
            try {
                // Opening the stream truncates the file, so every setting must be written again
                // below.
                FileOutputStream dis = new FileOutputStream(fileName);
                PrintStream ptr = new PrintStream(dis);
                
                // Each port is written only together with its host, so a port set without a host
                // is not saved.
                if (getHttpProxyHost() != null) {
                    ptr.println(HTTP_PROXY_HOST + "="+ getHttpProxyHost());
                    ptr.println(HTTP_PROXY_PORT + "="+ getHttpProxyPort());
                }
                
                if (getFtpProxyHost() != null) {
                    ptr.println(FTP_PROXY_HOST + "="+ getFtpProxyHost());
                    ptr.println(FTP_PROXY_PORT + "="+ getFtpProxyPort());
                }
                
                // write each one as a comma separated list
                if ( !localHosts.isEmpty() ) {
                    // writeEnumeration ends the line, e.g. hosts a and b give
                    // "proxy.hosts.local=a,b".
                    ptr.print(LOCAL_HOSTS + "=");
                    writeEnumeration(localHosts, ptr);
                }
                
                // write each one as a comma separated list
                if ( !hosts.isEmpty() ) {
                    ptr.print(INSIDER_LIST + "=");
                    writeEnumeration(hosts, ptr);
                }
                // for now, just one path
                if ( this.diskCachePath != null ) {
                    ptr.println(PROXY_CACHE_PATH + "=" + this.diskCachePath);
                    ptr.println(PROXY_CACHE_SIZE + "=" + this.diskCacheSize);
                }
                // These values are written even when they still hold their defaults.
                ptr.println(RAM_CACHE_ENTRY_SIZE + "=" + this.ramCacheEntrySize);
                ptr.println(PROXY_CACHE_ON + "=" + this.diskCacheOn);
                ptr.println(PROXY_KEEP_ALIVE + "=" + this.proxyKeepAlive);
                ptr.println(PROXY_LOG_NAME + "=" + this.proxyLog);
                ptr.println(PROXY_LOG_LEVEL + "=" + this.proxyLogLevel);
                
                // PrintStream does not throw IOException on write, so the catch below only sees a
                // failure to open the file.
                ptr.close();
            } catch (IOException ie) {
                errorLog.write("IOException while saving "+fileName);
                ie.printStackTrace();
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
            return serviceFile(this.proxyLog);
        }
        
        int getProxyLogLevel() {
            return this.proxyLogLevel;
        }
        
        // may throw exception when the value is not numeric
        void setProxyLogLevel(String level) {
            // A NumberFormatException here leaves load, so any keys that load had not yet reached
            // are not applied.
            this.proxyLogLevel = Integer.parseInt(level);
        }
        
        void setProxyLog(String file) {
            this.proxyLog = file;
            ProxyServlet.setProxyLog();
        }
        
        void setProxyKeepAlive(String value) {
            // sets here the std property
            this.proxyKeepAlive = value.equalsIgnoreCase("true");
            System.getProperties().put("http.keepAlive", value);
            // reset the HttpClient properties
            HttpClient.resetProperties();
        }
        
        void setHttpProxyHost(String host) {
            HttpProxyHost = host;
            ProxyServlet.setProxy();
        }
        
        void setHttpProxyPort(String port) {
            HttpProxyPort = port;
            ProxyServlet.setProxy();
        }
        
        void setFtpProxyHost(String host) {
            FtpProxyHost = host;
        }
        
        void setFtpProxyPort(String port) {
            FtpProxyPort = port;
        }
        
        void setDiskCachePath(String path) {
            this.diskCachePath = path;
            // The cache is rebuilt only when enabled and the servlet is found; load applies keys
            // in enumeration order, so a path read before proxy.diskcache.enable=true does not
            // trigger a rebuild from this call.
            if ( this.diskCacheOn && getProxyServlet() != null ) {
                getProxyServlet().createDiskCache();
            }
        }
        
        void setDiskCacheSize(String size) {
            this.diskCacheSize = Integer.parseInt(size);
            if ( this.diskCacheOn && getProxyServlet() != null ) {
                getProxyServlet().createDiskCache();
            }
        }
        
        void setDiskCacheOn(String value) {
            // Case-sensitive, unlike setProxyKeepAlive: "TRUE" turns the disk cache off here.
            if ( value.equals("true") ) {
                diskCacheOn = true;
            } else {
                diskCacheOn = false;
            }
        }
        
        void setRamCacheEntrySize(String value) {
            // Throws NumberFormatException for non-numeric input, as the disk cache size setter
            // does.
            this.ramCacheEntrySize = Integer.parseInt(value);
        }
        
        int getRamCacheEntrySize() {
            return this.ramCacheEntrySize;
        }
        
        String getDiskCachePath() {
            return this.diskCachePath;
        }
        
        int getDiskCacheSize() {
            return this.diskCacheSize;
        }
        
        boolean getDiskCacheOn() {
            return this.diskCacheOn;
        }
        
        private ProxyServlet getProxyServlet() {
            // Fetched by the name "proxy" on first need; while the service has no servlet info it
            // stays null and is tried again on the next call.
            if ( proxyServlet == null && service.getServletInfo() != null ) {
                proxyServlet = (ProxyServlet) service.getServletInfo().getServlet("proxy");
            }
            return proxyServlet;
        }
        
        private String serviceFile(String filename) {
            // Forward slashes become the platform separator, e.g. "logs/proxy_log" becomes
            // "logs\proxy_log" on Windows; a leading separator is not doubled when joined to the
            // root.
            filename = filename.replace('/', File.separatorChar);
            // retrieve the service root, 
            String serviceRoot = service.getServiceRoot();
            if ( filename.startsWith(File.separator) ) {
                return serviceRoot + filename;
            } else {
                return serviceRoot + File.separator + filename;
            }
        }
        
        private boolean add(String hostname, Vector list, RegexpPool regexp) {
            // Duplicates are rejected; the pattern is added to the pool before the list, so a
            // pattern the pool rejects leaves the list unchanged.
            if ( !list.contains(hostname) ) {
                try {
                    regexp.add(hostname, hostname);
                    list.addElement(hostname);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            
            return false;
        }
        
        private boolean delete(String hostname, Vector list, RegexpPool regexp) {
            // Removes the host from both the list and the pool, keeping them in step.
            if ( list.contains(hostname) ) {
                list.removeElement(hostname);
                regexp.delete(hostname);
                return true;
            }
            return false;
        }
        
        private void writeEnumeration(Vector list, PrintStream out) {
            // Commas go only between elements; an empty list prints just a line break, but save
            // skips empty lists.
            boolean first = true;
            Enumeration e = list.elements();
            while ( e.hasMoreElements() ) {
                if ( first == false ) {
                    out.print(",");
                } else {
                    first = false;
                }
                out.print((String)e.nextElement());
            }
            out.println();
        }
        
        public void load(ExProperties ep) {
            // Keys are handled in enumeration order, not file order, which matters for setters
            // that depend on other settings.
            Enumeration e = ep.propertyNames();
            String key, value;
            
            while (e.hasMoreElements()) {
                key = (String)e.nextElement();
                value = ep.getProperty(key);
                if ( key.equals(INSIDER_LIST) ) {
                    // Comma lists add to the existing entries rather than replacing them;
                    // duplicates and rejected patterns are skipped without notice.
                    parseCommaList(value, hosts, re);
                } else if ( key.equals(LOCAL_HOSTS) ) {
                    parseCommaList(value, localHosts, reLocal);
                } else if ( key.equals(HTTP_PROXY_HOST) ) {
                    setHttpProxyHost(value);
                } else if ( key.equals(HTTP_PROXY_PORT) ) {
                    setHttpProxyPort(value);
                } else if ( key.equals(FTP_PROXY_HOST) ) {
                    setFtpProxyHost(value);
                } else if ( key.equals(FTP_PROXY_PORT) ) {
                    setFtpProxyPort(value);
                } else if ( key.equals(PROXY_CACHE_PATH) ) {
                    setDiskCachePath(value);
                } else if ( key.equals(PROXY_CACHE_SIZE) ) {
                    setDiskCacheSize(value);
                } else if ( key.equals(RAM_CACHE_ENTRY_SIZE) ) {
                    setRamCacheEntrySize(value);
                } else if ( key.equals(PROXY_CACHE_ON) ) {
                    setDiskCacheOn(value);
                } else if ( key.equals(PROXY_KEEP_ALIVE) ) {
                    setProxyKeepAlive(value);
                } else if ( key.equals(PROXY_LOG_NAME) ) {
                    setProxyLog(value);
                } else if ( key.equals(PROXY_LOG_LEVEL) ) {
                    setProxyLogLevel(value);
                }
            }
        }
        
        /**
         * Load from file
         */
        private void load() {
            try {
                // Any IOException while opening or reading ends the whole process through exit.
                FileInputStream dis = new FileInputStream(fileName);
                DataInputStream s = new DataInputStream(dis);
                ExProperties ep = new ExProperties();
                // The properties are read straight from the file stream.
                ep.load(dis);
                this.load(ep);
            } catch (IOException ie) {
                ie.printStackTrace();
                exit("IOException while reading "+fileName);
            }
        }
        
        private void parseCommaList(String line, Vector s, RegexpPool re) {
            // Tokens are not trimmed, so "a, b" adds " b" with its leading space.
            StringTokenizer st = new StringTokenizer(line, ",");
            while (st.hasMoreTokens()) {
                add(st.nextToken(), s, re);
            }
        }
        
        /**
         * Logs to the error log and standard output, then ends the JVM with status 1.
         */
        private void exit(String s) {
            errorLog.write(s);
            System.out.println(s);
            System.exit(1);
        }
    }

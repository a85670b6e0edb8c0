/*
 * Acts as an HTTP proxy: service() takes the absolute URI of each request, decides whether the
 * response may come from or go to the disk cache, and then get() obtains the contents. get()
 * obtains them either through the DiskCache, which calls back into fetch(), or directly through
 * processConnection(). writePage() then copies the status, headers and body to the client. The
 * ProxyProperties object and the proxy log are static, set by init() and refreshed when
 * ProxyProperties setters call setProxy/setProxyLog. Upstream proxy settings live in JVM-wide
 * system properties, so processConnection holds the class lock while it may remove them for a host
 * inside the firewall. The client request reaches fetch() through a thread-local, because fetch()
 * is given only the URL.
 */
package sun.server.http;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.servlet.ServletException;
import java.servlet.ServletStub;
import java.servlet.http.HttpServlet;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;
import java.util.Enumeration;
import java.util.Hashtable;

import sun.misc.CacheReplacer;
import sun.misc.CacheReplacerImpl;
import sun.misc.DiskCache;
import sun.misc.DiskCacheImpl;
import sun.misc.FetchContents;
import sun.misc.URLContents;
import sun.misc.URLContentsImpl;
import sun.net.www.http.HttpClient;
import sun.server.util.TraceLog;

public class ProxyServlet extends HttpServlet implements FetchContents {

    private HttpServerParameters        params;
    private HttpServletContext          sc;
    private static TraceLog             proxyLog = null;
    /**
     * Static so that ProxyProperties setters can reach it through static methods; null until
     * init() runs, and service() needs it set.
     */
    private static ProxyProperties      pp = null;
    private DiskCache                   diskCache;
    /**
     * The same replacer is handed to every DiskCacheImpl this servlet creates, including ones
     * rebuilt in service().
     */
    private CacheReplacer       cr = new CacheReplacerImpl();

    public ProxyServlet() {
    }

    /**
     * The <code>init()</code>method is called when initializing. This method
     * can be implemented by servlet classes. The <code>init()</code>method
     * called before any process requests are called.
     *
     * @param ctx The <code>ServletStub</code> for this Servlet.
     *
     */
    public void init(ServletStub ctx) throws ServletException {
        super.init(ctx);
        /* This servlet needs access to the implementation, so we have to
           cast the ServletContext to a HttpServletContext.  */
        sc = (HttpServletContext) getServletContext();
        params =  (HttpServerParameters)sc.getServer().getServerParameters();
        pp = sc.getServer().getProxyProperties();
        boolean diskCacheOn = pp.getDiskCacheOn();
        // Global to the JVM: redirects are passed back to the client rather than followed, and
        // processConnection marks responses with a Location header as not cacheable.
        HttpURLConnection.setFollowRedirects(false);

        setProxy();
        setProxyLog();
        if (diskCacheOn) {
            diskCache = new DiskCacheImpl(pp.getDiskCachePath(),pp.getDiskCacheSize(),cr,pp.getRamCacheEntrySize(), 100 * 1024, proxyLog);
        }
    }

    /**
     * service the request.
     *
     * @param request
     * @param response
     */
    public void service(HttpServletRequest request,
                        HttpServletResponse response)
        throws ServletException, IOException {
        URL nextURL;
        String remoteURL = request.getRequestURI();
        String pragmaHeader = request.getHeader("Pragma");
        boolean diskCacheOn = pp.getDiskCacheOn();
        // A request URI that is not absolute makes this throw MalformedURLException, an
        // IOException, which leaves service() before any response is written.
        nextURL = new URL(remoteURL);
        DiskCache nextDiskCache;

        //lock on this so diskCache cannot be changed until creation of a
        //new cache is completed
        synchronized (this) {
            // The cache switch is re-read on every request, so turning it off drops the cache
            // object and turning it on builds a new one on the next request.
            if (diskCacheOn == false) {
                diskCache = null;
            }
            if ((diskCacheOn == true) && (diskCache == null)) {
                diskCache = new DiskCacheImpl(pp.getDiskCachePath(),pp.getDiskCacheSize(),cr,pp.getRamCacheEntrySize(), 100 * 1024, proxyLog);
            }
            // The rest of the request uses this local copy, so another thread replacing the field
            // cannot change the cache mid-request.
            nextDiskCache = diskCache;
        }

        //make sure that POST, cookies, and queries aren't cached
        if (request.getMethod().equals("POST") ||
            request.getHeader("Cookie") != null ||
            request.getHeader("cookie") != null ||
            remoteURL.indexOf("?") != -1) {
            // These requests skip the cache in both directions: get() calls processConnection
            // directly and nothing is stored.
            diskCacheOn = false;
        }

        //check to see if the pragma: no-cache was set, if so remove the object
        //in the cache

        if (pragmaHeader != null &&
            pragmaHeader.equalsIgnoreCase("no-cache") &&
            diskCacheOn == true &&
            nextDiskCache != null) {
            // The stale entry is removed first, then get() still goes through the cache, so the
            // entry is fetched fresh and refilled.
            nextDiskCache.remove(nextURL);
        }
        get(nextURL, request, response, diskCacheOn, nextDiskCache);
    }

    /**
     * Get the servlet information.
     */
    public String getServletInfo() {
        return "This Servlet is responsible for acting as a http proxy.";
    }

    /**
     * The callback the disk cache receives as its FetchContents. It needs the client request that
     * get() stored in the thread-local; without it, it throws IOException, which get() answers
     * with 400.
     */
    public URLContents fetch (URL nextURL) throws IOException {
         HttpRequest request = (HttpRequest) sun.misc.ThreadLocal.get("sun.server.http.ProxyServlet.REQUEST");
         if (request == null)  {
             throw new IOException();
         }
         return processConnection(nextURL, request);
    }

    static void setProxy() {
        // No-op before init() has assigned pp, which is the case while ProxyProperties is still
        // loading.
        if (pp == null) return;
        if (pp.getHttpProxyHost() != null) {
            Hashtable props = System.getProperties();

            p("Setting proxy to " + pp.getHttpProxyHost() + ":" +
              pp.getHttpProxyPort());

            props.put("http.proxyHost", pp.getHttpProxyHost());
            props.put("http.proxyPort", pp.getHttpProxyPort());
            props.put("http.proxySet", "true");
            // HttpClient keeps its own copy of these properties, so it is reset for later
            // connections to see the change.
            HttpClient.resetProperties();
        } else
            delProxy();
    }

    static void setProxyLog() {
        if (pp == null) return;
        try{
            // If the log cannot be opened, proxyLog stays null and plog() silently writes nothing.
            proxyLog = new TraceLog(pp.getProxyLog());
        } catch (IOException e) {
            e.printStackTrace();
            proxyLog = null;
        }
        if(proxyLog != null)
            proxyLog.setLevel(pp.getProxyLogLevel());
    }

    static void delProxy() {
        Hashtable props = System.getProperties();
        props.remove("http.proxyHost");
        props.remove("http.proxyPort");
        props.put("http.proxySet", "false");
        HttpClient.resetProperties();
    }

    /**
     * Exception handlers run from most to least specific: a missing resource gives 404, an
     * unreachable proxy or unknown host gives 502, and any other IOException gives 400. The read
     * lock is released only on the cached path and only when contents were obtained.
     */
    private void get(URL url, HttpServletRequest request, HttpServletResponse response, boolean diskCacheOn, DiskCache dc)
        throws IOException {
        URLContents contents = null;
        try {
            p("in get ");
            if (diskCacheOn == true) {
                // Set just before the cache call so that fetch(), invoked on this same thread, can
                // recover the request.
                sun.misc.ThreadLocal.put("sun.server.http.ProxyServlet.REQUEST", request);
                contents = dc.getReadLockedContents(url, this);
                sun.misc.ThreadLocal.put("sun.server.http.ProxyServlet.REQUEST", null);
            } else {
                p("dc disabled");
                contents = processConnection(url, request);
            }
            p("calling write page for " + url);
            writePage(contents, response);
        }  catch (FileNotFoundException fnfe) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "The requested URL " + url.toString() + " was not found.");
        } catch (SocketException se) {
            response.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Unable to reach proxy host.");
        } catch (UnknownHostException uhe) {
            response.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Unable to reach URL through proxy host.");
        } catch (IOException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } finally {
            if (diskCacheOn == true && contents != null)
                dc.dropReadLock(contents);
        }
    }

    private URLContents processConnection (URL u, HttpServletRequest request) throws IOException {
        boolean mustReset = false;
        URLConnection connection = null;
        boolean cacheable = true;
        p("in process connection");

        // the JVM-wide proxy setting holds until this request has connected
        synchronized (ProxyServlet.class) {
        if (pp.matchHostInsideFirewall(u.getHost()) != null) {
            delProxy();
            mustReset = true;
        }
            try {
            plog("Opening URL Connection to " + u);
            connection = u.openConnection();
            p("setting req headers");
            setRequestHeaders(connection, request);
        p("after req headers");
            /* For POST method we have to read in the post data through the
               socket and output to the remote end */
            if (request.getMethod().equals("POST"))
            {
                connection.setDoOutput(true);
                InputStream is = request.getInputStream();
                PrintStream ps = new PrintStream(connection.getOutputStream());
                // Copies exactly Content-Length bytes, stopping early at end of stream. When the
                // length is unknown (-1), the test "-1 > 0" fails and no body is sent.
                int count = request.getContentLength();
                while (count-- > 0)
                {
                    int ch = is.read();
                    if (ch < 0)
                        break;
                    ps.write(ch);
                }
                ps.close();
            }
            connection.connect();
            } finally {
                if (mustReset == true)
                    setProxy();
            }
        }

            // Called for its effect of reading the response; for HttpURLConnection an error status
            // such as 404 throws FileNotFoundException, which get() turns into 404.
            connection.getInputStream();
            p("got input stream from " + u);
            plog("Connected to " + u);
            URLContents contents = new URLContentsImpl(connection);
            // Assumes an http URL; for other protocols this cast throws ClassCastException.
            HttpURLConnection htpc = (HttpURLConnection) connection;
            contents.setResponseCode(htpc.getResponseCode());
            contents.setResponseMessage(htpc.getResponseMessage());
            // Only a plain 200 response with no redirect, no no-cache directive and no Set-Cookie
            // is marked cacheable. The Cache-Control check needs the whole value to be "no-cache",
            // so "no-cache, private" does not match.
            if (htpc.getResponseCode() != HttpServletResponse.SC_OK)
                cacheable = false;
            String location = connection.getHeaderField("Location");
            p(location);
            if (location != null)
                cacheable = false;
            String pragma = connection.getHeaderField("Pragma");
            p(pragma);
            if (pragma != null && pragma.equalsIgnoreCase("no-cache") == true)
                cacheable = false;
            String cache_control = connection.getHeaderField("Cache-Control");
            p(cache_control);
            if (cache_control != null && cache_control.equalsIgnoreCase("no-cache") == true)
                cacheable = false;
            String cookie = connection.getHeaderField("Set-Cookie");
            p(cache_control);
            if (cookie != null)
                cacheable = false;
            contents.setCacheable(cacheable);

            contents.setHeaders(getHeaders(connection));
            return contents;
    }

    private void writePage(URLContents contents, HttpServletResponse response)
        throws IOException {
        p("getting contents from URLContents for " + contents.getURL());
        InputStream is = contents.getContents();
        p("got contents from " + contents.getURL());

        p("set status to " + contents.getResponseCode());
        setStatus(contents, response);

        p("set reply headers");
        Hashtable headers = contents.getHeaders();
        // A contents object without a stored header table gets Content-type, Content-length and
        // Last-modified rebuilt from its own fields instead.
        if (headers == null) {
            setReplyHeaders(contents, response);
        } else {
            setReplyHeaders(headers, response);
        }
        p("writing contents back");

        OutputStream out = response.getOutputStream();

        int ch;
        // Copies the body byte by byte until end of stream, then closes both streams, which ends
        // the reply.
        while ((ch = is.read()) != -1) {
            out.write(ch);
        }
        is.close();
        out.close();
    }

    private void setRequestHeaders(URLConnection connection,
                                   HttpServletRequest request)
    {
        connection.getURL();
        int count = 0;
        String headerName;
        // Header names are fetched by index until the request returns null. Content-length is
        // dropped only for non-GET methods, while Proxy-Connection, Connection and Host variants
        // are never forwarded.
        while ((headerName = request.getHeaderName(count++)) != null)
        {
            String headerValue = request.getHeader(headerName);
            if (!(request.getMethod().equals("GET")) &&
                headerName.startsWith("Content-length") ||
                headerName.startsWith("Proxy-Connection") ||
                headerName.startsWith("Proxy-connection") ||
                headerName.startsWith("proxy-connection") ||
                headerName.startsWith("Connection") ||
                headerName.startsWith("Host") ||
                headerName.startsWith("connection"));
            else
                connection.setRequestProperty(headerName, headerValue);
        }
    }

    private void setReplyHeaders(URLContents contents, HttpServletResponse response)
        throws IOException {
        response.setHeader("Content-type", contents.getContentType());
        int length = contents.getContentLength();
        long timestamp = contents.getLastModifiedDate();
        p("Setting headers: "+ length + " " + contents.getContentType() + " " + timestamp);
        // Content-length is sent only for a positive length, so an unknown length (-1) or zero
        // leaves it out.
        if (length > 0) {
            response.setHeader("Content-length", String.valueOf(length));
        }
        response.setDateHeader("Last-modified", timestamp);
    }

    private void setReplyHeaders(Hashtable headers, HttpServletResponse response)
        throws IOException {
        Enumeration keys = headers.keys();
        while (keys.hasMoreElements()) {
            String currentKey = (String) keys.nextElement();
            response.setHeader(currentKey, (String) headers.get(currentKey));
        }
    }

    private void setStatus(URLContents    contents, HttpServletResponse response) {
        response.setStatus(contents.getResponseCode(), contents.getResponseMessage());
    }

    // debug output, disabled
    private static void p(String s) {
    }

    private void plog(String s) {
        if (s == null || proxyLog == null)
            return;
        proxyLog.write(s);
        proxyLog.flush();
    }

    /**
     * Starts at index 1 because HttpURLConnection reports the status line at index 0 with a null
     * key, which would end the loop at once. For a repeated header, getHeaderField(key) gives the
     * last value, so only one value per name is kept.
     */
    private Hashtable getHeaders(URLConnection connection) {
        Hashtable htable = new Hashtable(10);
        String key;
        int count = 1;

        while ((key = connection.getHeaderFieldKey(count++)) != null) {
            String value = connection.getHeaderField(key);
            if (!key.equals("NULLKEY"))
                htable.put(key, value);
        }
        return htable;
    }
}

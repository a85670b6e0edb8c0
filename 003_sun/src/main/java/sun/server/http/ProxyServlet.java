/*
 * Acts as a forwarding HTTP proxy with an optional disk cache. init reads the proxy properties
 * from the service, turns off redirect following, and sets the JVM-wide http.proxy* system
 * properties. It also opens the access log and may build the cache. For each request, service
 * decides whether the cache may be used, then get either asks the cache for read-locked contents
 * or calls processConnection directly. On a miss the cache calls back into fetch, which finds the
 * request through a thread-local slot. writePage then copies status, headers and body to the
 * client. The static pp and proxyLog are shared by all instances, and the proxy system properties
 * are toggled only under the class lock.
 */
package sun.server.http;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.servlet.ServletConfig;
import java.servlet.ServletException;
import java.servlet.http.HttpServlet;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;
import java.util.Enumeration;
import java.util.Hashtable;

import sun.net.www.http.HttpClient;
import sun.misc.CacheReplacer;
import sun.misc.CacheReplacerImpl;
import sun.misc.DiskCache;
import sun.server.util.DiskCacheImpl;
import sun.misc.FetchContents;
import sun.misc.URLContents;
import sun.misc.URLContentsImpl;
import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;

public class ProxyServlet
    extends HttpServlet
    implements FetchContents
{
    private HttpServiceParameters   params;
    private HttpServletContext      sc;
    /**
     * Shared by every instance and replaced each time setProxyLog runs; it stays null when the log
     * file cannot be opened, and service then skips logging.
     */
    private static HttpLog proxyLog = null;
    /**
     * Set by init from the service; the static helpers return early while it is still null.
     */
    private static ProxyProperties pp = null;
    /**
     * The current cache, rebuilt or dropped by service when the disk-cache setting changes; it is
     * read and written under this object's lock.
     */
    private DiskCache diskCache;
    /**
     * Replacement policy handed to each cache that createDiskCache builds.
     */
    private CacheReplacer cr = new CacheReplacerImpl();


  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    sc = (HttpServletContext) getServletContext();
    params = (HttpServiceParameters) sc.getService().getServiceParameters();
    pp = sc.getService().getProxyProperties();
    boolean diskCacheOn = pp.getDiskCacheOn();

    //dont automatically follow redirects...just get URL Contents
    // and hand back to browser
    HttpURLConnection.setFollowRedirects(false);
    // pp must be assigned before these calls, because setProxy, setProxyLog and createDiskCache
    // all read it.
    setProxy();
    setProxyLog();
    if (diskCacheOn)
        createDiskCache();
  }

  public void service(HttpServletRequest request,
		      HttpServletResponse response)
       throws ServletException, IOException
  {
      URL url = new URL(request.getRequestURI());
      String header = request.getHeader("Pragma");
      boolean diskCacheOn = pp.getDiskCacheOn();
      DiskCache cache;
      // The disk-cache flag is re-read on every request, so a property change takes effect at
      // once: turning it off drops the cache, and turning it on builds a new one on the next
      // request.
      synchronized (this){
          if(!diskCacheOn)
              diskCache = null;
          if(diskCacheOn && diskCache == null)
              createDiskCache();
          // A local copy is taken under the lock, so the rest of this request uses one cache even
          // if another thread replaces the field meanwhile.
          cache = diskCache;
      }
      

      // POSTs, requests carrying cookies (either capitalization of the header) and URLs with a
      // query string skip the cache for this request only; for example /a?x=1 is always fetched
      // directly.
      if(request.getMethod().equals("POST") || request.getHeader("Cookie") != null || request.getHeader("cookie") != null || url.getFile().indexOf("?") != -1)
          diskCacheOn = false;

      if(header != null && header.equalsIgnoreCase("no-cache")){
          if(diskCacheOn )
          {
              if(cache != null)
                  cache.remove(url);
          }
      }
      get(url,request,response,diskCacheOn,cache);
      // Logging happens after the reply has been written, so the log sees the final status.
      if(proxyLog != null)
          proxyLog.write((HttpRequest)request, (HttpResponse)response);
  }


  /**
   * Return a short description of the servlet.
   */
  public String getServletInfo() {
      return "This Servlet is responsible for acting as a http proxy.";
  }

    /**
     * Fetch the contents of the given URL.
     *
     * @param     url  the URL being looked up
     * @exception IOException is thrown if the contents cannot be fetched
     */
    public URLContents fetch(URL url)
        throws IOException
    {
        // The cache calls this on a miss; the original request comes from the thread-local slot
        // that get fills before calling the cache, and without it there is nothing to forward, so
        // an IOException is raised.
        HttpRequest req = (HttpRequest)sun.misc.ThreadLocal.get("sun.server.http.ProxyServlet.REQUEST");
        if(req != null)
            return processConnection(url,req);
        else
            throw new IOException();
    }

    public void createDiskCache(){
        synchronized (this){
            // The field is replaced under the same lock that service uses to read it.
            diskCache = new DiskCacheImpl(pp.getDiskCachePath(),pp.getDiskCacheSize(),cr,pp.getRamCacheEntrySize(),102400);
        }
    }

    /**
     * System properties are JVM-wide, so this changes the proxy for every HttpClient in the
     * process; resetProperties makes HttpClient re-read them, and with no proxy host configured
     * the properties are cleared instead.
     */
    static void setProxy(){
        if(pp == null)
            return;
        if(pp.getHttpProxyHost() != null)
        {        
            Hashtable table = System.getProperties();
            debug("Setting proxy to " + pp.getHttpProxyHost() + ":" + pp.getHttpProxyPort());
            table.put("http.proxyHost",pp.getHttpProxyHost());
            table.put("http.proxyPort",pp.getHttpProxyPort());
            table.put("http.proxySet","true");
            HttpClient.resetProperties();
        }
        else
        {
            delProxy();
        }
    }

    /**
     * On failure the stack trace is printed and logging stays off (proxyLog null) rather than
     * failing init.
     */
    static void setProxyLog(){
        if(pp == null)
            return;
        
        try{
            FileOutputStream fo  = new FileOutputStream(pp.getProxyLog());
            proxyLog = new HttpLog(fo);
        }catch(IOException ex){
            ex.printStackTrace();
            proxyLog = null;
        }
        if(proxyLog != null)
            proxyLog.setLevel(pp.getProxyLogLevel());
    }

    /**
     * Removes host and port and marks proxySet false, so connections opened after the reset go
     * direct.
     */
    static void delProxy(){
        Hashtable table = System.getProperties();
        table.remove("http.proxyHost");
        table.remove("http.proxyPort");
        table.put("http.proxySet","false");
        HttpClient.resetProperties();
    }

    /**
     * Chooses between the cache and a direct fetch, then turns fetch failures into error replies.
     */
    private void get(URL url, HttpServletRequest request,
		     HttpServletResponse response, boolean diskCacheOn,
		     DiskCache diskCache)
	throws IOException
    {
	URLContents contents = null;
	try {
         debug ("in get ");
         if(diskCacheOn)
         {
             // The request is parked in the thread-local slot for the length of the cache call, so
             // fetch can forward its headers and body; the slot is emptied afterwards.
             sun.misc.ThreadLocal.put("sun.server.http.ProxyServlet.REQUEST",request);
             contents = diskCache.getReadLockedContents(url,this);
             sun.misc.ThreadLocal.put("sun.server.http.ProxyServlet.REQUEST",null);
         }    
             else
             {
                 debug("dc disabled");
                 contents = processConnection(url,request);
             }

             debug ("calling write page for " + url);
             writePage(contents, response);
	} catch (FileNotFoundException e) {
	    response.sendError(HttpServletResponse.SC_NOT_FOUND, 
		"The requested URL " + url.toString() + " was not found.");
	} catch (SocketException e) {
            response.sendError(502, "Unable to reach proxy host.");
	} catch (UnknownHostException e) {
            response.sendError(502, "Unable to reach URL through proxy host.");
	} catch (IOException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
	} finally {
	    // Only contents obtained from the cache hold a read lock, and releasing it in finally
	    // frees the entry even when writing the page fails.
	    if (diskCacheOn && contents != null)
		diskCache.dropReadLock(contents);
	}
  }

/**
 * Opens, configures and connects the connection, streams any POST body upstream, then wraps the
 * reply in URLContents and marks whether it may be cached.
 */
private URLContents processConnection(URL url, HttpServletRequest request)
    throws IOException
{
    int prox = 0;
    URLContents contents = null;
    boolean cacheable = true;
    debug("in process connection");

    URLConnection connection;
    // the JVM-wide proxy setting holds until this request has connected
    synchronized (ProxyServlet.class) {
    try {
    // is host inside firewall
    if(pp.matchHostInsideFirewall(url.getHost()) != null)
    {
        // prox records that the JVM-wide proxy was removed, so the finally block restores it;
        // hosts matched as inside the firewall are reached directly.
        prox=1;
        delProxy();

    }
 
    connection = url.openConnection();
       
    debug("setting req headers");
    setRequestHeaders(connection,request);
    debug("after req headers");
    // Output is enabled only for POST, and it must be set before connect.
    connection.setDoOutput(request.getMethod().equals("POST"));
    connection.connect();
    } finally {
    // put firewall back up
    if(prox == 1)
        setProxy();
    }
    }
    if(request.getMethod().equals("POST"))
    {
        InputStream in = request.getInputStream();
        PrintStream out = new PrintStream(connection.getOutputStream());
        int ich;
        // Copies at most Content-Length bytes and stops early at end of stream; with a length of
        // -1 the test -1 > 0 fails at once and nothing is copied.
        for(int len = request.getContentLength();len-- > 0 && (ich = in.read()) >= 0;)
            out.write(ich);
        out.close();
    }
    
    // Calling getInputStream sends the request and reads the reply status and headers; for a 404,
    // HttpURLConnection throws FileNotFoundException here, which get turns into a 404 reply.
    connection.getInputStream();
    debug("got input stream from " + url);   
    
    contents = new URLContentsImpl(connection);
    HttpURLConnection huc = (HttpURLConnection)connection; 
    contents.setResponseCode(huc.getResponseCode());
    contents.setResponseMessage(huc.getResponseMessage());
        
    // only plain 200 replies may be cached
    if(huc.getResponseCode() != 200)
        cacheable = false;

    // redirect???
    String redirect = connection.getHeaderField("Location");
    debug(redirect);
    if(redirect != null)
    {
        cacheable = false;
    }
    
    // pragma no-cache
    String pragma = connection.getHeaderField("Pragma");
    debug(pragma);
    if(pragma != null && pragma.equalsIgnoreCase("no-cache"))
        cacheable = false;
    
    // check for Cache-Control header 
    String cc = connection.getHeaderField("Cache-Control");
    debug(cc);
    // The whole header value is compared, ignoring case.
    if(cc != null && cc.equalsIgnoreCase("no-cache"))
        cacheable = false;
   
    String setCookie = connection.getHeaderField("Set-Cookie");
    debug(cc);
    // A reply that sets a cookie belongs to one client, so it is marked uncacheable.
    if(setCookie != null)
        cacheable = false;
    
    contents.setCacheable(cacheable);
    // The raw reply headers are stored so writePage can replay them as received.
    contents.setHeaders(getHeaders(connection));
   

    return contents;
}

  private void writePage(URLContents contents, HttpServletResponse response)
       throws IOException
  {

      debug("getting contents from URLContents for " + contents.getURL());    

      InputStream in = contents.getContents();

      debug("got contents from " + contents.getURL());    

      debug("set status to " + contents.getResponseCode());    

      // The status is set before any header or body byte is written to the response.
      setStatus(contents, response);

      debug("set reply headers");    
      Hashtable headers = contents.getHeaders();
      // Contents without a stored header table fall back to three headers derived from the
      // contents.
      if(headers == null)
          setReplyHeaders(contents, response);
      else
          setReplyHeaders(headers,response);

      debug("writing contents back");    
      OutputStream out = response.getOutputStream();
      // The body is copied one byte at a time until end of stream, then both streams are closed.
      for (int ch; (ch = in.read()) != -1; ) {
	  out.write(ch);
      }

      in.close();
      out.close();
  }


  /**
   * Forwards the client's headers upstream, skipping connection headers and Host (the connection
   * derives Host from the URL). For non-GET requests Content-length is skipped too; since matching
   * uses startsWith, a name such as Hostname is also dropped.
   */
  private void setRequestHeaders(URLConnection connection,
				 HttpServletRequest request)
  {
      connection.getURL();
      Enumeration headerNames = request.getHeaderNames();

      while (headerNames.hasMoreElements()) {
	  String name = (String)headerNames.nextElement();
	  String value = request.getHeader(name);
              


            if (((!request.getMethod().equals("GET")) &&
		name.startsWith("Content-length")) || // assume set via conn
                name.startsWith("Proxy-Connection") ||
                name.startsWith("Proxy-connection") ||
                name.startsWith("proxy-connection") ||
                name.startsWith("Connection") ||
                name.startsWith("Host") ||
		name.startsWith("connection"))
            {
                    continue;
            }

        connection.setRequestProperty(name, value);
    }
}


  /**
   * Content-length is sent only when positive, so an unknown length (-1) or zero is left out;
   * Last-modified is always set.
   */
  private void setReplyHeaders(URLContents contents,
			       HttpServletResponse response)
       throws IOException
  {
      response.setHeader("Content-type", contents.getContentType());
      int contentLength = contents.getContentLength();
      long lastModifiedDate = contents.getLastModifiedDate();
      debug("Setting headers: " + contentLength + " "
          + contents.getContentType() + " " + lastModifiedDate);
      if (contentLength > 0)
	  response.setHeader("Content-length", String.valueOf(contentLength));
      response.setDateHeader("Last-modified", lastModifiedDate);
  }


  /**
   * Replays every stored header; Hashtable key order is unspecified, so header order can differ
   * from the upstream reply.
   */
  private void setReplyHeaders(Hashtable hash,
			       HttpServletResponse response)
       throws IOException
  {
      Enumeration e = hash.keys();
      while(e.hasMoreElements())
      {
          String s = (String)e.nextElement();
          response.setHeader(s,(String)hash.get(s));
      }

  }

  private void setStatus(URLContents contents,
			 HttpServletResponse response)
   {
       response.setStatus(contents.getResponseCode(),
			  contents.getResponseMessage());
   }

    // debug output hook; intentionally does nothing
    private static void debug(String s)
    {
    }

   /**
    * Walks header keys from index 1 until getHeaderFieldKey returns null, since index 0 is the
    * status line, which has no key; a repeated name is stored once, with the value getHeaderField
    * returns for it.
    */
   private Hashtable getHeaders(URLConnection connection)
    {
        int i;
        String s;
        String fld = null;
        
        Hashtable hash = new Hashtable(10);
        for(i=1;((fld = connection.getHeaderFieldKey(i++)) != null);)
        {
            s = connection.getHeaderField(fld);
            if(!fld.equals("NULLKEY"))
            {
                hash.put(fld,s);
            }    
        }
        return hash;
    }

   
}

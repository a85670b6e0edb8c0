/*
 * Acts as an HTTP proxy: service turns the request URI into a URL and decides whether the disk
 * cache applies. get then either asks the cache for read-locked contents, with fetch filling
 * misses, or calls processConnection directly. processConnection opens the outbound connection
 * under a class-wide lock, because proxy settings live in JVM system properties and are cleared
 * for a moment for hosts inside the firewall; it forwards headers and any POST body, and marks the
 * result cacheable or not from the reply. writePage copies status, headers and body back to the
 * client. init must run first, since it loads the static proxyProperties that later steps read.
 */
package sun.server.http;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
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

public class ProxyServlet
extends HttpServlet implements FetchContents {
    private HttpServerParameters    params = null;
    private HttpServletContext      context = null;
    private static TraceLog         proxyLog = null;
    /**
     * Static, so every instance shares the settings loaded by the most recent init.
     */
    private static ProxyProperties  proxyProperties = null;
    private DiskCache diskCache;
    /**
     * The same replacer is handed to each DiskCacheImpl built here, including caches rebuilt in
     * service.
     */
    private CacheReplacer cacheReplacer = new CacheReplacerImpl();


    public void init(ServletStub servlet) throws ServletException {
        super.init(servlet);
	context = (HttpServletContext)getServletContext();
	params = (HttpServerParameters)context.getServer().getServerParameters();
	proxyProperties = context.getServer().getProxyProperties();
	if (proxyProperties.getDiskCacheOn()){
	    diskCache = new DiskCacheImpl(proxyProperties.getDiskCachePath(),
					  proxyProperties.getDiskCacheSize(),
					  cacheReplacer,
					  proxyProperties.getRamCacheEntrySize(),
					  102400);
	}
	setProxy();
	setProxyLog();
    }

    public void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
	String                    requestURI = request.getRequestURI();
	String cachePragma = request.getHeader("Pragma");
	// Read once per request, so a change to the setting takes effect on the next request without a
	// restart.
	boolean useDiskCache = proxyProperties.getDiskCacheOn();
	URL url = new URL(requestURI);
	DiskCache cache;
	// Dropping the cache when the setting is off, and rebuilding it when it comes back on, both
	// happen under the instance lock; the local copy in cache keeps this request on one cache even
	// if another thread changes the field afterwards.
	synchronized (this){
	    if (!useDiskCache){
		diskCache = null;
	    }
	    if (useDiskCache && diskCache == null){
		diskCache = new DiskCacheImpl(proxyProperties.getDiskCachePath(),
					      proxyProperties.getDiskCacheSize(),
					      cacheReplacer,
					      proxyProperties.getRamCacheEntrySize(),
					      102400);
	    }
	    cache = diskCache;
	}
	/* POST requests and urls with a query string bypass the disk cache */
	if (request.getMethod().equals("POST") ||
	    requestURI.indexOf("?") != -1){
	    useDiskCache = false;	
	}
	if (cachePragma != null && cachePragma.equalsIgnoreCase("no-cache")
	    && useDiskCache && cache != null){
	    cache.remove(url);
	}
	get(url, request, response, useDiskCache, cache);
    }
    public String getServletInfo() {
	return "This Servlet is responsible for acting as a http proxy.";
    }

    public URLContents fetch(URL url) throws IOException{
	// this is where we need to do the connection to fetch the contents
	HttpRequest httpRequest = (HttpRequest) sun.misc.ThreadLocal.get("sun.server.http.ProxyServlet.REQUEST");
	// get stores the request under this thread-local key before passing this servlet to the cache,
	// so the connection can copy its headers and body; with no request stored, fetch fails with
	// IOException.
	if (httpRequest != null){
	    return processConnection(url, httpRequest);
	}
	throw(new IOException());
    }

    static void setProxy() {
	if (proxyProperties == null) return;
	if (proxyProperties.getHttpProxyHost() != null) {
	    Hashtable props = System.getProperties();
	    // After writing the system properties, resetProperties makes HttpClient read them again;
	    // without a configured host, any earlier proxy is removed instead.
	    trace("Setting proxy to "+proxyProperties.getHttpProxyHost() + ":"
	    + proxyProperties.getHttpProxyPort());
	    props.put("http.proxyHost",proxyProperties.getHttpProxyHost());
	    props.put("http.proxyPort",proxyProperties.getHttpProxyPort());
	    props.put("http.proxySet","true");
	    HttpClient.resetProperties();
	} else {
	    delProxy();
	}
    }

    static void setProxyLog() {
	if (proxyProperties == null) return;
	try{
	    // If the log file cannot be opened, proxyLog stays null and plog writes nothing.
	    proxyLog = new TraceLog (proxyProperties.getProxyLog());
	}catch (IOException e){
	    e.printStackTrace();
	    proxyLog = null;
	}
	if (proxyLog != null) {
	    proxyLog.setLevel(proxyProperties.getProxyLogLevel());
	}
    }

    static void delProxy() {
	Hashtable props = System.getProperties();
	props.remove("http.proxyHost");
	props.remove("http.proxyPort");
	props.put("http.proxySet","false");
	HttpClient.resetProperties();
    }

    private void get(URL url, HttpServletRequest request, 
		     HttpServletResponse response, boolean useDiskCache, DiskCache cache)
    throws IOException {
	URLContents fetchedContents = null;
	try{
	    trace("in get ");
	    // Cached contents come back read-locked, and the finally block releases that lock;
	    // contents from a direct connection hold no lock and are left alone.
	    if (useDiskCache){
		sun.misc.ThreadLocal.put("sun.server.http.ProxyServlet.REQUEST", request);
		fetchedContents = cache.getReadLockedContents(url, this);
		sun.misc.ThreadLocal.put("sun.server.http.ProxyServlet.REQUEST", null);
	    }else{
		trace("dc disabled");
		fetchedContents = processConnection(url, request);
	    }
	    trace("calling write page for "+url);
	    writePage(fetchedContents, response);
	}catch (FileNotFoundException e){
	    // A missing resource becomes 404, and any other I/O failure while fetching or writing
	    // becomes 400.
	    response.sendError(HttpServletResponse.SC_NOT_FOUND, "The requested URL "+url.toString()+" was not found.");
	}catch (IOException e){
	    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
	}finally{
	    if (useDiskCache && fetchedContents != null){
		cache.dropReadLock(fetchedContents);
	    }
	}	
    }

    private URLContents processConnection(URL url, HttpServletRequest request) throws IOException{
	URLConnection connection = null;
	java.io.InputStream is = null;
	boolean cacheable = true;	
	boolean proxyOnReset = false;

	trace("in process connection");
	// the proxy properties are JVM-wide: one request at a time sets them and connects
	synchronized (ProxyServlet.class){
	// hosts inside the firewall are contacted without the proxy
	if (proxyProperties.matchHostInsideFirewall(url.getHost()) != null){
	    // proxyOnReset records that the proxy was removed, so the finally block puts it back even
	    // if opening or connecting throws.
	    proxyOnReset = true;
	    delProxy();
	}
	try{
	plog("Opening URL Connection to "+url);
	connection = url.openConnection();
	trace("setting req headers");
	setRequestHeaders(connection, request);
	trace("after req headers");
	connection.setDoOutput(request.getMethod().equals("POST"));
	connection.connect();
	}finally{
	if (proxyOnReset){
	    setProxy();
	}
	}
	}
	// The body is copied byte by byte up to the declared content length, stopping early at end of
	// stream; for example, a length of 3 sends at most 3 bytes, and a length of -1 sends none
	// because the loop test fails at once.
	if (request.getMethod().equals("POST")){
	    is = request.getInputStream();
	    int value;
	    int size;
	    PrintStream out = new PrintStream(connection.getOutputStream());
	    size = request.getContentLength();
	    while (size-- > 0){
		if ((value = is.read()) < 0) break;
		out.write(value);
	    }
	    out.close();
	}
	is = connection.getInputStream();
	trace("got input stream from "+url);
	plog("Connected to "+url);
	URLContents urlContents = new URLContentsImpl(connection);
	HttpURLConnection conn = (HttpURLConnection) connection;
	urlContents.setResponseCode(conn.getResponseCode());
	urlContents.setResponseMessage(conn.getResponseMessage());	
	if (conn.getResponseCode() != conn.HTTP_OK){
	    cacheable = false;
	}
	String loc = connection.getHeaderField("Location");
	trace(loc);
	if (loc != null){
	    cacheable = false;
	}
	String pragma = connection.getHeaderField("Pragma");
	trace(pragma);
	if (pragma != null && pragma.equalsIgnoreCase("no-cache")){
	    cacheable = false;
	}
	String control = connection.getHeaderField("Cache-Control");
	trace(control);
	if (control != null && control.equalsIgnoreCase("no-cache")){
	    cacheable = false;
	}
	String cookies = connection.getHeaderField("Set-Cookie");
	trace(control);
	if (cookies != null){
	    cacheable = false;
	}
	urlContents.setCacheable(cacheable);
	urlContents.setHeaders(getHeaders(connection));
	return urlContents;
    }

    private void writePage(URLContents contents, HttpServletResponse response)
    throws IOException {
	trace("getting contents from URLContents for "+contents.getURL());
	InputStream is = contents.getContents();
	trace("got contents from "+contents.getURL());
	trace("set status to "+contents.getResponseCode());  
	setStatus(contents, response);
	trace("set reply headers");
	Hashtable h = contents.getHeaders();
	// Contents with no stored header table fall back to content type, length and last-modified
	// taken from the contents.
	if (h == null){
	    setReplyHeaders(contents, response);
	}else{
	    setReplyHeaders(h, response);
	}
	trace("writing contents back");
	OutputStream out = response.getOutputStream();
	int b = 0;
	// The status and headers are set before the output stream is taken, then the body is copied
	// one byte at a time until -1.
	while ((b = is.read()) != -1)
	    out.write(b);
	is.close();
	out.close();
    }

    private void setRequestHeaders(URLConnection connection, HttpServletRequest request) {
	// we need to set the requestheaders here
	String headerName;
	String headerValue;
	int count = 0;
	URL url = connection.getURL();

	// Header names are read by index from 0 until the first null. Content-length is passed on only
	// for GET, and names starting with the listed Connection and Proxy-Connection spellings are
	// dropped; the prefix checks are case-sensitive.
	while((headerName = request.getHeaderName(count++)) != null){
	    headerValue = request.getHeader(headerName);
	    if (request.getMethod().equals("GET") || !headerName.startsWith("Content-length")){
		if (headerName.startsWith("Proxy-Connection") ||
		    headerName.startsWith("Proxy-connection") ||
		    headerName.startsWith("proxy-connection") ||
		    headerName.startsWith("Connection") ||
		    headerName.startsWith("connection") )
		    continue;
		connection.setRequestProperty(headerName, headerValue);
	    }
	}
    }

    private void setReplyHeaders(URLContents contents, HttpServletResponse response)
    throws IOException {
	response.setHeader("Content-type",contents.getContentType());
	int length = contents.getContentLength();
	long modified = contents.getLastModifiedDate();
	trace("Setting headers: "+length+" "+contents.getContentType()+" "+modified);
	// A length of 0 or below, such as -1 for unknown, sends no Content-length header.
	if (length > 0){
	    response.setHeader("Content-length",String.valueOf(length));	    
	}
	response.setDateHeader("Last-modified",modified);
    }

    private void setReplyHeaders(Hashtable headers, HttpServletResponse response)
    throws IOException {
	Enumeration keys = headers.keys();
	String key;
	while (keys.hasMoreElements()){
	    key = (String)keys.nextElement();
	    response.setHeader(key, (String)headers.get(key));
	}
    }

    private void setStatus(URLContents contents, HttpServletResponse response){
	response.setStatus(contents.getResponseCode(),contents.getResponseMessage());
    }

    private static void trace(String msg){
    }

    private void plog(String msg) {
	if ((msg != null) && proxyLog != null) {
	    proxyLog.write(msg);
	    proxyLog.flush();
	}
    }

    private Hashtable getHeaders(URLConnection connection){
	Hashtable headers = new Hashtable(10);
	// Starting at 1 passes over entry 0, which for HTTP holds the status line and has no key; a
	// null key there would end the loop before any header is read. Entries keyed "NULLKEY" are
	// left out of the table.
	int index = 1;
	String key = null;
	while ((key = connection.getHeaderFieldKey(index++)) != null){
	    String val = connection.getHeaderField(key);
	    if (key.equals("NULLKEY")){
		continue;
	    }
	    headers.put(key,val);
	}
	return headers;
    }
}

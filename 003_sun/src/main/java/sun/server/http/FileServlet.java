package sun.server.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.servlet.Servlet;
import java.servlet.ServletConfig;
import java.servlet.ServletException;
import java.servlet.ServletOutputStream;
import java.servlet.http.HttpServlet;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;
import java.util.Date;

import sun.server.util.LRUCache;
import sun.servlet.http.HttpRequest;

/**
 * Servlet that shadows the files system.
 *
 */
public class FileServlet extends HttpServlet {

  /**
   * When the RAM cache max size is 0, cache stays null and every file is read from disk.
   */
  private HttpServiceParameters params = null;
  private HttpServletContext sc;
  private LRUCache cache;
  private boolean shtmlWelcome = false;
  private Servlet ssiServlet = null;

  // Default location of iconic files.
  private static final String ICON_DIR        = "/system/icons/";
  private static final String BACK_ICON       = "/system/icons/back.gif";
  private static final String DIR_ICON        = "/system/icons/directory.gif";
  private static final String FILE_ICON       = "/system/icons/file.gif";


  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    sc = (HttpServletContext) getServletContext();
    HttpService sv = sc.getService(); 
    params = (HttpServiceParameters) sv.getServiceParameters();
    welcomeChanged(params.getWelcome());
    params.registerFileServlet(this);

    if( params.getRamCacheMaxSize() != 0) {
      cache = new LRUCache(1000, params.getRamCacheMaxSize());
    } else {
      cache = null;
    }
  }

  /**
     * Service the GET/HEAD requests made to the system.
     *
     * @param req The request.
     * @param res The response.
     */
    public void service(HttpServletRequest req, HttpServletResponse res) 
      throws ServletException, IOException
    {
      // Only GET and HEAD are served; HEAD gets the same headers with no body. Other methods get
      // 400.
      boolean sendBody;
      String method = req.getMethod();
      if (method.equals("GET")) {
	sendBody = true;
      } else if (method.equals("HEAD")) {
	sendBody = false;
      } else {
	res.sendError(HttpServletResponse.SC_BAD_REQUEST);
	return;
      }
      
      String uri = req.getPathInfo();
      
      // Rejects any path containing "..", including names such as "a..b".
      if (uri.indexOf("..") != -1) {
	res.sendError(HttpServletResponse.SC_FORBIDDEN, "Java Web Server does not serve URLs with ..'s in them");
	return;
      }
      String filename = req.getPathTranslated();
      // Caching needs both a cache and a nonzero per-entry size limit.
      boolean useCache = ((cache != null) &&
			 (params.getRamCacheEntrySize() != 0));
      sendResponse(req, res, sendBody, useCache, uri, filename);

      // Close the output stream unless the connection is kept alive.
      try {
        HttpRequest hreq = (HttpRequest)req;
        if (!hreq.getKeepAlive())
        {
	        res.getOutputStream().close();
        }
      } catch(Exception ex) {
      }
    }

    public String getServletInfo() {
      return "This Servlet is responsible for servicing files.";
    }

    public void flushCache() {
    if (cache != null)
      cache.clear();
    }

    /**
     * Order matters. A directory is resolved to its welcome file or fully handled first. A 304
     * check runs before the cache, and the cache is tried before disk. A missing file gives 404;
     * other I/O errors give 400 if the file is unreadable and are rethrown otherwise. The stream
     * is always closed.
     */
    private void sendResponse(HttpServletRequest req,
			      HttpServletResponse res,
			      boolean sendBody,
			      boolean useCache,
			      String uri,
			      String filename)
	throws IOException, ServletException
	{
	  InputStream i = null;
	  File requested = new File(filename);
	  try {
	    if (requested.isDirectory()) {
	      // If processDir returns null then means that the request
	      // has been fully handled.
	      requested = processDir(requested, req, res, uri, filename);
	    }
	    
	    if (requested != null) {
	      long modified = requested.lastModified();
	      
	      if (! handleIfModifiedSince(req, res, modified) &&
		  ((! useCache) ||
		   (! cacheHit(filename, modified, req, res, sendBody))))
	      {
		i = new FileInputStream(requested);
		int length = (int)requested.length();
		String type = sc.getMimeType(requested.getName());

		res.setStatus(HttpServletResponse.SC_OK);
		writeResponse(req, res, i, type, length, modified, filename,
			      sendBody);
	      }
	    }
	  } catch (FileNotFoundException e) {
	    res.sendError(HttpServletResponse.SC_NOT_FOUND);
	  } catch (IOException e) {
	    if (!requested.canRead())
	      res.sendError(HttpServletResponse.SC_BAD_REQUEST);
	    else
	      throw e;
	  } finally {
	    if (i != null) {
	      i.close();
	    }
	  }
	}

    private boolean cacheHit(String filename,
			     long modified,
			     HttpServletRequest req,
			     HttpServletResponse res,
			     boolean sendBody)
	throws IOException
	{
	  CachedFile cl;
	  
	  cl = (CachedFile) cache.get(filename);
	  // An entry is used only when it is not older than the file on disk. A stale entry is
	  // replaced by the next GET that caches the file.
	  if (cl != null && cl.lastModified() >= modified) {
	    writeResponse(req, res, cl, sendBody);
	    return true;
	  } else {
	    return false;
	  }
	}

    private void writeResponse(HttpServletRequest req,
			       HttpServletResponse res,
			       InputStream i,
			       String type,
			       int length,
			       long modified,
			       String filename,
			       boolean sendBody)
	throws IOException
	{
	  
	  writeHeaders(res, length, type, modified);
	  ServletOutputStream out = 
	      res.getOutputStream();
	  
	  if (sendBody) {
	    // Only bodies strictly smaller than the entry size limit are cached, and only on GET. The
	    // body is read into the cache entry first and then written from it.
	    if (cache != null && length < params.getRamCacheEntrySize()) {
	      CachedFile newFile = new CachedFile(i, length,
						  type, modified);
	      cache.put(filename, newFile);
	      newFile.writeTo(out);
	    } else {
	      copy(i, out);
	    }
	  }
	}

    private void writeResponse(HttpServletRequest req,
			       HttpServletResponse res,
			       CachedFile file,
			       boolean sendBody)
	throws IOException
	{
	  writeHeaders(res, file.length(),
		       file.mimeType(),
		       file.lastModified());
	  if (sendBody)
	    file.writeTo(res.getOutputStream());
	}

    private
    void writeHeaders(HttpServletResponse res,
		      int length,
		      String type,
		      long modified) 
    {
      res.setContentLength(length);
      res.setContentType(type);
      res.setDateHeader("Last-Modified", modified);
    }

    /** 
     * Reading all the data from the input stream and placing it on the
     * output stream until there is no more.
     * @param i Where to read input from.
     * @param o Where to place output on.
     */
    private void copy(InputStream i, OutputStream o) throws IOException {
      int len = 0;
      // Copies in 8 KB chunks until end of stream. It does not flush or close either stream.
      byte[] b = new byte[8192];

      while (true) {
	len = -1;
	len = i.read(b, 0, b.length);
	if (len == -1)
	  break;
	else
	  o.write(b, 0, len);
      }
    }

    /**
     * Outputs directory contents.
     *
     * @param dir The directory that needs to be listed.
     * @param uri The URI path of the directory. This information is 
     *            used to provide hypertext links to Parent directory 
     *            and individual files.
     */
    private void writeDirectory(File dir, 
				String uri,
				HttpServletResponse res)
	throws IOException
	{
	  // An unreadable directory gives 400 instead of a listing.
	  if (! dir.canRead())
	    res.sendError(HttpServletResponse.SC_BAD_REQUEST);
	  else {
	    res.setContentType("text/html");
	    String parent = null;
	    if (!uri.equals("/")) {
	      if (!uri.endsWith("/"))
		uri += "/";

	      // Searching from length-2 skips the trailing slash. For "/a/b" this gives "/a/b/", a
	      // slash at index 2 and parent "/a/". The root "/" gets no parent link.
	      int slash = uri.lastIndexOf('/', uri.length() - 2);
	      if (slash != -1)
		parent = uri.substring(0, slash + 1);
	    }
	    ServletOutputStream out = res.getOutputStream();
	    writePreamble(out, uri);
	    if (parent != null)
	      writeLine(out, parent, "Up to higher level directory", BACK_ICON);
	    String [] names = dir.list();
	    for (int i = 0; i < names.length; i++) {
	      String nm = names[i];
	      try {
		File f = new File(dir, nm);
		if (f.isDirectory()) {
		  // A trailing slash makes the link resolve as a directory and avoids the redirect in
		  // processDir.
		  nm += "/";
		  writeLine(out, nm, nm, DIR_ICON);
		} else
		  writeLine(out, nm, nm, FILE_ICON);
	      } catch (FileNotFoundException e) {
	      }
	    }
	    writePostamble(out);
	  }
	}

    private void writePreamble(ServletOutputStream out, String dir)
	throws IOException
	{
	  String title = htmlEncode(dir);
	  out.println("<HEAD><TITLE>Index of " + title + "</TITLE></HEAD><BODY>");
	  out.println("<H1>Index of " + title + "</H1>");
	  out.println("<PRE>");
	}

    private void writeLine(ServletOutputStream out,
			   String href,
			   String name,
			   String icon)
	throws IOException
	{
	  out.print("<A HREF=\"" + htmlEncode(href) + "\">");
	  out.print("<IMG ALIGN=absbottom BORDER=0 SRC=\"" + htmlEncode(icon) + "\">");
	  out.print(htmlEncode(name));
	  out.println("</A><BR>");
	}

    /**
     * Escapes the five characters that could end an attribute value or open markup in names, hrefs
     * and titles.
     */
    static String htmlEncode(String s) {
      StringBuffer buf = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); i++) {
	char c = s.charAt(i);
	switch (c) {
	case '<':  buf.append("&lt;");   break;
	case '>':  buf.append("&gt;");   break;
	case '&':  buf.append("&amp;");  break;
	case '"':  buf.append("&quot;"); break;
	case '\'': buf.append("&#39;");  break;
	default:   buf.append(c);        break;
	}
      }
      return buf.toString();
    }

    private void writePostamble(ServletOutputStream out)
	throws IOException
	{
	  out.println("</PRE></BODY>");
	}

    // Return null if the request has been fully handled
    // and the calling code need not process it any further.

    private File processDir(File requested,
			    HttpServletRequest req,
			    HttpServletResponse res,
			    String uri,
			    String filename) 
	throws IOException, ServletException
	{
	  // The redirect always uses the http scheme with an explicit port.
	  if (! uri.endsWith("/")) {
	    /* If the URL doesn't end with a slash, then we need to
	       redirect to the url with the slash so that we can
	       correctly do relative URLs from the directory. */
	    res.sendRedirect("http://" + req.getServerName() + ':'
			     + req.getServerPort()
			     + uri
			     + "/");
	    requested = null;
	  } else if (shtmlWelcome) {
	    // A bit of a hack at this point.
	    ((HttpServiceRequest)req).setPathInfo(uri +
						  params.getWelcome());
	    // The "ssinclude" servlet is looked up on first use and then reused.
	    if (ssiServlet == null) {
	      ssiServlet = sc.getServlet("ssinclude");
	    }
	    ssiServlet.service(req, res);
	    requested = null;
	  } else {
	    // Serves the welcome file when it exists; otherwise writes a listing and reports the
	    // request as handled.
	    File indexHtml = new File(requested, params.getWelcome());
	    if(!indexHtml.exists()) {
	      writeDirectory(new File(filename), uri, res);
	      requested = null;
	    } else {

	      requested = indexHtml;
	    }
	  }
	  return requested;
	}

    /**
     * Since the default properties are cached, we simply receive
     * notification to re examine the source of welcome.
     *
     * @param welcome Current name of welcome file.
     */
    void welcomeChanged(String welcome) {
      if (welcome.endsWith(".shtml"))
        shtmlWelcome = true;
      
      if (shtmlWelcome) {
        if (! welcome.endsWith(".shtml"))
  	  shtmlWelcome = false;
      }
    }

    // Return true if you have sent an error page; don't go on.
    private boolean handleIfModifiedSince(HttpServletRequest req,
                                          HttpServletResponse res,
                                          long modified) 
	throws IOException 
	{
	  boolean ret = false;
	  String str;
	  if ((str = req.getHeader("If-Modified-Since")) != null)
          {
	    try
            {
	      Date ims = new Date(str);
	      // HTTP dates carry whole seconds, so the modification time is truncated. For example,
	      // 1234567 ms becomes 1234000, and a header equal to that second counts as not modified.
	      Date lm  = new Date(modified / 1000 * 1000);
	      if (ims != null && !ims.before(lm))
              {
		ret = true;
		res.sendError(HttpServletResponse.SC_NOT_MODIFIED);
	      }
	    } catch (Exception ex) { }
	  }
	  return ret;
	}
}

package sun.server.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.servlet.ServletException;
import java.servlet.ServletOutputStream;
import java.servlet.ServletStub;
import java.servlet.http.HttpServlet;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;

import sun.server.misc.Cache;

/** 
 * This Servlet serves static and server-side-include HTML and binary 
 *  content from the local file system.
 * <P>
 * This servlet also provides a rudimentary directory listing
 * function.
 * 
 */
public class FileServlet extends HttpServlet {
    /**
     * Holds CachedFile entries keyed by translated file path. Only files shorter than the
     * configured RAM cache entry size are put here.
     */
    private Cache cache = new Cache(1000);
    private HttpServerParameters params;
    private HttpServletContext sc;
    private SSIncludeHandler ssi;

    private static final String ICON_DIR = "/icons/";
    private static final String BACK_ICON =
      new StringBuffer().append(ICON_DIR).append("back.gif").toString();
    private static final String DIR_ICON =
      new StringBuffer().append(ICON_DIR).append("dir.gif").toString();
    private static final String FILE_ICON =
      new StringBuffer().append(ICON_DIR).append("file.gif").toString();

    public void init(ServletStub stub) throws ServletException {
	super.init(stub);
	sc = (HttpServletContext)getServletContext();
	params = (HttpServerParameters)sc.getServer().getServerParameters();
    }

    /**
     * Main method of the servlet
     * @memo Main method of the servlet
     * @param req The ServletRequest to be handled
     * @param resp The ServletResponse object to write to
     * @exception ServletException In the case when a servlet related error 
     * occurs
     * @exception IOException In the case of an IO error
     */
    public void service(HttpServletRequest req, HttpServletResponse resp) 
	throws ServletException, IOException {
	// Any ".." anywhere in the path is refused with 403, even inside a single name such as "a..b".
	if (req.getRequestPath().indexOf("..") != -1) {
	    resp.sendError(HttpServletResponse.SC_FORBIDDEN,
			   "Jeeves does not serve URLs with ..'s in them");
	    return;
	}

	String method = req.getMethod();
	boolean isGet;

	if (method.equals("GET")) {
	    isGet = true;
	} else if (method.equals("HEAD")) {
	    isGet = false;
	} else {
	    // Only GET and HEAD are served. HEAD runs the same path but skips the body copy for
	    // ordinary files.
	    resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
	    return;
	}

	// Check for "Pragma: no-cache"
	String pragma = req.getHeader("Pragma"); 
	boolean bypassRamCache = false; 
	if (pragma != null) {
	    if (pragma.equals("no-cache")) {
		bypassRamCache = true;
	    }
	}

	// Everything else is the same from here on in...
	sendResponse(req, resp, isGet, bypassRamCache);
    }

    protected void sendResponse(HttpServletRequest req, 
	                        HttpServletResponse resp, 
				boolean isGet,
				boolean bypassRamCache)
    throws IOException {
	String name = req.getPathInfo();
	String trans = req.getPathTranslated();
	
	CachedFile cf = (CachedFile)cache.get(trans);
	InputStream fis = null;
	int   length;
	long  lastModified;
	String type;

	// A bypass also evicts the existing entry, so the file is read from disk and cached again if
	// it is still small enough.
	if (bypassRamCache) {
	    if (cf != null) {
		cache.remove(trans);
	    }
	    cf = null;
	}

	if (cf != null) {
	    length = cf.length();
	    type = cf.mimeType();
	    lastModified = cf.lastModified();
	} else {
	    File sf = new File(trans);
	    try {
		if (!sf.exists()) {
		    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		    return;
		} else if (sf.isDirectory()) {
		    if (name.endsWith("/")) {
			sf = new File(sf, params.getWelcome());
			if (!sf.exists()) {
			    // Render a simple directory listing
			    writeDirectory(new File(trans), name, resp);
			    return;
			}
		    } else {
			String url = "http://" + req.getServerName();
			if (req.getServerPort() != 80) 
			    url += ":" + req.getServerPort();
			resp.sendRedirect(url + name + "/");
			return;
		    }
		}
		fis = new FileInputStream(sf);
	    } catch (FileNotFoundException ex) {
		resp.sendError(HttpServletResponse.SC_NOT_FOUND,
			       "The requested URL " + name + 
			       " was not found on this server.");
		return;
	    } catch (IOException ioe) {
		// An I/O failure on an unreadable file is answered with 400; any other I/O failure
		// propagates to the caller.
		if (!sf.canRead()) {
		    resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
		    return;
		}
		throw ioe;
	    }
	    length = (int)sf.length();
	    type = sc.getMimeType(sf.getName());
	    lastModified = sf.lastModified();
	    // The entry is built from the open stream. From here on, when cf is set it supplies the
	    // body, and fis is only closed at the end.
	    if (length < params.getRamCacheEntrySize()) {
		cf = new CachedFile(fis, length, type, lastModified);
		cache.put(trans, cf);
	    }
	}
	resp.setStatus(resp.SC_OK);
	if (type.equals("java-internal/parsed-html")) {
	    resp.setContentType("text/html");
	    resp.setHeader("Pragma", "no-cache");
	} else {
	    resp.setContentLength(length);
	    resp.setContentType(type);
	    resp.setDateHeader("Last-Modified", lastModified);
	}
	ServletOutputStream out = resp.getOutputStream();

	if (type.equals("java-internal/parsed-html")) {
	    // The include handler is created on first use and reused by every later request to this
	    // instance.
	    if (ssi == null) {
		ssi = new SSIncludeHandler(sc);
	    }
	    if (cf != null) {
		ssi.service(req, cf.getInputStream(), resp);
	    } else {
		ssi.service(req, resp);
	    }
	} else if (isGet) {
	    if (cf != null) {
		cf.writeTo(out); 
	    } else {
		copy(fis, out);
	    }
	}

	// Only a stream opened in this call is closed; a cache hit never opens one.
	if (fis != null) {
	    fis.close();
	}
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
	byte[] buf = new byte[512];
	int n;
	while((n = in.read(buf, 0, buf.length)) != -1) {
	    out.write(buf, 0, n);
	}
    }

    private void writeDirectory(File file, String name, HttpServletResponse resp)
	throws IOException {
	String parentName = null;
	if (!file.canRead()) {
	    resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
	    return;
	}
	resp.setContentType("text/html");
	if (!name.equals("/")) {
	    if (!name.endsWith("/")) {
		name += "/";
	    }
	    // Finds the parent by searching backwards for the slash before the trailing one. For
	    // "/a/b/" (length 5), the search starts at index 3 and finds index 2, giving parent "/a/".
	    // The root "/" gets no parent link.
	    int i = name.lastIndexOf('/', name.length()-2);
	    if (i != -1) {
		parentName = name.substring(0, i+1);
	    }
	}
	ServletOutputStream out = resp.getOutputStream();
	writePreamble(out, name);
	if (parentName != null) 
	    writeLine(out, parentName, "Up to higher level directory",
			BACK_ICON);
	String[] list = file.list();
	for (int i = 0; i < list.length; i++) {
	    String fname = list[i];
	    try {
		// Subdirectories get a trailing slash, so their links reach the listing directly rather
		// than through the redirect.
		if ((new File(file, fname)).isDirectory()) {
		      fname = new StringBuffer().append(fname).append("/")
			  .toString();
		      writeLine(out, fname, fname, DIR_ICON);
		} else {
		      writeLine(out, fname, fname, FILE_ICON);
		}
	    } catch (FileNotFoundException ex) {
	    }

	}
	writePostamble(out);
    }

    private void writePreamble(ServletOutputStream out, String name)
	throws IOException {
	String text = escapeHtml(name);
	out.println(new StringBuffer().append("<HEAD><TITLE>Index of ")
	    .append(text).append("</TITLE></HEAD><BODY>").toString());
	out.println(new StringBuffer().append("<H1>Index of ")
	    .append(text).append("</H1>").toString());
	out.println("<PRE>");
    }

    private void writeLine(ServletOutputStream out, String name, String desc,
	       	 	   String icon)
	throws IOException {
	out.print(new StringBuffer().append("<A HREF=\"").append(escapeHtml(name))
	    .append("\">").toString());
	out.print(new StringBuffer()
	    .append("<IMG ALIGN=absbottom BORDER=0 SRC=").append(icon)
	    .append(">").toString());
	out.print(escapeHtml(desc));
	out.println("</A><BR>");
    }

    /**
     * Replaces the five HTML-significant characters with entities so that names and paths show as
     * text; for example, "a<b&c" becomes "a&lt;b&amp;c".
     */
    static String escapeHtml(String s) {
	StringBuffer buf = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
		case '&': buf.append("&amp;"); break;
		case '<': buf.append("&lt;"); break;
		case '>': buf.append("&gt;"); break;
		case '"': buf.append("&quot;"); break;
		case '\'': buf.append("&#39;"); break;
		default: buf.append(c);
	    }
	}
	return buf.toString();
    }

    private void writePostamble(ServletOutputStream out)
	throws IOException {
	out.println("</PRE></BODY>");
    }

    public String getServletInfo() {
	return "This Servlet is responsible for servicing files.";
    }

    public void flushCache() {
	cache.clear();
    }
}

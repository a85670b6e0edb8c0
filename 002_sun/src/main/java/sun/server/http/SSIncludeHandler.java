package sun.server.http;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.servlet.Servlet;
import java.servlet.ServletOutputStream;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;
import java.util.Properties;

/**
 * Server-side includes for pages of type java-internal/parsed-html.
 * The page is copied to the response; each
 * <pre>&lt;servlet name=... code=... codebase=...&gt; ... &lt;/servlet&gt;</pre>
 * in it is replaced by the output of that servlet: the one loaded under
 * the name, else the one loaded from code (and codebase) with the tag's
 * attributes and the &lt;param name=... value=...&gt; tags inside as its
 * init args.
 */
class SSIncludeHandler {
    private HttpServletContext sc;

    SSIncludeHandler(HttpServletContext sc) {
	this.sc = sc;
    }

    /**
     * Serve the page named by the request's translated path.
     */
    void service(HttpServletRequest req, HttpServletResponse resp)
	throws IOException
    {
	// The page file is closed even when copying it or an include throws.
	InputStream in = new FileInputStream(req.getPathTranslated());
	try {
	    service(req, in, resp);
	} finally {
	    in.close();
	}
    }

    /**
     * Serve the page read from in.
     */
    void service(HttpServletRequest req, InputStream in,
		 HttpServletResponse resp)
	throws IOException
    {
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	byte[] buf = new byte[512];
	for (int n; (n = in.read(buf, 0, buf.length)) != -1; )
	    b.write(buf, 0, n);
	// Every char is in Latin-1, where lower-casing keeps the length, so an index found in lower
	// also points into page. page keeps the original case for output.
	String page = b.toString("ISO-8859-1");
	String lower = page.toLowerCase();
	ServletOutputStream out = resp.getOutputStream();
	int pos = 0;
	for (int start; (start = lower.indexOf("<servlet", pos)) != -1; ) {
	    int close = lower.indexOf('>', start);
	    int end = lower.indexOf("</servlet>", start);
	    // A tag with no '>' or no "</servlet>" ends the scan, and the rest of the page from pos is
	    // copied as it is.
	    if (close == -1 || end == -1 || close > end)
		break;
	    out.print(page.substring(pos, start));
	    // start + 8 skips "<servlet", so only the attribute text before '>' is parsed.
	    Properties args = attributes(page.substring(start + 8, close));
	    // Only <param> tags before "</servlet>" count, and any other text between the tags is
	    // dropped. A param missing name or value is skipped, and a param overrides a tag attribute
	    // with the same name.
	    for (int p = close; (p = lower.indexOf("<param", p)) != -1 && p < end; ) {
		int c = lower.indexOf('>', p);
		Properties param = attributes(page.substring(p + 6, c));
		String name = param.getProperty("name");
		String value = param.getProperty("value");
		if (name != null && value != null)
		    args.put(name, value);
		p = c;
	    }
	    include(args, req, resp);
	    pos = end + "</servlet>".length();
	}
	out.print(page.substring(pos));
    }

    private void include(Properties args, HttpServletRequest req,
			 HttpServletResponse resp)
    {
	HttpServletInfo info = sc.getServer().servletInfo;
	String name = args.getProperty("name");
	String code = args.getProperty("code");
	try {
	    // A servlet already loaded under the name is used even when code is given.
	    Servlet servlet = (name != null) ? info.getServlet(name) : null;
	    if (servlet == null) {
		if (code == null)
		    servlet = info.loadServlet(name);
		else
		    servlet = info.loadServlet(name, code,
			args.getProperty("codebase"), args);
	    }
	    servlet.service(req, resp);
	} catch (Exception e) {
	    sc.getServer().error("SSIncludeHandler: servlet " +
		(name != null ? name : code), e);
	}
    }

    // the name=value attributes of a tag, names in lower case
    private static Properties attributes(String s) {
	// A name without '=' gets the value "". A quoted value may hold spaces, and a missing closing
	// quote runs it to the end. E.g. `name=a code="x y"` gives name=a and code=x y.
	Properties p = new Properties();
	int n = s.length();
	int i = 0;
	for (;;) {
	    while (i < n && Character.isWhitespace(s.charAt(i)))
		i++;
	    int k = i;
	    while (i < n && s.charAt(i) != '=' &&
		   !Character.isWhitespace(s.charAt(i)))
		i++;
	    // No name found (end of text or a bare '=') ends the parse.
	    if (k == i)
		return p;
	    String name = s.substring(k, i).toLowerCase();
	    while (i < n && Character.isWhitespace(s.charAt(i)))
		i++;
	    String value = "";
	    if (i < n && s.charAt(i) == '=') {
		i++;
		while (i < n && Character.isWhitespace(s.charAt(i)))
		    i++;
		char q = (i < n) ? s.charAt(i) : ' ';
		if (q == '"' || q == '\'') {
		    int e = s.indexOf(q, i + 1);
		    if (e == -1)
			e = n;
		    value = s.substring(i + 1, e);
		    i = Math.min(e + 1, n);
		} else {
		    k = i;
		    while (i < n && !Character.isWhitespace(s.charAt(i)))
			i++;
		    value = s.substring(k, i);
		}
	    }
	    p.put(name, value);
	}
    }
}

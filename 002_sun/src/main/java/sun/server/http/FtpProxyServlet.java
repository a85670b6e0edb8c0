/*
 * Fetches the resource named by the absolute request URI through java.net.URL, normally an ftp
 * URL, and streams the connection's headers and body back to the client. Before each connection it
 * checks the proxy properties to see whether the target host is inside the firewall, and sets or
 * removes the JVM-wide ftp proxy system properties to match. FTP login failures and missing files
 * are reported as 400 errors.
 */
package sun.server.http;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.servlet.ServletException;
import java.servlet.ServletOutputStream;
import java.servlet.ServletStub;
import java.servlet.http.HttpServlet;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;
import java.util.Hashtable;

import sun.net.ftp.FtpLoginException;
import sun.net.www.protocol.ftp.FtpURLConnection;
import sun.net.www.protocol.http.HttpURLConnection;

/** 
 * FTP proxy servlet responsible for serving ftp resources through the
 *  web server. This class extends HttpServlet.
 * 
 */
public class FtpProxyServlet extends HttpServlet {
    private HttpServerParameters params;
    private HttpServletContext sc;
    private ProxyProperties pp;
    private String FtpProxyHost;
    private int FtpProxyPort;
    private boolean proxyEnabled;

    public void init(ServletStub stub) throws ServletException {
        super.init(stub);
        sc = (HttpServletContext)getServletContext();
        params = (HttpServerParameters)sc.getServer().getServerParameters();
        pp = sc.getServer().getProxyProperties();
    }

    public String getServletInfo() {
        return "This Servlet is responsible for ftp proxy.";
    }

    public void service(HttpServletRequest req, HttpServletResponse resp) 
        throws ServletException, IOException 
    {
	URL u;
	InputStream in = null;
	try {
	    debug("proxy servlet begin");
	    // The request URI must be a full URL with scheme and host, as a client sends it to a
	    // proxy; a relative path makes the URL constructor throw.
	    u = new URL(req.getRequestURI());
	    debug("setting up proxy");
	    URLConnection conn;
	    // the JVM-wide proxy setting holds until this request has connected
	    synchronized (FtpProxyServlet.class) {
		checkProxy(u);
		conn = u.openConnection();

		debug("getting input stream");
		in = conn.getInputStream();
	    }
	    debug("getting output stream");
	    ServletOutputStream out = resp.getOutputStream();
	    debug("setting response headers");
	    setResponseHeader(conn, resp);
	    debug("copying stream");
	    copyStream(in, out);
	} catch (FtpLoginException ftpee) {
	    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Cannot login to FTP server");
	} catch (FileNotFoundException fnfe) {
	    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, fnfe.getMessage());
	} finally {
	    // The input stream is closed whatever happens, including on the 400 paths.
	    if (in != null)
		in.close();
	}
    }

    private URLConnection getURLConnection(URL u) 
	throws IOException {
	if (this.proxyEnabled) {
	    debug("trying to open proxy connection");
	    return new HttpURLConnection(u, FtpProxyHost, FtpProxyPort);
	}
	else {
	    debug("trying to open direct connection");
	    return u.openConnection();
	}
    }
    /**
     * A host matched as inside the firewall is reached directly by clearing the proxy properties;
     * any other host goes through the configured ftp proxy, if there is one.
     */
    private void checkProxy(URL url) {
	String firewall;
	// check if we need to set proxy host or not
	firewall = pp.matchHostInsideFirewall(url.getHost());
	if (firewall != null) {
	    debug(new StringBuffer().append("PROXY Matched ")
		.append(firewall).toString());
	    delProxy();
	} else {
	    debug("PROXY not matched");
	    setProxy();
	}
    }

    private void setProxy(){
	Hashtable prop;

	// Does nothing when proxyEnabled is set or when no ftp proxy host is configured, so in those
	// cases the properties stay as an earlier request left them.
	if (this.proxyEnabled) {
	    return;
	}
	if (pp.getFtpProxyHost() != null) {
	    debug(new StringBuffer().append("Setting proxy to ")
		.append(pp.getFtpProxyHost()).append(":")
	        .append(pp.getFtpProxyPort()).toString());
	    prop = System.getProperties();
	    prop.put("ftp.proxyHost", pp.getFtpProxyHost());
	    prop.put("ftp.proxyPort", pp.getFtpProxyPort());
	    prop.put("FtpProxySet", "true");
	}
    }

    private void delProxy() {
	debug("Removing ftp proxy");
	Hashtable prop = System.getProperties();
        prop.remove("ftp.proxyHost");
        prop.remove("ftp.proxyPort");
	// The FtpProxySet flag is set to "false" rather than removed.
	prop.put("FtpProxySet", "false");
    }

    /**
     * Discards its argument, so none of the trace calls produce output.
     */
    private void debug(String s) {
    }

    private void setResponseHeader(URLConnection conn, 
	    HttpServletResponse resp) {
	int i=1;
	String key;
	String val;
	
	debug(((FtpURLConnection)conn).getProperties().toString());

	// Reads header indexes from 1 upward and stops at the first missing key, copying each present
	// key/value pair onto the response through setHeader. The content type is then taken from the
	// connection.
	while ((key = conn.getHeaderFieldKey(i)) != null) {
	    val = conn.getHeaderField(i++);
	    if (key != null && val != null) {
		debug(new StringBuffer().append("Setting header: ")
		    .append(key).append(", ").append(val).toString());
		resp.setHeader(key,val);
	    }
	}
	resp.setContentType(conn.getContentType());
    }

    private void copyStream(InputStream in, 
                           ServletOutputStream out)
        throws IOException
    {
        int n;
        byte[] buf = new byte[1024];
	// Copies in 1024-byte chunks until read returns -1; nothing is flushed here.
	while ((n=in.read(buf))!=-1)
	    out.write(buf, 0, n);
    }
}

/*
 * Proxies FTP requests by treating the request URI as a full URL, opening it with URLConnection,
 * and copying its headers and body into the servlet response. For each request, checkProxy either
 * sets or clears the JVM-wide ftpProxyHost and ftpProxyPort system properties, based on
 * ProxyProperties' list of hosts inside the firewall. Because those properties are global,
 * checkProxy, openConnection and getInputStream all run under a class-level lock. FTP login
 * failures and missing files are returned as 400 errors.
 */
package sun.server.http;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.servlet.ServletConfig;
import java.servlet.ServletException;
import java.servlet.ServletOutputStream;
import java.servlet.http.HttpServlet;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;
import java.util.Hashtable;

import sun.net.ftp.FtpLoginException;
import sun.net.www.protocol.ftp.FtpURLConnection;

public
class FtpProxyServlet extends HttpServlet {

  private HttpServiceParameters params;
  private HttpServletContext sc;
  private ProxyProperties pp;
  private String FtpProxyHost;
  private int FtpProxyPort;
  private boolean proxyEnabled;

  public void init(ServletConfig config) throws ServletException {
	super.init(config);
	sc = (HttpServletContext)getServletContext();
	params = (HttpServiceParameters)sc.getService().getServiceParameters();
	pp = sc.getService().getProxyProperties(); 

	System.getProperties().put("ftpProxyIconDir", "/system/icons/");

  }

  public String getServletInfo() {
    return "This Servlet is responsible for ftp proxy.";
  }

  public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

	InputStream in = null;
	try {
		debug("proxy servlet begin");
		// create a new URL to connect to
		URL u = new URL(req.getRequestURI());

		URLConnection c;
		// the JVM-wide proxy setting holds until this request has connected
		synchronized (FtpProxyServlet.class) {
		// set proxy to null for inside firewall
		debug("setting up proxy");
		// This runs before openConnection, so the connection is made with the proxy properties
		// chosen for this host.
		checkProxy(u);
		
		// connect
		c = u.openConnection();
		
		// get i/o streams
		debug("getting input stream");
		in = c.getInputStream();
		}
		debug("getting output stream");
		ServletOutputStream out = resp.getOutputStream();
		
		debug("setting response headers");
		// Headers and content type are set before any body bytes are written.
		setResponseHeader(c,resp);

		// copy the stream over
		debug("copying stream");
		copyStream(in,out);

	} catch (FtpLoginException fle) {
		resp.sendError(HttpServletResponse.SC_BAD_REQUEST, 
			"Cannot login to FTP service");
	} catch (FileNotFoundException fnf) {
		resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
			fnf.getMessage());
	} finally {
		// The FTP input stream is closed on every path, including the error paths. The servlet
		// output stream is left open.
		if (in != null)
			in.close();
	}
  }

  private void checkProxy(URL u) {
	String s;
	// A non-null match means the host is inside the firewall, so the proxy is cleared and the
	// connection goes direct. Otherwise the proxy is applied.
	if ((s = pp.matchHostInsideFirewall(u.getHost())) != null) {
		debug ("PROXY Matched " + s);
		delProxy();
	} else {
		debug ("PROXY not matched");
		setProxy();
	}
	
  }

  private void setProxy() {
	if (proxyEnabled)
		return;
	// With no FTP proxy host configured, the system properties are left as they are.
	if (pp.getFtpProxyHost() != null) {
		debug("Setting proxy to " + pp.getFtpProxyHost() + ":" + pp.getFtpProxyPort());
		Hashtable h = System.getProperties();
		h.put("ftpProxyHost",pp.getFtpProxyHost());
		h.put("ftpProxyPort",pp.getFtpProxyPort());
		h.put("ftpProxySet","true");
	}
  }

  private void delProxy() {
	debug("Removing ftp proxy");
	Hashtable h = System.getProperties();
	h.remove("ftpProxyHost");
	h.remove("ftpProxyPort");
	// ftpProxySet is explicitly set to "false" rather than removed.
	h.put("ftpProxySet","false");
  }
	
  private void debug(String s) {
  }
	
  private void setResponseHeader(URLConnection c, HttpServletResponse resp) {	
	if (c instanceof FtpURLConnection) {
		debug (((FtpURLConnection)c).getProperties().toString());
	}

	// Walks header fields from index 1 until getHeaderFieldKey returns null. A field with a null
	// value is skipped without ending the loop.
	int i = 1;
	String key;
	while ((key=c.getHeaderFieldKey(i)) != null) {
		String val = c.getHeaderField(i++);
		if (key != null && val != null) {
			debug ("Setting header: " + key + ", " + val);
			resp.setHeader(key, val);
		}
	}
	resp.setContentType(c.getContentType());
  }

	
	
  private void copyStream(InputStream in, ServletOutputStream out) 
	throws IOException {
	// Copies in 1024-byte chunks until read returns -1. Nothing is flushed or closed here.
	byte[] buffer = new byte[1024];
        int len;

        while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
        }
  }
}

/*
 * Serves custom error pages for the servlet engine. Init resolves an error directory, taken from
 * the "error.directory" init parameter or a default path, to a real path and keeps the engine
 * service. For each request, service looks in that directory for a page named after the response
 * status. If the page exists, it writes a base tag and then streams the file; otherwise it falls
 * back to the standard error page. Init must run first, because service uses both fields it sets.
 */
package sun.server.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.servlet.ServletConfig;
import java.servlet.ServletException;
import java.servlet.ServletOutputStream;
import java.servlet.http.HttpServlet;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;

import sun.servlet.http.HttpResponse;

/**
 * Servlet that shadows error files based on certain properties of
 * servlet engine.
 *
 */
public class ErrorServlet extends HttpServlet {
  private File          errdir;
  private String        errorDirectory;
  private HttpService   sv;

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    errorDirectory = getInitParameter("error.directory");
    HttpServletContext sc = (HttpServletContext) config.getServletContext();
    sv = sc.getService();

    if(errorDirectory == null) {
      errorDirectory = new String("/system/errors" + File.separatorChar);
    }
    errorDirectory = sc.getRealPath(errorDirectory);

    errdir = new File(errorDirectory);
    // A missing directory is only logged; later requests then find no page and fall back to
    // sendError.
    if (!errdir.isDirectory()) {
      log("Customizable Error directory " + errorDirectory + 
	  " does not exist");
    }
  }

  /**
   * Sends the file XYZ.html from the error directory, where XYZ is
   * the response status; if it does not exist the standard error
   * page is sent instead.
   */
  public void service(HttpServletRequest req, HttpServletResponse res) 
    throws IOException
  {
    // The cast requires the engine's own response type; status 404 looks for errorDirectory +
    // "404.html".
    int status = ((HttpResponse)res).getStatus();
    File fi = new File(errorDirectory + status + ".html");
    if(fi.exists()) {
      res.setContentType("text/html");
      res.setDateHeader("Date", System.currentTimeMillis());
      ServletOutputStream out = res.getOutputStream();
      String proto = "http://";
      String str = sv.getConfiguration().getProperty("service.transport");
      if(str.equals("ssl")) {
	proto = "https://";
      }
      str = proto + req.getServerName();
      if(req.getServerPort() != 80) {
	str = str + ':' + req.getServerPort();
      } 
      str = str + "/";
      FileInputStream fis = null;
      try {
	// The base tag precedes the page so its relative links resolve against the server root.
	out.println("<base href=" + str + ">");
	fis = new FileInputStream(fi);
      } catch(IOException ex) {
	res.sendError(status, null);
	return;
      }
      try {
	copy(fis, out);
      } finally {
	fis.close();
      }
    } else {
      res.sendError(status, null);
    }
  }

  public String getServletInfo() {
    return "This Servlet provides support for customized error handling.";
  }

  private void copy(InputStream fis, OutputStream out)
    throws IOException
  {
    int len;
    byte[] buf = new byte[512];
    
    // Reads up to 512 bytes per pass until read returns -1, then flushes.
    while(true) {
      len = -1;
      len = fis.read(buf, 0, buf.length);
      if(len == -1) {
	break;
      }
      out.write(buf, 0, len);
    }
    out.flush();
  }
}

/*
 * Serves a custom HTML page for the response's current error status by looking in an error
 * directory for a file named after the status code. init resolves that directory once, and service
 * reads from it on every call. When no such page exists or it cannot be opened, the response falls
 * back to the container's standard error through sendError.
 */
package sun.server.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.servlet.ServletException;
import java.servlet.ServletOutputStream;
import java.servlet.ServletStub;
import java.servlet.http.HttpServlet;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;

public class ErrorServlet extends HttpServlet {
    private File errdir;
    private String errorDirectory;

    public void init(ServletStub stub) throws ServletException {
	super.init(stub);

	// The init parameter takes precedence. Without it, the directory defaults to "errors" plus the
	// platform separator, relative to the context, and getRealPath then maps it to a file-system
	// path.
	errorDirectory = getInitParameter("error.directory");

 	HttpServletContext sc = (HttpServletContext)stub.getServletContext();
	if (errorDirectory == null) {
	   errorDirectory = new String(
	       new StringBuffer().append("errors").append(File.separatorChar)
	       .toString());
	}
	errorDirectory = sc.getRealPath(errorDirectory);
	errdir = new File(errorDirectory);
	// A missing directory is only logged, not treated as fatal; after that, every lookup misses
	// and takes the sendError path.
	if (!errdir.isDirectory()) {
	   log(new StringBuffer().append("Customizable Error directory ")
	       .append(errorDirectory).append(" does not exist").toString());
	}
    }
    public void service(HttpServletRequest req, HttpServletResponse resp)
	throws IOException {
	// The status was set on this response earlier, so the cast to HttpResponse is needed to read
	// it back. For example, status 404 gives the file name errorDirectory followed by "404.html".
	int stat = ((HttpResponse)resp).getStatusCode();
	File err = new File(new StringBuffer().append(errorDirectory)
	    .append(stat).append(".html").toString());
	if (err.exists()) {
	    String base;
	    resp.setContentType("text/html");
	    resp.setDateHeader("Date", System.currentTimeMillis());
	    ServletOutputStream outp = resp.getOutputStream();
	    base = new StringBuffer().append("http://")
		.append(req.getServerName()).toString();
	    if (req.getServerPort() != 80) {
		base = new StringBuffer().append(base).append(':')
		    .append(req.getServerPort()).toString();
	    }
	    base = new StringBuffer().append(base).append("/").toString();
	    InputStream fis;
	    try {
		outp.println(new StringBuffer().append("<base href=")
		    .append(base).append(">").toString());
		fis = new FileInputStream(err);
	    } catch (IOException ex) {
		// All our work so far was already done but we couldn't
		// read a customized error message.  Lets fall back to standard 
		// JWS error message.
		resp.sendError(stat, null);
		return;
	    }
	    try {
		copy(fis,outp);
	    } finally {
		fis.close();
	    }
	    return;
	}
	else {
	    // No customized error message, fall back to standard Java errors
	    resp.sendError(stat, null);
	}
    }

    public String getServletInfo() {
	return "This Servlet provides support for customized error handling.";
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
	byte[] buf = new byte[512];
	int n;
	while((n = in.read(buf, 0, buf.length)) != -1) {
	    out.write(buf, 0, n);
	}
	out.flush();
    }
}
